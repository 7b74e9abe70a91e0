/*
 * Presents the servlet response API over a SecureHttpServletResponseWrapper built in the
 * constructor. Every method except finalize forwards straight to that wrapper, so any buffering,
 * encryption or cookie handling happens there and not here. Callers can hold this object as an
 * HttpServletResponse or as a SecureResponse, which adds encryptedFlushBuffer. The client info and
 * request URI are kept here as well, but they are read only by finalize.
 */
package com.lordara.shttp.server;

import com.lordara.shttp.pluspack.SecureCookieInterface;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class SecureHttpServletResponse implements ServletResponse, HttpServletResponse, SecureResponse,Serializable { 

	  /**
	   * The single delegate behind every method; it is created in either constructor and set to
	   * null only by finalize.
	   */
	  protected SecureHttpServletResponseWrapper res = null;
	  /**
	   * Read only by the log call in finalize; the wrapper is passed the same value at
	   * construction.
	   */
	  protected String clientInfo = null;
	  protected String req_URI = null;
	  
	  /**
	   * Passes every argument to the wrapper unchanged; only client_info and req_URI are also
	   * stored on this object.
	   */
	  public SecureHttpServletResponse(ServletRequest req, ServletResponse res,CryptoUtil crypto,boolean encryptFlag, SecureCookieInterface secureCookie, String client_info, String req_URI) {
		 this.res = new SecureHttpServletResponseWrapper(req,res,crypto,encryptFlag,secureCookie,client_info,req_URI);
		 this.clientInfo = client_info;
		 this.req_URI = req_URI;
	  }
	  
	  /**
	   * Same as the other constructor, but it also forwards dataEncode to the wrapper's matching
	   * constructor.
	   */
	  public SecureHttpServletResponse(ServletRequest req, ServletResponse res,String dataEncode ,CryptoUtil crypto,boolean encryptFlag, SecureCookieInterface secureCookie, String client_info, String req_URI) {
		 this.res = new SecureHttpServletResponseWrapper(req,res,dataEncode ,crypto,encryptFlag,secureCookie,client_info,req_URI);
		 this.clientInfo = client_info;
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
	  
	  public void setBufferSize(int size) {
		 res.setBufferSize(size);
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
	   * Passes the per-call flag through to the wrapper; the overload without arguments leaves the
	   * choice entirely to the wrapper.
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
	  
	  public void	addCookie(Cookie cookie) {
		 res.addCookie(cookie);
	  }
	  
	  public boolean	containsHeader(String name) {
		 return res.containsHeader(name);
	  }
	  
	  public String	encodeURL(String url) {
		 return res.encodeURL(url);
	  }
	  
	  public String	encodeRedirectURL(String url) {
		 return res.encodeRedirectURL(url);
	  }
	  
	  /**
	   * The lower-case Url names are the older servlet API variants; they are forwarded like the
	   * rest.
	   */
	  public String	encodeUrl(String url) {
		 return res.encodeUrl(url);
	  }
	  
	  public String	encodeRedirectUrl(String url) {
		 return res.encodeRedirectUrl(url);
	  }
	  
	  public void sendError(int num, String message) throws IOException {
		 res.sendError(num, message);
	  }
	  
	  public void sendError(int num) throws IOException {
		 res.sendError(num);
	  }
	  
	  public void sendRedirect(String url) throws IOException {
		 res.sendRedirect(url);
	  }
	  
	  public void	setDateHeader(String name, long date) {
		 res.setDateHeader(name, date);
	  }
	  
	  public void	addDateHeader(String name, long date) {
		 res.addDateHeader(name, date);
	  }
	  
	  public void	setHeader(String name, String value) {
		 res.setHeader(name,value);
	  }
	  
	  public void	addHeader(String name, String value) {
		 res.addHeader(name, value);
	  }
	  
	  public void	setIntHeader(String name, int value) {
		 res.setIntHeader(name, value);
	  }
	  
	  public void	addIntHeader(String name, int value) {
		 res.addIntHeader(name, value);
	  }
	  
	  public void setStatus(int value) {
		 res.setStatus(value);
	  }
	  
	  public void setStatus(int value, String msg) {
		 res.setStatus(value, msg);
	  }
	  
	  public int getCurrentStatus(){
		 return res.getCurrentStatus();
	  }

	  public boolean hasAttachmentFile(){
		 return res.hasAttachmentFile();
	  }
	  
	  /**
	   * Runs only when EnvSetup.ObjectGCFlag is true: it writes one log line with the stored
	   * client info and URI, then drops the references to the wrapper and both strings. When the
	   * flag is false, nothing is logged or cleared.
	   */
	  protected void finalize() {
	  	if (EnvSetup.ObjectGCFlag == false) return;
	  	Logger.temp(clientInfo, req_URI,"gc","@@@@ SecureHttpServeltResponse.class 가비지 컬렉터 수행 @@@@");
	  	clientInfo = null;
	  	req_URI = null;
	  	res = null;	
	  }

}
