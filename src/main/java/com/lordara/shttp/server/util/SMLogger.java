/*
 * Wraps a named logger from the inibase logging library and gives it one message format,
 * "[client][server][key] message", at six levels. A static block first sets up a console logger
 * for "SM.Adaptor" using a log4j-style Properties object. Each instance then binds its own
 * "<name>.log" logger and passes it to the core class's setCoreLogger. configure(level, logDir)
 * can later send that logger to a daily-rolling file. The logging methods (fatal, error, warn,
 * notice, info and debug) each have tagged and default-tag overloads, and log(int, ...) picks one
 * of them by number. Failures while writing are printed to standard output rather than thrown.
 */
package com.lordara.shttp.server.util;

import com.lordara.core.INISAFECore;
import com.lordara.inibase.logger.Level;
import com.lordara.inibase.logger.Logger;
import com.lordara.inibase.logger.PropertyConfigurator;

import java.util.Properties;
import java.util.StringTokenizer;

public class SMLogger 
{
	
	/*************************************************************************************
	 *  Static settings (SM_XXX) of the logger
	 */
	//  LoggerName & root Logger
	private static String SM_ROOT_Logger		= "SM.Adaptor";
	private static String SM_Additivity		= "false";
	//  Append
	private static String SM_APPENDER_FileAppender		= "com.lordara.inibase.logger.DailyRollingFileAppender";
	private static String SM_APPENDER_ConsolAppender	= "com.lordara.inibase.logger.ConsoleAppender";
	//  Layout
	private static String SM_APPENDER_PatternLayout				= "com.lordara.inibase.logger.PatternLayout";
	/**
	 * Each line is the level padded to six characters, then the timestamp in brackets, then the
	 * message and a newline.
	 */
	private static String SM_APPENDER_Layout_ConversionPattern	= "[%-6p %d{yyyy-MM-dd HH:mm:ss}]%m%n";
	//  DatePattern
	private static String SM_APPENDER_DatePattern	= "'.'yyyy-MM-dd";
	//  Append Mode when start logging
	private static String SM_APPENDER_Append		= "true";
	//  LoggerLevel(Default Level=INFO)
	private static Level SM_LOG_Level	= Level.INFO;  // FATAL, ERROR, WARN, NOTICE, INFO, DEBUG, OFF
	
	
	/**
	 * Runs once when the class loads, before any instance exists, so logging works even if
	 * configure is never called. Any exception is swallowed and leaves the library unconfigured.
	 */
	static
	{
		try
		{
			Properties config = new Properties();
			String name = null;
			// Configure Log Level...
			name = "inilog4j.logger." + SM_ROOT_Logger;
			// The value lists the level first and then the appender name, e.g. "INFO, SM.Adaptor".
			String value = SM_LOG_Level + ", " + SM_ROOT_Logger;
			config.setProperty(name, value);
			// Configure Additivity
			name = "inilog4j.additivity." + SM_ROOT_Logger;
			value = SM_Additivity;
			config.setProperty(name, value);
			
			// Configure Console Appender
			name = "inilog4j.appender." + SM_ROOT_Logger;
			value = SM_APPENDER_ConsolAppender;
			config.setProperty(name,value);
			// Configure Layout for Console Appender
			name = "inilog4j.appender." + SM_ROOT_Logger + ".layout";
			value = SM_APPENDER_PatternLayout;
			config.setProperty(name, value);
			// ConversionPattern
			name = "inilog4j.appender." + SM_ROOT_Logger + ".layout.ConversionPattern";
			value = SM_APPENDER_Layout_ConversionPattern;
			config.setProperty(name, value);
				           
			// Configure Logging Level & Logger
			PropertyConfigurator.configure(config);
			
		} catch(Exception e)
		{}
	}
	
	//  Member Variable
	private String log_name = "";
	/**
	 * Set by configure(level, logDir) to logDir + "/" + log_name, without the ".log" extension.
	 */
	private String log_appender_File = "";
	/**
	 * Stays null until configure or setLevel runs, so the first setLevel always counts as a
	 * change.
	 */
	private Level log_level = null;
	private Logger ADlog = null;
	
	
	/**
	 * Uses the root name, so the bound logger is "SM.Adaptor.log".
	 */
	public SMLogger()
	{
		this.log_name  = SM_ROOT_Logger;
		
		//  Set-ADlogger...
		this.ADlog = Logger.getLogger(this.log_name + ".log");
		// The static field is overwritten each time a logger is constructed, so the core uses the
		// most recently built instance.
		INISAFECore.setCoreLogger(this.ADlog);
	}
	
