/*
 * Stand-in for the maker's com.lordara.inibase.logger.Logger. The maker's library is not available
 * and was never fetched or decompiled. Hands on to reload4j: each Logger wraps the
 * org.apache.log4j.Logger of the same name; notice() logs at Level.NOTICE.
 */
package com.lordara.inibase.logger;

public class Logger {

    /** Passed to reload4j so that location patterns (%C, %L) name the caller, not this class. */
    private static final String FQCN = Logger.class.getName();

    private final org.apache.log4j.Logger log;

    private Logger(org.apache.log4j.Logger log) {
        this.log = log;
    }

    public static Logger getLogger(String name) {
        return new Logger(org.apache.log4j.Logger.getLogger(name));
    }

    public void setLevel(Level level) {
        log.setLevel(level);
    }

    public void fatal(Object msg)              { log.log(FQCN, Level.FATAL, msg, null); }
    public void fatal(Object msg, Throwable t) { log.log(FQCN, Level.FATAL, msg, t); }

    public void error(Object msg)              { log.log(FQCN, Level.ERROR, msg, null); }
    public void error(Object msg, Throwable t) { log.log(FQCN, Level.ERROR, msg, t); }

    public void warn(Object msg)               { log.log(FQCN, Level.WARN, msg, null); }
    public void warn(Object msg, Throwable t)  { log.log(FQCN, Level.WARN, msg, t); }

    public void notice(Object msg)              { log.log(FQCN, Level.NOTICE, msg, null); }
    public void notice(Object msg, Throwable t) { log.log(FQCN, Level.NOTICE, msg, t); }

    public void info(Object msg)               { log.log(FQCN, Level.INFO, msg, null); }
    public void info(Object msg, Throwable t)  { log.log(FQCN, Level.INFO, msg, t); }

    public void debug(Object msg)              { log.log(FQCN, Level.DEBUG, msg, null); }
    public void debug(Object msg, Throwable t) { log.log(FQCN, Level.DEBUG, msg, t); }
}
