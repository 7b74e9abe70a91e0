/*
 * Simulates and records resource use for each (productCode, separator) pair. Each pair gets one
 * SMMonitor thread, kept in the shared static states registry. When the class loads it counts how
 * many modPow calls finish in one second and stores the count as systemCPUGrade. Callers report
 * work through useCPU, whose time is scaled by developerCPUGrade relative to that count. Each
 * second the run loop decays a simulated CPU figure and writes it with memory figures to a ".rst"
 * file. Every logUpdateCycle seconds it appends averages to a ".stt" file.
 */
package com.lordara.shttp.server.util;

import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Vector;

public class SMMonitor extends Thread
{
	/**
	 * Registry shared by all monitors; open() searches it from the end and drops entries that fail
	 * to cast.
	 */
	public static Vector states = new Vector();

	public static int systemCPUGrade = 0;

	private int cpu = 0;

	/**
	 * Amount subtracted from cpu each second; useCPU raises it, and run lowers it by 10 per second
	 * down to a floor of 100.
	 */
	private int degree = 100; // cpu 순간 점유율 확률

	private long pre_total_memory = 0;

	private long cur_total_memory = 0;

	public String productCode = "";

	public String separator = "";

	public String writePath = "";

	public int developerCPUGrade = 0;

	public long logUpdateCycle = 60; // 60초 이다.

	public String realStateFilePath = null;

	public String stateLogFilePath = null;

	public long cpuSum = 0;

	public long totalSum = 0;
	

	/**
	 * In kilobytes; getMaxMemory multiplies it by 1024 to give a fallback of 134217728 bytes.
	 */
	public static long DEFAULT_MAX_MEMORY = 128 * 1024;
	
	

	/**
	 * Runs the benchmark at maximum thread priority, then restores the previous priority. This
	 * blocks class loading for about two seconds: a one-second sleep followed by one second of
	 * work.
	 */
	static
	{
		System.out.println("[Lordara - INISAFE SM]");
		System.out
				.println("-----------------------------------------------------------------");
		System.out
				.println("시스템 자원의 정확한 모니터링을 위해 시스템 성능을 테스트 합니다.");
		System.out
				.println("테스트 시간은 1초이며 1초동안 CPU 점유율이 100%가 될 수 있습니다.");

		Thread curThread = Thread.currentThread();
		int curPriority = curThread.getPriority();
		curThread.setPriority(Thread.MAX_PRIORITY);
		System.out.println("테스트가 시작 되었습니다....");
		systemCPUGrade();

		curThread.setPriority(curPriority);
		System.out.println("테스트가 정상적으로 수행되었습니다.");
		System.out
				.println("-----------------------------------------------------------------");
		System.out.println("CPU 성능 : " + systemCPUGrade + " 점");

	}

	/**
	 * Grade is the number of modPow calls finished in one wall-clock second; a faster machine
	 * gives a larger count.
	 */
	public static void systemCPUGrade()
	{
		BigInteger e = new BigInteger("65537");
		BigInteger n = new BigInteger(
				"18973408971038947918579016405461782346812738947190875689016873467813641987023495690275981734061280364816348164856813490173904719037907690123479173894719037418973489078913750917389047190837406586137417346723127427");
		BigInteger m = new BigInteger("12897389758907390847190837418973940871903749071893");

		try
		{
			Thread.sleep(1000);
		}catch(Exception ex)
		{}

		int cnt = 0;
		long t = System.currentTimeMillis();
		do
		{
			m.modPow(e, n);
			cnt++;
		}
		while (t + 1000 >= System.currentTimeMillis());
		systemCPUGrade = cnt;
	}

	public static int getCPUGrade()
	{
		return systemCPUGrade;
	}

	public static SMMonitor open(String productCode, String separator, int developerCPUGrade) throws Exception
	{
		// The output directory must come from this system property; a missing or empty value
		// throws.
		String path=System.getProperty("SM_MONITOR_INFO_PATH");
		if(path==null ||path.equals("")) {
			throw new Exception("Not Exists SM_MONITOR_INFO_PATH in Java System Properties.");
		}
		return open(productCode, separator, developerCPUGrade,path);
	}

	/**
	 * Returns null for null or empty identifiers. If a monitor with the same pair already exists,
	 * it is reused with the new grade and path, so no second thread is started.
	 */
	public static SMMonitor open(String productCode, String separator,
			int developerCPUGrade, String writePath)
	{
		if (productCode == null || separator == null) return null;
		if (productCode.equals("") || separator.equals("")) return null;

		SMMonitor s;

		int i = -1;
		for (i = states.size() - 1; i >= 0; i--)
		{
			try
			{
				s = (SMMonitor) states.elementAt(i);
				if (!s.productCode.equals(productCode)) continue;
				if (!s.separator.equals(separator)) continue;
				s.developerCPUGrade = developerCPUGrade;
				s.writePath = writePath;
				pathUpdate(s);	// 변경된 경로로 상태 파일 경로 갱신
				return s;
			}
			catch (Exception e)
			{
				// An entry that is not an SMMonitor is removed. Walking the list backwards keeps
				// the indices still to be visited valid.
				states.removeElementAt(i);
			}
		}

		s = new SMMonitor();
		s.productCode = productCode;
		s.separator = separator;
		s.writePath = writePath;
		s.developerCPUGrade = developerCPUGrade;

		pathUpdate(s);
		states.addElement(s);
		s.start();
		return s;
	}

