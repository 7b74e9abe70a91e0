package com.lordara.shttp.mos;

import com.lordara.iniplugin.IniPlugin;
import com.lordara.shttp.pluspack.SecureCookieInterface;
import com.lordara.shttp.server.CryptoUtil;
import com.lordara.shttp.server.DynamicRequest;
import com.lordara.shttp.server.EnvSetup;
import com.lordara.shttp.server.Logger;
import com.lordara.shttp.server.PluggableProductsEngine;
import com.lordara.shttp.server.SHTTPServer;
import com.lordara.shttp.server.SecureHttpServletRequest;
import com.lordara.shttp.server.SecureHttpServletRequestWrapper;
import com.lordara.shttp.server.SecureResponse;
import com.lordara.shttp.server.exception.InvalidNameException;
import com.lordara.shttp.server.exception.InvalidTypeException;

import java.io.IOException;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Routes each request four ways. Requests with an INIpluginData parameter go through IniPlugin and
 * get an encrypted response. Other isSecure() requests are wrapped with extra headers. The
 * remaining HTTP requests go to SHTTPServer. Non-HTTP requests pass straight through.
 */
public class INISAFECrossWebFilter implements Filter, Serializable {
	private static final long serialVersionUID = 3551148482690186272L;

    private String conf = null;
    private ServletContext servletContext = null;

    private FilterConfig filterconfig;

    // 평문 요청을 처리하는 SHTTP 서버 필터.
    SHTTPServer shttpServerFilter = new SHTTPServer();

    static {

	System.out.println("Start INISAFECrossWebFilter");
    }

    /**
     * LORDARA IniPlugin 서버 구현을 위한 환경설정 파일 경로.
     */
    String inipluginPropertiesPath = null;

    boolean isINIPluginRequest(ServletRequest req) {
	StringBuffer sb = new StringBuffer();
	Enumeration enu = req.getParameterNames();
	while (enu.hasMoreElements()) {
	    sb.append(new StringBuffer(",").append(enu.nextElement())
		    .toString());
	}
	// debug has an empty body, but this string is still built on every call.
	debug(null, new StringBuffer("ReqParams:").append(sb.toString())
		.toString());
	if (req.getParameter("INIpluginData") != null) {
	    return true;
	}

	return false;
    }

    void setIniPluginParam(IniPlugin plugin, DynamicRequest request)
	    throws InvalidTypeException, InvalidNameException {
	Enumeration enu = plugin.getParameterNames();
	while (enu.hasMoreElements()) {
	    String name = (String) enu.nextElement();
	    String value = plugin.getParameter(name);
	    request.addParameter("POST", name, value);
	}
    }

    void debug(String uri, String msg) {
    }

