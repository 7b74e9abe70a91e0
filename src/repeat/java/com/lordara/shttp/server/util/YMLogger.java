/*
 * Appends formatted log lines to a file in a directory set by init, rolling the file over by
 * calendar day. Each log call first checks whether the file was last modified on another day than
 * now; if so, it renames it with that day as a suffix. It then opens a fresh append stream, writes
 * one line built by makeLog in EUC-KR, and closes it.
 */
package com.lordara.shttp.server.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;

/**
 * 로그 기록을 위한 클래스
 */
public class YMLogger
{
	private	String	logPath = null;
	private String	logFile = null;
	private String	newLine = "\n";
	
	/**
	* 로깅 초기화
	*/
	public synchronized void init( String path, String file )
		throws FileNotFoundException, IOException
	{
		File	logPathFile = new File( path );

		if( !logPathFile.exists() )
			throw new FileNotFoundException( path + " \uac00 \uc874\uc7ac\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4." );
		
		if( !logPathFile.isDirectory() )
			throw new IOException( path + " \uc740(\ub294) \ub514\ub809\ud1a0\ub9ac\uac00 \uc544\ub2d9\ub2c8\ub2e4." );
			
		// Fields are set only after both directory checks pass, so a failed init leaves logPath
		// null and log stays a no-op.
		this.logPath	= path;
		this.logFile	= file + ".log";
		this.newLine	= System.getProperty("line.separator", "\n");
	}
	
	/**
	* 로그 문자열을 만들수 있도록 한다.
	* 만들어진 로그열은 줄바꿈 문자로 마쳐진다.
	*/
	public String makeLog( String level, Timestamp time, String module, String packetId, String transId, String log )
	{
		StringBuffer	sb = new StringBuffer();
		
		// Timestamp.toString drops trailing zero fractions, so "yyyy-mm-dd hh:mm:ss.f" has only 21
		// chars; the "00" padding guarantees substring(0, 23) never overruns.
		String	timeStr = time.toString() + "00";
		
		sb.append( '[' )
		  .append( level )
		  .append( ' ' )
		  .append( timeStr.substring( 0, 23 ) )	// yyyy-mm-dd hh:mi:ss.xxx
		  .append( ']' )
		  .append( '[' )
		  .append( module )
		  .append( ']' )
		  .append( '[' )
		  .append( packetId )
		  .append( ']' )
		  .append( '[' )
		  .append( transId )
		  .append( ']' )
		  .append( ' ' )
		  .append( log )
		  .append( this.newLine );
		  
		  return	sb.toString();
	}

	/**
	* 시간을 년(4) 월(2) 일(2) 에 해당하는 긴형식의 숫자로 반환한다.
	*/
	public long getDate( long time )
	{
		Timestamp	ts = new Timestamp( time );
		
		// The deprecated getters return year minus 1900 and a zero-based month, hence the
		// corrections; the yyyymmdd number compares two days by equality.
		return
			( ts.getYear() + 1900 ) * 10000 + ( ts.getMonth() + 1 ) * 100 + ts.getDate();
	}
	
	/**
	* 마지막수정 날짜를 붙인 이름으로 로그 파일 이름을 바꾼다.
	*/
	private synchronized void backupLog( File logFile )
	{
		// The suffix is java.sql.Date's yyyy-mm-dd of the old file's last write; a failed rename
		// returns false silently.
		logFile.renameTo( new File( this.logPath, this.logFile + "." + new Date(logFile.lastModified()) ) );
	}
	
	/**
	* 로그를 기록한다.
	*/
	public void log( String level, String module, String packetId, String transId, String log )
	{
		if( this.logPath == null )					// 초기화가 되지 않았으므로...
			return;
		
		long	curTime = System.currentTimeMillis();
	
		File	logFile = new File( this.logPath, this.logFile );
		if( logFile.exists() && logFile.isFile() && getDate( logFile.lastModified() ) != getDate( curTime ) )
		{
			try {
				backupLog( logFile );
			} catch( Exception e ) {}
		}
		
		String		row = makeLog( level, new Timestamp( curTime ), module, packetId, transId, log );
		
		// 로깅시도
		FileOutputStream	curFile = null;
		try
		{
			// Append mode creates the file if absent, so a new file begins after a rollover.
			curFile = new FileOutputStream(
				new File( this.logPath, this.logFile ).getAbsolutePath(),
				true
			);
			
			curFile.write( row.getBytes( "euc-kr" ) );
			curFile.flush();
			curFile.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
	}
}
