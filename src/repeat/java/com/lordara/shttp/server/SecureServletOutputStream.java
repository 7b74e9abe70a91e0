/*
 * Captures servlet output into caller-supplied in-memory targets instead of sending it.
 * Single-byte writes go to byteOut, or to the original stream when pass-through is enabled. Char
 * and String writes go to the PrintWriter. print and println go through a PrintStream over
 * byteOut. Every write and print method except write(int) flushes right away, so the captured
 * bytes are current for the caller holding byteOut or out.
 */
package com.lordara.shttp.server;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;

import javax.servlet.ServletOutputStream;

public class SecureServletOutputStream extends ServletOutputStream implements Serializable {

	private ByteArrayOutputStream byteOut = null;
	private PrintStream sout = null;
	private PrintWriter out = null;
	/**
	 * Used only by write(int), and only when originUseFlag is true.
	 */
	private ServletOutputStream originOutput = null;
	private boolean originUseFlag = false;

	/**
	 * Class Constructor.
	 */
	public SecureServletOutputStream(ByteArrayOutputStream byteOut, PrintWriter out) {
		this.byteOut = byteOut;
		this.out = out;
		// Makes print output land in the same buffer as write(int) bytes.
		this.sout = new PrintStream(this.byteOut);
		this.originOutput = null;
		this.originUseFlag = false;
	}
	
	public SecureServletOutputStream(ByteArrayOutputStream byteOut, PrintWriter out, ServletOutputStream originOutput, boolean originUseFlag) {
		this.byteOut = byteOut;
		this.out = out;
		this.sout = new PrintStream(this.byteOut);
		this.originOutput = originOutput;
		this.originUseFlag = originUseFlag;
	}

	public void write(char buf[]) {
		// Flushing at once keeps nothing in the writer's buffer.
		out.write(buf);
		out.flush();
	}
	public void write(char buf[], int off, int len) {
		out.write(buf, off, len);
		out.flush();
	}
	public void write(int c) {
		// OutputStream's array writes call this per byte, so they follow the same route. Any
		// exception from the original stream is printed and swallowed.
		if(originUseFlag && originOutput != null) {
			try { originOutput.write(c); } catch(Exception e) { e.printStackTrace(); }
		} else {
			byteOut.write(c);
		}
	}
	public void write(String s) {
		out.write(s);
		out.flush();
	}
	public void write(String s, int off, int len) {
		out.write(s, off, len);
		out.flush();
	}

	public void checkError() {
		sout.checkError();
	}
	public void cloase() {
		sout.close();
	}
	public void flush() {
		// Each layer is flushed only when present, and errors from byteOut are ignored.
		if(sout != null) { sout.flush(); }
		if(out != null) { out.flush(); }
		if(byteOut != null) { try { byteOut.flush(); } catch(Exception e) {} }
	}

	public void print(boolean b) {
		// Flushing after every print pushes the encoded bytes into byteOut at once.
		sout.print(b);
		sout.flush();
	}
	public void print(char c) {
		sout.print(c);
		sout.flush();
	}
	public void print(char s[]) {
		sout.print(s);
		sout.flush();
	}
	public void print(double d) {
		sout.print(d);
		sout.flush();
	}
	public void print(float f) {
		sout.print(f);
		sout.flush();
	}
	public void print(int i) {
		sout.print(i);
		sout.flush();
	}
	public void print(long l) {
		sout.print(l);
		sout.flush();
	}
	public void print(Object obj) {
		out.print(obj);
		sout.flush();
	}
	public void print(String s) {
		sout.print(s);
		sout.flush();
	}

	public void println() {
		sout.println();
		sout.flush();
	}
	public void println(boolean b) {
		sout.println(b);
		sout.flush();
	}
	public void println(char c) {
		sout.println(c);
		sout.flush();
	}
	public void println(char s[]) {
		sout.println(s);
		sout.flush();
	}
	public void println(double d) {
		sout.println(d);
		sout.flush();
	}
	public void println(float f) {
		sout.println(f);
		sout.flush();
	}
	public void println(int i) {
		sout.println(i);
		sout.flush();
	}
	public void println(long l) {
		sout.println(l);
		sout.flush();
	}
	public void println(Object obj) {
		sout.println(obj);
		sout.flush();
	}
	public void println(String s) {
		sout.println(s);
		sout.flush();
	}

	protected void finalize() {
		// When the flag is set, the captured bytes are discarded and every reference is dropped.
		if(!EnvSetup.ObjectGCFlag) { return; }
		Logger.temp("", "", "gc", "@@@@ SecureServletOutputStream.class 가비지 컬렉터 수행 @@@@");
		if(byteOut != null) {
			try { byteOut.reset(); byteOut.close(); } catch(Exception e) {}
			byteOut = null;
		}
		sout = null;
		out = null;
		originOutput = null;
	}
}

// end of file
