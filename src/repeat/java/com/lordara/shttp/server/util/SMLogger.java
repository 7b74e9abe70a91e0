package com.lordara.shttp.server.util;

import com.lordara.core.INISAFECore;
import com.lordara.inibase.logger.Level;
import com.lordara.inibase.logger.Logger;
import com.lordara.inibase.logger.PropertyConfigurator;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * <code>SMLogger</code> class<br>
 * Logger를 이용하여 오브젝트를 생성하고, 로그파일을 기록한다.
 *
 */
public class SMLogger
{
	/**
	 * SM Logger의 기본값 정의<br>
	 * SM Logger의 Logger의 이름과 Appender, Level등 SM Logger를 사용하기위한 기본 설정값 정의. 특별한 사용이유가 없다면 변경하지 않는다.
	 */
    // SM Logger의 Logger의 이름
    private static String SM_ROOT_Logger = "SM.Adaptor";
    // SM Logger의 기본 설정 Additivity
    private static String SM_Additivity = "false";
    // SM Logger의 기본 설정 Appender
    private static String SM_APPENDER_FileAppender = "com.lordara.inibase.logger.DailyRollingFileAppender";
    // SM Logger의 기본 설정 Appender
    private static String SM_APPENDER_ConsolAppender = "com.lordara.inibase.logger.ConsoleAppender";
    // SM Logger의 ConversionPattern 기본 설정
    private static String SM_APPENDER_PatternLayout = "com.lordara.inibase.logger.PatternLayout";
    /**
     * Each line starts with the level padded on the right to six characters, then the timestamp,
     * e.g. "[WARN   2000-01-01 00:00:00]" followed directly by the message. The message itself
     * begins with a "[..][..][..] " tag.
     */
    private static String SM_APPENDER_Layout_ConversionPattern = "[%-6p %d{yyyy-MM-dd HH:mm:ss}]%m%n";
    // SM Logger의 DailyRollingFileAppender 기본 설정
    private static String SM_APPENDER_DatePattern = "\'.\'yyyy-MM-dd";
    private static String SM_APPENDER_Append = "true";
    // SM Logger가 default로 사용하는 Logger 레벨
    private static Level SM_LOG_Level = Level.INFO;

    /**
     * SM Logger를 사용하기 위한 초기화 작업<br>
     * SM Logger의 Logger의 이름, SM Logger의 기본 설정값등을 이용하여 기본 로거(Root Logger)를 설정한다.
     */
static {
	// This runs once, when the class loads. Any exception is swallowed, so a failed console setup
	// leaves no trace and does not stop the class from loading.
	try {
        
		Properties props = new Properties();
		
        // Level의 값에 따라 Logger의 Level 설정, 프로그램 상태에 따라 logger 를 선택적으로 사용할 수 있도록 한다.
        props.setProperty("inilog4j.logger." + SM_ROOT_Logger,
			new StringBuffer().append(SM_LOG_Level).append(", ").append(SM_ROOT_Logger).toString());
        // 상위 logger로의 전달 여부
        props.setProperty("inilog4j.additivity." + SM_ROOT_Logger, SM_Additivity);
        // Logger의 출력 방법을 정의
        props.setProperty("inilog4j.appender." + SM_ROOT_Logger, SM_APPENDER_ConsolAppender);
        // 패턴을 기반으로 하는 레이아웃을 정의 
        props.setProperty("inilog4j.appender." + SM_ROOT_Logger +".layout", SM_APPENDER_PatternLayout);
        props.setProperty("inilog4j.appender." + SM_ROOT_Logger +".layout.ConversionPattern",SM_APPENDER_Layout_ConversionPattern);
        
        // These settings apply to the logger named SM_ROOT_Logger itself. Instances log through
        // SM_ROOT_Logger + ".log", a different name that configure(String, String) sets up.
        PropertyConfigurator.configure(props);

	} 
	catch (Exception e) {
		// 예외처리 없음
	}
}
	/**
	 * Logger 이름, 로그 파일 경로, 레벨과 Logger 오브젝트
	 */
    private String			log_name = "";
    private String			log_appender_File = "";
    /**
     * This stays null until configure(String, String) or setLevel runs. Because of that, the first
     * setLevel call always sees a change.
     */
    private Level			log_level = null;
    private Logger			ADlog = null;

