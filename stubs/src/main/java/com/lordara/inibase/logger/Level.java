/*
 * Stand-in for the maker's com.lordara.inibase.logger.Level. The maker's library is not available
 * and was never fetched or decompiled. Hands on to reload4j: each constant is an
 * org.apache.log4j.Level with log4j's number, plus NOTICE (25000, syslog 5) between WARN and INFO.
 * The constants are singletons (callers compare them with !=) and toString() is the plain name.
 * In a log configuration a level is written "NOTICE#com.lordara.inibase.logger.Level"; reload4j
 * then calls toLevel(String, Level) below. PropertyConfigurator writes that form for "NOTICE".
 */
package com.lordara.inibase.logger;

public class Level extends org.apache.log4j.Level {

    private static final long serialVersionUID = 1L;

    public static final Level OFF    = new Level(org.apache.log4j.Level.OFF_INT,   "OFF",    0);
    public static final Level FATAL  = new Level(org.apache.log4j.Level.FATAL_INT, "FATAL",  0);
    public static final Level ERROR  = new Level(org.apache.log4j.Level.ERROR_INT, "ERROR",  3);
    public static final Level WARN   = new Level(org.apache.log4j.Level.WARN_INT,  "WARN",   4);
    public static final Level NOTICE = new Level(25000,                            "NOTICE", 5);
    public static final Level INFO   = new Level(org.apache.log4j.Level.INFO_INT,  "INFO",   6);
    public static final Level DEBUG  = new Level(org.apache.log4j.Level.DEBUG_INT, "DEBUG",  7);

    private static final Level[] ALL = { OFF, FATAL, ERROR, WARN, NOTICE, INFO, DEBUG };

    protected Level(int level, String name, int syslogEquivalent) {
        super(level, name, syslogEquivalent);
    }

    /** Called by reload4j for "NAME#com.lordara.inibase.logger.Level"; other names go to log4j's own. */
    public static org.apache.log4j.Level toLevel(String name, org.apache.log4j.Level defaultLevel) {
        if (name != null) {
            for (Level l : ALL) {
                if (l.toString().equalsIgnoreCase(name.trim())) {
                    return l;
                }
            }
        }
        return org.apache.log4j.Level.toLevel(name, defaultLevel);
    }
}
