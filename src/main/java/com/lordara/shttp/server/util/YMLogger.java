package com.lordara.shttp.server.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;

/**
 * 로그 파일을 기록하기 위해 사용하는 Class
 */
public class YMLogger {


	private String		logPath	   = null;
	private String		logFile	   = null;
	private String		newLine	   = "\n";


	/**
	 * Constructor of Class
	 */
	public YMLogger() {}


	/**
	 * Make Logging Environment
	 * @param logPath log file path
	 * @param logName	log file name
	 * @throws FileNotFoundException if the log path does not exist
	 * @throws IOException if the log path is not a directory
	 */
	synchronized public void init(String logPath, String logName) throws FileNotFoundException, IOException {

		File dir = new File(logPath);

		if (!dir.exists())
			throw new FileNotFoundException(logPath + " 가 존재하지 않습니다.");

		if (!dir.isDirectory())
			throw new IOException(logPath + " 은(는) 디렉토리가 아닙니다.");

		this.logPath = logPath;
		this.logFile = logName + ".log";
		this.newLine = System.getProperty("line.separator", "\n");
	}


	/**
	 * Make Log
	 * @param level Log Level
	 * @param time Time
	 * @param cid Connection ID
	 * @param sid Session ID
	 * @param key Key
	 * @param msg Message
	 * @return	log making result
	 */
	public String makeLog(String level, Timestamp time, String cid, String sid, String key, String msg) {

		StringBuffer buf    = new StringBuffer();
		/* 소수점 이하 자리수를 맞추기 위해 "00"을 덧붙인 후 자른다. */
		String       timestamp = time.toString() + "00";

		buf.append('[');
		buf.append(level);
		buf.append(' ');
		// Timestamp.toString trims trailing fraction zeros, so ".5" becomes ".500" after the
		// padding, and 23 characters keep exactly "yyyy-mm-dd hh:mm:ss.fff".
		buf.append(timestamp.substring(0, 23));
		buf.append(']');
		buf.append('[');
		buf.append(cid);
		buf.append(']');
		buf.append('[');
		buf.append(sid);
		buf.append(']');
		buf.append('[');
		buf.append(key);
		buf.append(']');
		buf.append(' ');
		buf.append(msg);
		buf.append(newLine);

		return buf.toString();
	}


	/**
	 * Find Date
	 * @param time	time in milliseconds
	 * @return	Date as yyyyMMdd
	 */
	public long getDate(long time) {

		Timestamp date = new Timestamp(time);

		// The deprecated getters count years from 1900 and months from 0. The packed yyyyMMdd
		// value uses the local time zone, so equal values mean the same local day.
		return ((date.getYear() + 1900) * 10000) + ((date.getMonth() + 1) * 100) + date.getDate();
	}


	/**
	 * Backup log file
	 * @param oldFile	log file
	 */
	synchronized private void backupLog(File oldFile) {

		oldFile.renameTo(new File(logPath,
								  logFile + "." + new Date(oldFile.lastModified())));
	}


	/**
	 * logging
	 * @param level	Log Level
	 * @param cid	Connection ID
	 * @param sid	Session ID
	 * @param key	 Key
	 * @param msg	 Message
	 */
	public void log(String level, String cid, String sid, String key, String msg) {

		// Calls made before init are silently dropped.
		if (logPath == null)
			return;

		long        curTime = System.currentTimeMillis();
		File oldFile = new File(logPath, logFile);

		/* 기존 파일이 날짜가 다른 파일만 백업한다. */
		if (oldFile.exists() && oldFile.isFile() && getDate(oldFile.lastModified()) != getDate(curTime)) {

			// The file is rotated on the first write of a new day, judged by its last-modified
			// time, and is renamed with a "yyyy-mm-dd" suffix.
			try { backupLog(oldFile); } catch (Exception e) { ; }
		}

		String row    = makeLog(level, new Timestamp(curTime), cid, sid, key, msg);

		try {

			FileOutputStream curFile = new FileOutputStream(new File(logPath, logFile).getAbsolutePath(), true);

			// Rows are always written as EUC-KR, whatever the platform default charset is.
			curFile.write(row.getBytes("euc-kr"));
			curFile.flush();
			curFile.close();

		} catch (Exception e) {

			e.printStackTrace();
		}
	}
}
