package com.lordara.shttp.server;

import com.lordara.shttp.server.util.YMLogger;

/**
 * SHTTP 에서 사용하는 로그 클래스 입니다.<br>
 * 기본 로그 기능을 제공합니다.
 */
public class DefaultLogger extends LoggerWrapper {

    /**
     * Records are written through this YMLogger only when the inherited flag for their level is
     * set by init.
     */
    public YMLogger log = new YMLogger();

    /**
     * 로그 시스템을 초기화 합니다.
     *
     * @param nLogLevel 로그 레벨 값을 설정합니다. 값 이하의 레벨이 기록됩니다.<br>1-FATAL, 2-ERROR, 3-WARN, 4-NOTICE, 5-INFO, 6-DEBUG, 7-TEMP. BOOT 레벨은 항상 기록됩니다.
     * @param logPath 로그 파일 경로입니다.
     */
    public void init(int nLogLevel, String logPath) {
        try {
            log.init(logPath, "SHTTPService");
        } catch (Exception e) {
            // A failed log.init is only printed; the level flags below are still set.
            e.printStackTrace();
        }
        flagBoot = true;

        // Every level is cleared first, so a re-init with a lower level turns off levels that an
        // earlier init enabled.
        flagFatal = false;
        flagError = false;
        flagWarn = false;
        flagNotice = false;
        flagInfo = false;
        flagDebug = false;
        flagTemp = false;
        try {
            // Level n enables FATAL through n, so 4 turns on FATAL, ERROR, WARN and NOTICE. Zero
            // or a negative value leaves only BOOT, and anything above 7 acts as 7.
            if (nLogLevel >= 7) flagTemp = true;
            if (nLogLevel >= 6) flagDebug = true;
            if (nLogLevel >= 5) flagInfo = true;
            if (nLogLevel >= 4) flagNotice = true;
            if (nLogLevel >= 3) flagWarn = true;
            if (nLogLevel >= 2) flagError = true;
            if (nLogLevel >= 1) flagFatal = true;
        } catch (Exception e) {
        }
    }

    /**
     * BOOT 레벨 로그를 기록합니다. 이 레벨은 항상 기록됩니다.
     *
     * @param clientID 클라이언트가 가지고 있는 유일키입니다.
     * @param context 문제가 발생된 장소입니다. 클라이언트라면 클라이언트의 IP 를 나타냅니다.
     * @param space 로그 구분 키입니다.
     * @param str 백업, 기록할 메시지.
     */
    public void boot(String clientID, String context, String space, String str) {
        // Labels are padded to six characters, so every level takes the same width in the log.
        if (flagBoot) log.log("BOOT  ", clientID, context, space, str);
    }

    /**
     * FATAL 레벨 로그를 기록합니다. 서버 동작 불능 문제를 기록해야 할때<br>
     * 이 로그 레벨을 사용합니다.
     *
     * @param clientID 클라이언트가 가지고 있는 유일키입니다.
     * @param context 문제가 발생된 장소입니다. 클라이언트라면 클라이언트의 IP 를 나타냅니다.
     * @param space 로그 구분 키입니다.
     * @param str 백업, 기록할 메시지.
     */
    public void fatal(String clientID, String context, String space, String str) {
        if (flagFatal) log.log("FATAL ", clientID, context, space, str);
    }

    /**
     * ERROR 레벨 로그를 기록합니다. 서버 예외적 오작동에 대한 기록을 요할때<br>
     * 이 로그 레벨을 사용합니다.
     *
     * @param clientID 클라이언트가 가지고 있는 유일키입니다.
     * @param context 문제가 발생된 장소입니다. 클라이언트라면 클라이언트의 IP 를 나타냅니다.
     * @param space 로그 구분 키입니다.
     * @param str 백업, 기록할 메시지.
     */
    public void error(String clientID, String context, String space, String str) {
        if (flagError) log.log("ERROR ", clientID, context, space, str);
    }

    /**
     * WARN 레벨 로그를 기록합니다.<br>
     *
     * @param clientID 클라이언트가 가지고 있는 유일키입니다.
     * @param context 문제가 발생된 장소입니다. 클라이언트라면 클라이언트의 IP 를 나타냅니다.
     * @param space 로그 구분 키입니다.
     * @param str 백업, 기록할 메시지.
     */
    public void warn(String clientID, String context, String space, String str) {
        if (flagWarn) log.log("WARN  ", clientID, context, space, str);
    }

    /**
     * NOTICE 레벨 로그를 기록합니다.<br>
     *
     * @param clientID 클라이언트가 가지고 있는 유일키입니다.
     * @param context 문제가 발생된 장소입니다. 클라이언트라면 클라이언트의 IP 를 나타냅니다.
     * @param space 로그 구분 키입니다.
     * @param str 백업, 기록할 메시지.
     */
    public void notice(String clientID, String context, String space, String str) {
        if (flagNotice) log.log("NOTICE", clientID, context, space, str);
    }

    /**
     * INFO 레벨 로그를 기록합니다. 정상적 이벤트정보를 기록합니다.<br>
     *
     * @param clientID 클라이언트가 가지고 있는 유일키입니다.
     * @param context 문제가 발생된 장소입니다. 클라이언트라면 클라이언트의 IP 를 나타냅니다.
     * @param space 로그 구분 키입니다.
     * @param str 백업, 기록할 메시지.
     */
    public void info(String clientID, String context, String space, String str) {
        if (flagInfo) log.log("INFO  ", clientID, context, space, str);
    }

    /**
     * DEBUG 레벨 로그를 기록합니다.
     *
     * @param clientID 클라이언트가 가지고 있는 유일키입니다.
     * @param context 문제가 발생된 장소입니다. 클라이언트라면 클라이언트의 IP 를 나타냅니다.
     * @param space 로그 구분 키입니다.
     * @param str 백업, 기록할 메시지.
     */
    public void debug(String clientID, String context, String space, String str) {
        if (flagDebug) log.log("DEBUG ", clientID, context, space, str);
    }

    /**
     * TEMP 레벨 로그를 기록합니다.
     *
     * @param clientID 클라이언트가 가지고 있는 유일키입니다.
     * @param context 문제가 발생된 장소입니다. 클라이언트라면 클라이언트의 IP 를 나타냅니다.
     * @param space 로그 구분 키입니다.
     * @param str 백업, 기록할 메시지.
     */
    public void temp(String clientID, String context, String space, String str) {
        if (flagTemp) log.log("TEMP  ", clientID, context, space, str);
    }

}
