package com.lordara.shttp.server;

import java.io.Serializable;

/**
 * Static logging facade that delegates to a LoggerWrapper
 */
public class Logger implements Serializable {
    /**
     * internal logger object
     */
    public static LoggerWrapper logger = new DefaultLogger();

    /**
     * get flag if boot space should be logged
     *
     * @return boolean log enable flag
     */
    public static boolean isBoot() {
        // Each check forwards to whatever wrapper Logger.logger holds at call time. Swapping that
        // field redirects all level checks and writes.
        return logger.isBoot();
    }

    /**
     * get flag if fatal space should be logged
     *
     * @return boolean log enable flag
     */
    public static boolean isFatal() {
        return logger.isFatal();
    }

    /**
     * get flag if error space should be logged
     *
     * @return boolean log enable flag
     */
    public static boolean isError() {
        return logger.isError();
    }

    /**
     * get flag if warn space should be logged
     *
     * @return boolean log enable flag
     */
    public static boolean isWarn() {
        return logger.isWarn();
    }

    /**
     * get flag if notice space should be logged
     *
     * @return boolean log enable flag
     */
    public static boolean isNotice() {
        return logger.isNotice();
    }

    /**
     * get flag if info space should be logged
     *
     * @return boolean log enable flag
     */
    public static boolean isInfo() {
        return logger.isInfo();
    }

    /**
     * get flag if debug space should be logged
     *
     * @return boolean log enable flag
     */
    public static boolean isDebug() {
        return logger.isDebug();
    }

    /**
     * get flag if temp space should be logged
     *
     * @return boolean log enable flag
     */
    public static boolean isTemp() {
        return logger.isTemp();
    }

    /**
     * initializer
     */
    public static void init() {
        // EnvSetup.LogLevel is held as a String. A non-numeric value makes this throw
        // NumberFormatException before the wrapper's init runs.
        logger.init(Integer.parseInt(EnvSetup.LogLevel), EnvSetup.LogPath);
    }

    /**
     * boot
     *
     * @param clientInfo log request clientInfo
     * @param context    log context
     * @param space      log space
     * @param content    log content
     */
    public static void boot(String clientInfo, String context, String space, String content) {
        // boot, fatal, error and warn forward every call, including ones with a null context. None
        // of the write methods here check the level flags first.
        logger.boot(clientInfo, context, space, content);
    }

    /**
     * fatal
     *
     * @param clientInfo log request clientInfo
     * @param context    log context
     * @param space      log space
     * @param content    log content
     */
    public static void fatal(String clientInfo, String context, String space, String content) {
        logger.fatal(clientInfo, context, space, content);
    }

    /**
     * error
     *
     * @param clientInfo log request clientInfo
     * @param context    log context
     * @param space      log space
     * @param content    log content
     */
    public static void error(String clientInfo, String context, String space, String content) {
        logger.error(clientInfo, context, space, content);
    }

    /**
     * warn
     *
     * @param clientInfo log request clientInfo
     * @param context    log context
     * @param space      log space
     * @param content    log content
     */
    public static void warn(String clientInfo, String context, String space, String content) {
        logger.warn(clientInfo, context, space, content);
    }

    /**
     * notice
     *
     * @param clientInfo log request clientInfo
     * @param context    log context
     * @param space      log space
     * @param content    log content
     */
    public static void notice(String clientInfo, String context, String space, String content) {
        // notice, info, debug and temp drop calls whose context is null or exactly
        // "/shttp/monitor". The match is exact and case-sensitive, so "/shttp/monitor/" is still
        // logged.
        if (context != null && !context.equals("/shttp/monitor"))
            logger.notice(clientInfo, context, space, content);
    }

    /**
     * info
     *
     * @param clientInfo log request clientInfo
     * @param context    log context
     * @param space      log space
     * @param content    log content
     */
    public static void info(String clientInfo, String context, String space, String content) {
        // Same context filter as notice.
        if (context != null && !context.equals("/shttp/monitor"))
            logger.info(clientInfo, context, space, content);
    }

    /**
     * debug
     *
     * @param clientInfo log request clientInfo
     * @param context    log context
     * @param space      log space
     * @param content    log content
     */
    public static void debug(String clientInfo, String context, String space, String content) {
        // Same context filter as notice.
        if (context != null && !context.equals("/shttp/monitor"))
            logger.debug(clientInfo, context, space, content);
    }

    /**
     * temp
     *
     * @param clientInfo log request clientInfo
     * @param context    log context
     * @param space      log space
     * @param content    log content
     */
    public static void temp(String clientInfo, String context, String space, String content) {
        // Same context filter as notice.
        if (context != null && !context.equals("/shttp/monitor"))
            logger.temp(clientInfo, context, space, content);
    }
}