	public SMLogger(String name)
	{
		this.log_name  = name;

		//  Set-ADlogger...
		this.ADlog = Logger.getLogger(this.log_name + ".log");
		INISAFECore.setCoreLogger(this.ADlog);
	}
	
	
	// ----------------------------------------------------------------------
	// Public Method(configure)
	// ----------------------------------------------------------------------
	
	/**
	 *  Configure Method :
	 *  
	 *  Configure Logging Level & Logger
	 * 
	 */
	public void configure(String configfile)
	{
		// Hands the path of a properties file straight to the library; no tag or level state in
		// this object changes.
		PropertyConfigurator.configure(configfile);
	}
	
	/**
	 * Routes this logger to a daily-rolling file. For example, level "5", logDir "/var/log" and
	 * the default name give INFO level, logger "SM.Adaptor.log" and file
	 * "/var/log/SM.Adaptor.log".
	 */
	public void configure(String level, String logDir)
	{
		// A null level throws inside convertLevel before this method's try block, so the exception
		// reaches the caller.
		this.log_level = convertLevel(level);
		this.log_appender_File = logDir + "/" + this.log_name;
		
		try
		{
			Properties config = new Properties();
			String name = null;
			
			String logMessage = "level(" +this.log_level + "), file("+this.log_appender_File+")";
			// This message is logged before the new properties apply, so it goes to whatever
			// output the logger has at that point.
			this.info(this.log_name, SM_ROOT_Logger, "configure", logMessage);
			String logger = this.log_name + ".log";
			
			// LogLevel & Logger
			name = "inilog4j.logger." + logger;
			// This value has no space after the comma, unlike the static block; both give the
			// level and then the appender named after the logger.
			String value = this.log_level + "," + logger;
			config.setProperty(name, value);
			// Additivity
			name = "inilog4j.additivity." + logger;
			value = SM_Additivity;
			config.setProperty(name, value);
			
			// DailyRollingFileAppender
			name = "inilog4j.appender." + logger;
			value = SM_APPENDER_FileAppender;
			config.setProperty(name, value);
			// PatternLayout
			name = "inilog4j.appender." + logger + ".layout";
			value = SM_APPENDER_PatternLayout;
			config.setProperty(name, value);
			// ConversionPattern
			name = "inilog4j.appender." + logger + ".layout.ConversionPattern";
			value = SM_APPENDER_Layout_ConversionPattern;
			config.setProperty(name, value);
			//  Append
			name = "inilog4j.appender." + logger + ".Append";
			value = SM_APPENDER_Append;
			config.setProperty(name, value);
			
			//	File
			name = "inilog4j.appender." + logger + ".File";
			// The ".log" extension is added here, so log_appender_File itself has no extension.
			value = this.log_appender_File + ".log";
			config.setProperty(name, value);
			
			
			// Configure Logging Level & Logger
			PropertyConfigurator.configure(config);
			
		} catch(Exception e)
		{
			this.error(this.log_name, SM_ROOT_Logger, "configure()", e.getMessage(), e);
		}
	}
	
	
	// ----------------------------------------------------------------------
	// Public Method(log)
	// ----------------------------------------------------------------------
	
	public String getKey(String keyofkeys)
	{
		String key = keyofkeys;
		try
		{
			StringTokenizer st = new StringTokenizer(keyofkeys, ": ");
			key = st.nextToken();
		} catch(Exception e)
		{
			this.error(this.log_name, SM_ROOT_Logger, "getKey()", e.getMessage(), e);
		}
		return key;
	}
	
	/**
	 * Builds the prefix that every tagged message carries, e.g. ("c1","s1","k") gives "[c1][s1][k]
	 * " with a trailing space before the message.
	 */
	public String convertTAG(String client_id, String server_id, String key)
	{
		return new String("[" +client_id +"][" +server_id +"][" +key +"] ");
	}
	
