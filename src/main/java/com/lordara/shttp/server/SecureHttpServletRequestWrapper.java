package com.lordara.shttp.server;

import com.lordara.shttp.pluspack.SecureCookieInterface;
import com.lordara.shttp.server.exception.InvalidNameException;
import com.lordara.shttp.server.exception.InvalidTypeException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

/**
 * <p>제목 : SHTTP 서블릿 요청(request) Wrapper 정의 클래스</p>
 * <p>내용 : HttpServletRequestWrapper 를 상속받아, Secure SHTTP Request Wrapper 를 구현한다.</p>
 * 
 */
public class SecureHttpServletRequestWrapper extends HttpServletRequestWrapper 
        implements ServletRequest, HttpServletRequest, SecureRequest, Serializable {

    protected ServletRequest            sr            = null;

    protected HashMap                   etcHeader     = null;

    protected byte[]                    getData       = null;

    protected byte[]                    postData      = null;

    protected String                    encode        = null;

    /**
     * types, names and values are parallel: index i in all three describes one parameter, so every
     * add, set and remove must touch all three together.
     */
    protected Vector                    types         = new Vector();

    protected Vector                    names         = new Vector();

    protected Vector                    values        = new Vector();
    
    protected ServletInputStream        mi            = null;
    
    /**
     * <p>SecureCookie 값을 포함한다.</p>
     */
    protected SecureCookieInterface     secureCookie  = null;

    /**
     * <p>생성자(1)</p>
     */
    public SecureHttpServletRequestWrapper(ServletRequest sr, byte[] getData, 
            byte[] postData, HashMap etcHeader, SecureCookieInterface secureCookie) {
        // A request that is not an HttpServletRequest fails here with a ClassCastException.
        super((HttpServletRequest) sr);

        this.sr = sr;
        this.getData = getData;
        this.postData = postData;
        this.etcHeader = etcHeader;

        // etcHeader and sr must be assigned before this call, because parsing reads the content
        // type through getHeader and the request URI through sr.
        try {
            // GET, POST Parameter를 분석하여
            // names, values, types 벡터에 등록한다.
            this.getAndPostDataParse();

        } catch (Exception e) {
            // A parse failure such as an unknown encoding is only printed; the request is still
            // built, with whatever parameters were added before the failure.
            e.printStackTrace();
        }
        
        this.secureCookie = secureCookie;
    }

    /**
     * <p>생성자 (2)</p>
     */
    public SecureHttpServletRequestWrapper(ServletRequest sr, byte[] getData, 
            byte[] postData, String encode, HashMap etcHeader, 
            SecureCookieInterface secureCookie) {
        // Same as constructor (1), but encode is set before parsing, so bytes are read with that
        // charset.
        super((HttpServletRequest) sr);

        this.sr = sr;
        this.getData = getData;
        this.postData = postData;
        this.encode = encode;
        this.etcHeader = etcHeader;

        try {
            // GET, POST Parameter를 분석하여
            // names, values, types 벡터에 등록한다.
            this.getAndPostDataParse();

        } catch (Exception e) {
            e.printStackTrace();
        }

        this.secureCookie = secureCookie;
    }

    /**
     * <p>생성자 (3)</p>
     */
    public SecureHttpServletRequestWrapper(ServletRequest sr, 
            ServletInputStream mi, byte[] getData, byte[] postData,
            String encode, HashMap etcHeader, 
            SecureCookieInterface secureCookie) {
        super((HttpServletRequest) sr);

        this.sr = sr;
        this.getData = getData;
        this.postData = postData;
        this.encode = encode;
        this.etcHeader = etcHeader;
        // mi is assigned before parsing; getInputStream and multipart getContentLength use it
        // instead of postData.
        this.mi = mi;

        try {
            // GET, POST Parameter를 분석하여
            // names, values, types 벡터에 등록한다.
            this.getAndPostDataParse();

        } catch (Exception e) {
            e.printStackTrace();
        }

        this.secureCookie = secureCookie;
    }

    // =========================================================================
    // 자체 정의한 메소드 블럭 (1)
    // =========================================================================

    /**
     * <p>request에 전달된 GET, POST Parameter를 분석하여
     *    names, values, types 벡터에 등록한다.</p>
     */
    public void getAndPostDataParse()
            throws UnsupportedEncodingException {
        // 기존 데이터를 모두 삭제한다.
        this.names.removeAllElements();
        // Parsing starts from empty vectors, so any edits made through setParameter or
        // addParameter are lost unless getAndPostDataRebuild wrote them back into getData and
        // postData first.
        this.values.removeAllElements();
        this.types.removeAllElements();

        // GET Parameter 처리를 한다.
        this.dataParse(this.getData, "GET");
        // POST Parameter 처리를 한다.
        String ctype = this.getContentType();
        // The content type comes from getContentType, so a Source-Content-Type header decides
        // whether the body is parsed; a multipart or other body is never split into parameters.
        if (ctype != null && ctype.startsWith("application/x-www-form-urlencoded")) {
            this.dataParse(this.postData, "POST");
        }
    }

    /**
     * 인자로 전달된 바이트 데이터를 분석하여 names, values, types 벡터에
     * 등록한다.
     * @param data 처리할 바이트 데이터
     * @param type 데이터 유형 (GET 또는 POST)
     * @throws UnsupportedEncodingException 
     */
    private void dataParse(byte[] data, String type)
            throws UnsupportedEncodingException {
        if (data == null) return;

        String dataStr = null;
        if (encode != null && !encode.equals("")) {
            try {
                dataStr = new String(data, encode);
            } catch (UnsupportedEncodingException e) {
                throw e;
            }
        } else {
            dataStr = new String(data);
        }

        // test Logging
        String req_URI = this.getRequestURI();
        String clientInfo = (String) getAttribute("_shttp_client_info_");
        Logger.debug(clientInfo, req_URI, "post", new String(dataStr));

        // 파라미터쌍을 추출해 낸다
        String[] dataArr = Util.split(dataStr, '&');
        if (dataArr == null) return;
        for (int i = 0; i < dataArr.length; i++) {
            // 파라미터명과 값을 추출해 낸다.
            String[] nv = Util.split(dataArr[i], '=');
            if (nv == null || nv.length == 0)
                continue; // 빈 값은 버린다.
            // A piece with no '=' is kept as a name with a null value, which rebuild writes back
            // as a bare name without '='.
            if (nv.length == 1) {
                if (encode != null && !encode.equals("")) {
                    String name = nv[0];
                    try {
                        name = URLDecoder.decode(name, encode);
                    } catch (Exception ex) { }
                    this.names.add(name);
                    this.values.add(null);
                    this.types.add(type);
                } else {
                    String name = null;
                    try {
                        name = URLDecoder.decode(nv[0]);
                    } catch (Exception e) {
                        name = nv[0];
                    }
                    this.names.add(name);
                    this.values.add(null);
                    this.types.add(type);
                }
            } else {
                // Everything after the first '=' is rejoined as the value, so "a=b=c" gives name
                // "a" and value "b=c".
                if (nv.length > 2) {
                    for (int j = 2; j < nv.length; j++) {
                        nv[1] += "=" + nv[j];
                    }
                }
                if (encode != null && !encode.equals("")) {
                    String name = nv[0];
                    String value = nv[1];
                    try {
                        name = URLDecoder.decode(name, encode);
                    } catch (Exception ex) { }
                    try {
                        value = URLDecoder.decode(value, encode);
                    } catch (Exception ex) { }
                    this.names.add(name);
                    this.values.add(value);
                    this.types.add(type);
                } else {
                    String name = null;
                    try {
                        name = URLDecoder.decode(nv[0]);
                    } catch (Exception e) {
                        name = nv[0];
                    }
                    String value = null;
                    try {
                        value = URLDecoder.decode(nv[1]);
                    } catch (Exception e) {
                        value = nv[1];
                    }
                    this.names.add(name);
                    this.values.add(value);
                    this.types.add(type);
                }
            }
        }
    }

    /**
     * <p>names, values, types 벡터에 등록된
     *    GET, POST 파라미터 정보로 
     *    GET, POST 쿼리 데이터들을 재생성한다.</p>
     */
    public void getAndPostDataRebuild()
            throws UnsupportedEncodingException {
        StringBuffer getBuf = new StringBuffer();
        StringBuffer postBuf = new StringBuffer();

        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.elementAt(i);
            String value = (String) values.elementAt(i);
            String type = (String) types.elementAt(i);

            // Any type other than "GET", null included, is written into the POST buffer.
            if (type != null && type.equals("GET")) {
                if (getBuf.length() > 0) {
                    getBuf.append("&");
                }
                if (encode != null && !encode.equals("")) {
                    try {
                        getBuf.append(URLEncoder.encode(name, encode));
                    } catch (Exception ex) {
                        // If the configured encoding fails, the single-argument encode is used
                        // instead.
                        getBuf.append(URLEncoder.encode(name));
                    }
                } else {
                    getBuf.append(URLEncoder.encode(name));
                }
                // A null value writes only the name; names [a, b], values ["1", null], types GET,
                // GET give "a=1&b".
                if (value != null) {
                    getBuf.append("=");
                    if (encode != null && !encode.equals("")) {
                        try {
                            getBuf.append(URLEncoder.encode(value, encode));
                        } catch (Exception ex) {
                            getBuf.append(URLEncoder.encode(value));
                        }
                    } else {
                        getBuf.append(URLEncoder.encode(value));
                    }
                }

            } else {
                if (postBuf.length() > 0) {
                    postBuf.append("&");
                }
                if (encode != null && !encode.equals("")) {
                    try {
                        postBuf.append(URLEncoder.encode(name, encode));
                    } catch (Exception ex) {
                        postBuf.append(URLEncoder.encode(name));
                    }
                } else {
                    postBuf.append(URLEncoder.encode(name));
                }
                if (value != null) {
                    postBuf.append("=");
                    if (encode != null && !encode.equals("")) {
                        try {
                            postBuf.append(URLEncoder.encode(value, encode));
                        } catch (Exception ex) {
                            postBuf.append(URLEncoder.encode(value));
                        }
                    } else {
                        postBuf.append(URLEncoder.encode(value));
                    }
                }
            }
        }

        String getStr = getBuf.toString();
        String postStr = postBuf.toString();

        if (!getStr.equals("")) {
            if (encode != null && !encode.equals("")) {
                try {
                    this.getData = getStr.getBytes(encode);
                } catch (Exception ex) {
                    this.getData = getStr.getBytes();
                }
            } else {
                this.getData = getStr.getBytes();
            }
        } else {
            // An empty rebuilt GET string clears getData, so getQueryString then returns "".
            this.getData = null;
        }
        String ctype = this.getContentType();
        // postData is only replaced for form-urlencoded bodies; for other content types it keeps
        // its bytes and POST-typed entries are not written anywhere.
        if (ctype != null && ctype.startsWith("application/x-www-form-urlencoded")) {    
            if (!postStr.equals("")) {
                if (encode != null && !encode.equals("")) {
                    try {
                        this.postData = postStr.getBytes(encode);
                    } catch (Exception ex) {
                        this.postData = postStr.getBytes();
                    }
                } else {
                    this.postData = postStr.getBytes();
                }
            } else {
                this.postData = null;
            }
        }
    }

    /**
     * @return 파라미터 갯수를 반환한다.
     */
    public int getParameterCount() {
        return this.names.size();
    }

    /**
     * @param index 인덱스 (첨자)
     * @return 파라미터 유형 Type 을 반환한다.
     */
    public String getParameterType(int index) {
        return (String) this.types.elementAt(index);
    }

    /**
     * @param index 인덱스 (첨자)
     * @param type Parameter Type
     * @throws InvalidTypeException 
     */
    public void setParameterType(int index, String type) 
            throws InvalidTypeException {
        if (type == null) throw new InvalidTypeException("파라메터 Type 이 null 일 수 없습니다.");
        // The type is upper-cased before the check, so "get" is stored as "GET".
        type = type.toUpperCase();
        if (!type.equals("GET") && !type.equals("POST")) 
            throw new InvalidTypeException("Type 은 GET 또는 POST 만 가능합니다.");
        this.types.set(index, type);
    }

    /**
     * @param index 인덱스 (첨자)
     * @return 쿼리 스트링에 있는 URL 파라미터(들)의 이름(들)을 반환한다.
     */
    public String getParameterName(int index) {
        return (String) this.names.elementAt(index);
    }

    /**
     * @param index 인덱스 (첨자)
     * @param name 파라미터 이름
     * @throws InvalidNameException 
     */
    public void setParameterName(int index, String name)
            throws InvalidNameException {
        if (name == null) throw new InvalidNameException("파라메터 Name 이 null 일 수 없습니다.");
        this.names.set(index, name);
    }

    /**
     * @param index 인덱스 (첨자)
     * @return 지정한 파라미터의 값을 반환한다.
     */
    public String getParameterValue(int index) {
        return (String) this.values.elementAt(index);
    }

    /**
     * @param index 인덱스 (첨자)
     * @param value 파라미터 값 
     */
    public void setParameterValue(int index, String value) {
        // A null value is stored as "", so rebuild writes "name=" here, unlike a parsed bare name,
        // which holds null and is written without '='.
        if (value == null) value = "";
        this.values.set(index, value);
    }

    /**
     * <p>파라미터를 추가한다.</p>
     * @param type Parameter Type
     * @param name Parameter Name
     * @param value Parameter Value
     * @throws InvalidNameException 
     * @throws InvalidTypeException 
     */
    public void addParameter(String type, String name, String value) 
            throws InvalidTypeException, InvalidNameException {
        // All checks run before the first add, so a rejected call leaves the three vectors the
        // same length.
        if (type == null) throw new InvalidTypeException("파라메터 Type 이 null 일 수 없습니다.");
        type = type.toUpperCase();
        if (!type.equals("GET") && !type.equals("POST")) 
            throw new InvalidTypeException("Type 은 GET 또는 POST 만 가능합니다.");
        if (name == null) throw new InvalidNameException("파라메터 Name 이 null 일 수 없습니다.");
        if (value == null) value = "";
        this.types.add(type);
        this.names.add(name);
        this.values.add(value);
    }

    /**
     * <p>지정한 인덱스의 파라미터를 설정한다.</p>
     * @param index Parameter Index
     * @param type Parameter Type
     * @param name Parameter Name
     * @param value Parameter Value
     * @throws InvalidTypeException 
     * @throws InvalidNameException 
     */
    public void setParameter(int index, String type, String name, String value) 
        throws InvalidTypeException, InvalidNameException {
        // Each step validates on its own, so a bad name after a good type leaves the type already
        // changed.
        setParameterType(index, type);
        setParameterName(index, name);
        setParameterValue(index, value);
    }

    /**
     * @param index 인덱스 (첨자)
     */
    public void removeParameter(int index) {
        // The same index is removed from all three vectors to keep them aligned; an out-of-range
        // index throws from the first removal, before any vector changes.
        this.types.removeElementAt(index);
        this.names.removeElementAt(index);
        this.values.removeElementAt(index);
    }

    // =========================================================================
    // ServletRequest interface
    // =========================================================================

    /**
     * <p>해당 객체의 속성값을 Object 형태로 반환한다.</p>
     */
    public Object getAttribute(String name) {
        return sr.getAttribute(name);
    }

    /**
     * <p>해당 객체에 설정된 속성들을 열거형태로 반환한다.</p>
     */
    public Enumeration getAttributeNames() {
        return sr.getAttributeNames();
    }

    /**
     * <p>해당 객체의 인코딩 방식을 반환한다.</p>
     */
    public String getCharacterEncoding() {
        // May be null, for example after constructor (1), which never sets encode.
        return encode;
    }

    /**
     * <p>해당 객채의 인코딩 방식을 설정한다.</p>
     */
    public void setCharacterEncoding(String encode)
            throws UnsupportedEncodingException {
        // Re-parses getData and postData with the new encoding, dropping parameter edits not yet
        // rebuilt.
        this.encode = encode;
        this.getAndPostDataParse();
    }

    /**
     * <p>해당 페이지의 컨텐츠 길이를 반환한다.</p>
     */
    public int getContentLength() {
        String ctype = sr.getContentType();
        // For multipart and application/shttp bodies the container length is not used; the length
        // comes from headers or the stream instead.
        if (ctype != null && (ctype.toLowerCase().indexOf("multipart/form-data") >= 0 
                || ctype.toLowerCase().indexOf("application/shttp") >= 0)) {
            try {
                String clen = this.getHeader("Source-Content-Length");
                if (clen == null) {
                    // Second header name, read only when Source-Content-Length is absent.
                    clen = this.getHeader("Soruce-Content-Size");
                }
                if (clen != null) {
                    return Integer.parseInt(clen);
                } else {
                    if (mi == null) return 0;
                    return mi.available();
                }
            } catch (Exception ex) { 
                ex.printStackTrace();
            }    
            // A header value that is not an integer, or an error from the stream, gives -1.
            return -1;
        } else {
            // Other bodies report the byte length of postData, which may differ from the
            // container's length after setPostString or a rebuild.
            if (postData == null) return 0;
            return postData.length;
        }
    }

    /**
     * <p>해당 컨텐츠의 MIME 타입을 반환한다.</p>
     */
    public String getContentType() {
        // A non-empty Source-Content-Type header takes priority over the container's content type.
        String oct = this.getHeader("Source-Content-Type");
        if (oct != null && !oct.equals("")) {
            return oct;
        }
        return sr.getContentType();
    }

    /**
     * @return 바이너리 데이터를 전송하는데 사용될 ServletInputStream 을 반환한다.
     */
    public ServletInputStream getInputStream()
            throws IOException {
        if (mi == null) {
            // Without mi, each call returns a new SecureServletInputStream built from the current
            // postData.
            return new SecureServletInputStream(postData);
        } else {
            return mi;
        }
    }

    /**
     * <p>기본적으로 요청에 전달된 파라미터는 GET, POST 방식 모두가 하나로
     * 통합되어 <code>names, values, types</code>에 저장되었다가, 파라미터명을
     * 인수로 전달받으면 이 값들에서 해당되는 파라미터명을 찾아서 그 값을
     * 리턴한다.</p>
     */
    public String getParameter(String name) {
        if (name == null) return null;
        // At level 2 or above the container's value wins over the parsed one; otherwise only the
        // parsed vectors are searched, first match returning.
        if (EnvSetup.ParametersRebuildLevel >= 2) {
            String value = sr.getParameter(name);
            if (value != null) {
                return value;
            }
        }
        for (int i = 0; i < names.size(); i++) {
            if (name.equals(names.elementAt(i))) {
                return (String) values.elementAt(i);
            }
        }
        return null;
    }

    /**
     * <p>기본적으로 요청에 전달된 파라미터는 GET, POST 방식 모두가 하나로
     * 통합되어 <code>names, values, types</code>에 저장되었다가, 이 값들에서
     * 파라미터 name port를 추출해서 벡터로 리턴한다.</p>
     */
    public Enumeration getParameterNames() {
        Vector vec = new Vector();
        if (EnvSetup.ParametersRebuildLevel >= 2) {
            Enumeration enu = sr.getParameterNames();
            if (enu == null) enu = vec.elements();
            while (enu.hasMoreElements()) {
                String name = (String) enu.nextElement();
                // Container parameters named "PostData" and "GetData" are left out; names already
                // listed are not added twice.
                if (!name.equals("PostData") && !name.equals("GetData")) {
                    if (!vec.contains(name))
                        vec.addElement(name);
                }
            }
        }
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.elementAt(i);
            if (!vec.contains(name)) {
                vec.addElement(name);
            }
        }
        return vec.elements();
    }

    /**
     * <p>기본적으로 요청에 전달된 파라미터는 GET, POST 방식 모두가 하나로
     * 통합되어 <code>names, values, types</code>에 저장되었다가, 파라미터명을
     * 인수로 전달받으면 이 값들에서 해당되는 파라미터명을 찾아서 그 값을
     * 배열로 묶어서 리턴한다.</p>
     */
    public String[] getParameterValues(String name) {
        if (name == null) return null;
        Vector buf = new Vector();
        // Container values come first and parsed values follow, so a parameter held in both places
        // can appear twice.
        if (EnvSetup.ParametersRebuildLevel >= 2) {
            String[] srVals = sr.getParameterValues(name);
            if (srVals != null && srVals.length > 0) {
                for (int i = 0; i < srVals.length; i++) {
                    buf.addElement(srVals[i]);
                }
            }
        }
        for (int i = 0; i < names.size(); i++) {
            if (name.equals(names.elementAt(i))) {
                buf.addElement(values.elementAt(i));
            }
        }
        // Returns null rather than an empty array when nothing matches; an element is null for a
        // name parsed without '='.
        if (buf.size() == 0) return null;
        String[] result = new String[buf.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) buf.elementAt(i);
        }
        return result;
    }

    /**
     * <p>기본적으로 요청에 전달된 파라미터는 GET, POST 방식 모두가 하나로
     * 통합되어 <code>names, values, types</code>에 저장되었다가, 이 값들에서
     * 파라미터 name port를 추출해서 HashMap 으로 리턴한다.</p>
     */
    public Map getParameterMap() {
        // A new map is built on each call, so changing it does not change the request parameters.
        HashMap map = new HashMap();

        Enumeration enu = this.getParameterNames();
        if (enu == null) return map;

        while (enu.hasMoreElements()) {
            String name = (String) enu.nextElement();
            map.put(name, this.getParameterValues(name));
        }
        return map;
    }

    /**
     * <p>요청에 전달된 프로토콜 정보를 반환한다.
     * (예를 들면 HTTP/1.0 또는 HTTP/1.1)</p>
     */
    public String getProtocol() {
        return sr.getProtocol();
    }

    /**
     * <p>해당 URL의 형식을 반환한다.
     * (예를 들어, http, https, ftp 를 리턴한다)</p>
     */
    public String getScheme() {
        return sr.getScheme();
    }

    /**
     * <p>해당 URL의 서버 이름을 반환한다</p>
     */
    public java.lang.String getServerName() {
        return sr.getServerName();
    }

    /**
     * <p>해당 URL의 포트 번호를 반환한다.</p>
     */
    public int getServerPort() {
        return sr.getServerPort();
    }

    /**
     * <p>request 객체의 문자열 데이터를 읽어오는데 사용할
     *    BufferedReader 객체를 얻는다.</p>
     */
    public java.io.BufferedReader getReader()
            throws java.io.IOException {
        // With no encode the platform default charset is used; each call reads postData from its
        // start.
        if (encode == null) {
            return new java.io.BufferedReader(
                    new java.io.InputStreamReader(
                    new java.io.ByteArrayInputStream(postData == null ? new byte[0] : postData)));
        } else {
            return new java.io.BufferedReader(
                    new java.io.InputStreamReader(
                    new java.io.ByteArrayInputStream(postData == null ? new byte[0] : postData), encode));
        }
    }

    /**
     * <p>클라이언트의 IP 주소를 반환한다.
     * (설정된 클라이언트 주소 헤더가 있으면 그 값을 우선한다)</p>
     */
    public String getRemoteAddr() {
        String remoteAddr = sr.getRemoteAddr();

        // When a client address header is configured and present with a non-empty value, it
        // replaces the socket address.
        if (EnvSetup.ClientAddrHeader != null 
                && !EnvSetup.ClientAddrHeader.equals("")) {
            String x_remoteAddr = 
                    ((HttpServletRequest)sr).getHeader(
                            EnvSetup.ClientAddrHeader);
            if (x_remoteAddr != null && !x_remoteAddr.equals("")) {
                remoteAddr = x_remoteAddr;
            }
        }
        return remoteAddr;
    }

    /**
     * <p>클라이언트의 호스트명을 반환한다.</p>
     */
    public java.lang.String getRemoteHost() {
        return sr.getRemoteHost();
    }

    /**
     * <p>해당 객체의 속성값을 지정한다.
     * (동일한 name 속성이 있으면 덮어씌운다)</p>
     */
    public void setAttribute(String name, Object value) {
        sr.setAttribute(name, value);
    }

    /**
     * <p>name 에서 명시한 속성을 제거한다.</p>
     */
    public void removeAttribute(String name) {
        sr.removeAttribute(name);
    }

    /**
     * <p>클라이언트에서 전달받은 로케일 정보를 돌려준다.</p>
     */
    public Locale getLocale() {
        return sr.getLocale();
    }

    /**
     * <p>클라이언트에서 전달된 Accept-Language header에 명시된 로케일일 리스트를 보여준다.</p>
     */
    public Enumeration getLocales() {
        return sr.getLocales();
    }

    /**
     * <p>HTTPS 같은 보안 채널을 사용하는 경우 true 를 반환한다.</p>
     */
    public boolean isSecure() {
        return sr.isSecure();
    }

    /**
     * <p>request 객체를 동적으로 dispatcher 할 수 있도록 RequestDispatcher 객체를 생성 및 리턴한다.</p>
     */
    public RequestDispatcher getRequestDispatcher(String url) {
        String clientInfo = (String) getAttribute("_shttp_client_info_");
        String req_URI = this.getRequestURI();
        if (clientInfo == null) clientInfo = "";
        String f_url = null;
        String queryString = null;

        int pos = url.indexOf("?");
        // Splits at the first '?'; a url that starts with '?' has pos 0 and is passed on whole
        // with no query string.
        if (pos > 0) {
            try {
                f_url = url.substring(0, pos);
                queryString = url.substring(pos + 1);
            } catch (Exception ex) {
                f_url = url;
                queryString = null;
            }
        } else {
            f_url = url;
            queryString = null;
        }

        Logger.info(clientInfo, req_URI, "dispacher",
                "Secure Request Dispacher 객체를 생성합니다. URI : " + url);

        // The query string is handed to SecureRequestDispacher instead of being left in the path
        // given to the container.
        return new SecureRequestDispacher(sr
                .getRequestDispatcher(f_url), queryString);
    }

    /**
     * <p>가상 경로(상대 경로)를 실제 경로로 변환해 주는 메소드이다.</p>
     */
    public java.lang.String getRealPath(java.lang.String path) {
        return sr.getRealPath(path);
    }

    /**
     * <p>클라이언트의 포트번호를 반환한다.</p>
     */
    public int getRemotePort() {
        return sr.getRemotePort();
    }

    /**
     * <p>요청을 받은 서버의 호스트 이름을 반환한다.</p>
     */
    public java.lang.String getLocalName() {
        return sr.getLocalName();
    }

    /**
     * <p>요청을 받은 서버의 IP 주소를 반환한다.</p>
     */
    public java.lang.String getLocalAddr() {
        return sr.getLocalAddr();
    }

    /**
     * <p>요청을 받은 서버의 포트 번호를 반환한다.</p>
     */
    public int getLocalPort() {
        return sr.getLocalPort();
    }

    // =========================================================================
    // HttpServletRequest interface
    // =========================================================================

    /**
     * <p>인증 형태를 나타내는 스트링 값을 반환한다. (BASIC, SSL)</p>
     */
    public String getAuthType() {
        return ((HttpServletRequest)sr).getAuthType();
    }

    /**
     * <p>SHTTP Request 내에 포함 되어있는 쿠키 배열을 반환한다.</p>
     */
    public Cookie[] getCookies() {
        // When secureCookie is set, the container's cookies are not returned at all.
        if (secureCookie == null) {
            return ((HttpServletRequest)sr).getCookies();
        }
        return secureCookie.getCookies();
    }
    
    /**
     * <p>지정한 Date key 에 해당하는 값을 long 타입으로 리턴한다.</p>
     */
    public long getDateHeader(String name) {
        return ((HttpServletRequest)sr).getDateHeader(name);
    }

    /**
     * <p>지정된 값에 해당하는 헤더값을 가져온다.</p>
     */
    public String getHeader(String name) {
        if (name == null) return null;
        // etcHeader is looked up with the lower-cased name, so its keys must be stored in lower
        // case; it must not be null.
        String value = (String) this.etcHeader.get(name.toLowerCase());
        if (value != null) return value;

        // 다음 헤더는 조회할 수 없도록 한다.
        if (name.equalsIgnoreCase("browser-info")) return null;
        if (name.equalsIgnoreCase("client-gateway-address-info")) return null;
        if (name.equalsIgnoreCase("client-ip-address-info")) return null;
        if (name.equalsIgnoreCase("client-logical-hdd-serial-info")) return null;
        if (name.equalsIgnoreCase("client-pysical-hdd-serial-info")) return null;
        if (name.equalsIgnoreCase("client-mac-address-info")) return null;
        if (name.equalsIgnoreCase("client-proxy-address-info")) return null;

        return ((HttpServletRequest)sr).getHeader(name);
    }

    /**
     * <p>Header 의 모든 값을 반환할 수 있는 Enumeration 을 반환한다.</p>
     */
    public Enumeration getHeaders(String name) {
        if (name == null) return null;
        String value = (String) this.etcHeader.get(name.toLowerCase());
        // A value in etcHeader hides every container value for that name and is returned as a
        // single element.
        if (value != null) {
            Vector vec = new Vector();
            vec.addElement(value);
            return vec.elements();
        }
        return ((HttpServletRequest)sr).getHeaders(name);
    }

    /**
     * <p>헤더 이름에 대한 Enumeration 객체를 반환한다.</p>
     */
    public Enumeration getHeaderNames() {
        // Container names come first; contains is case-sensitive, so "Host" from the container and
        // "host" from etcHeader both appear.
        if (this.etcHeader.size() > 0) {
            Vector vec = new Vector();
            Enumeration enu = ((HttpServletRequest)sr).getHeaderNames();
            if (enu != null) {
                while (enu.hasMoreElements()) {
                    vec.addElement(enu.nextElement());
                }
            }
            String[] keys = (String[]) this.etcHeader.keySet().toArray(new String[0]);
            for (int i = 0; i < keys.length; i++) {
                if (!vec.contains(keys[i])) {
                    vec.addElement(keys[i]);
                }
            }
            return vec.elements();
        }
        return ((HttpServletRequest)sr).getHeaderNames();
    }

    /**
     * <p>지정한 Integer 키 값에 해당하는 값을 integer 타입으로 반환한다.</p>
     */
    public int getIntHeader(String name) {
        return ((HttpServletRequest)sr).getIntHeader(name);
    }

    /**
     * <p>HTTP 요청 메소드(GET, PUT, DELETE)를 반환한다.</p>
     */
    public String getMethod() {
        return ((HttpServletRequest)sr).getMethod();
    }

    /**
     * <p>PathInfo 는 해당 URL의 추가적인 path를 반환한다.</p>
     */
    public String getPathInfo() {
        return ((HttpServletRequest)sr).getPathInfo();
    }

    /**
     * <p>PathTranslated 는 해당 URL path 의 실제 경로를 반환하는 메소드이다.</p>
     */
    public String getPathTranslated() {
        return ((HttpServletRequest)sr).getPathTranslated();
    }

    /**
     * <p>ContextPath 는 HttpServletRequest 객체가 작동하는 컨텍스트 경로를 얻는 메소드이다.</p>
     */
    public String getContextPath() {
        return ((HttpServletRequest)sr).getContextPath();
    }

    /**
     * <p>쿼리 데이터(들)을 재설정한다.</p>
     */
    public void setQueryString(String queryString) {
        // Only the raw bytes change; names and values are not re-parsed until getAndPostDataParse
        // is called.
        if (queryString == null) {
            getData = null;
            return;
        }
        if (encode != null && !encode.equals("")) {
            try {
                getData = queryString.getBytes(encode);
            } catch (Exception ex) {
                // If the configured encoding is not supported, the platform default is used.
                getData = queryString.getBytes();
            }
        } else {
            getData = queryString.getBytes();
        }
    }

    /**
     * <p>해당 URL의 쿼리 스트링(들)을 반환한다.</p>
     */
    public String getQueryString() {
        // Returns "" rather than null when there is no query data.
        if (getData == null) return "";
        if (encode != null && !encode.equals("")) {
            try {
                return new String(getData, encode);
            } catch (Exception ex) {
            }
        }
        return new String(getData);
    }

    /**
     * <p>쿼리 포스트 데이터(들)을 재설정한다.</p>
     */
    public void setPostString(String postString) {
        // Only the raw bytes change; parsed parameters and getReader, getInputStream and
        // getContentLength all follow the new postData.
        if (postString == null) {
            postData = null;
            return;
        }
        if (encode != null && !encode.equals("")) {
            try {
                postData = postString.getBytes(encode);
            } catch (Exception ex) {
                postData = postString.getBytes();
            }
        } else {
            postData = postString.getBytes();
        }
    }

    /**
     * <p>해당 URL의 쿼리 포스트 스트링(들)을 반환한다.</p>
     */
    public String getPostString() {
        // Returns "" rather than null when there is no body data.
        if (postData == null) return "";
        if (encode != null && !encode.equals("")) {
            try {
                return new String(postData, encode);
            } catch (Exception ex) {
            }
        }
        return new String(postData);
    }

    /**
     * <p>사용자가 인증했다면 ID, 인증하지 않았으면 null을 반환하는 메소드이다.</p>
     */
    public String getRemoteUser() {
        return ((HttpServletRequest)sr).getRemoteUser();
    }

    /**
     * <p>사용자의 역할 이름을 인수로 전달하여 사용자가 해당 역할을 가지고 있으면 true 를,
     * 그렇지 않으면 false를 반환한다.</p>
     */
    public boolean isUserInRole(String role) {
        return ((HttpServletRequest)sr).isUserInRole(role);
    }

    /**
     * <p>사용자가 인증했을 경우는 사용자의 이름을 담고있는 java.security.Principal 객체를
     * 반환하고, 그렇지 않으면 null 을 반환하는 메소드이다.</p>
     */
    public Principal getUserPrincipal() {
        return ((HttpServletRequest)sr).getUserPrincipal();
    }

    /**
     * <p>클라이언트가 가지고 있는 세션 ID 를 반환한다.</p>
     */
    public String getRequestedSessionId() {
        return ((HttpServletRequest)sr).getRequestedSessionId();
    }

    /**
     * <p>URL 프로토콜과 서버 링 호스트 이름을 제외한 만 URI 를 반환한다.</p>
     */
    public String getRequestURI() {
        return ((HttpServletRequest)sr).getRequestURI();
    }

    /**
     * <p>URL 프로토콜과 서버이름, 포트번호를 얻을 수 있다.
     * (StringBuffer 를 사용하므로 가변적인 문자열 조작을 위한 메소드에 사용 가능)</p>
     */
    public StringBuffer getRequestURL() {
        return ((HttpServletRequest)sr).getRequestURL();
    }

    /**
     * <p>Servlet 같은 리소스를 반환하는 context를 제외하고 path 부분만 반환한다.</p>
     */
    public String getServletPath() {
        return ((HttpServletRequest)sr).getServletPath();
    }

    /**
     * <p>해당 사용자의 session 정보 객체를 반환한다.</p>
     */
    public HttpSession getSession() {
        return this.getSession(true);
    }

    /**
     * <p>해당 사용자의 session 정보 객체를 반환한다. (SHTTP 에서는 디폴트 : true 값)</p>
     * @param create
     */
    public HttpSession getSession(boolean create) {
        // ServletSessionMode must not be null. For any mode other than "0", create is ignored and
        // the secure session attribute is returned, which may be null.
        if (EnvSetup.ServletSessionMode.equals("0")) {
            return this.getGeneralSession(create);
        } else {
            return this.getSecureSession();
        }
    }

    /**
     * <p>HttpSession.class 를 반환한다.</p>
     */
    public HttpSession getGeneralSession() {
        return this.getGeneralSession(true);
    }

    /**
     * <p>HttpSession.class 를 반환한다.</p>
     * @param create
     */
    public HttpSession getGeneralSession(boolean create) {
        return ((HttpServletRequest)sr).getSession(create);
    }

    /**
     * <p>SecureSession.class, 즉 보안 세션 객체를 반환한다.</p>
     */
    public SecureSession getSecureSession() {
        // Null when no secure session was stored under this attribute on the underlying request.
        return (SecureSession) sr.getAttribute("_shttp_secure_session_");
    }

    /**
     * <p>request 에 있는 서버 session id 가 유효한 id인지 검증하여 유효하면 true 를 반환한다.</p>
     */
    public boolean isRequestedSessionIdValid() {
        return ((HttpServletRequest)sr).isRequestedSessionIdValid();
    }

    /**
     * <p>request 에 있는 서버 session id 가 쿠키로 부터 전송된 것인지 검증,
     * 쿠키에서 온것이라면 true, 아니면 false 를 반환한다.</p>
     */
    public boolean isRequestedSessionIdFromCookie() {
        return ((HttpServletRequest)sr).isRequestedSessionIdFromCookie();
    }

    /**
     * <p>request 에 있는 서버 session id 가 URL 로 부터 전송된 것인지 검증, URL 에서 온것이라면 true 를, 아니면 false 를 반환한다.</p>
     */
    public boolean isRequestedSessionIdFromURL() {
        return ((HttpServletRequest)sr).isRequestedSessionIdFromURL();
    }

    /**
     * <p>위의 <code> isRequestedSessionIdFromURL()</code>
     * 메소드와 같은 결과를 반환한다.</p>
     */
    public boolean isRequestedSessionIdFromUrl() {
        // Delegates to isRequestedSessionIdFromURL, so both spellings always agree.
        return ((HttpServletRequest)sr).isRequestedSessionIdFromURL();
    }

    // =========================================================================
    // Method Block (2)
    // =========================================================================

    /**
     * @return request
     */
    public ServletRequest getRequest() {
        return sr;
    }

    /**
     * @param sr request
     */
    public void setRequest(ServletRequest sr) {
        // Only the field sr changes; methods inherited from HttpServletRequestWrapper and not
        // overridden here keep using the request given to the constructor.
        this.sr = sr;
    }

    // =========================================================================
    // Method Block (3)
    // =========================================================================

    /**
     * <p>해당 객체 가비지 컬렉션 함수</p>
     */
    @Override
    protected void finalize() {
        // Nothing is logged or cleared unless ObjectGCFlag is set.
        if (!EnvSetup.ObjectGCFlag) return;
        // The attributes are read through sr, so this must run before sr is set to null.
        String clientInfo = (String) getAttribute("_shttp_client_info_");
        String req_URI = (String) getAttribute("_shttp_req_URI_");
        Logger.temp(clientInfo, req_URI, "gc",
                "@@@@ SecureHttpServeltRequestWrapper.class 가비지 컬렉터 수행 @@@@");
        sr = null;
        etcHeader = null;
        getData = null;
        postData = null;
        encode = null;
        if (types != null) {
            types.clear();
            types = null;
        }
        if (names != null) {
            names.clear();
            names = null;
        }
        if (values != null) {
            values.clear();
            values = null;
        }
        this.mi = null;
        this.secureCookie = null;
    }
    
}
