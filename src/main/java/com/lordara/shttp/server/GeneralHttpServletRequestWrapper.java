/*
 * Wraps an HTTP servlet request so its query and form-encoded body can be parsed into an editable
 * list of parameters, changed, and written back as raw bytes. Construction stores the raw query
 * and body bytes, then getAndPostDataParse fills three parallel vectors of type, name and value.
 * The index-based methods edit those vectors, and getAndPostDataRebuild serializes them back into
 * the bytes that getQueryString, getPostString, getInputStream, getReader and getContentLength
 * expose. Parameter lookups merge these entries with the wrapped request's own parameters when
 * EnvSetup.ParametersRebuildLevel is at least 2. Most other ServletRequest and HttpServletRequest
 * methods pass straight through to the wrapped request held in sr.
 */
package com.lordara.shttp.server;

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
 * Every delegating method reads the wrapped request through sr rather than through the superclass.
 * So setRequest changes where those calls go, while the parsed vectors keep the entries built from
 * the earlier request.
 */
public class GeneralHttpServletRequestWrapper extends HttpServletRequestWrapper implements ServletRequest, HttpServletRequest, DynamicRequest, Serializable {
    /**
     * Wrapped request. The header, session and path methods cast it to HttpServletRequest, so it
     * must be one.
     */
    protected ServletRequest sr = null;
    /**
     * Raw query-string bytes in the encode charset; null means no query. They are replaced by
     * setQueryString and getAndPostDataRebuild.
     */
    protected byte[] getData = null;
    /**
     * Raw request body bytes. They are parsed into parameters only for form-urlencoded content,
     * but getReader, getContentLength and getInputStream (when mi is null) always serve them.
     */
    protected byte[] postData = null;
    /**
     * Charset name used to turn the raw bytes into text and back. Null or empty means the platform
     * default and the one-argument decode and encode calls.
     */
    protected String encode = null;
    /**
     * types, names and values are parallel: index i in each describes the same parameter, so every
     * add or remove must touch all three together. The type is "GET" or "POST".
     */
    protected Vector types = new Vector();
    protected Vector names = new Vector();
    protected Vector values = new Vector();
    /**
     * Optional body stream; when it is set, getInputStream returns it instead of a stream over
     * postData.
     */
    protected ServletInputStream mi = null;
    protected String getDataStr = null;

    /**
     * Parse failures here and in the other constructors are printed and swallowed. The vectors are
     * then left partly filled or empty, and construction still succeeds.
     */
    public GeneralHttpServletRequestWrapper(ServletRequest sr, byte[] getData, byte[] postData) {
        super((HttpServletRequest)sr);
        this.sr = sr;
        this.getData = getData;
        this.postData = postData;

        try {
            this.getAndPostDataParse();
        } catch (Exception uee) {
            uee.printStackTrace();
        }
    }

    public GeneralHttpServletRequestWrapper(ServletRequest sr, byte[] getData, byte[] postData, String encode) {
        super((HttpServletRequest)sr);
        this.sr = sr;
        this.getData = getData;
        this.postData = postData;
        this.encode = encode;

        try {
            this.getAndPostDataParse();
        } catch (Exception uee) {
            uee.printStackTrace();
        }
    }
    /**
     * encode is stored before setQueryString runs, so the query text is turned into bytes with
     * that charset. Swapping the two steps would use the platform default instead.
     */
    public GeneralHttpServletRequestWrapper(ServletRequest sr, String getDatastr, byte[] postData, String encode) {
        super((HttpServletRequest)sr);
        this.sr = sr;
        this.postData = postData;
        this.encode = encode;
        this.setQueryString(getDatastr);
        try {
            this.getAndPostDataParse();
        } catch (Exception uee) {
            uee.printStackTrace();
        }
    }

    public GeneralHttpServletRequestWrapper(ServletRequest sr, ServletInputStream mi, byte[] getData, byte[] postData, String encode) {
        super((HttpServletRequest)sr);
        this.sr = sr;
        this.getData = getData;
        this.postData = postData;
        this.encode = encode;
        this.mi = mi;

        try {
            this.getAndPostDataParse();
        } catch (Exception uee) {
            uee.printStackTrace();
        }
    }

