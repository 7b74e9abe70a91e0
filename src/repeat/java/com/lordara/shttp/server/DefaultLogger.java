package com.lordara.shttp.server;

import com.lordara.shttp.server.util.YMLogger;

/**
 * Logger 모듈의 Wrapper Implementation Class.
 */
public class DefaultLogger extends LoggerWrapper {

	public YMLogger log = new YMLogger();

	/**
	 * 로거 객체를 초기화 하는 함수입니다.
	 * 이 함수에서 로그 출력 객체에 대한 환경설정 초기화 작업이 이루어집니다.
	 * (보통 작업 시작시점에 호출됨)
	 * @param level 출력할 로그의 레벨
	 * @param logPath 로그 파일이 출력될 디렉토리
	 */
	public void init(int level, String logPath) {
		try {
			// A failure here is only printed. The level flags below are still set.
			log.init(logPath,"SHTTPService");
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Boot messages are printed after init no matter what level is set.
		this.flagBoot = true;
		// All flags are cleared first, so calling init again with a lower level turns the higher
		// levels off.
		this.flagFatal = this.flagError = this.flagWarn = this.flagNotice = this.flagInfo = this.flagDebug = this.flagTemp = false;
		try {
			// Levels add up. For example, level 3 turns on warn, error and fatal. A level of 0 or
			// less leaves only boot messages on.
			if(level>=7) this.flagTemp = true;
			if(level>=6) this.flagDebug = true;
			if(level>=5) this.flagInfo = true;
			if(level>=4) this.flagNotice = true;
			if(level>=3) this.flagWarn = true;
			if(level>=2) this.flagError = true;
			if(level>=1) this.flagFatal = true;
		} catch(Exception e) {
		}
	}

	/**
	 * SHTTPService 서버가 기동될 때 모듈들이 로딩된 직 후 출력할 메세지로,
	 * init 이후에는 로그 레벨에 상관없이 찍혀집니다. 
	 */
	public void boot(String cid, String sid, String key, String msg) {
		if(flagBoot) log.log("BOOT  ",cid,sid,key,msg);
	}

	/**
	 * 회복할 수 없는 오류 발생시에 출력하기 위한 메세지
	 */
	public void fatal(String cid, String sid, String key, String msg) {
		if(flagFatal) log.log("FATAL ",cid,sid,key,msg);
	}

	/**
	 * 회복할 수 있는 오류 발생시에 출력하기 위한 메세지
	 */
	public void error(String cid, String sid, String key, String msg) {
		if(flagError) log.log("ERROR ",cid,sid,key,msg);
	}

	/**
	 * 주의를 요하는 사항이 발생시에 출력하기 위한 메세지
	 */
	public void warn(String cid, String sid, String key, String msg) {
		if(flagWarn) log.log("WARN  ",cid,sid,key,msg);
	}

	/**
	 * 연산결과 기타 추가 정보를 출력하기 위한 메세지
	 */
	public void notice(String cid, String sid, String key, String msg) {
		if(flagNotice) log.log("NOTICE",cid,sid,key,msg);
	}

	/**
	 * 연산결과 기타 추가 정보를 출력하기 위한 메세지
	 */
	public void info(String cid, String sid, String key, String msg) {
		if(flagInfo) log.log("INFO  ",cid,sid,key,msg);
	}

	/**
	 * 구현 과정 디버깅을 위한 정보 출력을 위한 메세지
	 */
	public void debug(String cid, String sid, String key, String msg) {
		if(flagDebug) log.log("DEBUG ",cid,sid,key,msg);
	}

	/**
	 * 테스트 목적의 단기간 사용 출력 메세지
	 */
	public void temp(String cid, String sid, String key, String msg) {
		if(flagTemp) log.log("TEMP  ",cid,sid,key,msg);
	}
}
