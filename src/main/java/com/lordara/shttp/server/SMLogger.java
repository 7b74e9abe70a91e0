/*
 * Adapts the inherited LoggerWrapper methods to a util SMLogger named "SHTTPService". init
 * configures that logger with the level and path and then sets the inherited level flags. Each
 * level method passes its four arguments on to that logger.
 */
package com.lordara.shttp.server;

public class SMLogger extends LoggerWrapper {
	public com.lordara.shttp.server.util.SMLogger log;

	public SMLogger() {
		log = new com.lordara.shttp.server.util.SMLogger("SHTTPService");
	}

	/**
	 * The flags act as cumulative thresholds: level 4 turns on notice, warn, error and fatal but
	 * leaves info, debug and temp off, and boot stays on at every level.
	 */
	public void init(int debugLevel, String logPath) {
		log.configure(Integer.toString(debugLevel), logPath);

		flagBoot = true;
		flagFatal = false;
		flagError = false;
		flagWarn = false;
		flagNotice = false;
		flagInfo = false;
		flagDebug = false;
		flagTemp = false;

		try {
			// 레벨이 0 이하이면 boot 외의 속성들은 모두 off.
			if (debugLevel >= 7) flagTemp = true;
			if (debugLevel >= 6) flagDebug = true;
			if (debugLevel >= 5) flagInfo = true;
			if (debugLevel >= 4) flagNotice = true;
			if (debugLevel >= 3) flagWarn = true;
			if (debugLevel >= 2) flagError = true;
			if (debugLevel >= 1) flagFatal = true;
		} catch (Exception e) {}
	}

	/**
	 * Boot messages are written at notice level.
	 */
	public void boot(String connId, String sessId, String subject, String msg) { log.notice(connId, sessId, subject, msg); }

	public void fatal(String connId, String sessId, String subject, String msg) { log.fatal(connId, sessId, subject, msg); }

	public void error(String connId, String sessId, String subject, String msg) { log.error(connId, sessId, subject, msg); }

	public void warn(String connId, String sessId, String subject, String msg) { log.warn(connId, sessId, subject, msg); }

	public void notice(String connId, String sessId, String subject, String msg) { log.notice(connId, sessId, subject, msg); }

	public void info(String connId, String sessId, String subject, String msg) { log.info(connId, sessId, subject, msg); }

	public void debug(String connId, String sessId, String subject, String msg) { log.debug(connId, sessId, subject, msg); }

	/**
	 * Temp messages are written through debug.
	 */
	public void temp(String connId, String sessId, String subject, String msg) { log.debug(connId, sessId, subject, msg); }
}
