package com.lordara.shttp.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * This class provides a general servlet response wrapper for Secure Server
 */
public class GeneralHttpServletResponseWrapper extends HttpServletResponseWrapper implements ServletResponse, HttpServletResponse, DynamicResponse, Serializable
{
	
	/**
	 * ServletRequest 객체이다.
	 */
	protected ServletRequest	req = null;
	/**
	 * 실제 응답 객체중 원래 ServletResponse 객체이다.
	 */
	protected ServletResponse	fsr = null;
	/**
	 * 현재 설정되어 있는 응답 객체이다.
	 * 초기에는  fsr 과 동일한 객체이지만, getResponse, setResponse 메소드로
	 * 객체를 제어할 경우만 fsr 객체와 다른 객체가 설정될 수 있다.
	 */
	protected ServletResponse	sr = null;
	/**
	 * 현재 응답 페이지의 캐릭터 셋 정보
	 */
	protected String encode = null;
	/**
	 * 페이지의 컨텐츠를 저장하는 버퍼
	 */
	protected ByteArrayOutputStream byteOut = null;
	/**
	 * byteOut 버퍼로 페이지의 컨텐츠를 쓰기 위한 PrintWriter 객체
	 */
	protected PrintWriter	writer = null;
	/**
	 * byteOut 버퍼로 페이지의 컨텐츠를 쓰기 위한 OutputStream 객체
	 */
	protected SecureServletOutputStream sos = null;
	/**
	 * 실질적인 페이지 컨텐츠를 응답하기 위한 ServletOutputStream
	 */
	protected ServletOutputStream originOutput = null;
	/**
	 * 실질적인 페이지 컨텐츠를 응답하기 위한 PrintWriter
	 */
	protected PrintWriter originWriter = null;
	/**
	 * Agent IP 정보
	 */
	protected String clientInfo = null;
	/**
	 * 요청 URI 정보
	 */
	protected String req_URI = null;
	/**
	 * 응답 페이지에 대한 Http 상태 코드 정보
	 */
	protected int currentStatusCode = -1;
	/**
	 * 응답페이지를 Flush 하였는지에 대한 여부를 저장하고 있다.
	 */
	protected boolean flushFlag = false;
	/**
	 * 응답 페이지 중 첨부파일에 대한 설정여부를 나타낸다.
	 */
	protected boolean attachmentFileFlag = false;
	
	/**
	 * Content-Length 정보를 임시 저장하기 위한객체
	 */
	private int contentLength = -1;
	/**
	 * Content-Type 정보를 임시 저장하기 위한객체
	 */
	private String contentType = null;
	
	
	/**
	 * 생성자이다.
	 * @param req ServletRequest 객체
	 * @param sr ServletResponse 객체
	 * @param clientInfo 에이젼트의 IP 정보
	 * @param req_URI 요청 페이지에 대한 URI 정보
	 */
	public GeneralHttpServletResponseWrapper(ServletRequest req, ServletResponse sr, String clientInfo, String req_URI)
	{
		// The cast requires an HTTP response; any other ServletResponse fails here with
		// ClassCastException.
		super((HttpServletResponse)sr);
		this.req = req;
		fsr = sr;
		this.sr = sr;
		byteOut = new ByteArrayOutputStream();
		// This constructor leaves encode null, so the writer uses the platform default charset
		// until setCharacterEncoding or setContentType sets one.
		writer = new PrintWriter(new OutputStreamWriter(byteOut),true);
		// The stream and the writer share byteOut, so both output paths fill the same buffer that
		// responseFlush sends.
		sos = new SecureServletOutputStream(byteOut, writer);
		
		this.clientInfo = clientInfo;
		this.req_URI = req_URI;
	}
	