    /**
     * Rebuilds the parameter list from scratch out of getData and postData, so unsaved edits made
     * through the index methods are lost; call getAndPostDataRebuild first to keep them. Query
     * entries come first, then body entries. The body is read only when getContentType starts with
     * application/x-www-form-urlencoded. An unsupported encode charset throws from the byte
     * decoding step.
     */
    public void getAndPostDataParse() throws UnsupportedEncodingException {
        this.names.removeAllElements();
        this.values.removeAllElements();
        this.types.removeAllElements();

        dataParse(getData, "GET");

        String ctype = getContentType();
        if (ctype != null && ctype.startsWith("application/x-www-form-urlencoded")) {
            dataParse(postData, "POST");
        }
    }

    /**
     * Parses already-decoded text the same way as the byte overload below: it splits on '&' and
     * '=' and appends one entry per piece, tagged with type.
     */
    private void dataParse(String dataStr, String type) throws UnsupportedEncodingException {

        if (dataStr == null) return;

        String req_URI = getRequestURI();
        String clientInfo = (String)this.getAttribute("_shttp_client_info_");

        Logger.debug(clientInfo,req_URI, type, new String(dataStr));

        String[] dataArr = Util.split(dataStr, '&');
        if (dataArr == null) return;

        for (int i=0; i<dataArr.length; i++) {
            String[] nv = Util.split(dataArr[i], '=');
            if (nv == null) continue;
            if (nv.length == 0) continue;

            // A piece with no '=' becomes a name-only entry with a null value. For example, "flag"
            // gives name "flag" and value null, which getParameter returns as null.
            if (nv.length == 1) {
                if (encode != null && !encode.equals("")) {
                    String name = nv[0];

                    try {
                        name = URLDecoder.decode(name, encode);
                    } catch (Exception ee) {}

                    names.add(name);
                    values.add(null);
                    types.add(type);
                } else {
                    String name = null;
                    try {
                        name = URLDecoder.decode(nv[0]);
                    } catch (Exception ee) {
                        name = nv[0];
                    }
                    names.add(name);
                    values.add(null);
                    types.add(type);
                }
            } else {

                //name,value 쌍에서 value 안에 = 이 있을경우 = 나오는 부분까지가 value 임........
                if (nv.length > 2) {
                    // Pieces after the second are re-joined with '=', so "a=b=c" yields name "a"
                    // and value "b=c".
                    for (int j=2; j<nv.length; j++) {
                        nv[1] = nv[1] + "=" + nv[j];
                    }
                }

                if (encode != null && !encode.equals("")) {
                    String name = nv[0], value = nv[1];

                    try {
                        // When EnvSetup.CharacterEncodingTo is set, the text is first turned back
                        // into bytes with that charset and re-read as encode before decoding. A
                        // decode failure is ignored and the undecoded text is kept.
                        if (EnvSetup.CharacterEncodingTo != null) {
                            name = URLDecoder.decode(new String(name.getBytes(EnvSetup.CharacterEncodingTo), encode));
                        } else {
                            name = URLDecoder.decode(name, encode);
                        }

                    } catch (Exception ee) {}


                    try {
                        if (EnvSetup.CharacterEncodingTo != null) {
                          value = URLDecoder.decode(new String(value.getBytes(EnvSetup.CharacterEncodingTo), encode));
                        } else {
                          value = URLDecoder.decode(value, encode);
                        }
                    } catch (Exception ee) {}

                    names.add(name);
                    values.add(value);
                    types.add(type);
                } else {
                    String name = null;
                    try {
                        name = URLDecoder.decode(nv[0]);
                    } catch (Exception ee) {
                        name = nv[0];
                    }

                    String value = null;
                    try {
                        value = URLDecoder.decode(nv[1]);
                    } catch (Exception ee) {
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
     * Main parser used by getAndPostDataParse. It turns the bytes into text with encode (or the
     * platform default) and logs the text with the client-info attribute and URI. It then splits
     * the text into '&'-separated pairs. Null data adds nothing.
     */
    private void dataParse(byte[] data, String type) throws UnsupportedEncodingException {

        if (data == null) return;

        String dataStr = null;
        if (encode != null && !encode.equals("")) {
            try {
                dataStr = new String(data, encode);
            } catch (UnsupportedEncodingException uee) {
                // Rethrown so that getAndPostDataParse and setCharacterEncoding report an unknown
                // charset to their caller.
                throw uee;
            }
        } else {
            dataStr = new String(data);
        }


        String req_URI = getRequestURI();
        String clientInfo = (String)this.getAttribute("_shttp_client_info_");

        Logger.debug(clientInfo, req_URI, type, new String(dataStr));

        String[] dataArr = Util.split(dataStr, '&');
        if (dataArr == null) return;

        // Nothing is added for a piece when Util.split yields null or no pieces for it.
        for (int i=0; i<dataArr.length; i++) {
            String[] nv = Util.split(dataArr[i], '=');
            if (nv == null) continue;
            if (nv.length == 0) continue;

            // A piece without '=' is stored as a name with a null value, and rebuilds as the bare
            // name.
            if (nv.length == 1) {
                if (encode != null && !encode.equals("")) {
                    String name = nv[0];

                    try {
                        name = URLDecoder.decode(name, encode);
                    } catch (Exception ee) {}

                    names.add(name);
                    values.add(null);
                    types.add(type);
                } else {
                    String name = null;
                    try {
                        name = URLDecoder.decode(nv[0]);
                    } catch (Exception ee) {
                        name = nv[0];
                    }
                    names.add(name);
                    values.add(null);
                    types.add(type);
                }
            } else {

                //name,value 쌍에서 value 안에 = 이 있을경우 = 나오는 부분까지가 value 임........
                if (nv.length > 2) {
                    // The value keeps any further '=' signs, so "k=x=y" stores value "x=y".
                    for (int j=2; j<nv.length; j++) {
                        nv[1] = nv[1] + "=" + nv[j];
                    }
                }

                if (encode != null && !encode.equals("")) {
                    String name = nv[0], value = nv[1];

                    try {
                        // The name and value are decoded independently, so a failure on one leaves
                        // the other decoded.
                        if (EnvSetup.CharacterEncodingTo != null) {
                            name = URLDecoder.decode(new String(name.getBytes(EnvSetup.CharacterEncodingTo), encode));
                        } else {
                            name = URLDecoder.decode(name, encode);
                        }

                    } catch (Exception ee) {}


                    try {
                        if (EnvSetup.CharacterEncodingTo != null) {
                          value = URLDecoder.decode(new String(value.getBytes(EnvSetup.CharacterEncodingTo), encode));
                        } else {
                          value = URLDecoder.decode(value, encode);
                        }
                    } catch (Exception ee) {}

                    names.add(name);
                    values.add(value);
                    types.add(type);
                } else {
                    // Without a charset, the one-argument decode is used, and a failure keeps the
                    // raw text. A malformed pair therefore still appears, with its undecoded name
                    // or value.
                    String name = null;
                    try {
                        name = URLDecoder.decode(nv[0]);
                    } catch (Exception ee) {
                        name = nv[0];
                    }

                    String value = null;
                    try {
                        value = URLDecoder.decode(nv[1]);
                    } catch (Exception ee) {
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
     * Serializes the vectors back into raw bytes. Entries typed "GET" go to the query and every
     * other type to the body, joined with '&' in vector order and URL-encoded with encode. A null
     * value is written as the bare name, while an empty value gives "name=". For example,
     * (GET,a,1), (POST,b,null) and (POST,c,"") give query "a=1" and body "b&c=". The vectors are
     * not reparsed and keep their current values.
     */
    public void getAndPostDataRebuild() throws UnsupportedEncodingException {

        StringBuffer getBuf = new StringBuffer();
        StringBuffer postBuf = new StringBuffer();

        for (int i=0; i<names.size(); i++) {
            String name = (String)names.elementAt(i);
            String value = (String)values.elementAt(i);
            String type = (String)types.elementAt(i);

            // Anything not exactly "GET", including a null type, is treated as body data.
            if (type != null && type.equals("GET")) {
                if (getBuf.length() > 0) getBuf.append("&");
                // If encoding with the charset throws, the one-argument encode is used for that
                // item instead.
                if (encode != null && !encode.equals("")) {
                    try {
                        getBuf.append(URLEncoder.encode(name, encode));
                    } catch (Exception ee) {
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
                        } catch (Exception ee) {
                            getBuf.append(URLEncoder.encode(value));
                        }
                    } else {
                        getBuf.append(URLEncoder.encode(value));
                    }
                }
            } else {
                if (postBuf.length() > 0) postBuf.append("&");
                if (encode != null && !encode.equals("")) {
                    try {
                        postBuf.append(URLEncoder.encode(name, encode));
                    } catch (Exception ee) {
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
                        } catch (Exception ee) {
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

        // An empty result sets getData to null, which getQueryString then reports as "".
        if (!getStr.equals("")) {
            if (encode != null && !encode.equals("")) {
                try {
                    getData = getStr.getBytes(encode);
                } catch (Exception ee) {
                    getData = getStr.getBytes();
                }
            } else {
                getData = getStr.getBytes();
            }
        } else {
            getData = null;
        }

        // The body is rewritten only for form-urlencoded requests. For other content types,
        // postData keeps its bytes and the body-typed entries are left out of the output.
        String ctype = getContentType();
        if (ctype != null && ctype.startsWith("application/x-www-form-urlencoded")) {
            if (!postStr.equals("")) {
                if (encode != null && !encode.equals("")) {
                    try {
                        postData = postStr.getBytes(encode);
                    } catch (Exception ee) {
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

    public int getParameterCount() {
        return names.size();
    }

    /**
     * The index-based accessors throw ArrayIndexOutOfBoundsException from Vector when the index is
     * outside 0 to getParameterCount()-1.
     */
    public String getParameterType(int index) {
        return (String)this.types.elementAt(index);
    }

    /**
     * The type is upper-cased before checking, so "post" is stored as "POST". Anything other than
     * GET or POST is rejected and nothing changes.
     */
    public void setParameterType(int index, String type) throws InvalidTypeException {

        if (type == null) {
          throw new InvalidTypeException("파라메터 Type 이 null 일 수 없습니다.");
        }

        type = type.toUpperCase();
        if (!type.equals("GET") && !type.equals("POST")) {
            throw new InvalidTypeException("Type 은 GET 또는 POST 만 가능합니다.");
        }

        this.types.set(index, type);
    }

    public String getParameterName(int index) {
        return (String)this.names.elementAt(index);
    }

    /**
     * Empty names are allowed; only null is rejected. Duplicate names are kept as separate
     * entries.
     */
    public void setParameterName(int index, String name) throws InvalidNameException {

        if (name == null) {
          throw new InvalidNameException("파라메터 Name 이 null 일 수 없습니다.");
        }

        this.names.set(index, name);
    }

    public String getParameterValue(int index) {
        return (String)this.values.elementAt(index);
    }

    /**
     * A null value is stored as "", so after this call the entry rebuilds as "name=" rather than
     * as a bare name.
     */
    public void setParameterValue(int index, String value) {

        if (value == null) {
          value = "";
        }

        this.values.set(index, value);
    }

    /**
     * All checks run before any vector is touched, so a rejected call leaves the three vectors
     * aligned and unchanged. An accepted entry is appended at the end.
     */
    public void addParameter(String type, String name, String value) throws InvalidTypeException, InvalidNameException {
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

        if (value == null) value = "";

        this.types.add(type);
        this.names.add(name);
        this.values.add(value);
    }

    /**
     * The three setters run in order, so if the name is rejected the type has already changed.
     */
    public void setParameter(int index, String type, String name, String value) throws InvalidTypeException, InvalidNameException {
        this.setParameterType(index, type);
        this.setParameterName(index, name);
        this.setParameterValue(index, value);
    }

    public void removeParameter(int index) {
        this.types.removeElementAt(index);
        this.names.removeElementAt(index);
        this.values.removeElementAt(index);
    }


    //================================= for ServletRequest ======================================
    public Object getAttribute(String name) {
        return this.sr.getAttribute(name);
    }

    public Enumeration getAttributeNames() {
        return this.sr.getAttributeNames();
    }

    /**
     * Reports the wrapper's own charset, not the wrapped request's.
     */
    public String getCharacterEncoding() {
        return this.encode;
    }

    /**
     * Changing the charset reparses the raw bytes and discards unrebuilt edits. An unsupported
     * name throws UnsupportedEncodingException after encode has already been replaced.
     */
    public void setCharacterEncoding(String encode) throws UnsupportedEncodingException {
        this.encode = encode;
        getAndPostDataParse();
    }

    /**
     * This applies to multipart/form-data or application/shttp content, matched anywhere in the
     * wrapped request's own content type, ignoring case. The length comes from the
     * Source-Content-Length header, then the second header, then mi.available(), or 0 without a
     * stream. A header that is not a number makes the parse throw, and -1 is returned. For other
     * types, the length is that of postData, or 0 when it is null.
     */
    public int getContentLength() {
        String ctype = this.sr.getContentType();

        if (ctype != null && (ctype.toLowerCase().indexOf(("multipart/form-data")) >=0 || ctype.toLowerCase().indexOf("application/shttp") >=0 )) {

            try {

                String clen = this.getHeader("Source-Content-Length");

                if (clen == null) {
                    clen = this.getHeader("Soruce-Content-Size");
                }

                if (clen != null) return Integer.parseInt(clen);

                if (mi == null) {
                    return 0;
                } else {
                    return mi.available();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
                return -1;
            }
        }

        if (this.postData == null) {
            return 0;
        }

        return this.postData.length;
    }

    /**
     * A non-empty Source-Content-Type header overrides the wrapped request's content type. This
     * value decides whether the body is parsed as form data.
     */
    public String getContentType() {
        String oct = this.getHeader("Source-Content-Type");

        if (oct != null && !oct.equals("")) {
            return oct;
        }

        return this.sr.getContentType();
    }

    /**
     * Without mi, each call builds a new stream over the current postData. Reading it does not
     * consume the bytes for later calls or for getReader.
     */
    public ServletInputStream getInputStream() throws IOException {
        if (mi == null) {
            return new SecureServletInputStream(postData);
        } else {
            return mi;
        }
    }

    /**
     * With EnvSetup.ParametersRebuildLevel of 2 or more, a non-null value from the wrapped request
     * wins. Otherwise the first local entry with that name is returned, which may be null for a
     * name-only entry.
     */
    public String getParameter(String name) {

        if (name == null) return null;

        if (EnvSetup.ParametersRebuildLevel >= 2) {
            String value = this.sr.getParameter(name);
            if (value != null) return value;
        }

        for (int i=0; i<this.names.size(); i++) {
            if (name.equals(this.names.elementAt(i))) {
                return (String)this.values.elementAt(i);
            }
        }
        return null;
    }

    /**
     * Names from the wrapped request (at level 2 or more) come first, then local names. Each name
     * is listed once, in first-seen order.
     */
    public Enumeration getParameterNames() {

        Vector vec = new Vector();

        if (EnvSetup.ParametersRebuildLevel >= 2) {
            Enumeration enu = this.sr.getParameterNames();

            if (enu == null) {
                enu = vec.elements();
            }

            while (enu.hasMoreElements()) {
                String name = (String)enu.nextElement();
                if (!vec.contains(name)) vec.addElement(name);
            }
        }

        for (int i=0; i<this.names.size(); i++) {
            String name = (String)this.names.elementAt(i);

            if (!vec.contains(name)) vec.addElement(name);
        }
        return vec.elements();
    }

    /**
     * Collects the wrapped request's values (at level 2 or more) followed by every matching local
     * value, so a name held by both sources returns both sets. It returns null when nothing
     * matches, rather than an empty array.
     */
    public String[] getParameterValues(String name) {
        if (name == null) return null;

        Vector buf = new Vector();

        if (EnvSetup.ParametersRebuildLevel >= 2) {
            String[] srVals = this.sr.getParameterValues(name);
            if (srVals != null && srVals.length > 0) {
                for (int i=0; i<srVals.length; i++) {
                    buf.addElement(srVals[i]);
                }
            }
        }

        for (int i=0; i<this.names.size(); i++) {
            if (name.equals(this.names.elementAt(i))) {
                buf.addElement(this.values.elementAt(i));
            }
        }

        if (buf.size() == 0) return null;

        String[] result = new String[buf.size()];

        for (int i=0; i<result.length; i++) {
            result[i] = (String)buf.elementAt(i);
        }

        return result;
    }

    /**
     * The map is built fresh on each call from getParameterNames and getParameterValues, so later
     * edits are not reflected in a map already returned.
     */
    public Map getParameterMap() {

        HashMap map = new HashMap();

        Enumeration enu = getParameterNames();
        if (enu == null) return map;

        while (enu.hasMoreElements()) {
            String name = (String)enu.nextElement();
            map.put(name, this.getParameterValues(name));
        }
        return map;
    }

    public String getProtocol() {
        return this.sr.getProtocol();
    }

    public String getScheme() {
        return this.sr.getScheme();
    }

    public String getServerName() {
        return this.sr.getServerName();
    }

    public int getServerPort() {
        return this.sr.getServerPort();
    }

    /**
     * Reads postData with encode, or with the platform default charset when encode is null. A null
     * body gives an empty reader, and each call starts again from the first byte.
     */
    public BufferedReader getReader() throws IOException {
        if (this.encode == null) {
            return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(this.postData == null ? new byte[0] : this.postData)));
        } else {
            return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(this.postData == null ? new byte[0] : this.postData), this.encode));
        }
    }

    /**
     * When EnvSetup.ClientAddrHeader names a header and the wrapped request carries a non-empty
     * value for it, that value replaces the socket address.
     */
    public String getRemoteAddr() {

        String remoteAddr = this.sr.getRemoteAddr();

        if (EnvSetup.ClientAddrHeader != null && !EnvSetup.ClientAddrHeader.equals("")) {
            String x_remoteAddr = ((HttpServletRequest)this.sr).getHeader(EnvSetup.ClientAddrHeader);

            if(x_remoteAddr != null && !x_remoteAddr.equals("")) {
                remoteAddr = x_remoteAddr;
            }
        }
        return remoteAddr;
    }

    public String getRemoteHost() {
        return this.sr.getRemoteHost();
    }

    public void setAttribute(String name, Object value) {
        this.sr.setAttribute(name, value);
    }

    public void removeAttribute(String name) {
        this.sr.removeAttribute(name);
    }

    public Locale getLocale() {
        return this.sr.getLocale();
    }

    public Enumeration getLocales() {
        return this.sr.getLocales();
    }

    public boolean isSecure() {
        return this.sr.isSecure();
    }

    /**
     * The target is split at the first '?' only when it is past position 0. For example,
     * "/a.jsp?x=1" gives path "/a.jsp" and query "x=1". The path goes to the wrapped request's
     * dispatcher, and the query is handed to SecureRequestDispacher along with it.
     */
    public RequestDispatcher getRequestDispatcher(String url) {

        String clientInfo = (String)this.getAttribute("_shttp_client_info_");
        String req_URI = getRequestURI();
        if (clientInfo == null) clientInfo = "";

        String f_url = null;
        String queryString = null;
        int pos = url.indexOf("?");
        if (pos > 0) {
            try {
                f_url = url.substring(0, pos);
                queryString = url.substring(pos+1);
            } catch (Exception ee) {
                f_url = url;
                queryString = null;
            }
        } else {
            f_url = url;
            queryString = null;
        }

        Logger.info(clientInfo,req_URI,"dispacher", "Secure Request Dispacher 객체를 생성합니다. URI : "+url);
        return new SecureRequestDispacher(this.sr.getRequestDispatcher(f_url), queryString);
    }

    public String getRealPath(String path) {
        return this.sr.getRealPath(path);
    }


    public int getRemotePort() {
        return this.sr.getRemotePort();
    }

    public String getLocalName() {
        return this.sr.getLocalName();
    }

    public String getLocalAddr() {
        return this.sr.getLocalAddr();
    }

    public int getLocalPort() {
        return this.sr.getLocalPort();
    }

    //================================= for HttpServletRequest ======================================

    public String getAuthType() {
        return ((HttpServletRequest)this.sr).getAuthType();
    }

    public Cookie[] getCookies() {
        return ((HttpServletRequest)this.sr).getCookies();
    }

    public long getDateHeader(String name) {
        return ((HttpServletRequest)this.sr).getDateHeader(name);
    }

    public String getHeader(String name) {
        return  ((HttpServletRequest)this.sr).getHeader(name);
    }

    public Enumeration getHeaders(String name) {
        return ((HttpServletRequest)this.sr).getHeaders(name);
    }

    public Enumeration getHeaderNames() {
        return ((HttpServletRequest)this.sr).getHeaderNames();
    }

    public int getIntHeader(String name) {
        return ((HttpServletRequest)this.sr).getIntHeader(name);
    }

    public String getMethod() {
        return ((HttpServletRequest)this.sr).getMethod();
    }

    public String getPathInfo() {
        return ((HttpServletRequest)this.sr).getPathInfo();
    }

    public String getPathTranslated() {
        return ((HttpServletRequest)this.sr).getPathTranslated();
    }

    public String getContextPath() {
        return ((HttpServletRequest)this.sr).getContextPath();
    }

    /**
     * Only stores bytes; the parameter vectors are not updated until getAndPostDataParse runs.
     * Null clears the query.
     */
    public void setQueryString(String queryString) {
        if (queryString == null) {
            this.getData = null;
            return;
        }

        if (encode != null && !encode.equals("")) {
            try {
                this.getData = queryString.getBytes(encode);
            } catch (Exception ee) {
                this.getData = queryString.getBytes();
            }
        } else {
            this.getData = queryString.getBytes();
        }
    }

    /**
     * A null query returns "" rather than null. If decoding with encode fails, the platform
     * default is used.
     */
    public String getQueryString() {
        if (this.getData == null) {
            return "";
        }

        if (encode != null && !encode.equals("")) {
            try {
                return new String(this.getData, this.encode);
            } catch (Exception ee) {}
        }

        return new String(this.getData);
    }

    /**
     * Like setQueryString but for the body. The vectors change only after the next
     * getAndPostDataParse, and only for form-urlencoded content.
     */
    public void setPostString(String postString) {
        if (postString == null) {
            this.postData = null;
            return;
        }

        if (encode != null && !encode.equals("")) {
            try {
                this.postData = postString.getBytes(encode);
            } catch (Exception ee) {
                this.postData = postString.getBytes();
            }
        } else {
            this.postData = postString.getBytes();
        }
    }

    /**
     * Returns "" for a null body. If the charset fails, the platform default is used.
     */
    public String getPostString() {
        if (this.postData == null) {
            return "";
        }

        if (encode != null && !encode.equals("")) {
            try {
                return new String(this.postData, this.encode);
            } catch (Exception ee) {}
        }

        return new String(this.postData);
    }

    public String getRemoteUser() {
        return ((HttpServletRequest)this.sr).getRemoteUser();
    }

    public boolean isUserInRole(String role) {
        return ((HttpServletRequest)this.sr).isUserInRole(role);
    }

    public Principal getUserPrincipal() {
        return ((HttpServletRequest)this.sr).getUserPrincipal();
    }

    public String getRequestedSessionId() {
        return ((HttpServletRequest)this.sr).getRequestedSessionId();
    }

    public String getRequestURI() {
        return ((HttpServletRequest)this.sr).getRequestURI();
    }

    public StringBuffer getRequestURL() {
        return ((HttpServletRequest)this.sr).getRequestURL();
    }

    public String getServletPath() {
        return  ((HttpServletRequest)this.sr).getServletPath();
    }

    /**
     * Same as getSession(true), so a session is created when none exists.
     */
    public HttpSession getSession() {
        return getSession(true);
    }

    public HttpSession getSession(boolean create) {
        return ((HttpServletRequest)this.sr).getSession(create);
    }

    public boolean isRequestedSessionIdValid() {
        return ((HttpServletRequest)this.sr).isRequestedSessionIdValid();
    }

    public boolean isRequestedSessionIdFromCookie() {
        return ((HttpServletRequest)this.sr).isRequestedSessionIdFromCookie();
    }

    public boolean isRequestedSessionIdFromURL() {
        return ((HttpServletRequest)this.sr).isRequestedSessionIdFromURL();
    }

    /**
     * Answers the same as isRequestedSessionIdFromURL.
     */
    public boolean isRequestedSessionIdFromUrl() {
        return ((HttpServletRequest)this.sr).isRequestedSessionIdFromURL();
    }

    public ServletRequest getRequest() {
        return this.sr;
    }

    /**
     * Does not reparse; the vectors and raw bytes stay those of the earlier request.
     */
    public void setRequest(ServletRequest sr) {
        this.sr = sr;
    }

    /**
     * Acts only when EnvSetup.ObjectGCFlag is set. It first reads the logging attributes through
     * sr, which must happen before sr is cleared, and then drops the references held by every
     * field.
     */
    protected void finalize() {

        if (EnvSetup.ObjectGCFlag) {
            String clientInfo = (String)this.getAttribute("_shttp_client_info_");
            String req_URI = (String)this.getAttribute("_shttp_req_URI_");
            Logger.temp(clientInfo,req_URI,"gc", "@@@@ GeneralHttpServeltRequestWrapper.class 가비지 컬렉터 수행 @@@@");
            this.sr = null;
            this.getData = null;
            this.postData = null;
            this.encode = null;

            if (this.types != null) {
                this.types.clear();
                this.types = null;
            }
            if (this.names != null) {
                this.names.clear();
                this.names = null;
            }
            if (this.values  != null) {
                this.values.clear();
                this.values = null;
            }
            this.mi = null;
        } else {
            return;
        }
    }

}
