/*
 * Exposes an INIW6ServletResponseWrapper as a standard HttpServletResponse plus the SecureResponse
 * operations. Both constructors build that wrapper from the incoming request, response, plugin and
 * cookie handler, and every public method except the constructors forwards straight to it. As a
 * result, buffering, encrypted flushing, status tracking and attachment detection all live in the
 * wrapper, while callers see an ordinary response object. The only state kept here besides the
 * delegate is the client info and request URI, which tag the log entry written in finalize.
 */
package com.lordara.shttp.mos;

import com.lordara.iniplugin.IniPlugin;
import com.lordara.shttp.pluspack.SecureCookieInterface;
import com.lordara.shttp.server.EnvSetup;
import com.lordara.shttp.server.Logger;
import com.lordara.shttp.server.SecureResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * S-HttpServletResponse Wrapper Class.
 */
public class INIW6ServletResponse implements ServletResponse, HttpServletResponse,
        SecureResponse, Serializable {

        /**
         * The single delegate for all forwarded calls. Both constructors assign it before
         * returning, and only finalize clears it.
         */
        protected INIW6ServletResponseWrapper res = null;

    /**
     * Copies of the values also handed to the wrapper. Here they are read only by the gc log call
     * in finalize.
     */
    protected String clientInfo = null;
    protected String req_URI = null;

    /*
     * Invoked internally
     * @param req
     * @param sr
     * @param plugin
     */
    public INIW6ServletResponse(ServletRequest req, ServletResponse sr,
                                IniPlugin plugin, SecureCookieInterface secureCookie, String clientInfo, String req_URI) {
                // Uses the wrapper overload without an encoding argument, so the encoding is left
                // to the wrapper's own default handling.
                res = new INIW6ServletResponseWrapper(req,sr,plugin,secureCookie, clientInfo, req_URI);
        this.clientInfo = clientInfo;
        this.req_URI = req_URI;
    }

    /**
     * Same as the other constructor except that the encoding string is also passed to the wrapper.
     */
    public INIW6ServletResponse(ServletRequest req, ServletResponse sr,
                                IniPlugin plugin, String encode,
                                SecureCookieInterface secureCookie, String clientInfo, String req_URI) {
                res = new INIW6ServletResponseWrapper(req,sr,plugin,encode,secureCookie, clientInfo, req_URI);
        this.clientInfo = clientInfo;
        this.req_URI = req_URI;
                }


    /**
     * ServletResponse.getCharacterEncoding()
     */
    public String getCharacterEncoding()
        { return res.getCharacterEncoding(); }

    /**
     * ServletResponse.getContentType()
     */
    public String getContentType()
        { return res.getContentType(); }

    /**
     * ServletResponse.getOutputStream(()
     */
    public ServletOutputStream getOutputStream() throws IOException
        { return res.getOutputStream(); }

    /**
     * ServletRespone.getWriter()
     */
    public PrintWriter getWriter() throws IOException
        { return res.getWriter(); }


    /**
     * ServletResponse.setCharacterEncoding()
     */
        public void setCharacterEncoding(String encode)
        { res.setCharacterEncoding(encode);}

    /**
     * ServletResponse.setContentLength(int len)
     */
    public void setContentLength(int len)
        { res.setContentLength(len); }

    /**
     * ServletResponse.setContentType(String type)
     */
        public void setContentType(String type)
        { res.setContentType(type); }

    /**
     * ServletResponse.setBufferSize(int)
     */
        public void setBufferSize(int buf)
        { res.setBufferSize(buf); }

    /**
     * ServletResponse.getBufferSize(void)
     */
    public int getBufferSize()
        { return res.getBufferSize(); }

        /**
     * ServletResponse.flushBuffer(void)
     */
        public void flushBuffer() throws IOException
        { res.flushBuffer(); }

        /**
         * Not a servlet API method. The answer comes from the wrapper's own flush state.
         */
        public boolean isFlushBuffer() {
                return res.isFlushBuffer();
        }

        /**
         * Forwards to the wrapper's flush path. How it differs from flushBuffer is decided in the
         * wrapper.
         */
        public void responseFlush() throws IOException
        { res.responseFlush(); }

        /**
         * The flag is passed through unchanged. Whether output is encrypted for a given flag value
         * is decided by the wrapper.
         */
        public void encryptedFlushBuffer(boolean encryptFlag) throws IOException {
                res.encryptedFlushBuffer(encryptFlag);
        }

    /**
     * The no-argument form maps to the wrapper's matching overload rather than to the flag-taking
     * one here.
     */
    public void encryptedFlushBuffer() throws IOException
        { res.encryptedFlushBuffer(); }

    /**
     * ServletResponse.resetBuffer()
     */
    public void resetBuffer()
        { res.resetBuffer(); }



    /**
     * ServletResponse.isCommitted()
     */
    public boolean isCommitted()
        { return res.isCommitted(); }

    /**
     * ServletResponse.reset(void)
     */
    public void reset()
        { res.reset(); }

    /**
     * ServletResponse.setLocale(Locale)
     */
    public void setLocale(Locale locale)
        { res.setLocale(locale); }

    /**
     * ServletResponse.getLocale(void)
     */
    public Locale getLocale()
        { return res.getLocale(); }

    /**
     * HttpServletResponse.addCookie(Cookie)
     */
    public void addCookie(Cookie cookie)
        { res.addCookie(cookie); }

    /**
     * HttpServletResponse.containsHeader(String)
     */
    public boolean containsHeader(String header)
        { return res.containsHeader(header); }

    /**
     * HttpServletResponse.encodeURL(String)
     */
    public String encodeURL(String url)
        { return res.encodeURL(url); }

    /**
     * HttpServletResponse.encodeRedirectURL(String)
     */
    public String encodeRedirectURL(String url)
        { return res.encodeRedirectURL(url); }

    /**
     * HttpServletResponse.encodeUrl(String)
     */
    public String encodeUrl(String url)
        { return res.encodeUrl(url); }

    /**
     * HttpServletResponse.encodeRedirectUrl(String)
     */
    public String encodeRedirectUrl(String url)
        { return res.encodeRedirectUrl(url); }

    /**
     * HttpServletResponse.sendError(int, String)
     * @throws IOException
     */
    public void sendError(int num, String s) throws IOException
        {res.sendError(num, s); }

    /**
     * HttpServletResponse.sendError(int)
     * @throws IOException
     */
    public void sendError(int num) throws IOException
            { res.sendError(num); }

    /**
     * HttpServletResponse.sendRedirect(String)
     * @throws IOException
     */
    public void sendRedirect(String url) throws IOException
            { res.sendRedirect(url); }


    /**
     * HttpServletResponse.setDateHeader(String, long)
     */
    public void setDateHeader(String s, long d)
    { res.setDateHeader(s, d); }

    /**
     * HttpServletResponse.addDateHeader(String, long)
     */
    public void addDateHeader(String s, long d)
    { res.addDateHeader(s, d); }

    /**
     * HttpServletResponse.setHeader(String, String)
     */
    public void setHeader(String name, String value)
    { res.setHeader(name, value); }

    /**
     * HttpServletResponse.addHeader(String, String)
     */
    public void addHeader(String name, String value)
    { res.addHeader(name, value); }

    /**
     * HttpServletResponse.setIntHeader(String, int)
     */
    public void setIntHeader(String name, int i)
    { res.setIntHeader(name, i); }

    /**
     * HttpServletResponse.addIntHeader(String, int)
     */
    public void addIntHeader(String name, int i)
    { res.addIntHeader(name, i); }


    /**
     * HttpServletResponse.setStatus(int)
     */
    public void setStatus(int n)
    { res.setStatus(n); }

    /**
     * HttpServletResponse.setStatus(int, String)
     */
    public void setStatus(int n, String s)
    { res.setStatus(n, s); }

        /**
         * Returns the status as tracked by the wrapper, since the servlet methods above only set
         * the status and never read it back.
         */
        public int getCurrentStatus() {
                return res.getCurrentStatus();
        }

        /**
         * Reports the wrapper's knowledge of whether the response carries an attachment file.
         */
        public boolean hasAttachmentFile() {
                return res.hasAttachmentFile();
        }

    /**
     * Runs its cleanup only when EnvSetup.ObjectGCFlag is set. Otherwise the object is collected
     * without logging or clearing anything.
     */
    protected void finalize() {
        if(!EnvSetup.ObjectGCFlag)
            return;

        // The log call must come before the nulling below because it reads clientInfo and req_URI.
        Logger.temp(  this.clientInfo, this.req_URI, "gc", "@@@@ SecureHttpServeltResponse.class 가비지 컬렉터 수행 @@@@");

        clientInfo = null;
        req_URI= null;

        // Dropping the delegate releases this object's reference to the wrapper and, through it,
        // to the underlying response.
        res= null;
    }
}
