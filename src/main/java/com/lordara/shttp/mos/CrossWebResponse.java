/*
 * Presents a servlet response that forwards each servlet and SecureResponse call to a
 * CrossWebResponseWrapper built in the constructor from the request, response, client info and
 * request URI. Beyond that forwarding, the class only keeps clientInfo and req_URI for the message
 * logged in finalize.
 */
package com.lordara.shttp.mos;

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
 * This class implements the response interfaces directly instead of extending a servlet wrapper
 * class, so each interface method must be forwarded by hand, and any method not written here has
 * no fallback.
 */
public class CrossWebResponse
	implements ServletResponse, HttpServletResponse, SecureResponse, Serializable {

	/**
	 * Created once in the constructor and set to null only by finalize.
	 */
	protected CrossWebResponseWrapper res = null;
	protected String clientInfo = null;
	protected String req_URI = null;

	public CrossWebResponse(
		ServletRequest req,
		ServletResponse sr,
		String clientInfo,
		String req_URI) {

		// The wrapper receives the same clientInfo and req_URI values that are stored here.
		res = new CrossWebResponseWrapper(req, sr, clientInfo, req_URI);
		this.clientInfo = clientInfo;
		this.req_URI = req_URI;
	}

	public String getCharacterEncoding() {
		return res.getCharacterEncoding();
	}

	public String getContentType() {
		return res.getContentType();
	}

	public ServletOutputStream getOutputStream() throws IOException {
		return res.getOutputStream();
	}

	public PrintWriter getWriter() throws IOException {
		return res.getWriter();
	}

	public void setCharacterEncoding(String encode) {
		res.setCharacterEncoding(encode);
	}

	public void setContentLength(int len) {
		res.setContentLength(len);
	}

	public void setContentType(String type) {
		res.setContentType(type);
	}

	public void setBufferSize(int buf) {
		res.setBufferSize(buf);
	}

	public int getBufferSize() {
		return res.getBufferSize();
	}

	public void flushBuffer() throws IOException {
		res.flushBuffer();
	}

	public boolean isFlushBuffer() {
		return res.isFlushBuffer();
	}

	public void responseFlush() throws IOException {
		res.responseFlush();
	}

	/**
	 * The flag is passed through unchanged, and the no-argument form calls the wrapper's own
	 * no-argument form rather than choosing a flag here.
	 */
	public void encryptedFlushBuffer(boolean encryptFlag) throws IOException {
		res.encryptedFlushBuffer(encryptFlag);
	}

	public void encryptedFlushBuffer() throws IOException {
		res.encryptedFlushBuffer();
	}

	public void resetBuffer() {
		res.resetBuffer();
	}

	public boolean isCommitted() {
		return res.isCommitted();
	}

	public void reset() {
		res.reset();
	}

	public void setLocale(Locale locale) {
		res.setLocale(locale);
	}

	public Locale getLocale() {
		return res.getLocale();
	}

	public void addCookie(Cookie cookie) {
		res.addCookie(cookie);
	}

	public boolean containsHeader(String header) {
		return res.containsHeader(header);
	}

	public String encodeURL(String url) {
		return res.encodeURL(url);
	}

	public String encodeRedirectURL(String url) {
		return res.encodeRedirectURL(url);
	}

	/**
	 * The older encodeUrl and encodeRedirectUrl spellings call the wrapper's same-named methods,
	 * not encodeURL or encodeRedirectURL.
	 */
	public String encodeUrl(String url) {
		return res.encodeUrl(url);
	}

	public String encodeRedirectUrl(String url) {
		return res.encodeRedirectUrl(url);
	}

	public void sendError(int num, String s) throws IOException {
		res.sendError(num, s);
	}

	public void sendError(int num) throws IOException {
		res.sendError(num);
	}

	public void sendRedirect(String url) throws IOException {
		res.sendRedirect(url);
	}

	public void setDateHeader(String s, long d) {
		res.setDateHeader(s, d);
	}

	public void addDateHeader(String s, long d) {
		res.addDateHeader(s, d);
	}

	public void setHeader(String name, String value) {
		res.setHeader(name, value);
	}

	public void addHeader(String name, String value) {
		res.addHeader(name, value);
	}

	public void setIntHeader(String name, int i) {
		res.setIntHeader(name, i);
	}

	public void addIntHeader(String name, int i) {
		res.addIntHeader(name, i);
	}

	public void setStatus(int n) {
		res.setStatus(n);
	}

	public void setStatus(int n, String s) {
		res.setStatus(n, s);
	}

	public int getCurrentStatus() {
		return res.getCurrentStatus();
	}

	public boolean hasAttachmentFile() {
		return res.hasAttachmentFile();
	}

	/**
	 * Does nothing unless EnvSetup.ObjectGCFlag is true. When the flag is set, it logs a
	 * collection message with the stored client info and URI and then drops all three references.
	 */
	protected void finalize() {

		if (!EnvSetup.ObjectGCFlag) {
			return;
		}

		Logger.temp(
			clientInfo,
			req_URI,
			"gc",
			"@@@@ SecureHttpServeltResponse.class 가비지 컬렉터 수행 @@@@");

		clientInfo = null;
		req_URI = null;
		res = null;
	}

}
