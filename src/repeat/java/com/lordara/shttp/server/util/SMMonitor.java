package com.lordara.shttp.server.util;

import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Vector;

/**
 * 시스템 자원의 정확한 모니터링을 위해 시스템 성능을 테스트하고 현재상태를 기록한다.
 * 
 * 
 */
public class SMMonitor extends Thread {

	/**
	 * SM Monitor들을 담아두는 Vector.
	 */
	public static Vector states = new Vector();

	/**
	 * 시스템의 CPU 성능 정보
	 */
	public static int systemCPUGrade = 0;

	/**
	 * 현재 CPU 사용량 수치
	 */
	private int cpu = 0;

	/**
	 * CPU 감소정도
	 */
	private int degree = 100;

	/**
	 * 이전/현재 전체 메모리 (사용되지 않음)
	 */
	private long pre_total_memory = 0;
	private long cur_total_memory = 0;

	/**
	 * 프로덕트 코드
	 */
	public String productCode = "";

	/**
	 * 분리코드
	 */
	public String separator = "";

	/**
	 * 모니터링 상태 파일의 경로
	 */
	public String writePath = "";

	/**
	 * 개발자 시스템의 CPU 성능 정보
	 */
	public int developerCPUGrade = 0;

	/**
	 * 쓰기 주기 (초)
	 */
	public long logUpdateCycle = 60;

	/**
	 * 상태 기록 파일
	 */
	public String realStateFilePath = null;
	public String stateLogFilePath = null;
	public long cpuSum = 0;
	public long totalSum = 0;

	/**
	 * VM의 최대 메모리 Default 값 (KB)
	 */
	public static long DEFAULT_MAX_MEMORY = 128 * 1024; // 128M

