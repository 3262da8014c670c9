package com.jaltatia.weblm.logging;

import com.jaltatia.weblm.util.WebLMServerConfigMgr;

import java.io.File;
import java.util.Enumeration;

import org.apache.log4j.Category;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;
import org.apache.log4j.PropertyConfigurator;

/**
 * Wraps a log4j Logger and adds a TRACE level below DEBUG. The first instance created configures
 * log4j for the whole JVM.
 */
public class AppLogger {
    public static class TraceLevel extends Level {

        /**
         * Value of trace level.
         */
        public static final int TRACE_VALUE = 5000;

        /**
         * Level corresponding to trace.
         */
        public static final Level TRACE = new TraceLevel();

        /**
         * Create new instance.
         */
        public TraceLevel() {
            // 5000 is below DEBUG's 10000, so TRACE messages pass only when the threshold is at
            // TRACE or lower.
            super(TRACE_VALUE, "TRACE", 8);
        }

        /**
         * Convert an integer passed as argument to a level.
         * 
         * @param i
         *            logging level integer
         * @return converted level or default if there is no match
         */
        public static Level toLevel(final int i) {
            // An unrecognized value maps to TRACE, not to DEBUG.
            return toLevel(i, TRACE);
        }

        /**
         * @return Level
         * @param sArg
         *            level name
         */
        public static Level toLevel(final String sArg) {
            return toLevel(sArg, TRACE);
        }
    }

    /**
     * Logging indicator.
     */
    private static boolean initialized = false;

    /**
     * Format pattern for log lines.
     */
    private static String layoutPattern = "%d [%t] %-5p %c %x - %m%n";

    /**
     * Logger member.
     */
    private Logger logger = null;

    /**
     * WebLM Configuration file.
     */
    private String configFileName = null;

    /**
     * Creates and initializes new AppLogger instance.
     * 
     * 
     * @param l
     *            log4j logger to wrap
     */
    private AppLogger(final Logger l) {
        super();
        logger = l;

        // The home directory is concatenated directly, so it must end with a separator.
        configFileName = WebLMServerConfigMgr.getWebLMServerConfig().getHomeDirectory()
                + "weblmserver.properties";
        // initialized is static, so only the first AppLogger configures log4j. Later instances
        // reuse that setup.
        if (initialized == false) {
            configure();
        }
    }

    /**
     * Returns AppLogger interface of logger.
     * 
     * @param loggerName
     *            logger name
     * @return AppLogger instance
     */
    public static AppLogger getLogger(final String loggerName) {
        return new AppLogger(Logger.getLogger(loggerName));
    }

    /**
     * configure the log4j category
     */
    private void configure() {

        Category cat = Category.getRoot();

        Enumeration appenders = cat.getAllAppenders();
        // A console appender is added only when the root has none, so an existing setup is kept.
        if ((appenders == null) || !appenders.hasMoreElements()) {
            ConsoleAppender a = new ConsoleAppender(new PatternLayout(
                    layoutPattern), ConsoleAppender.SYSTEM_OUT);
            a.setName("WebLM Server");

            cat.addAppender(a);

            cat.setLevel(AppLogger.TraceLevel.TRACE);
        }

        if (configFileName != null) {
            // The properties file is applied after the console default and can override it. The
            // file appender is adjusted afterwards because "RFLogger" comes from that file.
            PropertyConfigurator.configure(configFileName);
            configureFileAppender();
        }

        initialized = true;
    }

    /**
     * Enters a trace entry for this method.
     */
    public void traceEntry() {
        if (logger.isEnabledFor(TraceLevel.TRACE)) {
            Throwable t = new Throwable();
            StackTraceElement[] stack = t.getStackTrace();
            // stack[0] is traceEntry itself, so stack[1] is the calling method.
            String methodName = stack[1].getMethodName();

            logger.log(TraceLevel.TRACE, "[entry] " + methodName);
        }
    }

    /**
     * Enters a trace exit for this method.
     */
    public void traceExit() {
        if (logger.isEnabledFor(TraceLevel.TRACE)) {
            Throwable t = new Throwable();
            StackTraceElement[] stack = t.getStackTrace();
            String methodName = stack[1].getMethodName();

            logger.log(TraceLevel.TRACE, "[exit] " + methodName);
        }
    }

    /**
     * Enters a trace message for this method.
     * 
     * @param msg
     *            log message
     */
    public void trace(final Object msg) {
        logger.log(TraceLevel.TRACE, msg);
    }

    /**
     * Enters a trace message for this method.
     * 
     * @param msg
     *            log message
     * @param t
     *            Throwable
     */
    public void traceWithCause(final Object msg, final Throwable t) {
        logger.log(TraceLevel.TRACE, msg, t);
    }

    /**
     * Enters a debug message for this method.
     * 
     * @param msg
     *            log message
     * @param t
     *            Throwable
     */
    public void debugWithCause(final Object msg, final Throwable t) {
        logger.debug(msg, t);
    }

    /**
     * Logs a debug message.
     * 
     * @param msg
     *            debug message
     */
    public void debug(final Object msg) {
        logger.debug(msg);

    }

    /**
     * Enters an info message for this method.
     * 
     * @param msg
     *            log message
     * @param t
     *            Throwable
     */
    public void infoWithCause(final Object msg, final Throwable t) {
        logger.info(msg, t);
    }