	/**
	 * 생성자이다.
	 * @param req ServletRequest 객체
	 * @param sr ServletResponse 객체
	 * @param encode 응답 페이지에 대한 Charset 정보
	 * @param clientInfo 에이젼트의 IP 정보
	 * @param req_URI 요청 페이지에 대한 URI 정보
	 */
	public GeneralHttpServletResponseWrapper(ServletRequest req, ServletResponse sr, String encode, String clientInfo, String req_URI)
	{
		super((HttpServletResponse)sr);
		
		this.req = req; 
		fsr = sr;
		this.sr = sr;
		this.encode = encode;
		byteOut = new ByteArrayOutputStream();
		
		if (encode != null)
		{
			try{
				writer = new PrintWriter(new OutputStreamWriter(byteOut,encode),true);
			}catch(UnsupportedEncodingException ex){
				// An unknown charset name still stays in encode; only this writer falls back to
				// the platform default.
				ex.printStackTrace();
				writer = new PrintWriter(new OutputStreamWriter(byteOut),true);
			}
		}
		else
			writer = new PrintWriter(new OutputStreamWriter(byteOut),true);
		
		sos = new SecureServletOutputStream(byteOut, writer);
		
		this.clientInfo = clientInfo;
		this.req_URI = req_URI;
	}

	/**
	 * 현재 응답 페이지의 Charset 정보를 반환한다.
	 * @return String 현재 응답 페이지의 Charset 정보를 반환한다.
	 */
	public String getCharacterEncoding()
	{
		// Returns only the locally tracked charset, which is null until one is set; the container
		// response is never asked.
		return encode;
	}

	/**
	 * 현재 응답 페이지의 Content-Type 정보를 반환한다.
	 * 그러나,  EMG 설정에 따라, 설정된 sr 객체에 저장된 값을 반환하거나, 이 객체에
	 * 저장된 값을 반환한다. 
	 * @return String Content-Type 정보  
	 */
	public String getContentType()
	{
		// Reads from the same place setContentType writes to, chosen by the same
		// ContentHeaderHandler switch.
		if ( EnvSetup.ContentHeaderHandler == 0 )
			return sr.getContentType();
		else
			return contentType;
	}

	/**
	 * 응답할 페이지에 대한 OutputStram 객체를 반환한다.
	 * @return ServletOutputStream 응답 페이지에 대한 OutputStram 객체를 반환한다.
	 * @throws java.io.IOException 페이지 출력에 대한 예외 상황 정보를 던진다.
	 * @throws java.lang.IllegalStateException 응답 객체의 상태에 대한 예외 상황을 던진다.
	 */
	public ServletOutputStream getOutputStream() throws IOException, IllegalStateException
	{
		// The container stream is only claimed here so responseFlush can write to it later; the
		// page itself writes into byteOut through sos.
		if (originOutput == null)
			originOutput = fsr.getOutputStream();
		return sos;
	}

	/**
	 * 응답할 페이지에 대한 PrintWriter 객체를 반환한다.
	 * @return PrintWriter 응답할 페이지에 대한 PrintWriter 객체를 반환한다.
	 * @throws java.io.IOException 페이지 출력에 대한 예외 상황 정보를 던진다.
	 * @throws java.lang.IllegalStateException 응답 객체의 상태에 대한 예외 상황을 던진다.
	 */
	public PrintWriter getWriter() throws IOException, IllegalStateException
	{
		try
		{
			// The container stream is preferred. If the container refuses it with
			// IllegalStateException, its writer is claimed instead, and responseFlush writes
			// through whichever one is set.
			if (originOutput == null)
				originOutput = fsr.getOutputStream();
		}
		catch(IllegalStateException ex)
		{
			if (originWriter == null)
				originWriter = fsr.getWriter();
		}
		
		return writer;
	}

