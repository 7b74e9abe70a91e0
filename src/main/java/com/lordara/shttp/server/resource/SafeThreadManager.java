package com.lordara.shttp.server.resource;

import com.lordara.shttp.server.Logger;
import com.lordara.shttp.server.SHTTPServer;

import java.net.InetAddress;
import java.sql.Timestamp;
import java.util.Vector;

/**
 * 보안 쓰레드 리스트 정보를 메모리에서 관리하기 위한 SafeThreadManager 클래스이다.
 * 이 클래스에 등록된 SafeThread 쓰레드가 실행 중인지를 모니터링 가능하도록 정보를 제공한다.
 * SafeThread 쓰레드를 이 클래스에 등록해 놓으면 남아있는 Thread의 갯수 및 해당 쓰레드의 
 * 수행 시작 시간을 알 수 있다. 관리 쓰레드는 1.5초마다 쓰레드 리스트에 등록된 SafeThread 쓰레드 중에서 
 * 실행 종료 된 쓰레드는 쓰레드 리스트에서 제거하여 아직 해당 쓰레드 작업 수행이 끝나지 않은 쓰레드만 
 * 쓰레드 리스트에 남겨 놓는다.
 */
public class SafeThreadManager extends SafeThread {

	/**
	 * 현재 실행 중인 보안 쓰레드를 담기 위한 벡터 변수
	 */
	private static Vector threadList = new Vector();
	
	/**
	 * 보안 쓰레드 관리를 위한 쓰레드 
	 */
	private static SafeThreadManager tm = null;

	/**
	 * Thread를 stop 시키기 위한 stop flag
	 */
	protected boolean stop = false;

	/**
	 * Thread List에 관리할 SafeThread를 삽입하는 메소드로 다른 객체에서 생성한 SafeThread 객체를 넘겨서
	 * 쓰레드 리스트에서 관리될 수 있도록 한다.
	 * @param t 쓰레드 리스트에 등록할 SafeThread 클래스
	 */
	public static void addThread( SafeThread t ){
		// Vector.add is synchronized, and the same thread may be added more than once.
		threadList.add( t );
	}
	
	/**
	 * 관리되고 있는 모든 Thread의 수행을 멈춘다.
	 */
	public static void allStop(){
		Thread t=null;
		// Every listed thread is stopped and the list is emptied, whether or not the manager
		// thread is running.
		for(int i=0; i<threadList.size(); i++){
			t=(Thread) threadList.elementAt(i);
			if( t!=null )
			{ try{
				t.stop();
			}catch(Exception ex){}}
		}
		threadList.clear();
	}	

	/**
	 * 쓰레드 리스트를 1.5초 마다 정리하면서 수행이 종료된 SafeThread 객체를 쓰레드 리스트에서 제거한다.
	 */
	public void run(){
		while( stop == false ){		
			synchronized( threadList ) {
				//수행 종료된 쓰레드를 쓰레드 리스트에서 제거한다.
				int size = threadList.size();
				
				//삭제 시 인덱스가 1줄어들기 때문에 해당하는 객체를 지우기 위해서는
				//반대 순으로 처리하게끔 한다.
				for(int i = size-1; i >= 0; i--){
					Thread t = (Thread)threadList.elementAt(i);
					// Null entries are never removed; only threads that have finished are dropped.
					if ( t != null && t.isAlive() == false ) {
						threadList.removeElementAt( i );
					}
				}
			}
			
			// The 1.5 s sleep also bounds how long a stop request takes to be noticed.
			try{ 
				//1.5초 단위로 수행 체크하기 위해서 sleep을 넣는다.
				sleep(1500);
			} catch( Exception ex ) { }
		}
	}
	
	/**
	 * 보안 쓰레드 정보를 모니터링할 수 있는 관리 쓰레드를 생성한 쓰레드 수행을 
	 * API 방식으로 시작할 수 있도록 제공한다.
	 */
	public static void startManager() {
		if ( tm != null && tm.stop == false ) {
			try {
				tm.stop = true;
				
				// Waits one full sweep interval so the old manager can see its flag and leave its
				// loop before it is replaced.
				Thread.sleep( 1500 );
				tm.destroy();
				tm = null;
			} catch ( Exception ex ) { }
		}
		// A new manager is always created, even if shutting down the old one threw.
		tm      = new SafeThreadManager();
		tm.setName("Safe Thread Manager");

		tm.stop = false;
		
		tm.start();
		
		Logger.info( "", "", "property", "S-HTTP Server 보안 쓰레드 메니저가 시작되었습니다." );
	}
	
