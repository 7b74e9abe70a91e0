/*
 * Exposes an HTTP request body as a servlet input stream that is read from an in-memory buffer.
 * The buffer comes either straight from a byte array or from startParse, which decrypts an
 * encrypted multipart body taken from the request. startParse reads a five-line header block for a
 * server time and an encrypted length. It then reads that many bytes, decrypts them using the
 * server time and, when a plugin is configured, passes the result through it. Every read, mark,
 * reset and skip call goes to the field bi. With the request constructor, bi is set only by
 * startParse, so it must return true before any read.
 */
package com.lordara.shttp.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecureServletInputStream extends ServletInputStream implements Serializable {

	private HttpServletRequest request = null;
	private HttpServletResponse response = null;
	private String clientInfo = null;
	private String req_URI = null;
	private ServletInputStream si = null;
	private CryptoUtil crypto = null;
	
	/**
	 * Holds the plaintext body for every read method; it is assigned by the byte constructor or by
	 * a successful startParse.
	 */
	private ByteArrayInputStream bi = null;
	/**
	 * Once readLine reaches the end of bi, this stays true and later readLine calls return -1 at
	 * once.
	 */
	private boolean eof = false;
	
	public SecureServletInputStream(byte[] data) {
		// Null input becomes an empty buffer, so the first read returns -1.
		if(data != null) {
			bi = new ByteArrayInputStream(data);
		} else {
			bi = new ByteArrayInputStream(new byte[0]);
		}
	}
	
	public SecureServletInputStream(HttpServletRequest request, HttpServletResponse response, String clientInfo, String req_URI, CryptoUtil crypto) throws IOException {
		this.request = request;
		this.response = response;
		this.clientInfo = clientInfo;
		this.req_URI = req_URI;
		// Only the raw stream is taken here; decryption waits for startParse.
		this.si = request.getInputStream();
		this.crypto = crypto;
	}
	
	public boolean startParse() {
		if(si == null || crypto == null) {
			return false;
		}
		
		byte oneBuf[] = new byte[1024];
		String s = null;
		String serverTime = null;
		int c, f_size = 0;
		try {
			// Exactly five lines are consumed. Lines without either marker are skipped, and an
			// absent marker leaves serverTime null or f_size 0.
			for(int i = 0; i < 5; i++) {
				c = si.readLine(oneBuf, 0, 1024);
				// Strips LF then CR, so "Content-Length: 512\r\n" becomes "Content-Length: 512".
				if(oneBuf[c-1] == 0x0A) { c--; }
				if(oneBuf[c-1] == 0x0D) { c--; }
				s = new String(oneBuf, 0, c);
				if(s.indexOf("Server-Time:") >= 0) {
					// Index 13 is the 12-character marker plus one space.
					serverTime = s.substring(13);
					Logger.info(clientInfo, req_URI, "multipart", new StringBuffer("multipart/form-data 복호화를 위한 클라이언트가 보낸 서버 시간  : ").append(serverTime).toString());
				} else if(s.indexOf("Content-Length:") >= 0) {
					s = s.substring(16);
					// For "Content-Length: 512", index 16 leaves "512". A non-numeric value
					// throws, which the catch turns into false.
					f_size = Integer.parseInt(s);
					Logger.info(clientInfo, req_URI, "multipart", new StringBuffer("multipart/form-data 복호화를 위한 암호화 컨텐츠 길이  : ").append(f_size).toString());
				}
			}
			int contentLength = request.getContentLength();
			// A negative length is rejected. The upper bound applies only when the request
			// declares its length, because getContentLength returns -1 when it is unknown.
			if(f_size < 0 || (contentLength >= 0 && f_size > contentLength)) {
				Logger.error(clientInfo, req_URI, "multipart", new StringBuffer("multipart/form-data 의 암호화 컨텐츠 길이가 올바르지 않습니다 : ").append(f_size).toString());
				return false;
			}
			byte buf[] = MemoryManager.allocateMemory(f_size);
			if(buf == null) {
				Logger.fatal(clientInfo, req_URI, "multipart", "메모리 부족으로 암호화된 multipart/form-data 를 복호화할 수 없습니다.");
				return false;
			}
			
			int pos = 0;
			int errCnt = 0;
			// Each empty read costs one retry and a 100 ms pause, so a stalled client ends the
			// loop after ten retries (about one second). The bytes read so far are then decrypted.
			while(pos < buf.length && errCnt < 10) {
				c = si.read(buf, pos, buf.length - pos);
				if(c <= 0) {
					errCnt++;
					try { Thread.sleep(100); } catch(Exception e) {}
				} else {
					pos += c;
				}
				f_size -= c;
			}
			
			byte dec[] = crypto.decrypt(buf, serverTime);
			if(dec != null) {
				Logger.info(clientInfo, req_URI, "multipart", new StringBuffer("복호화된 multipart/form-data 컨텐츠 길이  : ").append(dec.length).toString());
				if(EnvSetup.isExistSecurePlugin) {
					Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 requestBodyDecode 메소드를 수행합니다.");
					dec = PluggableProductsEngine.requestBodyDecode(request, response, dec, "multipart/form-data", true);
					Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 requestBodyDecode 메소드를 종료합니다.");
				}
			}
			bi = new ByteArrayInputStream(dec);
			return true;
		} catch(Exception e) {
			Logger.error(clientInfo, req_URI, "multipart", new StringBuffer("multipart/form-data 를 파싱하는 도중 오류가 발생했습니다. 상세 정보 : ").append(Util.getTraceString(e)).toString());
			return false;
		}
	}
	
	public int available() {
		return bi.available();
	}
	
	public void close() throws IOException {
		bi.close();
	}
	
	public void mark(int readlimit) {
		bi.mark(readlimit);
	}
	
	public boolean markSupported() {
		return bi.markSupported();
	}
	
	public int read() {
		return bi.read();
	}
	
	public int read(byte b[]) throws IOException {
		return bi.read(b);
	}
	
	public int read(byte b[], int off, int len) throws IOException {
		return bi.read(b, off, len);
	}
	
	/**
	 * Copies byte by byte from bi and stops after a '\n', which is counted. For "ab\ncd", the
	 * first call returns 3.
	 */
	public int readLine(byte b[], int off, int len) throws IOException {
		if(b == null || eof) { return -1; }
		
		int c = 0, n = 0;
		for(int i = off; i < len; i++) {
			c = bi.read();
			if(c < 0) { eof = true; break; }
			b[i] = (byte)(0xFF & c); n++;
			if(b[i] == '\n') { return n; }
		}
		return n;
	}
	
	public void reset() {
		bi.reset();
	}
	
	public long skip(long n) {
		return bi.skip(n);
	}

	protected void finalize() {
		// Cleanup runs only when the global flag is set.
		if(!EnvSetup.ObjectGCFlag) { return; }
		Logger.temp(clientInfo, req_URI, "gc", "@@@@ SecureServletInputStream.class 가비지 컬렉터 수행 @@@@");
		
		request = null;
		response = null;
		clientInfo = null;
		req_URI = null;
		si = null;
		crypto = null;
		if(bi != null) {
			try {
				bi.reset();
				bi.close();
			} catch(Exception e) {
			}
			bi = null;
		}
	}
}