	/**
	 * Used by the one- and two-argument overloads, so their messages always start with
	 * "[client_id][server_id][keyword] ".
	 */
	public String defaultTAG()
	{
		return this.convertTAG("client_id", "server_id", "keyword");
	}
	
	
	/**
	 * Accepts a level name or its digit, from "0"=OFF to "6"=DEBUG, and these digits match the
	 * cases in log(int, ...). Matching is case-sensitive, so "info" falls to the default. A null
	 * argument throws NullPointerException.
	 */
	public Level convertLevel(String level)
	{
		if(level.equals("OFF") || level.equals("0"))
		{
			return Level.OFF;
		} else if(level.equals("FATAL") || level.equals("1"))
		{
			return Level.FATAL;
		} else if(level.equals("ERROR") || level.equals("2"))
		{
			return Level.ERROR;
		} else if(level.equals("WARN") || level.equals("3"))
		{
			return Level.WARN;
		} else if(level.equals("NOTICE") || level.equals("4"))
		{
			return Level.NOTICE;
		} else if(level.equals("INFO") || level.equals("5"))
		{
			return Level.INFO;
		} else if(level.equals("DEBUG") || level.equals("6"))
		{
			return Level.DEBUG;
		} else
		{
			// The message is in Korean and says the level was invalid and INFO is used instead; it
			// is logged through this same logger.
			String temp = "로그레벨 설정이 잘못되었습니다. " +level +"을 " +Level.INFO +"로 변경합니다.";
			this.warn(this.log_name, SM_ROOT_Logger, "convertLevel()", temp);
			return Level.INFO;
		}
	}
	
