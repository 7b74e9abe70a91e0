package com.lordara.shttp.server;

import com.lordara.core.util.Base64Util;
import com.lordara.core.wrapper.util.Hex;
import com.lordara.shttp.pluspack.SecureCookieInterface;
import com.lordara.shttp.server.exception.BlockDecryptException;
import com.lordara.shttp.server.resource.SafeThreadManager;
import com.lordara.shttp.server.resource.SocketManager;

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

//************************************************************************************
//**   S-HTTP 서버 모듈
//************************************************************************************
public class SHTTPServerEngine implements Serializable
{
    /**
     * Crypto helper opened in the constructor and closed on each exit of init or in finalize. It
     * carries the master secret, the derived session key, parity, server name, port and current
     * directory, and is handed to the response wrappers and stored under _shttp_crypto_ so an
     * error-page pass can reuse it.
     */
    private CryptoUtil crypto = new CryptoUtil();
    private HttpServletRequest request = null;
    private HttpServletResponse response = null;
    private FilterChain chain = null;
    /**
     * Secure session found by Secure-SessionID in init or chosen in secureHandshaking. It stays
     * null before that, so sendErrorPage and the cluster update can receive null when an error is
     * raised early.
     */
    private SecureSession session = null;
    /**
     * Label "address:code" used in every log call and passed to the wrappers. The numeric suffix
     * tells apart concurrent requests that come from the same address.
     */
    private String clientInfo = null;
    private String req_URI = null;

    /**
     * Decrypted text of the Secure-Sequence header, filled by decryptSecureSequence.
     * checkSecureSequence parses it, and it is exposed to the servlet as the "secure-sequence"
     * entry of the extra header map. It remains null when sequence checking is off.
     */
    private String currentSecureSequenceStr = null;

    /**
     * Cookie encryption plugin built per encrypted request only when a cookie plugin class is
     * configured. Otherwise it is null, and null is what the wrappers receive.
     */
    public SecureCookieInterface secureCookie = null;

    /**
     * The casts require HTTP request and response objects; anything else throws ClassCastException
     * here. A failed crypto session opening is only logged, so the engine is still built and init
     * still runs.
     */
    public SHTTPServerEngine(ServletRequest request, ServletResponse response, FilterChain chain) 
    {
        this.request = (HttpServletRequest)request;
        this.response = (HttpServletResponse)response;
        this.chain = chain;

        if (!crypto.openSession(EnvSetup.cryptoPPInitParam))
            Logger.error("", "", "crypto", "Crypto 세션 열기에 실패했습니다.");
    }


