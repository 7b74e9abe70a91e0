package com.lordara.shttp.server;

import com.lordara.core.wrapper.util.Hex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p> 암호화된 요청 바디를 복호화하여 제공하는 ServletInputStream 이다.
 */
 public class SecureServletInputStream extends ServletInputStream implements Serializable {
	/**
	 * 클라이언트의 request 객체이다.
	 */
	private HttpServletRequest request = null;
	/**
	 * 클라이언트의 response 객체이다.
	 */
	private HttpServletResponse response = null;
	/**
	 * 클라이언트 정보
	 */
	private String clientInfo = null;
	/**
	 * 요청된 URL 정보
	 */
	private String req_URI = null;
	/**
	 * 서버가 가진 InputStream 객체이다.
	 */
	private ServletInputStream svrInStrm = null;
	/**
	 * 복호화를 위한 암호화 유틸리티 객체이다.
	 */
	private CryptoUtil crypto = null;
	
	/**
	 * 복호화된 데이터를 가진 스트림이다.
	 */
	private ByteArrayInputStream bi = null;
	/**
	 * Once readLine sees the end, every later readLine returns -1, even after reset.
	 */
	private boolean eof = false;

	// 생성자
	public SecureServletInputStream(byte[] data){
		// A null array becomes an empty stream, so the delegating methods always have a stream.
		if (data != null)
			bi = new ByteArrayInputStream(data);
		else
			bi = new ByteArrayInputStream(new byte[0]);
	}

	/**
	 * 생성자
	 * @param request 클라이언트의 request 객체
	 * @param response 클라이언트의 response 객체
	 * @param clientInfo 클라이언트 정보
	 * @param req_URI 요청된 URL 정보
	 * @param crypto 유틸리티 객체
	 * @exception IOException
	 * */
	public SecureServletInputStream(HttpServletRequest request, HttpServletResponse response, String clientInfo, String req_URI, CryptoUtil crypto) throws IOException {
		this.request = request;
		this.response = response;
		this.clientInfo = clientInfo;
		this.req_URI = req_URI;
		svrInStrm = request.getInputStream();
		this.crypto = crypto;
	}

	public boolean startParse() {
		return startParse(false, -1);
	}

	/**
	 * 클라이언트로 부터 전송된 암호화된 멀티파트 데이터를 복호화하고 그 결과를 스트림으로 유지시킨다.
	 * @param	checkIntegrity	데이터 무결성 검사를 진행하려면 true 아니면 false
	 * @param	hashDataLen		해쉬 데이터의 길이
	 * @return 	복호화 및 무결성 검증 성공 여부
	 */
	public boolean startParse(boolean checkIntegrity, int hashDataLen){
		// Streams built from a byte array have no server stream, so they always return false here.
		if (svrInStrm == null || crypto == null)
			return false;		

		byte[] oneBuf = new byte[1024];     //처음 들어오는 헤더 정보를 읽어낸다.
		String serverTime = null;           //서버시간을 string 으로 임시보관한다.
		byte[] dec = null, digest_data = null, pre_digest_data = null, planData = null;
		 
		try {            
			// 헤더 줄에서 서버시간과 암호화 컨텐츠 길이를 읽는다.
			int f_size = 0;
			// Reads exactly five lines before the body, and each label may appear anywhere in a
			// line.
			for(int i = 0; i < 5; i++){ //5 는 읽어들일 헤더 줄의 개수
				int size = svrInStrm.readLine(oneBuf, 0, 1024);
				// Drops a trailing LF and then a CR, so both CRLF and bare LF line ends are
				// handled.
				if(oneBuf[size-1] == '\n') size--;
				if(oneBuf[size-1] == '\r') size--;
				
				String tmp = new String(oneBuf, 0, size);
				if(tmp.indexOf("Server-Time:") >= 0)
				{   serverTime = tmp.substring(13);
					Logger.info(clientInfo, req_URI, "multipart", "multipart/form-data 복호화를 위한 클라이언트가 보낸 서버 시간  : "+serverTime);
				}
				else if(tmp.indexOf("Content-Length:") >= 0)
				{	tmp = tmp.substring(16);
					f_size = Integer.parseInt(tmp);
					Logger.info(clientInfo, req_URI, "multipart", "multipart/form-data 복호화를 위한 암호화 컨텐츠 길이  : "+f_size);
				}
			}
			
			// 암호화 컨텐츠 길이는 음수일 수 없고 요청 바디 전체 길이를 넘을 수 없다.
			int requestLength = request.getContentLength();
			// getContentLength returns -1 when the length is unknown, and then only the negative
			// check applies.
			if (f_size < 0 || (requestLength >= 0 && f_size > requestLength))
			{
				Logger.error(clientInfo, req_URI, "multipart", "multipart/form-data 복호화를 위한 암호화 컨텐츠 길이가 올바르지 않습니다. : "+f_size);
				return false;
			}
			
			//복호화
			byte[] buf = MemoryManager.allocateMemory(f_size);

			if (buf == null) 
			{
				Logger.fatal(clientInfo, req_URI, "multipart", "메모리 부족으로 암호화된 multipart/form-data 를 복호화할 수 없습니다.");
				return false;
			}
			int pos = 0;		
			int errCnt = 0;
			// Gives up after 10 empty reads, each followed by a 100 ms sleep, so about one second
			// of idle input in total. decrypt still receives buf even if it was not filled.
			while(pos < buf.length && errCnt < 10){ 
				// Passing f_size as the length is safe because f_size shrinks by every byte read,
				// so pos + f_size always equals buf.length and a read never runs past the buffer.
				int size = svrInStrm.read(buf, pos, f_size);
				
				if (size <= 0) {
					errCnt++;
					
					try {

						Thread.sleep(100);
					}
					catch (Exception se) {
					}
				} else 
				{
					pos += size;
					f_size -= size;
				}
			}
			dec = crypto.decrypt(buf, serverTime);
			
			// 복호화된 데이터의 무결성 검사를 진행한다.
			if(checkIntegrity && EnvSetup.CheckMsgIntegrity.equals("1")){
				// 결과 데이터 : 1. 해쉬값 + 2. 평문데이터
				pre_digest_data = new byte[hashDataLen];
				digest_data = null;
				// The decrypted data is a hash followed by the plain text. With a 16-byte MD5
				// hash, 100 decrypted bytes leave 84 bytes of plain text.
				planData = new byte[dec.length - hashDataLen];
				
				System.arraycopy(dec, 0, pre_digest_data, 0, hashDataLen);
				System.arraycopy(dec, hashDataLen, planData, 0, dec.length - hashDataLen);
				
				digest_data = crypto.md5Hash(planData);
				// 결과 데이터 : digest_data와 pre_digest_data 값을 비교하여 같으면 planData 만 사용.
				if(!Arrays.equals(pre_digest_data, digest_data)){
					Logger.error(clientInfo, req_URI, "multipart", "\n무결성 검증에 실패했습니다. 복호화 데이터 길이 : "+dec.length+" , "+"\n복호화된 해쉬값:"+Hex.dumpHex(pre_digest_data)+",\n원본 해쉬값:"+Hex.dumpHex(digest_data));
					return false;
				}
				
				// 무결성 검사 성공. 무결성 해쉬값이 제외된 원본만 사용.
				dec = planData;
				
				Logger.debug(clientInfo, req_URI, "multipart", "무결성 검증에 성공했습니다.");
			}
			
			// 플러그인이 있으면 복호화된 데이터에 requestBodyDecode 를 수행한다.
			if (dec != null)
			{
				Logger.info(clientInfo, req_URI, "multipart", "복호화된 multipart/form-data 컨텐츠 길이  : "+dec.length);
				
				if(EnvSetup.isExistSecurePlugin)
				{
					Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 requestBodyDecode 메소드를 수행합니다.");
					
					dec = PluggableProductsEngine.requestBodyDecode(request, response, dec, "multipart/form-data", true);
					
					Logger.notice(clientInfo, req_URI, "plugin", "Pluggable Products 의 requestBodyDecode 메소드를 종료합니다.");
				}
			}
		} catch (Exception e) {
			Logger.error(clientInfo, req_URI, "multipart", "multipart/form-data 를 파싱하는 도중 오류가 발생했습니다. 상세 정보 : "+Util.getTraceString(e));
			return false;
		} finally {
			// bi is replaced only when dec is set. The request constructor leaves bi unset until
			// then, so the read methods depend on startParse producing data first.
			if (dec != null) {
				bi = new ByteArrayInputStream(dec);
			} 
		}

		return true;
	}



	/**
	 * 선언된 ServletInputStream 객체의 available 메소드이다.
	 * @return 다음 데이터의 바이트 수를 리턴한다.
	 */
	public int available() {
		return bi.available();
	}

	/**
	 * 선언된 ServletInputStream 객체의 close 메소드이다.
	 * @exception IOException
	 */
	public void close() throws IOException {
		bi.close();
	}

	/**
	 * 선언된 ServletInputStream 객체의 mark 메소드이다.
	 * @param readlimit mark 될 스트림의 최대길이
	 */
	public void mark(int readlimit) {
		bi.mark(readlimit);
	}

	/**
	 * 선언된 ServletInputStream 객체의 markSupported 메소드이다.
	 * @return mark 지원 유무에 대한 Boolean 값
	 */
	public boolean markSupported() {
		return bi.markSupported();
	}

	/**
	 * 선언된 ServletInputStream 객체의 read 메소드이다.
	 * @return 읽은 바이트 값, 스트림의 끝이면 -1
	 */
	 public int read() {
		return bi.read();
	}

	public int read(byte[] b) throws IOException {
		return bi.read(b);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return bi.read(b,off,len);
	}

	public int readLine(byte[] b, int off, int len) throws IOException
	{
		if (b == null || eof) return -1;
		int c, size = 0;
		for (int i = off; i < len; i++)
		{
			c = bi.read();
			// If the end is hit before any byte is read, this call returns 0 and the next call
			// returns -1.
			if (c < 0)
			{
				eof = true;
				break;
			}
			b[i] = (byte)(0xff & c);
			size++;
			if (b[i] == '\n') break;
		}
		return size;
	}

	public void reset() {
		bi.reset();
	}

	public long skip(long n) {
		return bi.skip(n);
	}
	
	 protected void finalize()
	 {
	 	if (!EnvSetup.ObjectGCFlag)
	 		return;
		
		Logger.temp(clientInfo, req_URI, "gc", "@@@@ SecureServletInputStream.class 가비지 컬렉터 수행 @@@@");
		
		request = null;
		response = null;
		clientInfo = null;
		req_URI = null;
		svrInStrm = null;
		crypto = null;
		if (bi != null)
		{
			try
			{
				bi.reset();
				bi.close();
			}
			catch (Exception ex)
			{}
			bi = null;
		}
	 }
}