    /**
	 * 기본 SMLogger 생성자<br>
	 * 기본 Logger 이름(SM.Adaptor)으로 SM Logger를 생성한다.
     */
	public SMLogger() {
        // Instances always log through the name plus ".log", e.g. "SM.Adaptor.log", never through
        // the bare name used in the static block.
        this.log_name = SM_ROOT_Logger;
		//log file 명 뒤에 '.log' 접미사 붙이기
		this.ADlog = Logger.getLogger(log_name + ".log"); 
        //core라이브러리 로거 설정
        INISAFECore.setCoreLogger(ADlog);
    }

    /**
     * 지정한 Logger 이름으로 SM Logger를 생성한다.
     */

    // 멀티플 로거 사용하기 위해 
    public SMLogger(String name) {
        // A null name becomes the logger "null.log" through string concatenation.
        this.log_name = name;
		//log file 명 뒤에 '.log' 접미사 붙이기
        this.ADlog = Logger.getLogger(log_name + ".log");
        //core라이브러리 로거 설정
        INISAFECore.setCoreLogger(ADlog);
    }

    /**
     * Method to configure logger. <code>Logging.properties</code>
     * 설정 파일의 경로를 받아 PropertyConfigurator로 설정한다.
     */

    public void configure(String configuration)
	{
       PropertyConfigurator.configure(configuration);
    }

    // 생성자로 받은 logger 이름으로 설정 
    /**
     * 로그레벨 해석하여 반영하고 로그 파일을 설정한다.
     * <br>
     * @param new_level String(OFF, FATAL, ERROR, WARN, NOTICE, INFO, DEBUG)이나 숫자(0~6)로 설정가능하다.
     * @param log_dir 로그 파일이 기록될 디렉토리
     */
    public void configure(String new_level, String log_dir)
	{
		// This runs outside the try block, so a null level throws NullPointerException to the
		// caller before anything is configured.
		log_level = convertLevel(new_level);
		// log file 위치 및 경로를 세팅
    	log_appender_File = log_dir + "/" + log_name;

	    // The file path gets ".log" added only when the File property is set. For example, log_dir
	    // "/logs" with name "SM.Adaptor" gives the logger "SM.Adaptor.log" writing to
	    // "/logs/SM.Adaptor.log".
	    try {
            
            Properties props = new Properties();

            String msg = new StringBuffer("level(").append(log_level).append("), file(").append(log_appender_File).append(")").toString();
            // This is logged before the new properties are applied, so it follows the previous
            // configuration. The file it reports has no ".log" suffix.
            info(log_name, SM_ROOT_Logger,"configure",msg);

			// 로거명을 뒤에 .log를 붙여서 사용
			String fileLoggerName = log_name + ".log";
            // Level의 값에 따라 Logger의 Level 설정, 프로그램 상태에 따라 logger 를 선택적으로 사용할 수 있도록 한다.
            props.setProperty("inilog4j.logger." + fileLoggerName,			
				new StringBuffer().append(log_level).append(",").append(fileLoggerName).toString());
            // 상위 logger로의 전달 여부
            props.setProperty("inilog4j.additivity." + fileLoggerName, SM_Additivity);
            // Logger의 출력 방법을 정의
            props.setProperty("inilog4j.appender." + fileLoggerName, SM_APPENDER_FileAppender);
            // 패턴을 기반으로 하는 레이아웃을 정의 
            props.setProperty("inilog4j.appender." + fileLoggerName+".layout", SM_APPENDER_PatternLayout);
            props.setProperty("inilog4j.appender." + fileLoggerName+".layout.ConversionPattern",SM_APPENDER_Layout_ConversionPattern);
            //Append == true로 하면 파일이 존재할시 append mode이고 false로 하면 이전 파일을 삭제 후 재작성
            props.setProperty("inilog4j.appender." + fileLoggerName + ".Append", SM_APPENDER_Append);
            // 로그 파일 이름 설정 
            props.setProperty("inilog4j.appender." + fileLoggerName+".File", log_appender_File + ".log");
            
        // log_level was already stored at the top of the method, so setLevel compares against it
        // even if this call throws.
        PropertyConfigurator.configure(props);

		} catch (Exception e) {
			// If the exception has no message, StringBuffer appends the text "null".
			error(log_name, SM_ROOT_Logger,"configure()",e.getMessage(),e);
		}		


    }