    /**
     * Chooses one of three paths. It replays an error page when an earlier pass stored
     * _shttp_exception_. It runs full secure processing when the request is not yet wrapped and
     * carries no secure session attribute. Otherwise it forwards the request, rebuilding the query
     * string when a wrapped request's query was changed on the server side.
     */
    public void init() throws javax.servlet.ServletException, IOException 
    {
        // 반복적인 검토를 피하기 위해 생성하는 request, response
        Object a_req = request.getAttribute("_shttp_request_");
        request.getAttribute("_shttp_response_");

        req_URI = request.getRequestURI();
        // hashCode may be negative, so this value lies between -65536 and 65536. For example, a
        // hash of 131075 gives 1, because 131075 is 2 × 65537 + 1.
        int objCode = this.hashCode()%65537;
        clientInfo = new StringBuffer(String.valueOf(request.getRemoteAddr())).append(":").append(objCode).toString();

        if (EnvSetup.ClientAddrHeader != null && !EnvSetup.ClientAddrHeader.equals(""))
        {
            String x_clientInfo = request.getHeader(EnvSetup.ClientAddrHeader);
            if (x_clientInfo != null && !x_clientInfo.equals(""))
                clientInfo = new StringBuffer(x_clientInfo).append(":").append(objCode).toString();
        }

        // Storing the label and URI as attributes lets the wrappers and later passes through this
        // filter log under the same identity.
        request.setAttribute("_shttp_client_info_", clientInfo);
        request.setAttribute("_shttp_req_URI_", req_URI);

        // SHTTP 에러가 발생한 경우
        if (request.getAttribute("_shttp_exception_") != null)
        {
            // Error replay path. It is reached when errorHandler, in rethrow mode, stored the
            // failure on this request and the request comes through init again. This instance's
            // own crypto session is closed at once because the crypto object saved by the earlier
            // pass is reused instead. That keeps the error page encrypted with the key the client
            // already holds.
            crypto.closeSession();
            Base64Util.reset();  
            HttpServletResponse e_res = response;   
            CryptoUtil shttp_crypto = (CryptoUtil)request.getAttribute("_shttp_crypto_");   
            SecureCookieInterface shttp_cookie = (SecureCookieInterface)request.getAttribute("_shttp_cookie_");  
            // crypto 객체와 cookie 객체를 현재까지 상태로 재오픈해서 Response Wrapper를 유지한다.   
            if (shttp_crypto != null)
            {
                // When the earlier pass left a crypto object, the error output is wrapped the same
                // way as normal secure output, with the encrypt flag forced to true. Without a
                // crypto object the raw response is used and the page goes out unencrypted.
                if (EnvSetup.ServletResponseWrapperUse)
                {
                    e_res = new SecureHttpServletResponseWrapper(request, response, EnvSetup.CharacterEncoding, 
                                            shttp_crypto, true, shttp_cookie, clientInfo, req_URI);
                }
                else 
                {
                    e_res = new SecureHttpServletResponse(request, response,EnvSetup.CharacterEncoding,
                                            shttp_crypto, true, shttp_cookie, clientInfo, req_URI);
                } 
                Logger.info(clientInfo, req_URI, "error", "암호화 출력을 위한 response 생성");
            }
            else
            {
                Logger.info(clientInfo, req_URI, "error", "암호화를 위한 객체 정보가 없어 일반 response 를 사용");
            }

            // The error page servlet or JSP runs through the rest of the chain with the chosen
            // response.
            Logger.notice(clientInfo, req_URI, "error", "내부 오류 페이지 수행");
            // 에러 페이지로 포워드 (서블릿 또는 JSP)
            chain.doFilter(request, e_res);

            // 전달된 서블릿 에러 페이지의 Mime Type 과 HTTP 응답 코드 설정
            String ctype = "text/html";
            // Content-Type is set on the underlying response after the page has run; with an
            // encoding of UTF-8 it becomes "text/html; charset=UTF-8".
            if (EnvSetup.CharacterEncoding != null)
                ctype = new StringBuffer(ctype).append("; charset=").append(EnvSetup.CharacterEncoding).toString();
            response.setHeader("Content-Type", ctype);
            // A dynamic wrapper that recorded no status (a negative value) is given 500, so the
            // client does not read the error page as a success.
            if (e_res instanceof DynamicResponse && ((DynamicResponse)e_res).getCurrentStatus() < 0)
                e_res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

            // Secure wrappers must encrypt their buffered output on flush; any other response is
            // flushed as is.
            if (e_res instanceof SecureResponse)
                ((SecureResponse)e_res).encryptedFlushBuffer();
            else 
                e_res.flushBuffer();

            Logger.notice(clientInfo, req_URI, "error", "내부 오류 페이지에 대한 출력 완료");
            // The earlier pass skipped closing this crypto session in its finally block because
            // the exception marker was set, so it is closed here after the error page is written.
            if (shttp_crypto != null) shttp_crypto.closeSession();
            return;
        }

        // 암호화 통신을 위한 요청인지 여부를 판단한다.
        if (req_URI != null && !req_URI.equals("")
                && a_req == null && !(request instanceof DynamicRequest) && !(response instanceof DynamicResponse) && request.getAttribute("_shttp_secure_session_") == null)
        {
            // The secure path runs at most once per request. It needs a non-empty URI, no
            // _shttp_request_ attribute, neither object already a dynamic wrapper, and no secure
            // session attribute. Forwards and includes of an already processed request therefore
            // go to the plain branch at the end of init.
            Base64Util.reset();
            try
            {
                // Encryption is on by default. An excepted client address, allHTTPMode, or an
                // excepted URL prefix switches it off.
                boolean beEncrypt = true;

                // 예외 IP 리스트 확인
                if (EnvSetup.ExceptedSHTTPClientAddrList != null)
                {
                    // Compares the exact text of getRemoteAddr, so a configured proxy header does
                    // not affect this list.
                    for (int i=0;i < EnvSetup.ExceptedSHTTPClientAddrList.length;i++)
                    {
                        if (EnvSetup.ExceptedSHTTPClientAddrList[i].equals(request.getRemoteAddr()))
                        {    
                            Logger.info(clientInfo,req_URI,"client", "해당 IP에 대해서 일반 HTTP 모드를 수행합니다.");
                            beEncrypt = false;
                        }
                    }
                }

                // allHTTPMode overrides the URL list. The list matches prefixes, so an entry
                // "/static/" exempts "/static/img/a.png".
                if (EnvSetup.allHTTPMode)
                    beEncrypt = false;
                else if (EnvSetup.ExceptedURLFilters != null)     
                {    
                    for (int i=0;i < EnvSetup.ExceptedURLFilters.length;i++)
                    {    
                        if (req_URI.startsWith(EnvSetup.ExceptedURLFilters[i]))
                        {
                            beEncrypt = false;
                            break;    
                        }    
                    }
                }

                // Non-encrypted handling: with a general plugin present the request goes through
                // doDynamicHTTP and its plain wrappers; otherwise it is forwarded untouched.
                if (!beEncrypt)
                {
                    if (EnvSetup.isExistGeneralPlugin) // 일반 암호화를 위한 일반 HTTP 모드 수행
                    {
                        Logger.notice(clientInfo, req_URI, "process", "SFilter Dynamic HTTP 사용(ExceptedURL)");
                        doDynamicHTTP();
                    }
                    else // 자체 HTTP 모드 수행 (S-HTTP 모듈을 무시한다.)
                    {
                        Logger.notice(clientInfo, req_URI, "process", "자체 HTTP 사용(ExceptedURL)");
                        chain.doFilter(request, response);
                    }
                    return;
                }
                else 
                {
                    // 시큐어 핸드쉐이킹을 위한 키 요청인지 여부를 판단한다.
                    if (EnvSetup.isProtocolURL("/shttp/handshake/req_env", req_URI)) // 키 전송 요청
                    {
                        // Handshake step one returns the server cipher spec. Step two, below,
                        // receives the master secret. Neither step forwards to the application.
                        sendServerCipherSpec();  
                        return;  
                    }
                    else if (EnvSetup.isProtocolURL("/shttp/handshake/ms_share", req_URI)) // Private Key 를 이용한 대칭 키(MS) 공유
                    {
                        secureHandshaking();
                        return;
                    }

                    // 페이지가 암호화 통신이 필요한 페이지인지 판단 
                    boolean encryptFlag = EnvSetup.isEncryptPage(req_URI); 
                    // A page that does not need encryption falls back to plain handling unless
                    // RequestEncryptMode is "0". In that mode decryption still runs, and
                    // encryptFlag=false is later handed to the response wrapper.
                    if (!encryptFlag && !EnvSetup.RequestEncryptMode.equals("0"))
                    {
                        // 비 암호화 통신으로 판단되어 일반 HTTP 모드 수행
                        if (EnvSetup.isExistGeneralPlugin) // 일반 암호화를 위한 일반 HTTP 모드 수행
                        {
                            Logger.notice(clientInfo, req_URI, "process", "SFilter Dynamic HTTP 사용(ExceptedURL)");
                            doDynamicHTTP();
                        }   
                        else // 자체 HTTP 모드 수행 (S-HTTP 모듈을 무시한다.)
                        {
                            Logger.notice(clientInfo, req_URI, "process", "자체 HTTP 사용(ExceptedURL)");
                            chain.doFilter(request, response);
                        }   
                        return;
                    }
    
                    // 세션 관련 정보를 얻는다.     
                    String sessionID = request.getHeader("Secure-SessionID");
                    
                    if (sessionID == null)
                    {
                        // A missing Secure-SessionID is answered with the configured install
                        // status code. sendErrorPage maps that code to the 900 message and, for
                        // 201 or 3xx, adds a redirect to the client install page.
                        sendErrorPage(EnvSetup.InstallStatusCode, "access1");
                        return;
                    }
    
                    String tmp = request.getHeader("Cipher-Parity");
                    // -1 stands for an absent Cipher-Parity header. A non-numeric value makes
                    // parseInt throw, and the broad catch at the end of init hands that to
                    // errorHandler.
                    int parity = -1;
                    if (tmp != null)
                        parity = Integer.parseInt(tmp);
    
                    Logger.notice(clientInfo, req_URI, "decrypt", new StringBuffer("암호화된 HTTP 요청이 들어왔습니다.(Secure-SessionID : ").append(sessionID).append(", Cipher-Parity : ").append(tmp).append(")").toString()); 
                    
                    // An unknown session ID is rejected with 900, except in BMT mode, where a
                    // fresh session is generated for this client.
                    session = SecureSessionPool.getSession(request, response, sessionID);
                    if(session == null) 
                    {
                        if (!EnvSetup.BMTMode) 
                        {
                            sendErrorPage(900, "access2");
                            return;
                        }
                        else
                            session = SecureSessionPool.generateSession(clientInfo); 
                    }
                     
                    byte[] ms = null;
                    
                    try
                    {
                        // getAttribute may throw IllegalStateException on an unusable session.
                        // That is swallowed and leaves ms null, which leads to the access3 error
                        // below.
                        ms = (byte[])session.getAttribute("_shttp_master_secret_"); 
                    }
                    catch (IllegalStateException e)
                    {}
                    
                    // In BMT mode a fixed configured master secret replaces whatever the session
                    // holds.
                    if(EnvSetup.BMTMode) // 테스트를 위한 MS 값을 강제로 지정한다.
                        ms = EnvSetup.BMT_MS;
                    else if(ms == null && !EnvSetup.BMTMode)
                    {
                        // A session that exists but has no master secret is emptied before the 900
                        // reply, so the client has to run the handshake again.
                        session.clear(); // 이상 세션은 즉시 삭제
                        sendErrorPage(900, "access3");
                        return;
                    }
                    
                    session.addRequestCount();
                    
                    // 최초 QueryString 값을 기억한다.
                    String firstQueryString = request.getQueryString();
                    // The query string as received is stored so that a nested pass through the
                    // plain branch can detect a query string later changed on the server side.
                    request.setAttribute("_shttp_first_query_string_", firstQueryString);

                    // Referer 값을 기억한다. 
                    session.setAttribute("_shttp_last_referer_uri_", session.getAttribute("_shttp_last_access_uri_"));
                    session.setAttribute("_shttp_last_access_uri_", req_URI);
    
                    // MS 값으로 세션 키를 생성한다.
                    crypto.setMasterSecret(ms);
                    makeSessionKey(parity);
                    
                    // bmtMode is applied after key derivation and before any decryption of
                    // sequence, headers or data.
                    crypto.bmtMode = EnvSetup.BMTMode;
                    // Sequence checking runs only when configured as "1". A false result from
                    // decryptSecureSequence or -1 from checkSecureSequence means an error page has
                    // already been sent, so init just returns. A result of 1 flips the parity
                    // between 0 and 1 and logs it.
                    if (EnvSetup.CheckSecureSequence.equals("1")) // SecureSequence 값을 확인 
                    {
                        if (!decryptSecureSequence(parity)) return;
                        
                        int sResult = checkSecureSequence();
                        if (sResult == 1) // Cipher-Parity 값을 뒤집는다.
                        {
                            if (parity == 0) parity = 1;
                            else if (parity == 1) parity = 0;
                            Logger.notice(clientInfo, req_URI, "decrypt", new StringBuffer("정정된 Cipher-Parity : ").append(parity).toString());

                        }
                        else if (sResult == -1) return;
                    }
    
                    // Collects decrypted client-info headers for the request wrapper, keyed in
                    // lower case with the first ten characters of the header name removed. For
                    // example, a configured name of ten prefix characters followed by "Referer"
                    // becomes "referer". A name shorter than ten characters throws there and is
                    // caught and logged by the general catch below.
                    HashMap etcHeader = new HashMap();
                    Logger.info(clientInfo, req_URI, "client","클라이언트 고유 정보를 복호화 합니다.");
                    
                    for (int i=0;i<EnvSetup.ClientInfoHeaders.length;i++)
                    {
                        String headerName = EnvSetup.ClientInfoHeaders[i];  
                        String encValue = request.getHeader(headerName);

                        // Absent or empty headers are skipped, so the map only holds values the
                        // client actually sent.
                        if (encValue == null || encValue.length() <= 0)
                            continue;

                        try
                        {
                            // Each value is URL-decoded and then Base64-decoded and decrypted by
                            // safeDecrypt. A failure is logged together with the raw value and
                            // drops only that header; the request carries on.
                            encValue = URLDecoder.decode(encValue);
                            byte[] decValue = safeDecrypt(encValue);
                            if (decValue != null)
                            {
                                // The decrypted bytes are turned into text with the configured
                                // character encoding before being logged and stored.
                                String decStr = Util.encodeStr(decValue, EnvSetup.CharacterEncoding);
                                headerName = headerName.substring(10);
                                Logger.info(clientInfo, req_URI, "client", new StringBuffer(">> ").append(headerName).append(" : ").append(decStr).toString());
                                etcHeader.put(headerName.toLowerCase(), decStr);
                            }
                        }
                        catch(BlockDecryptException ex)
                        {
                            Logger.warn(clientInfo, req_URI, "decrypt", new StringBuffer(">> ").append(headerName).append(" 복호화 실패(905)").toString());
                            Logger.warn(clientInfo, req_URI, "decrypt", new StringBuffer(">> ").append(headerName).append(" : ").append(encValue).toString());
                            Logger.warn(clientInfo, req_URI, "decrypt", ex.getInfo());
                        }
                        catch(Exception ex)
                        {
                            Logger.warn(clientInfo, req_URI, "decrypt", new StringBuffer(">> ").append(headerName).append(" 복호화 실패").toString());
                            Logger.warn(clientInfo, req_URI, "decrypt", new StringBuffer(">> ").append(headerName).append(" : ").append(encValue).toString());
                            Logger.warn(clientInfo, req_URI, "decrypt", Util.getTraceString(ex));
                        }    
                    } 
                    // Added even when null, which happens when sequence checking is disabled.
                    etcHeader.put("secure-sequence", currentSecureSequenceStr);

                    // Mode "1" compares the master secret with a copy kept in the container
                    // session. Mode "2" compares a token built from client identifiers. A true
                    // result means the attack response has already been sent.
                    if (EnvSetup.CheckWASSessionHijacking != null && EnvSetup.CheckWASSessionHijacking.length() > 0)
                    {
                        if (EnvSetup.CheckWASSessionHijacking.equals("1"))
                        {
                            if (checkStrongWASSessionHijacking(ms, true)) return;    
                        }
                        else if (EnvSetup.CheckWASSessionHijacking.equals("2"))
                        {
                            String client_mac_address_info = (String)etcHeader.get("client-mac-address-info");
                            String client_ip_address_info = (String)etcHeader.get("client-ip-address-info");
                            String client_logical_hdd_serial_info = (String)etcHeader.get("client-logical-hdd-serial-info");
                            String client_remote_address = request.getRemoteAddr();

                            if (Logger.isDebug())
                            {
                                Logger.debug(clientInfo, req_URI, "token", new StringBuffer("client-mac-address-info: ").append(client_mac_address_info).toString());
                                Logger.debug(clientInfo, req_URI, "token", new StringBuffer("client-ip-address-info: ").append(client_ip_address_info).toString());
                                Logger.debug(clientInfo, req_URI, "token", new StringBuffer("client-logical-hdd-serial-info: ").append(client_logical_hdd_serial_info).toString());
                                Logger.debug(clientInfo, req_URI, "token", new StringBuffer("request.getRemoteAddr: ").append(client_remote_address).toString());
                            }

                            StringBuffer sb = new StringBuffer();
                            if (client_mac_address_info != null) sb.append(client_mac_address_info).append(",");
                            if (client_ip_address_info != null) sb.append(client_ip_address_info).append(",");
                            if (client_logical_hdd_serial_info != null) sb.append(client_logical_hdd_serial_info).append(",");
                            if (client_remote_address != null) sb.append(client_remote_address);
                            if (checkLightWASSessionHijacking(sb.toString(), true)) return;
                        }
                    }
                    
                    // referer 값이 있으면 session 값을 업데이트한다.
                    String referer = (String)etcHeader.get("referer");
                    // A decrypted referer from the client takes precedence over the URI-based
                    // referer set earlier.
                    if (referer != null)
                        session.setAttribute("_shttp_last_referer_uri_", referer);

                    // Marks the request so that nested passes through this filter skip the secure
                    // path and go to the plain branch.
                    request.setAttribute("_shttp_secure_session_", session); // 하위 서블릿들에게 세션을 전달함

                    // 별도의 공개 쿠키 처리 암호화 객체가 있는지 검출한다.
                    // 검출되면 쿠키 암호화 객체를 생성한다.
                    if (EnvSetup.cookiePPLoadFlag) 
                    {
                        // A new cookie plugin instance is created for every request. Reflection
                        // failures reach errorHandler through the broad catch.
                        secureCookie = (SecureCookieInterface)EnvSetup.cookiePPClass.newInstance();
                        secureCookie.init(request, response, crypto, EnvSetup.CharacterEncoding, EnvSetup.notEncryptedCookies, EnvSetup.cookiePPInitParam);
                    }
                    else secureCookie = null;
    
                    // GetData and PostData are ordinary container parameters that carry Base64
                    // ciphertext of the real query and form data.
                    String getDataStr = request.getParameter("GetData");
                    String postDataStr = request.getParameter("PostData");

                    if (Logger.isDebug())
                    {
                        Logger.debug(clientInfo, req_URI, "decrypt", new StringBuffer("암호화 된 GetData : ").append(getDataStr).toString());
                        Logger.debug(clientInfo, req_URI, "decrypt", new StringBuffer("암호화 된 PostData : ").append(postDataStr).toString());
                    }
    
                    // Empty strings are treated as absent, so safeDecrypt is never asked to
                    // decrypt "".
                    if (getDataStr != null && getDataStr.equals("")) getDataStr = null;
                    if (postDataStr != null && postDataStr.equals("")) postDataStr = null;
    
                    byte[] getData = null;
                    byte[] postData = null;
    
                    // A decryption failure here is not caught locally and ends in the catch blocks
                    // at the end of init.
                    if (getDataStr != null)
                        getData = safeDecrypt(getDataStr);
    
                    if (postDataStr != null)
                        postData = safeDecrypt(postDataStr);
                    
                    // Main PostData Filter 처리 
                    if (postData != null && EnvSetup.isExistSecurePlugin)
                    {
                        Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 requestBodyDecode 메소드를 수행합니다.");
                        postData = PluggableProductsEngine.requestBodyDecode(request, response, postData, request.getContentType(), true);
                        Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 requestBodyDecode 메소드를 종료합니다.");
                    }

                    // Decrypted data appears in the log only at debug level, converted with the
                    // platform default charset.
                    if (Logger.isDebug())
                    {
                        if (getData == null)
                            Logger.debug(clientInfo, req_URI, "decrypt", "복호화 된 GetData : null");
                        else 
                            Logger.debug(clientInfo, req_URI, "decrypt", new StringBuffer("복호화 된 GetData : ").append(new String(getData)).toString());

                        if (postData == null)
                            Logger.debug(clientInfo, req_URI, "decrypt", "복호화 된 PostData : null");
                        else 
                            Logger.debug(clientInfo, req_URI, "decrypt", new StringBuffer("복호화 된 PostData : ").append(new String(postData)).toString());
                    }

                    // ping pong 처리
                    if (!(EnvSetup.isProtocolURL("/shttp/ping", req_URI) 
                    || EnvSetup.isProtocolURL("/shttp/pong", req_URI) 
                    || EnvSetup.isProtocolURL("/shttp/echo", req_URI)) || getData == null)
                    {
                        // The normal flow runs unless the URI is ping, pong or echo and GetData
                        // decrypted to something; those diagnostic requests are answered by the
                        // echo branch below. The monitor URI is answered here and never reaches
                        // the application.
                        if (EnvSetup.isProtocolURL("/shttp/monitor", req_URI))
                        {
                            sendMonitorInfo(getData);
                            return;
                        }
    
                        // Crypto 작업을 위한 현재 서버의 정보 획득
                        crypto.serverName = request.getServerName();
                        // Server name and port are recorded on the crypto object together with the
                        // current directory for later use by the wrappers.
                        crypto.serverPort = request.getServerPort();
    
                        // 현재 URI 의 디렉터리 경로를 구한다.
                        String uri = req_URI;
                        // Strips any query part and keeps everything up to the last slash. For
                        // example, "/app/page.jsp?x=1" gives "/app/", and a URI without a slash
                        // gives "/".
                        if (uri != null && !uri.equals(""))
                        {
                            int pos = uri.indexOf("?");
                            if (pos >= 0) uri = uri.substring(0, pos);
                            pos = uri.lastIndexOf("/");
                            if (pos >= 0)  uri = uri.substring(0, pos+1);
                            else uri = "/";
                            crypto.currentDir = uri;
                        }
                        else
                            crypto.currentDir = "/";
    
                        // MIME Type을 통해 multipart/form-data를 결정해서 내부적으로 HTMLPush를 구현한다.
                        String ctype = request.getContentType();
    
                        String req_encode = request.getCharacterEncoding();
                        Logger.info(clientInfo, req_URI, "mime","HTTP Request 컨텐트 타입 : " + ctype + ", Locale : " + request.getLocale().toString()); 
        
                        if (req_encode != null)
                        {
                            Logger.info(clientInfo, req_URI, "mime","클라이언트 지정 Request 문자셋 : " + req_encode);
                        }
    
                        // mi stays null for every other content type, so the request wrapper then
                        // relies only on GetData and PostData.
                        SecureServletInputStream mi = null;

                        // HTMLPush 암호화(multipart/form-data) 및 application/shttp POST 처리를 지원한다.
                        if (ctype != null && ctype.indexOf("multipart/form-data") >= 0)
                        {
                            // Multipart bodies are parsed and their parts decrypted by the secure
                            // input stream before the application runs.
                            mi = new SecureServletInputStream(request, response, clientInfo, req_URI, crypto);
                            Logger.notice(clientInfo, req_URI, "mime","multipart/form-data 파싱 및 컨텐츠 복호화를 시작합니다."); 
                            mi.startParse();
                            Logger.notice(clientInfo, req_URI, "mime","multipart/form-data 파싱 및 컨텐츠 복호화를 종료했습니다."); 
                        }
                        else if (ctype != null && ctype.indexOf("application/shttp") >= 0)
                        {
                            Logger.info(clientInfo, req_URI, "mime","Request 컨텐트 타입(Source) : " + request.getHeader("Source-Content-Type")); 
                            // For application/shttp the whole body is ciphertext. An unknown
                            // (negative) length is logged and treated as 0, which produces an
                            // empty buffer.
                            int size = request.getContentLength();
    
                            if (size < 0)
                            {
                                Logger.error(clientInfo, req_URI, "mime","Request 컨텐츠의 길이(Content-Length)가 0 보다 작습니다.");
                                size = 0;    
                            }
    
                            byte[] enc = new byte[size];
                            InputStream in = request.getInputStream();
    
                            // 원하는 길이만큼 Post 데이터를 수신
                            int cnt = 0;
                            int pos = 0;
                            int errCnt = 0;
                            // Fills the buffer in a loop. Every empty or end-of-stream read counts
                            // as an error and sleeps 100 ms, and after 10 of them the loop gives
                            // up, so a stalled client holds the thread for about one second.
                            // Whatever was read is still decrypted.
                            do
                            {
                                cnt = in.read(enc, pos, enc.length-pos);
                                if (cnt <= 0)
                                {
                                    errCnt++;
                                    try { Thread.sleep(100); } catch(Exception ex) {}
                                }
                                else pos += cnt;
                            }
                            while(pos < enc.length && errCnt < 10);
    
                            Logger.notice(clientInfo, req_URI, "mime", "application/shttp 파싱 및 컨텐츠 복호화를 시작합니다. 암호화 데이터 길이 : " + enc.length); 
                            // The body is decrypted directly as binary, without the Base64 step
                            // used for parameters.
                            byte[] dec = safeDecrypt(enc);
                            Logger.notice(clientInfo, req_URI, "mime", "application/shttp 파싱 및 컨텐츠 복호화를 종료했습니다. 복호화 데이터 길이 : " + dec.length); 
    
                            // JSON Main PostData Filter 처리 
                            if (EnvSetup.isExistSecurePlugin)
                            {                           
                                Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 requestBodyDecode 메소드를 수행합니다.");
                                // The plugin result goes to postData for the request wrapper,
                                // while the input stream built next still serves the decrypted
                                // body as it was.
                                postData = PluggableProductsEngine.requestBodyDecode(request, response, dec, request.getHeader("Source-Content-Type"), true);
                                Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 requestBodyDecode 메소드를 종료합니다.");
                            }
    
                            mi = new SecureServletInputStream(dec);
                        }

                        // Request 문자셋 결정
                        if (req_encode == null || req_encode.equals("")) req_encode = EnvSetup.CharacterEncoding;
    
                        HttpServletRequest s_req;
                        if (EnvSetup.ServletRequestWrapperUse)
                        {
                            // 서블릿 컨테이너에서 사용할 확장된 Request를 생성한다.
                            s_req = new SecureHttpServletRequestWrapper(request, mi, getData, postData, req_encode, etcHeader, secureCookie);
                        }
                        else
                        {
                            s_req = new SecureHttpServletRequest(request, mi, getData, postData, req_encode, etcHeader, secureCookie);
                        }

                        HttpServletResponse s_res = null;
                        if (EnvSetup.ServletResponseWrapperUse)
                        {
                            // The response wrapper gets the secure request wrapper and the crypto
                            // object, and it encrypts output when flushed.
                            s_res = new SecureHttpServletResponseWrapper(s_req, response, EnvSetup.CharacterEncoding, crypto, encryptFlag, secureCookie, clientInfo, req_URI);
                        }
                        else 
                        {
                            s_res = new SecureHttpServletResponse(s_req, response,EnvSetup.CharacterEncoding, crypto, encryptFlag, secureCookie, clientInfo, req_URI);
                        } 
    
                        //Response Buffer Size 지정
                        if (EnvSetup.ResponseBufferSize >= 0)
                        {
                            Logger.notice(clientInfo, req_URI, "config", new StringBuffer("Response Buffer Size 를 ").append(EnvSetup.ResponseBufferSize).append(" Bytes 로 설정합니다.").toString());
                            s_res.setBufferSize(EnvSetup.ResponseBufferSize);
                        }
    
                        // These attributes mark the request as processed, which the
                        // _shttp_request_ check in init relies on. They also let errorHandler and
                        // the error replay path find the wrapped response, crypto and cookie
                        // objects.
                        s_req.setAttribute("_shttp_request_", s_req);
                        s_req.setAttribute("_shttp_response_", s_res);
                        s_req.setAttribute("_shttp_crypto_", crypto);
                        s_req.setAttribute("_shttp_cookie_", secureCookie);

                        // 플러그인 처리
                        boolean ppFlag = true;
                        if (EnvSetup.isExistSecurePlugin)
                        {
                            Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 execute 메소드를 수행합니다.");
                            // The plugin can stop the forward by returning false. The encrypted
                            // flush below still runs, so the client receives whatever the plugin
                            // wrote.
                            ppFlag = PluggableProductsEngine.execute(s_req, s_res, true);
                            Logger.notice(clientInfo, req_URI, "plugin", new StringBuffer("Pluggable Products 의 execute 메소드를 종료합니다. 필터 진행 여부 : ").append(ppFlag).toString());
                        }
    
                        if (ppFlag)
                        {
                            // 필터를 계속 하도록 한다.
                            Logger.notice(clientInfo, req_URI, "filter", "필터를 포워드 합니다.(서블릿 또는 JSP 실행을 요청합니다.)");
                            chain.doFilter(s_req, s_res);
                            Logger.notice(clientInfo, req_URI, "filter", "필터를 마쳤습니다.(서블릿 또는 JSP의 실행이 모두 종료 되었습니다.)");
                        }
    
                        // 첨부파일 다운로드 자동 지원 기능 처리
                        if (EnvSetup.AutoContentDisposition)
                        {
                            // Both response wrapper types are cast to SecureResponse here and for
                            // the final flush. A response carrying an attachment has its content
                            // type replaced.
                            if (((SecureResponse)s_res).hasAttachmentFile())
                            {
                                Logger.notice(clientInfo, req_URI, "filter", "첨부파일 다운로드를 위한 Response 이므로 Content-Type 을 application/attachment-file 으로 설정합니다.");
                                s_res.setContentType("application/attachment-file");
                            }
                        }
    
                        if (EnvSetup.SecureSessionClusterMode > 0)
                        {
                            Logger.notice(clientInfo, req_URI, "filter", "세션 클러스트터에 변경된 보안 세션을 반영합니다.");
                            // Pushes the changed secure session state to the cluster before the
                            // response is written.
                            SecureSessionPool.applySessionCluster(s_req, s_res, session);
                        }
    
                        // 리스폰스 버퍼 flush
                        Logger.notice(clientInfo, req_URI, "filter", "암호화 출력(flushBuffer)을 수행합니다.");
                        ((SecureResponse)s_res).encryptedFlushBuffer();
                        // Nothing is written after the encrypted flush; the crypto session is
                        // closed in the finally block.
                        Logger.notice(clientInfo, req_URI, "filter", "암호화 출력(flushBuffer)을 마쳤습니다.");
                    }
                    else // 방화벽 테스트를 위한 Ping + 사용자 입력 Echo 테스트
                    {
                        // 사용자 입력 폭탄 테스트
                        if (getData.length > 15 || new String(getData).equalsIgnoreCase("<script>"))
                        {
                            // Echo input longer than 15 bytes, or equal to "<script>" in any case,
                            // is refused with 900. For example, "hello" (5 bytes) is echoed back
                            // encrypted.
                            sendErrorPage(900, "");
                            return;
                        }
                        else if (new String(getData).equalsIgnoreCase("_mHandshake_"))
                        {
                            // This special echo value is answered with a meta refresh to
                            // about:blank instead of being echoed.
                            getData = "<meta http-equiv='Refresh' content='0; URL=about:blank'></meta>".getBytes();
                            Logger.debug(clientInfo, req_URI, "ping", new StringBuffer("MulitiHandShake 기능을 지원하기 위해 getData를 변환합니다. getData=").append(new String(getData)).toString());
                        }

                        sendSecurePing(getData);
                    }
                }
            }
            catch (BadPaddingException be)
            {
                // A padding failure during decryption becomes a 905 page, and the full trace is
                // logged afterwards.
                sendErrorPage(905, "decrypt");
                Logger.error(clientInfo, req_URI, "process", new StringBuffer("복호화 오류에 대한 상세 정보 : ").append(Util.getTraceString(be)).toString());
            }
            catch (Throwable e)
            {
                // SFilter 처리를 수행하지 못했을 경우의 Exception 일괄적 처리
                errorHandler(e);
            }    
            finally
            {
                // The crypto session is left open when an exception marker was set, because the
                // error replay pass reuses this object through the _shttp_crypto_ attribute and
                // closes it itself. In rethrow mode errorHandler sets the marker before throwing,
                // and this block still runs.
                if (request.getAttribute("_shttp_exception_") == null && !crypto.closeSession())
                    Logger.error("", "", "crypto", "Crypto 세션 닫기에 실패했습니다.");
            }
        }
        else // 암호화 통신이 필요 없는 페이지를 서비스하는 요청
        {
            // The crypto session opened in the constructor is not needed on this path.
            crypto.closeSession();
            // 일반 서블릿 요청을 그대로 전달한다.
            // 먼저 QueryString 이 변화하는지를 체크한 후 다른 변화가 발생했을 경우
            // 전달받은 QueryString 값을 기존 QueryString 과 합치는 작업을 수행한다.

            boolean isNeedChange = false;
            // Only a dynamic request wrapper is examined. It is unwrapped one level so the query
            // string of the inner request can be compared with the one stored at decryption time.
            if (request instanceof DynamicRequest && request instanceof javax.servlet.http.HttpServletRequestWrapper)
            {
                DynamicRequest d_req = (DynamicRequest)request;
                javax.servlet.http.HttpServletRequestWrapper w_req = (javax.servlet.http.HttpServletRequestWrapper)request;
                HttpServletRequest s_req = (HttpServletRequest)w_req.getRequest();
        
                if (s_req != null)
                {
                    String currentQuery = s_req.getQueryString();
                    if (currentQuery == null) currentQuery = "";
                    String firstQuery = (String)s_req.getAttribute("_shttp_first_query_string_");
                    if (firstQuery == null) firstQuery = "";
        
                    // A difference means code on the server side changed the query string after
                    // decryption, for example by forwarding with added parameters.
                    if (!currentQuery.equals(firstQuery)) // 서버 사이드에 의한 Querystring 변화 발생
                    {

                        Logger.notice(clientInfo, req_URI, "process", "서버 사이드에서 QueryString 에 변화가 발생하여 쿼리 스트링을 재 조립 합니다.");
                        Logger.debug(clientInfo, req_URI, "process", new StringBuffer(">> 최초 QueryString : ").append(firstQuery).toString());
                        Logger.debug(clientInfo, req_URI, "process", new StringBuffer(">> 현재 QueryString : ").append(currentQuery).toString());
    
                        String newQuery = null;
    
                        // 서버 사이드에서 변경한 Query String 합치는 작업
                        if (currentQuery.length() > 0 && firstQuery.length() > 0)
                        {
                            try
                            {
                                // The part in front of the last occurrence of the first query is
                                // taken as the new query. If the first query does not occur,
                                // lastIndexOf gives -1, substring throws, and newQuery stays null,
                                // so no change is applied. With an empty first query the whole
                                // current query is used.
                                int pos = currentQuery.lastIndexOf(firstQuery);
                                newQuery = currentQuery.substring(0, pos);
                            }
                            catch (Exception ex)
                            {
                                Logger.error(clientInfo, req_URI, "process", new StringBuffer("Query String 합치는 작업 도중 오류가 발생했습니다. 상세내용 : ").append(Util.getTraceString(ex)).toString());
                                newQuery = null;
                            }
                        }
                        else if (currentQuery.length() > 0 && firstQuery.length() == 0)
                            newQuery = currentQuery;
        
                        // 적용할 새로운 QueryString 이 있을 경우의 처리
                        String originQueryString = null;
                        if (newQuery != null)
                        {
                            // The new query is put in front of the wrapper's own query. For
                            // example, "b=2" and "c=3" become "b=2&c=3", and the parameters are
                            // parsed again so getParameter sees both.
                            originQueryString = request.getQueryString();
        
                            // 서버사이드에서 전달받은 새로운 querystring 을 getParameter() 값에 반영하는 작업을 수행한다.
                            if(originQueryString == null || originQueryString.length() == 0)
                                d_req.setQueryString(newQuery);
                            else d_req.setQueryString(new StringBuffer(newQuery).append("&").append(originQueryString).toString());
        
                            try
                            {
                                d_req.getAndPostDataParse();
                            }
                            catch (Exception ex)
                            {
                                Logger.error(clientInfo, req_URI, "process", new StringBuffer("서버 사이드로 들어온 새로운 Query String 을 적용하는 도중 오류가 발생했습니다. 상세 정보 : ").append(Util.getTraceString(ex)).toString());
                                Logger.error(clientInfo, req_URI, "process", new StringBuffer(">> QueryString : ").append(request.getQueryString()).toString());
                            }
        
                            Logger.debug(clientInfo, req_URI, "process", new StringBuffer(">> 반영된 Query String : ").append(w_req.getQueryString()).toString());
                        }

                        Logger.notice(clientInfo, req_URI, "process", "내부 서블릿(또는 JSP) 수행 ");
                        // The servlet runs with the temporarily merged parameters. Afterwards the
                        // wrapper's query string is restored and parsed again so the outer request
                        // is left as it was.
                        chain.doFilter(request, response);

                        if (originQueryString != null)
                        {
                            // 원래 querystring 으로 되돌린다.
                            d_req.setQueryString(originQueryString);

                            try 
                            { 
                                d_req.getAndPostDataParse(); 
                            } 
                            catch (Exception ex) 
                            {
                                Logger.error(clientInfo, req_URI, "process", new StringBuffer("원래 Query String 으로 되돌리는 도중 오류가 발생했습니다. 상세 정보 : ").append(Util.getTraceString(ex)).toString());
                            }
                        }
                        // Prevents the second, unconditional forward below from running the
                        // servlet again.
                        isNeedChange = true;
                    }
                }
            }

            if (!isNeedChange)
            {
                Logger.notice(clientInfo, req_URI, "process", "내부 서블릿 수행 ");
                chain.doFilter(request, response);
            }
        }
    }
    
    
    //*****************************************************************************************
    // 일반 HTTP 모드일 경우의 서비스 요청 처리 보조 함수
    //*****************************************************************************************
    private void doDynamicHTTP() throws Exception
    {
        // Plain mode. It reads the query string and body as raw bytes, lets the general plugin
        // decode and inspect them, then forwards through plain wrappers and flushes through
        // DynamicResponse.responseFlush.
        byte[] getData = null;
        byte[] postData = null;

        // Querystring 을 구한다. (암호화 되지 않는다.)
        String getDataStr = request.getQueryString();

        // 컨텐트 타입을 구한다
        String ctype = request.getContentType();

        // 클라이언트 지정 문자셋을 가져온다.
        String req_encode = request.getCharacterEncoding();

        Logger.info(clientInfo, req_URI, "mime","HTTP Request 컨텐트 타입 : " + ctype + ", Locale : " + request.getLocale().toString());

        // The query string is not URL-decoded. It is converted to bytes with the client's charset,
        // or with the platform default when none was declared.
        if (getDataStr != null && getDataStr.length() > 0) // querystring 에 데이터가 있는 경우
        {
            if (req_encode != null)
            {
                Logger.info(clientInfo, req_URI, "mime","클라이언트 지정 Request 문자셋 : " + req_encode);

                // URL Decoding은 하지 않고 지정된 문자셋으로 바이트 배열 변환만 수행한다.
                getData = request.getQueryString().getBytes(req_encode);
            }
            else 
                getData = request.getQueryString().getBytes();
        }

        // POST 데이터 처리
        int psize = request.getContentLength();
        // A length of 0 or -1 leaves postData null. The read loop stops at the first empty read,
        // so a short body leaves zero bytes at the end of the buffer.
        if (psize > 0)
        {
            postData = new byte[psize];
            ServletInputStream sin = request.getInputStream();
            
            int pos = 0;
            int size = 0;
            do
            {
                size = sin.read(postData, pos, psize - pos);
                if (size <= 0) break;
                pos += size;
            } while (pos < psize);
        }

        // 플러그인 처리
        if (postData != null && EnvSetup.isExistGeneralPlugin)
        {
            Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 requestBodyDecode 메소드를 수행합니다.");
            postData = PluggableProductsEngine.requestBodyDecode(request, response, postData, ctype, false);
            Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 requestBodyDecode 메소드를 종료합니다.");
        }

        // response 및 request Wrapper 생성
        HttpServletRequest g_req;
        // The same configuration flags as on the secure path choose between wrapper subclasses and
        // plain implementations.
        if (EnvSetup.ServletRequestWrapperUse)
            g_req = new GeneralHttpServletRequestWrapper(request, getData, postData, req_encode);
        else
            g_req = new GeneralHttpServletRequest(request, getData, postData, req_encode);

        HttpServletResponse g_res = null;
        if (EnvSetup.ServletResponseWrapperUse)
            g_res = new GeneralHttpServletResponseWrapper(g_req, response, EnvSetup.CharacterEncoding, clientInfo, req_URI);
        else 
            g_res = new GeneralHttpServletResponse(g_req, response,EnvSetup.CharacterEncoding, clientInfo, req_URI);

        // 플러그인 처리
        boolean ppFlag = true;
        // A false result skips the forward, but the buffered response is still flushed below.
        if (EnvSetup.isExistGeneralPlugin)
        {           
            Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 execute 메소드를 수행합니다.");
            ppFlag = PluggableProductsEngine.execute(g_req, g_res, false);
            Logger.notice(clientInfo, req_URI, "plugin", new StringBuffer("Pluggable Products 의 execute 메소드를 종료합니다. 필터 진행 여부 : ").append(ppFlag).toString());
        }

        // 필터를 계속 하도록 한다.
        if (ppFlag)
        {
            Logger.notice(clientInfo, req_URI, "filter", "필터를 포워드 합니다.(서블릿 또는 JSP 실행을 요청합니다.)");
            chain.doFilter(g_req, g_res);
            Logger.notice(clientInfo, req_URI, "filter", "필터를 마쳤습니다.(서블릿 또는 JSP의 실행이 모두 종료 되었습니다.)");
        }
       
        // 리스폰스 버퍼 flush
        Logger.notice(clientInfo, req_URI, "filter", "일반 페이지 출력(flushBuffer)을 수행합니다.");
        ((DynamicResponse)g_res).responseFlush();
        // The flush goes through DynamicResponse, so both general response classes are cast to
        // that type.
        Logger.notice(clientInfo, req_URI, "filter", "일반 페이지 출력(flushBuffer)을 마쳤습니다.");

    }


