import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter {

    // One line per record: date and time, level, message.
    @Override
    public String format(LogRecord record){
        return String.format("%1$tF %1$tT %2$s %3$s%n", new Date(record.getMillis()), record.getLevel(), formatMessage(record));
    }
}