    /**
     * Returns the first token, with ':' and ' ' both acting as delimiters, e.g. "AUTH: ok" gives
     * "AUTH". An empty or delimiter-only message makes nextToken throw; that is logged and the
     * whole message is returned. A null message fails in the constructor; that is logged and null
     * is returned.
     */
    public String getKey(String message) {
            String key = message;
            try {
            StringTokenizer st = new StringTokenizer(message, ": ");
            key = st.nextToken();
            } catch (Exception e) {
                    error(log_name, SM_ROOT_Logger,"getKey()",e.getMessage(),e);
            }
            return key;
    }


    /**
     * 클라이언트 아이디, 서버 아이디, 키워드를 하나의 문자열로 결합하는 탬플릿 메서드, 포맷: "[clientID][serverID][keyword] "
     * <br>
     * @param cli_id
     * @param svr_id
     * @param keyword
     * @return String
     */
	public String convertTAG(String cli_id, String svr_id, String keyword)
	{
        // Null arguments appear as "null", e.g. convertTAG(null, "s1", "k") gives "[null][s1][k]
        // ".
        return new String("[" + cli_id +"][" + svr_id +"][" + keyword + "] ");
    }

    /**  로그를 남길 때 사용하는 문자열 연결자 
	 * 클라이언트 아이디, 서버 아이디, 키워드를 기본값 문자열로 가져오는 탬플릿 메서드, 포맷: convertTag
	 * @return String
     */
	public String defaultTAG()
	{
        return convertTAG("client_id", "server_id", "keyword");
    }


    /* 레벨 이름이나 숫자를 Level로 변환한다. 알 수 없는 값은 INFO로 처리한다. */
	public Level convertLevel(String new_level)
	{
		// Matching is exact and case-sensitive, so "info" or " INFO" falls through to the warning
		// and becomes INFO. A null argument throws NullPointerException.
		if (new_level.equals("OFF") || new_level.equals("0"))		return Level.OFF;
		else if (new_level.equals("FATAL") || new_level.equals("1"))	return Level.FATAL;
		else if (new_level.equals("ERROR") || new_level.equals("2"))	return Level.ERROR;
		else if (new_level.equals("WARN")  || new_level.equals("3"))	return Level.WARN;
		else if (new_level.equals("NOTICE") || new_level.equals("4"))	return Level.NOTICE;
		else if (new_level.equals("INFO")  || new_level.equals("5"))	return Level.INFO;
		else if (new_level.equals("DEBUG") || new_level.equals("6"))	return Level.DEBUG;
		else {
			String msg = new StringBuffer("로그레벨 설정이 잘못되었습니다. ").append(new_level).append("을 ").append(Level.INFO).append("로 변경합니다.").toString();

			// The warning goes through this same logger, tagged with log_name, so it follows
			// whatever configuration is current.
			warn(log_name, SM_ROOT_Logger,"convertLevel()",msg);
			return Level.INFO;
		}
    }