	/**
	 * 응답 페이지에 대한 Charset 을 설정한다.
	 * @param encode Charset 정보
	 */
	public void setCharacterEncoding(String encode)
	{
		if (this.encode != null && encode != null)
		{
			// The same charset keeps the current writer. A null on either side always rebuilds it.
			if (this.encode.equals(encode) == true)
                return;
		}

		this.encode = encode;

		if (writer != null)
		{
			try
			{
				// Pending characters were encoded with the old charset and must reach byteOut
				// before the writer is replaced, or they are lost.
				writer.flush();
				byteOut.flush();
			}
			catch (Exception ex)
			{
			}
		}

		
		if (encode != null)
		{
			try
			{
				writer = new PrintWriter(new OutputStreamWriter(byteOut, encode), true);
			}
			catch( UnsupportedEncodingException ex )
			{
				ex.printStackTrace();
				writer = new PrintWriter(new OutputStreamWriter(byteOut),true);
			}
		}
		else
		  writer = new PrintWriter(new OutputStreamWriter(byteOut),true);
	}

	/**
	 * Content-Length 정보를 설정한다.
	 * 그러나,  EMG 설정에 따라, 설정된 sr 객체에 Content-Length 정보를 설정하거나, 이 객체에
	 * 저장하고 Content-Length 헤더로 설정한다.
	 * @param len  응답 페이지의 크기
	 */
	public void setContentLength(int len)
	{
		if ( EnvSetup.ContentHeaderHandler == 0 )
			sr.setContentLength(len);
		else
		{
			contentLength = len;
			// The value is kept locally and also sent as a plain header. setHeader does not route
			// Content-Length back here, so this cannot loop.
			setHeader("Content-Length", Integer.toString(len));
		}
	}

	/**
	 * Content-Type 정보를 설정한다.
	 * Content-Type 에 charset 정보가 포함되어 있으면 응답 페이지의 Charset 으로 설정하며,
	 * EMG 설정에 따라 sr 객체에 설정하거나, 이 객체에 저장하고 Content-Type 헤더로 설정한다.
	 * @param type Content-Type 정보
	 */
	public void setContentType(String type)
	{
		if (type != null)
		{
			type = type.trim();
			String tmp = type.toLowerCase();
			// The search runs on lowercase text but the cut is taken from the original, so the
			// case is kept. "text/html; Charset=UTF-8; x" gives "UTF-8", because pos + 8 skips the
			// eight characters of "charset=".
			int pos = tmp.indexOf("charset=");
			if (pos >= 0)
			{
        		String encode = type.substring(pos + 8);
				pos = encode.indexOf(';');
				if (pos >= 0)
					encode = encode.substring(0, pos);
				setCharacterEncoding(encode);
			}
		}

		// Neither branch loops. With handler 0, setHeader sends Content-Type here; otherwise
		// setHeader passes it straight to fsr.
		if ( EnvSetup.ContentHeaderHandler == 0 )
			sr.setContentType(type);
		else
		{
			contentType = type;
			setHeader("Content-Type", type);
		}
	}

	/**
	 * 응답할 페이지의 버퍼 크기를 설정한다.
	 * @param buf 응답할 페이지의 버퍼 크기
	 */
	public void setBufferSize(int buf)
	{
		sr.setBufferSize(buf);
	}

	/**
	 * 응답할 페이지의 버퍼 크기를 반환한다.
	 * @return int 응답할 페이지의 버퍼 크기를 반환한다.
	 */
	public int getBufferSize()
	{
		return sr.getBufferSize();
	}

	/**
	 * 응답 페이지를 저장하는 내부 버퍼를 flush 한다.
	 * @throws java.io.IOException 버퍼의 플러쉬에 대한 예외 상황을 던진다.
	 */
	public void flushBuffer() throws IOException
	{
		// Only flushes into the in-memory buffer. Nothing reaches the client until responseFlush
		// runs.
		flushFlag = true;
		writer.flush();
		byteOut.flush();
	}

	/**
	 * 응답 페이지가 버퍼 Flush 가 되었는지에 대한 여부를 반환한다.
	 * @return boolean 응답 페이지가 버퍼 Flush 가 되었는지에 대한 여부를 반환한다.
	 */
	public boolean isFlushBuffer()
	{
		return flushFlag;
	}