    //*****************************************************************************************
    // 일반 서블릿 및 JSP 처리 시의 에러 핸들러 처리
    //*****************************************************************************************
    private void errorHandler(Throwable e) throws javax.servlet.ServletException, IOException
    {
        // For a ServletException the root cause is examined, because it says what actually failed.
        // se is kept so the code can tell that a servlet or JSP failure was wrapped by the
        // container.
        ServletException se = null;

        // WAS로부터 들어온 에러를 처리
        if(e instanceof ServletException)
        {
            se = (ServletException)e;
            e = se.getRootCause();

            if(e == null) e = se;
        }

        // The lower-cased toString text is matched by substring, which also recognises protocol
        // and socket errors that are wrapped in other exception types.
        String errorTrace = Util.getTraceString(e);
        String errorStr = e.toString().toLowerCase();

        // Mode "0" answers the client at once with an error page; any other value marks the
        // request and rethrows for the container.
        if (EnvSetup.ExceptionThrowMode.equals("0")) // 즉시 오류 처리
        {
            // WAS 서버 콘솔에 메시지 출력
            e.printStackTrace();

            if (e instanceof java.net.ProtocolException || e instanceof java.net.SocketException 
                || errorStr.indexOf("protocolexception") >= 0 || errorStr.indexOf("socketexception") >= 0) 
            {
                // A broken pipe means the client disconnected, so only a short message is logged
                // instead of the full trace.
                if (errorTrace.indexOf("broken pipe") > 0 || errorTrace.indexOf("파이프 단절") > 0)
                    Logger.fatal(clientInfo, req_URI, "process", "클라이언트가 서버와의 연결을 끊어(Broken pipe) HTTP Response 를 제대로 전달하지 못했습니다.");
                else Logger.fatal(clientInfo, req_URI, "process", new StringBuffer("HTTP 통신 오류가 발생했습니다. 상세 오류 : ").append(errorTrace).toString());
            } 
            else if (errorStr.indexOf("compile") >= 0) 
                Logger.fatal(clientInfo, req_URI, "process", new StringBuffer("JSP 컴파일 도중 오류가 발생했습니다. 소스를 확인하세요. 상세 오류  : ").append(errorTrace).toString());
            else if (e instanceof OutOfMemoryError)
                Logger.fatal(clientInfo, req_URI, "process", new StringBuffer("WAS에 메모리가 부족합니다. 상세 오류 : ").append(errorTrace).toString());
    
            // JSP 또는 서블릿 처리 도중 발생 오류 검출시 Servlet Exception 처리    
            if (se != null && !(e instanceof ServletException))
            {
                // Reached only when a ServletException carried a different root cause, which is
                // treated as a page failure. If a 500 error page is configured and the stored
                // response is secure, sendError hands control to that page. Otherwise the built-in
                // encrypted 500 page is sent.
                Logger.fatal(clientInfo, req_URI, "process", new StringBuffer("페이지 처리 도중 오류가 발생했습니다.(서블릿 또는 JSP 소스를 확인하세요.) 상세 오류 : ").append(errorTrace).toString());
                // 사용자 정의 에러 페이지를 사용할 경우 
                if (EnvSetup.errorPageUrl.containsKey("500"))
                {
                    request.setAttribute("_servlet_exception_", e); // attribute에 에러를 추가하고
                    HttpServletResponse s_res = (HttpServletResponse)request.getAttribute("_shttp_response_");
                    if (s_res instanceof SecureResponse)
                        s_res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Servlet Error"); // sendError() 함수로 에러 처리를 한다.
                    else sendHttpErrorPage(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Servlet Exception", errorTrace);
                }
                else
                    sendHttpErrorPage(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Servlet Exception", errorTrace); // 일반 HTTP 500 오류처리
            }
            // SFilter 처리 중에서의 예외 처리
            else
            {
                // Any other failure is treated as an error inside the filter and answered with the
                // built-in 500 page.
                Logger.fatal(clientInfo, req_URI, "process", new StringBuffer("WAS 내부에서 알수 없는 오류가 발생 해 S-HTTP 프로토콜을 진행할 수 없습니다. 상세 오류 : : ").append(errorTrace).toString());
                sendHttpErrorPage(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unknown Exception", errorTrace); // 일반 HTTP 500 오류처리
            }
        }
        else // 예외 리스로우 모드
        {
            // The marker makes a later pass through init take the error replay path and stops the
            // finally block from closing this crypto session.
            request.setAttribute("_shttp_exception_", e); // attribute에 에러를 추가하고

            // Every branch from here on throws, so the caller's finally block is the last thing
            // that runs.
            if (e instanceof java.net.ProtocolException || e instanceof java.net.SocketException
                    || errorStr.indexOf("protocolexception") >= 0 || errorStr.indexOf("socketexception") >= 0) 
            {
                if (errorTrace.indexOf("broken pipe") > 0 || errorTrace.indexOf("파이프 단절") > 0)
                {
                    Logger.fatal(clientInfo, req_URI, "process", "클라이언트가 서버와의 연결을 끊어(Broken pipe) HTTP Response 를 제대로 전달하지 못했습니다.");
                    throw new ServletException("클라이언트가 서버와의 연결을 끊어(Broken pipe) HTTP Response 를 제대로 전달하지 못했습니다.", e);
                }
                else 
                {
                    Logger.fatal(clientInfo, req_URI, "process", new StringBuffer("HTTP 통신 오류가 발생했습니다. 상세 오류 : ").append(errorTrace).toString());            
                    throw new ServletException("HTTP 통신 오류가 발생했습니다.", e);
                }
            }    
            else if (errorStr.indexOf("compile") >= 0) 
            {
                Logger.fatal(clientInfo, req_URI, "process", new StringBuffer("JSP 컴파일 도중 오류가 발생했습니다. 소스를 확인하세요. 상세 오류  : ").append(errorTrace).toString());
                throw new ServletException("JSP 컴파일 도중 오류가 발생했습니다. 소스를 확인하세요.", e);
            }
            else if (e instanceof OutOfMemoryError)
            {
                Logger.fatal(clientInfo, req_URI, "process", new StringBuffer("WAS에 메모리가 부족합니다. 상세 오류 : ").append(errorTrace).toString());
                throw new ServletException("WAS에 메모리가 부족합니다.", e);
            }

            // JSP 또는 서블릿 처리 도중 발생 오류 검출시 Servlet Exception 처리
            if (se != null && !(e instanceof ServletException))
            {
                // Same classification as the immediate mode, except that it ends with a thrown
                // ServletException that keeps the cause.
                Logger.fatal(clientInfo, req_URI, "process", new StringBuffer("페이지 처리 도중 오류가 발생했습니다.(서블릿 또는 JSP 소스를 확인하세요.) 상세 오류 : ").append(Util.getTraceString(e)).toString());
                throw new ServletException("페이지 처리 도중 오류가 발생했습니다.(서블릿 또는 JSP 소스를 확인하세요.)", e);
            }
            // SFilter 처리 중에서의 예외 처리
            else
            {
                Logger.fatal(clientInfo, req_URI, "process", new StringBuffer("WAS 내부에서 알수 없는 오류가 발생 해 S-HTTP 프로토콜을 진행할 수 없습니다. 상세 오류 : : ").append(errorTrace).toString());
                throw new ServletException("WAS 내부에서 알수 없는 오류가 발생 해 S-HTTP 프로토콜을 진행할 수 없습니다.", e);
            }
        }
    }


    //*****************************************************************************************
    // Server Cipher Spec(공개키)을 전송하며 대칭키 생성 요청 과정 시작을 알린다. 
    //*****************************************************************************************
    private void sendServerCipherSpec() throws IOException
    {
        // The secure headers tell the client the body is a protocol message. The configured cipher
        // spec text is sent unchanged.
        setSecureHeader();
        response.setContentType("text/plain;charset=euc-kr");

        // With HandshakeCookie set to "1", a container session is created and flagged during the
        // handshake so that its session cookie reaches the client early. The flag is removed at
        // the end of secureHandshaking.
        if (EnvSetup.HandshakeCookie != null && EnvSetup.HandshakeCookie.equals("1"))
        {
            try { if (request != null) { javax.servlet.http.HttpSession wasSession = request.getSession(true); if (wasSession != null) { wasSession.setAttribute("__shttp_handshake__", new Boolean(true)); } } } catch (Exception ex) {}
        }

        Logger.notice(clientInfo, req_URI, "handshake", "보안 Handshake 를 위한 서버 인증서 정보를 클라이언트로 내려 보내 줍니다.");
        // The spec is written and flushed directly; no application code runs for this URI.
        responseEncFlush(EnvSetup.ServerCipherSpec);
    }


    //*****************************************************************************************
    // 서버 개인키를 통한 MS 값 공유 과정 처리
    //*****************************************************************************************
    private void secureHandshaking() throws IOException
    {
        // The encrypted master secret arrives as the "ms" parameter; without it the client
        // receives 901.
        String encryptedMS = request.getParameter("ms");  
        if (encryptedMS == null || encryptedMS.equals(""))
        {
            setSecureHeader();
            response.setContentType("text/html;charset=euc-kr");
            sendErrorPage(901, "handshake");
            return;
        }

        // 세션을 획득한다.
        String pre_sessionID = request.getHeader("Secure-SessionID");
        SecureSession session;
        // Without a session header a new session is created; in BMT mode a fixed test session ID
        // is tried first. With a header, the named session is used, or a new one when it is
        // unknown. A failed creation yields 999.
        if (pre_sessionID == null)
        {
            if (EnvSetup.BMTMode) // BMT 모드에서는 BMT 테스트 세션이 있는지 먼저 확인함
            { 
                session = SecureSessionPool.getSession(request, response, "SHTTP_BMT_SESSIONID");
                if (session == null)
                    session = SecureSessionPool.generateSession(clientInfo);
            }
            else 
                session = SecureSessionPool.generateSession(clientInfo);

            if (session == null)
            {
                Logger.error(clientInfo, req_URI, "handshake", "보안 세션 생성에 실패했습니다.");
                sendErrorPage(999, "unknown");
                return;
            }
        }
        else
        {
            session = SecureSessionPool.getSession(request, response, pre_sessionID);
            if (session == null)
            {
                session = SecureSessionPool.generateSession(clientInfo);
                if (session == null)
                {
                    Logger.error(clientInfo, req_URI, "handshake", "보안 세션 생성에 실패했습니다.");
                    sendErrorPage(999, "unknown");
                    return;
                }
            }
        }

        // An existing master secret selects the half handshake; otherwise the full handshake with
        // the server private key is used.
        byte[] pre_ms = (byte[])session.getAttribute("_shttp_master_secret_");
        byte[] ms = null;

        Logger.notice(clientInfo, req_URI, "handshake", "클라이언트로 부터 Handshake(키/정책 교환) 요청이 들어 왔습니다.");
        if (pre_ms != null && !EnvSetup.BMTMode) // 기존 MS 가 존재하는 경우 Half-Handshaking 을 통해 MS값을 다시 공유한다.
        {
            // 세션에 존재하는 기존 MS 를 가져와 임시 키로 사용하기 위해 MD5 Hash 값을 얻는다.
            Logger.notice(clientInfo, req_URI, "handshake", ">> 세션에 기존 MS 가 있으므로 Half Handshaking 으로 처리합니다.");
            // Half handshake: the old master secret serves as the password and its MD5 hash as the
            // IV for decrypting the Base64-decoded new secret. A null result clears the session
            // and returns 900, forcing a full handshake.
            byte[] iv = crypto.md5Hash(pre_ms);
            ms = crypto.decryptWithPassword(pre_ms, iv, Base64Util.decode(encryptedMS.getBytes())); // 복호화 키 + Initial Vector를 이용하여 M.S 를 복호화한다.
            if (ms == null)
            {
                session.clear(); // 돌발 동작이므로 모든 세션 값 제거
                setSecureHeader();
                response.setContentType("text/html;charset=euc-kr");
                sendErrorPage(900, "handshake"); 
                return;
            }
        }
        else // 신규 세션이므로 정상적인 서버 개인 키를 통해 공유된 M.S 를 복호화 한다.
        {
            Logger.notice(clientInfo, req_URI, "handshake", ">> 세션에 기존 MS 가 없으므로 Full Handshaking 으로 처리합니다.");
            //-- 서버 private key를 이용하여 MS를 복호화
            if (!crypto.isHSM() && crypto.getRsaPrivateKey() == null)
                crypto.setRsaPrivateKey((java.security.interfaces.RSAPrivateKey)EnvSetup.privateKey);

            // A secret that cannot be decrypted with the private key yields 902.
            ms = crypto.privateKeyDecrypt(encryptedMS);
            if (ms == null)
            {
                setSecureHeader();
                response.setContentType("text/html;charset=euc-kr");
                sendErrorPage(902, "handshake");
                return;
            }
        }

        // MS 정보를 세션에 부여한다.
        session.setAttribute("_shttp_master_secret_", ms);
        // The chosen session is kept in the field so the error replies and the cluster update
        // refer to it.
        this.session = session;

        // WAS Session Hijacking 처리
        if (EnvSetup.CheckWASSessionHijacking != null 
                && (EnvSetup.CheckWASSessionHijacking.equals("1") || EnvSetup.CheckWASSessionHijacking.equals("2")) && pre_ms != null)
        {
            if (EnvSetup.CheckWASSessionHijacking.equals("1"))
            {
                if (checkStrongWASSessionHijacking(ms, true)) return;
                javax.servlet.http.HttpSession wasSession = request.getSession(true);
                wasSession.setAttribute("_shttp_master_secret_", ms);    
            }
            else if (EnvSetup.CheckWASSessionHijacking.equals("2"))
            {
                javax.servlet.http.HttpSession wasSession = request.getSession(true);
                String was_token = (String)wasSession.getAttribute("_shttp_client_identity_token_");
                if (was_token == null)                    
                {
                    if (checkStrongWASSessionHijacking(ms, true)) return;
                    wasSession.setAttribute("_shttp_master_secret_", ms);
                }
            }
        }

        // 비밀 시퀀스 값 부여
        int seq = Util.random.nextInt(100000000);
        session.setSecureSequence(seq);

        Logger.info(clientInfo, req_URI, "handshake", new StringBuffer(">> 발급한 Sequence : ").append(seq).toString());

        // MS 로 sym key를 생성한다.
        crypto.setMasterSecret(ms);

        setSecureHeader();
        response.setContentType("text/plain;charset=euc-kr");

        // Any non-null HandshakeCookie setting removes the flag set when the cipher spec was sent.
        // getSession() may create a session if none exists.
        if (EnvSetup.HandshakeCookie != null)
        {
            try { if (request != null) request.getSession().removeAttribute("__shttp_handshake__"); } catch (Exception ex) {}   
        }

        // 세션 처리 값 및 sym key 생성 정보를 생성해 내려 보낸다.
        if (EnvSetup.SecureSessionClusterMode > 0)
        {
            Logger.notice(clientInfo, req_URI, "filter", ">> 세션 클러스트터에 변경된 보안 세션을 반영합니다.");
            SecureSessionPool.applySessionCluster(request, response, session);
        }

        // The reply is the public client properties followed by the sequence and the session ID.
        // For example, a sequence of 42 gives "...&SecureSequence=42&SecureSessionID=" plus the
        // URL-encoded ID.
        StringBuffer buf = new StringBuffer(EnvSetup.ClientProperties); // 공개 프로퍼티 값을 추가한다.
        buf.append("&SecureSequence=");
        buf.append(URLEncoder.encode(Integer.toString(seq)));
        buf.append("&SecureSessionID=");
        buf.append(URLEncoder.encode(session.getID()));

        // bmtMode is forced off while the reply is encrypted and restored afterwards. Locking the
        // crypto object keeps other code that synchronizes on it from seeing the temporary value.
        synchronized (crypto)
        {
            crypto.bmtMode = false;
            String msg = buf.toString();
            Logger.debug(clientInfo, req_URI, "handshake", new StringBuffer(">> 발행한 환경(정책) 정보 : ").append(msg).toString());            
            String encMsg = crypto.encrypt(msg.getBytes()); // 시퀀스 값과 세션 값 등 세션에 대한 정보를 담아 보낸다.
            responseEncFlush(encMsg);
            crypto.bmtMode = EnvSetup.BMTMode;
        }

        Logger.notice(clientInfo, req_URI, "handshake", "보안 핸드쉐이킹이 완료 되었습니다.");
    }


    //*****************************************************************************************
    // 모니터 정보를 전송한다.
    //*****************************************************************************************
    private void sendMonitorInfo(byte[] getData) throws IOException
    {
        // HTTP 결과 값 헤더 설정
        setSecureHeader();
        response.setContentType("text/html;charset=euc-kr");

        // 파라미터 조회를 위한 Wrapper 생성
        SecureHttpServletRequestWrapper s_req = new SecureHttpServletRequestWrapper(request, getData, null, new HashMap(), null);

        String pwd = s_req.getParameter("pwd");
        String cmd = s_req.getParameter("cmd");
        // cmd defaults to "client", refresh to 3 (also when it is not a number), and list=0 hides
        // the session list.
        if (cmd == null) cmd = "client";
        else cmd = cmd.toLowerCase();

        String m_refresh = s_req.getParameter("refresh");
        int refresh = 3; 
        if (m_refresh != null && !m_refresh.equals("")) 
        { 
            try { refresh = Integer.parseInt(m_refresh); } catch (Exception ex) { refresh = 3; } 
        }

        String m_list = s_req.getParameter("list");
        boolean listFlag = true; if (m_list != null && m_list.equals("0")) listFlag = false;

        // 플러그인 처리
        boolean ppFlag = true;
        // The secure plugin runs before the reply is built, as on the normal path.
        if (EnvSetup.isExistSecurePlugin)
        {
            Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 execute 메소드를 수행합니다.");
            ppFlag = PluggableProductsEngine.execute(request, response, true);
            Logger.notice(clientInfo, req_URI, "plugin", new StringBuffer("Pluggable Products 의 execute 메소드를 종료합니다. 필터 진행 여부 : ").append(ppFlag).toString());
        }

        // 모니터 정보가 될 메시지 변수
        byte[] msg = null;

        // The password must equal the configured one; a null configuration rejects every request.
        // When MonitorErrorProcess is 0, wrong passwords and unknown commands get a text reply;
        // otherwise msg stays null and the client receives 404.
        if (EnvSetup.MonitorPassword != null && EnvSetup.MonitorPassword.equals(pwd))
        {
            if (cmd.equals("client"))
                msg = SecureSessionPool.getSessionListHTML(refresh, listFlag).getBytes("euc-kr"); 
            else if (cmd.equals("socket"))
                msg = SocketManager.getSocketPoolListHTML().getBytes("euc-kr"); 
            else if (cmd.equals("thread"))
                msg = SafeThreadManager.getSafeThreadListHTML().getBytes("euc-kr"); 
            else if (cmd.equals("cert"))
                msg = CertPolicy.getCertPolicyListHMTL().getBytes("euc-kr");
            else if (cmd.equals("plugin"))
                msg = EnvSetup.getPluginListHTML().getBytes("euc-kr");
            else if (cmd.equals("properties"))
                msg = EnvSetup.getShaerdPropertiesHTML().getBytes("euc-kr");
            else if (cmd.equals("developer"))
                msg = Base64Util.decode("TWFkZSBieSBTZW9uIEpvbmcuIEtpbS4gMjAwNS0yMDA5LCBUaGUgU0ZpbHRlciBpcyBteSBzb3VsLg==".getBytes());
            else if (EnvSetup.MonitorErrorProcess == 0)
                msg = "지원하지 않는 cmd 입니다.".getBytes(); 
            else msg = null;
        }
        else if (EnvSetup.MonitorErrorProcess == 0)
            msg = "비밀번호가 틀렸습니다.".getBytes(); 
        else msg = null;

        if (msg != null)
        {
            // Source-Content-Size is the byte length before the plugin encodes the body.
            response.setHeader("Source-Content-Size", Integer.toString(msg.length));  
            // Response Body Encode 처리 (XML, JSON Filter 수행)
            if (EnvSetup.isExistSecurePlugin)
            {
                Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 responseBodyEncode 메소드를 수행합니다.");
                msg = PluggableProductsEngine.responseBodyEncode(request, response, msg, true);
                Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 responseBodyEncode 메소드를 종료합니다.");
            }
        }

        // 메시지 전송
        if(msg == null) response.sendError(HttpServletResponse.SC_NOT_FOUND);
        else 
        {
            // The monitor output is encrypted with the current session key before it is written.
            String encMsg = crypto.encrypt(msg);
            responseEncFlush(encMsg);
        }

        // 세션 수정 값 반영
        if (EnvSetup.SecureSessionClusterMode > 0)
        {
            Logger.notice(clientInfo, req_URI, "filter", "세션 클러스트터에 변경된 보안 세션을 반영합니다.");
            SecureSessionPool.applySessionCluster(request, response, session);
        }
    }


    //*****************************************************************************************
    // 별도의 에러 발생 처리 (사용자 정의 오류 처리)
    //*****************************************************************************************
    private void sendHttpErrorPage(int code, String message, String content) throws IOException
    {
        // 암호화 모드 응답을 위한 response 헤더 생성
        setSecureHeader();
        // The status is set before the body. HttpStatusHandler builds the page text, which is then
        // encoded in the configured charset (or the platform default), encrypted and flushed.
        response.setContentType("text/html;charset=euc-kr");
        response.setStatus(code);

        // 오류에 대한 상세 처리 페이지를 생성
        content  = HttpStatusHandler.getErrorPage(code, message, content);

        // 내려 보낼 정보를 실제 문자셋으로 엔코딩한다.
        byte[] rawData;
        if (EnvSetup.CharacterEncoding != null && !EnvSetup.CharacterEncoding.equals(""))
            rawData = content.getBytes(EnvSetup.CharacterEncoding);
        else rawData = content.getBytes();

        String encMsg = crypto.encrypt(rawData);
        responseEncFlush(encMsg);
    }
    /**
     * Sends a protocol status reply. The code is looked up in StatusDictionary, whose codes,
     * messages and logs arrays share indexes. The install status code is looked up as 900. Codes
     * from 510 up may be reported as 500 with the real code in S-HTTP-Status. Unknown codes get a
     * generic message.
     */
    private void sendErrorPage(int code, String keyword) throws IOException
    {
        setSecureHeader();
        response.setContentType("text/html;charset=euc-kr");

        int realCode = code;

        // For example, with an install status code of 302, the lookup uses 900 while the HTTP
        // status stays 302, and a Location header to the install page is added below.
        if(code == EnvSetup.InstallStatusCode) // 지정한 번호와 SHTTP 클라이언트 설치 및 로딩 페이지 번호가 일치할 경우 처리
            realCode = 900;

        // 세션 수정 값 반영
        if (EnvSetup.SecureSessionClusterMode > 0)
        {
            Logger.notice(clientInfo, req_URI, "filter", "세션 클러스트터에 변경된 보안 세션을 반영합니다.");
            // The cluster is updated even on errors, because callers may have cleared or changed
            // the session just before.
            SecureSessionPool.applySessionCluster(request, response, session);
        }

        for (int i=0;i < StatusDictionary.codes.length;i++)
        {
            if (StatusDictionary.codes[i] == realCode)
            {
                // Codes of 510 or more always carry an S-HTTP-Status header. For example, 904 with
                // status wrapping enabled gives HTTP 500 with S-HTTP-Status: 904; lower codes are
                // set directly.
                if (code >= 510)
                {
                    if (EnvSetup.SHTTPStatusCodeWrapping)
                        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    else response.setStatus(code);
                    response.setHeader("S-HTTP-Status", Integer.toString(code));
                }
                else response.setStatus(code);

                // The body stays empty unless it is the 900 case or error descriptions are
                // enabled.
                String finalMsg = "";

                if (realCode == 900)
                {
                    // Only the install status code triggers the redirect, and only when it is 201
                    // or in the 3xx range; the current URI is passed as the url parameter.
                    if (code == EnvSetup.InstallStatusCode)
                    {
                        // 201 또는 3xx 코드일 경우 설치 및 로딩 페이지로 이동시킨다.
                        if (code == 201 || code >= 300 && code < 400)
                            response.setHeader("Location", new StringBuffer(String.valueOf(EnvSetup.ClientInstallAndLoadingURL)).append("?url=").append(URLEncoder.encode(req_URI)).toString());
                    }
                    finalMsg = StatusDictionary.messages[i]; // 모든 내용을 출력한다.
                    Logger.notice(clientInfo, req_URI, keyword, "SFilter Notice(900) : 접속한 사용자는 SHTTP 클라이언트 모듈이 로드 되어 있지 않습니다.");
                    Logger.notice(clientInfo, req_URI, keyword, new StringBuffer(">> SHTTP 클라이언트 설치 및 로드 페이지를 내려보내줍니다.(URI : ").append(EnvSetup.ClientInstallAndLoadingURL).append(")").toString());
                    Logger.notice(clientInfo, req_URI, keyword, new StringBuffer(">> 설치 페이지의 정상 작동 보장을 위해 HTTP Status 를 (").append(code).append(") 로 변경합니다.").toString());
                }
                else 
                {
                    if (EnvSetup.SHTTPErrorDescription)
                        finalMsg = StatusDictionary.messages[i];

                    // && binds tighter than ||, so 904 with the "decrypt" keyword and every 905
                    // are logged as warnings, 910 as fatal, and the rest as errors.
                    if (realCode == 904 && keyword != null && keyword.equals("decrypt") || realCode == 905)
                        Logger.warn(clientInfo, req_URI, keyword, StatusDictionary.logs[i]);
                    else if (realCode == 910)
                        Logger.fatal(clientInfo, req_URI, keyword, StatusDictionary.logs[i]);
                    else Logger.error(clientInfo, req_URI, keyword, StatusDictionary.logs[i]);
                }

                // 메시지 전송
                responseEncFlush(finalMsg);
                return;
            }
        }

        // For a code not in the dictionary, the two-argument setStatus is tried first and the
        // single-argument form is used if it throws.
        try 
        { 
            if (code >= 510 && EnvSetup.SHTTPStatusCodeWrapping)
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "SHTTPStatus");
            else
                response.setStatus(code, "SHTTPStatus");
        }
        catch (Exception e) 
        { 
            if (code >= 510 && EnvSetup.SHTTPStatusCodeWrapping)
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); 
            else response.setStatus(code);
        }

        Logger.fatal(clientInfo, req_URI, keyword, new StringBuffer("SFilter Error(").append(code).append(") : 알 수 없는 오류 입니다.").toString());
        responseEncFlush(new StringBuffer("SFilter Error(").append(code).append(") : 알 수 없는 오류 입니다.").toString());
    }

    //*****************************************************************************************
    // Secure-Sequence 값을 복호화 한다.
    //*****************************************************************************************
    private boolean decryptSecureSequence(int parity) throws IOException, BadPaddingException
    {
        // The client's encrypted copy of the sequence issued at handshake; a missing header yields
        // 903.
        String str_seq = request.getHeader("Secure-Sequence"); // 클라이언트에서 현재 요청한 시퀀스

        if (str_seq == null)
        {
            sendErrorPage(903, "decrypt");
            return false;
        }

        // A URL-decoding or decryption failure yields 904, which the client handles by a half
        // handshake.
        try { str_seq = URLDecoder.decode(str_seq); } 
        catch (Exception e) 
        {
            sendErrorPage(904, "decrypt");
            Logger.warn(clientInfo, req_URI, "decrypt", "Secure-Sequence 의 URL Decode 에 실패했습니다.");
            Logger.warn(clientInfo, req_URI, "decrypt", new StringBuffer(">> Secure-Sequence : ").append(str_seq).toString());
            Logger.warn(clientInfo, req_URI, "decrypt", Util.getTraceString(e));
            return false;
        }

        try 
        {
            // The field is reset first so a value left from an earlier call cannot be mistaken for
            // this request's sequence.
            currentSecureSequenceStr = null;
            currentSecureSequenceStr = new String(safeDecrypt(str_seq));
        }
        catch (BlockDecryptException be)
        { 
            sendErrorPage(904, "decrypt");    
            Logger.warn(clientInfo, req_URI, "decrypt", be.getInfo());
            return false;
        }

        if (str_seq != null && currentSecureSequenceStr == null)
        {
            Logger.warn(clientInfo, req_URI, "decrypt", "보안 시퀀스의 복호화에 실패했습니다.");
            sendErrorPage(904, "decrypt");
            return false;            
        }

        // true means currentSecureSequenceStr now holds decrypted text; false means an error page
        // has already been sent.
        return true;
    }


    //*****************************************************************************************
    // Secure Sequence 값을 검증한다.
    //*****************************************************************************************
    private int checkSecureSequence() throws IOException 
    {
        // -1 marks a value not parsed yet.
        int c_seq = -1; 
        int s_seq = -1; 

        // If the decrypted text is not a number, the code waits one second and decrypts the header
        // again with the crypto object's current parity. The second parse below then either
        // succeeds or ends in 904.
        try { c_seq = Integer.parseInt(currentSecureSequenceStr); }
        catch(NumberFormatException ne) 
        { 
            try
            {
                Util.threadSleep(1000);
                decryptSecureSequence(crypto.getCurrentParity());
            }
            catch(Exception e)
            {}
        }

        try 
        {
            if(c_seq < 0) c_seq = Integer.parseInt(currentSecureSequenceStr); // 실패시 다시 획득 

            // 세션에서 시퀀스를 얻어온다.
            s_seq = session.getSecureSequence();
            Logger.debug(clientInfo, req_URI, "decrypt", new StringBuffer("클라이언트의 Seq : ").append(c_seq).toString());
            Logger.debug(clientInfo, req_URI, "decrypt", new StringBuffer("서버의 Seq : ").append(s_seq).toString());

            // updateSecureSequence decides whether the client value is accepted and advances the
            // stored sequence; acceptance returns 0.
            if (session.updateSecureSequence(c_seq, clientInfo, req_URI)) // 시퀀스 값 업데이트를 수행
                return 0;
            else
            {
                // The details go to the error log only when debug is off, since debug mode has
                // already logged both values.
                if (!Logger.isDebug())
                {
                    Logger.error(clientInfo, req_URI, "decrypt", "클라이언트와 서버 시퀀스가 일치하지 않습니다. 오류 복구를 위해 904 오류를 출력해 Half-Handshake 를  지시합니다.");
                    Logger.error(clientInfo, req_URI, "decrypt", new StringBuffer(">> 클라이언트의 Seq : ").append(c_seq).toString());
                    Logger.error(clientInfo, req_URI, "decrypt", new StringBuffer(">> 서버의 Seq : ").append(s_seq).toString());
                }
                sendErrorPage(904, "seq_compare"); // 클라이언트가 요청한 시퀀스 값이 세션 값과 다를 경우 오류 처리  
                return -1;
            }
        } 
        catch(NumberFormatException ne)
        {
            Logger.error(clientInfo, req_URI, "number", new StringBuffer("시큐어 시퀀스를 숫자로 변환도중 오류가 발생했습니다.(복호화된 Sequence : ").append(currentSecureSequenceStr).append(") 상세 오류 : ").append(Util.getTraceString(ne)).toString());
            sendErrorPage(904, "seq_compare"); // 시퀀스 값을 숫자로 변환할 수 없을 경우 오류 처리  
            return -1;
        }
    }


    //*****************************************************************************************
    // 보안 Ping 정보 및 복호화된 클라이언트 정보를 전송한다.
    //*****************************************************************************************
    private void sendSecurePing(byte[] msg) throws IOException
    {
        // HTTP 결과 값 헤더 설정
        setSecureHeader();
        // The answer to ping, pong and echo is the decrypted GetData itself, encrypted again after
        // the plugin has run.
        response.setContentType("text/html;charset=euc-kr");

        Logger.debug(clientInfo, req_URI, "ping", new StringBuffer("Ping 요청에 대한 응답을 수행합니다. Msg : ").append(new String(msg)).toString());

        // 플러그인 처리
        boolean ppFlag = true;
        if (EnvSetup.isExistSecurePlugin)
        {
            Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 execute 메소드를 수행합니다.");
            ppFlag = PluggableProductsEngine.execute(request, response, true);
            Logger.notice(clientInfo, req_URI, "plugin", new StringBuffer("Pluggable Products 의 execute 메소드를 종료합니다. 필터 진행 여부 : ").append(ppFlag).toString());
        }

        if (msg != null)
        {
            // Source-Content-Size is the length before the plugin encodes the body.
            response.setHeader("Source-Content-Size", Integer.toString(msg.length));
            // Response Body Encode 처리 (XML, JSON Filter 수행)
            if (EnvSetup.isExistSecurePlugin)
            {
                Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 responseBodyEncode 메소드를 수행합니다.");
                msg = PluggableProductsEngine.responseBodyEncode(request, response, msg, true);
                Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 responseBodyEncode 메소드를 종료합니다.");
            }
        }

        // Encryption happens before the cluster update, and the encrypted text is written last.
        String encMsg = crypto.encrypt(msg);

        // 세션 수정 값 반영
        if (EnvSetup.SecureSessionClusterMode > 0)
        {
            Logger.notice(clientInfo, req_URI, "filter", "세션 클러스트터에 변경된 보안 세션을 반영합니다.");
            SecureSessionPool.applySessionCluster(request, response, session);
        }

        // 메시지 전송
        responseEncFlush(encMsg);
    }


    //*****************************************************************************************
    // WAS Session 비우기 
    //*****************************************************************************************
    private void clearWASSession(javax.servlet.http.HttpSession wasSession)
    {
        // Removes every attribute by name. If any step throws, the session is invalidated instead
        // and the loop stops.
        if (wasSession != null)    
        {
            Enumeration s_names = wasSession.getAttributeNames();
            if (s_names != null)
            {
                while (s_names.hasMoreElements())
                {
                    try
                    {
                        String s_name = (String)s_names.nextElement();
                        wasSession.removeAttribute(s_name);
                    }
                    catch (Exception ex)
                    {
                        try { wasSession.invalidate(); } catch (Exception e) {}
                        return;
                    }
                }
            }
        }
    }


    //*****************************************************************************************
    // 대칭 암호화를 위한 키를 생성하기 위한 모듈
    //*****************************************************************************************
    private void makeSessionKey(int parity)
    {
        // Delegates to the crypto object, which combines the stored master secret with the given
        // parity.
        crypto.makeSessionKey(parity);
    }


    //*****************************************************************************************
    // WAS Session Hijacking 강력한 방어 (WAS 세션의 MS 값과 비교)
    //*****************************************************************************************
    private boolean checkStrongWASSessionHijacking(byte[] ms, boolean update) throws IOException
    {
        // BMT mode always reports no attack, since its master secret is fixed.
        if(EnvSetup.BMTMode) return false;

        // getSession(true) creates a container session when none exists, so the first call simply
        // stores a copy of the secret.
        javax.servlet.http.HttpSession wasSession = request.getSession(true);
        byte[] was_ms = null;
        boolean attack = false;

        if (wasSession != null) // WAS 세션이 사용 가능한 경우
        {
            // A stored copy is compared byte by byte, and a length difference also counts as an
            // attack. For example, two 16-byte secrets that differ in one byte are an attack. An
            // empty stored copy is not compared.
            was_ms = (byte[])wasSession.getAttribute("_shttp_master_secret_");
            if (was_ms == null && update)
                wasSession.setAttribute("_shttp_master_secret_", ms); // WAS 세션에 MS를 복제
            else if (was_ms != null && was_ms.length > 0)
            {
                if (was_ms.length == ms.length)
                {
                    for (int i=0;i < ms.length;i++)
                    {
                        if (was_ms[i] != ms[i])
                        {
                            attack = true;
                            break;
                        }
                    }
                }
                else attack = true;
            }
        }

        // WAS Session 하이재킹 공격 처리
        if (attack)
        {
            // Null arrays are swapped for empty ones only so the lengths can be logged.
            if (ms == null) ms = new byte[0];
            if (was_ms == null) was_ms = new byte[0];

            Logger.fatal(clientInfo, req_URI, "access5", "WAS Session Hijacking 공격이 일어났습니다. 세션을 초기화 해 거래를 허용하지 않도록 합니다.");
            Logger.fatal(clientInfo, req_URI, "access5", new StringBuffer(">> WAS Session ID : ").append(wasSession.getId()).toString());
            Logger.fatal(clientInfo, req_URI, "access5", new StringBuffer(">> WAS Session Createtion Time : ").append(new java.sql.Timestamp(wasSession.getCreationTime()).toString()).toString());
            Logger.fatal(clientInfo, req_URI, "access5", new StringBuffer(">> WAS MS length  : ").append(was_ms.length).toString());
            Logger.fatal(clientInfo, req_URI, "access5", new StringBuffer(">> REAL MS length : ").append(ms.length).toString());  

            // Both the container session and the secure session are emptied before the 910 reply,
            // so the client must reconnect and do a full handshake.
            clearWASSession(wasSession); // WAS 세션 정보를 삭제한다.

            // * 발견 시 암호화 통신을 강제 종료 하기 위해 보안 세션을 제거한다.
            session.clear(); // 보안 관련 세션 제거  
            sendErrorPage(910, "access4"); // 하이재킹 알림 후 에러 페이지 
        }

        return attack;
    }


    //*****************************************************************************************
    // WAS Session Hijacking 가벼운 방어 처리 (클라이언트 고유 정보 토큰 비교)
    //*****************************************************************************************
    private boolean checkLightWASSessionHijacking(String token, boolean update) throws IOException
    {
        // BMT mode always reports no attack.
        if(EnvSetup.BMTMode) return false;

        javax.servlet.http.HttpSession wasSession = request.getSession(true);    
        String was_token = null;
        boolean attack = false; 

        if (Logger.isDebug())
            Logger.debug(clientInfo, req_URI, "token", new StringBuffer("token: ").append(token).toString());

        if (wasSession != null) // WAS 세션이 사용 가능한 경우 
        {
            was_token = (String)wasSession.getAttribute("_shttp_client_identity_token_");
            if (was_token == null && update)
                wasSession.setAttribute("_shttp_client_identity_token_", token); // WAS 세션에 클라이언트 고유 값 복제
            else if (was_token != null && was_token.length() > 0)
            {
                // 쉼표로 구분된 값 중 하나라도 일치하면 정상으로 본다.
                String[] was_tmp = was_token.split(",");
                String[] token_tmp = token.split(",");

                if (Logger.isDebug())
                {
                    Logger.debug(clientInfo, req_URI, "token", new StringBuffer("was_token: ").append(was_token).toString());
                    Logger.debug(clientInfo, req_URI, "token", new StringBuffer("client_token: ").append(token).toString());
                }

                for (int i=0;i < was_tmp.length;i++)
                {
                    for (int j=0; j < token_tmp.length;j++)
                    {
                        if (was_tmp[i].equals(token_tmp[j]))
                            return false;
                    }
                }

                // Reached only when no part matched.
                attack = true;
            }
        }

        // WAS Session 하이재킹 공격 처리
        if (attack)
        {
            Logger.fatal(clientInfo, req_URI, "access5", "WAS Session Hijacking 공격이 일어났습니다. 세션을 초기화 해 거래를 허용하지 않도록 합니다.");
            Logger.fatal(clientInfo, req_URI, "access5", new StringBuffer(">> WAS Session ID : ").append(wasSession.getId()).toString());
            Logger.fatal(clientInfo, req_URI, "access5", new StringBuffer(">> WAS Session Createtion Time : ").append(new java.sql.Timestamp(wasSession.getCreationTime()).toString()).toString());
            Logger.fatal(clientInfo, req_URI, "access5", new StringBuffer(">> WAS Token: ").append(was_token).toString());
            Logger.fatal(clientInfo, req_URI, "access5", new StringBuffer(">> Client Token : ").append(token).toString());

            clearWASSession(wasSession); // WAS 세션 정보를 삭제한다. 

            // * 발견 시 암호화 통신을 강제 종료 하기 위해 보안 세션을 제거한다.
            session.clear(); // 보안 관련 세션 제거     
            sendErrorPage(910, "access5"); // 하이재킹 알림 후 에러 페이지 
        }

        return attack;
    }


    //*****************************************************************************************
    // 정상적인 에러 복호화 처리를 위한 부분 (keyword 처리를 위해)
    //*****************************************************************************************
    private byte[] safeDecrypt(String encMsg) throws BlockDecryptException
    {
        // Base64-decodes the text and then decrypts it. A decode failure is turned into
        // BlockDecryptException so callers handle both failures the same way.
        try 
        {
            byte[] enc = Base64Util.decode(encMsg.getBytes());
            return safeDecrypt(enc);
        }
        catch(IOException e) 
        {
            BlockDecryptException be = new BlockDecryptException();
            be.setInfo("상세 정보 : Base64 디코딩에 실패했습니다.");
            throw be;
        }
    }

    /**
     * Tries decryption up to three times: with the current key, then after one second (skipped in
     * BMT mode) with the crypto object's current parity, then with that parity flipped between 0
     * and 1. Other parity values are not flipped, and if the last try fails the second attempt's
     * exception is thrown.
     */
    private byte[] safeDecrypt(byte[] enc) throws BlockDecryptException
    {
        try 
        {
            return crypto.decrypt(enc); 
        }
        catch (BlockDecryptException de)
        {
            int currentParity = crypto.getCurrentParity();

            if(!EnvSetup.BMTMode)
                Util.threadSleep(1000);

            try 
            { 
                return crypto.decrypt(enc, currentParity); 
            }
            catch (BlockDecryptException dde)
            {
                // Cipher-Parity 값을 수정해서 다시 복호화 처리한다.
                currentParity = crypto.getCurrentParity();
                if (currentParity == 0) currentParity = 1;
                else if (currentParity == 1) currentParity = 0;

                Logger.notice(clientInfo, req_URI, "decrypt", "Cipher-Parity 를 수정 후 복호화 합니다.");
                Logger.notice(clientInfo, req_URI, "decrypt", new StringBuffer(">> 이전 Cipehr-Parity 와 관련된  ").append(de.getInfo()).toString());

                try
                {
                    return crypto.decrypt(enc, currentParity);    
                }
                catch (BlockDecryptException ddde) { throw dde; }
            }
        }
    }


    //*****************************************************************************************
    // 시큐어 헤더 설정
    //*****************************************************************************************
    private void setSecureHeader()
    {
        // These headers mark every protocol reply; Content-Encoding "securemsg" tells the client
        // that the body is encrypted. The server ID is the class object's hash code.
        response.setHeader("S-HTTP-Version", "1");
        response.setHeader("S-HTTP-Server-ID", Integer.toString(SHTTPServer.class.hashCode()));
        response.setHeader("Server-Time", CryptoUtil.getServerTime());
        response.setHeader("Content-Encoding", "securemsg");

        // When configured, caching of encrypted replies is disabled with the usual HTTP/1.0 and
        // HTTP/1.1 headers.
        if (EnvSetup.EncryptedContentNoCache)
        {
            response.setHeader("Pragma", "no-cache");
            response.setHeader("Cache-Control", "no-cache,no-store,max-age=0,must-revalidate");
            response.setHeader("Expires", "0");
        }
    }


    //*****************************************************************************************
    //** HTTP 응답을 위한 암호화된 정보 전송 처리 모듈
    //** @param : msg => 주고자 하는 최종 메시지
    //*****************************************************************************************
    private void responseEncFlush(String msg) throws IOException
    {
        // A null message writes nothing but still flushes, which commits the headers already set.
        if (msg != null)
        {
            byte[] data = msg.getBytes();

            // Mode 0 writes bytes in the platform default charset with an exact Content-Length.
            // Any other mode writes text through the writer without setting a length.
            if (EnvSetup.ServletResponseMode == 0)
            {
                response.setContentLength(data.length);

                ServletOutputStream out = response.getOutputStream();
                out.write(data);
                out.flush();
            }
            else
            {
                PrintWriter writer = response.getWriter(); 
                writer.print(msg);
                writer.flush();
            }
        }

        response.flushBuffer();
    }


    //--------------------------------------------------------------------------------
    protected void finalize() 
    {
        // Cleanup runs only when ObjectGCFlag is on. It closes the crypto session if it is still
        // open and drops references to per-request objects.
        if (!EnvSetup.ObjectGCFlag) return;

        Logger.temp(clientInfo, req_URI, "gc", "@@@@ SHTTPServerEngine.class 가비지 컬렉터 수행 @@@@");

        if (crypto != null && !crypto.closeSession())
            Logger.error("", "", "crypto", "Crypto 세션 닫기에 실패했습니다.");

        crypto = null;
        request = null;
        response = null;
        chain = null;
        clientInfo = null;
        req_URI = null;
        currentSecureSequenceStr = null;
        secureCookie = null;
    }
}
