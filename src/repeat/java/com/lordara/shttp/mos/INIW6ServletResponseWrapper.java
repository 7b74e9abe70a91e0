/*
 * Collects a servlet's response body in memory and sends it later to the wrapped response, either
 * unchanged or encrypted through iniPlugin with S-HTTP headers added. Servlet code writes through
 * getWriter or getOutputStream into byteOut. encryptedFlushBuffer (also reached through
 * responseFlush) takes a snapshot of that buffer, starts a fresh one, and either encrypts the
 * snapshot and writes it out or passes it through as plain bytes. sendError and sendRedirect end
 * the response in a similar way, and encryptedFlushFlag marks the end: once it is set, later
 * encrypted flushes, errors and redirects return at once. Static EnvSetup settings decide whether
 * content headers are kept locally, how the length is signalled and how isCommitted answers.
 */
package com.lordara.shttp.mos;

import com.lordara.core.util.Base64Util;
import com.lordara.iniplugin.IniPlugin;
import com.lordara.shttp.pluspack.SecureCookieInterface;
import com.lordara.shttp.server.CryptoUtil;
import com.lordara.shttp.server.EnvSetup;
import com.lordara.shttp.server.HttpStatusHandler;
import com.lordara.shttp.server.Logger;
import com.lordara.shttp.server.PluggableProductsEngine;
import com.lordara.shttp.server.SHTTPServer;
import com.lordara.shttp.server.SecurePrintWriter;
import com.lordara.shttp.server.SecureResponse;
import com.lordara.shttp.server.SecureServletOutputStream;
import com.lordara.shttp.server.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Two response references are kept: fsr is fixed at construction and receives headers, status,
 * cookies and URL encoding, while sr can be swapped with setResponse and serves body output,
 * buffer size, locale and the content headers in pass-through mode.
 */