	/**
	 * 버퍼에 모인 응답 페이지를 PluggableProductsEngine 엔진으로 처리한 뒤,
	 * 설정에 따라 Content-Length 값을 대입하거나 Chuncked 방식으로 처리하도록 설정하고,
	 * 원래 응답 객체의 스트림으로 출력한다.<br> 
	 * 그러나, 응답할 페이지의 크기가 0 일 경우, 응답할 페이지에 데이터가 없다고 출력하고, 응답을 종료한다.
	 * @throws java.io.IOException 응답 페이지의 출력에 대한 예외 상황을 던진다.
	 */
	public void responseFlush() throws IOException
	{
		flushFlag = true;
		// The writer must be flushed before toByteArray, or characters still held inside it would
		// be missing from msg.
		writer.flush();
		byteOut.flush();
		byte msg[] = byteOut.toByteArray();
		
		if (msg == null)
		  msg = new byte[0];

		if( EnvSetup.isExistGeneralPlugin )
		{
			Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 responseBodyEncode 메소드를 수행합니다.");
			// The plugin may replace the body or return null; both cases are handled by the empty
			// check below.
			msg = PluggableProductsEngine.responseBodyEncode(((HttpServletRequest)req), this, msg, false);
			Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 responseBodyEncode 메소드를 종료합니다.");
		}
		
		if (currentStatusCode >= 0)
			Logger.notice(clientInfo, req_URI, "output", "Response Status Code : " + currentStatusCode);

		// An empty body writes nothing and skips resetBuffer. Status and headers already set on
		// fsr stay as they are.
		if (msg == null || msg.length == 0)
		{
			Logger.notice(clientInfo, req_URI, "output", "출력할 페이지의 크기가 0 이므로 "
				+ "Response 를 종료합니다.");
			return;
		}
		
		// Mode 1 declares the exact length of the final bytes after the plugin ran. Mode 2 passes
		// -1 so that no fixed length is declared. Any other value leaves the container's default.
		if( EnvSetup.ContentLengthMode == 1 )
		{
			try
			{
				fsr.setContentLength(msg.length);
				Logger.info(clientInfo, req_URI, "output", "Content-Length 설정을 완료했습니다.");
			}
			catch( Exception ex )
			{
				Logger.info(clientInfo, req_URI, "output", "Content-Length 설정이 거부되어 Chucked 또는 Connection Close 방식이 사용될 예정입니다.");	
			}
		}
		else
		if( EnvSetup.ContentLengthMode == 2 )
		{
			try
			{
				fsr.setContentLength(-1);
				Logger.info(clientInfo, req_URI, "output", "Transfer-Encoding 을 Chuncked 로 설정했습니다.");
			}
			catch( Exception ex )
			{
				Logger.info(clientInfo, req_URI, "output", "Transfer-Encoding 설정이 거부되어 Connection Close 방식이 사용될 예정입니다.");	
			}
		}
		
		Logger.info(clientInfo, req_URI, "output", "Response 컨텐츠 타입 : " + contentType);
		
		// The output stream wins over the writer. If getOutputStream and getWriter were both never
		// called, nothing is sent and only an error is logged.
		if (originOutput != null)
		{
      		originOutput.write(msg);
			originOutput.flush();
			Logger.info(clientInfo, req_URI, "output", "평문 페이지에 대한 출력이 완료되었습니다.(OutputStream) 페이지 크기 : " + msg.length );
		}
		else if (originWriter != null)
		{
			// The buffered bytes are decoded with encode and then re-encoded by the container
			// writer with its own charset.
			if (encode != null)
				originWriter.write(new String(msg, encode));
			else
				originWriter.write(new String(msg));

			originWriter.flush();
			Logger.info(clientInfo, req_URI, "output", "평문 페이지에 대한 출력이 완료되었습니다.(Writer) 페이지 크기 : " + msg.length + ", charset : " + encode);
		}
		else
			Logger.error(clientInfo, req_URI, "output", "평문 페이지에 대한 출력을 스트림이 없어 페이지를 출력하지 못했습니다. 페이지 크기 : " + msg.length);
		
		// Clears the sent bytes, so a second responseFlush does not resend the same page.
		resetBuffer();
	}

