/*
 * Extends PrintWriter so that, when autoFlush is requested, the stream is flushed after every
 * print, println and write call, not only after println, printf and format as PrintWriter does.
 * Each override first calls the matching superclass method and then flushes if the field is set.
 * The one-argument constructors leave the field false, so those writers behave like a plain
 * PrintWriter.
 */
package com.lordara.shttp.server;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

public class SecurePrintWriter extends PrintWriter {

	/**
	 * A separate copy of the flag, because PrintWriter keeps its own autoFlush private; only the
	 * two-argument constructors set it.
	 */
	protected boolean autoFlush = false;

	public SecurePrintWriter(OutputStream out) {
		super(out);
	}

	public SecurePrintWriter(OutputStream out, boolean autoFlush) {
		super(out,autoFlush);
		this.autoFlush = autoFlush;
	}

	public SecurePrintWriter(Writer out) {
		super(out);
	}

	/**
	 * The flag is also passed to PrintWriter, so with it set println gets PrintWriter's own flush
	 * followed by the extra one in the override.
	 */
	public SecurePrintWriter(Writer out, boolean autoFlush) {  // autoFlush 를 SecurePrintWriter에서 실행하기
		super(out,autoFlush);
		this.autoFlush = autoFlush;
	}

	public void print(boolean b) {
	  super.print(b);
	  if ( autoFlush ){
		super.flush();
	  }
	}

	public void print(char c) {
	  super.print(c);
	  if ( autoFlush )
		super.flush();
	}

	public void print(char s[]) {
	  super.print(s);
	  if ( autoFlush )
		super.flush();
	}

	public void print(double d) {
	  super.print(d);
	  if ( autoFlush )
		super.flush();
	}

	public void print(float f) {
	  super.print(f);
	  if ( autoFlush )
		super.flush();
	}

	public void print(int i) {
	  super.print(i);
	  if ( autoFlush )
		super.flush();
	}

	public void print(long l) {
	  super.print(l);
	  if ( autoFlush )
		super.flush();
	}

	public void print(Object obj) {
	  super.print(obj);
	  if ( autoFlush )
		super.flush();
	}

	public void print(String s) {
	  super.print(s);
	  if ( autoFlush )
		super.flush();
	}

	public void println() {
	  super.println();
	  if ( autoFlush )
		super.flush();
	}

	public void println(boolean x) {
	  super.println(x);
	  if ( autoFlush )
		super.flush();
	}

	public void println(char x) {
	  super.println(x);
	  if ( autoFlush )
		super.flush();
	}

	public void println(char x[]) {
	  super.println(x);
	  if ( autoFlush )
		super.flush();
	}

	public void println(double x) {
	  super.println(x);
	  if ( autoFlush )
		super.flush();
	}

	public void println(float x) {
	  super.println(x);
	  if ( autoFlush )
		super.flush();
	}

	public void println(int x) {
	  super.println(x);
	  if ( autoFlush )
		super.flush();
	}

	public void println(long x) {
	  super.println(x);
	  if ( autoFlush )
		super.flush();
	}

	public void println(Object x) {
	  super.println(x);
	  if ( autoFlush )
		super.flush();
	}

	public void println(String x) {
	  super.println(x);
	  if ( autoFlush )
		super.flush();
	}

	/**
	 * The write overrides flush the same way, so with the flag set even a single character reaches
	 * the underlying stream immediately.
	 */
	public void write(char buf[], int off, int len) {
	  super.write(buf, off, len);
	  if ( autoFlush )
		super.flush();
	}

	public void write(char buf[]) {
	  super.write(buf);
	  if ( autoFlush )
		super.flush();
	}

	public void write(int c) {
	  super.write(c);
	  if ( autoFlush )
		super.flush();
	}

	public void write(String s, int off, int len) {
	  super.write(s, off, len);
	  if ( autoFlush )
		super.flush();
	}

	public void write(String s) {
	  super.write(s);
	  if ( autoFlush )
		super.flush();
	}

}