	/**
	 * For example, writePath "/tmp", product "P" and separator "A" give "/tmp/P_A.rst" and
	 * "/tmp/P_A.stt". An empty path nulls both file paths.
	 */
	public static void pathUpdate(SMMonitor s)
	{
		if (s.writePath == null || s.writePath.equals("")) {
			s.realStateFilePath = null;
			s.stateLogFilePath = null;
		}else {
			s.realStateFilePath = s.writePath + "/" + s.productCode + "_"
					+ s.separator + ".rst";
			s.stateLogFilePath = s.writePath + "/" + s.productCode + "_"
					+ s.separator + ".stt";
		}
	}

	public void run() {
		try {
			int cnt = 0;

			while (true) {
				
					// Decay trace with degree 100: cpu 250 becomes 150, then 50, then 0 after
					// clamping -50. Degree resets to 100 once cpu reaches zero.
					if (cpu > 0) cpu -= degree;
					if (cpu < 0) cpu = 0;
					if (cpu == 0) degree = 100;
					
					if (degree > 100) degree -= 10;
					if(degree<=100) degree=100;
					
					writeRealState();
					sleep(1000);
		
					cnt++;
					if (cnt >= logUpdateCycle) {
						// Turns the sums into per-second averages before they are written, then
						// clears them for the next cycle.
						cpuSum /= logUpdateCycle;
						totalSum /= logUpdateCycle;
						writeStateStatistic();
						cpuSum = 0;
						totalSum = 0;
						cnt = 0;
						System.gc();
					}
				
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For example, developer grade 2000, system grade 1000 and time 30 scale to 60. cpu then rises
	 * by 60 and degree by 30, so load that is added faster decays faster.
	 */
	public void useCPU(int time)
	{
		if (systemCPUGrade == 0)
		{
			System.err.println("[INISAFE SM Adaptor "+ new Timestamp(System.currentTimeMillis()).toString() + "] 시스템 CPU 성능 정보가 없습니다.");
			return;
		}
		if (developerCPUGrade == 0)
		{
			System.err.println("[INISAFE SM Adaptor "+ new Timestamp(System.currentTimeMillis()).toString() + "] 개발시 사용된 CPU 성능 정보가 없습니다.");
			return;
		}
		// scale the developer-measured time to this system's CPU grade
		time = developerCPUGrade * time / systemCPUGrade;
		cpu += time;
		// cpu is capped at 10000, and degree is left unchanged when the cap is hit.
		if (cpu > 10000)
		{
			cpu = 10000;
		}
		else
		{
			degree += time / 2;
		}

		
	}

	public long getMaxMemory(Runtime r)
	{
		Method getMaxMemory=null;
		try
		{
			// Looks up Runtime.maxMemory by reflection and returns its value in bytes; if the
			// lookup or call fails, the fixed fallback is returned instead.
			getMaxMemory = r.getClass().getMethod("maxMemory", null);
			Long maxMemory = (Long) getMaxMemory.invoke(r, null);
			return maxMemory.longValue() ;
			
		}catch(Exception e)
		{}
		return DEFAULT_MAX_MEMORY * 1024;

	}

	public void writeRealState()
	{
		Runtime r = Runtime.getRuntime();
		try
		{
			// Rewrites the file every second with three lines: cpu, max memory in KB and current
			// total memory in KB.
			PrintWriter fo = new PrintWriter(new FileWriter(realStateFilePath));
			fo.println(cpu);
			fo.println(getMaxMemory(r) / 1024);
			fo.println(r.totalMemory() / 1024);
			fo.flush();

			// The sums grow only after the file has opened, so a tick whose write fails adds
			// nothing to the averages.
			cpuSum += cpu;
			totalSum += r.totalMemory();

			fo.close();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void writeStateStatistic()
	{
		try
		{
			
			// Retries the path derivation once; with no write path set the statistics line is
			// skipped.
			if(stateLogFilePath==null || stateLogFilePath.equals("") ) {
				pathUpdate(this);
				if(stateLogFilePath==null || stateLogFilePath.equals("") ) {
					return;
				}
			}
			
			
			java.sql.Timestamp d = new java.sql.Timestamp(System.currentTimeMillis());
			StringBuffer b = new StringBuffer();
			Runtime r = Runtime.getRuntime();
			b.append('[');
			String time = d.toString();
			// Timestamp text is "yyyy-mm-dd hh:mm:ss.fffffffff", so cutting at the dot keeps whole
			// seconds.
			b.append(time.substring(0, time.indexOf(".")));
			b.append(']');
			b.append(' ');
			b.append("cpu:");
			// The averaged cpu is divided by 100, so an average of 250 prints as "cpu:2.5".
			b.append((double) cpuSum / 100);
			b.append(", MaxMemory:");
			b.append(getMaxMemory(r) / 1024);
			b.append(", TotalMemory:");
			b.append(totalSum / 1024);
			b.append(System.getProperty("line.separator"));
			String msg = b.toString();

			// Opened in append mode, so one line per cycle builds up in the file.
			FileOutputStream fo = new FileOutputStream(stateLogFilePath, true);
			fo.write(msg.getBytes());
			fo.close();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
}