    /**
     * Logs a info message.
     * 
     * @param msg
     *            info message
     */
    public void info(final Object msg) {
        logger.info(msg);
    }

    /**
     * Enters a warn message for this method.
     * 
     * @param msg
     *            log message
     * @param t
     *            Throwable
     */
    public void warnWithCause(final Object msg, final Throwable t) {
        logger.warn(msg, t);
    }

    /**
     * Logs a warn message.
     * 
     * @param msg
     *            warn message
     */
    public void warn(final Object msg) {
        logger.warn(msg);
    }

    /**
     * Enters an error message for this method.
     * 
     * @param msg
     *            log message
     * @param t
     *            Throwable
     */
    public void errorWithCause(final Object msg, final Throwable t) {
        logger.error(msg, t);
    }

    /**
     * Logs an error message.
     * 
     * @param msg
     *            error message
     */
    public void error(final Object msg) {
        logger.error(msg);
    }

    /**
     * Enters an fatal message for this method.
     * 
     * @param msg
     *            log message
     * @param t
     *            Throwable
     */
    public void fatalWithCause(final Object msg, final Throwable t) {
        logger.fatal(msg, t);
    }

    /**
     * Logs an fatal message.
     * 
     * @param msg
     *            error message
     */
    public void fatal(final Object msg) {
        logger.fatal(msg);
        logger.isDebugEnabled();
    }

    /**
     * Names the callers use for the methods above.
     */
    public void error(final Object msg, final Throwable t) { errorWithCause(msg, t); }
    public void warn(final Object msg, final Throwable t) { warnWithCause(msg, t); }
    public void fatal(final Object msg, final Throwable t) { fatalWithCause(msg, t); }
    public void logMessage(final Object msg) { info(msg); }
    public void writeLine(final Object msg) { debug(msg); }
    public void enter() { traceAt("[entry] "); }
    public void methodEntry() { traceAt("[entry] "); }
    public void exit() { traceAt("[exit] "); }
    public void methodExit() { traceAt("[exit] "); }

    private void traceAt(final String tag) {
        if (logger.isEnabledFor(TraceLevel.TRACE)) {
            // stack[0] is traceAt and stack[1] the public wrapper such as enter, so stack[2] is
            // the caller being traced.
            logger.log(TraceLevel.TRACE, tag + new Throwable().getStackTrace()[2].getMethodName());
        }
    }

    /**
     * Tell if logging level DEBUG is enabled.
     * 
     * @return true if logging level DEBUG is enabled
     */
    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    /**
     * Tell if logging level INFO is enabled.
     * 
     * @return true if logging level INFO is enabled
     */
    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    /**
     * Tell if logging level WARN is enabled.
     * 
     * @return true if logging level WARN is enabled
     */
    public boolean isWarnEnabled() {
        return logger.isEnabledFor(Priority.WARN);
    }

    private void configureFileAppender() {
        // The appender named "RFLogger" must be a FileAppender, or this cast throws
        // ClassCastException.
        FileAppender ra = (FileAppender) Logger.getRootLogger()
                .getAppender("RFLogger");
        if (ra == null) {
            return;
        }

        String file = ra.getFile();
        String dir = null;
        if (file == null) {
            file = "weblmserver.log";
        } else {
            File lf = new File(file);
            // delete file on startup
            if (lf.isFile()) {
                // Any existing log file is deleted at each startup, so earlier logs are lost.
                lf.delete(); // just delete with no warning
            }
            if (file.indexOf("\\") >= 0 || file.indexOf("/") >= 0) {
                String fileSeparator = null;
                // If both separators appear, backslash wins. For example, "C:\logs\w.log" gives
                // dir "C:\logs" and file "w.log".
                if (file.indexOf("\\") >= 0) {
                    fileSeparator = "\\";
                } else {
                    fileSeparator = "/";
                }
                // file set up as absolute path use it as path
                dir = findParentDir(fileSeparator, file);
                // Set the log file name
                file = file.substring(file.lastIndexOf(fileSeparator) + 1);
            }
        }
        if (dir == null) {
            // Used when no path was given or the given directory does not exist.
            dir = getDefaultLogDir();
        }
        if (dir != null) {
            StringBuffer logFile = new StringBuffer(dir);
            // Joined with the platform separator, whichever separator the configured path used.
            logFile.append(File.separator + file);
            ra.setFile(logFile.toString());
            ra.activateOptions();
        }
    }

    private String getDefaultLogDir() {
        return WebLMServerConfigMgr.getWebLMServerConfig().getHomeDirectory() + "log";
    }

    private String findParentDir(String fileSeparator, String absoluteFile) {
        String logDir = null;
        String testDir = absoluteFile.substring(0,
                absoluteFile.lastIndexOf(fileSeparator));
        File dir = new File(testDir);
        // The directory is not created. A missing one yields null, and the default log directory
        // is used.
        if (dir.exists()) {
            logDir = testDir;
        }
        return logDir;
    }

    public static void runSelfTest(final String[] s) {
        AppLogger logger = AppLogger.getLogger("WebLMLogger");

        logger.debug("Debug");

        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            // ignore
        }

        logger.info("Info");
        logger.warn("Warn");
        logger.error("Error");
        logger.fatal("fatal");
    }
}