	/**
	 * 응답 페이지에 대한 버퍼를 초기화한다.
	 */
	public void resetBuffer()
	{
		// byteOut, writer and sos are all replaced. A writer or stream handed out earlier keeps
		// filling the old buffer, which is never read again, so callers must fetch them again.
		byteOut = new ByteArrayOutputStream();
		
		if (encode != null)
		{
			try
			{
				writer = new PrintWriter(new OutputStreamWriter(byteOut, encode), true);
			}
			catch( UnsupportedEncodingException ex )
			{
				ex.printStackTrace();
				writer = new PrintWriter(new OutputStreamWriter(byteOut), true);
			}	
		}
		else
		  writer = new PrintWriter(new OutputStreamWriter(byteOut), true);
		
		sos = new SecureServletOutputStream(byteOut, writer);
	}

	/**
	 * Response 에 대한 Commit 정보에 설정되어 있는지에 대한 여부를 반환한다.
	 * @return boolean  Commit 정보에 설정되어 있는지에 대한 여부를 반환한다.
	 */
	public boolean isCommitted()
	{
		return sr.isCommitted();
	}

	/**
	 * Response 정보를 초기화한다.
	 */
	public void reset()
	{
		// The container is reset first, then the local buffer. currentStatusCode and the flags are
		// kept.
		sr.reset();
		resetBuffer();
	}

	/**
	 * 응답에 대한 Locale 정보를 설정한다.
	 * @param locale Locale 정보
	 */
	public void setLocale(Locale locale)
	{
		sr.setLocale(locale);
	}

	/**
	 * 응답에 대한 Locale 정보를 반환한다.
	 * @return Locale 응답에 대한 Locale 정보
	 */
	public Locale getLocale()
	{
		return sr.getLocale();
	}

	/** 
	 * 쿠키에 정보를 설정한다.
	 * @param cookie 쿠키정보을 설정한다.
	 */
	public void addCookie(Cookie cookie)
	{
		((HttpServletResponse)fsr).addCookie(cookie);
	}

    /** 
     * 전달한 헤더에 대한 정보를 설정여부를 반환한다.
     * 
     * @param header 헤더명
     * @return boolean 헤더명에 대한 정보를 설정하였는지에 대한 여부를 반환한다.
     */
    public boolean containsHeader(String header)
	{
		return ((HttpServletResponse)fsr).containsHeader(header);
	}

    /** 
     * 전달한 URL 을 Session 관련 URL 형태로 반환한다.
     * 
     * @param url URL 정보
     * @return String URL 정보에 Session 과 관련된 정보를 붙여 반환한다.   
     */
    public String encodeURL(String url)
	{
		return ((HttpServletResponse)fsr).encodeURL(url);
	}

    /** 
     * 전달한 URL 을 Redirect Session 관련 URL 형태로 반환한다.
     * 
     * @param url URL 정보
     * @return String URL 정보에 Redirect Session 과 관련된 정보를 붙여 반환한다.
     */
    public String encodeRedirectURL(String url)
	{
		return ((HttpServletResponse)fsr).encodeRedirectURL(url);
	}

    public String encodeUrl(String url)
	{
		return ((HttpServletResponse)fsr).encodeUrl(url);
	}

    public String encodeRedirectUrl(String url)
	{
		return ((HttpServletResponse)fsr).encodeRedirectUrl(url);
	}

    /** 
     * 전달한 에러 상태 코드와 메세지로 에러를 응답한다.
     * 
     * @param num 에러 상태 코드
     * @param s 응답 메세지
     * @throws java.io.IOException 응답 실패에 대한 예외를 던진다.
     */
    public void sendError(int num, String s) throws IOException
	{
		((HttpServletResponse)fsr).sendError(num, s);
	}

