package com.lordara.shttp.server;

import com.lordara.core.util.Base64Util;
import com.lordara.core.wrapper.util.Hex;
import com.lordara.shttp.pluspack.SecureCookieInterface;
import com.lordara.shttp.server.exception.BlockDecryptException;
import com.lordara.shttp.server.resource.SafeThreadManager;
import com.lordara.shttp.server.resource.SocketManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.interfaces.RSAPrivateKey;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * SFilter 의 핵심 클래스.
 * 모든 SFilter 의 기능을 이 클래스를 통해서 처리함.
 */
public class SHTTPServerEngine implements Serializable {

	/**SHTTP 암호화 유틸리티*/
	private CryptoUtil crypto = new CryptoUtil();
	/**Servlet Request*/
	private HttpServletRequest request = null;
	/**Servlet Response*/
	private HttpServletResponse response = null;
	/**Servlet FilterChain*/
	private FilterChain chain = null;
	/**SHTTPServerEngine 에서 사용할 Secure Session*/
	private SecureSession session = null;
	/**IP:HashCode*/
	private String clientInfo = null;
	/**요청된 Request URI*/
	private String req_URI = null;
	/**최근 Secure Sequence String*/
	private String currentSecureSequenceStr = null;
	/**SHTTP Secure Cookie Wrapping Class*/
	public SecureCookieInterface secureCookie = null;
	/**S-HTTP-Server-ID 계산에 사용하는 SHTTPServer 클래스*/
	static Class shttpServerClass;
	
	/**
	 * SHTTPServerEngine 생성자
	 * ServletRequest, ServletResponse, FilterChain 을 인자로 받아 SHTTPServerEngine 을 초기화함 
	 * @param request	ServletRequest
	 * @param response	ServletResponse
	 * @param chain		FilterChain
	 */
	public SHTTPServerEngine(ServletRequest request, ServletResponse response, FilterChain chain) {
		// One engine serves one request. The request, response and chain fields are bound here and
		// never replaced.
		this.request = (HttpServletRequest)request;
		this.response = (HttpServletResponse)response;
		this.chain = chain;
		
		//Crypto 세션 열기
		if (!crypto.openSession(EnvSetup.cryptoPPInitParam)) {
			// A failed crypto session open is only logged. Construction still completes.
			Logger.error("", "", "crypto", "Crypto 세션 열기에 실패했습니다.");
		}
	}
	
