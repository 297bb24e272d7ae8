/*
 * Configures log4j from property sets built in code and adjusts logger levels at run time.
 * bootstrapConsole, bootstrapQuiet and bootstrap(filename) share the configured flag, so the first
 * of them to run wins and later calls do nothing. bootstrapProd and configure always reconfigure
 * and leave the flag unset. toLevel maps loose level names onto log4j levels for the string
 * overloads of setLogLevel.
 */
package welmevia.shared.util;

import welmevia.shared.logging.ThreadLocalAppender;

import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class Log4jUtil {

    public static String SECURITY_EVENT_LOG = "eventlog.security";

    /**
     * Pairs the text written into the log4j properties, held in value, with the matching Level
     * object.
     */
    public static enum LogLevel {
        DEBUG("DEBUG", Level.DEBUG),
        INFO("INFO", Level.INFO),
        WARN("WARN", Level.WARN),
        ERROR("ERROR", Level.ERROR),
        OFF("OFF", Level.OFF);

        public final String value;
        public final Level level;

        LogLevel(String value, Level level) {
            this.value = value;
            this.level = level;
        }
    }

    /**
     * Guards the three once-only bootstraps; it is read and set only inside synchronized static
     * methods.
     */
    private static boolean configured = false;

    public synchronized static void bootstrap() {
        bootstrapConsole();
    }

    /**
     * Defaults to a DEBUG threshold with the root logger at INFO.
     */
    public synchronized static void bootstrapConsole() {
        bootstrapConsole(LogLevel.DEBUG, LogLevel.INFO);
    }
    /**
     * threshold is the repository-wide floor and caps even loggers set lower. With threshold INFO,
     * the DEBUG level on the welmevia loggers shows nothing below INFO.
     */
    public synchronized static void bootstrapConsole(LogLevel threshold, LogLevel rootLogger) {
        if(!configured) {
            Properties props = new Properties();
            props.put("log4j.threshold", threshold.value);
            props.put("log4j.rootLogger", rootLogger.value + ", CONSOLE, CHAINSAW");

            // The welmevia trees log at DEBUG while their di and http packages are held at INFO;
            // the root level covers all other loggers.
            props.put("log4j.logger.welmevia", "DEBUG");
            props.put("log4j.logger.welmevia.shared.di", "INFO");
            props.put("log4j.logger.welmevia.shared.http", "INFO");
            props.put("log4j.logger.net.welmevia", "DEBUG");

            props.put("log4j.appender.CONSOLE", "org.apache.log4j.ConsoleAppender");
            props.put("log4j.appender.CONSOLE.layout", "org.apache.log4j.PatternLayout");
            props.put("log4j.appender.CONSOLE.layout.ConversionPattern", "%d (%-5p) %c{1}.%M - %m%n");

            // Besides going to the console, events are also sent over a socket to a listener on
            // port 4445 of the local host.
            props.put("log4j.appender.CHAINSAW", "org.apache.log4j.net.SocketAppender");
            props.put("log4j.appender.CHAINSAW.remoteHost", "localhost");
            props.put("log4j.appender.CHAINSAW.port", "4445");

            PropertyConfigurator.configure(props);
            configured = true;
        }
    }

    public synchronized static void bootstrapQuiet() {
        if(!configured) {
            Properties props = new Properties();
            // The WARN threshold caps everything, so the INFO levels below let only WARN and above
            // through.
            props.put("log4j.threshold", "WARN");
            props.put("log4j.rootLogger", "INFO, CONSOLE");

            props.put("log4j.logger.welmevia", "INFO");
            props.put("log4j.logger.net.welmevia", "INFO");

            props.put("log4j.appender.CONSOLE", "org.apache.log4j.ConsoleAppender");
            props.put("log4j.appender.CONSOLE.layout", "org.apache.log4j.PatternLayout");
            props.put("log4j.appender.CONSOLE.layout.ConversionPattern", "%d (%-5p) %c{1}.%M - %m%n");

            PropertyConfigurator.configure(props);
            configured = true;
        }
    }

    /**
     * Writes INFO and above to filePath; the daily rolling appender renames the day's file with a
     * '.'yyyy-MM-dd suffix when the date changes. It does not set configured, so a later once-only
     * bootstrap can still reconfigure.
     */
    public synchronized static void bootstrapProd(String filePath) {
        Properties props = new Properties();
        props.put("log4j.threshold", "INFO");
        props.put("log4j.rootLogger", "INFO, FILE");

        props.put("log4j.appender.FILE", "org.apache.log4j.DailyRollingFileAppender");
        props.put("log4j.appender.FILE.DatePattern", "'.'yyyy-MM-dd");
        props.put("log4j.appender.FILE.File", filePath);
        props.put("log4j.appender.FILE.layout", "org.apache.log4j.PatternLayout");
        props.put("log4j.appender.FILE.layout.ConversionPattern", "%d [%t] %-5p %c - %m%n");
        props.put("log.filename.addition", "");

        PropertyConfigurator.configure(props);
    }

    public synchronized static void bootstrap(String filename) {
        if(!configured) {
            Properties props = new Properties();
            // The DEBUG threshold lets loggers set below the INFO root still write to the file.
            props.put("log4j.threshold", "DEBUG");
            props.put("log4j.rootLogger", "INFO, FILE");

            props.put("log4j.appender.FILE", "org.apache.log4j.FileAppender");
            props.put("log4j.appender.FILE.File", filename);
            props.put("log4j.appender.FILE.layout", "org.apache.log4j.PatternLayout");
            props.put("log4j.appender.FILE.layout.ConversionPattern", "%d (%-5p) %c{1}.%M - %m%n");

            PropertyConfigurator.configure(props);
            configured = true;
        }
    }

    public synchronized static void configure(Properties props) {
        PropertyConfigurator.configure(props);
    }

    /**
     * Sets the level on the root and on every logger that exists now; loggers created later have
     * no level of their own and inherit it.
     */
    public static void setLogLevel(Level level) {
        List<Logger> loggers = Collections.list(LogManager.getCurrentLoggers());
        LogManager.getRootLogger().setLevel(level);
        for(Logger logger : loggers) {
            logger.setLevel(level);
        }
    }

    public static Logger setLogLevel(String item, String level) {
        Logger logger = Logger.getLogger(item);
        logger.setLevel(toLevel(level));
        return logger;
    }

    public static Logger setLogLevel(Class type, String level) {
        Logger logger = Logger.getLogger(type);
        logger.setLevel(toLevel(level));
        return logger;
    }

    public static Logger setLogLevel(Class type, Level level) {
        Logger logger = Logger.getLogger(type);
        logger.setLevel(level);
        return logger;
    }

    /**
     * Uses the package name as the logger name, so the level applies to every logger under that
     * package that has no level of its own.
     */
    public static Logger setLogLevelPackage(Class type, String level) {
        Logger logger = Logger.getLogger(type.getPackage().getName());
        logger.setLevel(toLevel(level));
        return logger;
    }

    public static Logger setLogLevelPackage(Class type, Level level) {
        Logger logger = Logger.getLogger(type.getPackage().getName());
        logger.setLevel(level);
        return logger;
    }

    /**
     * Only the first letter counts after trimming and lowercasing, so "Warning" gives WARN and
     * "trace" gives TRACE. Null or blank input gives OFF, and any other first letter, as in
     * "verbose", gives DEBUG.
     */
    public static Level toLevel(String input) {
        if (input == null) {
            return Level.OFF;
        }

        input = input.trim().toLowerCase();

        if (input.length() == 0) {
            return Level.OFF;
        }
        char firstChar = input.charAt(0);

        switch (firstChar) {
            case 'a':
                return Level.ALL;
            case 'd':
                return Level.DEBUG;
            case 'e':
                return Level.ERROR;
            case 'f':
                return Level.FATAL;
            case 'i':
                return Level.INFO;
            case 't':
                return Level.TRACE;
            case 'w':
                return Level.WARN;
        }

        return Level.DEBUG;
    }

    private static final ThreadLocalAppender threadLocalAppender = new ThreadLocalAppender();

    static {
        Logger.getRootLogger();
    }

    public static void captureOutput() {
    }

}
