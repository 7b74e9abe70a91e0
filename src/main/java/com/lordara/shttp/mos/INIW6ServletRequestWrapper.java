/*
 * Wraps an HTTP servlet request so its parameters, query string, body bytes, selected headers and
 * session can be rewritten after arrival. Parameters live in three parallel vectors (type, name,
 * value) that always stay the same length; the constructor seeds them with POST entries from an
 * IniPlugin. getAndPostDataParse rebuilds those vectors from the raw getData and postData bytes,
 * and getAndPostDataRebuild turns them back into those bytes, so callers edit the list in between.
 * Parameter lookups can also merge the container's own values, depending on
 * EnvSetup.ParametersRebuildLevel, while most other calls delegate to the request held in sr.
 */
package com.lordara.shttp.mos;

import com.lordara.iniplugin.IniPlugin;
import com.lordara.shttp.server.EnvSetup;
import com.lordara.shttp.server.Logger;
import com.lordara.shttp.server.SecureRequest;
import com.lordara.shttp.server.SecureRequestDispacher;
import com.lordara.shttp.server.SecureServletInputStream;
import com.lordara.shttp.server.SecureSession;
import com.lordara.shttp.server.URLDecoder;
import com.lordara.shttp.server.URLEncoder;
import com.lordara.shttp.server.Util;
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
 * 
 * 서블릿 요청의 파라메터와 입력 Stream 을 커스터마이징한다.
 * 기능 : 다국어 처리를 위한 CharSet 변경에 대처한다.
 */
public class INIW6ServletRequestWrapper extends HttpServletRequestWrapper implements ServletRequest, HttpServletRequest, SecureRequest, java.io.Serializable{

	/**
	 * Request that most methods here delegate to; setRequest replaces it without changing the
	 * request held by the superclass.
	 */
	protected ServletRequest sr = null ;
	/**
	 * Header overrides keyed by lower-case name; getHeader, getHeaders and getHeaderNames consult
	 * it before the wrapped request.
	 */
	protected HashMap etcHeader = new HashMap() ;	
	/**
	 * Raw query-string bytes in the current encoding; null means no query data.
	 */
	protected byte[] getData = null ;
	/**
	 * Raw url-encoded body bytes in the current encoding; also backs getReader and, when mi is
	 * null, getInputStream.
	 */
	protected byte[] postData = null ;
	/**
	 * Charset used to decode and encode the parameter data; null or empty falls back to the
	 * platform default.
	 */
	protected String encode = null ;
	/**
	 * Each entry is "GET" or "POST" and lines up by index with names and values.
	 */
	protected Vector types = new Vector() ;
	protected Vector names = new Vector() ;
	protected Vector values = new Vector() ;
	protected ServletInputStream mi = null ;
	
	/**
	 * Uses the request's own character encoding, so the second constructor's null check reaches
	 * the same value.
	 */
	public INIW6ServletRequestWrapper(ServletRequest sr, IniPlugin iniPlugin) {
		this(sr, sr.getCharacterEncoding(), iniPlugin) ;
	}
	
