package com.lordara.shttp.server.resource;

import java.net.Socket;

/**
 * 외부 서버에 대한 Connection을 관리하기 위한 클래스이다.
 */
public class ConnectionInfo extends Thread {
		
    /**
     * 연결 시도 대상 서버에 대한 소켓 객체
     */
	private Socket socket = null;
	/**
	 * 소켓 생성 및 연결 시간
	 */
	private long   creationTime = -1;
    /**
     * 연결 시도 요청시간
     */
	private long   trialTime = 0;
    /**
     * 연결 시도 대상 서버에 대한 IP주소
     */
	private String ipAddr = null;
    /**
     * 연결 시도 대상 서버에 대한 포트 
     */
	private int    port = 0;
	
	/**
	 * 연결 시도 대상 서버에 대한 생성자
	 */
	public ConnectionInfo(String ipAddr, int port) {
		this.ipAddr = ipAddr;
		this.port   = port;
	}
	
	/**
	 * 연결 시도 시간을 기록하고 쓰레드를 시작하여 연결을 시도한다.
	 */
	public void init() {
		// trialTime is recorded before start(), so it is already set when the connection attempt
		// runs.
		trialTime = System.currentTimeMillis();
		start();
	}
	
	/**
	 * 실질적인 소켓 객체 생성 및 연결 시도 메소드이다.
	 * 연결에 실패하면 연결 정보를 초기화한다.
	 */
	public void run() {
		try {
			socket = new Socket(ipAddr, port);
			// Linger on with a zero timeout makes close() reset the connection at once, dropping
			// unsent data.
			socket.setSoLinger(true, 0);
			// Only a successful connect replaces the -1 marker with a real time; until then
			// isReady() returns true.
			creationTime = System.currentTimeMillis();
		} catch( Exception e ) {
			// After a failure creationTime is 0, so isReady() and isValid() both return false and
			// getHostInfo() returns "null:0".
			socket       = null;
			creationTime = 0;
			ipAddr       = null;
			port         = 0;
		}
	}
	
	/**
	 * 실제 연결된 Socket 객체를 반환하는 메소드이다.
	 * @return Connection이 유지되고 있는 Socket 객체
	 */
	public Socket getSocket() {
		if ( socket == null ) return null;
		//소켓 사용 가능 시간을 체크한다. 만약 소켓 사용 가능
		//시간이 지난 경우라면 소켓을 파기 후 null 값을 반환한다.
		if ( isValid() ) {
			// The caller now owns the socket. Fields are cleared so a second call returns null and
			// destory() cannot close it.
			Socket retSocket = socket;
			socket       = null;
			creationTime = 0;
			ipAddr       = null;
			port         = 0;
			
		    return retSocket;
		} else {// 사용 시간 초과에 의해 파기한다.
			destory();
			return null;
		}
	}


	/**
	 * 수신 서버로 연결을 시도한 시간을 반환한다.
	 * @return 연결 시도한 시간
	 */
	public long getTrialTime() {
		return trialTime;
	}
	
	
	
	/**
	 * 소켓 생성 및 연결 시간을 반환한다.
	 * @return 소켓 생성 및 연결 시간
	 */
	public long getCreationTime() {
		return creationTime;
	}	

	/**
	 * 생성을 준비하고 있는 객체인가에 대한 체크 값을 반환한다.
	 * @return 사용을 준비하고 있는 객체이면 true, 아닌 경우 false
	 */
	public boolean isReady() {
		if ( creationTime < 0 ) return true;
		else                      return false;
	}
		
	/**
	 * 현재 사용 가능한 커넥션 객체인가를 구분해 주는 메소드이다.
	 * @return Connection을 사용할 수 없는 경우 false, 사용 가능한 경우 true
	 */
	public boolean isValid() {
		// This rejects both -1 (still connecting) and 0 (failed, handed out or destroyed).
		if ( creationTime <= 0 ) return false;
		if ( getValidTime() > 0 ) return true;
		return false;
	}
	
	/**
	 * 현재 커넥션 객체의 유효 기간을 반환하는 메소드이다.
	 * @return 남은 유효 기간
	 */
	public long getValidTime() {
		// Remaining lifetime in ms. For example, with an alive time of 30 s, created at 1,000,000
		// and now 1,010,000, the result is 20,000. It is clamped to 0 once expired.
		long t = ( creationTime + SocketManager.getSocketAliveTime() * 1000 ) - System.currentTimeMillis();
		if ( t < 0 ) return 0;
		return t;
	}

	/**
	 * 생성된 커넥션 객체를 파기시켜주는 메소드이다.
	 */
	public void destory() {
		try { 
			if ( socket != null ) socket.close(); 
		} catch ( Exception ex ) { }
		socket       = null;
		creationTime = 0;
		ipAddr       = null;
		port         = 0;
	}

	/**
	 * 연결 대상 서버에 대한 정보를 반환한다.
	 * @return ip와 port정보가 합쳐져 있는 문자열
	 */
	public String getHostInfo() {
		return ipAddr + ":"+port;
	}

	/**
	 * IP Address를 반환한다.
	 * @return 서버에 대한 IP 주소
	 */
	public String getIPAddr() {
		return ipAddr;
	}

	/**
	 * 포트 정보를 반환한다.
	 * @return 서버에 대한 포트 숫자
	 */
	public int getPort() {
		return port;
	}
}
