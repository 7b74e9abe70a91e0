/*
 * Collects everything a servlet writes into an in-memory byte buffer and, when
 * encryptedFlushBuffer runs, either encrypts the whole body and sends it with S-HTTP headers or
 * writes it unchanged to the wrapped response. Status, header, cookie and URL calls go straight to
 * the original response (fsr), while body, length, locale and buffer calls use sr, which
 * setResponse can replace. byteOut, writer and sos are shared state and are rebuilt together
 * whenever the buffer is cleared or the charset changes. sendError and sendRedirect build their
 * own replies and set encryptedFlushFlag, after which further flush, error and redirect calls do
 * nothing. In encrypt mode no body bytes reach the client until encryptedFlushBuffer,
 * responseFlush or sendError is called.
 */
package com.lordara.shttp.server;

import com.lordara.core.util.Base64Util;
import com.lordara.shttp.pluspack.SecureCookieInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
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
 * HttpServletResponseWrapper 객체를 상속 받은 클래스이다.
 * 서블릿에서 응답을 위해 생성한 텍스트들을 클라이언트에 전송하기 전에 
 * 암호화하고 S-HTTP 에 해당하는 응답 헤더를 추가한 다음 
 * 실제 클라이언트로 전송되는 응답 모듈을 담당한다. 
 */