    /**
     * Logger의 레벨 설정
     * <br>
     * @param new_level 레벨 문자열
     */
    public void setLevel(String new_level)
	{
		// This is outside the try block, so a null level reaches the caller as
		// NullPointerException.
		Level level = convertLevel(new_level);

		try {
            
            // This compares by reference, which works because convertLevel only returns the Level
            // constants.
            if (log_level != level) {
				
                String msg = new StringBuffer("로그레벨을 ").append(log_level).append("에서").append(level).append("로 변경합니다.").toString();
                // This is logged before the level changes, so the notice is filtered by the old
                // level.
                info(log_name, SM_ROOT_Logger,"setLevel()",msg);

                log_level = level;

                // logger
                ADlog.setLevel(log_level);
                                
            }
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
   	}

   /* 레벨별 로그 출력 메서드. 메시지 앞에 "[client_id][server_id][key] " 태그를 붙인다. */

    public void fatal(String msg)
	{
        // Every logging method builds the tagged message first. If the underlying call throws, its
        // message goes to standard output and the exception is not rethrown, so callers never see
        // logging failures.
        msg = new StringBuffer(defaultTAG()).append(msg).toString();

        try {
            ADlog.fatal(msg);
        } catch(Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * The caught exception is named f because e is already the Throwable being logged.
     */
    public void fatal(String msg, Throwable e)
	{
        msg = new StringBuffer(defaultTAG()).append(msg).toString();

        try {
            ADlog.fatal(msg, e);
        } catch (Exception f) {
            System.out.println(f.getMessage());
        }
   }

	/* 클라이언트 아이디, 서버 아이디, 키를 태그로 붙여 기록한다. */
    public void fatal(String client_id, String server_id, String key, String msg)
	{
        // These overloads use the caller's tag instead of the fixed placeholder tag
        // "[client_id][server_id][keyword] ".
        msg = new StringBuffer(convertTAG(client_id, server_id, key)).append(msg).toString();

        try {
            ADlog.fatal(msg);
        } catch(Exception e) {
            System.out.println(e.getMessage());
        }
    }

   public void fatal(String client_id, String server_id, String key, String msg, Throwable e)
	{
        msg = new StringBuffer(convertTAG(client_id, server_id, key)).append(msg).toString();

        try {
            ADlog.fatal(msg, e);
        } catch (Exception f) {
            System.out.println(f.getMessage());
        }
   }

    public void error(String msg)
	{
        msg = new StringBuffer(defaultTAG()).append(msg).toString();

        try {
            ADlog.error(msg);
        } catch(Exception e) {
            System.out.println(e.getMessage());
        }
    }

    public void error(String msg, Throwable e)
	{
        msg = new StringBuffer(defaultTAG()).append(msg).toString();

        try {
            ADlog.error(msg, e);
        } catch (Exception f) {
            System.out.println(f.getMessage());
        }
   }

    public void error(String client_id, String server_id, String key, String msg)
	{
        msg = new StringBuffer(convertTAG(client_id, server_id, key)).append(msg).toString();

        try {
            ADlog.error(msg);
        } catch(Exception e) {
            System.out.println(e.getMessage());
        }
    }


	public void error(String client_id, String server_id, String key, String msg, Throwable e)
	{
        msg = new StringBuffer(convertTAG(client_id, server_id, key)).append(msg).toString();

        try {
            ADlog.error(msg, e);
        } catch (Exception f) {
            System.out.println(f.getMessage());
        }
   }

    public void warn(String msg)
	{
        msg = new StringBuffer(defaultTAG()).append(msg).toString();

        try {
            ADlog.warn(msg);
        } catch(Exception e) {
            System.out.println(e.getMessage());
        }
    }

    public void warn(String msg, Throwable e)
	{
        msg = new StringBuffer(defaultTAG()).append(msg).toString();

        try {
            ADlog.warn(msg, e);
        } catch (Exception f) {
            System.out.println(f.getMessage());
        }
   }

    public void warn(String client_id, String server_id, String key, String msg)
	{
        msg = new StringBuffer(convertTAG(client_id, server_id, key)).append(msg).toString();

        try {
            ADlog.warn(msg);
        } catch(Exception e) {
            System.out.println(e.getMessage());
        }
    }


	public void warn(String client_id, String server_id, String key, String msg, Throwable e)
	{
        msg = new StringBuffer(convertTAG(client_id, server_id, key)).append(msg).toString();

        try {
            ADlog.warn(msg, e);
        } catch (Exception f) {
            System.out.println(f.getMessage());
        }
   }
	
	public void notice(String msg)
	{
        msg = new StringBuffer(defaultTAG()).append(msg).toString();

        try {
            ADlog.notice(msg);
        } catch(Exception e) {
            System.out.println(e.getMessage());
        }
    }

    public void notice(String msg, Throwable e)
	{
        msg = new StringBuffer(defaultTAG()).append(msg).toString();

        try {
            ADlog.notice(msg, e);
        } catch (Exception f) {
            System.out.println(f.getMessage());
        }
   }

    public void notice(String client_id, String server_id, String key, String msg)
	{
        msg = new StringBuffer(convertTAG(client_id, server_id, key)).append(msg).toString();

        try {
            ADlog.notice(msg);
        } catch(Exception e) {
            System.out.println(e.getMessage());
        }
    }


	public void notice(String client_id, String server_id, String key, String msg, Throwable e)
	{
        msg = new StringBuffer(convertTAG(client_id, server_id, key)).append(msg).toString();

        try {
            ADlog.notice(msg, e);
        } catch (Exception f) {
            System.out.println(f.getMessage());
        }
   }


    public void info(String msg)
	{
        msg = new StringBuffer(defaultTAG()).append(msg).toString();

        try {
            ADlog.info(msg);
        } catch(Exception e) {
            System.out.println(e.getMessage());
        }
    }

    public void info(String msg, Throwable e)
	{
        msg = new StringBuffer(defaultTAG()).append(msg).toString();

        try {
            ADlog.info(msg, e);
        } catch (Exception f) {
            System.out.println(f.getMessage());
        }
   }

    public void info(String client_id, String server_id, String key, String msg)
	{
        msg = new StringBuffer(convertTAG(client_id, server_id, key)).append(msg).toString();

        try {
            ADlog.info(msg);
        } catch(Exception e) {
            System.out.println(e.getMessage());
        }
    }


	public void info(String client_id, String server_id, String key, String msg, Throwable e)
	{
        msg = new StringBuffer(convertTAG(client_id, server_id, key)).append(msg).toString();

        try {
            ADlog.info(msg, e);
        } catch (Exception f) {
            System.out.println(f.getMessage());
        }
   }


    public void debug(String msg)
	{
        msg = new StringBuffer(defaultTAG()).append(msg).toString();

        try {
            ADlog.debug(msg);
        } catch(Exception e) {
            System.out.println(e.getMessage());
        }
    }

    public void debug(String msg, Throwable e)
	{
        msg = new StringBuffer(defaultTAG()).append(msg).toString();

        try {
            ADlog.debug(msg, e);
        } catch (Exception f) {
            System.out.println(f.getMessage());
        }
   }

    public void debug(String client_id, String server_id, String key, String msg)
	{
        msg = new StringBuffer(convertTAG(client_id, server_id, key)).append(msg).toString();

        try {
            ADlog.debug(msg);
        } catch(Exception e) {
            System.out.println(e.getMessage());
        }
    }


	public void debug(String client_id, String server_id, String key, String msg, Throwable e)
	{
        msg = new StringBuffer(convertTAG(client_id, server_id, key)).append(msg).toString();

        try {
            ADlog.debug(msg, e);
        } catch (Exception f) {
            System.out.println(f.getMessage());
        }
   }


    public void log(int level, String client_id, String server_id, String key, String msg)
    {
        // The numbers match convertLevel's numeric forms, 0 for OFF up to 6 for DEBUG.
        switch(level) {
            // Level 0 drops the message without logging anything.
            case 0: return;
            case 1: fatal(client_id, server_id, key, msg); break;
            case 2: error(client_id, server_id, key, msg); break;
            case 3: warn(client_id, server_id, key, msg); break;
            case 4: notice(client_id, server_id, key, msg); break;
            case 5: info(client_id, server_id, key, msg); break;
            case 6: debug(client_id, server_id, key, msg); break;
            default:
                // Any value outside 0..6, such as -1 or 7, produces a warning and the message is
                // still written at DEBUG.
                String tmp = new StringBuffer("로그레벨(").append(level).append(")이 잘못되었습니다. ").append(Level.DEBUG).append("로 로깅합니다.").toString();
                warn(log_name, SM_ROOT_Logger,"log()",tmp);
                debug(client_id, server_id, key, msg);
        }
    }
    
}
