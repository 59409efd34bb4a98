/*
 * Watches the source folder and handles each newly created file in turn, moving it to a processing
 * folder, reading it as a zip archive of log text, and ending it in a success or failure folder.
 * The main loop calls moveFile, then readFile; readFile hands each archive entry's lines to
 * readLogs, which fills a JSON template per line and passes it to indexLog to be POSTed to a local
 * HTTP index endpoint. Every folder path is built from the same working-directory base, and all
 * steps report through one shared logger that loggerSetup must configure first.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class main {

    /**
     * Pause in milliseconds between failed move attempts: 15 * 1000 = 15 seconds.
     */
    static final int RETRY_TIME = 15*1000;
    /**
     * With six attempts and a 15 second sleep after each failure, a file that never moves costs
     * about 90 seconds before moveFile gives up.
     */
    static final int MOVE_FILE_ATTEMPTS = 6;
    /**
     * Every "processing-program" substring is removed from the absolute working directory, so
     * running from "/app/processing-program" gives "/app/" and the folders below resolve under
     * "/app/".
     */
    static final String CURRENT_PATH = Paths.get("").toAbsolutePath().toString().replaceAll("processing-program", "");
    static final SourceFileReader FILE_READER = new SourceFileReader();
    /**
     * One parser instance is shared by every readLogs call.
     */
    static final JSONParser parser = new JSONParser();
    static final String ES_URL = "http://localhost:9200/log/_doc/%s";
    static final Logger LOGGER = Logger.getLogger( main.class.getName() );
    static final String REQUEST_BODY_FORMAT_FILE = "request-body.json";
    static final String LOGGING_PROPERTIES_FILE = "logging.properties";
    static final String SOURCE_FOLDER = CURRENT_PATH + "/source";
    /**
     * The path templates take the bare file name through String.format, so one name can be moved
     * between the four folders.
     */
    static final String SOURCE_FILE_PATH = CURRENT_PATH + "/source/%s";
    static final String SUCCESS_FILE_PATH = CURRENT_PATH + "/success/%s";
    static final String PROCESSING_FILE_PATH = CURRENT_PATH + "/processing/%s";
    static final String FAILURE_FILE_PATH = CURRENT_PATH + "/failure/%s";
    static final String LOGGER_INITIALIZED = "Logger Initialized";
    static final String FAILED_MOVE_FILE = "Failed to move the file: %s, from %s to %s, moving attempt: %s\tMESSAGE: %s";
    static final String FAILED_MOVE_FILE_ALL_ATTEMPTS = "Failed to move the file:  %s";
    static final String FAILED_READ_FILE = "Failed to read the file: %s\tMESSAGE: %s";
    static final String FAILED_INDEX_LOG = "Failed to index log, id: %s\tERROR CODE: %s";
    static final String FAILED_ES_CONNECTION = "Failed ES connection\tMESSAGE: %s";
    static final String PROCESSING_LOG_ENTRY = "Processing log entry: %s";
    static final String PROCESSING_ZIP_FILE = "Processing zip file: %s";
    static final String PROCESSING_PROGRAM_INITIALIZED = "Processing program initialized";
    static final String FILE_PROCESSED_SUCCESSFULLY = "File processed successfully: %s";
    static final String ENTRY_PROCESSED_SUCCESSFULLY = "Entry processed successfully: %s";
    static final String UNSUPPORTED_ZIP_FILE = "Unsupported .zip file: %s";

    public static void main(String[] args) throws IOException, ParseException, InterruptedException, URISyntaxException {
        loggerSetup();
        LOGGER.log( Level.INFO, PROCESSING_PROGRAM_INITIALIZED);
        WatchService watchService  = FileSystems.getDefault().newWatchService();
        Path directory = Path.of(SOURCE_FOLDER);
        // Only creations are reported; a file renamed or written into the folder by other means
        // does not trigger processing.
        WatchKey watchKey = directory.register(watchService, StandardWatchEventKinds.ENTRY_CREATE);
        String fileName = "";
        while(true){
            // Every create event of the poll is handled, in order.
            for(WatchEvent<?> event : watchKey.pollEvents()) {
                fileName = event.context().toString();
                WatchEvent.Kind<?> kind = event.kind();
                if (kind == StandardWatchEventKinds.ENTRY_CREATE){
                    // Processing only starts once the file has left the source folder; if all
                    // attempts fail, it stays in the source folder.
                    boolean fileMoved = moveFile(fileName, SOURCE_FILE_PATH, PROCESSING_FILE_PATH);
                    if (fileMoved)
                        readFile(fileName);
                    else
                        LOGGER.log(Level.WARNING, String.format(main.FAILED_MOVE_FILE_ALL_ATTEMPTS, fileName));
                }
            }

        }
    }

    public static void readFile(String fileName) throws InterruptedException, ParseException{
        // Files without a .zip suffix are not opened at all and go straight to the failure folder.
        if(!fileName.endsWith(".zip")){
            LOGGER.log( Level.WARNING, String.format(main.UNSUPPORTED_ZIP_FILE, fileName));
            moveFile(fileName, PROCESSING_FILE_PATH, FAILURE_FILE_PATH);
            return;
        }

        LOGGER.log( Level.FINE, String.format(main.PROCESSING_ZIP_FILE, fileName));

        // The streams are closed also when reading fails.
        try (InputStream input = new FileInputStream(String.format(PROCESSING_FILE_PATH, fileName));
             ZipInputStream zip = new ZipInputStream(input)) {

            // ignoring first 3 entries inside zip
            for(int i = 0; i < 3; i ++) zip.getNextEntry();

            // execute for each remaining entry in zip file
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                LOGGER.log( Level.FINE, String.format(main.PROCESSING_LOG_ENTRY, entry.getName()));
                // Each entry is read fully into memory and decoded as UTF-8.
                final StringReader reader = new StringReader(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                final BufferedReader logs = new BufferedReader(reader);
                readLogs(logs);
                logs.close();
                LOGGER.log( Level.FINE, String.format(main.ENTRY_PROCESSED_SUCCESSFULLY, entry.getName()));
            }


            // Closed before the move so the archive is no longer held open; the try block closes
            // it again on exit.
            zip.close();
            if(moveFile(fileName, PROCESSING_FILE_PATH, SUCCESS_FILE_PATH))
                LOGGER.log( Level.FINE, String.format(main.FILE_PROCESSED_SUCCESSFULLY, fileName));

        } catch(IOException exception){
            // On a read error the file is left in the processing folder and is not moved to
            // success or failure.
            LOGGER.log( Level.WARNING, String.format(main.FAILED_READ_FILE, fileName, exception.getMessage()));
        }
    }

    /**
     * The loop reads the next line before doing any work, so every line of the entry goes through it.
     */
    public static void readLogs(BufferedReader logs) throws IOException, ParseException{
        // Starts non-null so the loop body runs at least once.
        String log = "";
        while(log != null){
            log = logs.readLine();

            // reading template for request body
            InputStreamReader template = new InputStreamReader(FILE_READER.getResourceAsStream(REQUEST_BODY_FORMAT_FILE));
            Object requestBody  = parser.parse(template);
            template.close();

            // creating JSON representation of template
            JSONObject requestJSONBody = (JSONObject) requestBody;

            // checking for log null after line reading
            if(log == null) break;

            String[] query = log.split("&q=");
            // Lines with no "&q=" parameter are skipped without being indexed.
            if(query.length < 2) continue;
            // Takes the text after the first "&q=" up to the next "&" and turns plus signs into
            // spaces, so "&q=red+shoes&rows=10" gives "red shoes".
            String queryStringText = query[1].split("&")[0].replaceAll("\\+"," ");
            // skipping terms, encoded and undefined queries

            if(queryStringText.contains("{!terms") || queryStringText.contains("%") || queryStringText.contains("undefined"))continue;

            requestJSONBody.replace("query_string_text", queryStringText);
            // Lines reaching here must be at least 24 characters long, or substring throws; those
            // first 24 characters become the timestamp.
            String queryTimestamp = log.substring(0,24);
            requestJSONBody.replace("query_timestamp" ,queryTimestamp);

            replaceField(requestJSONBody, "query_sort_parameter","&sort=", log);
            replaceField(requestJSONBody, "query_id","&queryId=", log);
            replaceField(requestJSONBody, "query_time","QTime=", log);
            replaceField(requestJSONBody, "query_type","searchType=", log);
            // filter_type is first taken from "&sort=" and then, at the later call, replaced by
            // "&initialSearch=" when that parameter is present, so the order of these calls
            // decides its value.
            replaceField(requestJSONBody, "filter_type","&sort=", log);
            replaceField(requestJSONBody, "user_agent","&userAgent=", log);
            replaceField(requestJSONBody, "filter_type","&initialSearch=", log);
            replaceField(requestJSONBody, "config_id","&version=", log);
            replaceField(requestJSONBody, "page_uri","&pageUri=", log);
            replaceField(requestJSONBody, "user_session_id","&userSession=", log);
            replaceField(requestJSONBody, "app_type","&appType=", log);

            indexLog(requestJSONBody);
        }
    }

    /**
     * Takes the value after the first match of splitter up to the next "&", so "QTime=12&rows=10"
     * with "QTime=" gives "12"; splitter is used as a regular expression.
     */
    public static void replaceField(JSONObject jsonObject, String key, String splitter, String log){
        String[] field = log.split(splitter);
        // Map.replace only changes keys already present, so only fields that exist in the template
        // can be filled; with no match the template's value stays.
        if (field.length > 1) jsonObject.replace(key, field[1].split("&")[0]);
    }

    public static void indexLog(JSONObject log){
        try {
            // creating connection URL with query id in log
            URL url = new URL(String.format(ES_URL, log.get("query_id")));
            HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
            httpCon.setDoOutput(true);
            httpCon.setRequestMethod("POST");
            httpCon.setRequestProperty("Content-Type", "application/json");
            OutputStreamWriter out = new OutputStreamWriter(httpCon.getOutputStream(), StandardCharsets.UTF_8);

            // writing log in connection output stream
            out.write(log.toJSONString());
            out.close();

            // closing the unread connection input stream, so the connection is released
            httpCon.getInputStream().close();

            // verifying response code (if log was successfully indexed)
            if(httpCon.getResponseCode() != 201 && httpCon.getResponseCode() != 200)
                LOGGER.log(Level.WARNING, String.format(main.FAILED_INDEX_LOG, log.get("query_id"), httpCon.getResponseCode()));

            // sleeping thread
            Thread.sleep(3);

        } catch (Exception exception){
            // catching exception for failed es connection
            LOGGER.log(Level.WARNING, String.format(main.FAILED_ES_CONNECTION, exception.getMessage()));
        }
    }

    public static boolean moveFile(String fileName, String source, String target) throws InterruptedException{
        int attempts = 0;
        while(attempts < MOVE_FILE_ATTEMPTS) {
            attempts += 1;
            try{
                // REPLACE_EXISTING lets a file overwrite one of the same name already in the
                // target folder.
                Files.move(Paths.get(String.format(source, fileName)), Paths.get(String.format(target, fileName)), StandardCopyOption.REPLACE_EXISTING);
                return true;
            } catch (IOException exception){
                LOGGER.log(Level.WARNING, String.format(main.FAILED_MOVE_FILE, fileName, source, target,
                        attempts, exception.getMessage()));
                Thread.sleep(RETRY_TIME);
            }
        }
        return false;
    }

    public static void loggerSetup() throws IOException{
        // Loaded first because reading a configuration resets the logging setup, which would drop
        // handlers added before it.
        LogManager.getLogManager().readConfiguration(FILE_READER.getResourceAsStream(LOGGING_PROPERTIES_FILE));
        LOGGER.setLevel(Level.FINE);
        LOGGER.addHandler(new ConsoleHandler());
        LOGGER.addHandler(new ProcessingHandler());
        // Appends to a file named "logs" in the working directory, keeping earlier runs' output.
        Handler fileHandler = new FileHandler("logs", true);
        fileHandler.setFormatter(new LogFormatter());
        LOGGER.addHandler(fileHandler);
        LOGGER.log( Level.INFO, main.LOGGER_INITIALIZED);
    }
}