public class INIW6ServletResponseWrapper extends HttpServletResponseWrapper
        implements ServletResponse, HttpServletResponse, SecureResponse, Serializable {

    protected ServletRequest req = null;
	protected ServletResponse fsr = null;
	protected ServletResponse sr = null;
	protected String encode = null;
	/**
	 * Holds the plain body until a flush. It is replaced rather than cleared after each flush,
	 * error page or redirect, so earlier content is dropped, not resent.
	 */
	protected ByteArrayOutputStream byteOut = null;
	/**
	 * Always wraps the current byteOut. Whenever byteOut or the encoding changes, a new writer is
	 * built so the two stay paired.
	 */
	protected PrintWriter writer = null;
	/**
	 * Built lazily by getOutputStream and rebuilt on every buffer replacement, so it always
	 * targets the current byteOut.
	 */
	protected SecureServletOutputStream sos = null;
	/**
	 * Defaults to false, which means plain pass-through. In this class it is only changed by
	 * encryptedFlushBuffer(boolean), and it is read both when the stream is built and at flush
	 * time.
	 */
	protected boolean encryptFlag = false;
	protected SecureCookieInterface secureCookie = null;
	protected ServletOutputStream originOutput = null;
	protected String clientInfo = null;
	protected String req_URI = null;
	protected int currentStatusCode = -1;
	protected boolean flushFlag = false;
	/**
	 * Set only by a completed encrypted flush, sendError or sendRedirect. Once true, those three
	 * methods do nothing.
	 */
	protected boolean encryptedFlushFlag = false;
	/**
	 * Set at the end of every completed encryptedFlushBuffer run, plain or encrypted. isCommitted
	 * reports it outside TS2 mode.
	 */
	protected boolean isCallEncryptedFlush = false;
	protected boolean attachmentFileFlag = false;
    IniPlugin iniPlugin = null;

	/**
	 * These fields are filled only when EnvSetup.ContentHeaderHandler is non-zero. Otherwise the
	 * wrapped response keeps the values.
	 */
	private int contentLength = -1;
	private String contentType = null;

	public INIW6ServletResponseWrapper(ServletRequest req, ServletResponse sr, IniPlugin iniPlugin, SecureCookieInterface secureCookie, String clientInfo, String req_URI) {
		super((HttpServletResponse)sr);
		this.req = req;
		this.fsr = sr;
		this.sr = sr;
		this.iniPlugin = iniPlugin;
		this.byteOut = new ByteArrayOutputStream();
		// No charset is given here, so the writer uses the platform default and
		// getCharacterEncoding returns null.
		this.writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
		this.secureCookie = secureCookie;
		this.clientInfo = clientInfo;
		this.req_URI = req_URI;
	}

	public INIW6ServletResponseWrapper(ServletRequest req, ServletResponse sr, IniPlugin iniPlugin, String encode, 
		SecureCookieInterface secureCookie, String clientInfo, String req_URI) {
		super((HttpServletResponse)sr);
		this.req = req;
		this.fsr = sr;
		this.sr = sr;
		this.iniPlugin = iniPlugin;
		this.encode = encode;
		this.byteOut = new ByteArrayOutputStream();
		// An unknown charset name falls back to the platform default. encode still keeps the
		// unsupported name, so getCharacterEncoding and the flush log report it.
		if(encode != null) {
			try {
				this.writer = new SecurePrintWriter(new OutputStreamWriter(byteOut, encode), true);
			} catch(UnsupportedEncodingException uee) {
				uee.printStackTrace();
				this.writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
			}
		} else {
			this.writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
		}
		this.secureCookie = secureCookie;
		this.clientInfo = clientInfo;
		this.req_URI = req_URI;
	}

    /**
     * Returns the name kept by this wrapper, from the constructor, setCharacterEncoding or a
     * charset parsed in setContentType, not the wrapped response's value.
     */
    public String getCharacterEncoding() {
		return encode;
	}

    /**
     * Gets the Content-Type of the response.
     * When EnvSetup.ContentHeaderHandler is 0, it is taken from the wrapped response,
     * otherwise from the value kept in this wrapper.<br>
     * @return String Content-Type info of the current response
     */
    public String getContentType() {
    	if( EnvSetup.ContentHeaderHandler == 0 ) return sr.getContentType();
    	else return this.contentType;
    }

    /**
     * Gets the ServletOutputStream Object.<br>
     * The SecureServletOutputStream is created once. When the encrypt flag is off,
     * it also writes through to the output stream of the wrapped response.<br>
     * @return ServletOutputStream
     * @throws IOException 
     */
	public ServletOutputStream getOutputStream() throws IOException {
		// The stream is built once. The encryptFlag value at this first call decides whether the
		// container's stream is handed to it, and a later flag change does not rebuild it until
		// the next flush.
		if(sos == null) {
			if(!encryptFlag) {
				try {
					// If the container refuses its stream, for example because its writer was
					// already taken, originOutput stays null and the stream only buffers.
					originOutput = sr.getOutputStream();
				} catch(Exception e) {
					e.printStackTrace();
					originOutput = null;
				}
			}
			sos = new SecureServletOutputStream(byteOut, writer, originOutput, !encryptFlag);
		}
		return sos;
	}

    /**
     * Gets the buffering SecurePrintWriter of this wrapper.<br>
     * @return PrintWriter
     * @throws IOException 
     */
	public PrintWriter getWriter() throws IOException {
		// Returns the writer current at call time. After a flush, error or redirect, a reference
		// the caller kept still writes to a discarded buffer. After setCharacterEncoding it still
		// reaches the same buffer, but with the old charset.
		return writer;
	}

    /**
     * Sets the character encoding (for example, UTF-8) for the body
     * of the response and recreates the writer with it.<br>
     * @param encode Charset name<br>
     */
	public void setCharacterEncoding(String encode) {
		// The comparison is case-sensitive, so "utf-8" after "UTF-8" still rebuilds the writer. A
		// null name always rebuilds with the platform default.
		if(this.encode != null && encode != null && this.encode.equals(encode)) return;
		this.encode = encode;
		if(writer != null) {
			try {
				// Pending characters are pushed into byteOut with the old charset before the
				// writer is replaced, so text already written keeps its original encoding.
				writer.flush();
				byteOut.flush();
			} catch(Exception e) {}
		}
		if(encode != null) {
			try {
				writer = new SecurePrintWriter(new OutputStreamWriter(byteOut, encode), true);
			} catch(UnsupportedEncodingException uee) {
				uee.printStackTrace();
				writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
			}
		} else {
			writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
		}
	}

    /**
     * Sets the content length.
     * When EnvSetup.ContentHeaderHandler is 0, it is passed to the wrapped response,
     * otherwise it is kept here and sent as the Content-Length header.<br>
     * @param len An integer specifying the length of the 
     * content being returned to the client
     */
    public void setContentLength(int len) {
    	// In the local mode the value is also forwarded as a header. Because the name is not
    	// Content-Type, setHeader passes it straight to fsr.
    	if( EnvSetup.ContentHeaderHandler == 0 ) sr.setContentLength(len);
    	else {
	    	this.contentLength = len;
	    	this.setHeader("Content-Length", Integer.toString(len));
    	}
	}

    /**
     * Sets the content type and takes the charset from it.
     * When EnvSetup.ContentHeaderHandler is 0, it is passed to the wrapped response,
     * otherwise it is kept here and sent as the Content-Type header.<br>
     * @param type content type info
     */
    public void setContentType(String type) {
		// Example: "text/html; charset=UTF-8; q=1" is found case-insensitively, then cut from the
		// original text after "charset=" and at the next ';', giving "UTF-8". The extracted value
		// is not trimmed or unquoted.
		if(type != null) {
			type = type.trim();
			String tmp = type.toLowerCase();
			int pos = tmp.indexOf("charset=");
			if(pos >= 0) {
				String encode = type.substring(pos + 8);
				pos = encode.indexOf(';');
				if(pos >= 0) encode = encode.substring(0, pos);
				setCharacterEncoding(encode);
			}
		}
		if( EnvSetup.ContentHeaderHandler == 0 ) sr.setContentType(type);
    	else {
	    	this.contentType = type;
	    	// setHeader does not loop back here, because it only calls setContentType when
	    	// ContentHeaderHandler is 0, and this branch runs only when it is not.
	    	this.setHeader("Content-Type", type);
    	}
	}

    /**
     * Sets the preferred buffer size of the wrapped response.<br>
     * @param buf Preferred buffer size info
     */
    public void setBufferSize(int buf) {
    	sr.setBufferSize(buf);
    }

    /**
     * Gets the buffer size of the wrapped response.<br>
     * @return buffer size
     */
    public int getBufferSize() {
    	return sr.getBufferSize();
    }

	/**
	 * Only moves the writer's characters into byteOut. Nothing reaches the container here; the
	 * flag just records that a flush was asked for.
	 */
	public void flushBuffer() throws IOException {
		this.flushFlag = true;
			writer.flush();
			byteOut.flush();
	}

    /**
     * Returns whether a flush was requested.<br>
     * @return true if a flush was requested, otherwise false
     */
	public boolean isFlushBuffer() {
		return flushFlag;
	}

    /**
     * Encrypts and flushes the buffered data.<br>
     * @throws IOException
     */
	public void responseFlush() throws IOException {
		// Uses whatever encryptFlag currently holds.
		encryptedFlushBuffer();
	}

    /**
     * Sets the encrypt flag and flushes the buffered data.<br>
     * @param encryptFlag whether the output is encrypted
     * @throws IOException
     */
	public void encryptedFlushBuffer(boolean encryptFlag) throws IOException {
		this.encryptFlag = encryptFlag;
		encryptedFlushBuffer();
	}

    /**
     * Flushes the buffered data to the wrapped response,
     * encrypted when the encrypt flag is on, as plain data otherwise.<br>
     * @throws IOException
     */
	public void encryptedFlushBuffer() throws IOException {
		// Plain runs never set encryptedFlushFlag, so plain flushes can repeat. Each one sends
		// only what was buffered since the previous one.
		if(encryptedFlushFlag) return;
		this.flushFlag = true;

		writer.flush();
		byteOut.flush();

		byte[] msg = byteOut.toByteArray();
		if(msg == null) msg = new byte[0];

		Logger.info(clientInfo, req_URI, "output", 
			new StringBuffer()
			.append("이 페이지 출력의 암호화 여부 : ")
			.append(encryptFlag)
			.append(", 평문 페이지 크기 : ")
			.append(msg.length)
			.append(" bytes, Charset : ")
			.append(encode)
			.toString()
		);

		Base64Util.reset();
		// msg already holds the snapshot. The new buffer, writer and stream start empty, so
		// anything written after this point is collected separately.
		byteOut = new ByteArrayOutputStream();
		if(encode != null) {
			try {
				writer = new SecurePrintWriter(new OutputStreamWriter(byteOut, encode), true);
			} catch(UnsupportedEncodingException uee) {
				uee.printStackTrace();
				writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
			}
		} else {
			writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
		}
		
		ServletOutputStream originOutput = null;
		if(!encryptFlag) {
			try {
				originOutput = sr.getOutputStream();
			} catch(Exception e) {
				e.printStackTrace();
				originOutput = null;
			}
		}
		// In plain mode the rebuilt stream again receives the container's stream, matching
		// getOutputStream.
		sos = new SecureServletOutputStream(byteOut, writer, originOutput, !encryptFlag);

		// Headers go to fsr before any body bytes are written, because the container ignores
		// header changes once the response is committed.
		if(encryptFlag) {
			// S-HTTP Specific Message Header
			((HttpServletResponse)fsr).setHeader("S-HTTP-Version", "1");
			((HttpServletResponse)fsr).setHeader("S-HTTP-Server-ID", Integer.toString(SHTTPServer.class.hashCode()));
			((HttpServletResponse)fsr).setHeader("Server-Time", CryptoUtil.getServerTime());
			((HttpServletResponse)fsr).setHeader("Content-Encoding", "securemsg");

			if(EnvSetup.EncryptedContentNoCache) {
				((HttpServletResponse)fsr).setHeader("Pragma", "no-cache");
				((HttpServletResponse)fsr).setHeader("Cache-Control", "no-cache,no-store,max-age=0,must-revalidate");
				((HttpServletResponse)fsr).setHeader("Expires", "0");
			}
			// msg cannot be null here because of the earlier substitution. Source-Content-Size
			// therefore reports the plain length before any plugin encoding.
			if(msg != null) {
				((HttpServletResponse)fsr).setHeader("Source-Content-Size", Integer.toString(msg.length));

				if(EnvSetup.isExistSecurePlugin) {
					Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 responseBodyEncode 메소드를 수행합니다.");
					// The plugin may replace the body. What gets encrypted is the plugin's output,
					// while Source-Content-Size keeps the pre-plugin length.
					msg = PluggableProductsEngine.responseBodyEncode((HttpServletRequest)req, this, msg, true);
					Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 responseBodyEncode 메소드를 종료합니다.");
				}
			}

			String enc = null;
			try {
				// If encryption throws, the trace is printed and enc stays null.
				enc = iniPlugin.encryptResponse(msg);
			} catch(Exception e) {
				e.printStackTrace();
			}
			Logger.info(clientInfo, req_URI, "output", 
				new StringBuffer()
				.append("암호화 후 페이지 크기 : ")
				.append(enc.length())
				.append(" bytes")
				.toString()
			);
			responseEncFlush(enc);
			// The flag is set only after responseEncFlush returns. If writing throws, later
			// flushes, errors and redirects are still accepted.
			encryptedFlushFlag = true;
		} else {
			// The plain branch writes the whole snapshot to sr's stream with no S-HTTP headers.
			ServletOutputStream out = sr.getOutputStream();
			out.write(msg);
			out.flush();
		}

		isCallEncryptedFlush = true;
	}

	/**
	 * Writes the encrypted text to sr. ContentLengthMode 1 sets the length to msg.length(), mode 2
	 * passes -1 and leaves framing to the container, and any other value leaves the length
	 * untouched.
	 */
	private void responseEncFlush(String msg) throws IOException {
		if(msg != null) {
			if(EnvSetup.ContentLengthMode == 1) { // Content-Length 계산 방식
				try {
					sr.setContentLength(msg.length());
					Logger.info(clientInfo, req_URI, "output", "Content-Length 설정을 완료했습니다.");
				} catch(Exception ex) {
					Logger.info(clientInfo, req_URI, "output", "Content-Length 설정이 거부되어 Chucked 또는 Connection Close 방식이 사용될 예정입니다.");
					// ignore errors
				}
			} else if(EnvSetup.ContentLengthMode == 2) { // Transfer-Encoding 계산 방식
				try {
					sr.setContentLength(-1);
					Logger.info(clientInfo, req_URI, "output", "Transfer-Encoding 을 Chuncked 로 설정했습니다.");
				} catch(Exception e) {
					Logger.info(clientInfo, req_URI, "output", "Transfer-Encoding 설정이 거부되어 Connection Close 방식이 사용될 예정입니다.");
					// ignore errors
				}
			}
			
			// Mode 0 writes msg.getBytes(), which uses the platform default charset, to the
			// stream. Any other mode prints through the writer. Under the servlet API a response
			// gives out only one of the two, so this setting must match what else has used sr.
			if(EnvSetup.ServletResponseMode == 0) { // OutputStream 방식
				byte[] data = msg.getBytes();
				ServletOutputStream out = sr.getOutputStream();
				out.write(data);
				out.flush();
			} else { // PrintWriter 방식
				PrintWriter writer = sr.getWriter();
				writer.print(msg);
				writer.flush();
			}
			// When no exact length was set, the buffer is flushed right after writing. The final
			// flush below runs in every case, even for a null msg.
			if(EnvSetup.ContentLengthMode != 1) {
				sr.flushBuffer();
			}
		}
		sr.flushBuffer();
	}

	/**
	 * IsCommittedFlagMode "0" reads the _shttp_ts2mode_ request attribute, "1" always answers
	 * true, "2" always answers false, and any other value answers false.
	 */
	protected boolean isTS2Mode() {
		if("0".equals(EnvSetup.IsCommittedFlagMode)) { // Auto mode
			if("1".equals(req.getAttribute("_shttp_ts2mode_"))) return true;
			else return false;
		} else if("1".equals(EnvSetup.IsCommittedFlagMode)) { // ON
			return true;
		} else if("2".equals(EnvSetup.IsCommittedFlagMode)) { // OFF
			return false;
		}
		return false;
	}

	public void resetBuffer() {
		// Intentionally does nothing.
	}

    /**
     * Returns whether the response is committed.<br>
     * In TS2 mode it is committed once any data is buffered,
     * otherwise once the buffered data has been flushed.<br>
     * @return true if the response is committed, otherwise false
     */
	public boolean isCommitted() {
  		// In TS2 mode a single buffered byte counts as committed. Otherwise the answer stays false
  		// until an encryptedFlushBuffer run completes.
  		if(isTS2Mode()) {
  			if(byteOut.size() > 0) return true;
  			else return false;
  		} else return isCallEncryptedFlush;
	}

	/**
	 * Because this and resetBuffer do nothing, buffered content and headers already set stay in
	 * place after a reset.
	 */
	public void reset() {
		// Intentionally does nothing.
	}

	public void setLocale(Locale locale) {
		sr.setLocale(locale);
	}

	public Locale getLocale() {
		return sr.getLocale();
	}

    /**
     * Adds the cookie.<br>
     * When using SecureCookieInterface, the encrypted cookie is added.
     * When not using one, the plain Cookie is added. 
     * @param cookie javax.servlet.http.Cookie Object
     */
	public void addCookie(Cookie cookie) {
		// When a secureCookie handler is present, the cookie goes only to it and is not added to
		// fsr here.
		if(secureCookie == null) {
			((javax.servlet.http.HttpServletResponse)fsr).addCookie(cookie);
		} else {
			secureCookie.addCookie(cookie);
		}
	}

	public boolean containsHeader(String header) {
		return ((javax.servlet.http.HttpServletResponse)fsr).containsHeader(header);
	}

	public java.lang.String encodeURL(java.lang.String url) {
		return ((javax.servlet.http.HttpServletResponse)fsr).encodeURL(url);
	}

	public java.lang.String encodeRedirectURL(java.lang.String url) {
		return ((javax.servlet.http.HttpServletResponse)fsr).encodeRedirectURL(url);
	}

	public java.lang.String encodeUrl(java.lang.String url) {
		return ((javax.servlet.http.HttpServletResponse)fsr).encodeUrl(url);
	}

	public java.lang.String encodeRedirectUrl(java.lang.String url) {
		return ((javax.servlet.http.HttpServletResponse)fsr).encodeRedirectUrl(url);
	}

    /**
     * Sends an error response to the client using the specified status code.<br>
     * When an error page is configured for the code, the request is forwarded to it;
     * otherwise a default error page is encrypted and sent as the content. 
     * @param num the error status code<br>
     * @param s the error message
     * @exception IOException - If an input or output exception occurs
     */
	public void sendError(int num, java.lang.String s) throws java.io.IOException {
		// Codes of 510 and above are wrapped when SHTTPStatusCodeWrapping is on. For example, 512
		// reaches the client as 500 with S-HTTP-Status "512"; codes below 510 pass unchanged.
		if(encryptedFlushFlag) return;
		currentStatusCode = num;
		if(num >= 510) {
			if(EnvSetup.SHTTPStatusCodeWrapping) ((javax.servlet.http.HttpServletResponse)fsr).setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			else ((javax.servlet.http.HttpServletResponse)fsr).setStatus(num);
			((javax.servlet.http.HttpServletResponse)fsr).setHeader("S-HTTP-Status", (new Integer(num)).toString());
		} else {
			((javax.servlet.http.HttpServletResponse)fsr).setStatus(num);
		}
		// When the request carries _shttp_exception_, only the status is set: no body, headers or
		// flush follow, and encryptedFlushFlag stays false.
		if(req.getAttribute("_shttp_exception_") != null) return;
		
		// 에러 페이지 URL 을 가져온다.
		if(EnvSetup.errorPageUrl.size() > 0) {
			// The error page map is keyed by the decimal code, for example 404 looks up "404". A
			// missing or empty entry falls through to the default page.
			String code = Integer.toString(num);
			String errorUrl = (String)EnvSetup.errorPageUrl.get(code);
			if(errorUrl != null && !errorUrl.equals("")) {
				try {
					Logger.error(clientInfo, req_URI, "program", 
						new StringBuffer()
						.append("프로그램에서 오류를 발생시켰습니다. 지정된 페이지로 이동합니다. 오류 번호 : ")
						.append(num)
						.append(", 이동할 페이지 : ")
						.append(errorUrl)
						.append(", 오류 메시지 : ")
						.append(s)
						.toString()
					);
					Logger.info(clientInfo, req_URI, "program", 
						new StringBuffer()
						.append(">> Trace 정보 : ")
						.append(Util.getTraceString(new ServletException("프로그램 내부에서 발생시킨 오류")))
						.toString()
					);
					// A fresh buffer keeps earlier output out of the error page. The forwarded
					// page renders into this wrapper and is then sent by encryptedFlushBuffer
					// using the current encryptFlag.
					byteOut = new ByteArrayOutputStream();
					writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
					sos = new SecureServletOutputStream(byteOut, writer);
					RequestDispatcher dispatcher = req.getRequestDispatcher(errorUrl);
					dispatcher.forward(req, this);
					encryptedFlushBuffer();
					return;
				} catch(Exception ex) {
					// When the forward fails, the message is replaced by a note that carries the
					// exception text, and the default page is built instead.
					ex.printStackTrace();
					s = new StringBuffer()
						.append("사용자 정의 오류 페이지에 문제가 있어 기본 오류 페이지를 보여줍니다. (오류 내용 : ")
						.append(ex.toString())
						.append(")")
						.toString();
				}
			}
		}

		// The default error path adds the S-HTTP headers and encrypts whatever encryptFlag holds.
		Base64Util.reset();

		// S-HTTP Specific Message Header
		((javax.servlet.http.HttpServletResponse)fsr).setHeader("S-HTTP-Version", "1");
		((javax.servlet.http.HttpServletResponse)fsr).setHeader("S-HTTP-Server-ID", Integer.toString(SHTTPServer.class.hashCode()));
		((javax.servlet.http.HttpServletResponse)fsr).setHeader("Server-Time", CryptoUtil.getServerTime());
		((javax.servlet.http.HttpServletResponse)fsr).setHeader("Content-Encoding", "securemsg");

		if(EnvSetup.EncryptedContentNoCache) {
			((javax.servlet.http.HttpServletResponse)fsr).setHeader("Pragma", "no-cache");
			((javax.servlet.http.HttpServletResponse)fsr).setHeader("Cache-Control", "no-cache,no-store,max-age=0,must-revalidate");
			((javax.servlet.http.HttpServletResponse)fsr).setHeader("Expires", "0");
		}

		// A 304 gets headers and a flush only, with no body. For other codes an empty or null
		// message becomes a placeholder before logging.
		if(num != HttpServletResponse.SC_NOT_MODIFIED) {
			if(s == null || s.equals("")) s = "(없음).";
			Logger.error(clientInfo, req_URI, "program", 
				new StringBuffer()
				.append("프로그램에서 오류를 발생시켰습니다. 오류 번호 : ")
				.append(num)
				.append(", 오류 메시지 : ")
				.append(s)
				.toString()
			);
			Logger.info(clientInfo, req_URI, "program", 
				new StringBuffer()
				.append(">> Trace 정보 : ")
				.append(Util.getTraceString(new ServletException("프로그램 내부에서 발생시킨 오류")))
				.toString()
			);

			// The page is built from the code and message and converted with the platform default
			// charset.
			String errorPage = HttpStatusHandler.getErrorPage(num, s);
			byte[] msg = errorPage.getBytes();
			if(msg != null) {
				if(encode != null && !encode.equals("")) ((javax.servlet.http.HttpServletResponse)fsr).setContentType("text/html; charset=" + encode);
				else ((javax.servlet.http.HttpServletResponse)fsr).setContentType("text/html");
				((javax.servlet.http.HttpServletResponse)fsr).setContentType("text/html");
				((javax.servlet.http.HttpServletResponse)fsr).setHeader("Source-Content-Size", Integer.toString(msg.length));
				// As in encryptedFlushBuffer, Source-Content-Size records the page length before
				// any plugin encoding.
				if(EnvSetup.isExistSecurePlugin) {
					Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 responseBodyEncode 메소드를 수행합니다.");
					msg = PluggableProductsEngine.responseBodyEncode((HttpServletRequest)req, this, msg, true);
					Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 responseBodyEncode 메소드를 종료합니다.");
				}
			}
			
			String encMsg = null;
			try {
				encMsg = iniPlugin.encryptResponse(msg);
			} catch(Exception e) {
				e.printStackTrace();
			}

			// The buffer is replaced so anything the servlet writes afterwards is not mixed with
			// the error output.
			byteOut = new ByteArrayOutputStream();
			writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
			sos = new SecureServletOutputStream(byteOut, writer);
			((HttpServletResponse)fsr).getWriter().print(encMsg);
			((HttpServletResponse)fsr).getWriter().flush();
		} 
		((HttpServletResponse)fsr).flushBuffer();
		// The flags are set even for 304 and for the default page, so later flush, error and
		// redirect calls return at once.
		flushFlag = true;
		encryptedFlushFlag = true;
	}

	public void sendError(int num) throws java.io.IOException {
		// The empty message turns into the placeholder text inside sendError.
		sendError(num, "");
	}

	public void sendRedirect(java.lang.String url) throws java.io.IOException {
		if(encryptedFlushFlag) return;
		Base64Util.reset();
		// A null URL goes straight to the container's sendRedirect, with no headers or flags set
		// by this class.
		if(url == null) {
			((javax.servlet.http.HttpServletResponse)fsr).sendRedirect(url);
		} else {
			// strip leading spaces
			for(int i = 0;i < url.length();i++) {
				// Only spaces are stripped, not tabs. For example "  /a" becomes "/a", while an
				// all-space URL finds no other character and stays as it was.
				if(url.charAt(i) != ' ') {
					url = url.substring(i);
					break;
				}
			}
			Logger.info(clientInfo, req_URI, "redirect", 
				new StringBuffer()
				.append("리디렉션 요청 : ")
				.append(url)
				.toString()
			);
			// The 302 and Location are set directly instead of through the container's
			// sendRedirect, so this code does not turn a relative URL into an absolute one. The
			// no-cache headers here omit Expires.
			currentStatusCode = HttpServletResponse.SC_MOVED_TEMPORARILY;
			((javax.servlet.http.HttpServletResponse)fsr).setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
			((javax.servlet.http.HttpServletResponse)fsr).setHeader("Location", url);
			((javax.servlet.http.HttpServletResponse)fsr).setHeader("S-HTTP-Version", "1");
			((javax.servlet.http.HttpServletResponse)fsr).setHeader("S-HTTP-Server-ID", Integer.toString(SHTTPServer.class.hashCode()));
			((javax.servlet.http.HttpServletResponse)fsr).setHeader("Server-Time", CryptoUtil.getServerTime());
			((javax.servlet.http.HttpServletResponse)fsr).setHeader("Content-Encoding", "securemsg");
			if(EnvSetup.EncryptedContentNoCache) {
				((javax.servlet.http.HttpServletResponse)fsr).setHeader("Pragma", "no-cache");
				((javax.servlet.http.HttpServletResponse)fsr).setHeader("Cache-Control", "no-cache,no-store,max-age=0");
			}
			// The replaced buffer drops any body written before the redirect. Only headers are
			// flushed.
			byteOut = new ByteArrayOutputStream();
			writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
			sos = new SecureServletOutputStream(byteOut, writer);
			((javax.servlet.http.HttpServletResponse)fsr).flushBuffer();
			flushFlag = true;
			encryptedFlushFlag = true;
		}
	}

	private boolean hasProtocol(String url) {
		// Getting only host info
		int pos = url.indexOf('?');
		if(pos >= 0) url = url.substring(0, pos);
		pos = url.indexOf('/');
		if(pos >= 0) url = url.substring(0, pos + 1);
		pos = url.indexOf(':');
		if(pos >= 0) return true;
		else return false;
	}

	public void setDateHeader(String s, long d) {
		((javax.servlet.http.HttpServletResponse)fsr).setDateHeader(s, d);
	}

	public void addDateHeader(String s, long d) {
		((javax.servlet.http.HttpServletResponse)fsr).addDateHeader(s, d);
	}

	public void setHeader(String name, String value) {
		// The header name is matched case-insensitively, but "attachment" is a case-sensitive
		// substring check. The latest Content-Disposition value decides the flag.
		if(EnvSetup.AutoContentDisposition && name != null && name.toLowerCase().equals("content-disposition")) {
			if(value != null && value.indexOf("attachment") >= 0) attachmentFileFlag = true;
			else attachmentFileFlag = false;
		}
		
		// In pass-through mode Content-Type is routed to setContentType so its charset is picked
		// up. In the local mode it goes straight to fsr without charset parsing or updating
		// contentType.
		if( EnvSetup.ContentHeaderHandler == 0 && name != null && name.toLowerCase().equals("content-type") ) {
			this.setContentType(value);
		} else {
			((javax.servlet.http.HttpServletResponse)fsr).setHeader(name, value);
		}
	}

	public void addHeader(String name, String value) {
		if(EnvSetup.AutoContentDisposition && name != null && name.toLowerCase().equals("content-disposition")) {
			if(value != null && value.indexOf("attachment") >= 0) attachmentFileFlag = true;
			else attachmentFileFlag = false;
		}

		// In pass-through mode, adding a Content-Type replaces the previous one, because it goes
		// through setContentType.
		if( EnvSetup.ContentHeaderHandler == 0 && name != null && name.toLowerCase().equals("content-type") ) {
			this.setContentType(value);
		} else {
			((javax.servlet.http.HttpServletResponse)fsr).addHeader(name, value);
		}
	}

	public void setIntHeader(String name, int i) {
		((javax.servlet.http.HttpServletResponse)fsr).setIntHeader(name, i);
	}

	public void addIntHeader(String name, int i) {
		((javax.servlet.http.HttpServletResponse)fsr).addIntHeader(name, i);
	}

	public void setStatus(int n) {
		// Client info and URI are read from the request here, not from the fields. A missing
		// attribute is logged as an empty string.
		String clientInfo = (String)req.getAttribute("_shttp_client_info_");
		String req_URI = ((javax.servlet.http.HttpServletRequest)req).getRequestURI();
		if(clientInfo == null) clientInfo = "";

		currentStatusCode = n;
		Logger.notice(clientInfo, req_URI, "program", 
			new StringBuffer()
			.append("페이지에서 Http Response Status 를 설정했습니다. 상태 번호 : ")
			.append(n)
			.toString()
		);
		// The same 510-and-above wrapping as sendError applies.
		if(n >= 510) {
			if(EnvSetup.SHTTPStatusCodeWrapping) ((javax.servlet.http.HttpServletResponse)fsr).setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			else ((javax.servlet.http.HttpServletResponse)fsr).setStatus(n);
			((javax.servlet.http.HttpServletResponse)fsr).setHeader("S-HTTP-Status", (new Integer(n)).toString());
		} else {
			((javax.servlet.http.HttpServletResponse)fsr).setStatus(n);
		}
	}

	public void setStatus(int n, String s) {
		String clientInfo = (String)req.getAttribute("_shttp_client_info_");
		String req_URI = ((javax.servlet.http.HttpServletRequest)req).getRequestURI();
		if(clientInfo == null) clientInfo = "";

		currentStatusCode = n;
		Logger.notice(clientInfo, req_URI, "program", 
			new StringBuffer()
			.append("페이지에서 Http Response Status 를 설정했습니다. 상태 번호 : ")
			.append(n)
			.append(", 메시지 : ")
			.append(s)
			.toString()
		);
		// Same mapping as setStatus(int), with the message also passed to the container.
		if(n >= 510) {
			if(EnvSetup.SHTTPStatusCodeWrapping) ((javax.servlet.http.HttpServletResponse)fsr).setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, s);
			else ((javax.servlet.http.HttpServletResponse)fsr).setStatus(n, s);
			((javax.servlet.http.HttpServletResponse)fsr).setHeader("S-HTTP-Status", (new Integer(n)).toString());
		} else {
			((javax.servlet.http.HttpServletResponse)fsr).setStatus(n, s);
		}
	}

	/**
	 * Returns the last code set through setStatus, sendError or sendRedirect, or -1 if none was
	 * set. It is not read back from the container.
	 */
	public int getCurrentStatus() {
		return currentStatusCode;
	}

	public boolean hasAttachmentFile() {
		return attachmentFileFlag;
	}

	/**
	 * Returns sr, which setResponse may have replaced. fsr is unchanged, so headers still go to
	 * the original response.
	 */
	public ServletResponse getResponse() {
		return sr;
	}

	public void setResponse(ServletResponse sr) {
		this.sr = sr;
	}

	protected void finalize() {
		// Cleanup runs only when ObjectGCFlag is on. It closes the buffer and writer and drops
		// every reference, ignoring any errors.
		if(!EnvSetup.ObjectGCFlag) return;
		Logger.temp(clientInfo, req_URI, "gc", "@@@@ SecureHttpServeltResponseWrapper.class 가비지 컬렉터 수행 @@@@");
		req = null;
  		fsr = null;
  		sr = null;
  		encode = null;

  		if(byteOut != null) {
  			try {
  				byteOut.reset();
  				byteOut.close();
  			} catch(Exception e) {
  				// ignore all exceptions
  			}
    		byteOut = null;
    	}
    	if(writer != null) {
    		try {
	  			writer.close();
  			} catch(Exception e) {
  				// ignore all exceptions
  			}
  			writer = null;
  		}
    	sos = null;
  		secureCookie = null;
  		originOutput = null;
  		clientInfo = null;
  		req_URI = null;
	}

}
