/*
 * Filters each HTTP request through one of three paths: a plugin path when an INIpluginData
 * parameter is present, a wrapping path for secure requests, and a hand-off to an embedded
 * SHTTPServer filter otherwise. On the first two paths the request and response are wrapped, and a
 * per-session nonce is read from the "_shttp_secure_nonce_" session attribute. A SEED key and IV
 * derived from that nonce decrypt selected parameters into request parameters or extra headers,
 * and the extra headers are collected in an etcHeader map shared by setXSS, the wrappers and
 * decryptFromNonce. Handshake URLs make addNonce create or reuse the nonce and write it, with the
 * server time, to the response body. The req_nonce and req_nicinfo handshakes stop the chain after
 * writing. Session lookup for MOA sign requests goes through getSession, which follows the
 * configured secure-session cluster mode.
 */
package com.lordara.shttp.mos;

import com.lordara.core.crypto.INIMessageDigest;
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
import com.lordara.shttp.server.SecureRequest;
import com.lordara.shttp.server.SecureResponse;
import com.lordara.shttp.server.Util;
import com.lordara.shttp.server.exception.InvalidNameException;
import com.lordara.shttp.server.exception.InvalidTypeException;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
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

public class INISAFECrossWebFilter implements Filter, Serializable {
    private static final long serialVersionUID = 3551148482690186272L;
    /**
     * Path to the server properties file, taken from the "propertiesPath" init parameter and
     * trimmed. It stays null if that parameter is absent, and it is passed to
     * EnvSetup.loadServerProperties on every load.
     */
    private String conf = null;
    private ServletContext servletContext = null;
    private FilterConfig filterconfig;
	/**
	 * Created together with this filter. It receives every HTTP request that fails the secure
	 * check, and it is initialised and destroyed along with this filter.
	 */
	SHTTPServer shttpServerFilter = new SHTTPServer();
    /**
     * Taken from the "web6_propertiesPath" init parameter and handed to each IniPlugin built on
     * the plugin path.
     */
    String inipluginPropertiesPath = null;

    static {
        // Runs once, when the class is loaded, not once per filter instance.
        System.out.println("Start INISAFECrossWebFilter");
    }

    /**
     * Decides the branch in doFilter: true exactly when a parameter named "INIpluginData" is
     * present, whatever its value. The loop over parameter names only builds a local string and
     * has no effect on the result.
     */
    boolean isINIPluginRequest(ServletRequest req) {
		StringBuffer sb = new StringBuffer();
    	Enumeration enu = req.getParameterNames();
        while ( enu.hasMoreElements() ) {
        	sb.append("," + enu.nextElement());
        }
		if(req.getParameter("INIpluginData")!=null) return true;
                
		return false;
    }
    
    /**
     * Copies every parameter the plugin exposes into the request as a "POST" parameter, in the
     * plugin's enumeration order. Exceptions from addParameter propagate to the caller.
     */
    void setIniPluginParam(IniPlugin plugin, DynamicRequest request)
		throws InvalidTypeException, InvalidNameException {
		Enumeration enu = plugin.getParameterNames();
		while ( enu.hasMoreElements() ) {
			String name = (String) enu.nextElement();
			String value = plugin.getParameter(name);
			
			request.addParameter("POST", name, value);
		}
    }
    