public class SecureHttpServletResponseWrapper extends HttpServletResponseWrapper implements
		javax.servlet.ServletResponse,
		javax.servlet.http.HttpServletResponse, SecureResponse, Serializable {
	
	/**
	 * ServletRequest 객체에 대한 참조변수
	 */
	protected javax.servlet.ServletRequest req = null;
	
	/**
	 * ServletResponse 객체에 대한 참조 변수, 실제로 클라이언트에 
	 * 전송되는 응답 객체이다. 
	 */
	protected javax.servlet.ServletResponse fsr = null;
	
	/**
	 * ServletResponse 객체에 대한 백업 변수 
	 */
	protected javax.servlet.ServletResponse sr = null;
	
	/**
	 * 텍스트 인코딩 
	 */
	protected String encode = null;
	
	/**
	 * 서블릿에서 응답을 위해 생성한 텍스트가 저장되는 바이트 배열 스트림 
	 */
	protected ByteArrayOutputStream byteOut = null;
	
	/**
	 * 서블릿에서 응답을 위해 생성한 텍스트를 기록하는 Writer 객체이다. 
	 */
	protected java.io.PrintWriter writer = null;
	
	/**
	 * Created on the first getOutputStream call and rebuilt after each flush, error or redirect;
	 * it always wraps the current byteOut and writer.
	 */
	protected SecureServletOutputStream sos = null;
	
	/**
	 * Turns body bytes and redirect URLs into the encrypted String that is sent to the client.
	 */
	protected CryptoUtil crypto = null;
	
	/**
	 * When false, getOutputStream hands sr's real stream to sos and encryptedFlushBuffer writes
	 * the buffered bytes unencrypted.
	 */
	protected boolean encryptFlag = false;
	
	/**
	 * When non-null, addCookie passes cookies here instead of adding them to fsr.
	 */
	protected SecureCookieInterface secureCookie = null;
	
	/**
	 * Set only in plain mode, and null if fetching sr's stream failed.
	 */
	protected ServletOutputStream originOutput = null;
	
	/**
	 * Used here only as logging context, together with req_URI.
	 */
	protected String clientInfo = null;
	
	protected String req_URI = null;
	
	/**
	 * Stays -1 until setStatus, sendError or sendRedirect records a code.
	 */
	protected int currentStatusCode = -1;
	
	/**
	 * Set by flushBuffer, encryptedFlushBuffer, sendError and sendRedirect, and reported by
	 * isFlushBuffer.
	 */
	protected boolean flushFlag = false;
	
	/**
	 * Once true, encryptedFlushBuffer, sendError and sendRedirect return at once; a plain-mode
	 * flush does not set it.
	 */
	protected boolean encryptedFlushFlag = false;
	
	/**
	 * Set when an encryptedFlushBuffer call finishes in either mode; isCommitted uses it outside
	 * TS2 mode.
	 */
	protected boolean isCallEncryptedFlush = false;
	
	/**
	 * Follows the last Content-Disposition header seen through setHeader or addHeader while
	 * AutoContentDisposition is on.
	 */
	protected boolean attachmentFileFlag = false;
	
	/**
	 * Recorded only when ContentHeaderHandler is non-zero.
	 */
	private int contentLength = -1;
	
	/**
	 * Recorded only when ContentHeaderHandler is non-zero, and returned by getContentType in that
	 * mode.
	 */
	private String contentType = null;
	
    /**
     * 기본 인코딩의 Writer 를 사용하는 생성자이다. 
     */
    public SecureHttpServletResponseWrapper(ServletRequest req, ServletResponse sr, CryptoUtil crypto, boolean encryptFlag, SecureCookieInterface secureCookie, String clientInfo, String req_URI) {
		// The cast requires sr to be an HttpServletResponse; any other type fails with
		// ClassCastException.
		super((HttpServletResponse) sr);
		this.req = req;
		// fsr and sr start as the same object; setResponse later replaces only sr.
		this.fsr = sr;
		this.sr = sr;
		this.crypto = crypto;
		this.byteOut = new ByteArrayOutputStream();
		// encode stays null on this path, so the writer uses the platform charset and
		// getCharacterEncoding returns null.
		this.writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
		this.encryptFlag = encryptFlag;
		this.secureCookie = secureCookie;
		this.clientInfo = clientInfo;
		this.req_URI = req_URI;
    }

    /**
     * 지정된 텍스트 인코딩의 Writer 를 사용하는 생성자이다. 
     */
	public SecureHttpServletResponseWrapper(ServletRequest req, ServletResponse sr, String encode, CryptoUtil crypto, boolean encryptFlag, SecureCookieInterface secureCookie, String clientInfo, String req_URI) {
		super((HttpServletResponse) sr);
		this.req = req;
		this.fsr = sr;
		this.sr = sr;
		this.encode = encode;
		this.crypto = crypto;
		this.byteOut = new ByteArrayOutputStream();
		if (encode != null) {
			try {
				// If the name is unsupported, the writer falls back to the platform charset but
				// encode keeps the unsupported name, so getCharacterEncoding still reports it.
				this.writer = new SecurePrintWriter(new OutputStreamWriter(byteOut, encode), true);
			} catch (java.io.UnsupportedEncodingException e) {
				e.printStackTrace();
				this.writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
			}
		} else
			this.writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
		this.encryptFlag = encryptFlag;
		this.secureCookie = secureCookie;
		this.clientInfo = clientInfo;
		this.req_URI = req_URI;
	}

	/**
	 * 현재 설정된 Text 인코딩을 반환한다. 
	 */
	public String getCharacterEncoding() {
		// Returns the wrapper's own charset, not sr's, and null when none has been set.
		return encode;
	}
	
	/**
	 * 현재 설정된 Content 타입을 반환한다. 
	 */
	public String getContentType() {
		// Mode 0 passes content headers through to sr; any other mode answers from the value
		// recorded by setContentType.
		if (EnvSetup.ContentHeaderHandler == 0)
			return sr.getContentType();	
		return contentType;
	}
	
	/**
	 * 출력 스트림 객체를 반환한다. 
	 * @return
	 * @throws java.io.IOException
	 */
	public ServletOutputStream getOutputStream() throws java.io.IOException {
		// The stream is cached, so repeated calls return the same object until a flush, error or
		// redirect rebuilds it.
		if (sos == null) {
			if (!encryptFlag) {
				try { 
					// The real output stream is fetched only when output is not encrypted; a
					// failure leaves originOutput null.
					originOutput = sr.getOutputStream();
				} catch (Exception e) { 
					e.printStackTrace();
					originOutput = null;
				}				
			}
			sos = new SecureServletOutputStream(byteOut, writer, originOutput, !encryptFlag);
		}
		return sos;
	}
	
	/**
	 * Print Writer 객체를 반환한다. 
	 * @return
	 * @throws java.io.IOException
	 */
	public java.io.PrintWriter getWriter() throws java.io.IOException {
		// Callers get the current writer; the field is replaced by setCharacterEncoding,
		// encryptedFlushBuffer, sendError and sendRedirect.
		return writer;
	}

	/**
	 * 텍스트 인코딩을 설정한다. 
	 * @param encode
	 */
	public void setCharacterEncoding(String encode) {
		// Setting the same non-null charset again does nothing; passing null always rebuilds the
		// writer with the platform charset.
		if (this.encode != null && encode != null && this.encode.equals(encode)) return;
		this.encode = encode;
		if (writer != null) {
			try {
				// Pending characters are pushed into byteOut in the old charset before the switch,
				// so text already written keeps its original encoding.
				writer.flush();
				byteOut.flush();
			} catch (Exception e) { }
		}
		if (encode != null) {
			try {
				// The new writer wraps the same byteOut, so earlier output stays in the buffer and
				// new text is appended after it.
				writer = new SecurePrintWriter(new OutputStreamWriter(byteOut, encode), true);
			} catch (java.io.UnsupportedEncodingException e) {
				e.printStackTrace();
				writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
			}
		} else
			writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
	}

	/**
	 * ContentLength 값을 설정한다. 
	 */
	public void setContentLength(int len) {
		// In mode 0 with encryption on, the servlet's length is not forwarded; responseEncFlush
		// decides the length of the encrypted body.
		if (EnvSetup.ContentHeaderHandler == 0) {
			if (!encryptFlag) sr.setContentLength(len);
		}
		else {
			contentLength = len;
			// Goes through this class's setHeader, which sends it to fsr.
			if (!encryptFlag) setHeader("Content-Length", Integer.toString(len));
		}
	}

	/**
	 * ContentType 값을 설정한다. 
	 */
	public void setContentType(String type) {
		// extract character encoding from content type
		if (type != null) {
			// Example: for "text/html; Charset=UTF-8; x=y" the lower-cased copy finds "charset=",
			// the cut from the original gives "UTF-8; x=y", and cutting at ';' leaves "UTF-8".
			type = type.trim();
			String tmp = type.toLowerCase();
			int pos = tmp.indexOf("charset=");
			if (pos >= 0) {
				String encode = type.substring(pos + "charset=".length());
				pos = encode.indexOf(';');
				if (pos >= 0) encode = encode.substring(0, pos);
				// The writer's charset is switched before the header itself is forwarded.
				setCharacterEncoding(encode);
			}
		}
		// In any mode other than 0, setHeader does not send Content-Type back here, so this path
		// cannot loop.
		if (EnvSetup.ContentHeaderHandler == 0)
			sr.setContentType(type);
		else {
			contentType = type;
			setHeader("Content-Type", type);
		}
	}

	/**
	 * 버퍼 사이즈를 설정한다. 
	 */
	public void setBufferSize(int size) {
		// Only sr's container buffer is affected; the in-memory byteOut has no size limit.
		sr.setBufferSize(size);
	}
	
	/**
	 * 버퍼 사이즈를 반환한다. 
	 */
	public int getBufferSize() {
		return sr.getBufferSize();
	}
	
	/**
	 * 플러시 버퍼를 수행한다. 
	 */
	public void flushBuffer() throws java.io.IOException {
		// Only moves the writer's text into byteOut; nothing reaches the client here.
		this.flushFlag = true;
		writer.flush();
		byteOut.flush();
	}
	
	public boolean isFlushBuffer() {
		return flushFlag;
	}
	
	public void responseFlush() throws IOException {
		// Same as encryptedFlushBuffer, keeping the current encryptFlag.
		encryptedFlushBuffer();
	}
	
	/**
	 * 파라메터로 전달받은 플래그에 따라 암호화 처리한 이후 
	 * 해당 데이타를 클라이언트에 전송하는 메소드
	 * @param encryptFlag 암호화 여부
	 * @throws java.io.IOException
	 */
	public void encryptedFlushBuffer(boolean encryptFlag) throws java.io.IOException {
		// The new flag stays in place for every later call on this wrapper, including
		// getOutputStream.
		this.encryptFlag = encryptFlag;
		encryptedFlushBuffer();
	}
	
	/**
	 * encryptFlag 값에 따라 암호화 처리한 이후 해당 데이타를 클라이언트에 전송하는 메소드
	 * @throws java.io.IOException
	 */
	public void encryptedFlushBuffer() throws java.io.IOException {
		// After an encrypted send, sendError or sendRedirect this returns at once, so the body is
		// sent only once.
		if (encryptedFlushFlag) return;
		
		// 각각 flush 해줌.
		flushFlag = true;
		// The writer must be flushed first, otherwise characters it still holds would be missing
		// from the snapshot taken next.
		writer.flush();
		byteOut.flush();
		
		// Text 변환을 실시함. 
		byte[] msg = byteOut.toByteArray();
		if (msg == null) {
			msg = new byte[0];
		}

		// 추가 처리를 위해서 일단 다시 writer, byteOut 을 새로 생성해 줌. 
		Logger.info(clientInfo, req_URI, "output", "이 페이지 출력의 암호화 여부 : " + encryptFlag 
				+ ", 평문 페이지 크기 : " + msg.length + " bytes"
				+ ", Charset : " + encode);
		// Called before each encryption here, in sendError and in sendRedirect.
		Base64Util.reset();

		// A fresh buffer means output written after this flush starts from empty rather than
		// resending the snapshot.
		byteOut = new ByteArrayOutputStream();
		if (encode != null) {
			try {
				writer = new SecurePrintWriter(new OutputStreamWriter(byteOut, encode), true);
			} catch (java.io.UnsupportedEncodingException e) {
				e.printStackTrace();
				writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
			}
		} else
			writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
		ServletOutputStream originOutput = null;
		if (!encryptFlag) {
			try { 
				originOutput = sr.getOutputStream();
			} catch (Exception e) { 
				e.printStackTrace();
				originOutput = null;
			}				 
		}
		sos = new SecureServletOutputStream(byteOut, writer, originOutput, !encryptFlag);
		
		// Headers go on fsr before any body bytes, because the write that follows may commit the
		// response.
		if (encryptFlag) {
			((HttpServletResponse) fsr).setHeader("S-HTTP-Version", "1");
			// The server class is looked up once and cached in the static field; its hashCode is
			// sent as the server ID header.
			if (SecureHttpServletResponseWrapper.shttpServerClass == null) {
				try { 
					SecureHttpServletResponseWrapper.shttpServerClass = Class.forName("com.lordara.shttp.server.SHTTPServer");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
			}
			((HttpServletResponse) fsr).setHeader("S-HTTP-Server-ID", Integer.toString(SecureHttpServletResponseWrapper.shttpServerClass.hashCode()));
			((HttpServletResponse) fsr).setHeader("Server-Time", CryptoUtil.getServerTime());
			((HttpServletResponse) fsr).setHeader("Content-Encoding", "securemsg");
			
			if (EnvSetup.EncryptedContentNoCache) {
				((HttpServletResponse) fsr).setHeader("Pragma", "no-cache");
				((HttpServletResponse) fsr).setHeader("Cache-Control", "no-cache,no-store,max-age=0,must-revalidate");
				((HttpServletResponse) fsr).setHeader("Expires", "0");
			}
			
			// Source-Content-Size gives the length of the buffered body before any plugin
			// encoding; the plugin may replace msg.
			if (msg != null) {
				((HttpServletResponse) fsr).setHeader("Source-Content-Size", Integer.toString(msg.length));
				if (EnvSetup.isExistSecurePlugin) {
					Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 responseBodyEncode 메소드를 수행합니다.");
					msg = PluggableProductsEngine.responseBodyEncode((HttpServletRequest) req, this, msg, true);
					Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 responseBodyEncode 메소드를 종료합니다.");
				}
			}
		
			// The encrypted result is a String, and its character count is what gets logged as the
			// size.
			String enc = crypto.encrypt(msg);
			Logger.info(clientInfo, req_URI, "output", "암호화 후 페이지 크기 : " + enc.length() + " bytes");
			responseEncFlush(enc);
			// Only the encrypted branch sets this, so in plain mode a later call sends whatever
			// has been written since.
			encryptedFlushFlag = true;
		}
		else {
			// In plain mode the buffered bytes go unchanged to sr's output stream.
			ServletOutputStream out = sr.getOutputStream();
			out.write(msg);
			out.flush();
		}
		isCallEncryptedFlush = true;
	}
	
	/**
	 * Chooses the length handling by ContentLengthMode, writes the encrypted text to sr, then
	 * flushes so the response is committed.
	 */
	private void responseEncFlush(String msg) throws java.io.IOException {
		if (msg != null) {
			// Content-Length comes from the character count, so it equals the bytes sent only
			// while every character encodes to one byte.
			int contentLen = msg.length();
						
			if (EnvSetup.ContentLengthMode == 1) {
				try {
					sr.setContentLength(contentLen);
					Logger.info(clientInfo, req_URI, "output", "Content-Length 설정을 완료했습니다.");
				}
				catch (Exception ex) {
					Logger.info(clientInfo, req_URI, "output", "Content-Length 설정이 거부되어 Chucked 또는 Connection Close 방식이 사용될 예정입니다.");
				}
			} else if (EnvSetup.ContentLengthMode == 2) {
				try {
					// Mode 2 passes -1; the log treats a refusal as falling back to closing the
					// connection.
					sr.setContentLength(-1);
					Logger.info(clientInfo, req_URI, "output", "Transfer-Encoding 을 Chuncked 로 설정했습니다.");
				}
				catch (Exception e) {
					Logger.info(clientInfo, req_URI, "output", "Transfer-Encoding 설정이 거부되어 Connection Close 방식이 사용될 예정입니다.");
				}
			}
			
			// Mode 0 writes bytes in the platform charset to the output stream; any other mode
			// prints through sr's writer and its charset.
			if (EnvSetup.ServletResponseMode == 0) { 
				byte[] data = msg.getBytes();
				ServletOutputStream out = sr.getOutputStream();
				out.write(data);
				out.flush();
			}
			else {
				java.io.PrintWriter writer = sr.getWriter();
				writer.print(msg);
				writer.flush();
			}
			
			if (EnvSetup.ContentLengthMode != 1)
				sr.flushBuffer();
		}
		// Runs even when msg is null, so the response is committed in every case.
		sr.flushBuffer();
	}
	
	protected boolean isTS2Mode() {
		// IsCommittedFlagMode 값에 따른 동작:
		//         0 인 경우는 요청 속성 _shttp_ts2mode_ 값으로 결정.
		//         1 은 무조건 TS2 로.
		//         2 은 무조건 TS1 로.
		if ("0".equals(EnvSetup.IsCommittedFlagMode)) {
			// Only the String attribute value "1" selects TS2; a missing attribute or any other
			// value gives false.
			if ("1".equals(req.getAttribute("_shttp_ts2mode_"))) {
				return true;
			}
			else {
				return false;
			}
		}
		else if ("1".equals(EnvSetup.IsCommittedFlagMode)) {
			return true;
		}
		else if ("2".equals(EnvSetup.IsCommittedFlagMode)) {
			return false;
		}
		else {
			// Any IsCommittedFlagMode other than "0" or "1", including null, gives TS1.
			return false;
		}
	}

	/**
	 * 버퍼 리셋 요청은 무시한다. 
	 */
	public void resetBuffer() {
	}
	
	/**
	 * 현재까지 프로그램이 커밋 완료 되었는지를 반환한다. 
	 */
	public boolean isCommitted() {
		// In TS2 mode the response counts as committed once the buffer holds at least one byte.
		if (this.isTS2Mode()) {
			if (this.byteOut.size() > 0)
				return true;
			else
				return false;
		}
		else {
			// Outside TS2 mode it counts as committed only after an encryptedFlushBuffer call has
			// finished.
			return isCallEncryptedFlush;
		}
	}

	/**
	 * 리셋 요청은 무시한다. 
	 */
	public void reset() {
	}

	/**
	 * 응답 로케일을 직접 설정한다. 
	 */
	public void setLocale(Locale locale) {
		sr.setLocale(locale);
	}
	
	/**
	 * 현재 응답 로케일을 반환한다. 
	 */
	public Locale getLocale() {
		return sr.getLocale();
	}
	
	/**
	 * 쿠키를 추가한다. 보안 쿠키 객체가 있으면 그 객체에 추가한다. 
	 */
	public void addCookie (Cookie cookie) {
		// With a secure cookie object present, nothing here adds the cookie to the HTTP response.
		if (secureCookie == null)
			((HttpServletResponse) fsr).addCookie(cookie);
		else
			secureCookie.addCookie(cookie);
	}
	
	/**
	 * 현재 헤더 포함 여부를 반환한다. 
	 */
	public boolean containsHeader(String header) {
		// Header lookups and URL encoding always use the original response fsr, even after
		// setResponse has replaced sr.
		return ((HttpServletResponse) fsr).containsHeader(header);
	}
	
	/**
	 * URL 인코딩 함수 (세션관련) 
	 */
	public String encodeURL(String url) {
		return ((HttpServletResponse) fsr).encodeURL(url);
	}
	
	/**
	 * Redirect 를 하는 경우 URL 인코딩 함수. (세션관련.)
	 */
	public String encodeRedirectURL(String url) {
		return ((HttpServletResponse) fsr).encodeRedirectURL(url);
	}

	/**
	 * URL 인코딩 함수 (세션관련) 
	 */
	public String encodeUrl(String url) {
		return ((HttpServletResponse) fsr).encodeUrl(url);
	}
	
	/**
	 * Redirect 를 하는 경우 URL 인코딩 함수. (세션관련.)
	 */
	public String encodeRedirectUrl(String url) {
		return ((HttpServletResponse) fsr).encodeRedirectUrl(url);
	}
	
	/**
	 * STATUS CODE 오류 메시지 전송 함수. 
	 * @param num 상태 번호 
	 * @param message 오류 메시지 
	 * @throws java.io.IOException
	 */
	public void sendError (int num, String message) throws java.io.IOException {
		// Returns at once once the response has been finished by an encrypted flush, a redirect or
		// an earlier sendError.
		if (encryptedFlushFlag)
			return;
		
		currentStatusCode = num;
		
		// Example: 520 with wrapping on sends status 500 plus "S-HTTP-Status: 520"; codes below
		// 510 pass through unchanged.
		if (num >= 510) {
			if (EnvSetup.SHTTPStatusCodeWrapping) {
				((HttpServletResponse) fsr).setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
			else {
				((HttpServletResponse) fsr).setStatus(num);
			}
			((HttpServletResponse) fsr).setHeader("S-HTTP-Status", new Integer(num).toString());
		}
		else {
			((HttpServletResponse) fsr).setStatus(num);
		}
		
		// When the request carries this attribute, only the status is set: no body, no headers, no
		// flags.
		if (req.getAttribute("_shttp_exception_") != null)
			return;
		
		// errorPageUrl is keyed by the status code as a string, for example "404".
		if (EnvSetup.errorPageUrl.size() > 0) {
			String code = Integer.toString(num);
			String errorUrl = (String) EnvSetup.errorPageUrl.get(code);
			if (errorUrl != null && !errorUrl.equals("")) {
				try {
					Logger.error(clientInfo, req_URI, "program", "프로그램에서 오류를 발생시켰습니다. 지정된 페이지로 이동합니다." 
							+ " 오류 번호 : "
							+ num
							+ ", 이동할 페이지 : "
							+ errorUrl
							+ ", 오류 메시지 : "
							+ message);
					Logger.info(clientInfo, req_URI, "program", ">> Trace 정보 : " + Util.getTraceString(new ServletException("프로그램 내부에서 발생시킨 오류")));
					
					// Clearing the buffer drops the servlet's earlier output, so only the error
					// page's output is sent.
					byteOut = new ByteArrayOutputStream();
					writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
					sos = new SecureServletOutputStream(byteOut, writer);
					
					javax.servlet.RequestDispatcher rd = req.getRequestDispatcher(errorUrl);
					// The error page writes into this wrapper, so encryptedFlushBuffer then sends
					// it according to encryptFlag.
					rd.forward(req, this);
						
					encryptedFlushBuffer();
					
					return;
				}
				catch (Exception ex) {
					ex.printStackTrace();
					// When the custom page fails, the code falls through to the built-in error
					// page, carrying this replacement message.
					message = "사용자 정의 오류 페이지에 문제가 있어 기본 오류 페이지를 보여줍니다. (오류 내용 : " + ex.toString() + ")";
				}
			}
		}
		Base64Util.reset();
		((HttpServletResponse) fsr).setHeader("S-HTTP-Version", "1");
		if (SecureHttpServletResponseWrapper.shttpServerClass == null) {
			try { 
				SecureHttpServletResponseWrapper.shttpServerClass = Class.forName("com.lordara.shttp.server.SHTTPServer");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		}
		((HttpServletResponse) fsr).setHeader("S-HTTP-Server-ID", Integer.toString(SecureHttpServletResponseWrapper.shttpServerClass.hashCode()));
		((HttpServletResponse) fsr).setHeader("Server-Time", CryptoUtil.getServerTime());
		((HttpServletResponse) fsr).setHeader("Content-Encoding", "securemsg");
		
		if (EnvSetup.EncryptedContentNoCache) {
			((HttpServletResponse) fsr).setHeader("Pragma", "no-cache");
			((HttpServletResponse) fsr).setHeader("Cache-Control", "no-cache,no-store,max-age=0,must-revalidate");
			((HttpServletResponse) fsr).setHeader("Expires", "0");
		}
		
		// A 304 gets only headers and a flush, with no body.
		if (num != HttpServletResponse.SC_NOT_MODIFIED) {
			if (message == null || message.equals(""))
				message = "(없음).";
			
			Logger.error(clientInfo, req_URI, "program", "프로그램에서 오류를 발생시켰습니다."  
					+ " 오류 번호 : "
					+ num
					+ ", 오류 메시지 : "
					+ message);
			Logger.info(clientInfo, req_URI, "program", ">> Trace 정보 : " + Util.getTraceString(new ServletException("프로그램 내부에서 발생시킨 오류")));
		
			String errorPage = HttpStatusHandler.getErrorPage(num, message);
			// The page text is turned into bytes with the platform charset.
			byte[] msg = errorPage.getBytes();
			if (msg != null) { 
				if (encode != null && !encode.equals("")) {
					((HttpServletResponse) fsr).setContentType("text/html; charset=" + encode);
				}
				else {
					((HttpServletResponse) fsr).setContentType("text/html");
				}
				((HttpServletResponse) fsr).setContentType("text/html");
				((HttpServletResponse) fsr).setHeader("Source-Content-Size", Integer.toString(msg.length));
				if (EnvSetup.isExistSecurePlugin) {
					Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 responseBodyEncode 메소드를 수행합니다.");
					msg = PluggableProductsEngine.responseBodyEncode((HttpServletRequest) req, this, msg, true);
					Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 responseBodyEncode 메소드를 종료합니다.");
				}
			}
			// This body is always encrypted, whatever encryptFlag says.
			String encMsg = crypto.encrypt(msg);
			
			// Init Text Buffer.
			byteOut = new ByteArrayOutputStream();
			// The servlet's buffered output is discarded, so only the encrypted error page is
			// sent.
			writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
			sos = new SecureServletOutputStream(byteOut, writer);
			((HttpServletResponse) fsr).getOutputStream().print(encMsg);
			((HttpServletResponse) fsr).getOutputStream().flush();
		}
		((HttpServletResponse) fsr).flushBuffer();
		flushFlag = true;
		// From here on, flush, error and redirect calls on this wrapper do nothing.
		encryptedFlushFlag = true;
	}

	/**
	 * STATUS CODE 오류 메시지 전송 함수. (메시지 내용 없이 보내게 됨) 
	 * @param num 상태 번호 
	 * @throws java.io.IOException
	 */
	public void sendError (int num) throws java.io.IOException {
		// An empty message is replaced by the default placeholder text in sendError.
		sendError(num, "");
	}
	
	/**
	 * 리다이렉션 함수. (HTTP 302 상태를 설정하게 됨.)
	 * 단, 리다이렉션할 URL 은 암호화되어 Encrypted-Location 헤더로 전송된다. 
	 * @param url 리다이렉션할 URL
	 * @throws java.io.IOException
	 */
	public void sendRedirect(String url) throws java.io.IOException {
		if (encryptedFlushFlag)
			return;
		
		Base64Util.reset();
		// A null URL is passed to the container unchanged, with no encryption or S-HTTP headers.
		if (url == null) {
			((HttpServletResponse) fsr).sendRedirect(url);
			return;
		}
		// Strips leading spaces only; for example "  /a" becomes "/a", while a URL made only of
		// spaces is left as it is.
		for(int i = 0; i < url.length(); i++) { 
			if (url.charAt(i) != ' ') {
				url = url.substring(i);	
				break;
			}
		}
		Logger.info(clientInfo, req_URI, "redirect", "리디렉션 요청 : " + url);
		// The target is encrypted and sent URL-encoded in Encrypted-Location; this method sets no
		// Location header itself.
		String encLocation = crypto.encrypt(url.getBytes());
		
		currentStatusCode = HttpServletResponse.SC_MOVED_TEMPORARILY;
		((HttpServletResponse) this.fsr).setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);// Sent Http 302 Error.
		((HttpServletResponse) this.fsr).setHeader("S-HTTP-Version", "1");
		if (SecureHttpServletResponseWrapper.shttpServerClass == null) {
			try { 
				SecureHttpServletResponseWrapper.shttpServerClass = Class.forName("com.lordara.shttp.server.SHTTPServer");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		}
		((HttpServletResponse) fsr).setHeader("S-HTTP-Server-ID", Integer.toString(SecureHttpServletResponseWrapper.shttpServerClass.hashCode()));
		((HttpServletResponse) fsr).setHeader("Server-Time", CryptoUtil.getServerTime());
		((HttpServletResponse) fsr).setHeader("Content-Encoding", "securemsg");
		if (EnvSetup.EncryptedContentNoCache) {
			((HttpServletResponse) fsr).setHeader("Pragma", "no-cache");
			((HttpServletResponse) fsr).setHeader("Cache-Control", "no-cache,no-store,max-age=0");
		}
			
		((HttpServletResponse) this.fsr).setHeader("Encrypted-Location", URLEncoder.encode(encLocation));// 암호화된 주소값을 전송.
		
		// Init Text Buffer.
		byteOut = new ByteArrayOutputStream();
		// The buffer is cleared, so nothing the servlet wrote before the redirect reaches the
		// client.
		writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
		sos = new SecureServletOutputStream(byteOut, writer);
		
		((HttpServletResponse) this.fsr).flushBuffer();
		flushFlag = true;
		// Later flush, error and redirect calls are ignored from here on.
		encryptedFlushFlag = true;
	}
	
	private boolean hasProtocol(String url) {
		int pos = url.indexOf('?');
		if (pos >= 0)
			url = url.substring(0, pos);
		pos = url.indexOf('/');
		if (pos >= 0) {
			url = url.substring(0, pos + 1);
		}
		pos = url.indexOf(':');
		if (pos >= 0)
			return true;
		else
			return false;
	}
	
	/**
	 * 날자 헤더 설정 메소드 
	 * @param name Header 이름
	 * @param date Header 값
	 */
	public void setDateHeader(String name, long date) {
		((HttpServletResponse) fsr).setDateHeader(name, date);
	}

	/**
	 * 날자 헤더 추가 메소드 
	 * @param name Header 이름
	 * @param date Header 값
	 */
	public void addDateHeader(String name, long date) {
		((HttpServletResponse) fsr).addDateHeader(name, date);
	}
	
	/**
	 * 헤더 설정 메소드 
	 * @param name Header 이름
	 * @param value Header 값
	 */
	public void setHeader(String name, String value) {
		// The header name is matched without regard to case, but "attachment" is matched with
		// case; a later non-attachment value clears the flag.
		if (EnvSetup.AutoContentDisposition) {
			if (name != null && name.toLowerCase().equals("content-disposition")) {
				if (value != null && value.indexOf("attachment") >= 0)
					attachmentFileFlag = true;
				else
					attachmentFileFlag = false;
			}
		}
		// In mode 0 Content-Type is sent to setContentType, so its charset is read and the writer
		// is updated.
		if (EnvSetup.ContentHeaderHandler == 0 && name != null && name.toLowerCase().equals("content-type")) {
			setContentType(value);
		}
		else {
			((HttpServletResponse) fsr).setHeader(name, value);
		}
	}
	
	/**
	 * 헤더 추가 메소드 
	 * @param name Header 이름
	 * @param value Header 값
	 */
	public void addHeader(String name, String value) {
		if (EnvSetup.AutoContentDisposition) {
			if (name != null && name.toLowerCase().equals("content-disposition")) {
				if (value != null && value.indexOf("attachment") >= 0)
					attachmentFileFlag = true;
				else
					attachmentFileFlag = false;
			}
		}
		// In mode 0 an added Content-Type replaces the earlier one through setContentType rather
		// than adding a second.
		if (EnvSetup.ContentHeaderHandler == 0 && name != null && name.toLowerCase().equals("content-type")) {
			setContentType(value);
		}
		else {
			((HttpServletResponse) fsr).addHeader(name, value);
		}
	}
	
	/**
	 * 헤더 설정 메소드 
	 * @param name Header 이름
	 * @param value Header 값
	 */
	public void setIntHeader(String name, int value) {
		((HttpServletResponse) fsr).setIntHeader(name, value);
	}
	
	/**
	 * 헤더 추가 메소드 
	 * @param name Header 이름
	 * @param value Header 값
	 */
	public void addIntHeader(String name, int value) {
		((HttpServletResponse) fsr).addIntHeader(name, value);
	}
	
	/**
	 * Http 상태 설정 메소드 
	 * @param statusCode Http 상태 코드
	 */
	public void setStatus(int statusCode) {
		// These locals hide the fields and are read again from the request on each call, with an
		// empty client info when the attribute is missing.
		String clientInfo = (String) req.getAttribute("_shttp_client_info_");
		String req_URI = ((HttpServletRequest) req).getRequestURI();
		
		if (clientInfo == null)
			clientInfo = "";
		
		currentStatusCode = statusCode;
		
		Logger.notice(clientInfo, req_URI, "program", "페이지에서 Http Response Status 를 설정했습니다. 상태 번호 : " + statusCode);
		
		// Uses the same 510-and-above handling as sendError.
		if (statusCode >= 510) {
			if (EnvSetup.SHTTPStatusCodeWrapping) {
				((HttpServletResponse) fsr).setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
			else {
				((HttpServletResponse) fsr).setStatus(statusCode);
			}
			((HttpServletResponse) fsr).setHeader("S-HTTP-Status", new Integer(statusCode).toString());
		}
		else {
			((HttpServletResponse) fsr).setStatus(statusCode);
		}
	}
	
	/**
	 * Http 상태 설정 메소드 
	 * @param statusCode Http 상태 코드
	 * @param message Http 상태 메시지
	 */
	public void setStatus(int statusCode, String message) {
		String clientInfo = (String) req.getAttribute("_shttp_client_info_");
		String req_URI = ((HttpServletRequest) req).getRequestURI();
		
		if (clientInfo == null) {
			clientInfo = "";
		}

		currentStatusCode = statusCode;
		
		Logger.notice(clientInfo, req_URI, "program", "페이지에서 Http Response Status 를 설정했습니다. 상태 번호 : " + statusCode + ", 메시지 : " + message);
		
		// Same handling as the one-argument version, passing the message along with the status.
		if (statusCode >= 510) {
			if (EnvSetup.SHTTPStatusCodeWrapping) {
				((HttpServletResponse) fsr).setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
			}
			else {
				((HttpServletResponse) fsr).setStatus(statusCode, message);
			}
			((HttpServletResponse) fsr).setHeader("S-HTTP-Status", new Integer(statusCode).toString());
		}
		else {
			((HttpServletResponse) fsr).setStatus(statusCode, message);
		}
	}
	
	/**
	 * 현재 Status 코드를 반환한다. 
	 */
	public int getCurrentStatus () {
		// Returns -1 when no status has been set yet.
		return currentStatusCode;
	}
	
	public boolean hasAttachmentFile() {
		// Reflects the last Content-Disposition header seen while AutoContentDisposition was on.
		return attachmentFileFlag;
	}

	public javax.servlet.ServletResponse getResponse() {
		return sr;
	}

	public void setResponse(javax.servlet.ServletResponse sr) {
		// Only sr changes; status, headers, cookies and URL encoding still go to the original fsr.
		this.sr = sr;
	}
	
	protected void finalize() {
		// Does nothing unless ObjectGCFlag is set; otherwise it closes the buffers and drops every
		// reference the wrapper holds.
		if (!EnvSetup.ObjectGCFlag) 
			return;
		Logger.temp(clientInfo, req_URI, "gc", "@@@@ SecureHttpServeltResponseWrapper.class 가비지 컬렉터 수행 @@@@");
		req = null;
		fsr = null;
		sr = null;
		encode = null;
		if (byteOut != null) {
			try {
				byteOut.reset();
				byteOut.close();
			} catch (Exception e) { }
			byteOut = null;
		}
		if (writer != null) {
			try {
				writer.close();
			} catch (Exception e) { }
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
	 * Shared by all instances and filled on first use by encryptedFlushBuffer, sendError or
	 * sendRedirect.
	 */
	static Class shttpServerClass;
}