	/**
	 * 시스템의 성능을 평가하여 시스템과 개발자 시스템의 성능 차이를 파악한다.
	 */
	static {

		// This runs once when the class loads, at maximum thread priority. The first use of the
		// class therefore blocks for about two seconds: one second of sleep, then about one second
		// of work. The caller's priority is restored afterwards.
		System.out.println("[Lordara - INISAFE SM]");

		System.out
				.println("-----------------------------------------------------------------");
		System.out
				.println("시스템 자원의 정확한 모니터링을 위해 시스템 성능을 테스트 합니다.");
		System.out.println("테스트 시간은 1초이며 1초동안 CPU 점유율이 100%가 될 수 있습니다.");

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
	 * 1초 동안 수행한 modPow 연산 횟수로 시스템의 CPU 성능 정보 측정
	 * 
	 */
	static public void systemCPUGrade() {
		// Fixed operands give every machine identical work, so grades can be compared between
		// machines.
		BigInteger e = new BigInteger("65537");
		BigInteger n = new BigInteger(
				"18973408971038947918579016405461782346812738947190875689016873467813641987023495690275981734061280364816348164856813490173904719037907690123479173894719037418973489078913750917389047190837406586137417346723127427");
		BigInteger m = new BigInteger("12897389758907390847190837418973940871903749071893");

		try {
			Thread.sleep(1000);
		} catch (Exception e1) {
		}

		int cnt = 0;
		long t = System.currentTimeMillis();
		// The loop runs at least once and stops only after more than 1000 ms. The grade is the
		// number of modPow calls in just over a second, so a faster machine scores higher. Calling
		// this again repeats the wait and overwrites the grade.
		do {
			m.modPow(e, n);
			cnt++;
		} while (t + 1000L >= System.currentTimeMillis());
		systemCPUGrade = cnt;
	}

	/**
	 * 현재 시스템의 CPU성능을 가져온다.
	 * 
	 * @return CPU Grade
	 */
	public static int getCPUGrade() {
		return systemCPUGrade;
	}

	/**
	 * 시스템 프로퍼티 SM_MONITOR_INFO_PATH에 설정된 Path를 사용하여 모니터 객체를 연다.
	 * 
	 * @param productCode
	 * @param separator
	 * @param developerCPUGrade
	 *            개발자 정의 PC의 CPU 성능
	 * @return
	 * @throws Exception
	 */
	public static SMMonitor open(String productCode, String separator,
			int developerCPUGrade) throws Exception {
		String path = null;
		path = System.getProperty("SM_MONITOR_INFO_PATH");
		// 설정된 Path가 없으면 에러처리.
		if (path == null || path.equals(""))
			throw new Exception("Not Exists SM_MONITOR_INFO_PATH in Java System Properties.");
		// 설정된 Path를 사용하여 모니터 객체를 연다.
		return open(productCode, separator, developerCPUGrade, path);
	}

	/**
	 * 지정한 Path를 사용하여 모니터 객체를 연다.
	 * 
	 * @param productCode
	 * @param separator
	 * @param developerCPUGrade
	 *            개발자 정의 CPU 성능
	 * @param writePath
	 * @return
	 */
	public static SMMonitor open(String productCode, String separator,
			int developerCPUGrade, String writePath) {
		// 파라미터가 정상 적이지 않을 경우 NULL 처리.
		if ((productCode == null) || (separator == null))
			return null;
		// 파라미터가 정상 적이지 않을 경우 NULL 처리.
		if (productCode.equals("") || separator.equals(""))
			return null;

		SMMonitor s = null;
		int i = -1;

		// 현재 열린 모니터를 확인.
		for (i = states.size() - 1; i >= 0; i--) {
			// The scan runs from the end, so removing entry i does not shift entries not yet
			// checked. An entry that throws, for example one that is not an SMMonitor, is dropped.
			try {
				s = ((SMMonitor) states.elementAt(i));
				// 열린 모니터 중 같은 product code 와 separator가 있는 경우.
				if (s.productCode.equals(productCode)
						&& s.separator.equals(separator)) {
					// 개발자 cpu 성능과 설정된 path 변경 후 모니터 객체 반환
					s.developerCPUGrade = developerCPUGrade;
					// Reopening reuses the running thread. Only the grade and the file paths
					// change.
					s.writePath = writePath;
					pathUpdate(s);
					return s;
				}
			} catch (Exception e) {
				states.removeElementAt(i);
			}
		}

		// 새로운 모니터를 생성.
		s = new SMMonitor();
		s.productCode = productCode;
		s.separator = separator;
		s.writePath = writePath;
		s.developerCPUGrade = developerCPUGrade;
		pathUpdate(s);

		states.addElement(s);
		// The thread starts only after its fields and paths are set.
		s.start();
		return s;
	}

	/**
	 * 입력된 path와 productcode, separator를 이용하여 서버 상태 파일경로를 업데이트 한다.
	 * 
	 * @param s
	 */
	public static void pathUpdate(SMMonitor s) {
		// 기록할 파일 경로를 갱신한다.
		if (s.writePath == null || s.writePath.equals("")) {
			// A null or empty writePath clears both paths.
			s.realStateFilePath = null;
			s.stateLogFilePath = null;
		} else {
			// 제품 코드와 분리코드를 _ 로 연결한다.
			s.realStateFilePath = new StringBuffer(s.writePath).append("/").append(s.productCode).append("_").append(s.separator).append(".rst").toString();
			s.stateLogFilePath = new StringBuffer(s.writePath).append("/").append(s.productCode).append("_").append(s.separator).append(".stt").toString();
		}
	}

	/**
	 * 사용 가능한 CPU를 측정하고 기록한다.
	 * <ul>
	 * <li> 현재 프로세스가 사용한 CPU 수치를 매초 감소시킨다.
	 * <li> 실시간 상태 기록 파일(*.rst)에 현재의 값을 기록한다.
	 * <li> logUpdateCycle 초마다 평균 값을 통계 로그 파일(*.stt)에 기록한다.
	 * </ul>
	 */
	public void run() {

		int cnt = 0;
		try {
			while (true) {
				// Order matters: cpu falls by degree first, then degree is adjusted. Suppose
				// useCPU leaves cpu 500 and degree 350. The next tick gives cpu 150 and degree
				// 340, and the one after gives cpu 0 and degree reset to 100. Degree never stays
				// below 100.
				if (cpu > 0)
					cpu -= degree;
				if (cpu < 0)
					cpu = 0;
				if (cpu == 0)
					degree = 100;
				if (degree > 100)
					degree -= 10;
				if (degree <= 100)
					degree = 100;

				writeRealState();
				// One tick per second. An interrupt leaves the loop through the catch and ends the
				// thread.
				sleep(1000);

				cnt++;

				// 특정 시간동안의 데이터를 종합하여 기록한다.
				if (cnt >= logUpdateCycle) {
					// 누적된 값을 주기로 나누어 평균을 구한다.
					cpuSum /= logUpdateCycle;
					// This is integer division. With logUpdateCycle 60, a cpu sum of 75000
					// averages to 1250, which is written as 12.5.
					totalSum /= logUpdateCycle;

					writeStateStatistic();

					// 총합과 Count 초기화
					cpuSum = 0;
					totalSum = 0;
					cnt = 0;

					// 주기마다 GC 한번 실행.
					System.gc();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * CPU 사용 정보 갱신 부분.
	 * 
	 * @param time
	 */
	public void useCPU(int time) {
		int tcpu = 0;

		// If either grade is missing, nothing is charged and only a warning is printed.
		if (systemCPUGrade == 0) {
			System.err.println(new StringBuffer("[INISAFE SM Adaptor ")
					.append(new java.sql.Timestamp(System.currentTimeMillis()).toString())
					.append("] 시스템 CPU 성능 정보가 없습니다.").toString());
			return;
		}

		if (developerCPUGrade == 0) {
			System.err.println(new StringBuffer("[INISAFE SM Adaptor ")
					.append(new java.sql.Timestamp(System.currentTimeMillis()).toString())
					.append("] 개발시 사용된 CPU 성능 정보가 없습니다.").toString());
			return;
		}

		// 설정된 값에 따라 CPU수치를 재작성한다.
		tcpu = developerCPUGrade * time / systemCPUGrade;

		// The charge scales by developerCPUGrade / systemCPUGrade, multiplying first in int
		// arithmetic. Grades 200 and 400 with time 1000 give 500.
		cpu += tcpu;
		// cpu is capped at 10000, which the statistics show as 100.0. A charge that hits the cap
		// does not raise degree.
		if (cpu > 10000) {
			cpu = 10000;
		} else {
			degree += tcpu / 2;
		}
	}

	/**
	 * Runtime의 maxMemory 메소드를 실행할 수 없을 경우에 디폴트값을 리턴한다.
	 * 
	 * @param r
	 * @return
	 */
	public long getMaxMemory(Runtime r) {
		Method getMaxMemory = null;

		try {
			// maxMemory is looked up by reflection. If that fails, the fallback is
			// DEFAULT_MAX_MEMORY KB in bytes: 128 * 1024 * 1024 = 134217728.
			getMaxMemory = r.getClass().getMethod("maxMemory", null);
			Long maxMemory = (Long) getMaxMemory.invoke(r, null);
			return maxMemory.longValue();
		} catch (Exception e) {
		}

		// default 값 리턴
		return DEFAULT_MAX_MEMORY * 1024;
	}

	/**
	 * 시스템 리소스의 상태를 실시간으로 기록한다.
	 */
	public void writeRealState() {
		Runtime r = Runtime.getRuntime();
		PrintWriter fo = null;

		int go = 1024;

		try {
			// The .rst file is overwritten each tick, not appended, with three lines: cpu, max
			// memory in KB, total memory in KB.
			fo = new PrintWriter(new FileWriter(this.realStateFilePath));
			fo.println(cpu);
			fo.println(getMaxMemory(r) / go);
			fo.println(r.totalMemory() / go);
			fo.flush();

			// 데이터를 축적한다.
			cpuSum += cpu;
			// The sums grow only when the file could be opened.
			totalSum += r.totalMemory();

			fo.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 실시간으로 측정된 값들을 통계하여 파일에 기록한다.
	 */
	public void writeStateStatistic() {

		try {
			// 기록할 파일 경로가 없는 경우.
			if (this.stateLogFilePath == null || this.stateLogFilePath.equals("")) {
				// 기록위치를 다시 읽어들여 생성한다.
				pathUpdate(this);
				// 그래도 지정된 위치가 없다면 로그를 기록하지 않는다.
				if (this.stateLogFilePath == null || this.stateLogFilePath.equals("") ) return;
			}

			Timestamp d = new Timestamp(System.currentTimeMillis());
			StringBuffer b = new StringBuffer();
			Runtime r = Runtime.getRuntime();

			int go = 1024;

			b.append('[');
			String time = d.toString();
			// Timestamp text has a fractional part after '.'. Cutting it leaves whole seconds.
			b.append(time.substring(0, time.indexOf(".")));
			b.append(']');
			b.append(' ');
			b.append("cpu:");
			b.append((double) cpuSum / 100d);
			b.append(", MaxMemory:");
			b.append(getMaxMemory(r) / go);
			b.append(", TotalMemory:");
			b.append(totalSum / go);
			b.append(System.getProperty("line.separator"));

			String msg = b.toString();

			// Appends one line per cycle, as bytes in the platform default charset.
			FileOutputStream fo = new FileOutputStream(this.stateLogFilePath, true);
			fo.write(msg.getBytes());
			fo.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
}