    public void doFilter(ServletRequest req, ServletResponse res,
	    FilterChain chain) throws IOException, ServletException {

	if (req instanceof HttpServletRequest) {
	    String clientInfo = "clientInfo";
	    String req_URI = ((HttpServletRequest) req).getRequestURI();

	    String req_encode = req.getCharacterEncoding();
	    if (req_encode == null || req_encode.equals("")) {
		req_encode = EnvSetup.CharacterEncoding;
	    }
	    HashMap etcHeader = new HashMap();
	    SecureCookieInterface secureCookie = null;

	    if (isINIPluginRequest(req)) {
		// Settings are reloaded when AutoApply is on or nothing has been loaded yet. If loading
		// fails, the method returns without calling the chain or writing a response.
		if (EnvSetup.AutoApply || EnvSetup.loadPropertiesTime == 0L) {
		    if (EnvSetup.loadServerProperties(this.conf) == false) {
			return;
		    }
		}

		try {
		    // IniPlugin 요청 처리.
		    IniPlugin iniPlugin = new IniPlugin((HttpServletRequest) req,
			    (HttpServletResponse) res, inipluginPropertiesPath);
		    iniPlugin.init();

		    byte[] postData = null;
		    String buildParamString = null;
		    String sourceParams = iniPlugin.getNotParsedData();
		    // For client auth, the certificate, signature and VID random are appended raw as extra
		    // parameters. The unmodified parameter string travels in the Secure-Sequence header.
		    if (iniPlugin.isClientAuth()) {

			StringBuffer sb = new StringBuffer();
			sb.append(sourceParams);
			sb.append("&_shttp_client_certificate_=");
			sb.append(iniPlugin.getClientCertificate2());
			sb.append("&_shttp_client_auth_info_=");
			sb.append(iniPlugin.getClientSign());
			sb.append("&_shttp_client_vid_random_=");
			sb.append(iniPlugin.getVIDRandom());
			buildParamString = sb.toString();
			// 원본 파라미터를 Secure-Sequence 헤더에 저장한다.
			etcHeader.put("Secure-Sequence", sourceParams);

		    } else {
			buildParamString = sourceParams;
		    }

		    // req_encode was defaulted above, so this is null only when EnvSetup.CharacterEncoding
		    // is null.
		    if (req_encode == null) {
			postData = buildParamString.getBytes();
		    } else {
			postData = buildParamString.getBytes(req_encode);
		    }

		    HttpServletRequest s_req;
		    if (EnvSetup.ServletRequestWrapperUse) {
			s_req = new SecureHttpServletRequestWrapper(req, null,
				null, postData, req_encode, etcHeader,
				secureCookie);
		    } else {
			s_req = new SecureHttpServletRequest(req, null, null,
				postData, req_encode, etcHeader, secureCookie);
		    }

		    HttpServletResponse s_res = null;
		    if (EnvSetup.ServletResponseWrapperUse) {
			s_res = new INIW6ServletResponseWrapper(req, res,
				iniPlugin, EnvSetup.CharacterEncoding,
				secureCookie, clientInfo, req_URI);
		    } else {
			s_res = new INIW6ServletResponse(req, res, iniPlugin,
				secureCookie, "clientInfo", "req_URI");
		    }

		    boolean ppFlag = true;
		    if (EnvSetup.isExistSecurePlugin) {
			Logger
				.notice(clientInfo, req_URI, "plugin",
					"Pluggable Products 의 execute 메소드를 수행합니다.");
			ppFlag = PluggableProductsEngine.execute(s_req, s_res,
				true);
			Logger
				.notice(
					clientInfo,
					req_URI,
					"plugin",
					new StringBuffer(
						"Pluggable Products 의 execute 메소드를 종료합니다. 필터 진행 여부 : ")
						.append(ppFlag).toString());
		    }
		    // Writes to the unwrapped response, so the nonce parameters bypass the wrapper's
		    // buffer and its encryption. This happens before the chain runs.
		    if (EnvSetup.isProtocolURL("/shttp/handshake/cert/req_policy",
			    req_URI)) {
			addNonce(clientInfo, req_URI, (HttpServletRequest) req,
				(HttpServletResponse) res);
		    }

		    // When the pluggable products return false, the servlet is skipped, but the encrypted
		    // flush below still runs.
		    if (ppFlag) {
			Logger.notice(clientInfo, req_URI, "filter",
				"필터를 포워드 합니다.(서블릿 또는 JSP 실행을 요청합니다.)");
			chain.doFilter(s_req, s_res);
			Logger.notice(clientInfo, req_URI, "filter",
				"필터를 마쳤습니다.(서블릿 또는 JSP의 실행이 모두 종료 되었습니다.)");
		    }

		    // 첨부파일 응답이면 항상 동일한 Content-Type 을 내려준다.
		    if (EnvSetup.AutoContentDisposition
			    && ((SecureResponse) s_res).hasAttachmentFile()) {
			Logger
				.notice(
					clientInfo,
					req_URI,
					"filter",
					"첨부파일 다운로드를 위한 Response 이므로 Content-Type 을 application/attachment-file 으로 설정합니다.");
			s_res.setContentType("application/attachment-file");
		    }
		    // Always flushes with encryption on. The wrapper ignores any later encrypted flush
		    // once this one has sent output.
		    Logger.notice(clientInfo, req_URI, "filter",
			    "암호화 출력(flushBuffer)을 수행합니다.");
		    ((SecureResponse) s_res).encryptedFlushBuffer(true);
		} catch (Exception e) {
		    e.printStackTrace();
		    // Any failure, including from the servlet, is rethrown as a ServletException.
		    throw new ServletException(e);
		}

	    } else if (req.isSecure()) {

		if (EnvSetup.AutoApply || EnvSetup.loadPropertiesTime == 0L) {
		    if (EnvSetup.loadServerProperties(this.conf) == false) {
			return;
		    }
		}

		// 인증 페이지이면 세션의 nonce 를 헤더에 설정한다.
		if (EnvSetup.isCertPage(req_URI)) {
		    // Cert pages get the session nonce as a lowercase "secure-sequence" header. The plugin
		    // branch uses the key "Secure-Sequence".
		    setXSS((HttpServletRequest) req, etcHeader);
		}

		HttpServletRequest s_req = null;
		if (EnvSetup.ServletRequestWrapperUse) {
		    s_req = new CrossWebRequestWrapper(req, etcHeader);
		} else {
		    s_req = new CrossWebRequest(req, etcHeader);
		}

		boolean ppFlag = true;
		if (EnvSetup.isExistSecurePlugin) {
		    Logger.notice(clientInfo, req_URI, "plugin",
			    "Pluggable Products 의 execute 메소드를 수행합니다.");
		    ppFlag = PluggableProductsEngine.execute(s_req,
			    (HttpServletResponse) res, true);
		    Logger
			    .notice(
				    clientInfo,
				    req_URI,
				    "plugin",
				    new StringBuffer(
					    "Pluggable Products 의 execute 메소드를 종료합니다. 필터 진행 여부 : ")
					    .append(ppFlag).toString());
		}

		if (EnvSetup.isProtocolURL("/shttp/handshake/cert/req_policy",
			req_URI)) {
		    addNonce(clientInfo, req_URI, (HttpServletRequest) req,
			    (HttpServletResponse) res);
		}

		if (ppFlag) {
		    Logger.notice(clientInfo, req_URI, "filter",
			    "필터를 포워드 합니다.(서블릿 또는 JSP 실행을 요청합니다.)");
		    chain.doFilter(s_req, res);
		    Logger.notice(clientInfo, req_URI, "filter",
			    "필터를 마쳤습니다.(서블릿 또는 JSP의 실행이 모두 종료 되었습니다.)");
		}

	    } else {
		// 그 밖의 요청은 SHTTPServer로 위임한다.
		shttpServerFilter.doFilter(req, res, chain);
	    }
	} else {
	    debug(null, "ServletFilter");
	    chain.doFilter(req, res);
	}
    }

