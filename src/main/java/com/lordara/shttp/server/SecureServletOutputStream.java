package com.lordara.shttp.server;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;

import javax.servlet.ServletOutputStream;

/**
 * <p>내부 버퍼에 출력을 모으는 ServletOutputStream 객체이다.
 */
 public class SecureServletOutputStream extends ServletOutputStream implements Serializable{

	/**
	 * 출력 데이터를 담는 버퍼이다.
	 */
  private ByteArrayOutputStream byteOut = null;

	/**
	 * byteOut 에 기록하는 PrintStream 객체이다.
	 */
	private PrintStream sout = null;

	/**
	 * 문자 출력을 위한 PrintWriter 객체이다.
	 */
	private PrintWriter out = null;
	/**
	 * originUseFlag 가 true 일 때 write(int) 가 직접 기록하는 원본 스트림 객체
	 */
	private ServletOutputStream originOutput = null;
	/**
	 *  원본 스트림 사용 여부
	 */
	private boolean originUseFlag = false;
	
	// 생성자
	public SecureServletOutputStream(ByteArrayOutputStream byteOut, PrintWriter out){
		// out is dereferenced without checks by the char and String writes, so it must be non-null
		// for those calls.
		this.byteOut = byteOut;
		this.out = out;

		// sout encodes print and println output into byteOut using the platform default charset.
		sout = new PrintStream(byteOut);
		originOutput = null;
		originUseFlag = false;
	}

	// 생성자
	public SecureServletOutputStream(ByteArrayOutputStream byteOut, PrintWriter out, ServletOutputStream originOutput, boolean originUseFlag){
		this.byteOut = byteOut;
		this.out = out;
		sout = new PrintStream(byteOut);
		this.originOutput = originOutput;
		this.originUseFlag = originUseFlag;
	}

	/**
	 * 선언된 ServletOutputStream 객체의 write 메소드이다.
	 * @param buf 문자 버퍼
	 */
	public void write(char[] buf) {
		// Char and String writes go to out, not to sout; whether they reach byteOut depends on
		// what out wraps.
		out.write(buf);
		out.flush();
	}

	/**
	 * 선언된 ServletOutputStream 객체의 write 메소드이다.
	 * @param buf 문자 버퍼
	 * @param off 시작 위치 offset
	 * @param len 길이
	 */
	public void write(char[] buf, int off, int len) {
		out.write(buf, off, len);
		out.flush();
	}

	/**
	 * 선언된 ServletOutputStream 객체의 write 메소드이다.
	 * @param c
	 */
	public void write(int c) {
		// Only this method honours originUseFlag. The inherited write(byte[]) methods of
		// OutputStream loop over it, so byte arrays are routed the same way.
		if (originUseFlag==true && originOutput != null) {
			try {
				originOutput.write(c);
			}
			catch (Exception e) {
				// The failure is printed and the byte is dropped; it is not buffered into byteOut
				// instead.
				e.printStackTrace();
			}
		}
		else {
			byteOut.write(c);
		}
	}

	/**
	 * 선언된 ServletOutputStream 객체의 write 메소드이다.
	 * @param s
	 */
	public void write(String s) {
		out.write(s);
		out.flush();
	}

	/**
	 * 선언된 ServletOutputStream 객체의 write 메소드이다.
	 * @param s 문자열
	 * @param off 시작 위치 offset
	 * @param len 길이
	 */
	public void write(String s, int off, int len) {
		out.write(s, off, len);
		out.flush();
	}

	/**
	 * 선언된 ServletOutputStream 객체의 checkError 메소드이다.
	 */
	public void checkError() {
		sout.checkError();
	}

	/**
	 * 선언된 ServletOutputStream 객체의 cloase 메소드이다.
	 */
	 public void cloase() {
		sout.close();
	}

	/**
	 * 선언된 ServletOutputStream 객체의 flush 메소드이다.
	 */
	 public void flush() {
	 	// originOutput is not flushed here. ByteArrayOutputStream.flush has no effect, so buffered
	 	// bytes stay until the owner reads or resets them.
	 	if (this.sout != null)
		 	sout.flush();
		if (this.out != null)		 	
		 	out.flush();
		if (this.byteOut != null)
		{
			// byteOut 은 flush 만 수행하고 초기화하지 않는다.
			try
			{
				byteOut.flush();
			}
			catch (Exception ex)
			{}
		}
	}

	/**
	 * 선언된 ServletOutputStream 객체의 print 메소드이다.
	 * @param b 부울 값
	 */
	public void print(boolean b) {
		// Flushing after each print moves the encoded bytes into byteOut at once, so its size is
		// current after every call.
		sout.print(b);
		sout.flush();
	}

	/**
	 * 선언된 ServletOutputStream 객체의 print 메소드이다.
	 * @param c 캐릭터 값
	 */
	public void print(char c) {
		sout.print(c);
		sout.flush();
	}

	/**
	 * 선언된 ServletOutputStream 객체의 print 메소드이다.
	 * @param s 문자 버퍼
	 */
	public void print(char[] s) {
		sout.print(s);
		sout.flush();
	}

	/**
	 * 선언된 ServletOutputStream 객체의 print 메소드이다.
	 * @param d 실수 이중값
	 */
	public void print(double d) {
		sout.print(d);
		sout.flush();
	}

	/**
	 * 선언된 ServletOutputStream 객체의 print 메소드이다.
	 * @param f 실수 값
	 */
	public void print(float f) {
		sout.print(f);
		sout.flush();
	}

	/**
	 * 선언된 ServletOutputStream 객체의 print 메소드이다.
	 * @param i 정수값
	 */
	public void print(int i) {
		sout.print(i);
		sout.flush();
	}

	/**
	 * 선언된 ServletOutputStream 객체의 print 메소드이다.
	 * @param l 롱값
	 */
	 public void print(long l) {
		sout.print(l);
		sout.flush();
	}

	/**
	 * 선언된 ServletOutputStream 객체의 print 메소드이다.
	 * @param obj 객체
	 */
	public void print(Object obj) {
		sout.print(obj);
		sout.flush();
	}

	/**
	 * 선언된 ServletOutputStream 객체의 print 메소드이다.
	 * @param s 문자열
	 */
	 public void print(String s) {
		sout.print(s);
		sout.flush();
	}

	/**
	 * 선언된 ServletOutputStream 객체의 println 메소드이다.
	 */
	 public void println() {
		sout.println();
		sout.flush();
	}

	/**
	 * 선언된 ServletOutputStream 객체의 println 메소드이다.
	 * @param b 부울값
	 */
	 public void println(boolean b) {
		sout.println(b);
		sout.flush();
	}

	/**
	 * 선언된 ServletOutputStream 객체의 println 메소드이다.
	 * @param c 캐릭터값
	 */
	 public void println(char c) {
		sout.println(c);
		sout.flush();
	}

	/**
	 * 선언된 ServletOutputStream 객체의 println 메소드이다.
	 * @param s 문자 버퍼
	 */
	 public void println(char[] s) {
		sout.println(s);
		sout.flush();
	}

	/**
	 * 선언된 ServletOutputStream 객체의 println 메소드이다.
	 * @param d 실수 이중값
	 */
	 public void println(double d) {
		sout.println(d);
		sout.flush();
	}

	/**
	 * 선언된 ServletOutputStream 객체의 println 메소드이다.
	 * @param f 실수 값
	 */
	 public void println(float f) {
		sout.println(f);
		sout.flush();
	}

	/**
	 * 선언된 ServletOutputStream 객체의 println 메소드이다.
	 * @param i 정수 값
	 */
	 public void println(int i) {
		sout.println(i);
		sout.flush();
	}

	/**
	 * 선언된 ServletOutputStream 객체의 println 메소드이다.
	 * @param l 롱값
	 */
	 public void println(long l) {
		sout.println(l);
		sout.flush();
	}

	/**
	 * 선언된 ServletOutputStream 객체의 println 메소드이다.
	 * @param obj 객체
	 */
	 public void println(Object obj) {
		sout.println(obj);
		sout.flush();
	}

	/**
	 * 선언된 ServletOutputStream 객체의 println 메소드이다.
	 * @param s 문자열
	 */
	 public void println(String s) {
		sout.println(s);
		sout.flush();
	}
	
	 protected void finalize()
	 {
	 	if (!EnvSetup.ObjectGCFlag)
	 		return;
		
		Logger.temp("", "", "gc", "@@@@ SecureServletOutputStream.class 가비지 컬렉터 수행 @@@@");
		
		if (byteOut != null)
		{
			try
			{
				// byteOut is the buffer passed to the constructor, so this empties it for every
				// holder of that buffer. originOutput below is only dropped, not closed.
				byteOut.reset();
				byteOut.close();
			}
			catch (Exception ex)
			{}
			byteOut = null;
		}

		sout = null;
		out = null;	 	
	 	originOutput = null;
	 }
}
