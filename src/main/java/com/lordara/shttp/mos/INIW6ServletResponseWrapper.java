/*
 * Collects everything the servlet writes, through getWriter or getOutputStream, into an in-memory
 * byte buffer instead of sending it to the container at once. encryptedFlushBuffer, reached
 * through responseFlush or the overload that sets encryptFlag, drains that buffer. When
 * encrypting, it replaces each region between the marker comments with IniPlugin output, adds
 * S-HTTP headers and sends the result through responseEncFlush; otherwise it copies the bytes
 * unchanged. sendError and sendRedirect write their own response and set encryptedFlushFlag, so a
 * later encrypted flush, error or redirect returns at once. Headers, status and cookies go to fsr,
 * the response given at construction, while stream, buffer and locale calls go to sr, which
 * setResponse can replace.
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
import com.lordara.shttp.server.SecurePrintWriter;
import com.lordara.shttp.server.SecureResponse;
import com.lordara.shttp.server.SecureServletOutputStream;
import com.lordara.shttp.server.Util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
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
 * 응답 본문을 버퍼에 모아 두었다가 암호화 구간을 IniPlugin 으로 암호화하여 전송하는 응답 래퍼.
 */
public class INIW6ServletResponseWrapper extends HttpServletResponseWrapper
                                        implements ServletResponse, HttpServletResponse, SecureResponse, Serializable {

	/**
	 * Request used to read per-request attributes, dispatch to configured error pages and pass to
	 * the pluggable products engine.
	 */
	protected ServletRequest req = null;
	/**
	 * Response given at construction; setResponse never changes it, so headers, status and cookies
	 * keep going to it even after sr is swapped.
	 */
	protected ServletResponse fsr = null;
	protected ServletResponse sr = null;
	/**
	 * Charset used to build the writer, to decode the buffered bytes for marker scanning and to
	 * encode the final output; null means the platform default.
	 */
	protected String encode = null;
	/**
	 * Holds the body written so far; it is replaced by a fresh buffer whenever the body is drained
	 * or discarded.
	 */
	protected ByteArrayOutputStream byteOut = null;
	protected PrintWriter writer = null;
	/**
	 * Created lazily by getOutputStream and rebuilt on every flush, error or redirect so it points
	 * at the current buffer.
	 */
	protected SecureServletOutputStream sos = null;
	/**
	 * Selects the encrypting branch of encryptedFlushBuffer; when false, the container's own
	 * stream is also handed to new SecureServletOutputStream instances.
	 */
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
	 * Set once the body has been sent by an encrypted flush, sendError or sendRedirect; those
	 * methods return immediately when it is already true.
	 */
	protected boolean encryptedFlushFlag = false;
	/**
	 * Set at the end of each encryptedFlushBuffer call that gets past its guard; isCommitted
	 * reports it outside TS2 mode.
	 */
	protected boolean isCallEncryptedFlush = false;
	/**
	 * Tracks whether the last Content-Disposition header contained "attachment", only while
	 * EnvSetup.AutoContentDisposition is on.
	 */
	protected boolean attachmentFileFlag = false;
	
	/**
	 * Kept locally only when EnvSetup.ContentHeaderHandler is not 0; in mode 0 these values live
	 * in the wrapped response.
	 */
	private int contentLength = -1;
	private String contentType = null;
	
	IniPlugin iniPlugin = null;
	
	/**
	 * Cached on first use by getLineChar.
	 */
	private static String LINE_CHARACTER = null;
	
	/**
	 * A line starting with this opens a region that is encrypted with encryptResponse, so the
	 * encrypted output includes script.
	 */
	public static String START_INIPLUGIN_TAG = "<!--START ENCRYPT-->";
	
	/**
	 * A line starting with this opens a region that is encrypted with Encrypt instead of
	 * encryptResponse.
	 */
	public static String START_INIPLUGIN_NOSCRIPT_TAG = "<!--START ENCRYPT:ExcludeScript-->";
	
	/**
	 * A line starting with this closes the region opened by either start marker.
	 */
	public static String END_INIPLUGIN_TAG = "<!--END ENCRYPT-->";
	
	/**
	 * Returns the system line separator, or "\n" if the property is absent. readLine strips the
	 * original endings, so every rebuilt line ends with this value; on a Unix host, CRLF input
	 * comes out as LF.
	 */
	public static String getLineChar() {
		if (LINE_CHARACTER == null) {
			LINE_CHARACTER = System.getProperty("line.separator");
			if (LINE_CHARACTER == null) {
				LINE_CHARACTER = "\n";
			}
		}
		return LINE_CHARACTER;
	}
	
	/**
	 * Builds a wrapper with no charset, so the writer uses the platform default and
	 * getCharacterEncoding returns null until a charset is set. sr must be an HttpServletResponse
	 * or the cast in super fails.
	 */
	public INIW6ServletResponseWrapper(ServletRequest req, ServletResponse sr, IniPlugin iniPlugin, SecureCookieInterface secureCookie, 
			String clientInfo, String req_URI) {
		super((HttpServletResponse)sr);
		this.req = req;
		this.fsr = sr;
		this.sr = sr;
		this.iniPlugin = iniPlugin;
		byteOut = new ByteArrayOutputStream();
		writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
		this.secureCookie = secureCookie;
		this.clientInfo = clientInfo;
		this.req_URI = req_URI;
	}

	/**
	 * Same as the other constructor, but the writer encodes with the given charset; an unsupported
	 * name is printed and the writer falls back to the platform default, while encode still keeps
	 * the rejected name.
	 */
	public INIW6ServletResponseWrapper(ServletRequest req, ServletResponse sr, IniPlugin iniPlugin, String encode, SecureCookieInterface secureCookie, 
			String clientInfo, String req_URI) {
		super((HttpServletResponse)sr);
		this.req = req;
		this.fsr = sr;
		this.sr = sr;
		this.iniPlugin = iniPlugin;
		this.encode = encode;
		byteOut = new ByteArrayOutputStream();
		if (encode != null) {
		try {
				writer = new SecurePrintWriter(new OutputStreamWriter(byteOut, encode), true);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
			}
		} else {
			writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
		}
		this.secureCookie = secureCookie;
		this.clientInfo = clientInfo;
		this.req_URI = req_URI;
	}

	/**
	 * Reports the wrapper's own charset, not the container's.
	 */
	public String getCharacterEncoding() {
		return encode;
	}

	/**
	 * In header mode 0 the container's value is returned; otherwise it is the value last stored by
	 * setContentType.
	 */
	public String getContentType() {
		if (EnvSetup.ContentHeaderHandler == 0) {
			return sr.getContentType();
		} else {
			return contentType;
		}
	}

	/**
	 * Built once and reused until a flush, error or redirect replaces it. The container stream is
	 * fetched only when not encrypting, and it is left null if fetching fails.
	 */
	public ServletOutputStream getOutputStream() throws IOException {
		if (sos == null) {
			if (!encryptFlag) {
				try {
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
	 * Returns the current writer; a writer obtained earlier keeps writing into whichever buffer it
	 * was built on, so text written through it after a flush never reaches the new buffer.
	 */
	public PrintWriter getWriter() throws IOException {
		return writer;
	}

	/**
	 * An unchanged charset returns early. Otherwise, pending characters are flushed into byteOut
	 * before the writer is replaced, so text already written keeps the bytes of its old charset
	 * and only later text uses the new one.
	 */
	public void setCharacterEncoding(String encode) {
		if (this.encode != null && encode != null && this.encode.equals(encode)) {
			return;
		}
		this.encode = encode;
		if (writer != null) {
			try {
				writer.flush();
				byteOut.flush();
			} catch (Exception e) {
			}
		}
		if (encode != null) {
			try {
				writer = new SecurePrintWriter(new OutputStreamWriter(byteOut, encode), true);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
			}
		} else {
			writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
		}
	}
	
	/**
	 * In modes other than 0 the length is stored and forwarded through setHeader, which passes any
	 * name other than Content-Type straight to fsr.
	 */
	public void setContentLength(int len) {
		if (EnvSetup.ContentHeaderHandler == 0) {
			sr.setContentLength(len);
		} else {
			contentLength = len;
			setHeader("Content-Length", Integer.toString(len));
		}
	}

	/**
	 * Pulls the charset out of the type before storing it. Example: "text/html; Charset=UTF-8;
	 * x=y" is matched case-insensitively, the text after "charset=" is "UTF-8; x=y", and cutting
	 * at ';' gives "UTF-8", taken with its original case.
	 */
	public void setContentType(String type) {
		if (type != null) {
			type = type.trim();
			String tmp = type.toLowerCase();
			int pos = tmp.indexOf("charset=");
			if (pos >= 0) {
				String encode = type.substring(pos + 8);
				pos = encode.indexOf(';');
				if (pos >= 0) {
					encode = encode.substring(0, pos);
				}
				setCharacterEncoding(encode);
			}
		}
		if (EnvSetup.ContentHeaderHandler == 0) {
			sr.setContentType(type);
		} else {
			contentType = type;
			// setHeader reroutes Content-Type to this method only in mode 0, so this call goes to
			// fsr without recursing.
			setHeader("Content-Type", type);
		}
	}
	
	public void setBufferSize(int buf) {
		sr.setBufferSize(buf);
	}

	public int getBufferSize() {
		return sr.getBufferSize();
	}

	/**
	 * Only moves buffered characters into byteOut and marks the flag; nothing reaches the client
	 * here.
	 */
	public void flushBuffer() throws IOException {
		flushFlag = true;
		writer.flush();
		byteOut.flush();
	}
	
	public boolean isFlushBuffer() {
		return flushFlag;
	}
	
	public void responseFlush() throws IOException {
		encryptedFlushBuffer();
	}
	
	/**
	 * The flag stays set after the call, so it also affects later getOutputStream calls and
	 * flushes.
	 */
	public void encryptedFlushBuffer(boolean encryptFlag) throws IOException {
		this.encryptFlag = encryptFlag;
		encryptedFlushBuffer();
	}

	/**
	 * Drains the buffer and sends it, either encrypted by marker region or unchanged; see the
	 * overview for how callers reach it.
	 */
	public void encryptedFlushBuffer() throws IOException {
		if (encryptedFlushFlag) {
			return;
		}
		
		flushFlag = true;
		writer.flush();
		byteOut.flush();
		byte[] msg = byteOut.toByteArray();
		if (msg == null) {
			msg = new byte[0];
		}
		Logger.info(clientInfo, req_URI, "output", "이 페이지 출력의 암호화 여부 : "+encryptFlag+", 평문 페이지 크기 : "+msg.length+" bytes, Charset : "+encode);
		Base64Util.reset();
		// Fresh buffer, writer and stream are installed before sending, so anything written after
		// this point is collected separately and can be sent by a later call.
		byteOut = new ByteArrayOutputStream();
		if (encode != null) {
			try {
				writer = new SecurePrintWriter(new OutputStreamWriter(byteOut, encode), true);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
			}
		} else {
			writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
		}
		// Local variable; the originOutput field keeps its old value.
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
		
		// Marks the response as S-HTTP. The server ID header is the hash code of the SHTTPServer
		// class object, loaded on first use through classForName and cached in shttpServerClass.
		if (encryptFlag) {
			((HttpServletResponse)fsr).setHeader("S-HTTP-Version", "1");
			((HttpServletResponse)fsr).setHeader("S-HTTP-Server-ID", Integer.toString(((shttpServerClass != null) ? shttpServerClass : (shttpServerClass = classForName("com.lordara.shttp.server.SHTTPServer"))).hashCode()));
			((HttpServletResponse)fsr).setHeader("Server-Time", CryptoUtil.getServerTime());
			((HttpServletResponse)fsr).setHeader("Content-Encoding", "securemsg");
			if (EnvSetup.EncryptedContentNoCache) {
				((HttpServletResponse)fsr).setHeader("Pragma", "no-cache");
				((HttpServletResponse)fsr).setHeader("Cache-Control", "no-cache,no-store,max-age=0,must-revalidate");
				((HttpServletResponse)fsr).setHeader("Expires", "0");
			}
			if (msg != null) {
				((HttpServletResponse)fsr).setHeader("Source-Content-Size", Integer.toString(msg.length));
				if (EnvSetup.isExistSecurePlugin) {
					Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 responseBodyEncode 메소드를 수행합니다.");
					msg = PluggableProductsEngine.responseBodyEncode((HttpServletRequest)req, this, msg, true);
					Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 responseBodyEncode 메소드를 종료합니다.");
				}
			}
			
			String enc = null;
			
			try {
				// Decodes with the same charset the writer used, so marker lines are found in the
				// text as written.
				BufferedReader br = new BufferedReader(encode == null ? new InputStreamReader(new ByteArrayInputStream(msg)) : new InputStreamReader(new ByteArrayInputStream(msg), encode));
				StringBuffer flushContent = new StringBuffer();
				
				String line = null;
				
				// Example: lines "head", START marker, "content", END marker, "tail" become
				// "head"+sep, encryptResponse of the bytes of "content"+sep, then sep, then
				// "tail"+sep. Marker lines and any text after a marker on the same line are
				// dropped, and a start marker inside a region is treated as plain content.
				while ((line = br.readLine()) != null) {
					boolean isIniPluginResponse = false;
					boolean isScriptInclude = false;
					if (line.startsWith(START_INIPLUGIN_TAG)) {
						isIniPluginResponse = true;
						isScriptInclude =true;
					} else if (line.startsWith(START_INIPLUGIN_NOSCRIPT_TAG)){
						isIniPluginResponse = true;
						isScriptInclude =false;
					} else {
						isIniPluginResponse = false;
						isScriptInclude =false;
					}
					
					if (isIniPluginResponse) {
						StringBuffer encTarget = new StringBuffer();
						
						boolean isFindEndTag = false;
						while ((line = br.readLine()) != null) {
							if (line.startsWith(END_INIPLUGIN_TAG)) {
								isFindEndTag = true;
								break;
							} else {
								encTarget.append(line);
								encTarget.append(getLineChar());
							}
						}
						
						// Without an end marker, the collected lines are written back as
						// plaintext; only the start marker line is lost.
						if (isFindEndTag) {
							if (isScriptInclude) {
								// encryptResponse receives bytes in the response charset, while
								// Encrypt receives the text itself.
								flushContent.append(iniPlugin.encryptResponse(encode == null ? encTarget.toString().getBytes() : encTarget.toString().getBytes(encode)));
								flushContent.append(getLineChar());
							} else {
								flushContent.append(iniPlugin.Encrypt(encTarget.toString()));
								flushContent.append(getLineChar());
							}
						} else {
							flushContent.append(encTarget.toString());	
							flushContent.append(getLineChar());
						}
						
					} else {
						flushContent.append(line);
						flushContent.append(getLineChar());
					}
				}
				enc = flushContent.toString();
				
			} catch (Exception e) {
				e.printStackTrace();
				throw new IOException(e);
			}
			
			Logger.info(clientInfo, req_URI, "output", "암호화 후 페이지 크기 : "+enc.length()+" bytes");
			// The flag is set only after the body has been handed to the container.
			responseEncFlush(enc);
			encryptedFlushFlag = true;
		} else {
			// In the plain branch encryptedFlushFlag stays false, so a later call sends whatever
			// has been written since.
			ServletOutputStream out = sr.getOutputStream();
			out.write(msg);
			out.flush();
		}
		isCallEncryptedFlush = true;
	}
	
	/**
	 * Runs the marker scan on a fixed sample and uses fixed strings in place of encryption. Inside
	 * regions it adds no separators, so the output is
	 * "head"+sep+"111111111111111"+"space......."+sep+"222222222222222"+"end"+sep.
	 */
	public static void main(String[] args) throws Exception {
		StringBuffer fullData = new StringBuffer();
		
		fullData.append("head\n");
		fullData.append(START_INIPLUGIN_TAG).append("\n");
		fullData.append("content\n");
		fullData.append(END_INIPLUGIN_TAG).append("\n");
		fullData.append("space.......").append("\n");
		fullData.append(START_INIPLUGIN_NOSCRIPT_TAG).append("\n");
		fullData.append("content2\n");
		fullData.append(END_INIPLUGIN_TAG).append("\n");
		fullData.append("end");
		
		byte[] msg = fullData.toString().getBytes();
	
		System.out.println("before : " + new String(msg));
		
		BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(msg)));
		StringBuffer flushContent = new StringBuffer();
		
		String line = null;
		
		while ((line = br.readLine()) != null) {
			boolean isIniPluginResponse = false;
			boolean isScriptInclude = false;
			if (line.startsWith(START_INIPLUGIN_TAG)) {
				isIniPluginResponse = true;
				isScriptInclude =true;
			} else if (line.startsWith(START_INIPLUGIN_NOSCRIPT_TAG)){
				isIniPluginResponse = true;
				isScriptInclude =false;
			} else {
				isIniPluginResponse = false;
				isScriptInclude =false;
			}
			
			if (isIniPluginResponse) {
				StringBuffer encTarget = new StringBuffer();
				
				boolean isFindEndTag = false;
				while ((line = br.readLine()) != null) {
					if (line.startsWith(END_INIPLUGIN_TAG)) {
						isFindEndTag = true;
						break;
					} else {
						encTarget.append(line);
					}
				}
				
				if (isFindEndTag) {
					if (isScriptInclude) {
						flushContent.append("111111111111111");
					} else {
						flushContent.append("222222222222222");
					}
				} else {
					flushContent.append(encTarget.toString());	
				}
				
			} else {
				flushContent.append(line);
				flushContent.append(getLineChar());
			}
		}
		
		System.out.println("after:" + flushContent.toString());
	}
	
	/**
	 * Encodes first so the Content-Length in mode 1 counts bytes, not characters. Mode 2 sets -1,
	 * and a refused setting is only logged. ServletResponseMode 0 writes those bytes; any other
	 * mode prints the string through the container writer, which applies its own charset. A null
	 * message only flushes.
	 */
	private void responseEncFlush(String msg) throws IOException {
		if (msg != null) {
			byte[] data = encode == null ? msg.getBytes() : msg.getBytes(encode);
			if (EnvSetup.ContentLengthMode == 1) {
				try {
					sr.setContentLength(data.length);
					Logger.info(clientInfo, req_URI, "output", "Content-Length 설정을 완료했습니다.");
				} catch (Exception ex) {
					Logger.info(clientInfo, req_URI, "output", "Content-Length 설정이 거부되어 Chucked 또는 Connection Close 방식이 사용될 예정입니다.");
				}
			} else if (EnvSetup.ContentLengthMode == 2) {
				try {
					sr.setContentLength(-1);
					Logger.info(clientInfo, req_URI, "output", "Transfer-Encoding 을 Chuncked 로 설정했습니다.");
				} catch (Exception e) {
					Logger.info(clientInfo, req_URI, "output", "Transfer-Encoding 설정이 거부되어 Connection Close 방식이 사용될 예정입니다.");
				}
			}
			if (EnvSetup.ServletResponseMode == 0) {
				ServletOutputStream out = sr.getOutputStream();
				out.write(data);
				out.flush();
			} else {
				PrintWriter writer = sr.getWriter();
				writer.print(msg);
				writer.flush();
			}
			if (EnvSetup.ContentLengthMode != 1) {
				sr.flushBuffer();
			}
		}
		sr.flushBuffer();
	}
		
	/**
	 * Mode "0" follows the request attribute "_shttp_ts2mode_" being "1"; mode "1" is true, and
	 * "2" or any other value is false.
	 */
	protected boolean isTS2Mode() {
		if ("0".equals(EnvSetup.IsCommittedFlagMode)) {
			if ("1".equals(req.getAttribute("_shttp_ts2mode_"))) {
				return true;
			} else {
				return false;
			}
		} else if ("1".equals(EnvSetup.IsCommittedFlagMode)) {
			return true;
		} else if ("2".equals(EnvSetup.IsCommittedFlagMode)){
			return false;
		}
		return false;
	}

	public void resetBuffer() {
	}

	/**
	 * In TS2 mode, the response counts as committed as soon as any bytes sit in byteOut; otherwise
	 * it counts as committed only after encryptedFlushBuffer has run.
	 */
	public boolean isCommitted() {
		if (isTS2Mode()) {
			if (byteOut.size() > 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return isCallEncryptedFlush;
		}
	}

	public void reset() {
	}

	public void setLocale(Locale locale) {
		sr.setLocale(locale);
	}

	public Locale getLocale() {
		return sr.getLocale();
	}

	/**
	 * When a secure cookie handler was supplied it receives the cookie instead of the response.
	 */
	public void addCookie(Cookie cookie) {
		if (secureCookie == null) {
			((HttpServletResponse)fsr).addCookie(cookie);
		} else {
			secureCookie.addCookie(cookie);
		}
	}

	public boolean containsHeader(String header) {
		return ((HttpServletResponse)fsr).containsHeader(header);
	}

	public String encodeURL(String url) {
		return ((HttpServletResponse)fsr).encodeURL(url);
	}

	public String encodeRedirectURL(String url) {
		return ((HttpServletResponse)fsr).encodeRedirectURL(url);
	}

	public String encodeUrl(String url) {
		return ((HttpServletResponse)fsr).encodeUrl(url);
	}

	public String encodeRedirectUrl(String url) {
		return ((HttpServletResponse)fsr).encodeRedirectUrl(url);
	}

	/**
	 * Sets the status and then sends either a configured error page through this wrapper or the
	 * built-in page encrypted whole. Example: 520 with status wrapping on reaches the client as
	 * 500 with S-HTTP-Status 520; 404 passes unchanged.
	 */
	public void sendError(int num, String s) throws IOException {
		if (encryptedFlushFlag) { // 이미 응답 전송한 상태
			return;
		}
		currentStatusCode = num;
		if (num >= 510) {
			if (EnvSetup.SHTTPStatusCodeWrapping) {
				((HttpServletResponse)fsr).setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			} else {
				((HttpServletResponse)fsr).setStatus(num);
			}
			((HttpServletResponse)fsr).setHeader("S-HTTP-Status", new Integer(num).toString());
		} else {
			((HttpServletResponse)fsr).setStatus(num);
		}
		// When this attribute is set, only the status is recorded and no body is produced here.
		if (req.getAttribute("_shttp_exception_") != null) {
			return;
		}
		// The error page map is keyed by the decimal code. Buffered output is discarded, the page
		// is forwarded through this wrapper so its output is collected, and encryptedFlushBuffer
		// sends it with the current encryptFlag. On failure, the message is replaced and the
		// built-in page is used instead.
		if (EnvSetup.errorPageUrl.size() > 0) {
			String code = Integer.toString(num);
			String errorUrl = (String)EnvSetup.errorPageUrl.get(code);
			if (errorUrl != null && !errorUrl.equals("")) {
				try {
					Logger.error(clientInfo, req_URI, "program", "프로그램에서 오류를 발생시켰습니다. 지정된 페이지로 이동합니다. 오류 번호 : "+num+", 이동할 페이지 : "+errorUrl+", 오류 메시지 : "+s);
					Logger.info(clientInfo, req_URI, "program", ">> Trace 정보 : "+Util.getTraceString(new ServletException("프로그램 내부에서 발생시킨 오류")));
					byteOut = new ByteArrayOutputStream();
					writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
					sos = new SecureServletOutputStream(byteOut, writer);
					req.getRequestDispatcher(errorUrl).forward(req, this);
					encryptedFlushBuffer();
					return;
				} catch (Exception ex) {
					ex.printStackTrace();
					s = "사용자 정의 오류 페이지에 문제가 있어 기본 오류 페이지를 보여줍니다. (오류 내용 : "+ex.toString()+")";
				}
			}
		}
		Base64Util.reset();
		if (EnvSetup.EncryptedContentNoCache) {
			((HttpServletResponse)fsr).setHeader("Pragma", "no-cache");
			((HttpServletResponse)fsr).setHeader("Cache-Control", "no-cache,no-store,max-age=0,must-revalidate");
			((HttpServletResponse)fsr).setHeader("Expires", "0");
		}
		// 304 carries no body, so it skips to the final flush.
		if (num != HttpServletResponse.SC_NOT_MODIFIED) {
			if (s == null || s.equals("")) {
				s = "(없음).";
			}
			Logger.error(clientInfo, req_URI, "program", "프로그램에서 오류를 발생시켰습니다. 오류 번호 : "+num+", 오류 메시지 : "+s);
			Logger.info(clientInfo, req_URI, "program", ">> Trace 정보 : "+Util.getTraceString(new ServletException("프로그램 내부에서 발생시킨 오류")));
			// The built-in page is converted with the platform default charset and encrypted with
			// encryptResponse as a whole, without marker scanning.
			String errorPage = HttpStatusHandler.getErrorPage(num, s);
			byte[] msg = errorPage.getBytes();
			if (msg != null) {
				if ((encode != null) && (!encode.equals(""))) {
					((HttpServletResponse)fsr).setContentType("text/html; charset=" + encode);
				} else {
					((HttpServletResponse)fsr).setContentType("text/html");
				}
				((HttpServletResponse)fsr).setContentType("text/html");
				((HttpServletResponse)fsr).setHeader("Source-Content-Size", Integer.toString(msg.length));
				if (EnvSetup.isExistSecurePlugin) {
					Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 responseBodyEncode 메소드를 수행합니다.");
					msg = PluggableProductsEngine.responseBodyEncode((HttpServletRequest)req, this, msg, true);
					Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 responseBodyEncode 메소드를 종료합니다.");
				}
			}
			String encMsg = null;
			try {
				encMsg = iniPlugin.encryptResponse(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Buffers are reset so that output the page writes afterwards is collected and not
			// sent.
			byteOut = new ByteArrayOutputStream();
			writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
			sos = new SecureServletOutputStream(byteOut, writer);
			((HttpServletResponse)fsr).getWriter().print(encMsg);
			((HttpServletResponse)fsr).getWriter().flush();
		}
		((HttpServletResponse)fsr).flushBuffer();
		// Marks the response as sent so that later flushes, errors and redirects do nothing.
		flushFlag = true;
		encryptedFlushFlag = true;
	}

	/**
	 * An empty message is logged as the placeholder text set in the two-argument form.
	 */
	public void sendError(int num) throws IOException {
		sendError(num, "");
	}

	/**
	 * Sets 302 and Location directly instead of calling the container's sendRedirect, so the URL
	 * is sent as given after leading spaces are removed: "  /a b" becomes "/a b". A URL of only
	 * spaces is left unchanged, and a null URL goes straight to the container.
	 */
	public void sendRedirect(String url) throws IOException {
		if (encryptedFlushFlag) { // 이미 응답 전송한 상태
			return;
		}
		Base64Util.reset();
		if (url == null) {
			((HttpServletResponse)fsr).sendRedirect(url);
			return;
		}
		for (int i=0; i<url.length(); i++) {
			if (url.charAt(i) != ' ') {
				url = url.substring(i);
				break;
			}
		}
		Logger.info(clientInfo, req_URI, "redirect", "리디렉션 요청 : "+url);
		currentStatusCode = HttpServletResponse.SC_MOVED_TEMPORARILY;
		((HttpServletResponse)fsr).setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
		((HttpServletResponse)fsr).setHeader("Location", url);
		if (EnvSetup.EncryptedContentNoCache) {
			((HttpServletResponse)fsr).setHeader("Pragma", "no-cache");
			((HttpServletResponse)fsr).setHeader("Cache-Control", "no-cache,no-store,max-age=0");
		}
		// The buffered body is discarded; a redirect sends headers only.
		byteOut = new ByteArrayOutputStream();
		writer = new SecurePrintWriter(new OutputStreamWriter(byteOut), true);
		sos = new SecureServletOutputStream(byteOut, writer);
		((HttpServletResponse)fsr).flushBuffer();
		flushFlag = true;
		encryptedFlushFlag = true;
	}
	
	private boolean hasProtocol(String url) {
		int pos = url.indexOf('?');
		if (pos >= 0) {
			url = url.substring(0, pos);
		}
		pos = url.indexOf('/');
		if (pos >= 0) {
			url = url.substring(0, pos+1);
		}
		pos = url.indexOf(':');
		if (pos >= 0) {
			return true;
		} else {
			return false;
		}
	}

	public void setDateHeader(String s, long d) {
		((HttpServletResponse)fsr).setDateHeader(s, d);
	}

	public void addDateHeader(String s, long d) {
		((HttpServletResponse)fsr).addDateHeader(s, d);
	}

	/**
	 * Content-Disposition is matched case-insensitively and flags any value that contains
	 * "attachment". In mode 0, Content-Type is rerouted so its charset is parsed; in other modes
	 * it goes straight to fsr without being parsed or stored.
	 */
	public void setHeader(String name, String value) {
		if (EnvSetup.AutoContentDisposition && name != null && name.toLowerCase().equals("content-disposition")) {
			if (value != null && value.indexOf("attachment") >= 0) {
				this.attachmentFileFlag = true;
			} else {
				this.attachmentFileFlag = false;
			}
		}
		if (EnvSetup.ContentHeaderHandler == 0 && name != null && name.toLowerCase().equals("content-type")) {
			setContentType(value);
		} else {
			((HttpServletResponse)fsr).setHeader(name, value);
		}
	}

	/**
	 * Same handling as setHeader, but adds rather than replaces.
	 */
	public void addHeader(String name, String value) {
		if (EnvSetup.AutoContentDisposition && name != null && name.toLowerCase().equals("content-disposition")) {
			if (value != null && value.indexOf("attachment") >= 0) {
				this.attachmentFileFlag = true;
			} else {
				this.attachmentFileFlag = false;
			}
		}
		if (EnvSetup.ContentHeaderHandler == 0 && name != null && name.toLowerCase().equals("content-type")) {
			setContentType(value);
		} else {
			((HttpServletResponse)fsr).addHeader(name, value);
		}
	}

	public void setIntHeader(String name, int i) {
		((HttpServletResponse)fsr).setIntHeader(name, i);
	}

	public void addIntHeader(String name, int i) {
		((HttpServletResponse)fsr).addIntHeader(name, i);
	}

	/**
	 * Client info and URI are read again from the request instead of the fields. Codes of 510 and
	 * above follow the same wrapping rule as sendError.
	 */
	public void setStatus(int n) {
		String clientInfo = (String)req.getAttribute("_shttp_client_info_");
		String req_URI = ((HttpServletRequest)req).getRequestURI();
		if (clientInfo == null) clientInfo = "";
		currentStatusCode = n;
		Logger.notice(clientInfo, req_URI, "program", "페이지에서 Http Response Status 를 설정했습니다. 상태 번호 : "+n);
		if (n >= 510) {
			if (EnvSetup.SHTTPStatusCodeWrapping) {
				((HttpServletResponse)fsr).setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			} else {
				((HttpServletResponse)fsr).setStatus(n);
			}
			((HttpServletResponse)fsr).setHeader("S-HTTP-Status", new Integer(n).toString());
		} else {
			((HttpServletResponse)fsr).setStatus(n);
		}
	}

	/**
	 * Same as the one-argument form, but also passes the message to the container.
	 */
	public void setStatus(int n, String s) {
		String clientInfo = (String)req.getAttribute("_shttp_client_info_");
		String req_URI = ((HttpServletRequest)req).getRequestURI();
		if (clientInfo == null) clientInfo = "";
		currentStatusCode = n;
		Logger.notice(clientInfo, req_URI, "program", "페이지에서 Http Response Status 를 설정했습니다. 상태 번호 : "+n+", 메시지 : "+s);
		if (n >= 510) {
			if (EnvSetup.SHTTPStatusCodeWrapping) {
				((HttpServletResponse)fsr).setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, s);
			} else {
				((HttpServletResponse)fsr).setStatus(n, s);
			}
			((HttpServletResponse)fsr).setHeader("S-HTTP-Status", new Integer(n).toString());
		} else {
			((HttpServletResponse)fsr).setStatus(n, s);
		}
	}
	
	/**
	 * Returns -1 when no status has been set through this wrapper.
	 */
	public int getCurrentStatus() {
		return currentStatusCode;
	}
	
	public boolean hasAttachmentFile() {
		return attachmentFileFlag;
	}

	/**
	 * Returns sr, which may differ from fsr after setResponse.
	 */
	public ServletResponse getResponse() {
		return sr;
	}
	
	/**
	 * Replaces only the response used for streams, buffers and locale; fsr is unaffected.
	 */
	public void setResponse(ServletResponse sr)				{ this.sr = sr; }
	
	/**
	 * Does nothing unless EnvSetup.ObjectGCFlag is set; then it empties and closes the buffer and
	 * writer and clears references.
	 */
	protected void finalize() {
		if (!EnvSetup.ObjectGCFlag) {
			return;
		}
		Logger.temp(clientInfo, req_URI, "gc", "@@@@ SecureHttpServeltResponseWrapper.class 가비지 컬렉터 수행 @@@@");
		req = null;
		fsr = null;
		sr = null;
		encode = null;
		if (byteOut != null) {
			try {
				byteOut.reset();
				byteOut.close();
			} catch (Exception ex) {
			}
			byteOut = null;
		}
		if (writer != null) {
			try {
				writer.close();
			} catch (Exception ex) {
			}
			writer = null;
		}
		sos = null;
		secureCookie = null;
		originOutput = null;
		clientInfo = null;
		req_URI = null;
	}
	
	/**
	 * Turns the checked ClassNotFoundException into NoClassDefFoundError, so callers need no
	 * catch.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
	/**
	 * Filled on first use by the encrypted branch of encryptedFlushBuffer.
	 */
	static Class shttpServerClass;
	
}
