// A plain stand-in for a Minecraft server (the host), not rebuilt: everything it prints goes through here.
package standin.server;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/** Standard output, one line per message, prefixed by who got it; colour codes stripped. */
final class Out {

    private static final Pattern COLOR = Pattern.compile("§.?");

    private Out() {
    }

    static String strip(String text) {
        return text == null ? "" : COLOR.matcher(text).replaceAll("");
    }

    /** Prints each line of the text as {@code [who] line}. */
    static synchronized void print(String who, String text) {
        for (String line : strip(text).split("\n", -1)) {
            System.out.println("[" + who + "] " + line);
        }
        System.out.flush();
    }

    /** Echoes a console line as {@code > line}. */
    static synchronized void echo(String line) {
        System.out.println("> " + line);
        System.out.flush();
    }

    /** The server's own log line. */
    static void log(String text) {
        print("log", "[server] " + text);
    }

    static void log(String text, Throwable error) {
        log(text);
        trace(error);
    }

    static void trace(Throwable error) {
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        print("log", trace.toString().stripTrailing());
    }

    /** A logger that prints {@code [log] [name] message} (with the level when above INFO). */
    static Logger logger(String name) {
        Logger logger = Logger.getLogger("standin." + name);
        logger.setUseParentHandlers(false);
        if (logger.getHandlers().length == 0) {
            Formatter format = new Formatter() {
                @Override
                public String format(LogRecord record) {
                    return formatMessage(record);
                }
            };
            logger.addHandler(new Handler() {
                @Override
                public void publish(LogRecord record) {
                    if (!isLoggable(record)) {
                        return;
                    }
                    String level = record.getLevel().intValue() > Level.INFO.intValue()
                            ? record.getLevel().getName() + ": " : "";
                    print("log", "[" + name + "] " + level + format.format(record));
                    if (record.getThrown() != null) {
                        trace(record.getThrown());
                    }
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() {
                }
            });
        }
        return logger;
    }
}
