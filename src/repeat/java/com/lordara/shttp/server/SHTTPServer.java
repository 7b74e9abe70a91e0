/*
 * Acts as a servlet filter that hands each HTTP request to a new SHTTPServerEngine, and passes
 * other requests straight down the chain. init stores the properties path and the auto-apply flag,
 * which doFilter later uses to load the server properties. Loading the class starts the provider
 * search, the session pool clearing and, on Windows, a console thread.
 */
package com.lordara.shttp.server;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.sql.Timestamp;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Servlet Request/Response 를 필터링 하여 SHTTP Server Engine 의 응답/요청을 처리한다.
 */
public class SHTTPServer implements Filter, Serializable {

	private static String VERSION = "7.6.14"; // 버전
	private static int VERSION_NUMBER = 0; // 버전
	private String conf = null;
	private ServletContext servletContext = null;
	private FilterConfig filterconfig;
	public static String JVMVersionInfo = "1.x";
	public static String JavaWASInfo = "Java Web Application Server";
	public static String ServletVersionInfo = "2.x";

	// SHTTPServer Class 객체 캐시
	static Class cachedServerClass;

	/** Initialize global variables */
	static {
		System.out.println("Start LORDARA SHTTP(INISAFE Web) Server for Java Edition! Version "+VERSION);
		// Integer.parseInt needs the replaced string to hold only digits, so any other character
		// left in VERSION would throw and fail class loading.
		VERSION_NUMBER = Integer.parseInt(Util.replace(VERSION,'.','0'));
		
		AutoProvider.autoSearch();
		SecureSessionPool.autoClearStart();
		// A missing os.name falls back to an empty string, so the console thread starts only when
		// the name contains "Windows".
		if (System.getProperty("os.name", "").indexOf("Windows") >= 0) {
			DirectCommand console = new DirectCommand();
			console.setName("Console cursor");
			console.start();
		}
	}

	public static String getVersion() {
		return VERSION;
	}

	public static int getVersionNumber() {
		return VERSION_NUMBER;
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
	throws IOException, ServletException {

		// HTTP 프로토콜만 처리한다.
		if (req instanceof HttpServletRequest) {
			// Properties load on the first request, while loadPropertiesTime is still 0, and
			// before every request when auto-apply is on. If the load fails, the method returns
			// without calling the chain or the engine.
			if (EnvSetup.AutoApply || EnvSetup.loadPropertiesTime == 0) {
				if (!EnvSetup.loadServerProperties(conf)) {
					return;
				}
			}
		}
		else {
			// 아직은 HTTP만 처리한다.
			chain.doFilter(req, res);
			return;
		}

		// 모두 HTTP Mode 로 전환하되, 각종 플러그인이 존재하는 경우에만 기능한다.
		if (EnvSetup.allHTTPMode && !EnvSetup.isExistGeneralPlugin) {
			chain.doFilter(req, res);
			return;
		}		
		
		
		if(servletContext != null){
			// The attribute is set only after init has stored a servlet context.
			req.setAttribute("_shttp_servlet_context_",servletContext);
		}

		SHTTPServerEngine engine = new SHTTPServerEngine(req, res, chain);
		engine.init();
	}

	public void init(FilterConfig filterconfig) {
		
		System.out.println(">> SHTTP Servlet Filter 의 init(); 함수가 호출되었습니다.");
		this.filterconfig = filterconfig;
		// With a null config, conf and servletContext keep their earlier values, which are null on
		// the first call.
		if(filterconfig == null) {
			return;
		}

		conf = filterconfig.getInitParameter("propertiesPath");
		if (conf == null) {
			System.out.println("Error : 환경설정파일은 필수적으로 입력되어야 합니다.");
		}
		else {
			conf = conf.trim();
		}
		String autoApply = filterconfig.getInitParameter("propertiesAutoApply");
		// Only the exact value "0" turns auto-apply off; a missing value or any other value turns
		// it on.
		if (autoApply != null && autoApply.equals("0")) {
			EnvSetup.AutoApply = false;
		}
		else {
			EnvSetup.AutoApply = true;
		}
		System.out.println(">> 환경설정 변경시 자동 적용 여부 : " + EnvSetup.AutoApply);
		
		// Any exception here is swallowed, so the info fields keep whatever values were set before
		// the failure.
		try{
			servletContext = filterconfig.getServletContext();
			JVMVersionInfo = System.getProperty("java.vendor")+" v"+System.getProperty("java.vm.version");
			System.out.println(">> JVM 버전 정보 : " + JVMVersionInfo);
			JavaWASInfo = servletContext.getServerInfo();
			System.out.println(">> Java WAS 정보 : " + JavaWASInfo);
			ServletVersionInfo = servletContext.getMajorVersion()+"."+servletContext.getMinorVersion();
			System.out.println(">> 서블릿 버전 정보 : " + ServletVersionInfo);
			
			Class serverClass = cachedServerClass;
		    // The Class is looked up by name once and then cached in the static field for later
		    // init calls.
		    if (serverClass == null) {
		      try{
		        serverClass = Class.forName("com.lordara.shttp.server.SHTTPServer");
		      }
		      catch (ClassNotFoundException e) {
		        throw new NoClassDefFoundError(e.getMessage());
		      }
		      cachedServerClass = serverClass;
		    }
		    
			URL clsUrl = serverClass.getResource("/com/lordara/shttp/server/SHTTPServer.class");
			if (clsUrl != null) {
				// 예: file:/path/to/SHTTPServer.jar!/com/lordara/shttp/server/SHTTPServer.class
				String fullPath = clsUrl.getPath();
				// For the example URL, spos is 0 and epos is the index of '!', so substring(5,
				// epos) gives /path/to/SHTTPServer.jar. A path without '!' is skipped.
				int spos = fullPath.indexOf("file:");
				int epos = fullPath.indexOf("!");
				if(spos >= 0 && epos >= 0){
					String filePath = fullPath.substring(spos+5,epos);
					File libFile = new File(filePath);
					if(libFile.exists()){
						EnvSetup.LibFilePath = libFile.getAbsolutePath();
						EnvSetup.LibFileDate = new Timestamp(libFile.lastModified());
						System.out.println(">> SHTTPServer.jar 모듈 경로 : " + EnvSetup.LibFilePath);
						System.out.println(">> SHTTPServer.jar 설치 날짜 : " + EnvSetup.LibFileDate);
					}
				}
			}
		}catch(Exception e){
		}		
	}

	public void setFilterConfig(FilterConfig filterconfig) {
		System.out.println(">> SHTTP Servlet Filter 의 setFilterConfig(); 함수가 호출되었습니다.");
	    this.filterconfig = filterconfig;
	    init(filterconfig);
	}

	public FilterConfig getFilterConfig() {
		System.out.println(">> SHTTP Servlet Filter 의 getFilterConfig(); 함수가 호출되었습니다.");
	    return this.filterconfig;
	}

	public void destroy() {
	}

}
