import java.io.InputStream;

public class SourceFileReader {

    // Opens a resource, such as request-body.json, from the classpath (inside the jar when run from it).
    public InputStream getResourceAsStream(String fileName){
        return SourceFileReader.class.getClassLoader().getResourceAsStream(fileName);
    }
}