	/**
	 * SFilter 엔진을 초기화 하는 메소드.
	 * 해당 메소드에서 handshaking, 암호화 등을 작업을 함.
	 * @throws ServletException	서버 오류
	 * @throws IOException	입출력(네트워크) 오류
	 */
	public void init() throws ServletException, IOException
	{
		//응답 전용 Servlet Request
		Object a_req = request.getAttribute("_shttp_request_");
		//응답 전용 Servlet Response
		request.getAttribute("_shttp_response_");
		//요청된 Request URI
		req_URI = request.getRequestURI();
		//로그에서 요청을 구분하기 위한 IP Address 뒤의 Suffix
		int objCode = hashCode() % 65537;
		// The suffix separates concurrent requests from the same address in the log. hashCode may
		// be negative, so it lies between -65536 and 65536. For example, hash 200000 gives 200000
		// % 65537 = 3389.
		clientInfo = new StringBuffer().append(request.getRemoteAddr()).append(":").append(objCode).toString();
		//Client IP Address 할당	: ClientAddrHeader 에서 설정된 HTTP Request Header 의 값을 가져온다.
		if (EnvSetup.ClientAddrHeader != null && !EnvSetup.ClientAddrHeader.equals("")) {
			String x_clientInfo = request.getHeader(EnvSetup.ClientAddrHeader);
			// A configured client address header replaces the address but keeps the same suffix.
			if (x_clientInfo != null && !x_clientInfo.equals("")) clientInfo = new StringBuffer(x_clientInfo).append(":").append(objCode).toString();
		}
		//Client IP Address 설정 : 설정된 값을 Servlet Request 의 Attribute 에 설정한다.
		request.setAttribute("_shttp_client_info_", clientInfo);
		//요청된 Request URI 설정 : 요청된 Request URI 를 Servlet Request 의 Attribute 에 설정한다.
		request.setAttribute("_shttp_req_URI_", req_URI);
		
		
		/*****************************************************
		 * 예외가 기록된 요청에 대한 내부 오류 페이지 처리 수행
		 ******************************************************/
		Object exception = request.getAttribute("_shttp_exception_");
		// A request carrying _shttp_exception_ (set by errorHandler) is rendered as an error page.
		// It is not decrypted or dispatched normally. It is encrypted with the crypto object of
		// the failed request when one was stored.
		if (exception != null) {
			// This engine's own crypto session is not used on the error path, so it is closed
			// before anything else.
			crypto.closeSession();
			Base64Util.reset();
			CryptoUtil shttp_crypto = (CryptoUtil)request.getAttribute("_shttp_crypto_");
			SecureCookieInterface shttp_cookie = (SecureCookieInterface)request.getAttribute("_shttp_cookie_");
			//암호화 정보가 없으면 원래의 Servlet Response 를 사용
			HttpServletResponse e_res = response;
			if (shttp_crypto != null) {
				if (EnvSetup.ServletResponseWrapperUse) {
					//Secure Servlet Respone 를 생성 : 내부 에러 페이지 처리를 위한 전용 Servlet Response 를 생성
					e_res = new SecureHttpServletResponseWrapper(request, response, EnvSetup.CharacterEncoding, shttp_crypto, true, shttp_cookie, clientInfo, req_URI);
				} else {
					e_res = new SecureHttpServletResponse(request, response, EnvSetup.CharacterEncoding, shttp_crypto, true, shttp_cookie, clientInfo, req_URI);
				}
				Logger.info(clientInfo, req_URI, "error", "암호화 출력을 위한 response 생성");
			} else {
				Logger.info(clientInfo, req_URI, "error", "암호화를 위한 객체 정보가 없어 일반 response 를 사용");
			}
			Logger.notice(clientInfo, req_URI, "error", "내부 오류 페이지 수행");
			//내부 에러 페이지 수행
			chain.doFilter(request, e_res);

			String ctype = "text/html";
			//인코딩 변환
			if (EnvSetup.CharacterEncoding != null) ctype = new StringBuffer(ctype).append("; charset=").append(EnvSetup.CharacterEncoding).toString();
			//응답하는 컨텐트가 HTML임을 명시.
			response.setHeader("Content-Type", ctype);
			
			//Servlet Response 가 DynamicResponse 이고, HTTP Response 처리가 설정되어 있지 않은 경우 HTTP Status 를 500 으로 설정한다.
			if (e_res instanceof DynamicResponse && ((DynamicResponse)e_res).getCurrentStatus() < 0) {
				// The status becomes 500 only when the error page itself left no status
				// (getCurrentStatus() below 0).
				e_res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
			
			//encryptedFlushBuffer 로 응답 출력
			if (e_res instanceof SecureResponse) {
				((SecureResponse)e_res).encryptedFlushBuffer();
			} else {
				e_res.flushBuffer();
			}
			Logger.notice(clientInfo, req_URI, "error", "내부 오류 페이지에 대한 출력 완료");
			// The error pass is the last user of the failed request's crypto object, so it closes
			// that session here.
			if (shttp_crypto != null) shttp_crypto.closeSession();
			return;
		}

		
		/*****************************************************
		 * 이미 처리된(내부 포워드 등) 요청에 대한 처리 수행
		 ******************************************************/
		if (req_URI == null || req_URI.equals("") || a_req != null || (request instanceof DynamicRequest) || (response instanceof DynamicResponse) || request.getAttribute("_shttp_secure_session_") != null) {
			crypto.closeSession();
			if (request instanceof DynamicRequest && request instanceof HttpServletRequestWrapper) {
				DynamicRequest d_req = (DynamicRequest)request;
				HttpServletRequestWrapper w_req = (HttpServletRequestWrapper)request;
				HttpServletRequest s_req = (HttpServletRequest)w_req.getRequest();
				if (s_req != null) {
					//서버 사이드에서 QueryString 이 변경되었는지 확인
					String currentQuery = s_req.getQueryString();
					if (currentQuery == null) currentQuery = "";
					String firstQuery = (String)s_req.getAttribute("_shttp_first_query_string_");
					if (firstQuery == null) firstQuery = "";
					
					// The request was wrapped, but the servlet side may have changed its query
					// string, for example by forwarding with extra parameters. Only that case
					// re-parses the parameters.
					if (!currentQuery.equals(firstQuery)) {
						Logger.notice(clientInfo, req_URI, "process", "서버 사이드에서 QueryString 에 변화가 발생하여 쿼리 스트링을 재 조립 합니다.");
						Logger.debug(clientInfo, req_URI, "process", new StringBuffer(">> 최초 QueryString : ").append(firstQuery).toString());
						Logger.debug(clientInfo, req_URI, "process", new StringBuffer(">> 현재 QueryString : ").append(currentQuery).toString());
						
						//새로 첨가된 QueryString 값
						String newQuery = null;
						// The added part is everything before the last occurrence of the original
						// query. For example, first "a=1" and current "b=2&a=1" give pos 4 and
						// newQuery "b=2&". If the original is not found, pos is -1, substring
						// throws, and nothing is merged.
						if (currentQuery.length() > 0 && firstQuery.length() > 0) {
							try {
								//마지막 QueryString 을 찾음.
								int pos = currentQuery.lastIndexOf(firstQuery);
								//새로 첨가된 QueryString 값들을 현재 QueryString 에서 찾음.
								newQuery = currentQuery.substring(0, pos);
							} catch (Exception ex) {
								Logger.error(clientInfo, req_URI, "process", new StringBuffer("Query String 합치는 작업 도중 오류가 발생했습니다. 상세내용 : ").append(Util.getTraceString(ex)).toString());
								newQuery = null;
							}
						} else if (currentQuery.length() > 0 && firstQuery.length() == 0) {
							// With no original query, the whole current query counts as new.
							newQuery = currentQuery;
						}
						
						String originQueryString = null;
						if (newQuery != null) {
							originQueryString = request.getQueryString();
							if (originQueryString == null || originQueryString.length() == 0) {
								d_req.setQueryString(newQuery);	
							} else {
								d_req.setQueryString(new StringBuffer(newQuery).append("&").append(originQueryString).toString());	
							}
							try {
								//서버 사이드로 들어온 새로운 Query String 을 적용
								d_req.getAndPostDataParse();
							} catch (Exception ex) {
								Logger.error(clientInfo, req_URI, "process", new StringBuffer("서버 사이드로 들어온 새로운 Query String 을 적용하는 도중 오류가 발생했습니다. 상세 정보 : ").append(Util.getTraceString(ex)).toString());
								Logger.error(clientInfo, req_URI, "process", new StringBuffer(">> QueryString : ").append(request.getQueryString()).toString());
							}
							
							Logger.debug(clientInfo, req_URI, "process", new StringBuffer(">> 반영된 Query String : ").append(w_req.getQueryString()).toString());
						}
						//내부 서블릿 수행
						Logger.notice(clientInfo, req_URI, "process", "내부 서블릿(또는 JSP) 수행 ");
						chain.doFilter(request, response);
						
						// The original query string is put back after the inner servlet, so the
						// outer request sees its own parameters again.
						if (originQueryString != null) {
							//원래 Query String 으로 되돌림
							d_req.setQueryString(originQueryString);
							try {
							//원래 Query String 을 적용
							d_req.getAndPostDataParse();
							} catch (Exception ex) {
								Logger.error(clientInfo, req_URI, "process", new StringBuffer("원래 Query String 으로 되돌리는 도중 오류가 발생했습니다. 상세 정보 : ").append(Util.getTraceString(ex)).toString());
							}
						}
						//서블릿 수행 분기 종료
						return;
					}
				}
			}
			//내부 서블릿 수행
			Logger.notice(clientInfo, req_URI, "process", "내부 서블릿 수행 ");
			chain.doFilter(request, response);
			return;
		}
		
		
		/*****************************************************
		 * 일반 HTTP/HTTPS 요청 처리를 수행
		 ******************************************************/
		Base64Util.reset();
		try {
			boolean beEncrypt = true;
		
			/*****************************************************
			 * SHTTP 적용 클라이언트 대상 필터링
			 ******************************************************/
			//호스트 리스트에 대한 필터링
			if (EnvSetup.ExceptedSHTTPClientAddrList != null) {
				for (int i = 0; i<EnvSetup.ExceptedSHTTPClientAddrList.length; i++) {
					//필터링 리스트에 해당 클라이언트가 포함되어 있는지 검사.
			    	if (EnvSetup.ExceptedSHTTPClientAddrList[i].equals(request.getRemoteAddr())) {
			    		Logger.info(clientInfo, req_URI, "client", "해당 IP에 대해서 일반 HTTP 모드를 수행합니다.");
			    		//해당하는 IP 가 있을 경우 모든 URL에 대한 접근 Pass 
			    		beEncrypt = false;
			    	}
			    }
			}
			//전체 HTTP 모드인 경우 제외 리스트를 검사하지 않음.
			if (EnvSetup.allHTTPMode) {
				beEncrypt = false;
			} else if (EnvSetup.ExceptedURLFilters != null) {
				//요청 URI 가 제외 URL 필터에 해당하는지 체크
				for (int i = 0; i<EnvSetup.ExceptedURLFilters.length; i++) {
					if (req_URI.startsWith(EnvSetup.ExceptedURLFilters[i])) {
						beEncrypt = false;
						break;
					}
				}
			}
			
			//DynamicHTTP 모드에 대한 처리 수행
			if (!beEncrypt) {
				//GeneralPlugin 적용 시 DynamicHTTP 로 요청을 처리함.
				if (EnvSetup.isExistGeneralPlugin) {
					Logger.notice(clientInfo, req_URI, "process", "SFilter Dynamic HTTP 사용(ExceptedURL)");
					doDynamicHTTP();
				} else {
					//GeneralPlugin 이 적용되지 않은 경우 Servlet 내부로 아무 작업 없이 전달함
					Logger.notice(clientInfo, req_URI, "process", "자체 HTTP 사용(ExceptedURL)");
					chain.doFilter(request, response);
				}
				return;
			}
			
	
			/*****************************************************
			 * Protocol URI 에 대한 핸들링 수행
			 ******************************************************/
			//Handshaking I - 서버 CipherSpec 전달
			if (EnvSetup.isProtocolURL("/shttp/handshake/req_env", req_URI)) {
				sendServerCipherSpec();
				return;
			}
			//Handshaking II - 서버 Master Secret 공유
			else if (EnvSetup.isProtocolURL("/shttp/handshake/ms_share", req_URI)) {
				secureHandshaking();
				return;
			}
			
			
			/*****************************************************
			 * 요청에 대한 암호화 처리 수행
			 ******************************************************/
			//EncryptPages Pass 설정이 된 경우 해당 요청은 암호화 되어서 들어오지 않음	
			boolean encryptFlag = EnvSetup.isEncryptPage(req_URI);
			//encryptFlag 가 false 라 하여도, RequestEncryptMode 가 0 인 경우 복호화 처리를 수행한다.
			if (encryptFlag || EnvSetup.RequestEncryptMode.equals("0")) {
				//요청에 대한 복호화 처리를 수행
				String sessionID = request.getHeader("Secure-SessionID");
	
				// A missing Secure-SessionID means the client module is not active. The install
				// status code leads sendErrorPage to the install page.
				if (sessionID == null) {
					sendErrorPage(EnvSetup.InstallStatusCode, "access1");
					return;
				}
				
				String tmp = request.getHeader("Cipher-Parity");
				int parity = -1;
				if (tmp != null) {
					// A missing Cipher-Parity header leaves -1. A non-numeric value throws
					// NumberFormatException, which reaches errorHandler through the Throwable
					// catch.
					parity = Integer.parseInt(tmp);
				}
				Logger.notice(clientInfo, req_URI, "decrypt", new StringBuffer("암호화된 HTTP 요청이 들어왔습니다.(Secure-SessionID : ").append(sessionID).append(", Cipher-Parity : ").append(tmp).append(")").toString());
				session = SecureSessionPool.getSession(request, response, sessionID);
				if (session == null) {
					// Outside BMT mode, an unknown secure session ends with 900. In BMT mode, a
					// session is created on the spot.
					if (!EnvSetup.BMTMode) {
						sendErrorPage(900, "access2");
						return;
					} else {
						//BMT Mode 인 경우 SecureSession 을 강제로 만듬
						session = SecureSessionPool.generateSession(clientInfo);
					}
				}
				//세션에 저장된 Master Secret 을 가져옴.
				byte[] ms = null;
				// A session that rejects access is treated as having no master secret.
				try {
					ms = (byte[])session.getAttribute("_shttp_master_secret_");
				} catch (IllegalStateException ie) {}
				
				// BMT mode always uses the fixed benchmark master secret, whatever the session
				// holds.
				if (EnvSetup.BMTMode) {
					//Benchmark 모드의 경우 Master Secret 을 강제로 설정 
					ms = EnvSetup.BMT_MS;
				} else if (ms == null && !EnvSetup.BMTMode) {
					//세션에서 가져온 MS 가 없는 경우 session 삭제 후 오류 응답
					session.clear();
					sendErrorPage(900, "access3");
					return;
				}
				//세션 접근횟수 증가
				session.addRequestCount();
				//최초 Query String 설정
				String firstQueryString = request.getQueryString();
				request.setAttribute("_shttp_first_query_string_", firstQueryString);
				// The previous access URI becomes the referer before the current URI is recorded.
				// A referer decrypted from the client may override it below.
				session.setAttribute("_shttp_last_referer_uri_", session.getAttribute("_shttp_last_access_uri_"));
				session.setAttribute("_shttp_last_access_uri_", req_URI);
				//Master Secret 설정
				crypto.setMasterSecret(ms);
				//세션키 설정
				makeSessionKey(parity);
				crypto.bmtMode = EnvSetup.BMTMode;
				//암호화된 Sequence 가 오는 경우만 처리
				if (EnvSetup.CheckSecureSequence.equals("1")) {
					//Sequence 복호화 처리
					if (decryptSecureSequence(parity) == false) return;
					// checkSecureSequence returns 0 on a match. It returns -1 after it has already
					// sent the 904 page, so only a return is needed here.
					int sResult = checkSecureSequence();
					// On result 1 the parity is flipped between 0 and 1 for the rest of the
					// request.
					if (sResult == 1) {
						//Cipher-Parity 정정( 0 에 해당 하면 1, 1 에 해당하면 0 으로 정정)
						if (parity == 0) parity = 1;
						else if (parity == 1) parity = 0;
						Logger.notice(clientInfo, req_URI, "decrypt", new StringBuffer("정정된 Cipher-Parity : ").append(parity).toString());
					} else if (sResult == -1) {
						return;
					}
				}
				
				HashMap etcHeader = new HashMap();
				//클라이언트 시스템 고유 정보 복호화
				Logger.info(clientInfo, req_URI, "client", "클라이언트 고유 정보를 복호화 합니다.");
				
				for (int i = 0; i<EnvSetup.ClientInfoHeaders.length; i++) {
					String headerName = EnvSetup.ClientInfoHeaders[i];
					String encValue = request.getHeader(headerName);
					Logger.info(clientInfo, req_URI, "client", new StringBuffer(">> ").append(headerName).append(" : ").append(encValue).toString());
					
					if (encValue != null && encValue.length() > 0) {
						try {
							encValue = URLDecoder.decode(encValue);
							//복호화 처리
							byte[] decValue = safeDecrypt(encValue, false);
							if (decValue != null) {
								String decStr = Util.encodeStr(decValue, EnvSetup.CharacterEncoding);
								//헤더 이름의 앞 10자를 제거한 이름으로 저장
								headerName = headerName.substring(10);
								Logger.info(clientInfo, req_URI, "client", new StringBuffer(">> ").append(headerName).append(" : ").append(decStr).toString());
								etcHeader.put(headerName.toLowerCase(), decStr);
							}
						} catch (BlockDecryptException ex) {
							Logger.warn(clientInfo, req_URI, "decrypt", new StringBuffer(">> ").append(headerName).append(" 복호화 실패(905)").toString());
							Logger.warn(clientInfo, req_URI, "decrypt", new StringBuffer(">> ").append(headerName).append(" : ").append(encValue).toString());
							Logger.warn(clientInfo, req_URI, "decrypt", ex.getInfo());
						} catch (Exception ex) {
							Logger.warn(clientInfo, req_URI, "decrypt", new StringBuffer(">> ").append(headerName).append(" 복호화 실패").toString());
							Logger.warn(clientInfo, req_URI, "decrypt", new StringBuffer(">> ").append(headerName).append(" : ").append(encValue).toString());
							Logger.warn(clientInfo, req_URI, "decrypt", Util.getTraceString(ex));
						}
					}
				}
				//Request Header 에 Secure Sequence 를 추가한다.
				etcHeader.put("secure-sequence", currentSecureSequenceStr);
				
				//WAS 세션 침해 방지 처리 수행
				if (EnvSetup.CheckWASSessionHijacking != null  && EnvSetup.CheckWASSessionHijacking.length() > 0) {
					// Mode "1" compares the master secret with the copy in the WAS session. Mode
					// "2" compares a token built from client info and falls back to the master
					// secret check only when the token check fails.
					if (EnvSetup.CheckWASSessionHijacking.equals("1")) {
						if (checkStrongWASSessionHijacking(ms, true)) return;
					} else if (EnvSetup.CheckWASSessionHijacking.equals("2")) {
						//클라이언트 고유 정보 기반 토큰으로 세션 침해 검사
						final String client_mac_address_info = (String)etcHeader.get("client-mac-address-info");
						final String client_ip_address_info = (String)etcHeader.get("client-ip-address-info");
						final String client_logical_hdd_serial_info = (String)etcHeader.get("client-logical-hdd-serial-info");
						final String client_uuid_info = (String)etcHeader.get("client-uuid-info");
						final String client_remote_address = request.getRemoteAddr();
						if(Logger.isDebug()) {
							Logger.debug(clientInfo, req_URI, "token", "client-mac-address-info: "+client_mac_address_info);
							Logger.debug(clientInfo, req_URI, "token", "client-ip-address-info: "+client_ip_address_info);
							Logger.debug(clientInfo, req_URI, "token", "client-logical-hdd-serial-info: "+client_logical_hdd_serial_info);
							Logger.debug(clientInfo, req_URI, "token", "client_uuid_info: "+client_uuid_info);
							Logger.debug(clientInfo, req_URI, "token", "request.getRemoteAddr: "+client_remote_address);
						}
						
						// The token is the present values joined by commas. Missing ones are
						// skipped. For example, only a MAC value "m1" and a remote address "r1"
						// give "m1,r1,".
						StringBuffer sb = new StringBuffer();
						if(client_mac_address_info!=null) sb.append(client_mac_address_info).append(",");
						if(client_ip_address_info!=null) sb.append(client_ip_address_info).append(",");
						if(client_logical_hdd_serial_info!=null) sb.append(client_logical_hdd_serial_info).append(",");
						if(client_remote_address!=null) sb.append(client_remote_address).append(",");
						if(client_uuid_info!=null) sb.append(client_uuid_info);
						
						// A token mismatch is logged but not final. Only a master secret mismatch
						// on top of it ends the request.
						if (checkLightWASSessionHijacking(sb.toString(), true)) {
							Logger.fatal(clientInfo, req_URI, "access5", "LightWASSessionHijacking 공격이 발생하여, StrongWASSessionHijacking 시도합니다.");
							if (checkStrongWASSessionHijacking(ms, true)) return;
						} 
					}
				}
				
				//클라이언트로 부터 들어온 Referer(이전 요청 URI) 값 할당
				String referer = (String)etcHeader.get("referer");
				if (referer != null) {
					//요청 URL 을 세션에 저장.
					session.setAttribute("_shttp_last_referer_uri_", referer);
				}
				
				//Servlet Session(보안 세션) 정보 세팅
				request.setAttribute("_shttp_secure_session_", session);

				//Cookie PlugPack 설정이 된 경우 Instance 를 생성
				if (EnvSetup.cookiePPLoadFlag) {
					// A new cookie plugin instance is created for every request, bound to this
					// request's crypto.
					secureCookie = (SecureCookieInterface)EnvSetup.cookiePPClass.newInstance();
					secureCookie.init(request, response, crypto, EnvSetup.CharacterEncoding, EnvSetup.notEncryptedCookies, EnvSetup.cookiePPInitParam);
				} else {
					secureCookie = null;
				}

				//암호화된 파라미터를 가져옴.
				String getDataStr = request.getParameter("GetData");
				String postDataStr = request.getParameter("PostData");

				if (Logger.isDebug()) {
					Logger.debug(clientInfo, req_URI, "decrypt", new StringBuffer("암호화 된 GetData : ").append(getDataStr).toString());
					Logger.debug(clientInfo, req_URI, "decrypt", new StringBuffer("암호화 된 PostData : ").append(postDataStr).toString());
				}
				
				// Empty GetData or PostData values are treated as absent, so nothing is decrypted
				// for them.
				if (getDataStr != null && getDataStr.equals("")) getDataStr = null;
				if (postDataStr != null && postDataStr.equals("")) postDataStr = null;
				
				//암호화된 Data 복호화 수행
				byte[] getData = null;
				byte[] postData = null;
				if (getDataStr != null) getData = safeDecrypt(getDataStr);
				// A decryption that fails the integrity check has already written and committed
				// the 912 page. Stopping on isCommitted keeps the servlet from running for that
				// request.
				if (response.isCommitted()) return;
				if (postDataStr != null) postData = safeDecrypt(postDataStr);
				if (response.isCommitted()) return;
				
				//보안 플러그인 SecurePlugin 이 설정이 되어 있는 경우 requestBodyDecode 를 수행함.
				if (postData != null && EnvSetup.isExistSecurePlugin) {
					Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 requestBodyDecode 메소드를 수행합니다.");
					postData = PluggableProductsEngine.requestBodyDecode(request, response, postData, request.getContentType(), true);
					Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 requestBodyDecode 메소드를 종료합니다.");
				}
				
				if (Logger.isDebug()) {
					if (getData == null) {
						Logger.debug(clientInfo, req_URI, "decrypt", "복호화 된 GetData : null");
					} else {
						Logger.debug(clientInfo, req_URI, "decrypt", new StringBuffer("복호화 된 GetData : ").append(new String(getData)).toString());
					}
					if (postData == null) {
						Logger.debug(clientInfo, req_URI, "decrypt", "복호화 된 PostData : null");
					} else {
						Logger.debug(clientInfo, req_URI, "decrypt", new StringBuffer("복호화 된 PostData : ").append(new String(postData)).toString());
					}
				}
	
				/*****************************************************
				 * Ping, Pong 처리 수행
				 ******************************************************/
				if ((EnvSetup.isProtocolURL("/shttp/ping", req_URI) || EnvSetup.isProtocolURL("/shttp/pong", req_URI) || EnvSetup.isProtocolURL("/shttp/echo", req_URI)) && getData != null){
					//15 바이트 이하이고 "<script>" 가 아닌 경우만 정상 Ping 으로 처리
					if (getData.length <= 15 && !new String(getData).equalsIgnoreCase("<script>")) {
						// A "_mHandshake_" ping is answered with a page that refreshes to
						// about:blank instead of echoing the data.
						if (new String(getData).equalsIgnoreCase("_mHandshake_")) {
							getData = "<meta http-equiv='Refresh' content='0; URL=about:blank'></meta>".getBytes();
							Logger.debug(clientInfo, req_URI, "ping", new StringBuffer("MulitiHandShake 기능을 지원하기 위해 getData를 변환합니다. getData=").append(new String(getData)).toString());
						}
					} else {
						// Pings longer than 15 bytes, or exactly "<script>" in any case, are
						// rejected with 900 instead of being echoed.
						sendErrorPage(900, "");
						return;
					}
					sendSecurePing(getData);
					return;
				}
				/*****************************************************
				 * Monitor 처리 수행
				 ******************************************************/
				else if (EnvSetup.isProtocolURL("/shttp/monitor", req_URI)){
					sendMonitorInfo(getData);
					return;
				}
				
				//Http Request 요청 정보
				crypto.serverName = request.getServerName();
				crypto.serverPort = request.getServerPort();

				// currentDir is the directory part of the URI with its trailing slash. For
				// example, "/app/view/page.jsp" gives "/app/view/". A URI with no slash gives "/".
				String uri = req_URI;
				if (uri == null || uri.equals("")) {
					crypto.currentDir = "/";
				} else {
					int pos = uri.indexOf("?");
					if (pos >= 0) uri = uri.substring(0, pos);
	
					pos = uri.lastIndexOf("/");
					if (pos >= 0) uri = uri.substring(0, pos + 1);
					else uri = "/";
					
					crypto.currentDir = uri;
				}
				
				//Content-Type 에 대한 처리 수행
				String ctype = request.getContentType();
				String req_encode = request.getCharacterEncoding();
				Logger.info(clientInfo, req_URI, "mime", new StringBuffer("HTTP Request 컨텐트 타입 : ").append(ctype).append(", Locale : ").append(request.getLocale().toString()).toString());

				if (req_encode != null) Logger.info(clientInfo, req_URI, "mime", new StringBuffer("클라이언트 지정 Request 문자셋 : ").append(req_encode).toString());

				SecureServletInputStream mi = null;
				//Request Body 가 multipart/form-data 일 때 처리 수행
				if (ctype != null && ctype.indexOf("multipart/form-data") >= 0) {
					mi = new SecureServletInputStream(request, response, clientInfo, req_URI, crypto);
					Logger.notice(clientInfo, req_URI, "mime", new StringBuffer("multipart/form-data 파싱 및 컨텐츠 복호화를 시작합니다.[").append(EnvSetup.HashAlgorithm).append("]").toString());
									
					// Integrity digests inside multipart parts are checked only when the session
					// enabled integrity at handshake.
					boolean checkIntegrity = (session.getAttribute("IntegrityEnable") != null);
					int hashDataLen = getHashAlgorithmSize(EnvSetup.HashAlgorithm);
					//multipart/form-data 파싱 수행 
					mi.startParse(checkIntegrity, hashDataLen);
					
					Logger.notice(clientInfo, req_URI, "mime", "multipart/form-data 파싱 및 컨텐츠 복호화를 종료했습니다.");
				} else if (ctype != null && ctype.indexOf("application/shttp") >= 0) {
					Logger.info(clientInfo, req_URI, "mime", new StringBuffer("Request 컨텐트 타입(Source) : ").append(request.getHeader("Source-Content-Type")).toString());
					// A negative Content-Length (unknown length) is read as an empty body.
					int size = request.getContentLength();
					if (size < 0) {
						Logger.error(clientInfo, req_URI, "mime", "Request 컨텐츠의 길이(Content-Length)가 0 보다 작습니다.");
						size = 0;
					}
					byte[] enc = new byte[size];
					InputStream in = request.getInputStream();
					int cnt = 0;
					int pos = 0;
					int errCnt = 0;
					
					// Reading stops when the buffer is full or after ten empty reads, each
					// followed by a 100 ms pause, about one second in all. A body that arrives
					// shorter leaves the rest of enc as zero bytes.
					do {
						cnt = in.read(enc, pos, enc.length - pos);
						if (cnt <= 0) {
							errCnt++;
							try {Thread.sleep(100);} catch (Exception se){}
						} else {
							pos += cnt;
						}
					} while (pos < enc.length && errCnt < 10);
					Logger.notice(clientInfo, req_URI, "mime", new StringBuffer("application/shttp 파싱 및 컨텐츠 복호화를 시작합니다. 암호화 데이터 길이 : ").append(enc.length).toString());
					byte[] dec = safeDecrypt(enc);
					Logger.notice(clientInfo, req_URI, "mime", new StringBuffer("application/shttp 파싱 및 컨텐츠 복호화를 종료했습니다. 복호화 데이터 길이 : ").append(dec.length).toString());
					
					//보안 플러그인 SecurePlugin 이 설정이 되어 있는 경우 requestBodyDecode 를 수행함.
					if (EnvSetup.isExistSecurePlugin) {
						Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 requestBodyDecode 메소드를 수행합니다.");
						postData = PluggableProductsEngine.requestBodyDecode(request, response, dec, request.getHeader("Source-Content-Type"), true);
						Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 requestBodyDecode 메소드를 종료합니다.");
					}
					//SecureServlet InputStream 생성	:	복호화된 데이터를 InputStream 화 한다.
					mi = new SecureServletInputStream(dec);
				}
	
				if (req_encode == null || req_encode.equals("")) {
					req_encode = EnvSetup.CharacterEncoding;
				}
	
				Logger.notice(clientInfo, req_URI, "mime", new StringBuffer("request encoding : ").append(req_encode).toString());
				
				//ServletRequestWrapper 를 사용할것인지 여부에 따라 Wrapper 를 생성한다.
				HttpServletRequest s_req;
				if (EnvSetup.ServletRequestWrapperUse) {
					s_req = new SecureHttpServletRequestWrapper(request, mi, getData, postData, req_encode, etcHeader, secureCookie);
				} else {
					s_req = new SecureHttpServletRequest(request, mi, getData, postData, req_encode, etcHeader, secureCookie);
				}
				
				//응답전용 ServletResponse 생성 시 Servlet ResponseWrapper 를 사용할것인지 여부에 따라 Wrapper 를 생성한다.
				HttpServletResponse s_res = null;
				// With integrity enabled, the wrapper response gets an extra flag. The plain
				// response class takes the same arguments in both cases.
				if (session.getAttribute("IntegrityEnable") != null) {
					//무결성 검증이 켜진 경우의 응답전용 ServletResponse 생성
					if (EnvSetup.ServletResponseWrapperUse) {
						s_res = new SecureHttpServletResponseWrapper(s_req, response, EnvSetup.CharacterEncoding, crypto, encryptFlag, secureCookie, clientInfo, req_URI, true);
					} else {
						s_res = new SecureHttpServletResponse(s_req, response, EnvSetup.CharacterEncoding, crypto, encryptFlag, secureCookie, clientInfo, req_URI);
					}
				}else if (EnvSetup.ServletResponseWrapperUse) {
					s_res = new SecureHttpServletResponseWrapper(s_req, response, EnvSetup.CharacterEncoding, crypto, encryptFlag, secureCookie, clientInfo, req_URI);
				} else {
					s_res = new SecureHttpServletResponse(s_req, response, EnvSetup.CharacterEncoding, crypto, encryptFlag, secureCookie, clientInfo, req_URI);
				}

				//Response Buffer 를 설정한다. 
				if (EnvSetup.ResponseBufferSize >= 0) {
					Logger.notice(clientInfo, req_URI, "config", new StringBuffer("Response Buffer Size 를 ").append(EnvSetup.ResponseBufferSize).append(" Bytes 로 설정합니다.").toString());
					s_res.setBufferSize(EnvSetup.ResponseBufferSize);
				}
				
				// These attributes let a later pass of init recognise the request. _shttp_request_
				// sends that pass into the pass-through branch. _shttp_crypto_ and _shttp_cookie_
				// let the exception branch encrypt an error page with the keys of this request.
				s_req.setAttribute("_shttp_request_", s_req);
				s_req.setAttribute("_shttp_response_", s_res);
				s_req.setAttribute("_shttp_crypto_", crypto);
				s_req.setAttribute("_shttp_cookie_", secureCookie);

				boolean ppFlag = true;
				//Pluggable Product 에 대한 처리 수행 
				if (EnvSetup.isExistSecurePlugin) {
					Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 execute 메소드를 수행합니다.");
					ppFlag = PluggableProductsEngine.execute(s_req, s_res, true);
					Logger.notice(clientInfo, req_URI, "plugin", new StringBuffer("Pluggable Products 의 execute 메소드를 종료합니다. 필터 진행 여부 : ").append(ppFlag).toString());
				}
				
				// A plugin returning false skips the servlet, but the response is still encrypted
				// and flushed below.
				if (ppFlag) {
					Logger.notice(clientInfo, req_URI, "filter", "필터를 포워드 합니다.(서블릿 또는 JSP 실행을 요청합니다.)");
					//필터를 포워드 함
					chain.doFilter(s_req, s_res);
					Logger.notice(clientInfo, req_URI, "filter", "필터를 마쳤습니다.(서블릿 또는 JSP의 실행이 모두 종료 되었습니다.)");
				}
				
				//다운로드 컨텐츠에 대한 처리 수행
				if (EnvSetup.AutoContentDisposition && ((SecureResponse)s_res).hasAttachmentFile()) {
					// Both response classes are used as SecureResponse here, so every class built
					// above must implement it.
					Logger.notice(clientInfo, req_URI, "filter", "첨부파일 다운로드를 위한 Response 이므로 Content-Type 을 application/attachment-file 으로 설정합니다.");
					//Response Header 에서 Content-Type 을 다운로드로 설정함.
					s_res.setContentType("application/attachment-file");
				}
				
				//Secure Session 이중화 처리 수행
				if (EnvSetup.SecureSessionClusterMode > 0) {
					// The cluster copy is updated before the flush, so it reflects this request
					// even if the flush fails.
					Logger.notice(clientInfo, req_URI, "filter", "세션 클러스트터에 변경된 보안 세션을 반영합니다.");
					SecureSessionPool.applySessionCluster(s_req, s_res, session);
				}
				Logger.notice(clientInfo, req_URI, "filter", "암호화 출력(flushBuffer)을 수행합니다.");
				//암호화 출력을 호출함.
				((SecureResponse)s_res).encryptedFlushBuffer();
				Logger.notice(clientInfo, req_URI, "filter", "암호화 출력(flushBuffer)을 마쳤습니다.");
			} else { //암호화 대상이 아닌 경우
				//GeneralPlugin 적용 시 DynamicHTTP 로 요청을 처리함.
				if (EnvSetup.isExistGeneralPlugin) {
					Logger.notice(clientInfo, req_URI, "process", "SFilter Dynamic HTTP 사용(ExceptedURL)");
					doDynamicHTTP();
				} else {
					Logger.notice(clientInfo, req_URI, "process", "자체 HTTP 사용(ExceptedURL)");
					chain.doFilter(request, response);
				}
			}
			
		} catch (BadPaddingException be) {
			//에러 로그 및 에러 페이지 처리 수행
			sendErrorPage(905, "decrypt");
			// Padding and block decrypt failures both become 905, without going through
			// errorHandler.
			Logger.error(clientInfo, req_URI, "process", new StringBuffer("복호화 오류에 대한 상세 정보 : ").append(Util.getTraceString(be)).toString());
		} catch (BlockDecryptException be) {
			//에러 로그 및 에러 페이지 처리 수행
			sendErrorPage(905, "decrypt");
			Logger.error(clientInfo, req_URI, "process", new StringBuffer("복호화 오류에 대한 상세 정보 : ").append(Util.getTraceString(be)).toString());
		} catch (Throwable e) {
			//에러 처리 수행 
			errorHandler(e);
		} finally {
			//Crypto 세션 닫기
			if (request.getAttribute("_shttp_exception_") == null && !crypto.closeSession()) {
				Logger.error("", "", "crypto", "Crypto 세션 닫기에 실패했습니다.");
			}
		}
	}
	
	/**
	 * 일반 HTTP/HTTPS 요청에 대한 응답 처리(Dynamic HTTP 모드) 진행.
	 * 일반 HTTP/HTTPS 요청에 대한 기능을 수행 할 수 있게 한다.
	 * @throws Exception 처리 시 Exception 발생 
	 */
	private void doDynamicHTTP() throws Exception {
		byte[] getData = null;
		byte[] postData = null;
		
		//QueryString 에 대한 처리 수행
		String getDataStr = request.getQueryString();
		//Content-Type 에 대한 처리 수행
		String ctype = request.getContentType();
		String req_encode = request.getCharacterEncoding();
		Logger.info(clientInfo, req_URI, "mime", new StringBuffer("HTTP Request 컨텐트 타입 : ").append(ctype).append(", Locale : ").append(request.getLocale().toString()).toString());
		
		//getData 에 대한 인코딩 수행
		if (getDataStr != null && getDataStr.length() > 0) {
			//getEncoding 처리 
			if (req_encode != null) {
				Logger.info(clientInfo, req_URI, "mime", new StringBuffer("클라이언트 지정 Request 문자셋 : ").append(req_encode).toString());
				// The query bytes use the request charset when given, otherwise the platform
				// default.
				getData = request.getQueryString().getBytes(req_encode);
			} else {
				getData = request.getQueryString().getBytes();
			}
		}
		
		if (req_encode == null || req_encode.equals("")) {
			req_encode = EnvSetup.CharacterEncoding;	
		}
		Logger.notice(clientInfo, req_URI, "mime", new StringBuffer("doDynamicHTTP request encoding : ").append(req_encode).toString());
			
		//PostData 처리 수행 
		int psize = request.getContentLength();
		// A body is read only when Content-Length is positive. Reading stops early at end of
		// stream, leaving the rest of postData as zero bytes.
		if (psize > 0) {
			postData = new byte[psize];
			ServletInputStream sin = request.getInputStream();
			int pos = 0;
			int size = 0;
			
			do {
				size = sin.read(postData, pos, psize - pos);
				if (size <= 0) break;
				pos += size;
			} while (pos < psize);
		}
	
		//GeneralPlugin 이 설정이 되어 있는 경우 requestBodyDecode 를 수행함.
		if (postData != null && EnvSetup.isExistGeneralPlugin) {
			Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 requestBodyDecode 메소드를 수행합니다.");
			postData = PluggableProductsEngine.requestBodyDecode(request, response, postData, ctype, false);
			Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 requestBodyDecode 메소드를 종료합니다.");
		}
		
		//일반 요청 처리를 위한 Servlet Request 생성.
		HttpServletRequest g_req;
		if (EnvSetup.ServletRequestWrapperUse) {
			// The wrapper class takes the raw query string, while the plain class takes the
			// encoded bytes.
			g_req = new GeneralHttpServletRequestWrapper(request, getDataStr, postData, req_encode);
		} else {
			g_req = new GeneralHttpServletRequest(request, getData, postData, req_encode);
		}
		
		//일반 응답을 처리하기 위한 ServletResponse 생성 시 Servlet ResponseWrapper 사용할지 여부에 따라서 Wrapper 를 생성
		HttpServletResponse g_res = null;
		if (EnvSetup.ServletResponseWrapperUse) {
			g_res = new GeneralHttpServletResponseWrapper(g_req, response, EnvSetup.CharacterEncoding, clientInfo, req_URI);
		} else {
			g_res = new GeneralHttpServletResponse(g_req, response, EnvSetup.CharacterEncoding, clientInfo, req_URI);
		}

		//Pluggable Product 적용시 처리 수행
		boolean ppFlag = true;
		if (EnvSetup.isExistGeneralPlugin) {
			Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 execute 메소드를 수행합니다.");
			ppFlag = PluggableProductsEngine.execute(g_req, g_res, false);
			Logger.notice(clientInfo, req_URI, "plugin", new StringBuffer("Pluggable Products 의 execute 메소드를 종료합니다. 필터 진행 여부 : ").append(ppFlag).toString());
		}
		
		if (ppFlag) {
			Logger.notice(clientInfo, req_URI, "filter", "필터를 포워드 합니다.(서블릿 또는 JSP 실행을 요청합니다.)");
			//내부 서블릿 수행
			chain.doFilter(g_req, g_res);
			Logger.notice(clientInfo, req_URI, "filter", "필터를 마쳤습니다.(서블릿 또는 JSP의 실행이 모두 종료 되었습니다.)");
		}
		

		// The response is flushed even when a plugin stopped the servlet.
		Logger.notice(clientInfo, req_URI, "filter", "일반 페이지 출력(flushBuffer)을 수행합니다.");
		//Response 리턴 수행
		((DynamicResponse)g_res).responseFlush();
		Logger.notice(clientInfo, req_URI, "filter", "일반 페이지 출력(flushBuffer)을 마쳤습니다.");
	}

	/**
	 * Exception 처리 메소드.
	 * @param e		발생한 Exception
	 * @throws ServletException 	Servlet Exception 발생시 Http Error 를 발생 시킴
	 * @throws IOException 			입출력 오류 발생시 Error 발생 
	 */
	private void errorHandler(Throwable e) throws ServletException, IOException
	{
		ServletException se = null;
		
		// A ServletException is judged by its root cause when it has one.
		if (e instanceof ServletException) {
			se = (ServletException)e;
			//ServletException 인 경우 RootCause 를 기준으로 처리하고, RootCause 가 없으면 ServletException 그대로 처리
			e = se.getRootCause();
			if (e == null) e = se;
		}
		
		String errorTrace = Util.getTraceString(e);
		String errorStr = e.toString().toLowerCase();
		
		// In mode "0" the error is answered here with an error page and not rethrown. In any other
		// mode it is recorded on the request and rethrown as a ServletException.
		if (EnvSetup.ExceptionThrowMode.equals("0")) {
			e.printStackTrace();
			//Protocol/Socket 예외처리
			if (e instanceof ProtocolException || e instanceof SocketException || errorStr.indexOf("protocolexception") >= 0 || errorStr.indexOf("socketexception") >= 0) {
				if (errorTrace.indexOf("broken pipe") > 0 || errorTrace.indexOf("파이프 단절") > 0){
					Logger.fatal(clientInfo, req_URI, "process", "클라이언트가 서버와의 연결을 끊어(Broken pipe) HTTP Response 를 제대로 전달하지 못했습니다.");
				} else {
					Logger.fatal(clientInfo, req_URI, "process", new StringBuffer("HTTP 통신 오류가 발생했습니다. 상세 오류 : ").append(errorTrace).toString());
				}
			} else {
				//Compile Exception 처리 수행
				if (errorStr.indexOf("compile") >= 0) {
					Logger.fatal(clientInfo, req_URI, "process", new StringBuffer("JSP 컴파일 도중 오류가 발생했습니다. 소스를 확인하세요. 상세 오류  : ").append(errorTrace).toString());
				}
				//OutOfMemory 예외처리 
				else if (e instanceof OutOfMemoryError) {
					Logger.fatal(clientInfo, req_URI, "process", new StringBuffer("WAS에 메모리가 부족합니다. 상세 오류 : ").append(errorTrace).toString());
				} else if (e instanceof FileNotFoundException && EnvSetup.ExceptedErrorPageForward.equals("1")) {   //FileNotFound 핸들링
					Logger.debug(clientInfo, req_URI, "process", new StringBuffer("해당 파일이 존재하지 않습니다. : ").append(errorTrace).toString());
					//404 에러 페이지가 설정되어 있을 경우 forward 진행
					if (EnvSetup.errorPageUrl.containsKey("404")){
						HttpServletResponse s_res = (HttpServletResponse)request.getAttribute("_shttp_response_");
						if (s_res instanceof SecureResponse) {
							s_res.sendError(HttpServletResponse.SC_NOT_FOUND, "FileNotFoundException");
							return;
						} else {
							Logger.debug(clientInfo, req_URI, "process", new StringBuffer("파일이 존재하지 않습니다.").append(errorTrace).toString());
						}
						//에러페이지 처리 수행
						sendHttpErrorPage(HttpServletResponse.SC_NOT_FOUND, "FileNotFoundException", errorTrace);
					} else {			
						Logger.debug(clientInfo, req_URI, "process", new StringBuffer("파일이 존재하지 않습니다.").append(errorTrace).toString());
						sendHttpErrorPage(HttpServletResponse.SC_NOT_FOUND, "FileNotFoundException", errorTrace);	
					}
					return;
				}
			}
			//페이지 처리 도중 오류가 발생한 경우
			if (se != null && !(e instanceof ServletException)) {
				// This branch covers a ServletException whose root cause is not itself a
				// ServletException, meaning the page failed.
				Logger.fatal(clientInfo, req_URI, "process", new StringBuffer("페이지 처리 도중 오류가 발생했습니다.(서블릿 또는 JSP 소스를 확인하세요.) 상세 오류 : ").append(errorTrace).toString());
				//500 에러 핸들러가 있는 경우 sendError 로 처리함.
				if (EnvSetup.errorPageUrl.containsKey("500")){
					request.setAttribute("_servlet_exception_", e);
					HttpServletResponse s_res = (HttpServletResponse)request.getAttribute("_shttp_response_");
					if (s_res instanceof SecureResponse) {
						s_res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Servlet Error");
					} else {
						sendHttpErrorPage(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Servlet Exception", errorTrace);
					}
				} else {
					sendHttpErrorPage(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Servlet Exception", errorTrace);
				}
				
			} else {	//그 밖의 Exception
				Logger.fatal(clientInfo, req_URI, "process", new StringBuffer("WAS 내부에서 알수 없는 오류가 발생 해 S-HTTP 프로토콜을 진행할 수 없습니다. 상세 오류 : : ").append(errorTrace).toString());
				sendHttpErrorPage(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unknown Exception", errorTrace);
			}
			return;
		}
		
		//Servlet Exception 처리 루틴
		request.setAttribute("_shttp_exception_", e);

		//Protocol/Socket 예외처리
		if (e instanceof ProtocolException || e instanceof SocketException || errorStr.indexOf("protocolexception") >= 0 || errorStr.indexOf("socketexception") >= 0) {
			// _shttp_exception_ is already set, so when the container dispatches to an error page,
			// init takes its exception branch for every exception thrown below.
			if (errorTrace.indexOf("broken pipe") > 0 || errorTrace.indexOf("파이프 단절") > 0){
				Logger.fatal(clientInfo, req_URI, "process", "클라이언트가 서버와의 연결을 끊어(Broken pipe) HTTP Response 를 제대로 전달하지 못했습니다.");
				throw new ServletException("클라이언트가 서버와의 연결을 끊어(Broken pipe) HTTP Response 를 제대로 전달하지 못했습니다.", e);
			}
			
			Logger.fatal(clientInfo, req_URI, "process", new StringBuffer("HTTP 통신 오류가 발생했습니다. 상세 오류 : ").append(errorTrace).toString());
			throw new ServletException("HTTP 통신 오류가 발생했습니다.", e);
		} else {
			//Compile Exception 처리 수행
			if (errorStr.indexOf("compile") >= 0) {
				Logger.fatal(clientInfo, req_URI, "process", new StringBuffer("JSP 컴파일 도중 오류가 발생했습니다. 소스를 확인하세요. 상세 오류  : ").append(errorTrace).toString());
				throw new ServletException("JSP 컴파일 도중 오류가 발생했습니다. 소스를 확인하세요.", e);
			}
			//OutOfMemory 예외처리 
			else if (e instanceof OutOfMemoryError) {
				Logger.fatal(clientInfo, req_URI, "process", new StringBuffer("WAS에 메모리가 부족합니다. 상세 오류 : ").append(errorTrace).toString());
				throw new ServletException("WAS에 메모리가 부족합니다.", e);
			} else if (e instanceof FileNotFoundException  && EnvSetup.ExceptedErrorPageForward.equals("1")) {   //FileNotFound 핸들링
				Logger.debug(clientInfo, req_URI, "process", new StringBuffer("해당 파일이 존재하지 않습니다. : ").append(errorTrace).toString());
				//404 에러 페이지가 설정되어 있을 경우 forward 진행
				if (EnvSetup.errorPageUrl.containsKey("404")){
					// For 404 with a configured page, the exception mark is removed, so the 404
					// page is not treated as an exception pass.
					request.setAttribute("_shttp_exception_", null);
					HttpServletResponse s_res = (HttpServletResponse)request.getAttribute("_shttp_response_");
					if (s_res instanceof SecureResponse) {
						s_res.sendError(HttpServletResponse.SC_NOT_FOUND, "FileNotFoundException");
					} else {
						Logger.debug(clientInfo, req_URI, "process", new StringBuffer("파일이 존재하지 않습니다.").append(errorTrace).toString());
					}
					//Exception 전달
					throw new ServletException("해당 파일이 존재하지 않습니다..", e);
				} else {			
					Logger.debug(clientInfo, req_URI, "process", new StringBuffer("파일이 존재하지 않습니다.").append(errorTrace).toString());
					throw new ServletException("해당 파일이 존재하지 않습니다..", e);
				}
			} else {
				//페이지 처리 도중 오류가 발생한 경우
				if (se != null && !(e instanceof ServletException)) {
					Logger.fatal(clientInfo, req_URI, "process", new StringBuffer("페이지 처리 도중 오류가 발생했습니다.(서블릿 또는 JSP 소스를 확인하세요.) 상세 오류 : ").append(Util.getTraceString(e)).toString());
					throw new ServletException("페이지 처리 도중 오류가 발생했습니다.(서블릿 또는 JSP 소스를 확인하세요.)", e);
				} else {	//그 밖의 Exception
					Logger.fatal(clientInfo, req_URI, "process", new StringBuffer("WAS 내부에서 알수 없는 오류가 발생 해 S-HTTP 프로토콜을 진행할 수 없습니다. 상세 오류 : : ").append(errorTrace).toString());
					throw new ServletException("WAS 내부에서 알수 없는 오류가 발생 해 S-HTTP 프로토콜을 진행할 수 없습니다.", e);
				}
			}
		}
	}
	
	/**
	 * 보안 연결 수립을 위한 초기 handshaking을 진행하는 메소드.
	 * 서버 측 SHTTP 엔진의 Cipher specification을 전달합니다.
	 *  @throws IOException 네트워크 또는 입출력 오류 
	 */
	private void sendServerCipherSpec() throws IOException {	//Handshake - 1. 서버 문맥(정책) 전달 
		//SHTTP/S 응답을 위한 Header 를 설정
		setSecureHeader();
		//CharSet 을 설정
		response.setContentType("text/plain;charset=euc-kr");
		
		//HandshakeCookie 설정 시 WAS 세션에 handshake 진행 표시를 남김
		if (EnvSetup.HandshakeCookie != null && EnvSetup.HandshakeCookie.equals("1")) {
			// Failures while marking the WAS session are ignored, so the cipher spec is still
			// sent.
			try {
				if(request!=null) {
					HttpSession wasSession = request.getSession(true);
					if(wasSession!=null) {
						wasSession.setAttribute("__shttp_handshake__", new Boolean(true));
					}
				}
			}catch(Exception e) {}
		}
		
		Logger.notice(clientInfo, req_URI, "handshake", "보안 Handshake 를 위한 서버 인증서 정보를 클라이언트로 내려 보내 줍니다.");
		//CipherSpec 을 전달 
		responseEncFlush(EnvSetup.ServerCipherSpec);
	}
	
	/**
	 * 클라이언트가 전송한 마스터 시크릿을 설정(공유)
	 * @throws IOException 네트워크 또는 입출력 오류 
	 */
	private void secureHandshaking() throws IOException {
		String encryptedMS = request.getParameter("ms");
		if (encryptedMS != null && !encryptedMS.equals("")) {
			Logger.debug(clientInfo, req_URI, "handshake", new StringBuffer("encryptedMS = ").append(encryptedMS).toString());
			
			SecureSession session = null;
			//Request Header 로 넘어온 기존 보안 세션 ID
			String pre_sessionID = request.getHeader("Secure-SessionID");

			//기존 Session ID 가 없는 경우 새 세션 생성 
			if (pre_sessionID == null) {
				//BMT 모드인 경우에는 BMT 용 SessionID 를 사용함.
				if (EnvSetup.BMTMode) {
					// BMT mode reuses one fixed session ID for all clients.
					session = SecureSessionPool.getSession(request, response, "SHTTP_BMT_SESSIONID");
					if (session == null) {
						session = SecureSessionPool.generateSession(clientInfo);
					}
				} else {
					session = SecureSessionPool.generateSession(clientInfo);
					Logger.debug(clientInfo, req_URI, "handshake", new StringBuffer("session = ").append(session.getId()).toString());
				}
				
				if (session == null) {
					Logger.error(clientInfo, req_URI, "handshake", "보안 세션 생성에 실패했습니다.");
					sendErrorPage(999, "unknown");
					return;
				}
			} else {
				Logger.debug(clientInfo, req_URI, "handshake", new StringBuffer("pre_sessionID = ").append(pre_sessionID).toString());
				// An unknown or expired session ID silently gets a new session instead of an
				// error.
				session = SecureSessionPool.getSession(request, response, pre_sessionID);
				if (session == null) {
					session = SecureSessionPool.generateSession(clientInfo);
					if (session == null) {
						Logger.error(clientInfo, req_URI, "handshake", "보안 세션 생성에 실패했습니다.");
						sendErrorPage(999, "unknown");
						return;
					}
				}
			}
			
			// The client's IntegrityEnable request is honoured only when the server has
			// CheckMsgIntegrity set to "1". From then on, only its presence in the session
			// matters.
			if(EnvSetup.CheckMsgIntegrity.equals("1")) {
				String integrityEnable = request.getParameter("IntegrityEnable");
				if(integrityEnable!=null){
					session.setAttribute("IntegrityEnable", integrityEnable);
					crypto.setIntegrityEnablc(true);
					Logger.debug(clientInfo, req_URI, "handshake", new StringBuffer("Client Integrity Enable : ").append(integrityEnable).append(", Server Integrity Enable : ").append(EnvSetup.CheckMsgIntegrity).toString());
				}
			}
			
			byte[] pre_ms = (byte[])session.getAttribute("_shttp_master_secret_");
			byte[] ms = null;
			
			Logger.notice(clientInfo, req_URI, "handshake", "클라이언트로 부터 Handshake(키/정책 교환) 요청이 들어 왔습니다.");
			// With a master secret already in the session (and not in BMT mode) this is a half
			// handshake. The old secret is the password and its MD5 is the IV for unwrapping the
			// new one. Otherwise the new secret is decrypted with the RSA private key.
			if (pre_ms != null && !EnvSetup.BMTMode) {
				//1. 기존 MS 가 있는 경우 Half Handshaking 처리
				Logger.notice(clientInfo, req_URI, "handshake", ">> 세션에 기존 MS 가 있으므로 Half Handshaking 으로 처리합니다.");
				//기존 Master Secret 의 해시를 IV 로 사용
				byte[] iv = crypto.md5Hash(pre_ms);
				// The ms parameter is Base64 text. It is decoded before being unwrapped with the
				// old secret.
				ms = crypto.decryptWithPassword(pre_ms, iv, Base64Util.decode(encryptedMS.getBytes()));
				// If the new secret cannot be unwrapped with the old one, the secure session is
				// cleared and 900 is sent.
				if (ms == null) {
					//MasterSecret 복호화에 실패하므로 Session 제거, Error 페이지 전송 후 종료.
					session.clear();
					setSecureHeader();
					response.setContentType("text/html;charset=euc-kr");
					sendErrorPage(900, "handshake");
					return;
				}
				Logger.debug(clientInfo, req_URI, "handshake", new StringBuffer("Half Handshaking  ms length = ").append(ms.length).toString());
				Logger.debug(clientInfo, req_URI, "handshake", new StringBuffer("Half Handshaking  iv = ").append(Hex.dumpHex(iv)).toString());
				Logger.debug(clientInfo, req_URI, "handshake", new StringBuffer("Half Handshaking  pre_ms length = ").append(pre_ms.length).toString());
			} else {
				//2. Full Handshaking 으로 처리
				Logger.notice(clientInfo, req_URI, "handshake", ">> 세션에 기존 MS 가 없으므로 Full Handshaking 으로 처리합니다.");
				
				// Without an HSM, the configured RSA private key is attached on first use.
				if (!crypto.isHSM() && crypto.getRsaPrivateKey() == null) {
					//HSM 이 아니고, RsaPrivateKey 가 설정이 되지 않은 경우 설정 수행
					crypto.setRsaPrivateKey((RSAPrivateKey)EnvSetup.privateKey);
				}
				ms = crypto.privateKeyDecrypt(encryptedMS);
				if (ms == null) {
					setSecureHeader();
					response.setContentType("text/html;charset=euc-kr");
					sendErrorPage(902, "handshake");
					return;
				}	
				Logger.debug(clientInfo, req_URI, "handshake", new StringBuffer(" pre_ms==null  ms length = ").append(ms.length).toString());
			}
			// The new master secret replaces the old one in the secure session. It is also kept in
			// this.session for the cluster update and encryption below.
			session.setAttribute("_shttp_master_secret_", ms);
			this.session = session;
			
			//WAS Session Hijacking 방지처리(WAS 에 연결된 Session 유지 및 검사)
			if (EnvSetup.CheckWASSessionHijacking != null && (EnvSetup.CheckWASSessionHijacking.equals("1") || EnvSetup.CheckWASSessionHijacking.equals("2")) && (pre_ms != null)) {
				if (EnvSetup.CheckWASSessionHijacking.equals("1")) {
					if (checkStrongWASSessionHijacking(ms, true)) return;
					HttpSession wasSession = request.getSession(true);
					wasSession.setAttribute("_shttp_master_secret_", ms);
				} else if (EnvSetup.CheckWASSessionHijacking.equals("2")) {
					HttpSession wasSession = request.getSession(true);
					String was_token = (String)wasSession.getAttribute("_shttp_client_identity_token_");
					// In mode "2" with a token already stored, the handshake does no master secret
					// check.
					if (was_token == null) {
						//토큰이 없는 경우 Master Secret 으로 검사함.
						if (checkStrongWASSessionHijacking(ms, true)) return;
						wasSession.setAttribute("_shttp_master_secret_", ms);
					}
				}
			}

			//Secure Sequence 생성 및 설정
			int seq = Util.random.nextInt(100000000);
			session.setSecureSequence(seq);
			Logger.info(clientInfo, req_URI, "handshake", new StringBuffer(">> 발급한 Sequence : ").append(seq).toString());
			//Master Secret 설정
			crypto.setMasterSecret(ms);
			setSecureHeader();
			response.setContentType("text/plain;charset=euc-kr");
			
			
			//handshake 진행 표시를 WAS 세션에서 제거
			if (EnvSetup.HandshakeCookie != null) {
				try {
					if(request!=null) request.getSession().removeAttribute("__shttp_handshake__");
				}catch(Exception e) {}
			}
			
			//Session Clusterring 설정에 따른 반영 수행
			if (EnvSetup.SecureSessionClusterMode > 0) {
				Logger.notice(clientInfo, req_URI, "filter", ">> 세션 클러스트터에 변경된 보안 세션을 반영합니다.");
				SecureSessionPool.applySessionCluster(request, response, session);
			}
			
			//클라이언트로 전달할 환경(정책) 정보
			StringBuffer buf = new StringBuffer(EnvSetup.ClientProperties);
			buf.append("&SecureSequence=").append(URLEncoder.encode(Integer.toString(seq)));
			buf.append("&SecureSessionID=").append(URLEncoder.encode(session.getID()));
			// bmtMode is turned off while encrypting, so the environment info is always encrypted,
			// and it is restored after. The lock keeps other holders of this crypto object from
			// seeing the temporary value.
			synchronized (crypto)
			{
				//환경 정보는 BMT 모드를 끄고 암호화함
				crypto.bmtMode = false;
				String msg = buf.toString();
				Logger.debug(clientInfo, req_URI, "handshake", new StringBuffer(">> 발행한 환경(정책) 정보 : ").append(msg).toString());
				String encMsg = safeEncrypt(msg.getBytes());
				responseEncFlush(encMsg);
				crypto.bmtMode = EnvSetup.BMTMode;
			}
			Logger.notice(clientInfo, req_URI, "handshake", "보안 핸드쉐이킹이 완료 되었습니다.");
		} else {
			setSecureHeader();
			response.setContentType("text/html;charset=euc-kr");
			sendErrorPage(901, "handshake");
		}
	}
	
	/**
	 * SFilter 모니터링 정보를 HTTP/S 응답으로 전송합니다.
	 * @param getData 모니터링 요청 파라미터(복호화된 GetData)
	 * @throws IOException				네트워크 또는 입출력 오류 발생 시
	 */
	private void sendMonitorInfo(byte[] getData) throws IOException
	{
		setSecureHeader();
		response.setContentType("text/html;charset=euc-kr");
		
		SecureHttpServletRequestWrapper s_req = new SecureHttpServletRequestWrapper(request, getData, null, new HashMap(), null);
		String pwd = s_req.getParameter("pwd");
		String cmd = s_req.getParameter("cmd");
		if (cmd == null) cmd = "client";
		else cmd = cmd.toLowerCase();
		String m_refresh = s_req.getParameter("refresh");
		// A missing or non-numeric refresh value falls back to 3.
		int refresh = 3;
		
		if (m_refresh != null && !m_refresh.equals("")) {
			try
			{
				refresh = Integer.parseInt(m_refresh);
			}
			catch(Exception ex)
			{
				refresh = 3;
			}
		}
		
		String m_list = s_req.getParameter("list");
		boolean listFlag = true;
		// Only the exact value "0" turns the list off.
		if (m_list != null && m_list.equals("0")) listFlag = false; 

		//Pluggable Product 적용시 처리 수행(결과값은 무시함.)
		boolean ppFlag = true;
		if (EnvSetup.isExistSecurePlugin) {
			Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 execute 메소드를 수행합니다.");
			ppFlag = PluggableProductsEngine.execute(request, response, true);
			Logger.notice(clientInfo, req_URI, "plugin", new StringBuffer("Pluggable Products 의 execute 메소드를 종료합니다. 필터 진행 여부 : ").append(ppFlag).toString());
		}

		byte[] msg = null;
		// Monitor data is served only when a monitor password is configured and matches exactly.
		if (EnvSetup.MonitorPassword != null && EnvSetup.MonitorPassword.equals(pwd)) {
			if (cmd.equals("client")) {
				msg = SecureSessionPool.getSessionListHTML(refresh, listFlag).getBytes("euc-kr");
			} else if (cmd.equals("socket")) {
				msg = SocketManager.getSocketPoolListHTML().getBytes("euc-kr");
			} else if (cmd.equals("thread")) {
				msg = SafeThreadManager.getSafeThreadListHTML().getBytes("euc-kr");
			} else if (cmd.equals("cert")) {
				msg = CertPolicy.getCertPolicyListHMTL().getBytes("euc-kr");
			} else if (cmd.equals("plugin")) {
				msg = EnvSetup.getPluginListHTML().getBytes("euc-kr");
			} else if (cmd.equals("properties")) {
				msg = EnvSetup.getShaerdPropertiesHTML().getBytes("euc-kr");
			} else if (cmd.equals("developer")) {
				msg = Base64Util.decode("TWFkZSBieSBTZW9uIEpvbmcuIEtpbS4gMjAwNS0yMDA5LCBUaGUgU0ZpbHRlciBpcyBteSBzb3VsLg==".getBytes());
			} else if (EnvSetup.MonitorErrorProcess == 0) {
				msg = "지원하지 않는 cmd 입니다.".getBytes();
			}
		} else if (EnvSetup.MonitorErrorProcess == 0) {
			msg = "비밀번호가 틀렸습니다.".getBytes();
		}
		
		if (msg != null) {
			// Source-Content-Size is the length before plugin encoding and encryption.
			response.setHeader("Source-Content-Size", Integer.toString(msg.length));
			//보안 플러그인 SecurePlugin 이 설정이 되어 있는 경우 responseBodyEncode 를 수행함.
			if (EnvSetup.isExistSecurePlugin) {
				Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 responseBodyEncode 메소드를 수행합니다.");
				msg = PluggableProductsEngine.responseBodyEncode(request, response, msg, true);
				Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 responseBodyEncode 메소드를 종료합니다.");			
			}
		}
		
		// Wrong passwords and unknown commands get 404 when MonitorErrorProcess is not 0.
		if (msg == null)
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
		else
		{
			String encMsg = safeEncrypt(msg);
			responseEncFlush(encMsg);
		}

		//Session Clusterring 설정에 따른 반영 수행
		if (EnvSetup.SecureSessionClusterMode > 0) {
			Logger.notice(clientInfo, req_URI, "filter", "세션 클러스트터에 변경된 보안 세션을 반영합니다.");
			SecureSessionPool.applySessionCluster(request, response, session);
		}
		return;
	}
	
	/**
	 * SFilter 에서 Handling 한 HTTP Error(404/500) 에러 페이지를 HTTP/S 응답으로 전송합니다.
	 * @param code					HTTP Error 코드
	 * @param message				HTTP Error 메시지
	 * @param content				HTTP Error 내용
	 * @throws IOException			네트워크 또는 입출력 오류 발생 시
	 */
	private void sendHttpErrorPage(int code, String message, String content) throws IOException {
		// Headers and status are set before the body, which responseEncFlush commits.
		setSecureHeader();
		response.setContentType("text/html;charset=euc-kr");
		response.setStatus(code);
		//에러페이지 컨텐츠 설정
		content = HttpStatusHandler.getErrorPage(code, message, content);
		//인코딩 처리 수행
		byte[] rawData = null;
		// The page uses the configured charset when set, otherwise the platform default.
		if (EnvSetup.CharacterEncoding != null && !EnvSetup.CharacterEncoding.equals("")) {
			rawData = content.getBytes(EnvSetup.CharacterEncoding);
		} else {
			rawData = content.getBytes();
		}
		String encMsg = safeEncrypt(rawData);
		responseEncFlush(encMsg);
	}
	
	/**
	 * SFilter 에서 Handling 한 에러페이지를 HTTP/S 응답으로 전송합니다.
	 * @param code					Error 메시지 코드
	 * @param keyword				에러 키워드
	 * @throws IOException			네트워크 또는 입출력 오류 발생 시
	 */
	private void sendErrorPage(int code, String keyword) throws IOException {
		setSecureHeader();
		response.setContentType("text/html;charset=euc-kr");

		int realCode = code;
		// The configured install status code is looked up as 900, but the response status still
		// uses the configured code.
		if (code == EnvSetup.InstallStatusCode) realCode = 900;

		//Session Clusterring 설정에 따른 반영 수행
		if (EnvSetup.SecureSessionClusterMode > 0) {
			Logger.notice(clientInfo, req_URI, "filter", "세션 클러스트터에 변경된 보안 세션을 반영합니다.");
			SecureSessionPool.applySessionCluster(request, response, session);
		}
		
		for (int i = 0; i<StatusDictionary.codes.length; i++) {
			if (StatusDictionary.codes[i] == realCode) {		
				//HTTP Status Code(1.0)
				if(code >= 510){
					if(EnvSetup.SHTTPStatusCodeWrapping) {
						response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					}else {
						response.setStatus(code);
					}
					response.setHeader("S-HTTP-Status",Integer.toString(code));
				}else {
					response.setStatus(code);
				}
				
				String finalMsg = "";
				if (realCode == 900) {
					//설치 상태 코드가 201 또는 3xx 인 경우 설치 페이지로 이동
					if (code == EnvSetup.InstallStatusCode && (code == 201 || (code >= 300 && code < 400))) {
						response.setHeader("Location", new StringBuffer().append(EnvSetup.ClientInstallAndLoadingURL).append("?url=").append(URLEncoder.encode(req_URI)).toString()); 
					}
					finalMsg = StatusDictionary.messages[i];
					Logger.notice(clientInfo, req_URI, keyword, "SFilter Notice(900) : 접속한 사용자는 SHTTP 클라이언트 모듈이 로드 되어 있지 않습니다.");
					Logger.notice(clientInfo, req_URI, keyword, new StringBuffer(">> SHTTP 클라이언트 설치 및 로드 페이지를 내려보내줍니다.(URI : ").append(EnvSetup.ClientInstallAndLoadingURL).append(")").toString());
					Logger.notice(clientInfo, req_URI, keyword, new StringBuffer(">> 설치 페이지의 정상 작동 보장을 위해 HTTP Status 를 (").append(code).append(") 로 변경합니다.").toString());
				} else	{
					// The message text is sent only when SHTTPErrorDescription is on. Otherwise
					// the body is empty.
					if (EnvSetup.SHTTPErrorDescription) {
						finalMsg = StatusDictionary.messages[i];
					}
					if ((realCode == 904 && keyword != null && keyword.equals("decrypt")) || realCode == 905) {
						Logger.warn(clientInfo, req_URI, keyword, StatusDictionary.logs[i]);
					} else if (realCode == 910){
						Logger.fatal(clientInfo, req_URI, keyword, StatusDictionary.logs[i]);
					} else {
						Logger.error(clientInfo, req_URI, keyword, StatusDictionary.logs[i]);
					}
				}
				// Error bodies are written as they are. They do not pass through safeEncrypt.
				responseEncFlush(finalMsg);
				return;
			}
		}
		// For codes missing from StatusDictionary, setStatus with a message is tried first. If the
		// container rejects it, the plain setStatus is used.
		try {
			//HTTP Status Code(1.0)
			if(code >= 510 && EnvSetup.SHTTPStatusCodeWrapping){
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,"SHTTPStatus");
			}else{
				response.setStatus(code,"SHTTPStatus");
			}
		} catch(Exception e) { 	//Unknown Packet Error
			if(code >= 510 && EnvSetup.SHTTPStatusCodeWrapping){
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}else{
				response.setStatus(code);
			}
		}
		Logger.fatal(clientInfo, req_URI, keyword, new StringBuffer("SFilter Error(").append(code).append(") : 알 수 없는 오류 입니다.").toString());
		responseEncFlush(new StringBuffer("SFilter Error(").append(code).append(") : 알 수 없는 오류 입니다.").toString());
	}

	/**
	 * 보안 시퀀스를 복호화 처리합니다.
	 * @param parity			암호화에 사용한 Cipher-Parity
	 * @return 	 				보안 시퀀스 복화화 성공여부
	 * @throws IOException 		입출력(네트워크) 오류
	 * @throws BadPaddingException 복호화 시 패딩 오류
	 */
	private boolean decryptSecureSequence(int parity) throws IOException, BadPaddingException
	{
		// A missing Secure-Sequence header sends 903, and false stops the request.
		String str_seq = request.getHeader("Secure-Sequence");
		
		if (str_seq == null) 
		{
			sendErrorPage(903, "decrypt");
			return false;
		}
		
		try
		{
			str_seq = URLDecoder.decode(str_seq);
		}
		catch(Exception e)
		{
			sendErrorPage(904, "decrypt");
			Logger.warn(clientInfo, req_URI, "decrypt", "Secure-Sequence 의 URL Decode 에 실패했습니다.");
			Logger.warn(clientInfo, req_URI, "decrypt", new StringBuffer(">> Secure-Sequence : ").append(str_seq).toString());
			Logger.warn(clientInfo, req_URI, "decrypt", Util.getTraceString(e));
			return false;
		}
		
		try
		{
			// Cleared first, so a failed decrypt can never leave the previous request's sequence
			// in place.
			currentSecureSequenceStr = null;
			currentSecureSequenceStr = new String(safeDecrypt(str_seq, false));
		}
		catch (BlockDecryptException be)
		{
			sendErrorPage(904, "decrypt");
			Logger.warn(clientInfo, req_URI, "decrypt", be.getInfo());
			return false;	
		}
		
		// A decrypt that returns without an exception but yields no value still counts as a
		// failure (904).
		if (str_seq != null && currentSecureSequenceStr == null) 
		{
			Logger.warn(clientInfo, req_URI, "decrypt", "보안 시퀀스의 복호화에 실패했습니다.");
			sendErrorPage(904, "decrypt");
			return false;
		}
		
		return true;
	}
	
	/**
	 * 보안시퀀스 변조 검증 처리
	 * @return int				보안 시퀀스 검증 결과(0 : 성공, -1 : 실패)
	 * @throws IOException 		입출력(네트워크) 오류
	 */
	private int checkSecureSequence() throws IOException 
	{
		int c_seq = -1;
		int s_seq = -1;
		//보안 시퀀스가 숫자가 아니면 1초 후 복호화를 재시도함.
		try {
			// A non-numeric sequence gets one more decrypt after a one-second pause. Errors from
			// that retry are ignored, and the parse below decides the result.
			c_seq = Integer.parseInt(currentSecureSequenceStr);
		} catch(NumberFormatException ne) {
			try {
				Util.threadSleep(1000);
				//재시도
				decryptSecureSequence(crypto.getCurrentParity());
			} catch (Exception e) {}
		}
		
		try
		{
			// c_seq is still -1 only when the first parse failed, so the retried value is parsed
			// here. A second NumberFormatException ends in the 904 page below.
			if (c_seq < 0) c_seq = Integer.parseInt(currentSecureSequenceStr);
			s_seq = session.getSecureSequence();

			Logger.debug(clientInfo, req_URI, "decrypt", new StringBuffer("클라이언트의 Seq : ").append(c_seq).toString());
			Logger.debug(clientInfo, req_URI, "decrypt", new StringBuffer("서버의 Seq : ").append(s_seq).toString());
			
			// The session decides whether the client sequence is acceptable and advances its own
			// value. Any other outcome sends 904, which, per the log below, tells the client to do
			// a half handshake.
			if (session.updateSecureSequence(c_seq, clientInfo, req_URI)) return 0;
		
			if (!Logger.isDebug()) {
				Logger.error(clientInfo, req_URI, "decrypt", "클라이언트와 서버 시퀀스가 일치하지 않습니다. 오류 복구를 위해 904 오류를 출력해 Half-Handshake 를  지시합니다.");
				Logger.error(clientInfo, req_URI, "decrypt", new StringBuffer(">> 클라이언트의 Seq : ").append(c_seq).toString());
				Logger.error(clientInfo, req_URI, "decrypt", new StringBuffer(">> 서버의 Seq : ").append(s_seq).toString());
			}
			sendErrorPage(904, "seq_compare");
			return -1;
		}
		catch(NumberFormatException ne)
		{
			Logger.error(clientInfo, req_URI, "number", new StringBuffer("시큐어 시퀀스를 숫자로 변환도중 오류가 발생했습니다.(복호화된 Sequence : ").append(currentSecureSequenceStr).append(") 상세 오류 : ").append(Util.getTraceString(ne)).toString());
			sendErrorPage(904, "seq_compare");
			return -1;
		}
	}
	
	/**
	 * 보안 Ping 요청에 대한 응답 수행(암호화 수행)
	 * @param msg				보안 Ping 요청에 대한 응답 메시지
	 * @throws IOException 		입출력(네트워크) 오류
	 */
	private void sendSecurePing(byte[] msg) throws IOException
	{
		setSecureHeader();
		response.setContentType("text/html;charset=euc-kr");
		
		Logger.debug(clientInfo, req_URI, "ping", new StringBuffer("Ping 요청에 대한 응답을 수행합니다. Msg : ").append(new String(msg)).toString());

		//Pluggable Product 적용시 처리 수행(결과값은 무시함.)
		boolean ppFlag = true;
		if (EnvSetup.isExistSecurePlugin) {
			Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 execute 메소드를 수행합니다.");
			ppFlag = PluggableProductsEngine.execute(request, response, true);
			Logger.notice(clientInfo, req_URI, "plugin", new StringBuffer("Pluggable Products 의 execute 메소드를 종료합니다. 필터 진행 여부 : ").append(ppFlag).toString());
		}

		// Source-Content-Size is set only when there is a message. It is the length before plugin
		// encoding.
		if (msg != null) {
			//보안 플러그인 SecurePlugin 이 설정이 되어 있는 경우 responseBodyEncode 를 수행함.
			response.setHeader("Source-Content-Size", Integer.toString(msg.length));
			if (EnvSetup.isExistSecurePlugin) {
				Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 responseBodyEncode 메소드를 수행합니다.");
				msg = PluggableProductsEngine.responseBodyEncode(request, response, msg, true);
				Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 responseBodyEncode 메소드를 종료합니다.");			
			}
			
		}

		// Encryption happens before the cluster update, and the flush comes after it.
		String encMsg = safeEncrypt(msg);

		//Session Clusterring 설정에 따른 반영 수행
		if (EnvSetup.SecureSessionClusterMode > 0) {
			Logger.notice(clientInfo, req_URI, "filter", "세션 클러스트터에 변경된 보안 세션을 반영합니다.");
			SecureSessionPool.applySessionCluster(request, response, session);
		}
		responseEncFlush(encMsg);
	}
	
	/**
	 * WAS 에 저장되어 있는 Session 을 클리어 합니다.
	 * @param wasSession 		WAS 에 저장되어 있는 Session
	 */
	private void clearWASSession(HttpSession wasSession) {
		if (wasSession != null) {
			Enumeration s_names = wasSession.getAttributeNames();
			if (s_names != null) {
				while (s_names.hasMoreElements()) {
					// Removing attributes while enumerating may fail. Any failure invalidates the
					// whole WAS session instead and stops the loop.
					try {
						String s_name = (String)s_names.nextElement();
						wasSession.removeAttribute(s_name);
					} catch(Exception ex) {
						try {
							wasSession.invalidate();
							break;
						} catch (Exception iex) {}
						break;
					}
				}
			}
		}
	}

	/**
	 * 암호화 및 복호화를 수행하기 위한 세션키를 설정합니다.
	 * @param parity 암호화 및 복호화를 수행 할 보안 Parity
	 */
	private void makeSessionKey(int parity) {
		crypto.makeSessionKey(parity);
	}
	
	/**
	 * WAS 세션 정보와 클라이언트 정보를 비교하여(Master Secret 기반) 세션 정보의 무결성을 검사합니다.(Strong Policy)
	 * @param ms								Client Master Secret
	 * @param update							WAS Session 업데이트 여부
	 * @return									세션 침해 공격 발생 여부
	 * @throws IOException 						입출력(네트워크) 오류
	 */
	private boolean checkStrongWASSessionHijacking(byte[] ms, boolean update) throws IOException {
		//테스트모드에서는 세션 침해공격 방어 처리를 하지 않음.
		if (EnvSetup.BMTMode) return false;
		
		// Both checks return false in BMT mode, before the WAS session is touched.
		HttpSession wasSession = request.getSession(true);
		byte[] was_ms = null;
		boolean attack = false;

		if(wasSession != null) {
			was_ms = (byte[])wasSession.getAttribute("_shttp_master_secret_");
			// The first checked request stores the master secret in the WAS session. A stored
			// empty array never triggers a mismatch.
			if(was_ms == null && update) {
				wasSession.setAttribute("_shttp_master_secret_",ms);
			}else if(was_ms != null && was_ms.length > 0) {
				// Secrets of different lengths count as a hijack. Equal lengths are compared byte
				// by byte.
				if(was_ms.length == ms.length) {
					for(int i=0; i<ms.length; i++) {
						if(was_ms[i] != ms[i]) {
							attack = true;
							break;
						}
					}
				}else {
					attack = true;
				}
			}
		}
		
		if(attack) {
			// Empty arrays are substituted only so the length log lines below have something to
			// print.
			if(ms==null) ms = new byte[0];
			if(was_ms==null) was_ms = new byte[0];
			Logger.fatal(clientInfo, req_URI, "access5", "WAS Session Hijacking 공격이 일어났습니다. 세션을 초기화 해 거래를 허용하지 않도록 합니다.");
			Logger.fatal(clientInfo, req_URI, "access5", new StringBuffer(">> WAS Session ID : ").append(wasSession.getId()).toString());
			Logger.fatal(clientInfo, req_URI, "access5", new StringBuffer(">> WAS Session Createtion Time : ").append(new Timestamp(wasSession.getCreationTime()).toString()).toString());
			Logger.fatal(clientInfo, req_URI, "access5", new StringBuffer(">> WAS MS length  : ").append(was_ms.length).toString());
			Logger.fatal(clientInfo, req_URI, "access5", new StringBuffer(">> REAL MS length : ").append(ms.length).toString());
			
			//WAS Session 정보 삭제
			clearWASSession(wasSession);

			//SFilter 의 Server Session 정보를 삭제
			session.clear();	
			
			//세션 하이재킹 오류를 전달함.
			sendErrorPage(910, "access4");
		}
		return attack;
	}

	
	/**
	 * WAS 세션 정보와 클라이언트 정보를 비교하여(Token 기반) 세션 정보의 무결성을 검사합니다.(Light Policy)
	 * @param token								클라이언트 토큰(시스템 정보)
	 * @param update							WAS Session 업데이트 여부
	 * @return									세션 침해 공격 발생 여부
	 * @throws IOException 						입출력(네트워크) 오류
	 */
	private boolean checkLightWASSessionHijacking(String token, boolean update) throws IOException {
		//테스트 모드에서는 세션 침해공격 방어 처리를 하지 않음.
		if (EnvSetup.BMTMode) return false;
		
		// getSession(true) creates a WAS session when there is none, so the first request stores
		// its token.
		HttpSession wasSession = request.getSession(true);
		String was_token = null;

		if(Logger.isDebug()) {
			Logger.debug(clientInfo, req_URI, "token", new StringBuffer("token: ").append(token).toString());
		}
		
		if(wasSession != null) {
			was_token = (String)wasSession.getAttribute("_shttp_client_identity_token_");
			
			// The first request of a WAS session stores the token. Only later requests are
			// compared against it.
			if(was_token == null && update) {
				wasSession.setAttribute("_shttp_client_identity_token_",token);
			} else if(was_token != null && was_token.length() > 0) {
				String[] was_tmp = was_token.split(",");
				String[] token_tmp = token.split(",");
				
				if(Logger.isDebug()) {
					Logger.debug(clientInfo, req_URI, "token", new StringBuffer("was_token: ").append(was_token).toString());
					Logger.debug(clientInfo, req_URI, "token", new StringBuffer("client_token: ").append(token).toString());
				}
				
				//req_policy/ms_share/req_env 요청은 검사하지 않고 통과시킴.
				if(EnvSetup.isProtocolURL("/shttp/handshake/cert/req_policy", req_URI) || EnvSetup.isProtocolURL("/shttp/handshake/ms_share", req_URI) || EnvSetup.isProtocolURL("/shttp/handshake/req_env", req_URI)) {
					Logger.debug(clientInfo, req_URI, "info", "req_policy/ms_share/req_env checkLightWASSessionHijacking pass ");
					return false;
				}
				
				//was token 안에 client token 항목이 1개라도 존재하면 정상으로 판단
				for(int i=0; i<was_tmp.length; i++) {
					for(int j=0; j<token_tmp.length; j++ ) {
						if(was_tmp[i].equals(token_tmp[j])) {
							return false;
						}
					}
				}
				
				Logger.fatal(clientInfo, req_URI, "access5", "WAS Session Hijacking 공격이 일어났습니다. 세션을 초기화 해 거래를 허용하지 않도록 합니다.");
				Logger.fatal(clientInfo, req_URI, "access5", new StringBuffer(">> WAS Session ID : ").append(wasSession.getId()).toString());
				Logger.fatal(clientInfo, req_URI, "access5", new StringBuffer(">> WAS Session Createtion Time : ").append(new Timestamp(wasSession.getCreationTime()).toString()).toString());
				Logger.fatal(clientInfo, req_URI, "access5", new StringBuffer(">> WAS Token: ").append(was_token).toString());
				Logger.fatal(clientInfo, req_URI, "access5", new StringBuffer(">> Client Token : ").append(token).toString());
				
				//WAS Session 정보 삭제
				clearWASSession(wasSession);

				//SFilter 의 Server Session 정보를 삭제
				session.clear();
				
				//세션 하이재킹 오류를 전달함.
				sendErrorPage(910, "access5");
				
				return true;
			}
		}
		
		return false;
	}
	
	
	/**
	 * 보안을 위해 암호화된 텍스트를 서버의 암호화 알고리즘과 설정에 따라 복호화 합니다.
	 * @param encMsg			복호화 대상 텍스트
	 * @return byte[]			복호화된 바이트 배열
	 * @throws BlockDecryptException 		복호화 실패 시
	 */
	private byte[] safeDecrypt(String encMsg) throws BlockDecryptException
	{
		// The one-argument form always applies the integrity check.
		return safeDecrypt(encMsg, true);
	}

	/**
	 * 보안을 위해 암호화된 텍스트를 서버의 암호화 알고리즘과 설정에 따라 복호화 합니다.
	 * @param encMsg			복호화 대상 텍스트
	 * @param itg				Integrity 체크 여부
	 * @return byte[]			복호화된 바이트 배열
	 * @throws BlockDecryptException 		복호화 또는 Base64 디코딩 실패 시
	 */
	private byte[] safeDecrypt(String encMsg, boolean itg) throws BlockDecryptException
	{
		byte[] dec = null;
		byte[] retData = null;
		
		try
		{
			// The text is Base64. A decoding IOException becomes BlockDecryptException with a
			// short note.
			byte[] enc = Base64Util.decode(encMsg.getBytes());
			dec = safeDecrypt(enc);		
			
			// Without the integrity check, the whole decrypted buffer is returned, digest
			// included.
			if(!itg) return dec;		
			
			HttpSession wasSession = request.getSession(true);
			if(wasSession==null) return dec;
			
			Logger.debug(clientInfo, req_URI, "decrypt","세션에 저장되어 있는 IntegrityEnable : " + session.getAttribute("IntegrityEnable"));
			
			// The digest prefix is stripped only when both the session and the server have
			// integrity turned on.
			if(session.getAttribute("IntegrityEnable")==null || !EnvSetup.CheckMsgIntegrity.equals("1"))
			{
				return dec;
			}
			
			//복호화 데이터 앞부분의 해시값과 나머지 데이터의 해시값을 비교
			final int hashdatalen = getHashAlgorithmSize(EnvSetup.HashAlgorithm);
		
			byte[] pre_digest_data = new byte[hashdatalen];
			byte[] digest_data = null;
			// The decrypted buffer is a digest followed by the payload. For SHA-256, hashdatalen
			// is 32, so a 100-byte dec splits into a 32-byte digest and a 68-byte payload. dec
			// must be at least hashdatalen bytes long.
			retData = new byte[dec.length -hashdatalen ];
			
			System.arraycopy(dec, 0 , pre_digest_data , 0 , hashdatalen );
			System.arraycopy(dec, hashdatalen , retData , 0 , dec.length -hashdatalen );

			digest_data = crypto.md5Hash(retData);
			if(Arrays.equals(pre_digest_data, digest_data)) {
				Logger.debug(clientInfo, req_URI, "decrypt", "무결성 검증에 성공했습니다.");
			}else {
				Logger.error(clientInfo, req_URI, "decrypt", new StringBuffer("무결성 검증에 실패했습니다. 복호화 데이터 : ").append(Hex.dumpHex(dec)).append(" , 복호화된 해쉬값:").append(Hex.dumpHex(pre_digest_data)).append(", 원본 해쉬값:").append(Hex.dumpHex(digest_data)).toString());
				setSecureHeader();
				response.setContentType("text/html;charset=euc-kr");
				sendErrorPage(912, "decrypt");
			}
		}
		catch (IOException e)
		{
			BlockDecryptException be = new BlockDecryptException();
			be.setInfo("상세 정보 : Base64 디코딩에 실패했습니다.");
			throw be;
		}
		return retData;
	}
	
	/**
	 * 보안을 위해 암호화된 바이트 배열을 서버의 암호화 알고리즘과 설정에 따라 복호화 합니다.
	 * 복호화 실패 시 잠시 후 현재 Cipher-Parity 로 재시도하고, 다시 실패하면 반대 Cipher-Parity 로 재시도합니다.
	 * @param enc			복호화 대상 바이트 배열
	 * @return byte[]		복호화된 바이트 배열
	 * @throws BlockDecryptException 	복호화 실패 시
	 */
	private byte[] safeDecrypt(byte[] enc) throws BlockDecryptException
	{

		// Up to three attempts are made. The first is a plain decrypt. The second waits one second
		// (skipped in BMT mode) and retries with the current parity. The third retries with the
		// opposite parity. If all three fail, the exception from the second attempt is the one
		// thrown.
		byte[] dec = null;
		try
		{
			//Integrity Flag 가 있는 경우 Integrity Flag On
			if(session.getAttribute("IntegrityEnable")!=null) crypto.setIntegrityEnablc(true);
			
			dec = crypto.decrypt(enc);
		}
		catch (BlockDecryptException de)
		{
			int currentParity = crypto.getCurrentParity();
			if(!EnvSetup.BMTMode) {
				Util.threadSleep(1000);
			}
			try
			{
				dec = crypto.decrypt(enc, currentParity);
			}
			catch (BlockDecryptException dde)
			{
				//Cipher-Parity 를 반대로 바꿔 재시도
				currentParity = crypto.getCurrentParity();
				// Only the parity values 0 and 1 are swapped. Any other value is retried
				// unchanged.
				if (currentParity == 0) currentParity = 1;
				else if (currentParity == 1) currentParity = 0;
				
				Logger.notice(clientInfo, req_URI, "decrypt", "Cipher-Parity 를 수정 후 복호화 합니다.");
				Logger.notice(clientInfo, req_URI, "decrypt", new StringBuffer(">> 이전 Cipehr-Parity 와 관련된  ").append(de.getInfo()).toString());
				
				try
				{
					dec = crypto.decrypt(enc, currentParity);
				}
				catch (BlockDecryptException ddde)
				{
					//재시도까지 실패한 경우 두 번째 시도에서 발생한 BlockDecryptException 을 던짐
					throw dde;
				}
			}
		}
		return dec;
	}
	
	/**
	 * 전달할 메시지를 암호화합니다.
	 * @param msg				암호화할 메시지 텍스트
	 * @return String			암호화된 텍스트
	 */
	private String safeEncrypt(byte[] msg) {
		if(session!=null&&session.getAttribute("IntegrityEnable")!=null) 
			crypto.setIntegrityEnablc(true);
		
		return crypto.encrypt(msg);
	}

	/**
	 * SHTTPServerEngine 에서 기본적으로 설정하는 HTTP Response Message Header 를 설정합니다.
	 * Server-Time/SFilter Version/Server ID 값을 설정합니다.
	 */
	private void setSecureHeader()
	{
		//SHTTP Version Set(SHTTP Encoding)
		response.setHeader("S-HTTP-Version", "1");
		//SHTTPServer ID
		response.setHeader("S-HTTP-Server-ID", Integer.toString((shttpServerClass == null ? (shttpServerClass = classForName("com.lordara.shttp.server.SHTTPServer")) : shttpServerClass).hashCode()));
		//Timestamp header
		response.setHeader("Server-Time", CryptoUtil.getServerTime());
		//암호화된 HTTP 응답임을 표시
		response.setHeader("Content-Encoding", "securemsg");

		//헤더 정책 부분
		if(EnvSetup.EncryptedContentNoCache) {
			response.setHeader("Pragma","no-cache");
			response.setHeader("Cache-Control","no-cache,no-store,max-age=0,must-revalidate");
			response.setHeader("Expires","0"); 
		}
	}
	
	/**
	 * 암호화된 데이터를 클라이언트에게 보냅니다.
	 * @param msg				암호화된 메시지
	 * @throws IOException		네트워크 또는 입출력 오류 발생 시
	 */
	private void responseEncFlush(String msg) throws IOException
	{
		if (msg != null) {
			byte[] data = msg.getBytes();

			// Mode 0 writes bytes in the platform default charset with an exact Content-Length.
			// Any other mode writes the string through the response writer.
			if (EnvSetup.ServletResponseMode == 0) {
				response.setContentLength(data.length);
				ServletOutputStream out = null;
				try{
					out = response.getOutputStream();
					out.write(data);
					out.flush();
				} finally {
					try {
						if(out!=null) out.close(); 
					} catch(Exception e) {}
				} 
			} else { 
				PrintWriter writer = null;
				try{
					writer = response.getWriter(); 
					writer.print(msg);
					writer.flush();
				} finally {
					try {
						if(writer!=null) writer.close(); 
					} catch(Exception e) {}
				} 
			}
		}
		// Runs even when msg is null, so the status and headers set so far are always committed.
		response.flushBuffer(); 
	}
	
	
	/**
	 * Returns the digest length in bytes for the configured algorithm. For example, sha-384 gives
	 * 48. An unknown name gives 0, so no prefix is stripped.
	 */
	public int getHashAlgorithmSize(String hashalg) {
		int hashlen = 0;
		String halg = EnvSetup.getHashAlgorimCode();
		
		if(halg.equalsIgnoreCase("md5")) {
			hashlen = 16;
		}else if(halg.equalsIgnoreCase("sha1") || halg.equalsIgnoreCase("sha-1")) {
			hashlen = 20;
		}else if(halg.equalsIgnoreCase("has-160") || halg.equalsIgnoreCase("has160")) {
			hashlen = 20;
		}else if(halg.equalsIgnoreCase("sha-224") || halg.equalsIgnoreCase("sha224")) {
			hashlen = 28;
		}else if(halg.equalsIgnoreCase("sha-256") || halg.equalsIgnoreCase("sha256")) {
			hashlen = 32;
		}else if(halg.equalsIgnoreCase("sha-384") || halg.equalsIgnoreCase("sha384")) {
			hashlen = 48;
		}else if(halg.equalsIgnoreCase("sha-512") || halg.equalsIgnoreCase("sha512")) {
			hashlen = 64;
		}
		return hashlen;
	}

	/********************************************************
	//GC 수행 로그 남기기 및 Crypto 세션 닫기, 참조 정리
	********************************************************/
	protected void finalize()
	{
		//ObjectGCFlag 설정이 없는 경우 처리하지 않음
		if (!EnvSetup.ObjectGCFlag) return;
		
		// Cleanup on collection runs only with ObjectGCFlag. It closes a crypto session that was
		// left open.
		Logger.temp(clientInfo, req_URI, "gc", "@@@@ SHTTPServerEngine.class 가비지 컬렉터 수행 @@@@");
		//Crypto 세션 닫기
		if (crypto != null && !crypto.closeSession()) {
			Logger.error("", "", "crypto", "Crypto 세션 닫기에 실패했습니다.");
		}
		crypto = null;
		//Servlet Request
		request = null;
		//Servlet Response
		response = null;
		//Servlet FilterChain
		chain = null;
		//클라이언트 정보
		clientInfo = null;
		//Request URI
		req_URI = null;
		//현재 Secure Sequence
		currentSecureSequenceStr = null;
		//SHTTP Secure Cookie Wrapping 객체
		secureCookie = null;
	}

	/**
	 * Resolves the class whose Class hashCode becomes S-HTTP-Server-ID. A missing class surfaces
	 * as NoClassDefFoundError.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch(ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