	/**
	 * Changes only the live logger's level. The file setup made by configure stays as it is.
	 */
	public void setLevel(String level)
	{
		Level new_level = this.convertLevel(level);
		try
		{
			// Reference comparison works because convertLevel returns the library's shared Level
			// constants.
			if(this.log_level != new_level) {
				String temp = "로그레벨을 " +this.log_level +"에서" +new_level +"로 변경합니다.";
				this.info(this.log_name, SM_ROOT_Logger, "setLevel()", temp);
				this.log_level = new_level;
				this.ADlog.setLevel(this.log_level);
			}
		} catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Like every method below it, this builds the tag before the try block, then logs. Any
	 * exception raised while logging is printed to standard output, so callers never see logging
	 * failures.
	 */
	public void fatal(String client_id, String server_id, String key, String msg)
	{
		String strmsg = this.convertTAG(client_id, server_id, key) + msg;
		try
		{
			this.ADlog.fatal(strmsg);
		} catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
	}
	
	/**
	 * Passing the Throwable lets the library write its stack trace after the message.
	 */
	public void fatal(String client_id, String server_id, String key, String msg, Throwable t)
	{
		String strmsg = this.convertTAG(client_id, server_id, key) + msg;
		try
		{
			this.ADlog.fatal(strmsg, t);
		} catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
	}
	
	/**
	 * Default-tag form for callers that have no client, server or key values.
	 */
	public void fatal(String msg)
	{
		String strmsg = this.defaultTAG() + msg;
		try
		{
			this.ADlog.fatal(strmsg);
		} catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
	}
	
	public void fatal(String msg, Throwable t)
	{
		String strmsg = this.defaultTAG() + msg;
		try
		{
			this.ADlog.fatal(strmsg, t);
		} catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
	}
	
	
	/**
	 * Used by configure() and getKey() to report their own failures, with log_name and
	 * SM_ROOT_Logger as the tags.
	 */
	public void error(String client_id, String server_id, String key, String msg)
	{
		String strmsg = this.convertTAG(client_id, server_id, key) + msg;
		try
		{
			this.ADlog.error(strmsg);
		} catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
	}
	
	public void error(String client_id, String server_id, String key, String msg, Throwable t)
	{
		String strmsg = this.convertTAG(client_id, server_id, key) + msg;
		try
		{
			this.ADlog.error(strmsg, t);
		} catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
	}
	
	public void error(String msg)
	{
		String strmsg = this.defaultTAG() + msg;
		try
		{
			this.ADlog.error(strmsg);
		} catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
	}
	
	public void error(String msg, Throwable t)
	{
		String strmsg = this.defaultTAG() + msg;
		try
		{
			this.ADlog.error(strmsg, t);
		} catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
	}
	
	
	/**
	 * convertLevel and log use this level to report bad level input.
	 */
	public void warn(String client_id, String server_id, String key, String msg)
	{
		String strmsg = this.convertTAG(client_id, server_id, key) + msg;
		try
		{
			this.ADlog.warn(strmsg);
		} catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
	}
	
	public void warn(String client_id, String server_id, String key, String msg, Throwable t)
	{
		String strmsg = this.convertTAG(client_id, server_id, key) + msg;
		try
		{
			this.ADlog.warn(strmsg, t);
		} catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
	}
	
	public void warn(String msg)
	{
		String strmsg = this.defaultTAG() + msg;
		try
		{
			this.ADlog.warn(strmsg);
		} catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
	}
	
	public void warn(String msg, Throwable t)
	{
		String strmsg = this.defaultTAG() + msg;
		try
		{
			this.ADlog.warn(strmsg, t);
		} catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
	}
	
	
	/**
	 * NOTICE is a level of this library that sits between WARN and INFO, matching digit 4 in
	 * convertLevel.
	 */
	public void notice(String client_id, String server_id, String key, String msg)
	{
		String strmsg = this.convertTAG(client_id, server_id, key) + msg;
		try
		{
			this.ADlog.notice(strmsg);
		} catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
	}
	
	public void notice(String client_id, String server_id, String key, String msg, Throwable t)
	{
		String strmsg = this.convertTAG(client_id, server_id, key) + msg;
		try
		{
			this.ADlog.notice(strmsg, t);
		} catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
	}
	
	public void notice(String msg)
	{
		String strmsg = this.defaultTAG() + msg;
		try
		{
			this.ADlog.notice(strmsg);
		} catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
	}
	
	public void notice(String msg, Throwable t)
	{
		String strmsg = this.defaultTAG() + msg;
		try
		{
			this.ADlog.notice(strmsg, t);
		} catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
	}
	
	
	/**
	 * configure and setLevel use this level to record their changes, so those records are dropped
	 * when the level is above INFO.
	 */
	public void info(String client_id, String server_id, String key, String msg)
	{
		String strmsg = this.convertTAG(client_id, server_id, key) + msg;
		try
		{
			this.ADlog.info(strmsg);
		} catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
	}
	
	public void info(String client_id, String server_id, String key, String msg, Throwable t)
	{
		String strmsg = this.convertTAG(client_id, server_id, key) + msg;
		try
		{
			this.ADlog.info(strmsg, t);
		} catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
	}
	
	public void info(String msg)
	{
		String strmsg = this.defaultTAG() + msg;
		try
		{
			this.ADlog.info(strmsg);
		} catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
	}
	
	public void info(String msg, Throwable t)
	{
		String strmsg = this.defaultTAG() + msg;
		try
		{
			this.ADlog.info(strmsg, t);
		} catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
	}
	
	
	/**
	 * The lowest level that convertLevel accepts, and also the level log() falls back to for
	 * unknown numbers.
	 */
	public void debug(String client_id, String server_id, String key, String msg)
	{
		String strmsg = this.convertTAG(client_id, server_id, key) + msg;
		try
		{
			this.ADlog.debug(strmsg);
		} catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
	}
	
	public void debug(String client_id, String server_id, String key, String msg, Throwable t)
	{
		String strmsg = this.convertTAG(client_id, server_id, key) + msg;
		try
		{
			this.ADlog.debug(strmsg, t);
		} catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
	}
	
	public void debug(String msg)
	{
		String strmsg = this.defaultTAG() + msg;
		try
		{
			this.ADlog.debug(strmsg);
		} catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
	}
	
	public void debug(String msg, Throwable t)
	{
		String strmsg = this.defaultTAG() + msg;
		try
		{
			this.ADlog.debug(strmsg, t);
		} catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
	}
	
	
	/**
	 * Dispatches on the same 0-6 numbering as convertLevel. Level 0 drops the message. Any other
	 * out-of-range number, e.g. 9 or -1, first logs a warning and then writes the message at
	 * DEBUG, so it is never lost.
	 */
	public void log(int level, String client_id, String server_id, String key, String msg)
	{
		switch(level)
		{
			case 0:
				break;
			case 1:
				this.fatal(client_id, server_id, key, msg);
				break;
			case 2:
				this.error(client_id, server_id, key, msg);
				break;
			case 3:
				this.warn(client_id, server_id, key, msg);
				break;
			case 4:
				this.notice(client_id, server_id, key, msg);
				break;
			case 5:
				this.info(client_id, server_id, key, msg);
				break;
			case 6:
				this.debug(client_id, server_id, key, msg);
				break;
			default:
				// The warning text is in Korean and says the level number was invalid and the
				// message is logged at DEBUG.
				String temp = "로그레벨(" + level +")이 잘못되었습니다. " +Level.DEBUG +"로 로깅합니다.";
				this.warn(this.log_name, SM_ROOT_Logger, "log()", temp);
				this.debug(client_id, server_id, key, msg);
				break;
		}
	}
}
