/*
 * Stand-in for the maker's com.lordara.iniplugin.IniPlugin (the INISAFE Web 6 / CrossWeb server
 * side). The maker's library is not available and was never fetched or decompiled, and the real
 * client's message format is not known. Hands on to java.util.Base64, java.net.URLDecoder and
 * java.net.URLEncoder. It does NOT encrypt: it defines and speaks this plain format instead.
 *
 * Charset: the request's character encoding, or UTF-8 when the request has none.
 *
 * Request (read by init()):
 * - INIpluginData (required): Base64 (RFC 4648 basic alphabet) of the bytes, in the charset, of an
 *   application/x-www-form-urlencoded text such as "a=1&b=%ED%95%9C". getNotParsedData() returns
 *   that form text as is. getParameterNames/getParameter/getParameterValues give the fields of it:
 *   split at '&', then at the first '='; name and value are URL-decoded in the charset; a field
 *   with no '=' has the value ""; empty fields are skipped; names keep their first-seen order.
 * - INIpluginCert (optional): Base64 text of the client certificate. Client authentication is on
 *   (isClientAuth() is true) exactly when this parameter is present and not empty.
 * - INIpluginSign (optional): Base64 text of the client's signature (auth info).
 * - INIpluginVID (optional): Base64 text of the client's VID random.
 *   getClientCertificate2/getClientSign/getVIDRandom return these texts URL-encoded in the charset,
 *   so they are form-safe when appended raw to a form string; "" when the parameter is absent
 *   or empty.
 * The client must form-encode these Base64 values ('+' as %2B). A space in them is taken back to
 * '+', since Base64 text has no spaces. Text that is not Base64 makes init() fail.
 *
 * Response:
 * - encryptResponse(byte[] body): Base64 of the body.
 * - Encrypt(String text): Base64 of the text's bytes in the charset.
 *
 * The properties path (filter init-param web6_propertiesPath, may be null) is accepted and not
 * read: this stand-in has no keys or settings. The response object is not used.
 */
package com.lordara.iniplugin;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IniPlugin {

    private static final String PARAM_DATA = "INIpluginData";
    private static final String PARAM_CERT = "INIpluginCert";
    private static final String PARAM_SIGN = "INIpluginSign";
    private static final String PARAM_VID = "INIpluginVID";

    private final HttpServletRequest request;
    private final String charset;

    private String formText;
    private final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
    private String clientCert;
    private String clientSign;
    private String vidRandom;

    public IniPlugin(HttpServletRequest req, HttpServletResponse res, String propertiesPath) {
        this.request = req;
        String enc = req.getCharacterEncoding();
        this.charset = (enc == null || enc.isEmpty()) ? "UTF-8" : enc;
    }

    /** Reads INIpluginData and the client-auth parameters from the request. */
    public void init() throws IOException {
        String data = request.getParameter(PARAM_DATA);
        if (data == null) {
            throw new IOException("request has no " + PARAM_DATA + " parameter");
        }
        formText = new String(decodeBase64(PARAM_DATA, data), charset);
        params.clear();
        for (String field : formText.split("&")) {
            if (field.isEmpty()) {
                continue;
            }
            int eq = field.indexOf('=');
            String name = urlDecode(eq < 0 ? field : field.substring(0, eq));
            String value = eq < 0 ? "" : urlDecode(field.substring(eq + 1));
            List<String> values = params.get(name);
            if (values == null) {
                values = new ArrayList<String>();
                params.put(name, values);
            }
            values.add(value);
        }
        clientCert = readBase64Param(PARAM_CERT);
        clientSign = readBase64Param(PARAM_SIGN);
        vidRandom = readBase64Param(PARAM_VID);
    }

    /** The url-encoded form text carried in INIpluginData, as is (null before init()). */
    public String getNotParsedData() {
        return formText;
    }

    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(params.keySet());
    }

    public String getParameter(String name) {
        List<String> values = params.get(name);
        return values == null ? null : values.get(0);
    }

    public String[] getParameterValues(String name) {
        List<String> values = params.get(name);
        return values == null ? null : values.toArray(new String[values.size()]);
    }

    public boolean isClientAuth() {
        return clientCert != null;
    }

    public String getClientCertificate2() throws UnsupportedEncodingException {
        return formSafe(clientCert);
    }

    public String getClientSign() throws UnsupportedEncodingException {
        return formSafe(clientSign);
    }

    public String getVIDRandom() throws UnsupportedEncodingException {
        return formSafe(vidRandom);
    }

    public String encryptResponse(byte[] body) {
        return Base64.getEncoder().encodeToString(body);
    }

    public String Encrypt(String text) throws UnsupportedEncodingException {
        return Base64.getEncoder().encodeToString(text.getBytes(charset));
    }

    private String readBase64Param(String name) throws IOException {
        String value = request.getParameter(name);
        if (value == null || value.isEmpty()) {
            return null;
        }
        value = value.replace(' ', '+');
        decodeBase64(name, value);
        return value;
    }

    private static byte[] decodeBase64(String name, String text) throws IOException {
        try {
            return Base64.getDecoder().decode(text.replace(' ', '+'));
        } catch (IllegalArgumentException e) {
            throw new IOException(name + " is not Base64: " + e.getMessage(), e);
        }
    }

    private String urlDecode(String s) throws IOException {
        try {
            return URLDecoder.decode(s, charset);
        } catch (IllegalArgumentException e) {
            throw new IOException(PARAM_DATA + " holds a malformed form field: " + e.getMessage(), e);
        }
    }

    private String formSafe(String value) throws UnsupportedEncodingException {
        return value == null ? "" : URLEncoder.encode(value, charset);
    }
}
