import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Shows the processing progress on standard output: the records below WARNING.
 * WARNING and above are left to the ConsoleHandler, on standard error.
 */
public class ProcessingHandler extends Handler {

    public ProcessingHandler(){
        setFormatter(new LogFormatter());
    }

    @Override
    public void publish(LogRecord record){
        if(record.getLevel().intValue() >= Level.WARNING.intValue() || !isLoggable(record)) return;
        System.out.print(getFormatter().format(record));
        flush();
    }

    @Override
    public void flush(){
        System.out.flush();
    }

    @Override
    public void close(){
        flush();
    }
}