    /** 
     * 전달한 에러 상태 코드와 공백 메세지로 에러를 응답한다.
     * 
     * @param num 에러 상태 코드
     * @throws java.io.IOException 응답에 대한 예외 상황을 나타낸다.
     */
    public void sendError(int num) throws IOException
	{
		// Sends an empty message, not null.
		sendError(num, "");
	}

    /** 
     * 전달한 URL 로 연결하도록 한다.
     * 
     * @param url 리다이렉션할 URL
     * @throws java.io.IOException 연결에 대한 예외 상황을 나타낸다.
     */
    public void sendRedirect(String url) throws IOException
	{
		((HttpServletResponse)fsr).sendRedirect(url);
	}

	private boolean hasProtocol(String url)
	{
		int pos = url.indexOf('?');
		
		if (pos >= 0)
			url = url.substring(0, pos);
		
		pos = url.indexOf('/');
		
		if (pos >= 0)
			url = url.substring(0, pos + 1);

		pos = url.indexOf(':');
		
		if (pos >= 0)
			return true;

		return false;
	}

	/** 
	 * 응답 객체에 날짜 헤더를 설정한다.
	 * 
	 * @param s 헤더명
	 * @param d 날짜에 대한 ms 정보
	 */
	public void setDateHeader(String s, long d)
	{
		((HttpServletResponse)fsr).setDateHeader(s, d);
	}

	/**
	 * 응답 객체에 날짜 헤더 정보를 설정한다.
	 * 
	 * @param s 헤더 정보
	 * @param d 날짜에 대한 ms 정보
	 */ 
	public void addDateHeader(String s, long d)
	{
		((HttpServletResponse)fsr).addDateHeader(s, d);
	}

	/** 
	 * 응답 객체에 문자열 헤더 설정한다.
	 * 
	 * @param name 헤더명
	 * @param value 헤더 값
	 */
	public void setHeader(String name, String value)
	{
		// The flag follows the last Content-Disposition header set. The match on "attachment" is
		// case-sensitive on the value.
		if( EnvSetup.AutoContentDisposition )
		{
			if( name != null && name.toLowerCase().equals("content-disposition") )
			{
				if( value != null && value.indexOf("attachment") >= 0 )
					attachmentFileFlag = true;
				else
					attachmentFileFlag = false;
			}
		}
		
		// Only with ContentHeaderHandler 0 is a Content-Type header turned into setContentType, so
		// the charset is picked up. All other headers go straight to fsr.
		if ( EnvSetup.ContentHeaderHandler != 0 ||
			 name == null || !name.toLowerCase().equals("content-type") )
			((HttpServletResponse)fsr).setHeader(name, value);
		else
			setContentType(value);
	}

	/** 
	 * 응답 객체에 문자열 헤더를 추가한다.
	 * 
	 * @param name 헤더명
	 * @param value 헤더 값
	 */
	public void addHeader(String name, String value)
	{
		if( EnvSetup.AutoContentDisposition )
		{
			if( name != null && name.toLowerCase().equals("content-disposition") )
			{
				if( value != null && value.indexOf("attachment") >= 0 )
					attachmentFileFlag = true;
				else
					attachmentFileFlag = false;
			}
		}
		
		if ( EnvSetup.ContentHeaderHandler != 0 ||
			 name == null || !name.toLowerCase().equals("content-type") )
			((HttpServletResponse)fsr).addHeader(name, value);
		else
			setContentType(value);
	}

    /** 
     * 응답 객체에 정수 헤더를 설정한다.
     * 
     * @param name 헤더명
     * @param i 헤더 값
     */
    public void setIntHeader(String name, int i)
	{
		((HttpServletResponse)fsr).setIntHeader(name, i);
	}

