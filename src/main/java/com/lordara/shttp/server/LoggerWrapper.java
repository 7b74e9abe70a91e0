package com.lordara.shttp.server;

/**
 * This class should be extended in case of using customized Logger class
 */
public abstract class LoggerWrapper {
    /**
     * Base for pluggable loggers. Until a subclass changes these flags, only boot reports as
     * enabled and every other level reports as disabled.
     */
    protected boolean flagBoot = true, flagFatal = false, flagError = false, flagWarn = false,
            flagNotice = false, flagInfo = false, flagDebug = false, flagTemp = false;

    /**
     * get flag if boot space should be logged
     *
     * @return boolean log enable flag
     */
    public boolean isBoot() {
        // These getters only report the flags. Logger calls the write methods whatever the flags
        // say, so a subclass that wants to suppress a level must check its own flag inside the
        // write method, or its callers must check first.
        return flagBoot;
    }

    /**
     * get flag if fatal space should be logged
     *
     * @return boolean log enable flag
     */
    public boolean isFatal() {
        return flagFatal;
    }

    /**
     * get flag if error space should be logged
     *
     * @return boolean log enable flag
     */
    public boolean isError() {
        return flagError;
    }

    /**
     * get flag if warn space should be logged
     *
     * @return boolean log enable flag
     */
    public boolean isWarn() {
        return flagWarn;
    }

    /**
     * get flag if notice space should be logged
     *
     * @return boolean log enable flag
     */
    public boolean isNotice() {
        return flagNotice;
    }

    /**
     * get flag if info space should be logged
     *
     * @return boolean log enable flag
     */
    public boolean isInfo() {
        return flagInfo;
    }

    /**
     * get flag if debug space should be logged
     *
     * @return boolean log enable flag
     */
    public boolean isDebug() {
        return flagDebug;
    }

    /**
     * get flag if temp space should be logged
     *
     * @return boolean log enable flag
     */
    public boolean isTemp() {
        // temp is the last of the eight levels and follows the same pattern as the others.
        return flagTemp;
    }

    /**
     * Called by Logger.init() with the configured log level and log path.
     * Implementer can initialize custom logger class here.
     *
     * @param logLevel int
     * @param logPath  String
     */
    public abstract void init(int logLevel, String logPath);

    /**
     * boot method
     *
     * @param clientInfo String
     * @param context    String
     * @param space      String
     * @param content    String
     */
    public abstract void boot(String clientInfo, String context, String space, String content);

    /**
     * fatal method
     *
     * @param clientInfo String
     * @param context    String
     * @param space      String
     * @param content    String
     */
    public abstract void fatal(String clientInfo, String context, String space, String content);

    /**
     * error method
     *
     * @param clientInfo String
     * @param context    String
     * @param space      String
     * @param content    String
     */
    public abstract void error(String clientInfo, String context, String space, String content);

    /**
     * warn method
     *
     * @param clientInfo String
     * @param context    String
     * @param space      String
     * @param content    String
     */
    public abstract void warn(String clientInfo, String context, String space, String content);

    /**
     * notice method
     *
     * @param clientInfo String
     * @param context    String
     * @param space      String
     * @param content    String
     */
    public abstract void notice(String clientInfo, String context, String space, String content);

    /**
     * info method
     *
     * @param clientInfo String
     * @param context    String
     * @param space      String
     * @param content    String
     */
    public abstract void info(String clientInfo, String context, String space, String content);

    /**
     * debug method
     *
     * @param clientInfo String
     * @param context    String
     * @param space      String
     * @param content    String
     */
    public abstract void debug(String clientInfo, String context, String space, String content);

    /**
     * temp method
     *
     * @param clientInfo String
     * @param context    String
     * @param space      String
     * @param content    String
     */
    public abstract void temp(String clientInfo, String context, String space, String content);
}
