/*
 * Tests the log-indexing program against a listener on localhost:9200 that takes the place of
 * Elasticsearch: it records each request body, parsed as JSON, under its request path and answers
 * with a status the test can set. One test runs the whole service on a thread and drops files into
 * the source folder. The others feed readLogs from in-memory readers, or capture standard output
 * and error around loggerSetup. The listener lives for the whole class, while the shared documents
 * map and status are reset before each test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.sun.net.httpserver.HttpServer;

public class mainTest {

    // a query line of a search-server log, with the query id left to fill in
    static final String LINE = "2024-03-01T10:15:30.123Z INFO webapp=/solr path=/select params={df=text&q=red+caf\u00e9&sort=price+asc"
            + "&queryId=%s&userAgent=Firefox&initialSearch=true&version=7&pageUri=/shop&userSession=s1&appType=web&rows=10} searchType=phrase&hits=3 QTime=12";
    /**
     * Every folder the service test creates, fills and checks is resolved under the path main
     * itself works in.
     */
    static final Path ROOT = Path.of(main.CURRENT_PATH);
    // what the listener on localhost:9200, standing in for Elasticsearch, was sent: path to document
    static final Map<String, JSONObject> documents = new ConcurrentHashMap<>();
    /**
     * The test thread writes this and the listener's handler thread reads it, so volatile makes a
     * changed status visible to the next request.
     */
    static volatile int status;
    static HttpServer listener;

    @BeforeAll
    static void startListener() throws IOException {
        // The port is fixed, so creation throws if something else already listens there, such as
        // stubs/Elasticsearch.java.
        listener = HttpServer.create(new InetSocketAddress("localhost", 9200), 0);
        listener.createContext("/", exchange -> {
            // Only the path is kept as the key, not the method or query, and a second request to
            // the same path replaces the first body.
            documents.put(exchange.getRequestURI().getPath(),
                    (JSONObject) JSONValue.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        listener.start();
    }

    @AfterAll
    static void stopListener() {
        listener.stop(0);
    }

    @BeforeEach
    void reset() {
        documents.clear();
        // 201 is the success answer; the failure test switches it to 500.
        status = 201;
    }

    @Test
    void zipsMovedIntoSourceTogetherAreIndexedAndEndInSuccessAndNoZipInFailure() throws Exception {
        // Emptying each folder first stops files left by an earlier run from meeting the existence
        // checks below.
        for(String folder : new String[]{"source", "processing", "success", "failure", "new"}){
            Files.createDirectories(ROOT.resolve(folder));
            try(var files = Files.list(ROOT.resolve(folder))){ for(Path file : files.toList()) Files.delete(file); }
        }
        zip(ROOT.resolve("new/a.zip"), String.format(LINE, "a1") + "\n" + String.format(LINE, "a2"));
        zip(ROOT.resolve("new/b.zip"), String.format(LINE, "b1"));
        // The name contains ".zip" but does not end with it, and the test expects it in failure.
        Files.writeString(ROOT.resolve("new/notes.zip.txt"), String.format(LINE, "n1"));
        Thread service = new Thread(() -> {
            try { main.main(new String[0]); } catch (Exception exception) { throw new RuntimeException(exception); }
        });
        // As a daemon, the service thread does not keep the JVM alive once the tests end.
        service.setDaemon(true);
        service.start();
        // The files are built in new/ and moved only after this pause, so each one appears in
        // source complete and after the service has had time to start.
        Thread.sleep(2000);
        for(String name : new String[]{"a.zip", "b.zip", "notes.zip.txt"})
            Files.move(ROOT.resolve("new/" + name), ROOT.resolve("source/" + name));

        Path[] ends = {ROOT.resolve("success/a.zip"), ROOT.resolve("success/b.zip"), ROOT.resolve("failure/notes.zip.txt")};
        // This polls at most 300 times 100 ms, about 30 seconds, then the asserts report whichever
        // file is missing.
        for(int wait = 0; wait < 300 && !Arrays.stream(ends).allMatch(Files::exists); wait++) Thread.sleep(100);
        for(Path end : ends) assertTrue(Files.exists(end), end + " is missing");
        // An exact set: the three leading zip entries carry the id "skipped", so its absence shows
        // that those entries were not indexed.
        assertEquals(Set.of("/log/_doc/a1", "/log/_doc/a2", "/log/_doc/b1"), documents.keySet());
        assertEquals("red caf\u00e9", documents.get("/log/_doc/a1").get("query_string_text"));
    }

    @Test
    void readLogsIndexesEveryQueryLineFromTheFirstAndSkipsTheOthers() throws Exception {
        // Of these five lines, only the first is expected to be indexed: the ping has no query
        // params, and the other three use a {!terms} query, a percent-encoded q and q=undefined.
        main.readLogs(reader(String.format(LINE, "r1"),
                "2024-03-01T10:15:31.000Z INFO webapp=/solr path=/admin/ping params={} status=0",
                "2024-03-01T10:15:32.000Z INFO params={df=text&q={!terms+f=id}1,2&queryId=r2}",
                "2024-03-01T10:15:33.000Z INFO params={df=text&q=caf%C3%A9&queryId=r3}",
                "2024-03-01T10:15:34.000Z INFO params={df=text&q=undefined&queryId=r4}"));

        assertEquals(Set.of("/log/_doc/r1"), documents.keySet());
        // Both sides are parsed JSON maps, so key order does not matter. Every value is a string:
        // QTime=12 becomes "12", initialSearch=true becomes filter_type, version=7 becomes
        // config_id, and sort stays "price+asc" undecoded.
        assertEquals(JSONValue.parse("""
                {"query_string_text":"red caf\u00e9","query_timestamp":"2024-03-01T10:15:30.123Z","query_sort_parameter":"price+asc",
                 "query_id":"r1","query_time":"12","query_type":"phrase","filter_type":"true","user_agent":"Firefox",
                 "config_id":"7","page_uri":"/shop","user_session_id":"s1","app_type":"web"}"""), documents.get("/log/_doc/r1"));
    }

    @Test
    void loggerSetupShowsProgressOnStandardOutputWarningsOnStandardErrorAndAllInTheLogsFile() throws Throwable {
        String[] printed = printed(() -> {
            main.LOGGER.fine("progress-mark");
            main.LOGGER.warning("warning-mark");
        });

        assertTrue(printed[0].contains("FINE progress-mark"), printed[0]);
        assertFalse(printed[0].contains("warning-mark"), printed[0]);
        assertTrue(printed[1].contains("warning-mark"), printed[1]);
        assertFalse(printed[1].contains("progress-mark"), printed[1]);
        // A relative path, so the logs file is read from the working directory.
        String logs = Files.readString(Path.of("logs"));
        assertTrue(logs.contains("progress-mark") && logs.contains("warning-mark"), logs);
    }

    @Test
    void indexLogWarnsAndProcessingGoesOnWhenTheListenerFails() throws Throwable {
        status = 500;
        String[] printed = printed(() -> main.readLogs(reader(String.format(LINE, "e1"), String.format(LINE, "e2"))));

        assertEquals(Set.of("/log/_doc/e1", "/log/_doc/e2"), documents.keySet());
        // Splitting with limit -1 gives n+1 parts for n matches, so this requires exactly one
        // warning per line, while the assertion above shows both lines were still sent.
        assertEquals(2, printed[1].split("Failed ES connection", -1).length - 1, printed[1]);
    }

    static BufferedReader reader(String... lines) {
        // The lines are joined with no trailing newline, so the last line ends at end of input.
        return new BufferedReader(new StringReader(String.join("\n", lines)));
    }

    // a zip of search-log entries: main skips the first three, the fourth holds the lines
    static void zip(Path file, String lines) throws IOException {
        try(ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))){
            // The entries are written in this order because the fourth is the one expected to hold
            // the lines.
            for(String name : new String[]{"info.txt", "config.xml", "schema.xml", "search.log"}){
                zip.putNextEntry(new ZipEntry(name));
                zip.write((name.equals("search.log") ? lines : String.format(LINE, "skipped")).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    // runs the work with main's logging set up as the program does, and returns what it printed to standard output and error
    static String[] printed(Executable work) throws Throwable {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream newOut = new ByteArrayOutputStream(), newErr = new ByteArrayOutputStream();
        System.setOut(new PrintStream(newOut, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(newErr, true, StandardCharsets.UTF_8));
        try {
            // Logging is set up after the streams are swapped, so handlers that take System.err
            // when built, as ConsoleHandler does, write into the capture.
            main.loggerSetup();
            work.execute();
        } finally {
            System.setOut(out);
            System.setErr(err);
            // Running the setup again after restoring the streams points later tests' logging back
            // at the real output.
            main.loggerSetup();
        }
        return new String[]{newOut.toString(StandardCharsets.UTF_8), newErr.toString(StandardCharsets.UTF_8)};
    }
}
