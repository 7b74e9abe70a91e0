/*
 * Wraps a servlet request so that its form parameters, query string, POST body and some headers
 * can be read and rewritten before the request is passed on. Parameters parsed from the stored
 * getData and postData bytes live in three parallel Vectors (names, values, types). The
 * index-based setters, addParameter and removeParameter edit these lists, and
 * getAndPostDataRebuild encodes them back into those bytes. getParameter, getParameterValues and
 * getParameterNames merge the entries with the wrapped request's own parameters. getInputStream,
 * getReader and getQueryString serve the rewritten bytes when they are present, headers in
 * etcHeader override sr's, and most other calls go to sr.
 */
package com.lordara.shttp.mos;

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
import java.util.ArrayList;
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

public class CrossWebRequestWrapper 
	extends HttpServletRequestWrapper
	implements ServletRequest, HttpServletRequest, SecureRequest, Serializable {

	/**
	 * Every delegating method reads this field rather than the parent's request, so setRequest
	 * changes where those calls go, while methods not overridden here still reach the request
	 * given to super.
	 */
	protected ServletRequest sr; // Source ServletRequest
	/**
	 * getHeader and getHeaders look keys up by lower-cased name, so keys must be stored in lower
	 * case to match. getHeaderNames calls size() on the map, so it must be non-null.
	 */
	protected HashMap etcHeader; // Customed etcHeader
	/**
	 * Charset name used for every byte/string conversion and URL coding here; null or empty falls
	 * back to the platform default charset. Only setCharacterEncoding assigns it.
	 */
	protected String encode;
	/**
	 * Parallel lists where index i of types, names and values describes one parameter, so every
	 * add or remove must touch all three at the same position. types holds "GET" or "POST", and
	 * values holds null for a name given without '='.
	 */
	protected Vector types;
	protected Vector names;
	protected Vector values;

	protected ServletInputStream mi;

	/**
	 * Replacement body bytes; while null, getInputStream and getReader use sr's own body.
	 */
	byte[] postData;
	/**
	 * Extra query bytes that getQueryString appends after sr's query string and that dataParse
	 * reads as the GET parameters.
	 */
	byte[] getData;

	/**
	 * The request is cast to HttpServletRequest for the parent, so a plain ServletRequest fails
	 * with ClassCastException. The lists start empty and no replacement bytes exist, so every
	 * parameter read falls through to sr until bytes or parameters are set.
	 */
	public CrossWebRequestWrapper(ServletRequest sr, HashMap etcHeader) {

		super((HttpServletRequest) sr);

		this.sr = null;
		this.etcHeader = null;
		this.encode = null;
		this.types = new Vector();
		this.names = new Vector();
		this.values = new Vector();

		this.mi = null;

		this.postData = null;
		this.getData = null;

		this.sr = sr;
		this.etcHeader = etcHeader;
	}

	/**
	 * Clears all three lists first, so edits made through the setters or addParameter are lost
	 * unless getAndPostDataRebuild ran before. GET entries are parsed first and POST entries only
	 * for url-encoded bodies, so GET entries take the lower indices.
	 */
	public void getAndPostDataParse() throws UnsupportedEncodingException {
		names.removeAllElements();
		values.removeAllElements();
		types.removeAllElements();
		dataParse(getData, "GET");
		String ctype = getContentType();
		if (ctype != null && ctype.startsWith("application/x-www-form-urlencoded")) {
			dataParse(postData, "POST");
		}
	}

	/**
	 * Splits the text on '&' into pairs and each pair on '=' into name and value, URL-decodes
	 * both, and appends one entry tagged with type per pair. A null array adds nothing.
	 */
	private void dataParse(byte[] data, String type) throws UnsupportedEncodingException {
		if (data == null) {
			return;
		}
		String dataStr = null;
		// With a charset set, an unknown charset name propagates as UnsupportedEncodingException
		// and stops the parse after the lists were already cleared.
		if (encode != null && !encode.equals("")) {
			try {
				dataStr = new String(data, encode);
			} catch (java.io.UnsupportedEncodingException e) {
				throw e;
			}
		} else {
			dataStr = new String(data);
		}
		String req_URI = this.getRequestURI();
		String clientInfo = (String) this.getAttribute("_shttp_client_info_");
		// The whole decoded text is logged at debug level with the request URI and the
		// "_shttp_client_info_" attribute.
		Logger.debug(clientInfo, req_URI, "post", new String(dataStr));
		String par[] = Util.split(dataStr, '&');
		if (par == null) {
			return;
		}
		for (int i = 0; i < par.length; i++) {
			String nv[] = Util.split(par[i], '=');
			// A null or zero-length split of a pair is skipped and adds no entry.
			if (nv == null || nv.length == 0) {
				continue;
			}
			// A bare name such as "b" in "a=1&b" is stored with a null value, and
			// getAndPostDataRebuild writes it back without '='.
			if (nv.length == 1) {
				// A failed decode keeps the raw text in both branches; the charset form swallows
				// the error, while the other restores nv[0] in the catch.
				if (encode != null && !encode.equals("")) {
					String name = nv[0];
					try {
						name = URLDecoder.decode(name, encode);
					} catch (Exception ex) {
					}
					names.add(name);
					values.add(null);
					types.add(type);
				} else {
					String name;
					try {
						name = URLDecoder.decode(nv[0]);
					} catch (Exception ex) {
						name = nv[0];
					}
					names.add(name);
					values.add(null);
					types.add(type);
				}
			} else {
				// When the '=' split gives more than two pieces, the pieces from index 2 on are
				// joined back onto the value with '=', so "c=x=y" keeps the value "x=y".
				if (nv.length > 2) {
					for (int j = 2; j < nv.length; j++) {
						nv[1] = (new StringBuffer()).append(nv[1]).append("=").append(nv[j]).toString();
					}
				}
				if (encode != null && !encode.equals("")) {
					String name = nv[0];
					String value = nv[1];
					try {
						name = URLDecoder.decode(name, encode);
					} catch (Exception ex) {
					}
					try {
						value = URLDecoder.decode(value, encode);
					} catch (Exception ex) {
					}
					names.add(name);
					values.add(value);
					types.add(type);
				} else {
					String name;
					String value;
					try {
						name = URLDecoder.decode(nv[0]);
					} catch (Exception ex) {
						name = nv[0];
					}
					try {
						value = URLDecoder.decode(nv[1]);
					} catch (Exception ex) {
						value = nv[1];
					}
					names.add(name);
					values.add(value);
					types.add(type);
				}
			}
		}
	}

	/**
	 * Entries typed "GET" go to the GET text and every other type to the POST text, each written
	 * as encoded name=value pairs joined by '&'. For example, (GET,a,"1"), (POST,b,null) and
	 * (GET,c,"2") yield "a=1&c=2" and "b" before encoding of the parts. If the charset encode
	 * throws, the single-argument encoder is used instead.
	 */
	public void getAndPostDataRebuild() throws UnsupportedEncodingException {
		StringBuffer getBuf = new StringBuffer();
		StringBuffer postBuf = new StringBuffer();
		for (int i = 0; i < names.size(); i++) {
			String name = (String) names.elementAt(i);
			String value = (String) values.elementAt(i);
			String type = (String) types.elementAt(i);
			if (type != null && type.equals("GET")) {
				if (getBuf.length() > 0) {
					getBuf.append("&");
				}
				if (encode != null && !encode.equals("")) {
					try {
						getBuf.append(URLEncoder.encode(name, encode));
					} catch (Exception ex) {
						getBuf.append(URLEncoder.encode(name));
					}
				} else {
					getBuf.append(URLEncoder.encode(name));
				}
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

		// An empty GET text sets getData to null, so getQueryString then returns sr's query string
		// unchanged.
		if (!getStr.equals("")) {
			if (encode != null && !encode.equals("")) {
				try {
					getData = getStr.getBytes(encode);
				} catch (Exception ex) {
					getData = getStr.getBytes();
				}
			} else {
				getData = getStr.getBytes();
			}
		} else {
			getData = null;
		}
		String ctype = getContentType();
		// postData is replaced only for url-encoded bodies; for any other content type it keeps
		// its earlier bytes even when POST entries exist.
		if (ctype != null && ctype.startsWith("application/x-www-form-urlencoded")) {
			if (!postStr.equals("")) {
				if (encode != null && !encode.equals("")) {
					try {
						postData = postStr.getBytes(encode);
					} catch (Exception ex) {
						postData = postStr.getBytes();
					}
				} else {
					postData = postStr.getBytes();
				}
			} else {
				postData = null;
			}
		}
	}

	/**
	 * Counts only the entries held here, not sr's parameters.
	 */
	public int getParameterCount() {
		return names.size();
	}

	/**
	 * Index-based accessors require 0 <= index < getParameterCount(); otherwise Vector throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getParameterType(int index) {
		return (String) types.elementAt(index);
	}

	/**
	 * The type is upper-cased before the check, so "post" is stored as "POST", and a rejected type
	 * leaves the list untouched.
	 */
	public void setParameterType(int index, String type) throws InvalidTypeException {
		if (type == null) {
			throw new InvalidTypeException("파라메터 Type 이 null 일 수 없습니다.");
		}
		type = type.toUpperCase();
		if (!type.equals("GET") && !type.equals("POST")) {
			throw new InvalidTypeException("Type 은 GET 또는 POST 만 가능합니다.");
		}
		types.set(index, type);
	}

	public String getParameterName(int index) {
		return (String) names.elementAt(index);
	}

	public void setParameterName(int index, String name) throws InvalidNameException {
		if (name == null) {
			throw new InvalidNameException("파라메터 Name 이 null 일 수 없습니다.");
		}
		names.set(index, name);
	}

	public String getParameterValue(int index) {
		return (String) values.elementAt(index);
	}

	/**
	 * A null value is stored as "", so the rebuild writes the entry as "name=" rather than a bare
	 * name.
	 */
	public void setParameterValue(int index, String value) {
		if (value == null) {
			value = "";
		}
		values.set(index, value);
	}

	/**
	 * Checks the type and then the name, and appends to all three lists only when both pass, so
	 * the lists stay the same length. A null value becomes "".
	 */
	public void addParameter(String type, String name, String value)
		throws InvalidTypeException, InvalidNameException {

		if (type == null) {
			throw new InvalidTypeException("파라메터 Type 이 null 일 수 없습니다.");
		}
		type = type.toUpperCase();
		if (!type.equals("GET") && !type.equals("POST")) {
			throw new InvalidTypeException("Type 은 GET 또는 POST 만 가능합니다.");
		}
		if (name == null) {
			throw new InvalidNameException("파라메터 Name 이 null 일 수 없습니다.");
		}
		if (value == null) {
			value = "";
		}
		types.add(type);
		names.add(name);
		values.add(value);
	}

	/**
	 * Applies the three setters in turn; if the name is rejected, the type change already made
	 * stays.
	 */
	public void setParameter(int index, String type, String name, String value)
		throws InvalidTypeException, InvalidNameException {
		setParameterType(index, type);
		setParameterName(index, name);
		setParameterValue(index, value);
	}

	/**
	 * Removes the same index from all three lists, so later entries shift down by one.
	 */
	public void removeParameter(int index) {
		types.removeElementAt(index);
		names.removeElementAt(index);
		values.removeElementAt(index);
	}

	public Object getAttribute(String name) {
		return sr.getAttribute(name);
	}

	public Enumeration getAttributeNames() {
		return sr.getAttributeNames();
	}

	/**
	 * Returns the value set here, not sr's, so the result is null until setCharacterEncoding runs.
	 */
	public String getCharacterEncoding() {
		return encode;
	}

	/**
	 * The charset is stored before the re-parse so that the parse decodes with it, and an unknown
	 * charset throws from the parse before sr is updated. The re-parse rebuilds the lists from the
	 * bytes, discarding edits not yet rebuilt.
	 */
	public void setCharacterEncoding(String encode)
		throws java.io.UnsupportedEncodingException {
		this.encode = encode;
		getAndPostDataParse();
		sr.setCharacterEncoding(encode);
	}

	public int getContentLength() {
		return sr.getContentLength();
	}

	public String getContentType() {
		return sr.getContentType();
	}

	public ServletInputStream getInputStream() throws IOException {

		return postData == null ? sr.getInputStream() : new SecureServletInputStream(postData);
	}

	/**
	 * A local entry with a null value does not count as found, so that name falls through to sr. A
	 * null name returns null.
	 */
	public String getParameter(String name) {
		String rVal = null;
		if (name != null) {
			// 마지막으로 일치하는 값을 사용하고, 없으면 원본 요청에서 찾는다.
			for (int i = 0; i < names.size(); i++) {
				if (name.equals(names.elementAt(i))) {
					rVal = (String) values.elementAt(i);
				}
			}
			if (rVal == null) {
				rVal = sr.getParameter(name);
			}
		}
		return rVal;
	}

	/**
	 * sr's names come first in their own order, then local names not already present, so each name
	 * appears once even when several local entries share it.
	 */
	public Enumeration getParameterNames() {
		Vector vec = new Vector();
		Enumeration enu = sr.getParameterNames();
		if (enu == null) {
			enu = vec.elements();
		}
		while (enu.hasMoreElements()) {
			vec.addElement(enu.nextElement());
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
	 * sr's values come first, then every local match in list order, so a name present in both
	 * sources returns both sets of values. Null local values appear as null elements, and the
	 * result is null when neither source has the name.
	 */
	public String[] getParameterValues(String name) {
		String[] rVal = null;
		if (name != null) {
			ArrayList buf = new ArrayList();
			String[] srVals = sr.getParameterValues(name);
			if (srVals != null && srVals.length > 0) {
				for (int i = 0; i < srVals.length; i++) {
					buf.add(srVals[i]);
				}
			}
			for (int i = 0; i < names.size(); i++) {
				if (name.equals(names.elementAt(i))) {
					buf.add(values.elementAt(i));
				}
			}
			if (buf.size() > 0) {
				rVal = (String[]) buf.toArray(new String[buf.size()]);
			}
		}
		return rVal;
	}

	/**
	 * Built fresh on each call from the merged names and values, so changes to the returned map do
	 * not reach the request.
	 */
	public Map getParameterMap() {
		java.util.HashMap map = new java.util.HashMap();
		java.util.Enumeration enu = this.getParameterNames();
		if (enu == null) {
			return map;
		}
		while (enu.hasMoreElements()) {
			String name = (String) enu.nextElement();
			map.put(name, getParameterValues(name));
		}
		return map;
	}

	public String getProtocol() {
		return sr.getProtocol();
	}

	public String getScheme() {
		return sr.getScheme();
	}

	public String getServerName() {
		return sr.getServerName();
	}

	public int getServerPort() {
		return sr.getServerPort();
	}

	public BufferedReader getReader() throws java.io.IOException {
		// 재설정된 POST 데이터가 없으면 원본 요청에서 읽는다.
		if (postData == null) {
			return sr.getReader();
		}
		// Only a null charset uses the platform default reader.
		if (encode == null) {
			return new BufferedReader(
				new InputStreamReader(new ByteArrayInputStream(postData)));
		} else {
			return new BufferedReader(
				new InputStreamReader(
					new ByteArrayInputStream(postData),
					encode));
		}
	}

	public String getRemoteAddr() {
		return sr.getRemoteAddr();
	}

	public String getRemoteHost() {
		return sr.getRemoteHost();
	}

	public void setAttribute(String name, Object value) {
		sr.setAttribute(name, value);
	}

	public void removeAttribute(String name) {
		sr.removeAttribute(name);
	}

	public Locale getLocale() {
		return sr.getLocale();
	}

	public Enumeration getLocales() {
		return sr.getLocales();
	}

	public boolean isSecure() {
		return sr.isSecure();
	}

	/**
	 * The URL is split at the first '?': the path goes to sr's dispatcher and the rest goes
	 * separately to SecureRequestDispacher. For "/next.jsp?x=1" the path is "/next.jsp" and the
	 * query is "x=1", while a '?' at position 0 is not split, so "?a=1" is passed whole as the
	 * path.
	 */
	public RequestDispatcher getRequestDispatcher(String url) {

		String clientInfo = (String) this.getAttribute("_shttp_client_info_");
		String req_URI = this.getRequestURI();
		if (clientInfo == null) {
			clientInfo = "";
		}

		String f_url = null;
		String queryString = null;

		int pos = url.indexOf("?");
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

		Logger.info(
			clientInfo,
			req_URI,
			"dispacher",
			"Secure Request Dispacher 객체를 생성합니다. URI : " + url);

		return new SecureRequestDispacher(sr.getRequestDispatcher(f_url), queryString);
	}

	public String getRealPath(String path) {
		return sr.getRealPath(path);
	}

	public int getRemotePort() {
		return sr.getRemotePort();
	}

	public String getLocalName() {
		return sr.getLocalName();
	}

	public String getLocalAddr() {
		return sr.getLocalAddr();
	}

	public int getLocalPort() {
		return sr.getLocalPort();
	}

	public String getAuthType() {
		return ((HttpServletRequest) sr).getAuthType();
	}

	public Cookie[] getCookies() {
		return ((HttpServletRequest) sr).getCookies();
	}

	public long getDateHeader(String name) {
		return ((HttpServletRequest) sr).getDateHeader(name);
	}

	/**
	 * The name is lower-cased before the lookup, so "Content-Type" matches the key "content-type",
	 * and a value found there hides sr's header.
	 */
	public String getHeader(String name) {
		if (name == null) {
			return null;
		}
		String value = (String) etcHeader.get(name.toLowerCase());
		if (value != null) {
			return value;
		}
		return ((HttpServletRequest) sr).getHeader(name);
	}

	/**
	 * When etcHeader has the name, only that one value is returned, and any values sr holds for it
	 * are hidden.
	 */
	public Enumeration getHeaders(String name) {
		if (name == null) {
			return null;
		}
		String value = (String) etcHeader.get(name.toLowerCase());
		if (value != null) {
			Vector vec = new Vector();
			vec.addElement(value);
			return vec.elements();
		}
		return ((HttpServletRequest) sr).getHeaders(name);
	}

	/**
	 * With an empty etcHeader, sr's enumeration is returned as is. Otherwise each key is added
	 * unless the identical string is already present, and the check is case-sensitive, so "Host"
	 * from sr and "host" both appear.
	 */
	public Enumeration getHeaderNames() {
		if (etcHeader.size() > 0) {
			Vector vec = new Vector();
			Enumeration enu = ((HttpServletRequest) sr).getHeaderNames();
			if (enu != null) {
				while (enu.hasMoreElements()) {
					vec.addElement(enu.nextElement());
				}
			}
			String[] keys = (String[]) etcHeader.keySet().toArray(new String[0]);
			for (int i = 0; i < keys.length; i++) {
				if (!vec.contains(keys[i])) {
					vec.addElement(keys[i]);
				}
			}
			return vec.elements();
		}
		return ((HttpServletRequest) sr).getHeaderNames();
	}

	public int getIntHeader(String name) {
		return ((HttpServletRequest) sr).getIntHeader(name);
	}

	public String getMethod() {
		return ((HttpServletRequest) sr).getMethod();
	}

	public String getPathInfo() {
		return ((HttpServletRequest) sr).getPathInfo();
	}

	public String getPathTranslated() {
		return ((HttpServletRequest) sr).getPathTranslated();
	}

	public String getContextPath() {
		return ((HttpServletRequest) sr).getContextPath();
	}

	public void setQueryString(String queryString) {
		// 초기의 queryString 과 동일한 값이 설정되면 null 로 처리한다.
		String sourceQueryString = ((HttpServletRequest) sr).getQueryString();
		if (sourceQueryString != null && sourceQueryString.equals(queryString)) {
			queryString = null;
		}

		// A null value clears getData, and so does a value equal to the source query string;
		// anything else is stored as bytes. The lists are not re-parsed here.
		if (queryString == null) {
			getData = null;
		} else {
			if (encode != null && !encode.equals("")) {
				try {
					getData = queryString.getBytes(encode);
				} catch (Exception ex) {
					getData = queryString.getBytes();
				}
			} else {
				getData = queryString.getBytes();
			}
		}
	}

	/**
	 * getData is appended after sr's query string with '&', so "a=1" plus "b=2" gives "a=1&b=2".
	 * With no source query string, the getData text alone is returned, and a null charset makes
	 * the two-argument String constructor throw, sending the call to the catch branch.
	 */
	public String getQueryString() {
		String sourceQueryString = ((HttpServletRequest) sr).getQueryString();
		if (getData == null || "".equals(new String(getData)))
			return sourceQueryString;

		try {
			return (sourceQueryString == null ? "" : sourceQueryString + "&") + new String(getData, encode);
		} catch (Exception e) {
			return (sourceQueryString == null ? "" : sourceQueryString + "&") + new String(getData);
		}
	}

	/**
	 * Only stores the bytes; the parameter lists change only when getAndPostDataParse runs.
	 */
	public void setPostString(String postString) {
		if (postString == null) {
			postData = null;
		} else if (encode != null && !encode.equals("")) {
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
	 * Returns "" rather than null when no replacement body is set.
	 */
	public String getPostString() {
		if (postData == null) {
			return "";
		}
		if (encode != null && !encode.equals("")) {
			try {
				return new String(postData, encode);
			} catch (Exception ex) {
			}
		}
		return new String(postData);
	}

	public String getRemoteUser() {
		return ((HttpServletRequest) sr).getRemoteUser();
	}

	public boolean isUserInRole(String role) {
		return ((HttpServletRequest) sr).isUserInRole(role);
	}

	public Principal getUserPrincipal() {
		return ((HttpServletRequest) sr).getUserPrincipal();
	}

	public String getRequestedSessionId() {
		return ((HttpServletRequest) sr).getRequestedSessionId();
	}

	public String getRequestURI() {
		return ((HttpServletRequest) sr).getRequestURI();
	}

	public StringBuffer getRequestURL() {
		return ((HttpServletRequest) sr).getRequestURL();
	}

	public String getServletPath() {
		return ((HttpServletRequest) sr).getServletPath();
	}

	/**
	 * Every session method returns sr's HttpSession.
	 */
	public HttpSession getSession() {
		return getSession(true);
	}

	public HttpSession getSession(boolean create) {
		return getGeneralSession(create);
	}

	public HttpSession getGeneralSession() {
		return getGeneralSession(true);
	}

	public HttpSession getGeneralSession(boolean create) {
		return ((HttpServletRequest) sr).getSession(create);
	}

	/**
	 * Read from the "_shttp_secure_session_" request attribute, so the result is null if nothing
	 * set that attribute.
	 */
	public SecureSession getSecureSession() {
		return (SecureSession) sr.getAttribute("_shttp_secure_session_");
	}

	public boolean isRequestedSessionIdValid() {
		return ((HttpServletRequest) sr).isRequestedSessionIdValid();
	}

	public boolean isRequestedSessionIdFromCookie() {
		return ((HttpServletRequest) sr).isRequestedSessionIdFromCookie();
	}

	public boolean isRequestedSessionIdFromURL() {
		return ((HttpServletRequest) sr).isRequestedSessionIdFromURL();
	}

	public boolean isRequestedSessionIdFromUrl() {
		return ((HttpServletRequest) sr).isRequestedSessionIdFromURL();
	}

	public ServletRequest getRequest() {
		return sr;
	}

	/**
	 * Replaces only the field the delegating methods use; the parent keeps its request, and the
	 * lists and replacement bytes stay unchanged.
	 */
	public void setRequest(ServletRequest sr) {
		this.sr = sr;
	}

}