    void debug(String uri, String msg) {
    }
	/**
	 * Entry point for every request. Non-HTTP requests pass straight down the chain. HTTP requests
	 * first get their properties (re)loaded if needed, then take the plugin path, the secure
	 * wrapping path or the SHTTPServer path.
	 */
	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        
        if (req instanceof HttpServletRequest) {
            // A fixed label used as the client tag in every log line for this request.
            String clientInfo = "clientInfo";
            String req_URI = ((HttpServletRequest)req).getRequestURI();
			String req_encode = req.getCharacterEncoding();
			// Falls back to the configured default encoding when the request declares none.
			// req_encode can still be null only if EnvSetup.CharacterEncoding is null.
			if(req_encode == null || req_encode.equals("")) req_encode = EnvSetup.CharacterEncoding;
		
	    	// Extra headers for the wrapped request, keyed by lower-case name. setXSS and
	    	// decryptFromNonce fill it, and it is passed to the wrapper constructors.
	    	HashMap etcHeader = new HashMap();
			SecureCookieInterface secureCookie = null;
			
			// Properties are reloaded on every request when AutoApply is set, otherwise only while
			// loadPropertiesTime is still 0. A failed load returns without calling the chain, so
			// nothing is written to the response.
			if (EnvSetup.AutoApply || EnvSetup.loadPropertiesTime==0)
			{
				if(EnvSetup.loadServerProperties(conf)==false) return;
			}
			
        	boolean isSecureRequest = true;
        	// Only when SSLUse is "1" does the container's isSecure() decide; with any other value
        	// every request counts as secure, so the SHTTPServer path below is reached only with
        	// SSLUse "1" over a non-TLS connection.
        	if(EnvSetup.SSLUse.equals("1"))
                isSecureRequest = req.isSecure();
        	else
                isSecureRequest = true;
			
			Logger.debug(clientInfo, req_URI, "init", "CrossWebFilter isSecureRequest : " + isSecureRequest);

	    	// Plugin path: the IniPlugin parses the submitted data, and the result becomes the GET
	    	// or POST data of a SecureHttpServletRequest. The response is wrapped so its output
	    	// can be flushed encrypted at the end.
	    	if(isINIPluginRequest(req)) {
                try {
                    // On certificate pages the session nonce is copied into etcHeader before the
                    // request wrapper is built. MOA sign requests read it from the cluster-mode
                    // session, all others from the container session.
                    if (EnvSetup.isCertPage(req_URI)) {
                        if(isMoaSignRequest((HttpServletRequest)req)) {
                            setXSS((HttpServletRequest)req, (HttpServletResponse)res, etcHeader);
                        } else {
                            setXSS((HttpServletRequest)req, etcHeader);
                        }
                    }
                    IniPlugin iniPlugin = new IniPlugin((HttpServletRequest)req, (HttpServletResponse)res, inipluginPropertiesPath);
                    iniPlugin.init();
                    byte[] getData = null;
                    byte[] postData = null;
                    // The plugin's decoded parameter string. It is extended below when client
                    // authentication is present, then turned into bytes.
                    String sourceParams = iniPlugin.getNotParsedData();
					// Appends the client certificate, client signature and VID random as three
					// extra parameters. Example: "a=1" becomes
					// "a=1&_shttp_client_certificate_=...&_shttp_client_auth_info_=...&_shttp_client_vid_random_=...".
					// decryptFromNonce later replaces the VID value with its decrypted form.
					if (iniPlugin.isClientAuth()) {
						// 클라이언트 인증 정보를 파라미터로 추가한다.
						StringBuffer sb = new StringBuffer();
						sb.append(sourceParams);
						sb.append("&_shttp_client_certificate_=");
						sb.append(iniPlugin.getClientCertificate2());
						sb.append("&_shttp_client_auth_info_=");
						sb.append(iniPlugin.getClientSign());
						sb.append("&_shttp_client_vid_random_=");
						sb.append(iniPlugin.getVIDRandom());
						sourceParams = sb.toString();
					}
					
					// 폼 전송이면 POST 데이터, 그 외에는 GET 데이터로 취급
					if("application/x-www-form-urlencoded".equals(req.getContentType())) {
						// Form posts become POST data in the request encoding; any other content
						// type becomes GET data in the platform default charset. Exactly one of
						// getData and postData is non-null after this.
						if(req_encode == null)
							postData = sourceParams.getBytes();
						else
							postData = sourceParams.getBytes(req_encode);
					}
					else
						getData = sourceParams.getBytes();
					
	                // ServletRequestWrapperUse picks the HttpServletRequestWrapper-based class;
	                // otherwise the plain SecureHttpServletRequest is used. Both get the same
	                // data, encoding and etcHeader.
	                HttpServletRequest s_req = null;
	                
	                if (EnvSetup.ServletRequestWrapperUse)
					{
	                    s_req = new SecureHttpServletRequestWrapper(req, null, getData, postData, req_encode, etcHeader, secureCookie);
					}
	                else
					{
	                    s_req = new SecureHttpServletRequest(req, null, getData, postData, req_encode, etcHeader, secureCookie);
					}
	                
	                // The response wrapper holds the IniPlugin so that encryptedFlushBuffer can
	                // encrypt the buffered output after the chain returns.
	                HttpServletResponse s_res = null;
	                if (EnvSetup.ServletResponseWrapperUse)
	                    s_res = new INIW6ServletResponseWrapper(req, res, iniPlugin, EnvSetup.CharacterEncoding, secureCookie, clientInfo, req_URI);
	                else
	                    s_res = new INIW6ServletResponse(req, res, iniPlugin, secureCookie, "clientInfo", "req_URI");
					
					// The MOA check reads moa_securedata from the wrapped request, so it reflects
					// the parameters rebuilt from the plugin data rather than the raw request.
					if ( isMoaSignRequest(s_req) ) {
						decryptFromNonce(clientInfo, req_URI, etcHeader, s_req, s_res);
					} else {
						decryptFromNonce(clientInfo, req_URI, etcHeader, s_req);
					}
					// The non-short-circuit "|" evaluates both URL checks. A policy or nonce URL
					// makes the response body begin with the plugin start tag before any plugin
					// output.
					boolean isPolicyUrl = EnvSetup.isProtocolURL("/shttp/handshake/cert/req_policy", req_URI) | EnvSetup.isProtocolURL("/shttp/handshake/req_nonce", req_URI);
					boolean ppFlag = true;
					if ( isPolicyUrl ) {
						s_res.getWriter().println(INIW6ServletResponseWrapper.START_INIPLUGIN_NOSCRIPT_TAG);
					}
					
					// PluggableProductsEngine.execute returns whether the chain should still run.
					// A false result skips the servlet or JSP but still lets the nonce and flush
					// steps below run.
					if (EnvSetup.isExistSecurePlugin) {
						Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 execute 메소드를 수행합니다.");
						ppFlag = PluggableProductsEngine.execute(s_req, s_res, true);
						Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 execute 메소드를 종료합니다. 필터 진행 여부 : " + ppFlag);
					}
					
					// The nonce is written after the plugin products run and is followed by the
					// end tag, so it sits inside the tagged block. This order must be kept for the
					// start tag written above to be closed.
					if ( isPolicyUrl ) {
						addNonce(clientInfo, req_URI, s_req, s_res);
						s_res.getWriter().println(INIW6ServletResponseWrapper.getLineChar() + INIW6ServletResponseWrapper.END_INIPLUGIN_TAG);
					}
					
					// A nonce request is answered entirely by this filter: the chain is skipped
					// even if the plugin products allowed it.
					if (EnvSetup.isProtocolURL("/shttp/handshake/req_nonce", req_URI)) ppFlag = false;
					
					
					if (ppFlag) {
	            		Logger.notice(clientInfo, req_URI, "filter", "필터를 포워드 합니다.(서블릿 또는 JSP 실행을 요청합니다.)");
						chain.doFilter(s_req, s_res);
						Logger.notice(clientInfo, req_URI, "filter", "필터를 마쳤습니다.(서블릿 또는 JSP의 실행이 모두 종료 되었습니다.)");
					}
					
					// The attachment content type is set before the encrypted flush, so it is
					// still in place when the encrypted output is written.
					if (EnvSetup.AutoContentDisposition && ((SecureResponse)s_res).hasAttachmentFile()){
	                	Logger.notice(clientInfo, req_URI, "filter", "첨부파일 다운로드를 위한 Response 이므로 Content-Type 을 application/attachment-file 으로 설정합니다.");
	                    s_res.setContentType("application/attachment-file");
	                }
					
	                // The flush must come after the chain and the content-type change, because
	                // only then is the whole response buffered. encryptedFlushBuffer(true) writes
	                // it encrypted to the client.
	                Logger.notice(clientInfo, req_URI, "filter", "암호화 출력(flushBuffer)을 수행합니다.");
	                ((SecureResponse)s_res).encryptedFlushBuffer(true);
	                
	            } catch (Exception e) {
	                // Any failure on the plugin path, including one thrown by the chain itself, is
	                // printed and rethrown as a ServletException wrapping the cause.
	                e.printStackTrace();
	                throw new ServletException(e);
	            }
            } else if( isSecureRequest ) {
                // A request or response already of a CrossWeb type is passed through as it is, so
                // this filter adds no second layer of wrapping and skips the nonce handling.
                if (req instanceof CrossWebRequest || req instanceof CrossWebRequestWrapper
                        || res instanceof CrossWebResponse || res instanceof CrossWebResponseWrapper) {
                    // 이미 래핑된 요청/응답은 그대로 전달한다.
                    chain.doFilter(req, res);
                    return;
                }
                
                if (EnvSetup.isCertPage(req_URI)) {
                    if(isMoaSignRequest((HttpServletRequest)req)) {
                        setXSS((HttpServletRequest)req, (HttpServletResponse)res, etcHeader);
                    } else {
                        setXSS((HttpServletRequest)req, etcHeader);
                    }
                }
                
                HttpServletRequest s_req = null;
                HttpServletResponse s_res = null;
                // Request and response are wrapped as a pair, both as Servlet wrappers or both as
                // plain classes, depending only on ServletRequestWrapperUse.
                if (EnvSetup.ServletRequestWrapperUse) {
                    s_req = new CrossWebRequestWrapper(req, etcHeader);
                    s_res = new CrossWebResponseWrapper(req, res, clientInfo, req_URI);
                } else {
                    s_req = new CrossWebRequest(req, etcHeader);
                    s_res = new CrossWebResponse(req, res, clientInfo, req_URI);
                }
                
                // The response gets the request's encoding, which falls back to the configured
                // default when the request declares none.
                if(EnvSetup.CharacterEncoding != null) s_res.setCharacterEncoding(req_encode);
                
                //크로스웹 필터에서 암호화 응답을 보낼 때 Cache-Control 설정 여부 설정
                if(EnvSetup.EncryptedContentNoCache) {
                    s_res.setHeader("Pragma", "no-cache");
                    s_res.setHeader("Cache-Control", "no-cache,no-store,max-age=0,must-revalidate");
                    s_res.setHeader("Expires", "0");
                }
                
				// Unlike the plugin path, these wrappers carry no plugin data. decryptFromNonce
				// works on the original parameters as exposed by the CrossWeb request.
				if ( isMoaSignRequest(s_req) ) {
					decryptFromNonce(clientInfo, req_URI, etcHeader, s_req, s_res);
				} else {
					decryptFromNonce(clientInfo, req_URI, etcHeader, s_req);
				}

				boolean ppFlag = true;
				if (EnvSetup.isExistSecurePlugin) {
					Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 execute 메소드를 수행합니다.");
					ppFlag = PluggableProductsEngine.execute(s_req, s_res, true);
					Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 execute 메소드를 종료합니다. 필터 진행 여부 : " + ppFlag);
				}
				
            	// The NIC info handshake always ends here: the chain is skipped, and the PC-info
            	// settings are written as "&name=value" pairs straight to the unwrapped response.
            	// Example: with PCInfoUse "0" only "&SiteName=<site>&PCInfoUse=0" is written.
            	if (EnvSetup.isProtocolURL("/shttp/handshake/req_nicinfo", req_URI)) {
            		ppFlag = false;
                    String siteName = EnvSetup.SiteName;
            		String PCInfoUse = EnvSetup.PCInfoUse;
        			String PCInfoServerAddr = EnvSetup.PCInfoServerAddr;
            		String PCInfoServerPort = EnvSetup.PCInfoServerPort;
            		String PCInfoResearchCnt = EnvSetup.PCInfoResearchCnt;
            		String PCInfoReplace = EnvSetup.PCInfoReplace;
            		String PCInfoRetryPolicy = EnvSetup.PCInfoRetryPolicy;
            		String PCInfoRetryCnt = EnvSetup.PCInfoRetryCnt; 
            		String IsDisPCInfoMsg = EnvSetup.IsDisPCInfoMsg;
            		String PCInfoFailMsg = EnvSetup.PCInfoFailMsg;
            		String PCInfoFailMsgEng = EnvSetup.PCInfoFailMsgEng;
            		String PCInfoMsgEncoding = EnvSetup.PCInfoMsgEncoding;
                    String PCInfoWithFDS = EnvSetup.PCInfoWithFDS;
            		
            		/// 메시지 인코딩 적용
            		if(PCInfoMsgEncoding != null) PCInfoFailMsg = new String( PCInfoFailMsg.getBytes( PCInfoMsgEncoding ) );
            		
					StringBuffer attachParam = new StringBuffer();
            		attachParam.append("&SiteName=");                   //사이트이름 
            		attachParam.append(siteName);
					attachParam.append("&PCInfoUse=");					//PCInfo 사용 여부
                    attachParam.append(PCInfoUse);
                    
                    // All server, retry and FDS settings are sent only when PCInfoUse is not "0";
                    // the failure messages are added only when IsDisPCInfoMsg is also not "0".
                    if (!PCInfoUse.equals("0")) { //사용 안함이 아닐 경우
                            
                        attachParam.append("&PCInfoServerAddr=");           //서버 Address
                        attachParam.append(PCInfoServerAddr);
                        
                        attachParam.append("&PCInfoServerPort=");           //서버 Port
                        attachParam.append(PCInfoServerPort);
                        
                        attachParam.append("&PCInfoResearchCnt=");          //재조회 횟수
                        attachParam.append(PCInfoResearchCnt);
                        
                        attachParam.append("&PCInfoReplace=");              //정보 대치 여부
                        attachParam.append(PCInfoReplace);
                        
                        attachParam.append("&PCInfoRetryPolicy=");          //재조회 정책 
                        attachParam.append(PCInfoRetryPolicy);
                        
                        attachParam.append("&PCInfoRetryCnt=");             //재조회 횟수 
                        attachParam.append(PCInfoRetryCnt);	
                        
                        attachParam.append("&IsDisPCInfoMsg=");             //실패 메시지 표시 여부
                        attachParam.append(IsDisPCInfoMsg);
                        
                        attachParam.append("&PCInfoWithFDS=");             //FDS 사용 여부
                        attachParam.append(PCInfoWithFDS);
                        
                        // 메시지가 표시되지 않으면 메시지 내용은 필요 없다.
                        if (!IsDisPCInfoMsg.equals("0")) 
                        {    	
                            attachParam.append("&PCInfoFailMsg=");          //사용자 한글 정의 메시지 
                            attachParam.append(PCInfoFailMsg);
                            
                            attachParam.append("&PCInfoFailMsgEng=");       //사용자 영문 정의 메시지 
                            attachParam.append(PCInfoFailMsgEng);
                        }
                    }
                    
                    ((HttpServletResponse)res).getWriter().print(attachParam.toString());
                    // The same string that was sent to the client is logged at debug level.
                    Logger.debug(clientInfo, req_URI, "plugin", "NIC PC Info : " + attachParam.toString());
                    
                    //응답 끝
            	}
                
				// Policy and nonce handshakes both get the nonce written, here to the unwrapped
				// request and response, unlike the plugin path, which uses the wrappers. Only the
				// nonce handshake also stops the chain.
				if (EnvSetup.isProtocolURL("/shttp/handshake/cert/req_policy", req_URI) || EnvSetup.isProtocolURL("/shttp/handshake/req_nonce", req_URI)) {
					if (EnvSetup.isProtocolURL("/shttp/handshake/req_nonce", req_URI)) ppFlag = false;
					
					addNonce(clientInfo, req_URI, (HttpServletRequest)req, (HttpServletResponse)res);
				}
				
                // Reached with ppFlag false after a plugin veto, a NIC info request or a nonce
                // request. In each case the body written so far is the whole response.
                if (ppFlag) {	
            		Logger.notice(clientInfo, req_URI, "filter", "필터를 포워드 합니다.(서블릿 또는 JSP 실행을 요청합니다.)");
                    chain.doFilter(s_req, s_res);
                    Logger.notice(clientInfo, req_URI, "filter", "필터를 마쳤습니다.(서블릿 또는 JSP의 실행이 모두 종료 되었습니다.)");
                }
            } else { // Not Secure Request Class
                // Requests that fail the secure check are handed entirely to the embedded
                // SHTTPServer filter, which then runs the chain itself.
                Logger.notice(clientInfo, req_URI, "filter", "HTTPS를 지원하지 않습니다. SHTTPServerFilter를 포워드 합니다.(서블릿 또는 JSP 실행을 요청합니다.)");
                shttpServerFilter.doFilter(req, res, chain);
                Logger.notice(clientInfo, req_URI, "filter", "SHTTPServerFilter를 마쳤습니다.(서블릿 또는 JSP의 실행이 모두 종료 되었습니다.)");
            }
        } else {
            Logger.notice("", "", "filter", "자체 Filter를 포워드 합니다.(서블릿 또는 JSP 실행을 요청합니다.)");
            // Non-HTTP requests are neither wrapped nor decrypted.
            chain.doFilter(req, res);
            Logger.notice("", "", "filter", "자체 Filter를 마쳤습니다.(서블릿 또는 JSP의 실행이 모두 종료 되었습니다.)");
        }
    }
	
	/**
	 * A request counts as a MOA sign request whenever a moa_securedata parameter is present, even
	 * if its value is empty.
	 */
	private boolean isMoaSignRequest(HttpServletRequest req) {
		String data = req.getParameter("moa_securedata");
		if(data == null) return false;
                
		return true;
    }
	
    /**
     * Reads the nonce from the container session, creating a session if none exists, and stores it
     * in etcHeader under "secure-sequence". Without a nonce the map is left unchanged.
     */
    protected void setXSS(HttpServletRequest req, HashMap etcHeader) {
        HttpSession session = req.getSession();
        String nonceValue = (String)session.getAttribute("_shttp_secure_nonce_");
        Logger.debug("", "", "setXSS", "setXSS : " + session.getId() + " : " + (nonceValue != null));
        if (nonceValue != null) {
            etcHeader.put("Secure-Sequence".toLowerCase(), nonceValue);
        }
    }

    // MOA SIGN 요청용: 보안 세션 클러스터 설정에 따른 세션에서 nonce 를 읽는다.
    protected void setXSS(HttpServletRequest req, HttpServletResponse res, HashMap etcHeader) {
		// Same as the two-argument form, except that the session comes from getSession, so it
		// follows the configured cluster mode. getSession can return null in cluster mode 3.
		HttpSession session = getSession(req, res);
        String nonceValue = (String)session.getAttribute("_shttp_secure_nonce_");
        Logger.debug("", "", "setXSS", "setXSS : " + session.getId() + " : " + (nonceValue != null));
        if (nonceValue != null) {
            etcHeader.put("Secure-Sequence".toLowerCase(), nonceValue);
        }
    }
    
    /**
     * Writes "&SecureNonce=<n>&Server-Time=<t>" to the given response as text/plain. An existing
     * session nonce is reused, so repeated handshakes in one session return the same value.
     */
    protected void addNonce(String clientInfo, String req_URI, HttpServletRequest req, HttpServletResponse response) throws IOException {
        if (!"text/plain".equals(response.getContentType())) {
            response.setContentType("text/plain");
        }
        
        HttpSession session = null;
        // MOA sign requests take their session through the cluster-mode lookup, all others from
        // the container, which creates one if needed. The nonce is therefore stored where
        // decryptFromNonce will later look for it.
        if(isMoaSignRequest(req)) session = getSession(req, response);
        else session = req.getSession(true);

        String nonceValue = (String)session.getAttribute("_shttp_secure_nonce_");
        
        
        if (nonceValue == null) {
            // BMTMode uses a fixed value. Otherwise SecureRandom.nextInt(Integer.MAX_VALUE) gives
            // a value from 0 to 2147483646, stored as its decimal string.
            if (EnvSetup.BMTMode) {
                nonceValue = "123456789";
            } else {
                nonceValue = String.valueOf(new java.security.SecureRandom().nextInt(Integer.MAX_VALUE));
            }
            session.setAttribute("_shttp_secure_nonce_", nonceValue);
        }
        
        StringBuffer attachParam = new StringBuffer();
		attachParam.append("&SecureNonce=");                          
		attachParam.append(nonceValue);
		attachParam.append("&Server-Time=");
		attachParam.append(CryptoUtil.getServerTime());
        
        // The output is appended after anything already written, such as the plugin start tag on
        // the plugin path.
        response.getWriter().print(attachParam.toString());
        Logger.debug(clientInfo, req_URI, "decryptFromNonce", "addNonce : " + session.getId());
    }

    /**
     * Uses the container session's nonce to decrypt selected parameters of a SecureRequest. The
     * VID random and USIM UICC values are written back as Base64 parameters, and each configured
     * client-info parameter becomes an etcHeader entry. Without a session nonce it does nothing.
     */
    protected void decryptFromNonce(String clientInfo, String req_URI, HashMap etcHeader, HttpServletRequest req)
        throws IOException {
       
        HttpSession session = req.getSession();
        
        String nonceValue = (String)session.getAttribute("_shttp_secure_nonce_");
        
        Logger.debug(clientInfo, req_URI, "decryptFromNonce", "decryptFromNonce : " + session.getId() + " : " + (nonceValue != null));
        
        if (nonceValue != null) {
            try {                
                // nonce 에 SHA256 을 세 번 적용하여 앞 16바이트는 키, 뒤 16바이트는 IV 로 사용
                INIMessageDigest hasher = new INIMessageDigest();
                // SHA-256 output is 32 bytes, so the two 16-byte copies below split the final
                // digest exactly in half with no overlap. The same nonce always yields the same
                // key and IV.
                byte[] cK = hasher.doDigest(hasher.doDigest(hasher.doDigest(nonceValue, "SHA256"), "SHA256"),"SHA256");
                byte[] rK = new byte[16];
		byte[] iv = new byte[16];

                System.arraycopy(cK, 0, rK, 0, 16);
                System.arraycopy(cK, 16, iv, 0, 16);

                Logger.debug(clientInfo, req_URI, "decryptFromNonce", "nonceRK : " + session.getId());
                Logger.debug(clientInfo, req_URI, "decryptFromNonce", "nonceIV : " + session.getId());
                
				com.lordara.core.crypto.INICipher cipher = new com.lordara.core.crypto.INICipher();
                
                // The cast needs the wrapper to be a SecureRequest. If it is not, the outer catch
                // logs the error and no parameter is decrypted.
                SecureRequest secReq = (SecureRequest)req;

                
                // Both encrypted values are read once before the loop. The loop below only decides
                // when to act, so each is decrypted once, when its own name comes up.
                String encVIDB64 = req.getParameter("_shttp_client_vid_random_");
                Logger.debug(clientInfo, req_URI, "decryptFromNonce", "enc_vid_random : " + session.getId() + " : " + encVIDB64);

                String encUICC = req.getParameter("_shttp_usim_uicc_info_");
                Logger.debug(clientInfo, req_URI, "decryptFromNonce", "enc_usim_uicc_info_ : " + session.getId() + " : " + encUICC);
                
                Enumeration namesEnu = req.getParameterNames();
                while (namesEnu.hasMoreElements()) {
                    String paramName = (String)namesEnu.nextElement();
                    
                    Logger.debug(clientInfo, req_URI, "decryptFromNonce", "paramName : " + paramName);
                    
                    // Parameter names are lower-cased and underscores become hyphens, so
                    // "Encrypted_Mac_Addr" and "encrypted-mac-addr" both match a configured header
                    // "Encrypted-Mac-Addr".
                    String lowerParamName = paramName.toLowerCase().replace('_','-');
                    
                    if (encVIDB64 != null) {
                        try {
                            // The decrypted VID bytes are Base64-encoded again, so the parameter
                            // keeps a text value. A decoding or decryption failure is logged and
                            // the original value stays.
                            if ("_shttp_client_vid_random_".equals(paramName)) {
                                byte[] encVID = com.lordara.core.util.Base64Util.decode(encVIDB64.getBytes());

                                byte[] vid =
									cipher.Symmetric_decrypt(rK, iv, "SEED/CBC/PKCS5Padding", encVID);
                                String vidB64 = new String(com.lordara.core.util.Base64Util.encode(vid));

                                setNonceParameter(secReq, "_shttp_client_vid_random_", vidB64);
                                
                                Logger.debug(clientInfo, req_URI, "decryptFromNonce", "vid_random : " + session.getId() + " : " + vidB64);
                            }
                        } catch (Exception e) {
                            Logger.error(clientInfo, req_URI, "vid", "R복호화중 오류 발생 : "  + Util.getTraceString(e));
                        }
                    }
                    
                    try {
                    	// Handled like the VID value, with its own catch so that a failure here
                    	// does not stop the header decryption for the same parameter.
                    	if (encUICC != null && "_shttp_usim_uicc_info_".equals(paramName)) {

                    		byte[] encUicc = com.lordara.core.util.Base64Util.decode(encUICC.getBytes());
                    		byte[] uicc = cipher.Symmetric_decrypt(rK, iv, "SEED/CBC/PKCS5Padding", encUicc);
                    		String uiccB64 = new String(com.lordara.core.util.Base64Util.encode(uicc));

                    		setNonceParameter(secReq, "_shttp_usim_uicc_info_", uiccB64);

                    		Logger.debug(clientInfo, req_URI, "decryptFromNonce", "usim_uicc_info : " + session.getId() + " : " + uiccB64);
                    	}
                    } catch (Exception e) {
                    	Logger.error(clientInfo, req_URI, "uicc", "USIM UICC info 복호화중 오류 발생 : "  + Util.getTraceString(e));
                    }                                        
                    
                    // Each parameter name is compared with every configured client-info header
                    // name. The first match ends the inner loop, whether its value was empty,
                    // decrypted or failed.
                    if (EnvSetup.ClientInfoHeaders != null && EnvSetup.ClientInfoHeaders.length > 0) {
                        for (int j=0; j<EnvSetup.ClientInfoHeaders.length; j++) {
                            String encryptedPCInfoB64 = null;
                            try {
                                String lowerInfoParamName = EnvSetup.ClientInfoHeaders[j].toLowerCase();
                                if (lowerParamName.equals(lowerInfoParamName)) {
                                    encryptedPCInfoB64 = req.getParameter(paramName);
                                    
                                    if (encryptedPCInfoB64 == null || "".equals(encryptedPCInfoB64.trim())) {
                                        Logger.debug(clientInfo, req_URI, "header", paramName + " 파라미터의 값이 비어있어 Skip");
                                        break;
                                    }
                                    
                                    byte[] encryptedPCInfo = com.lordara.core.util.Base64Util.decode(encryptedPCInfoB64.getBytes());
                                    byte[] pcInfo =
                                        cipher.Symmetric_decrypt(rK, iv, "SEED/CBC/PKCS5Padding", encryptedPCInfo);
                                    String pcInfoString = new String(pcInfo);
                                    
                                    // The header key drops the first ten characters, the length of
                                    // "Encrypted-". Example: "encrypted-mac-addr" is stored as
                                    // "mac-addr" with the decrypted text, decoded in the platform
                                    // default charset.
                                    etcHeader.put(lowerParamName.substring("Encrypted-".length()), pcInfoString);

                                    Logger.debug(clientInfo, req_URI, "decryptFromNonce", paramName.substring("Encrypted-".length()) + " : " + session.getId() + " : " + pcInfoString);
                                    
                                    // 아무리 equals 좋다고 해도 1:N 파라미터(XSS header)가 아니므로 무조건 해당 값에서 break 한다.
                                    break;
                                }
                            } catch (Exception ie) {
                                // A failure for one parameter is logged with its raw value, and
                                // the loop moves on to the next configured header name.
                                Logger.error(clientInfo, req_URI, "header", "(" + paramName + "=" + encryptedPCInfoB64 + ")" + "복호화중 오류 발생 : " + Util.getTraceString(ie));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Errors before the loop, such as digest, cipher creation or the cast, end the
                // method with nothing decrypted. The request continues unchanged.
                Logger.error(clientInfo, req_URI, "nonce", "Nonce 암호 처리중 오류 발생 : " + Util.getTraceString(e));
            }
        }
    }
    
    // 같은 이름의 파라미터가 있으면 복호화된 값으로 교체하고, 없으면 추가한다.
    void setNonceParameter(SecureRequest secReq, String name, String value) throws InvalidTypeException, InvalidNameException {
        // The name match is exact and case-sensitive. Only the first parameter with that name is
        // replaced; if none matches, the value is added as a "post" parameter.
        for (int i = 0; i < secReq.getParameterCount(); i++) {
            if (name.equals(secReq.getParameterName(i))) {
                secReq.setParameterValue(i, value);
                return;
            }
        }
        secReq.addParameter("post", name, value);
    }
    
    // MOA SIGN 요청용: 보안 세션 클러스터 설정에 따른 세션에서 nonce 를 읽는다.
    protected void decryptFromNonce(String clientInfo, String req_URI, HashMap etcHeader, HttpServletRequest req, HttpServletResponse res)
        throws IOException {
       
        // Same flow as the container-session overload, except that the session comes from the
        // cluster-mode lookup and no USIM UICC value is processed. getSession can return null in
        // cluster mode 3.
        HttpSession session = getSession(req, res);
        
        String nonceValue = (String)session.getAttribute("_shttp_secure_nonce_");
        
        Logger.debug(clientInfo, req_URI, "decryptFromNonce", "decryptFromNonce : " + session.getId() + " : " + (nonceValue != null));
        
        if (nonceValue != null) {
            try {                
                // nonce 에 SHA256 을 세 번 적용하여 앞 16바이트는 키, 뒤 16바이트는 IV 로 사용
                INIMessageDigest hasher = new INIMessageDigest();
                // Same derivation as the other overload: three rounds of SHA-256, first half as
                // key and second half as IV, so both overloads decrypt the same data from the same
                // nonce.
                byte[] cK = hasher.doDigest(hasher.doDigest(hasher.doDigest(nonceValue, "SHA256"), "SHA256"),"SHA256");
                byte[] rK = new byte[16];
		byte[] iv = new byte[16];

                System.arraycopy(cK, 0, rK, 0, 16);
                System.arraycopy(cK, 16, iv, 0, 16);

                Logger.debug(clientInfo, req_URI, "decryptFromNonce", "nonceRK : " + session.getId());
                Logger.debug(clientInfo, req_URI, "decryptFromNonce", "nonceIV : " + session.getId());
                
                com.lordara.core.crypto.INICipher cipher = new com.lordara.core.crypto.INICipher();
                
                // A failed cast here is also caught by the outer catch, leaving the parameters and
                // etcHeader untouched.
                SecureRequest secReq = (SecureRequest)req;

                
                String encVIDB64 = req.getParameter("_shttp_client_vid_random_");
                Logger.debug(clientInfo, req_URI, "decryptFromNonce", "enc_vid_random : " + session.getId() + " : " + encVIDB64);
                
                Enumeration namesEnu = req.getParameterNames();
                while (namesEnu.hasMoreElements()) {
                    String paramName = (String)namesEnu.nextElement();
                    
                    Logger.debug(clientInfo, req_URI, "decryptFromNonce", "paramName : " + paramName);
                    
                    // Normalised the same way as in the other overload, so the same configured
                    // header list applies to both.
                    String lowerParamName = paramName.toLowerCase().replace('_','-');
                    
                    if (encVIDB64 != null) {
                        try {
                            if ("_shttp_client_vid_random_".equals(paramName)) {
                                byte[] encVID = com.lordara.core.util.Base64Util.decode(encVIDB64.getBytes());

                                byte[] vid =
									cipher.Symmetric_decrypt(rK, iv, "SEED/CBC/PKCS5Padding", encVID);
                                String vidB64 = new String(com.lordara.core.util.Base64Util.encode(vid));

                                setNonceParameter(secReq, "_shttp_client_vid_random_", vidB64);
                                
                                Logger.debug(clientInfo, req_URI, "decryptFromNonce", "vid_random : " + session.getId() + " : " + vidB64);
                            }
                        } catch (Exception e) {
                            Logger.error(clientInfo, req_URI, "vid", "R복호화중 오류 발생 : "  + Util.getTraceString(e));
                        }
                    }
                    
                    
                    // The first configured header that matches ends the inner loop. The decrypted
                    // value goes into etcHeader under the name without its "Encrypted-" prefix.
                    if (EnvSetup.ClientInfoHeaders != null && EnvSetup.ClientInfoHeaders.length > 0) {
                        for (int j=0; j<EnvSetup.ClientInfoHeaders.length; j++) {
                            String encryptedPCInfoB64 = null;
                            try {
                                String lowerInfoParamName = EnvSetup.ClientInfoHeaders[j].toLowerCase();
                                if (lowerParamName.equals(lowerInfoParamName)) {
                                    encryptedPCInfoB64 = req.getParameter(paramName);
                                    
                                    if (encryptedPCInfoB64 == null || "".equals(encryptedPCInfoB64.trim())) {
                                        Logger.debug(clientInfo, req_URI, "header", paramName + " 파라미터의 값이 비어있어 Skip");
                                        break;
                                    }
                                    
                                    byte[] encryptedPCInfo = com.lordara.core.util.Base64Util.decode(encryptedPCInfoB64.getBytes());
                                    byte[] pcInfo =
                                        cipher.Symmetric_decrypt(rK, iv, "SEED/CBC/PKCS5Padding", encryptedPCInfo);
                                    String pcInfoString = new String(pcInfo);
                                    
                                    etcHeader.put(lowerParamName.substring("Encrypted-".length()), pcInfoString);

                                    Logger.debug(clientInfo, req_URI, "decryptFromNonce", paramName.substring("Encrypted-".length()) + " : " + session.getId() + " : " + pcInfoString);
                                    
                                    // 아무리 equals 좋다고 해도 1:N 파라미터(XSS header)가 아니므로 무조건 해당 값에서 break 한다.
                                    break;
                                }
                            } catch (Exception ie) {
                                Logger.error(clientInfo, req_URI, "header", "(" + paramName + "=" + encryptedPCInfoB64 + ")" + "복호화중 오류 발생 : " + Util.getTraceString(ie));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any error outside the per-parameter catches is logged, and the request goes on
                // without decrypted values.
                Logger.error(clientInfo, req_URI, "nonce", "Nonce 암호 처리중 오류 발생 : " + Util.getTraceString(e));
            }
        }
    }
    
    /**
     * Class objects for the two servlet interfaces, filled on the first cluster-mode-3 lookup and
     * reused after that.
     */
    static Class cachedHttpServletRequestClass;
    static Class cachedHttpServletResponseClass;
    
    // 보안 세션 클러스터링 모드에 따라 세션을 얻는다.
    // SecureSessionClusterMode 값이 3일 경우에는 SecureSessionClusterParam 에 지정된 클래스의
    // (HttpServletRequest, HttpServletResponse) 생성자로 제3의 세션을 생성한다.
    private HttpSession getSession(HttpServletRequest request, HttpServletResponse response)
    {
        // Modes 0, 1 and 2 all use the container session and create one if none exists. Mode 3
        // builds a session object through reflection. Any other mode value returns null.
        HttpSession session = null;
        
        if ( EnvSetup.SecureSessionClusterMode == 0 ) // 세션 사용안함
        {
            session = request.getSession();
        }
        else if ( EnvSetup.SecureSessionClusterMode == 1 ) // 보안세션을 웹서버에 생성
        {
            session = request.getSession();
        }
        else if ( EnvSetup.SecureSessionClusterMode == 2 ) // 보안세션을 쿠키에 저장
        {
            if ( request != null )
            {
                session = request.getSession();
            }
        }
        else if ( EnvSetup.SecureSessionClusterMode == 3 ) // 보안세션 클러스터 세션사용
        {
            if ( request != null )
            {
                // Mode 3 needs a class name in SecureSessionClusterParam; an empty or missing name
                // logs an error and returns null.
                if ( EnvSetup.SecureSessionClusterParam == null ||
                     EnvSetup.SecureSessionClusterParam.equals("") )
                {
                    Logger.error("", "", "session", 
                                 "제3의 세션을 위한 SecureSessionClusterParam 값이 설정되지 않았습니다.");
                    return null;
                }
                
                Class cls = null;
                Constructor con = null;
                
                try
                {
                    cls = Class.forName(EnvSetup.SecureSessionClusterParam);
                }
                catch ( Exception e )
                {
                    Logger.error("", "", "session", 
                                 "보안 세션 클러스트링을 위한 제3의 세션을 생성하는 도중 오류가 발생했습니다.");
                    Logger.error("", "", "session", 
                                 ">> 생성에 사용된 클래스 : " + EnvSetup.SecureSessionClusterParam);
                    Logger.error("", "", "session", 
                                 ">> 상세 오류 : " + Util.getTraceString(e));
                    
                    return null;
                }
                
                try
                {
                    // Looks up a public constructor taking (HttpServletRequest,
                    // HttpServletResponse). A missing constructor makes con null, and the error
                    // logged below shows the expected signature.
                    con = cls
                        .getConstructor(
                            cachedHttpServletRequestClass != null
                                ? cachedHttpServletRequestClass
                                : (cachedHttpServletRequestClass = classForName("javax.servlet.http.HttpServletRequest")),
                            cachedHttpServletResponseClass != null
                                ? cachedHttpServletResponseClass
                                : (cachedHttpServletResponseClass = classForName("javax.servlet.http.HttpServletResponse")));
                }
                catch ( Exception e )
                {
                    con = null;
                }
                
                if ( con == null )
                {
                    Logger.error("", "", "session", 
                                 "보안 세션 클러스트링을 위한 제3의 세션을 생성하는 도중 오류가 발생했습니다.");
                    Logger.error("", "", "session", 
                                 ">> " + EnvSetup.SecureSessionClusterParam + 
                                 " 클래스에 아래 생성자가 없습니다.");
                    Logger.error("", "", "session", 
                                 ">> public " + EnvSetup.SecureSessionClusterParam + 
                                 "(javax.servlet.HttpServletRequest, javax.servlet.HttpServletResponse);");
                    
                    return null;
                }
                
                try
                {
					// The constructed object must implement HttpSession. A failure to construct or
					// cast is logged and returns null rather than falling back to the container
					// session.
					session = (HttpSession)con.newInstance(request, response);
                    
                    if ( session == null )
                    {
                        session = request.getSession();
                    }
                }
                catch ( Exception e )
                {
                    Logger.error("", "", "session", 
                                 "보안 세션 클러스트링을 위한 제3의 세션을 생성하는 도중 오류가 발생했습니다.");
                    Logger.error("", "", "session", 
                                 ">> 생성에 사용된 클래스 : " + EnvSetup.SecureSessionClusterParam);
                    Logger.error("", "", "session", 
                                 ">> 상세 오류 : " + Util.getTraceString(e));
                    
                    return null;
                }
            }
        }
        
        return session;
    }
    
   	/**
   	 * Reads both property paths from the filter's init parameters, then initialises the embedded
   	 * SHTTPServer filter with the same config. A missing propertiesPath only prints an error, so
   	 * initialisation still completes.
   	 */
   	public void init(FilterConfig filterconfig) {
		this.filterconfig = filterconfig;
                inipluginPropertiesPath = filterconfig.getInitParameter("web6_propertiesPath");
		conf = filterconfig.getInitParameter("propertiesPath");

                if (conf == null) {
			System.out.println("Error : 환경설정파일은 필수적으로 입력되어야 합니다.");
		} else {
			conf = conf.trim();
		}

		shttpServerFilter.init(filterconfig);
	}

   	/**
   	 * Stores the config and then runs the full init, so calling this is the same as calling init.
   	 */
   	public void setFilterConfig(FilterConfig filterconfig) {
		this.filterconfig = filterconfig;
		init(filterconfig);
	}
    
    public FilterConfig getFilterConfig() {
        return filterconfig;
    }

    /**
     * Only the embedded SHTTPServer filter has anything to release.
     */
    public void destroy() {
		shttpServerFilter.destroy();
	}
    
    /**
     * A missing class becomes NoClassDefFoundError. As an Error it is not caught by the catch
     * (Exception) around the constructor lookup in getSession.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