	/**
	 * 보안 쓰레드 관리 쓰레드의 수행을 종료한다.
	 */
	public static void stopManager() {
		if ( tm != null ) {
			// This only signals the thread. It exits after its current sleep, up to 1.5 s later,
			// and threadList is kept.
			tm.stop = true;
		}
		
		tm = null;
		
		Logger.info( "", "", "property", "S-HTTP Server 보안 쓰레드 메니저가 종료되었습니다." );
	}
	
	/**
	 * 현재 생성된 보안 쓰레드의 리스트와 상태를 HTML 형태로 생성해서 문자열 형태로 보여주는 메소드
	 * @return Safe Thread List를 보여주기 위한 HTML 문서 문자열
	 */
	public static String getSafeThreadListHTML() {
	    int tcnt = 0;

	    try {
    		StringBuffer strOut = new StringBuffer();

    		strOut.append( "<html>\r\n" );
    		// The page reloads itself every 3 seconds.
    		strOut.append( "<head><title>S-HTTP Safe Thread List</title><meta http-equiv=Refresh content=3><meta http-equiv=\"content-type\" content=\"text/html; charset=euc-kr\"></head>\r\n" );
    		strOut.append( "<body style='font-family:돋움;'>\r\n" );
    		strOut.append( "SHTTP Server Version : " + SHTTPServer.getVersion() + "<br>\r\n" );
    		try {
    			strOut.append( "서버 IP 주소 : " + InetAddress.getLocalHost().getHostAddress().toString() + "<br>\r\n" );
    		} catch(Exception ex) {
    		}
    		// This is counted outside the lock, so the count can differ from the number of rows
    		// listed below.
    		tcnt = threadList.size();
    		strOut.append( "JVM Version : " + SHTTPServer.JVMVersionInfo + "<br>\r\n" );
    		strOut.append( "Java WAS 정보 : " + SHTTPServer.JavaWASInfo + "<br>\r\n" );
    		strOut.append( "Servlet Version : " + SHTTPServer.ServletVersionInfo + "<br>\r\n" );
    		strOut.append( "Thread 수 : " + tcnt + "<br>\r\n" );
    		strOut.append( "현재시간 : " + new Timestamp( System.currentTimeMillis() ).toString() + " <br><br>\r\n");
    		strOut.append( "<table border=1 cellpadding=0 cellspacing=1 style='border-collapse:collapse;font-size:9pt'>" );
    		strOut.append( "<tr height=25 bgcolor='#eeeeee'>\r\n" );
    		strOut.append( "\t<th width=80 align=center>No</th>\r\n" );
    		strOut.append( "\t<th width=160 align=center>Name</th>\r\n" );
    		strOut.append( "\t<th width=160 align=center>Creation Time</th>\r\n" );
    	    strOut.append( " <th width=160 align=center>Start Time</th>\r\n" );
    	    strOut.append( " <th width=160 align=center>Status</th>\r\n" );
    	    strOut.append( "</tr>\r\n" );
    	    
			synchronized( threadList ) {
				for( int i = 0; i < threadList.size(); i++ ) {
					SafeThread tinfo=(SafeThread)threadList.elementAt(i);
					strOut.append( "<tr height=25>\r\n" );
					strOut.append( "\t<td width=80 align=center>" + (i+1) + "</td>\r\n" );
					strOut.append( "\t<td width=160 align=center style='color:blue'>" + tinfo.getName() + "</td>\r\n" );
					strOut.append( "\t<td width=160 align=center>" + new Timestamp(tinfo.getCreationTime()).toString() + "</td>\r\n" );
					strOut.append( "\t<td width=160 align=center>" + new Timestamp(tinfo.getStartTime()).toString() + "</td>\r\n" );
					// A finished thread stays listed until the next sweep, so it can show as
					// interrupted or unkwoun.
					if ( tinfo.isAlive() == true ) {
						strOut.append( "\t<td width=160 align=center style='color:blue'>alive</td>\r\n" );
					} else if ( tinfo.isInterrupted() == true ) {
						strOut.append( "\t<td width=160 align=center style='color:red'>interrupted</td>\r\n" );
					} else {
						strOut.append( "\t<td width=160 align=center>unkwoun</td>\r\n" );
					}
					strOut.append( "</tr>\r\n" );
				}
			}
			strOut.append( "</table>\r\n</body>\r\n</html>" );
			
			return strOut.toString();
		} catch( Exception ex ) {
		}

		// On any error only a refresh tag is returned, so the browser retries after 3 seconds.
		return "<meta http-equiv=Refresh content=3>";
	}	
}
