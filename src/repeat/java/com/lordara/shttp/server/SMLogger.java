/*
 * Adapts the util SMLogger to LoggerWrapper. init configures it with a level and a directory and
 * sets the inherited level flags, and each log method forwards its four arguments to a util logger
 * call.
 */
package com.lordara.shttp.server;

public class SMLogger extends LoggerWrapper {
  
  public com.lordara.shttp.server.util.SMLogger log = new com.lordara.shttp.server.util.SMLogger("SHTTPService");
  
  /**
   * The flags are cumulative: a level turns on its own flag and every lower one. For example,
   * level 4 enables fatal, error, warn and notice, but not info, debug or temp. Below level 1,
   * only boot stays on.
   */
  public void init(int level, String dir) {
    log.configure(Integer.toString(level), dir);
    this.flagBoot	 = true;
    this.flagFatal   = false;
    this.flagError   = false;
    this.flagWarn    = false;
    this.flagNotice  = false;
    this.flagInfo    = false;
    this.flagDebug   = false;
    this.flagTemp    = false;
    try {
      if(level >= 7) {
    	this.flagTemp = true;
      }
      if (level >= 6) {
        this.flagDebug = true;
      }
      if (level >= 5) {
        this.flagInfo = true;
      }
      if (level >= 4) {
        this.flagNotice = true;
      }
      if (level >= 3) {
        this.flagWarn = true;
      }
      if (level >= 2) {
        this.flagError = true;
      }
      if (level >= 1) {
        this.flagFatal = true;
      }
    } catch (Exception e) {
    }
  }

  /**
   * Boot messages are written at notice level.
   */
  public void boot(String cid, String sid, String key, String msg) {
    log.notice(cid, sid, key, msg);
  }

  public void fatal(String cid, String sid, String key, String msg) {
    log.fatal(cid, sid, key, msg);
  }

  public void error(String cid, String sid, String key, String msg) {
    log.error(cid, sid, key, msg);
  }

  public void warn(String cid, String sid, String key, String msg) {
    log.warn(cid, sid, key, msg);
  }

  public void notice(String cid, String sid, String key, String msg) {
    log.notice(cid, sid, key, msg);
  }

  public void info(String cid, String sid, String key, String msg) {
    log.info(cid, sid, key, msg);
  }

  public void debug(String cid, String sid, String key, String msg) {
    log.debug(cid, sid, key, msg);
  }
  /**
   * Temp messages are written at debug level, even though flagTemp needs level 7.
   */
  public void temp(String cid, String sid, String key, String msg) {
	  log.debug(cid, sid, key, msg);
	  }

}