	/**
	 * The request must be an HttpServletRequest, because the superclass call casts it.
	 */
	public INIW6ServletRequestWrapper(ServletRequest sr, String encode, IniPlugin iniPlugin) {
		super((HttpServletRequest)sr) ;
		this.encode = encode ;
		if(encode == null) {
			this.encode = sr.getCharacterEncoding() ;
		}
		this.sr = sr ;
		
		// A failure while copying plugin parameters is only printed, so the wrapper is still
		// built, possibly holding some of them.
		try {
			buildIniPluginParams(iniPlugin);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Every plugin value is added as its own POST entry, so a name with three values yields three
	 * entries.
	 */
	public void buildIniPluginParams(IniPlugin iniPlugin) throws InvalidTypeException, InvalidNameException {
		Enumeration enu = iniPlugin.getParameterNames();
		String name;
		while(enu.hasMoreElements()) {
			name = (String) enu.nextElement();
			String[] values = iniPlugin.getParameterValues(name);
			for(int i=0; i<values.length; i++) {
				addParameter("POST", name, values[i]);				
			}
		}
	}
	
	
	/**
	 * Clears the whole list first, including entries added by the constructor or addParameter,
	 * then parses query data and, for url-encoded forms only, body data. Call setQueryString or
	 * setPostString before it for the list to reflect new bytes.
	 */
	public void getAndPostDataParse() throws UnsupportedEncodingException {
		names.removeAllElements() ;
		values.removeAllElements() ;
		types.removeAllElements() ;
		dataParse(getData, "GET") ;
		String ctype = getContentType() ;
		if(ctype != null && ctype.startsWith("application/x-www-form-urlencoded"))
			dataParse(postData, "POST") ;
	}
	
	/**
	 * Returns quietly when data is null, so a request with no body adds nothing.
	 */
	private void dataParse(byte[] data, String type) throws UnsupportedEncodingException {
		if(data == null) return ;
		String dataStr = null ;
		if(encode != null && !encode.equals("")) {
			try { dataStr = new String(data, encode) ; }
			catch(UnsupportedEncodingException uee) { throw uee ; }
		}else {
			dataStr = new String(data) ;
		}
		
		// The whole decoded text is logged at debug level under the label "post", for query and
		// body data alike.
		String req_URI = this.getRequestURI() ;
		String clientInfo = (String)getAttribute("_shttp_client_info_") ;
		Logger.debug(clientInfo, req_URI, "post", new String(dataStr));
		//Post Data 에 대한 로깅

		String[] dataArr = Util.split(dataStr, '&') ;
		if(dataArr == null) return ;
		for(int i = 0 ; i < dataArr.length ; i++) {
			String[] nv = Util.split(dataArr[i], '=') ;
			if(nv == null || nv.length == 0) continue ;
			// A token with no '=' becomes a name with a null value; if decoding fails the raw text
			// is kept.
			if(nv.length == 1) {
				if(encode != null && !encode.equals("")) {
					String name = nv[0] ;
					try { name = URLDecoder.decode(name, encode) ; }
					catch(Exception e) {}
					names.add(name) ;
					values.add(null) ;
					types.add(type) ;
				}else {
					String name = null ;
					try { name = URLDecoder.decode(nv[0]) ; }
					catch(Exception e) { name = nv[0] ; }
					names.add(name) ;
					values.add(null) ;
					types.add(type) ;
				}
			}else {
				// Pieces past the first '=' are joined back with '=', so "a=b=c" gives name "a"
				// and value "b=c".
				if(nv.length > 2) {
					for(int j = 2 ; j < nv.length ; j++) {
						nv[1] = nv[1] + "=" + nv[j] ;
					}
				}
				if(encode != null && !encode.equals("")) {
					String name = nv[0];
					String value = nv[1];
					try { name = URLDecoder.decode(name, encode) ; }
					catch(Exception e) {} 
					try { value = URLDecoder.decode(value, encode) ; }
					catch(Exception e) {}
					names.add(name) ;
					values.add(value) ;
					types.add(type) ;
				}else {
					String name = null ;
					try { name = URLDecoder.decode(nv[0]) ; }
					catch(Exception e) { name = nv[0] ; }
					String value = null ;
					try { value = URLDecoder.decode(nv[1]) ; }
					catch(Exception e) { value = nv[1] ; }
					names.add(name) ;
					values.add(value) ;
					types.add(type) ;
				}
			}
		}
	}
	
	/**
	 * Serializes the list back into getData and postData, keeping list order and putting any type
	 * other than "GET", null included, into the body.
	 */
	public void getAndPostDataRebuild() throws UnsupportedEncodingException {

		StringBuffer getBuf = new StringBuffer() ;
		StringBuffer postBuf = new StringBuffer() ;

		for(int i = 0 ; i < names.size() ; i++) {

			String name = (String)names.elementAt(i) ;
			String value = (String)values.elementAt(i) ;
			String type = (String)types.elementAt(i) ;

			// Example: (GET,a,1), (GET,c,2), (POST,b,null) build "a=1&c=2" for the query and "b"
			// for the body, since a null value writes only the name.
			if(type != null && type.equals("GET")) {
				if(getBuf.length() > 0) getBuf.append("&") ;
				if(encode != null && !encode.equals("")) {
					try { getBuf.append(URLEncoder.encode(name, encode)) ; }
					catch(Exception uee) { getBuf.append(URLEncoder.encode(name)) ;  }
				}else {
					getBuf.append(URLEncoder.encode(name)) ;
				}
				if(value != null) {
					getBuf.append("=") ;
					if(encode != null && !encode.equals("")) {
						try { getBuf.append(URLEncoder.encode(value, encode)) ; }
						catch(Exception uee) { getBuf.append(URLEncoder.encode(value)) ; }
					}else {
						getBuf.append(URLEncoder.encode(value)) ;
					}
				}
			}else {
				if(postBuf.length() > 0) postBuf.append("&") ;
				if(encode != null && !encode.equals("")) {
					try { postBuf.append(URLEncoder.encode(name, encode)) ; }
					catch(Exception uee) { postBuf.append(URLEncoder.encode(name)) ; }
				}else {
					postBuf.append(URLEncoder.encode(name)) ;
				}
				if(value != null) {
					postBuf.append("=") ;
					if(encode != null && !encode.equals("")) {
						try { postBuf.append(URLEncoder.encode(value, encode)) ; }
						catch(Exception uee) { postBuf.append(URLEncoder.encode(value)) ; }
					}else {
						postBuf.append(URLEncoder.encode(value)) ;
					}
				}
			}
		}
		String getStr = getBuf.toString() ;
		String postStr = postBuf.toString() ;

		// An empty query string is stored as null, which getQueryString later reports as "".
		if(!getStr.equals("")) {
			if(encode != null && !encode.equals("")) {
				try { getData = getStr.getBytes(encode) ; }
				catch(Exception uee) { getData = getStr.getBytes() ; }
			}else {
				getData = getStr.getBytes() ;
			}
		}else {
			getData = null ;
		}
		// Body bytes are replaced only for url-encoded forms; for other content types postData
		// keeps its previous bytes.
		String ctype = getContentType() ;
		if(ctype != null && ctype.startsWith("application/x-www-form-urlencoded")) {
			if(!postStr.equals("")) {
				if(encode != null && !encode.equals("")) {
					try { postData = postStr.getBytes(encode) ; }
					catch(Exception uee) { postData = postStr.getBytes() ; }
				}else {
					postData = postStr.getBytes() ;
				}
			}else {
				postData = null ;
			}
		}

	}
	
	
	/**
	 * Index-based accessors below accept 0 up to this count minus one; Vector throws for indexes
	 * outside that range.
	 */
	public int getParameterCount() {
		return names.size() ;
	}
	
	public String getParameterType(int index) {
		return (String)types.elementAt(index) ;
	}
	
	public void setParameterType(int index, String type) throws InvalidTypeException {
		if(type == null) new InvalidTypeException("파라메터 Type 이 null 일 수 없습니다.") ;
		// Type is stored upper-cased, so "post" becomes "POST".
		type = type.toUpperCase() ;
		if(!type.equals("GET") && !type.equals("POST"))
			new InvalidTypeException("Type 은 GET 또는 POST 만 가능합니다.") ;
		types.set(index, type) ;
	}
	
	public String getParameterName(int index) {
		return (String)names.elementAt(index) ;
	}
	
	public void setParameterName(int index, String name)  throws InvalidNameException {
		if(name == null) new InvalidNameException("파라메터 Name 이 null 일 수 없습니다.") ;
		names.set(index, name) ;
	}
	
	public String getParameterValue(int index) {
		return (String)values.elementAt(index) ;
	}
	
	/**
	 * A null value is stored as "", unlike parsing, which stores null for a name without '='.
	 */
	public void setParameterValue(int index, String value) {
		if(value == null) value = "" ;
		values.set(index, value) ;
	}
	
	/**
	 * Appends one entry to all three vectors at once so their indexes stay aligned; a null value
	 * becomes "".
	 */
	public void addParameter(String type, String name, String value) throws InvalidTypeException, InvalidNameException {
		if(type == null) new InvalidTypeException("파라메터 Type 이 null 일 수 없습니다.") ;
		type = type.toUpperCase() ;
		if(!type.equals("GET") && !type.equals("POST"))
			new InvalidTypeException("Type 은 GET 또는 POST 만 가능합니다.") ;
		if(name == null) new InvalidNameException("파라메터 Name 이 null 일 수 없습니다.") ;
		if(value == null) value = "" ;
		types.add(type) ;
		names.add(name) ;
		values.add(value) ;
	}
	
	public void setParameter(int index, String type, String name, String value) throws InvalidTypeException, InvalidNameException {
		setParameterType(index, type) ;
		setParameterName(index, name) ;
		setParameterValue(index, value) ;
	}
	
	/**
	 * Removes the same index from all three vectors, shifting later entries down by one.
	 */
	public void removeParameter(int index) {
		types.removeElementAt(index) ;
		names.removeElementAt(index) ;
		values.removeElementAt(index) ;
	}
	
	// req 관련 method

	public Object getAttribute(String name) {
		return sr.getAttribute(name) ;
	}

	public Enumeration getAttributeNames() {
		return sr.getAttributeNames() ;
	}

	public String getCharacterEncoding() {
		return encode ;
	}

	/**
	 * Changing the encoding reparses the raw bytes at once, replacing any edits made to the list.
	 */
	public void setCharacterEncoding(String encode) throws UnsupportedEncodingException {
		this.encode = encode ;
		getAndPostDataParse() ;
	}

	/**
	 * For multipart or application/shttp bodies (checked case-insensitively on the wrapped
	 * request's type) the length comes from a header; otherwise it is the size of postData.
	 */
	public int getContentLength() {
		String ctype = sr.getContentType() ;
		if(ctype != null && (ctype.toLowerCase().indexOf("multipart/form-data") >= 0||
							ctype.toLowerCase().indexOf("application/shttp")>=0))
		{
			try {
				String clen = getHeader("Source-Content-Length") ;
				if(clen == null) clen = getHeader("Soruce-Content-Size") ;
				if(clen != null) {
					// A header value that is not a number ends in the catch below, so the result
					// is -1.
					return Integer.parseInt(clen) ;
				}else {
					// With neither header present, the bytes still available on mi are reported,
					// or 0 when there is no stream.
					if(mi == null) return 0 ;
					return mi.available() ;
				}
			}catch(Exception e) { e.printStackTrace() ; }
			return -1 ;
		}else {
			if(postData == null) return 0 ;
			return postData.length ;
		}
	}

	public String getContentType() {
		// A non-empty Source-Content-Type header overrides the container's content type; this also
		// decides whether body data is parsed and rebuilt.
		String oct = getHeader("Source-Content-Type") ;
		if(oct == null || oct.equals("")) return sr.getContentType() ;
		return oct ;
	}

	public ServletInputStream getInputStream() throws IOException {
		// Without a stored stream a new stream over postData is built on every call, so each
		// caller reads from the start.
		if(mi == null) return new SecureServletInputStream(postData) ;
		return mi ;
	}
	

	public String getParameter(String name) {
		if(name == null) return null ;

		
		// At level 2 or above the container's value wins; otherwise only the first matching list
		// entry is returned, whose value may be null for a name-only token.
		if(EnvSetup.ParametersRebuildLevel >= 2) {
			String value = sr.getParameter(name) ;
			if(value != null) return value ;
		}
		for(int i = 0 ; i < names.size() ; i++) {
			if(name.equals(names.elementAt(i))) {
				return (String)values.elementAt(i) ;
			}
		}
		return null ;
	}
	
	public Enumeration getParameterNames() {
		Vector vec = new Vector() ;
		// Container names come first in their order, skipping "PostData" and "GetData", then list
		// names not already present; each name appears once.
		if(EnvSetup.ParametersRebuildLevel >= 2) {
			Enumeration enu = sr.getParameterNames() ;
			if(enu == null) enu = vec.elements() ;
			while(enu.hasMoreElements()) {
				String name = (String)enu.nextElement() ;
				if(!name.equals("PostData") && !name.equals("GetData")) {
					if(!vec.contains(name)) vec.addElement(name) ;
				}
			}
		}
		for(int i = 0 ; i < names.size() ; i++) {
			String name = (String)names.elementAt(i) ;
			if(!vec.contains(name)) vec.addElement(name) ;
		}
		return vec.elements() ;
	}
	
	public String[] getParameterValues(String name) {
		if(name == null) return null ;
		Vector buf = new Vector() ;
		// Container values come first, then every matching list entry in order, so a name present
		// in both is returned twice; null when nothing matches.
		if(EnvSetup.ParametersRebuildLevel >= 2) {
			String[] srVals = sr.getParameterValues(name) ;
			if(srVals != null && srVals.length > 0) {
				for(int i = 0 ; i < srVals.length ; i++) {
					buf.addElement(srVals[i]) ;
				}
			}
		}
		for(int i = 0 ; i < names.size() ; i++) {
			if(name.equals(names.elementAt(i))) {
				buf.addElement(values.elementAt(i)) ;
			}
		}
		if(buf.size() == 0) return null ;
		String[] result = new String[buf.size()] ;
		for(int i = 0 ; i < result.length ; i++) {
			result[i] = (String)buf.elementAt(i) ;
		}
		return result ;
	}
	
	/**
	 * Built fresh on each call from getParameterNames and getParameterValues, so later edits to it
	 * do not change the request.
	 */
	public Map getParameterMap() {
		HashMap map = new HashMap() ;
		Enumeration enu = getParameterNames() ;
		if(enu == null) return map ;
		while(enu.hasMoreElements()) {
			String name = (String)enu.nextElement() ;
			map.put(name, getParameterValues(name)) ;
		}
		return map ;
	}

	public String getProtocol() {
		return sr.getProtocol() ;
	}

	public String getScheme() {
		return sr.getScheme() ;
	}

	public String getServerName() {
		return sr.getServerName() ;
	}

	public int getServerPort() {
		return sr.getServerPort() ;
	}
	
	/**
	 * Reads postData, not the container's body, decoding with encode or the platform default when
	 * encode is null.
	 */
	public BufferedReader getReader() throws IOException {
		if(encode == null) {
			return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(postData))) ;
		}else {
			return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(postData), encode)) ; 		
		}
	}

	/**
	 * A non-empty value in the header named by EnvSetup.ClientAddrHeader replaces the socket
	 * address; without it the container's address is returned.
	 */
	public String getRemoteAddr() {
		String remoteAddr = sr.getRemoteAddr() ;
		if(EnvSetup.ClientAddrHeader == null || EnvSetup.ClientAddrHeader.equals("")) return remoteAddr ;
		String x_remoteAddr = ((HttpServletRequest)sr).getHeader(EnvSetup.ClientAddrHeader) ;
		if(x_remoteAddr == null || x_remoteAddr.equals("")) return remoteAddr ;
		return x_remoteAddr ;
	}

	public String getRemoteHost() {
		return sr.getRemoteHost() ;
	}
	
	public void setAttribute(String name, Object value) {
		sr.setAttribute(name, value) ;
	}
	
	public void removeAttribute(String name) {
		sr.removeAttribute(name) ;
	}
	
	public Locale getLocale() {
		return sr.getLocale() ;
	}
	
	public Enumeration getLocales() {
		return sr.getLocales() ;
	}
	
	public boolean isSecure() {
		return sr.isSecure() ;
	}
	
	/**
	 * The URL is split at the first '?', so "/a.jsp?x=1" dispatches to "/a.jsp" and passes "x=1"
	 * separately; a '?' at position 0 keeps the whole string as the path.
	 */
	public RequestDispatcher getRequestDispatcher(String url) {
		String clientInfo = (String)getAttribute("_shttp_client_info_") ;
		String req_URI = getRequestURI() ;
		if(clientInfo == null) clientInfo = "" ;
		String f_url = null ;
		String queryString = null ;
		int pos = url.indexOf("?") ;
		if(pos > 0) {
			try { f_url = url.substring(0, pos) ;
			queryString = url.substring(pos + 1) ; }
			catch(Exception ex) { f_url = url ; queryString = null ; }
		}else {
			f_url = url ;
			queryString = null ;
		}
		Logger.info(clientInfo, req_URI, "dispacher", "Secure Request Dispacher 객체를 생성합니다. URI : " + url) ;
		return new SecureRequestDispacher(sr.getRequestDispatcher(f_url), queryString) ;
		
	}

	public String getRealPath(String path){
		return	sr.getRealPath(path);
	}

	public int getRemotePort(){
		return sr.getRemotePort();
	}
	public String getLocalName(){
		return sr.getLocalName();
	}
	public String getLocalAddr(){
		return sr.getLocalAddr();
	}
	public int getLocalPort(){
		return sr.getLocalPort();
	}

	public String getAuthType() {
		return ((HttpServletRequest)sr).getAuthType() ;
	}
	
	public Cookie[] getCookies() {
		return ((HttpServletRequest)sr).getCookies() ;
	}
	
	public long getDateHeader(String name) {
		return ((HttpServletRequest)sr).getDateHeader(name) ;
	}

	/**
	 * Header names are matched case-insensitively against etcHeader, since the key is lower-cased
	 * first.
	 */
	public String getHeader(String name) {
		if(name == null) return null ;
		String value = (String)etcHeader.get(name.toLowerCase()) ;
		if(value != null) return value ;
		return ((HttpServletRequest)sr).getHeader(name) ;
	}
	
	/**
	 * An override yields a one-element enumeration, hiding every value the container holds for
	 * that name.
	 */
	public Enumeration getHeaders(String name) {
		if(name == null) return null ;
		String value = (String)etcHeader.get(name.toLowerCase()) ;
		if(value != null) {
			Vector vec = new Vector() ;
			vec.addElement(value) ;
			return vec.elements() ;
		}
		return ((HttpServletRequest)sr).getHeaders(name) ;
	}
	
	public Enumeration getHeaderNames() {
		// Container names come first, then override keys not already listed.
		if(etcHeader.size() > 0) {
			Vector vec = new Vector() ;
			Enumeration enu = ((HttpServletRequest)sr).getHeaderNames() ;
			if(enu != null) {
				while(enu.hasMoreElements()) {
					vec.addElement(enu.nextElement()) ;
				}
			}
			String[] keys = (String[])etcHeader.keySet().toArray(new String[0]) ;
			for(int i = 0 ; i < keys.length ; i++) {
				if(!vec.contains(keys[i])) vec.addElement(keys[i]) ;
			}
			return vec.elements() ;
		}
		return ((HttpServletRequest)sr).getHeaderNames() ;
	}
	
	public int getIntHeader(String name) {
		return ((HttpServletRequest)sr).getIntHeader(name) ;
	}
	
	public String getMethod() {
		return ((HttpServletRequest)sr).getMethod() ;
	}
	
	public String getPathInfo() {
		return ((HttpServletRequest)sr).getPathInfo() ;
	}
	
	public String getPathTranslated() {
		return ((HttpServletRequest)sr).getPathTranslated() ;
	}

	public String getContextPath(){
		return ((HttpServletRequest)sr).getContextPath();
	}
	
	/**
	 * Only stores bytes; the parameter list is unchanged until getAndPostDataParse runs.
	 */
	public void setQueryString(String queryString) {
		if(queryString == null) { getData = null ; return ; }
		if(encode != null && !encode.equals("")) {
			try { getData = queryString.getBytes(encode) ; }
			catch(Exception ex) { getData = queryString.getBytes() ; }
		}else {
			getData = queryString.getBytes() ;
		}
	}
	
	/**
	 * Returns "" rather than null when there is no query data.
	 */
	public String getQueryString() {
		if(getData == null) return "" ;
		if(encode != null && !encode.equals("")) {
			try { return new String(getData, encode) ; }
			catch(Exception ex) {
				return new String(getData) ;
			}
		}else {
			return new String(getData) ;
		}
	}


	/**
	 * Like setQueryString, stores bytes without reparsing the parameter list.
	 */
	public void setPostString(String postString) {
		if(postString == null) { postData = null ; return ; }
		if(encode != null && !encode.equals("")) {
			try { postData = postString.getBytes(encode) ; }
			catch(Exception ex) { postData = postString.getBytes() ; }
		}else {
			postData = postString.getBytes() ;
		}
	}
	
	/**
	 * Returns "" when there is no body data.
	 */
	public String getPostString() {
		if(postData == null) return "" ;
		if(encode != null && !encode.equals("")) {
			try { return new String(postData, encode) ; }
			catch(Exception ex) {
				return new String(postData) ;
			}
		}else {
			return new String(postData) ;
		}
	}
	
	public String getRemoteUser() {
		return ((HttpServletRequest)sr).getRemoteUser() ;
	}
	
	public boolean isUserInRole(String role) {
		return ((HttpServletRequest)sr).isUserInRole(role) ;
	}
	
	public Principal getUserPrincipal() {
		return ((HttpServletRequest)sr).getUserPrincipal() ;
	}
	
	public String getRequestedSessionId() {
		return ((HttpServletRequest)sr).getRequestedSessionId() ;
	}
	
	public String getRequestURI() {
		return ((HttpServletRequest)sr).getRequestURI() ;
	}
	
	public StringBuffer getRequestURL() {
		return ((HttpServletRequest)sr).getRequestURL() ;
	}
	
	public String getServletPath() {
		return ((HttpServletRequest)sr).getServletPath() ;
	}

	public HttpSession getSession() {
		return getSession(true) ;
	}
	
	/**
	 * Session mode "0" uses the container session and honours create; any other mode returns the
	 * secure session stored as a request attribute, ignores create and gives null when that
	 * attribute is unset.
	 */
	public HttpSession getSession(boolean create) {
		if(EnvSetup.ServletSessionMode.equals("0")) {
			return getGeneralSession(create) ;
		}else {
			return getSecureSession() ;
		}
	}
	
	public HttpSession getGeneralSession() {
		return getGeneralSession(true) ;
	}
	
	public HttpSession getGeneralSession(boolean create) {
		return ((HttpServletRequest)sr).getSession(create) ;
	}
	
	public SecureSession getSecureSession() {
		return (SecureSession)sr.getAttribute("_shttp_secure_session_") ;
	}

	public boolean isRequestedSessionIdValid() {
		return ((HttpServletRequest)sr).isRequestedSessionIdValid() ;
	}

	public boolean isRequestedSessionIdFromCookie() {
		return ((HttpServletRequest)sr).isRequestedSessionIdFromCookie() ;
	}
	
	public boolean isRequestedSessionIdFromURL() {
		return ((HttpServletRequest)sr).isRequestedSessionIdFromURL() ;
	}

	/**
	 * Delegates to isRequestedSessionIdFromURL, so both spellings give the same answer.
	 */
	public boolean isRequestedSessionIdFromUrl() {
		return ((HttpServletRequest)sr).isRequestedSessionIdFromURL() ;
	}

	public ServletRequest getRequest() {
		return sr ;
	}
	
	public void setRequest(ServletRequest sr) {
		this.sr = sr ;
	}


}