    protected void setXSS(HttpServletRequest req, HashMap etcHeader) {
	// getSession() creates a session if none exists, so every cert page request ends up with one.
	HttpSession session = req.getSession();
	String nonceValue = (String) session.getAttribute("_shttp_secure_nonce_");

	debug("", new StringBuffer("setXSS : ").append(session.getId())
		.append(" : ").append(nonceValue).toString());

	if (nonceValue != null) {
	    etcHeader.put("Secure-Sequence".toLowerCase(), nonceValue);
	}
    }

    // Nonce 생성 후 세션에 저장하고 응답 파라미터로 내려준다.
    protected void addNonce(String clientInfo, String req_URI,
	    HttpServletRequest req, HttpServletResponse response)
	    throws IOException {

	StringBuffer nonceBuff = new StringBuffer();
	// The nonce is the millisecond clock followed by a random int from 0 to Integer.MAX_VALUE - 1,
	// both in decimal with no separator. Example: clock 1000 and random 42 give "100042".
	nonceBuff.append(String.valueOf(System.currentTimeMillis()));
	nonceBuff.append(String.valueOf(new SecureRandom().nextInt(Integer.MAX_VALUE)));
	String nonceValue = nonceBuff.toString();

	HttpSession session = req.getSession(true);
	session.setAttribute("_shttp_secure_nonce_", nonceValue);

	StringBuffer attachParam = new StringBuffer();
	attachParam.append("&SecureNonce=");
	attachParam.append(nonceValue);
	attachParam.append("&Server-Time=");
	attachParam.append(CryptoUtil.getServerTime());

	// Printed into the response body as extra &-parameters, ahead of anything the servlet writes.
	response.getWriter().print(attachParam.toString());

	debug("", new StringBuffer("addNonce : ").append(session.getId())
		.append(" : ").append(nonceValue).toString());
    }

    public void init(FilterConfig filterconfig) {

	this.filterconfig = filterconfig;
	this.inipluginPropertiesPath = filterconfig
		.getInitParameter("web6_propertiesPath");
	this.conf = filterconfig.getInitParameter("propertiesPath");
	// A missing propertiesPath is only reported. conf stays null and is later passed to
	// loadServerProperties as is.
	if (this.conf == null) {
	    System.out
		    .println("Error : 환경설정파일은 필수적으로 입력되어야 합니다.");
	} else {
	    conf = conf.trim();
	}
	shttpServerFilter.init(filterconfig);

    }

    public void setFilterConfig(FilterConfig filterconfig) {
	this.filterconfig = filterconfig;
	// Runs init again, which also reinitialises shttpServerFilter.
	init(filterconfig);
    }

    public FilterConfig getFilterConfig() {
	return filterconfig;
    }

    public void destroy() {
	shttpServerFilter.destroy();
    }
}
