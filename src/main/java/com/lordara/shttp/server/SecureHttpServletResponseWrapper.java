/*
 * Collects everything the application writes into an in-memory byte buffer instead of sending it
 * to the client, then sends that buffer in one step, either encrypted through CryptoUtil or as
 * plain bytes. The writer, the SecureServletOutputStream and byteOut share that buffer.
 * encryptedFlushBuffer drains it, logs it, optionally passes it through the pluggable products
 * engine, encrypts it and writes it to the wrapped response with S-HTTP headers. sendError and
 * sendRedirect build their own encrypted replies, and flushFlag, encryptedFlushFlag and
 * isCallEncryptedFlush record what has already gone out so that later calls return early. Header,
 * content-type and status calls go to the wrapped response, and EnvSetup settings choose how
 * content headers are kept and whether S-HTTP-only codes of 510 and above are reported as 500.
 */
package com.lordara.shttp.server;

import com.lordara.core.util.Base64Util;
import com.lordara.shttp.pluspack.SecureCookieInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
* SHTTP에서 사용되는 HttpServletResponse Wrapper 클래스
*/
public class SecureHttpServletResponseWrapper extends HttpServletResponseWrapper
	implements ServletResponse, HttpServletResponse, SecureResponse, Serializable {

	/**
	 * Request this response belongs to; it is read for attributes, for the error-page dispatcher
	 * and for the plugin hook.
	 */
	protected ServletRequest req = null;
	/**
	 * Keeps the response given to the constructor and is never replaced, so headers, status,
	 * cookies and error output always reach this object even after setResponse.
	 */
	protected ServletResponse fsr = null;
	/**
	 * Used for body output, buffer size, locale and content length; setResponse can swap it, while
	 * fsr stays the original.
	 */
	protected ServletResponse sr = null;
	/**
	 * Charset used to build the writer; null makes OutputStreamWriter use the platform default.
	 */
	protected String encode = null;
	/**
	 * Holds page output until it is sent; each send or error replaces it with a new empty buffer.
	 */
	protected ByteArrayOutputStream byteOut = null;
	protected PrintWriter writer = null;
	/**
	 * Built lazily by getOutputStream and rebuilt whenever byteOut is replaced.
	 */
	protected SecureServletOutputStream sos = null;
	protected CryptoUtil crypto = null;
	protected boolean encryptFlag = false;
	protected SecureCookieInterface secureCookie = null;
	protected ServletOutputStream originOutput = null;
	protected String clientInfo = null;
	protected String req_URI = null;
	/**
	 * Stays -1 until setStatus, sendError or sendRedirect records a code.
	 */
	protected int currentStatusCode = -1;
	protected boolean flushFlag = false;
	/**
	 * Once true, encryptedFlushBuffer, sendError and sendRedirect return at once, so an encrypted
	 * body, error or redirect goes out at most once.
	 */
	protected boolean encryptedFlushFlag = false;
	/**
	 * Set after every run of encryptedFlushBuffer, encrypted or plain; isCommitted reports it
	 * outside TS2 mode.
	 */
	protected boolean isCallEncryptedFlush = false;
	/**
	 * Reflects the last Content-Disposition header seen by setHeader or addHeader, and is tracked
	 * only while AutoContentDisposition is on.
	 */
	protected boolean attachmentFileFlag = false;

	/**
	 * Filled only when ContentHeaderHandler is not 0.
	 */
	private int contentLength = -1;
	/**
	 * Returned by getContentType when ContentHeaderHandler is not 0; otherwise the wrapped
	 * response keeps the type.
	 */
	private String contentType = null;

	/**
	 * Cached lazily by the first header-writing call; its hashCode is sent as the S-HTTP-Server-ID
	 * header.
	 */
	static Class shttpServerClass;
	
	/**
	 * 생성자
	 * @param req Servlet Request
	 * @param response Servlet Response
	 * @param crypto CryptoUtil 객체
	 * @param encryptFlag 암호화 여부
	 * @param secureCookie SecureCookieInterface 객체
	 * @param clientInfo 계정정보
	 * @param req_URI 요청 URI
	 */
	public SecureHttpServletResponseWrapper(ServletRequest req,
						ServletResponse response,
						CryptoUtil crypto,
						boolean encryptFlag,
						SecureCookieInterface secureCookie,
						String clientInfo,
						String req_URI ) {
		// The cast requires an HttpServletResponse; any other ServletResponse fails here with
		// ClassCastException.
		super((HttpServletResponse) response);
		this.req = req;
		fsr = response;
		this.sr = response;
		this.crypto = crypto;
		byteOut = new ByteArrayOutputStream();
		// No charset is given, so the writer uses the platform default while encode stays null.
		writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
		this.encryptFlag = encryptFlag; 
		this.secureCookie = secureCookie;
		this.clientInfo = clientInfo;
		this.req_URI = req_URI;		
	}
	
	/**
	 * 생성자
	 * @param req Servlet Request
	 * @param response Servlet Response
	 * @param encode 캐랙터셋
	 * @param crypto CryptoUtil 객체
	 * @param encryptFlag 암호화 여부
	 * @param secureCookie SecureCookieInterface 객체
	 * @param clientInfo 계정정보
	 * @param req_URI 요청 URI
	 */
	public SecureHttpServletResponseWrapper(ServletRequest req,
						ServletResponse response,
						String encode,
						CryptoUtil crypto,
						boolean encryptFlag,
						SecureCookieInterface secureCookie,
						String clientInfo,
						String req_URI) {
		super((HttpServletResponse) response);
		this.req = req;
		fsr = response;
		this.sr = response;
		this.encode = encode;
		this.crypto = crypto;
		byteOut = new ByteArrayOutputStream();
		// An unknown charset name is printed and the writer falls back to the default charset, but
		// encode keeps the unknown name and getCharacterEncoding returns it.
		if ( encode != null ) {
			try {
				writer = new SecurePrintWriter(new OutputStreamWriter(byteOut, encode), true);
			} catch ( UnsupportedEncodingException e ) {		
				 e.printStackTrace();
				 writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
			}
		} else {
			writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
		}
		this.encryptFlag = encryptFlag; 
		this.secureCookie = secureCookie;
		this.clientInfo = clientInfo;
		this.req_URI = req_URI;		
	}
	
	/**
	 * 생성자, 무결성 버전
	 * @param req Servlet Request
	 * @param response Servlet Response
	 * @param encode 캐랙터셋
	 * @param crypto CryptoUtil 객체
	 * @param encryptFlag 암호화 여부
	 * @param secureCookie SecureCookieInterface 객체
	 * @param clientInfo 계정정보
	 * @param req_URI 요청 URI
	 * @param integrityFlag 사용되지 않음 (무결성은 항상 적용됨)
	 */	
	public SecureHttpServletResponseWrapper(ServletRequest req,
						ServletResponse response,
						String encode,
						CryptoUtil crypto,
						boolean encryptFlag,
						SecureCookieInterface secureCookie,
						String clientInfo,
						String req_URI,
						boolean integrityFlag ) {
		super((HttpServletResponse) response);
		this.req = req;
		fsr = response;
		this.sr = response;
		this.encode = encode;
		this.crypto = crypto;
		byteOut = new ByteArrayOutputStream();
		if ( encode != null ) {
			try {
				writer = new SecurePrintWriter(new OutputStreamWriter(byteOut, encode), true);
			} catch ( UnsupportedEncodingException e ) {		
				 e.printStackTrace();
				 writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
			}
		} else {
			writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
		}
		this.encryptFlag = encryptFlag; 
		this.secureCookie = secureCookie;
		this.clientInfo = clientInfo;
		this.req_URI = req_URI;		
		// Same as the previous constructor except that integrity is switched on in crypto;
		// integrityFlag is not read, and crypto must be non-null here.
		this.crypto.setIntegrityEnablc(true);
	}
	
	/**
	 * 캐랙터셋을 반환한다.
	 * @return 캐랙터셋
	 */		
	public String getCharacterEncoding() {
		// Returns this wrapper's own charset, not the wrapped response's, and null when none was
		// set.
		return encode;
	}
	
	/**
	* content type을 반환한다.
	* @return contentType
	*/
	public String getContentType() {
		// With ContentHeaderHandler 0 the type lives in the wrapped response; otherwise it lives
		// in the local field written by setContentType.
		if ( EnvSetup.ContentHeaderHandler==0 ) {
			return sr.getContentType();
		} else {
			return contentType;		
		}	
	}	

	/**
	 * SecureServletOutputStream 객체를 반환한다.
	 * @return SecureServletOutputStream
	 * @throw IOException
	 */
	public ServletOutputStream getOutputStream() throws IOException {
		// The stream is created once and then reused until a flush or error replaces it. In
		// encrypted mode originOutput stays null so bytes go only to byteOut; in plain mode the
		// real output stream and a true flag are handed over.
		if ( sos == null ) {
			if ( !encryptFlag ) {
				try {
					originOutput = sr.getOutputStream();
				} catch ( Exception e ) {
					e.printStackTrace();
					originOutput = null;
				}
			}
			sos = new SecureServletOutputStream(byteOut, writer, originOutput, !encryptFlag);
		}
		return sos;
	}

	/**
	 * PrintWriter 객체를 반환한다.
	 * @return PrintWriter
	 * @throw IOException
	 */
	public PrintWriter getWriter() throws IOException {
		// Always the buffer-backed writer, with no check against an earlier getOutputStream call.
		return writer;
	}

	/**
	 * 캐랙터셋을 설정한다.
	 * @param encode 캐랙터셋
	 */
	public void setCharacterEncoding(String encode) {
		// A repeated, equal non-null name returns early, so the current writer and its pending
		// text stay untouched.
		if ( this.encode != null && encode!=null && this.encode.equals(encode) ) return;
		
		this.encode = encode;
		// Pending characters are pushed into byteOut under the old charset before the writer is
		// replaced, so text written earlier is not lost; errors are swallowed.
		if ( writer != null ) {
			try {
				writer.flush();
				byteOut.flush();
			} catch ( Exception e ) { 
			}
		}
		// The new writer appends to the same byteOut, so a page whose charset changes midway holds
		// bytes in both charsets.
		if ( encode != null ) {
			try {
				writer = new SecurePrintWriter(new OutputStreamWriter(byteOut, encode), true);
			} catch ( UnsupportedEncodingException e ) {		
				 e.printStackTrace();
				 writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
			}
		} else {
			writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
		}
	}

	/**
	 * Response의 Content Length를 설정한다.
	 * @param len 길이
	 */
	public void setContentLength(int len) {
		// In mode 0 the length reaches the container only for plain output, because encryption
		// changes the body size; responseEncFlush sets the encrypted length itself.
		if ( EnvSetup.ContentHeaderHandler==0 ) {
			if ( !encryptFlag ) sr.setContentLength(len);
  	} else {
  		// In the other mode the length is stored, and it is sent as a header only for plain
  		// output.
  		contentLength = len;
  		if ( !encryptFlag ) setHeader("Content-Length", Integer.toString(len));	  		
  	}	  	
	}

	/**
	 * Response의 Content Type을 설정한다.
	 * @param type 타입
	 */
	public void setContentType(String type) {
		// Example: "text/html; Charset=UTF-8; x=1" trims unchanged, the lowercase copy finds
		// "charset=" at 11, substring(19) gives "UTF-8; x=1", the cut at ';' leaves "UTF-8", and
		// that is applied as the writer charset. The value is not trimmed, so "charset=UTF-8 ;"
		// yields "UTF-8 ".
		if ( type != null ) {
			type = type.trim();
			String tmp = type.toLowerCase();
			int pos = tmp.indexOf("charset=");
			String encode;
			if ( pos >= 0 ) {
				encode = type.substring(pos + 8);
				pos = encode.indexOf(';');
				if ( pos >= 0 ) {
					encode = encode.substring(0, pos);
				}
				setCharacterEncoding(encode);
			}
		}
		// In mode 0 the wrapped response takes the type directly; otherwise it is stored and sent
		// through setHeader, which in that mode forwards to fsr without calling back here, so the
		// two methods do not loop.
		if ( EnvSetup.ContentHeaderHandler==0 ) {
			sr.setContentType(type);
		} else {
			contentType = type;
  		setHeader("Content-Type", type);
		}
	}

	/**
	 * Refers to the container's buffer, not byteOut.
	 */
	public void setBufferSize(int size) {
		sr.setBufferSize(size);
	}

	public int getBufferSize() {
		return sr.getBufferSize();
	}

	/**
	 * Only moves writer text into byteOut and marks the response flushed; nothing reaches the
	 * client until encryptedFlushBuffer.
	 */
	public void flushBuffer() throws IOException {
		flushFlag = true;
		writer.flush();
		byteOut.flush();
	}
	
	public boolean isFlushBuffer() {
		return flushFlag;
	}
	
	/**
	 * Buffer를 정송한다.
	 * @throw IOException
	 */
	public void responseFlush() throws IOException {
		// Sends with the encryption mode currently in effect.
		encryptedFlushBuffer();
	}

	/**
	 * Servlet Response의 flush() 메소드를 호출함과 동시에 암호화를 수행한다.
	 * @param encryptFlag 암호화 수행여부
	 * @throw IOException
	 */
	public void encryptedFlushBuffer(boolean encryptFlag) throws IOException {
		// The mode chosen here also stays in effect for later calls.
		this.encryptFlag = encryptFlag;
		encryptedFlushBuffer();
	}
	
	/**
	 * Servlet Response의 flush() 메소드를 호출함과 동시에 암호화를 수행한다.
	 * @throw IOException
	 */
	public void encryptedFlushBuffer() throws IOException {

		// Only the encrypted path and error or redirect handling set this flag, so plain mode can
		// flush repeatedly, each time sending what was written since the previous send.
		if ( encryptedFlushFlag ) return;

		flushFlag = true;
		// The writer is flushed before the snapshot so that its buffered characters are included
		// in msg.
		writer.flush();
		byteOut.flush();
		byte[] msg = byteOut.toByteArray();
		if ( msg  == null ) {
			msg =  new byte[0];
		}
		
		Logger.info( clientInfo, req_URI, "output", "이 페이지 출력의 암호화 여부 : " + encryptFlag + ", 평문 페이지 크기 : " + msg.length + " bytes, Charset : " + encode);	
		Base64Util.reset();
		// A fresh buffer, writer and stream are installed before sending, so later output starts
		// empty and msg is never sent twice; getWriter and getOutputStream return the new objects
		// from now on.
		byteOut = new ByteArrayOutputStream();
		if ( encode != null ) {
			try {
				writer = new SecurePrintWriter(new OutputStreamWriter(byteOut, encode), true);
			} catch ( UnsupportedEncodingException e ) {		
				 e.printStackTrace();
				 writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
			}
		} else {
			writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
		}
		
		// This local variable shadows the field, so the field originOutput is not updated here.
		ServletOutputStream originOutput = null;
		if ( !encryptFlag ) {
			try {
				originOutput = sr.getOutputStream();
			} catch ( Exception e ) {
				e.printStackTrace();
				originOutput = null;
			}
		}
		
		sos = new SecureServletOutputStream(byteOut, writer, originOutput, !encryptFlag);

		// Headers are set before the body is written, because once the body is flushed the
		// response is committed and the container ignores later header changes.
		if ( encryptFlag ) {
			((HttpServletResponse)fsr).setHeader("S-HTTP-Version", "1");
			((HttpServletResponse)fsr).setHeader("S-HTTP-Server-ID", Integer.toString(
					(shttpServerClass == null ? (shttpServerClass = classForName("com.lordara.shttp.server.SHTTPServer")) : shttpServerClass).hashCode()) );
			((HttpServletResponse)fsr).setHeader("Server-Time", CryptoUtil.getServerTime() );
			((HttpServletResponse)fsr).setHeader("Content-Encoding", "securemsg");
			if ( EnvSetup.EncryptedContentNoCache ) {
				((HttpServletResponse)fsr).setHeader("Pragma", "no-cache");
				((HttpServletResponse)fsr).setHeader("Cache-Control", "no-cache,no-store,max-age=0,must-revalidate");
				((HttpServletResponse)fsr).setHeader("Expires", "0"); 
			}
			String enc = null;
			if ( msg != null ) {
				((HttpServletResponse)fsr).setHeader("Source-Content-Size", Integer.toString(msg.length));
				if ( EnvSetup.isExistSecurePlugin ) {		
					Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 responseBodyEncode 메소드를 수행합니다.");
					msg = PluggableProductsEngine.responseBodyEncode((HttpServletRequest)req, this, msg, true);
					Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 responseBodyEncode 메소드를 종료합니다.");
				}
			}
			// The log reports the encrypted text's length in characters.
			enc = crypto.encrypt(msg);
			Logger.info(clientInfo, req_URI, "output", "암호화 후 페이지 크기 : " + enc.length() + " bytes");
			responseEncFlush(enc);
			// Marks the body as sent so that later flush, sendError and sendRedirect calls do
			// nothing.
			encryptedFlushFlag = true;
		} else {
			// In plain mode the snapshot goes straight to sr's output stream, and
			// encryptedFlushFlag stays false.
			ServletOutputStream out = sr.getOutputStream();
			out.write(msg);
			out.flush();
		}
		isCallEncryptedFlush = true;
	}

	/**
	* 암호화된 content를 출력한다.
	* @param msg 암호화된 content
	* @throw IOException
	*/
	private void responseEncFlush(String msg) throws IOException {
		
		// In mode 1 the character count of the encrypted text becomes the content length; if the
		// container refuses it, the failure is only logged.
		if ( msg != null ) {
			if ( EnvSetup.ContentLengthMode == 1 ) {
				try {
					sr.setContentLength(msg.length());
					Logger.info(clientInfo, req_URI, "output", "Content-Length 설정을 완료했습니다.");
				} catch ( Exception ex ) {
					Logger.info(clientInfo, req_URI, "output", "Content-Length 설정이 거부되어 Chucked 또는 Connection Close 방식이 사용될 예정입니다.");
				}
			} else if ( EnvSetup.ContentLengthMode == 2 ) {
				try {
					// A length of -1 leaves the body length unknown to the container; a refusal is
					// logged and the send goes ahead.
					sr.setContentLength(-1);
					Logger.info(clientInfo, req_URI, "output", "Transfer-Encoding 을 Chuncked 로 설정했습니다.");
				} catch ( Exception e ) {
					Logger.info(clientInfo, req_URI, "output", "Transfer-Encoding 설정이 거부되어 Connection Close 방식이 사용될 예정입니다.");
				}
			}
			// Mode 0 writes bytes from getBytes in the platform default charset through the output
			// stream; otherwise the text goes through sr's writer and its charset.
			if ( EnvSetup.ServletResponseMode == 0 ) {
				byte[] data = msg.getBytes();
				ServletOutputStream out = sr.getOutputStream();
				out.write(data);
				out.flush();
			} else {
				PrintWriter writer = sr.getWriter();
				writer.print(msg);
				writer.flush();
			}
			if ( EnvSetup.ContentLengthMode != 1 ) {
				sr.flushBuffer();
			}
		}
		sr.flushBuffer();
	}
  
  /**
   * Mode "0" follows the per-request attribute _shttp_ts2mode_ equal to "1"; mode "1" is always
   * true; "2" or any other value gives false.
   */
  protected boolean isTS2Mode() {
    if ( "0".equals(EnvSetup.IsCommittedFlagMode) ) { //설정에 따라서 결정
      //TS2Mode 에 의해서 TS1 인 경우는 false, TS2 인 경우는 true 을 반환함 
      if ( "1".equals(req.getAttribute("_shttp_ts2mode_")) ) {
        return true;
      } else {
        return false;
      }
    } else if ( "1".equals(EnvSetup.IsCommittedFlagMode) ) { //항상 TS2 로 동작함.
      return true;
    } else if ( "2".equals(EnvSetup.IsCommittedFlagMode) ) {
      return false;
    } 
    return false;
  }

	/**
	* 아무 동작도 하지 않는다.
	*/
	public void resetBuffer() {
	}
	
	/**
	* Response가 Commit되었는지 여부를 반환한다.
	* @return Commit 여부
	*/
	public boolean isCommitted() {
		// In TS2 mode the response counts as committed as soon as byteOut holds any byte, and text
		// still held in the writer does not count; otherwise it counts only after
		// encryptedFlushBuffer has run. For example, after 10 bytes are written with nothing sent
		// yet, TS2 mode answers true and the other mode false.
		boolean result;
		if ( isTS2Mode() ) {
			if ( byteOut.size() > 0 ) {
				result = true;
			} else {
				result = false;
			}
		} else {
			result = isCallEncryptedFlush;
		}
		return result;
	}

	/**
	* 아무 동작도 하지 않는다.
	*/
	public void reset() {
	}

	/**
	* Locale을 설정한다.
	* @param locale Locale객체
	*/
	public void setLocale(Locale locale) {
		sr.setLocale(locale);
	}

	/**
	 * Locale을 반환한다.
	 * @return Locale객체
	 */
	public Locale getLocale() {
		return sr.getLocale();
	}

	/**
	 * Cookie를 설정한다.
	 * @param cookie Cookie객체
	 */
	public void addCookie(Cookie cookie) {
		// With a secure cookie handler present, cookies go to it and never to the response
		// directly.
		if ( secureCookie == null ) {
			((HttpServletResponse)fsr).addCookie(cookie);
		} else {
			secureCookie.addCookie(cookie);
		}
	}
	
	/**
	 * Http Header 존재 여부를 반환한다.
	 * @return Header 존재 여부
	 */
	public boolean containsHeader(String header) {
		return ((HttpServletResponse)fsr).containsHeader(header);
	}

	/**
	 * URL을 생성한다.
	 * @param url URL 문자열
	 * @return 생성된 URL 
     */
	public String encodeURL(String url) {
		return ((HttpServletResponse)fsr).encodeURL(url);
	}

	/**
	 * RedirectURL을 생성한다.
	 * @param url URL 문자열
	 * @return 생성된 RedirectURL 
     */		
	public String encodeRedirectURL(String url) {
		return ((HttpServletResponse)fsr).encodeRedirectURL(url);
	}

	/**
	 * URL을 생성한다.
	 * @param url URL 문자열
	 * @return 생성된 URL 
     */	
	public String encodeUrl(String url) {
		return ((HttpServletResponse)fsr).encodeUrl(url);
	}

	/**
	 * RedirectURL을 생성한다.
	 * @param url URL 문자열
	 * @return 생성된 RedirectURL 
     */	
	public String encodeRedirectUrl(String url) {
		return ((HttpServletResponse)fsr).encodeRedirectUrl(url);
	}

	/**
	 * SendError를 통한 Http Response상태 코드를 전송한다.
	 * @param num 상태코드
	 * @param message 에러 메시지
	 * @throw IOException
	 */
	public void sendError(int num, String message) throws IOException {
		// After an encrypted send, an error can no longer be reported and the call is ignored.
		if ( encryptedFlushFlag ) return;
		
		currentStatusCode = num;
	
		// Example: 512 with wrapping on makes the client see 500, and the real code travels in the
		// S-HTTP-Status header as "512"; codes below 510 are set unchanged.
		if ( num >= 510 ) { //shttp only status code
			if ( EnvSetup.SHTTPStatusCodeWrapping ) {
				((HttpServletResponse)fsr).setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			} else {
				((HttpServletResponse)fsr).setStatus(num);
			}
			((HttpServletResponse)fsr).setHeader("S-HTTP-Status", (new Integer(num)).toString());
		} else {
			((HttpServletResponse)fsr).setStatus(num);
		}
		// When the request carries _shttp_exception_, only the status is set and no body is
		// written here.
		if ( req.getAttribute("_shttp_exception_") != null ) {
			//예외가 발생한 경우 에러페이지 설정 여부에 관계없이 내부적으로 발생시킨
			//예외코드로 출력합니다.
			return;
		}
		
		// errorPageUrl maps status code strings to page URLs; an empty or missing entry falls
		// through to the built-in page.
		if ( EnvSetup.errorPageUrl.size() > 0 ) {
			String code = Integer.toString(num);
			String errorUrl = (String) EnvSetup.errorPageUrl.get(code);
			if ( errorUrl!=null && (!errorUrl.equals("")) ) {
				try {
					Logger.error(clientInfo, req_URI, "program", "프로그램에서 오류를 발생시켰습니다. 지정된 페이지로 이동합니다. 오류 번호 : " 
								+ num + ", 이동할 페이지 : " + errorUrl + ", 오류 메시지 : " + message);
					Logger.info(clientInfo, req_URI, "program", ">> Trace 정보 : " 
								+ Util.getTraceString(new ServletException("프로그램 내부에서 발생시킨 오류")));
					
					// The buffer is emptied before the forward so that the error page replaces any
					// output already buffered; afterwards encryptedFlushBuffer sends it using the
					// current encryptFlag.
					byteOut = new ByteArrayOutputStream();
					writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
					sos = new SecureServletOutputStream(byteOut, writer);

					req.getRequestDispatcher(errorUrl).forward(req,this);
					
					encryptedFlushBuffer();
					return;
				} catch  (Exception ex) {
					// If the forward or the send fails, the message is replaced by a note carrying
					// the exception text and the built-in page is used.
					ex.printStackTrace();
					message = "사용자 정의 오류 페이지에 문제가 있어 기본 오류 페이지를 보여줍니다. (오류 내용 : " + ex.toString() + ")";
				}
			}
		}
		// The built-in page is always encrypted, whatever encryptFlag says.
		Base64Util.reset();
		((HttpServletResponse)fsr).setHeader("S-HTTP-Version", "1");
		((HttpServletResponse)fsr).setHeader("S-HTTP-Server-ID", Integer.toString(
					(shttpServerClass == null ? (shttpServerClass = classForName("com.lordara.shttp.server.SHTTPServer")) : shttpServerClass).hashCode()) );
		((HttpServletResponse)fsr).setHeader("Server-Time", CryptoUtil.getServerTime() );
		((HttpServletResponse)fsr).setHeader("Content-Encoding", "securemsg");
		if ( EnvSetup.EncryptedContentNoCache ) {
			((HttpServletResponse)fsr).setHeader("Pragma", "no-cache");
			((HttpServletResponse)fsr).setHeader("Cache-Control", "no-cache,no-store,max-age=0,must-revalidate"); 
			((HttpServletResponse)fsr).setHeader("Expires", "0"); 
		}
		// 304 gets headers only and no body.
		if ( num != HttpServletResponse.SC_NOT_MODIFIED ) {
			if ( message == null || message.equals("") ) {
				message = "(없음).";
			}
			Logger.error(clientInfo, req_URI, "program", "프로그램에서 오류를 발생시켰습니다. 오류 번호 : " 
						+ num + ", 오류 메시지 : " + message);
			Logger.info(clientInfo, req_URI, "program", ">> Trace 정보 : " 
						+ Util.getTraceString(new ServletException("프로그램 내부에서 발생시킨 오류")));
			String encMsg = null;
			// getBytes uses the platform default charset, not encode.
			String errorPage = HttpStatusHandler.getErrorPage(num, message);
			byte[] msg = errorPage.getBytes();
			if ( msg != null ) {
				if ( encode != null && !encode.equals("") ) {
					((HttpServletResponse)fsr).setContentType("text/html; charset=" + encode);
				} else {
					((HttpServletResponse)fsr).setContentType("text/html");
				}
				((HttpServletResponse)fsr).setContentType("text/html");

				((HttpServletResponse)fsr).setHeader("Source-Content-Size", Integer.toString(msg.length));
				if ( EnvSetup.isExistSecurePlugin ) {		
					Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 responseBodyEncode 메소드를 수행합니다.");
					msg = PluggableProductsEngine.responseBodyEncode((HttpServletRequest)req, this, msg, true);
					Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 responseBodyEncode 메소드를 종료합니다.");
				}
			}

			// The encrypted page is written to fsr's output stream; the buffer is replaced first
			// so that later writes are not mixed into it.
			encMsg = crypto.encrypt(msg);
			byteOut = new ByteArrayOutputStream();
			writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
			sos = new SecureServletOutputStream(byteOut, writer);

			((HttpServletResponse)fsr).getOutputStream().print(encMsg);
			((HttpServletResponse)fsr).getOutputStream().flush();
		}
		((HttpServletResponse)fsr).flushBuffer();
		// Both flags are set so that later flushes, errors and redirects are skipped.
		flushFlag = true;
		encryptedFlushFlag = true;
	}

	/**
	 * SendError를 통한 Http Response상태 코드를 전송한다.
	 * @param num 상태코드
	 * @throw IOException
	 */
	public void sendError(int num) throws IOException{
		// The empty message is later replaced by the default placeholder text.
		sendError(num, "");
	}

	/**
	 * 암호화된 URL을 리다이렉트한다.
	 * @param url 대상 URL
	 * @throw IOException
	 */
	public void sendRedirect(String url) throws IOException {
		if ( encryptedFlushFlag ) return;
		Base64Util.reset();
		// A null URL is handed to the original response unchanged and unencrypted.
		if ( url == null ) {
			((HttpServletResponse)fsr).sendRedirect(url);
			return;
		}
		// Strips leading spaces only, not tabs; "  /a" becomes "/a", while an all-space URL never
		// breaks out of the loop and is left unchanged.
		for ( int i=0; i<url.length(); i++ ) {
			if ( url.charAt(i) != ' ' ) {
				url = url.substring(i);
				break;
			}
		}
		Logger.info(clientInfo, req_URI, "redirect", "리디렉션 요청 : " + url);
		// The target is encrypted and sent with status 302 in the Encrypted-Location header,
		// passed through URLEncoder.encode; no standard Location header is set here.
		String encLocation = crypto.encrypt(url.getBytes());
		currentStatusCode = HttpServletResponse.SC_MOVED_TEMPORARILY;
		((HttpServletResponse)fsr).setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
		((HttpServletResponse)fsr).setHeader("S-HTTP-Version", "1");
		((HttpServletResponse)fsr).setHeader("S-HTTP-Server-ID",
					Integer.toString((shttpServerClass == null ? (shttpServerClass = classForName("com.lordara.shttp.server.SHTTPServer")) : shttpServerClass).hashCode()) );
		((HttpServletResponse)fsr).setHeader("Server-Time", CryptoUtil.getServerTime() );
		((HttpServletResponse)fsr).setHeader("Content-Encoding", "securemsg");
		if ( EnvSetup.EncryptedContentNoCache ) {
			((HttpServletResponse)fsr).setHeader("Pragma", "no-cache");
			((HttpServletResponse)fsr).setHeader("Cache-Control", "no-cache,no-store,max-age=0"); 
		}
		((HttpServletResponse)fsr).setHeader("Encrypted-Location", URLEncoder.encode(encLocation));
		// Anything buffered before the redirect is discarded.
		byteOut = new ByteArrayOutputStream();
		writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
		sos = new SecureServletOutputStream(byteOut, writer);
		((HttpServletResponse) fsr).flushBuffer();
		flushFlag = true;
		encryptedFlushFlag = true;
	}

	/**
	 * URI Protocol 체크 메소드
	 * @param url URI 문자열
	 * @return Protocol 이 포함된 경우 true 반환
	 */
	private boolean hasProtocol( String url ) {
		int pos = url.indexOf('?');
		if ( pos >= 0 ) {
			url = url.substring(0, pos);
		}
		pos = url.indexOf('/');
		if ( pos >= 0 ) {
			url = url.substring(0, pos+1);
		}
		pos = url.indexOf(':');
		if ( pos >= 0 ) {
			return true;
		} else 	{
			return false;
		}
	}


	public void setDateHeader(String name, long date) {
		((HttpServletResponse)fsr).setDateHeader(name, date);
	}

	public void addDateHeader(String name, long date) {
		((HttpServletResponse)fsr).addDateHeader(name, date);
	}

	public void setHeader(String name, String value) {
		// The match on "attachment" is case-sensitive, and any other Content-Disposition value
		// clears the flag, so the last such header wins.
		if ( EnvSetup.AutoContentDisposition ) {
			if ( name!=null && (name.toLowerCase().equals("content-disposition")) ) {
				if ( value!=null && value.indexOf("attachment")>=0 ) {
					attachmentFileFlag = true;
				} else {
					attachmentFileFlag = false;
				}
			}
		}
		// In mode 0 a Content-Type header, matched case-insensitively, is routed through
		// setContentType so that its charset is applied to the writer.
		if ( EnvSetup.ContentHeaderHandler==0 ) {
			if ( name!=null && name.toLowerCase().equals("content-type") ) {
				setContentType(value);
			} else {
				((HttpServletResponse)fsr).setHeader(name, value);
			}
  	} else {
  		 ((HttpServletResponse)fsr).setHeader(name, value);
  	}	  	
	}

	public void addHeader(String name, String value) {
		if ( EnvSetup.AutoContentDisposition ) {
			if ( name!=null && name.toLowerCase().equals("content-disposition") ) {
				if ( value!=null && value.indexOf("attachment")>=0 ) {
					attachmentFileFlag = true;
				} else {
					attachmentFileFlag = false;
				}
			}
		}
		// In mode 0 a Content-Type added here replaces the current type rather than adding a
		// second header.
		if ( EnvSetup.ContentHeaderHandler==0 ) {
			if ( name!=null && name.toLowerCase().equals("content-type") ) {
				setContentType(value);
			} else {
				((HttpServletResponse)fsr).addHeader(name, value);
			}
  	} else {
  		((HttpServletResponse)fsr).addHeader(name, value);
  	}	  	
	}

	public void setIntHeader(String name, int value) {
		((HttpServletResponse)fsr).setIntHeader(name, value);
	}

	public void addIntHeader(String name, int value) {
		((HttpServletResponse)fsr).addIntHeader(name, value);
	}

	/**
	 * Http Response Status를 설정한다.
	 * @param statusCode Http Response Status
	 */
	public void setStatus(int statusCode) {
		// Client info and URI are re-read from the request into locals that shadow the fields;
		// they are used only for the log line.
		String clientInfo = (String)req.getAttribute("_shttp_client_info_");
		String req_URI = ((HttpServletRequest)req).getRequestURI();
		if ( clientInfo==null ) clientInfo = "";
		currentStatusCode = statusCode;
		
		Logger.notice(clientInfo, req_URI, "program", 
					"페이지에서 Http Response Status 를 설정했습니다. 상태 번호 : " + statusCode);
		// Uses the same 510-and-above mapping as sendError.
		if ( statusCode >= 510 ) { //shttp only status code
			if ( EnvSetup.SHTTPStatusCodeWrapping ) {
				((HttpServletResponse)fsr).setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			} else {
				((HttpServletResponse)fsr).setStatus(statusCode);
			}
			((HttpServletResponse)fsr).setHeader("S-HTTP-Status", (new Integer(statusCode)).toString());
		} else {
			((HttpServletResponse)fsr).setStatus(statusCode);
		}
	}

	public void setStatus(int statusCode, String message) {
		String clientInfo = (String)req.getAttribute("_shttp_client_info_");
		String req_URI = ((HttpServletRequest)req).getRequestURI();
		if ( clientInfo==null ) clientInfo = "";
		currentStatusCode = statusCode;
		
		Logger.notice(clientInfo, req_URI, "program", 
					"페이지에서 Http Response Status 를 설정했습니다. 상태 번호 : " + statusCode + ", 메시지 : " + message);
		if ( statusCode >= 510 ) { //shttp only status code
			if ( EnvSetup.SHTTPStatusCodeWrapping ) {
				((HttpServletResponse)fsr).setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
			} else {
				((HttpServletResponse)fsr).setStatus(statusCode, message);
			}
			((HttpServletResponse)fsr).setHeader("S-HTTP-Status", (new Integer(statusCode)).toString());
		} else {
			((HttpServletResponse)fsr).setStatus(statusCode, message);
		}
	}

	/**
	 * 현재 설정된 Http Response Status 를 반환한다.
	 * @return 현재 설정된 Http Response Status
	 */
	public int getCurrentStatus() {
		return currentStatusCode;
	}

	/**
	 * 첨부파일 전송 여부를 반환한다.
	 * @return 첨부파일 전송 여부
	 */
	public boolean hasAttachmentFile() {
		return attachmentFileFlag;
	}
	
	/**
	 * 기본 Response 객체를 반환한다.
	 * @return ServletResponse 객체
	 */	
	public ServletResponse getResponse() {
		// Returns sr, which is the latest response passed to setResponse if that was called.
		return sr;
	}
	
	/**
	 * 기본 Response 객체를 설정한다.
	 * @param response ServletResponse 객체
	 */		
	public void setResponse(ServletResponse response) {
		// Only sr is replaced; fsr stays the original, so headers and error output keep going to
		// it.
		this.sr = response;
	}

	protected void finalize() {
		// Cleanup runs only when ObjectGCFlag is set; it clears references and closes the buffer
		// and writer, ignoring errors.
		if ( !EnvSetup.ObjectGCFlag ) return;
		
		Logger.temp(clientInfo, req_URI, "gc", "@@@@ SecureHttpServeltResponseWrapper.class 가비지 컬렉터 수행 @@@@");
		req = null;
		fsr = null;
		sr = null;
		encode = null;
		if ( byteOut != null ) {
			try {
				byteOut.reset();
				byteOut.close();
			} catch ( Exception ex ) {
			}
			byteOut = null;
		}
		if ( writer != null ) {
			try {
				writer.close();
			} catch ( Exception ex ) {
			}
			writer = null;
		}
		sos = null;
		crypto = null;
		secureCookie = null;
		originOutput = null;
		clientInfo = null;
		req_URI = null;
	}
	
	/**
	 * Converts the checked ClassNotFoundException into NoClassDefFoundError so that callers need
	 * no handling; callers cache the result in shttpServerClass.
	 */
	static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch(ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
	}

}
