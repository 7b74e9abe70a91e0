/*
 * Wraps a servlet response so that a page's output, headers and status reach the response held in
 * sr, while keeping state the surrounding S-HTTP layer reads back: the last status code, whether
 * flushBuffer ran, and the last content type. Status codes of 510 and above can be sent as 500,
 * with the real code carried in an S-HTTP-Status header, when EnvSetup.SHTTPStatusCodeWrapping is
 * set. sendError either forwards to an error page configured for that code or writes a default
 * error page with S-HTTP headers, optionally passing the body through the pluggable encoder first.
 * The static EnvSetup settings are read on each call, so they take effect without rebuilding the
 * wrapper. setResponse can swap sr, after which the methods that go through sr use the new
 * response.
 */
package com.lordara.shttp.mos;

import com.lordara.core.util.Base64Util;
import com.lordara.shttp.server.CryptoUtil;
import com.lordara.shttp.server.EnvSetup;
import com.lordara.shttp.server.HttpStatusHandler;
import com.lordara.shttp.server.Logger;
import com.lordara.shttp.server.PluggableProductsEngine;
import com.lordara.shttp.server.SecureResponse;
import com.lordara.shttp.server.SecureServletOutputStream;
import com.lordara.shttp.server.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class CrossWebResponseWrapper extends HttpServletResponseWrapper
    implements ServletResponse, HttpServletResponse, SecureResponse, Serializable {
    /**
     * Source of the _shttp_ts2mode_, _shttp_exception_ and _shttp_client_info_ attributes, of the
     * request URI, and of the dispatcher used to forward to configured error pages.
     */
    protected ServletRequest req = null;
    protected ServletResponse fsr = null;
    protected ServletResponse sr = null;
    protected String encode = null;
    /**
     * byteOut and writer stay null until the page calls getOutputStream or getWriter, so
     * flushBuffer only flushes what the page actually obtained.
     */
    protected ServletOutputStream byteOut = null;
    protected PrintWriter writer = null;
    protected SecureServletOutputStream sos = null; // supports the secure stream for S-HTTP communication
    protected ServletOutputStream originOutput = null;
    protected PrintWriter originWriter = null;
    /**
     * Logging context for sendError, sendRedirect and responseEncFlush; setStatus builds its own
     * from the request instead.
     */
    protected String clientInfo = null;
    protected String req_URI = null;
    /**
     * Stays -1 until setStatus or sendError runs, and holds the code the page asked for, not the
     * one sent after 510+ wrapping.
     */
    protected int currentStatusCode = -1;
    /**
     * Set by flushBuffer and never cleared here; read through isFlushBuffer.
     */
    protected boolean flushFlag = false; // flush() 호출 여부 기억

    protected boolean attachmentFileFlag = false;
    private int contentLength = -1;
    /**
     * Last value given to setContentType, including Content-Type headers routed there by setHeader
     * and addHeader.
     */
    private String contentType = null;
    /**
     * The response is cast to HttpServletResponse for the superclass and again by most methods
     * below, so a plain ServletResponse fails with ClassCastException.
     */
    public CrossWebResponseWrapper(ServletRequest req, ServletResponse sr, String clientInfo, String req_URI){
        super((HttpServletResponse)sr);
        this.req = req;
        this.sr = sr;
        this.clientInfo = clientInfo;
        this.req_URI = req_URI;
        byteOut = null;
        writer = null;
    }

    public String getCharacterEncoding() {
        return sr.getCharacterEncoding();
    }

    /**
     * With ContentHeaderHandler 0 the wrapped response answers; otherwise the remembered value is
     * returned, which is null until setContentType is called.
     */
    public String getContentType()
    {
        if(EnvSetup.ContentHeaderHandler == 0)
        {
            return sr.getContentType();
        }
        else
            return contentType;
    }

    /**
     * Each call fetches again from sr and overwrites byteOut, so page bytes go straight to the
     * wrapped response without buffering here.
     */
    public ServletOutputStream getOutputStream() throws IOException {
        byteOut = sr.getOutputStream();
        return byteOut;
    }

    public PrintWriter getWriter() throws IOException {
        writer = sr.getWriter();
        return writer;
    }

    /**
     * Delegates through the superclass, not through sr.
     */
    public void setCharacterEncoding(String encode) {
        super.setCharacterEncoding(encode);
    }


    public void setContentLength(int len) {
        sr.setContentLength(len);
    }

    public void setContentType(String type) {
        sr.setContentType(type);
        contentType = type;
    }

    public void setBufferSize(int buf) {
        sr.setBufferSize(buf);
    }

    public int getBufferSize() {
        return sr.getBufferSize();
    }

    /**
     * The flag is set before flushing, so it is recorded even if a flush throws; the writer is
     * flushed before the byte stream, and sr.flushBuffer is not called.
     */
    public void flushBuffer() throws IOException {
        flushFlag = true;
        if(writer != null)
        {
            writer.flush();
        }
        if(byteOut != null)
        {
            byteOut.flush();
        }
    }

    public boolean isFlushBuffer()
    {
        return flushFlag;
    }

    /**
     * Its effect is whatever the no-argument encryptedFlushBuffer does in the runtime class.
     */
    public void responseFlush() throws IOException
    {
        encryptedFlushBuffer();
    }

    public void encryptedFlushBuffer(boolean encryptFlag) throws IOException
    {
    }

    public void encryptedFlushBuffer() throws IOException
    {
    }

    /**
     * ContentLengthMode 1 sets Content-Length to msg.length(), and mode 2 passes -1 to ask for
     * chunked transfer; a refused setting is only logged. For example, with mode 2 the body is
     * written, sr is flushed inside the block and flushed again at the end. A null msg writes
     * nothing but still flushes.
     */
    private void responseEncFlush(String msg) throws IOException
    {
        if(msg != null) {
            if(EnvSetup.ContentLengthMode == 1)
            {
                try
                {
                    sr.setContentLength(msg.length());
                    Logger.info(clientInfo, req_URI, "output", "Content-Length 설정을 완료했습니다.");
                }
                catch(Exception ex)
                {
                    Logger.info(clientInfo, req_URI, "output", "Content-Length 설정이 거부되어 Chucked 또는 Connection Close 방식이 사용될 예정입니다.");
                }
            }
            else if(EnvSetup.ContentLengthMode == 2)
            {
                try
                {
                    sr.setContentLength(-1);
                    Logger.info(clientInfo, req_URI, "output", "Transfer-Encoding 을 Chuncked 로 설정했습니다.");
                }
                catch(Exception e)
                {
                    Logger.info(clientInfo, req_URI, "output", "Transfer-Encoding 설정이 거부되어 Connection Close 방식이 사용될 예정입니다.");
                }
            }
            if(EnvSetup.ServletResponseMode == 0)
            {
                // getBytes uses the platform default charset.
                byte[] data = msg.getBytes();
		        ServletOutputStream out = sr.getOutputStream();
		        out.write(data);
		        out.flush();
            }
            else
            {
                PrintWriter writer = sr.getWriter();
                writer.print(msg);
                writer.flush();
            }
            // Only a declared Content-Length skips this early flush.
            if(EnvSetup.ContentLengthMode != 1)
            {
                sr.flushBuffer();
            }
        }
        sr.flushBuffer();
    }

    /**
     * Mode "0" defers to the request attribute, so "0" with _shttp_ts2mode_ equal to "1" gives
     * true; mode "1" gives true, and "2" or any other value gives false.
     */
    protected boolean isTS2Mode()
    {
        if("0".equals(EnvSetup.IsCommittedFlagMode))
        {
            if("1".equals((String)req.getAttribute("_shttp_ts2mode_")))
                return true;
            else
                return false;
        }
        else if("1".equals(EnvSetup.IsCommittedFlagMode))
        {
            return true;
        }
        else if("2".equals(EnvSetup.IsCommittedFlagMode))
        {
            return false;
        }
        return false;
    }

    public void resetBuffer() {
        sr.resetBuffer();
    }

    public boolean isCommitted() {
        return sr.isCommitted();
    }

    public void reset() {
        sr.reset();
    }

    public void setLocale(Locale locale) {
        sr.setLocale(locale);
    }


    public Locale getLocale() {
        return sr.getLocale();
    }

    public boolean containsHeader(String header) {
        return ((HttpServletResponse)sr).containsHeader(header);
    }

    public String encodeURL(String url) {
        return ((HttpServletResponse)sr).encodeURL(url);
    }

    public String encodeRedirectURL(String url) {
        return ((HttpServletResponse)sr).encodeRedirectURL(url);
    }

    public String encodeUrl(String url) {
        return ((HttpServletResponse)sr).encodeUrl(url);
    }

    public String encodeRedirectUrl(String url) {
        return ((HttpServletResponse)sr).encodeRedirectUrl(url);
    }

    /**
     * For example, 512 with wrapping on sends status 500 plus S-HTTP-Status: 512; without wrapping
     * it sends 512 and the same header. Codes below 510 pass through unchanged.
     */
    public void sendError(int num, String s) throws IOException {
        currentStatusCode = num;
        if(num >= 510)
        {
            if(EnvSetup.SHTTPStatusCodeWrapping)
                ((HttpServletResponse)sr).setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            else
                ((HttpServletResponse)sr).setStatus(num);
            ((HttpServletResponse)sr).setHeader("S-HTTP-Status", new Integer(num).toString());
        }
        else
            ((HttpServletResponse)sr).setStatus(num);

        // A request marked as an exception stops here with only the status set: no body, no S-HTTP
        // headers and no flush.
        if(req.getAttribute("_shttp_exception_") != null)
        {
            // error 가 아닌 exception 이므로 error 페이지로 이동하지 않음.
            return;
        }
        // Error pages are keyed by the code as a string; a missing or empty entry falls through to
        // the default page.
        if(EnvSetup.errorPageUrl.size() > 0)
        {
            String code = Integer.toString(num);
            String errorUrl = (String)EnvSetup.errorPageUrl.get(code);
            if(errorUrl == null || errorUrl.equals(""))
            {
            }
            else
            {
                try
                {
                    Logger.error(clientInfo, req_URI, "program", "프로그램에서 오류를 발생시켰습니다. 지정된 페이지로 이동합니다. 오류 번호 : " + num + ", 이동할 페이지 : " + errorUrl + ", 오류 메시지 : " + s);
                    Logger.info(clientInfo, req_URI, "program", ">> Trace 정보 : " + Util.getTraceString(new ServletException("프로그램 내부에서 발생시킨 오류")));
                    // The forward passes this wrapper, so the error page's output and headers go
                    // through the overrides above before encryptedFlushBuffer runs.
                    req.getRequestDispatcher(errorUrl).forward(req, this);
                    this.encryptedFlushBuffer();
                    return;
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    // After a failed forward the message is replaced, and control falls through to
                    // the default page.
                    s = "사용자 정의 오류 페이지에 문제가 있어 기본 오류 페이지를 보여줍니다. (오류 내용 : " + ex.toString() + ")";
                }
            }
        }
        // The server ID header is the hashCode of the SHTTPServer Class object, loaded on first
        // use and cached in shttpServerClass.
        Base64Util.reset();
        ((HttpServletResponse)sr).setHeader("S-HTTP-Version", "1");
        ((HttpServletResponse)sr).setHeader("S-HTTP-Server-ID", Integer.toString(
                        (shttpServerClass == null ? (shttpServerClass = classForName("com.lordara.shttp.server.SHTTPServer")) : shttpServerClass ).hashCode()));
        ((HttpServletResponse)sr).setHeader("Server-Time", CryptoUtil.getServerTime());
        ((HttpServletResponse)sr).setHeader("Content-Encoding", "securemsg");
        if(EnvSetup.EncryptedContentNoCache)
        {
            ((HttpServletResponse)sr).setHeader("Pragma", "no-cache"); // 캐쉬 기능하지 않도록 한다.
            ((HttpServletResponse)sr).setHeader("Cache-Control", "no-cache,no-store,max-age=0,must-revalidate"); // 캐쉬 기능하지 않도록 한다.
            ((HttpServletResponse)sr).setHeader("Expires", "0"); // 캐쉬 기능하지 않도록 한다.
        }
        // A 304 gets only the headers and the final flush.
        if(num == HttpServletResponse.SC_NOT_MODIFIED)
        {
            // 바디를 주지 않아야함.
        }
        else
        {
            // An empty or null message becomes a placeholder, so the log and page never show a
            // blank reason.
            if(s == null || s.equals("")) s = "(없음).";
            Logger.error(clientInfo, req_URI, "program", "프로그램에서 오류를 발생시켰습니다. 오류 번호 : " + num + ", 오류 메시지 : " + s);
            Logger.info(clientInfo, req_URI, "program", ">> Trace 정보 : " + Util.getTraceString(new ServletException("프로그램 내부에서 발생시킨 오류")));
            // The page is built from the code and message; Source-Content-Size records its byte
            // length before any plugin encoding.
            String errorPage = HttpStatusHandler.getErrorPage(num, s);
            byte[] msg = errorPage.getBytes();
            if(msg != null)
            {
                if(getCharacterEncoding() != null && !getCharacterEncoding().equals(""))
                {
                    ((HttpServletResponse)sr).setContentType("text/html; charset=" + getCharacterEncoding());
                }
                else
                {
                    ((HttpServletResponse)sr).setContentType("text/html");
                }
                ((HttpServletResponse)sr).setContentType("text/html");
                ((HttpServletResponse)sr).setHeader("Source-Content-Size", Integer.toString(msg.length));
                // When a secure plugin exists, it may replace the bytes; they are then turned back
                // into a String with the default charset and printed through sr's writer.
                if(EnvSetup.isExistSecurePlugin)
                {
                    Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 responseBodyEncode 메소드를 수행합니다.");
                    msg = PluggableProductsEngine.responseBodyEncode((HttpServletRequest)req, this, msg, true);
                    Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 responseBodyEncode 메소드를 종료합니다.");
                }
            }
            ((HttpServletResponse)sr).getWriter().print(new String(msg));
            ((HttpServletResponse)sr).getWriter().flush();
        }
        ((HttpServletResponse)sr).flushBuffer();
    }

    /**
     * Same as sendError with an empty message, which becomes the placeholder text.
     */
    public void sendError(int num) throws IOException {
            sendError(num, "");
    }

    public void sendRedirect(String url) throws IOException {
        Logger.info(clientInfo, req_URI, "redirect", "리디렉션 요청 : " + url);
        ((HttpServletResponse)sr).sendRedirect(url);
    }

    private boolean hasProtocol(String url) {
        int pos = url.indexOf('?');
        if(pos >= 0)
        {
            url = url.substring(0, pos);
        }
        pos = url.indexOf('/');
        if(pos >= 0)
        {
            url = url.substring(0, pos+1);
        }
        pos = url.indexOf(':');
        if(pos >= 0)
            return true;
        else
            return false;
    }

    public void setDateHeader(String s, long d) {
        ((HttpServletResponse)sr).setDateHeader(s, d);
    }

    public void addDateHeader(String s, long d) {
        ((HttpServletResponse)sr).addDateHeader(s, d);
    }

    /**
     * When ContentHeaderHandler is 0, a Content-Type name in any letter case is routed to
     * setContentType so the contentType field tracks it. A null name goes straight to sr.
     */
    public void setHeader(String name, String value) {
        if(EnvSetup.ContentHeaderHandler == 0 && (name != null && name.toLowerCase().equals("content-type")))
        {
            setContentType(value);
        }
        else
            ((HttpServletResponse)sr).setHeader(name, value);
    }

    /**
     * Same routing as setHeader, but other names are added rather than replaced.
     */
    public void addHeader(String name, String value) {
        if(EnvSetup.ContentHeaderHandler == 0 && (name != null && name.toLowerCase().equals("content-type")))
        {
            setContentType(value);
        }
        else
            ((HttpServletResponse)sr).addHeader(name, value);
    }

    public void setIntHeader(String name, int i) {
        ((HttpServletResponse)sr).setIntHeader(name, i);
    }

    public void addIntHeader(String name, int i) {
        ((HttpServletResponse)sr).addIntHeader(name, i);
    }

    /**
     * Local clientInfo and req_URI shadow the fields and are rebuilt from the request, with a
     * missing attribute logged as an empty string.
     */
    public void setStatus(int n) {
        String clientInfo = (String)req.getAttribute("_shttp_client_info_");
        String req_URI = ((HttpServletRequest)req).getRequestURI();
        if(clientInfo == null) clientInfo = "";
        currentStatusCode = n;
        Logger.notice(clientInfo, req_URI, "program", "페이지에서 Http Response Status 를 설정했습니다. 상태 번호 : " + n);
        if(n >= 510)
        {
            if(EnvSetup.SHTTPStatusCodeWrapping)
                ((HttpServletResponse)sr).setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            else
                ((HttpServletResponse)sr).setStatus(n);
            ((HttpServletResponse)sr).setHeader("S-HTTP-Status", new Integer(n).toString());
        }
        else
            ((HttpServletResponse)sr).setStatus(n);
    }

    /**
     * Same 510+ wrapping as setStatus(int), with the message passed along to the wrapped response.
     */
    public void setStatus(int n, String s) {
        String clientInfo = (String)req.getAttribute("_shttp_client_info_");
        String req_URI = ((HttpServletRequest)req).getRequestURI();
        if(clientInfo == null) clientInfo = "";
        currentStatusCode = n;
        Logger.notice(clientInfo, req_URI, "program", "페이지에서 Http Response Status 를 설정했습니다. 상태 번호 : " + n + ", 메시지 : " + s);
        if(n >= 510)
        {
            if(EnvSetup.SHTTPStatusCodeWrapping)
                ((HttpServletResponse)sr).setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, s);
            else
                ((HttpServletResponse)sr).setStatus(n, s);
            ((HttpServletResponse)sr).setHeader("S-HTTP-Status", new Integer(n).toString());
        }
        else
            ((HttpServletResponse)sr).setStatus(n, s);
    }

    public int getCurrentStatus() {
        return currentStatusCode;
    }

    /**
     * Always false here, whatever attachmentFileFlag holds.
     */
    public boolean hasAttachmentFile() {
        return false;
    }

    public ServletResponse getResponse()
    {
        return sr;
    }

    /**
     * Later calls through sr use the new response, but byteOut and writer keep the old streams
     * until fetched again.
     */
    public void setResponse(ServletResponse sr)
    {
        this.sr = sr;
    }

    protected void finalize()
    {
    }
/**
 * Filled on first use by sendError's default-page path.
 */
static Class shttpServerClass;
// Loads a class by name, used for the S-HTTP-Server-ID header.
static Class classForName(String className) {
// A missing class is rethrown as NoClassDefFoundError, an Error, so sendError's callers get it
// unchecked instead of as an IOException.
try {
	return Class.forName(className);
} catch (ClassNotFoundException e) {
	throw new NoClassDefFoundError(e.getMessage());
}
}



}