	/** 
	 * 응답 객체에 정수 헤더를 추가한다.
	 * 
	 * @param name 헤더명
	 * @param i 헤더 값
	 */
	public void addIntHeader(String name, int i)
	{
		((HttpServletResponse)fsr).addIntHeader(name, i);
	}

	/** 
	 * 응답 객체에 Status 코드를 설정한다.
	 * 
	 * @param n Status 코드 값
	 */
	public void setStatus(int n)
	{
		// Client info comes from the request attribute rather than the field; a missing attribute
		// is logged as "".
		String clientInfo = (String) req.getAttribute("_shttp_client_info_");
		String req_URI = ((HttpServletRequest)req).getRequestURI();

		if (clientInfo == null)
			clientInfo = "";
			
		// Stays at -1 until a status is set; responseFlush logs it only when it is at least 0.
		currentStatusCode = n;
		
		Logger.notice(clientInfo, req_URI, "program", "페이지에서 Http Response Status 를 설정했습니다. 상태 번호 : " + n);
		
		((HttpServletResponse)fsr).setStatus(n);
	}

	/** 
	 * 응답 객체에 Status 코드와 메세지를 설정한다.
	 * 
	 * @param n Status 코드 값
	 * @param s Status 메세지
	 */
	public void setStatus(int n, String s)
	{
		String clientInfo = (String) req.getAttribute("_shttp_client_info_");
		String req_URI = ((HttpServletRequest)req).getRequestURI();

		if (clientInfo == null)
			clientInfo = "";
			
		currentStatusCode = n;

		Logger.notice(clientInfo, req_URI, "program", "페이지에서 Http Response Status 를 설정했습니다. 상태 번호 : " + n + ", 메시지 : " + s);
		
		((HttpServletResponse)fsr).setStatus(n, s);
	}

	/** 
	 * Http 상태코드를 반환한다.
	 * 
	 * @return int Http 상태코드를 반환한다..
	 */
	public int getCurrentStatus()
	{
		return currentStatusCode;
	}
  
	/** 
	 * 응답한 페이지 링크가 첨부파일 링크인지를 반환한다.
	 * @return boolean 첨부파일 링크 여부 정보
	 */
	public boolean hasAttachmentFile()
	{
	  return attachmentFileFlag;
	}
	
  	/** 
  	 * 현재 설정되어 있는 응답 객체를 반환한다.
  	 * 
  	 * @return ServletResponse 현재 설정되어 있는 응답 객체를 반환한다.
  	 */
  	public ServletResponse getResponse()
	{
		// Returns sr, which setResponse may have replaced. Headers, cookies, errors and the real
		// output always go to fsr.
		return sr;
	}
  
	/** 
	 * 응답 객체를 전달 설정한다.
	 * 
	 * @param sr 응답 객체
	 */
	public void setResponse(ServletResponse sr)
	{
		// Only the delegates that use sr follow this: buffer size, locale, commit state, reset,
		// and content type and length with handler 0.
		this.sr = sr;
	}
	
	/**
	 * 객체 종료시 수행하는 메소드이다.
	 */
	protected void finalize()
	{
		 // Clean-up runs only when ObjectGCFlag is set; otherwise the references are left as they
		 // are.
		 if( !EnvSetup.ObjectGCFlag )
		   return;
				
		Logger.temp(clientInfo, req_URI, "gc", "@@@@ GeneralHttpServeltResponseWrapper.class 가비지 컬렉터 수행 @@@@");
		 
		req = null;
		fsr = null;
		sr = null;
		
		encode = null;

		if (byteOut != null)
		{
      		try
			{
				// Errors while closing are ignored, because the object is already being collected.
				byteOut.reset();
				byteOut.close();
      		}
			catch (Exception ex)
			{}
			
			byteOut = null;
		}

		if (writer != null)
		{
			try
			{
				writer.close();
			}
			catch (Exception ex)
			{}
			writer = null;
		}

		sos = null;
		
		originOutput = null;
		
		clientInfo = null;
		req_URI = null;
	}
}
