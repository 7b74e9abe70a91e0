package com.lordara.shttp.server.resource;

import com.lordara.shttp.server.Logger;
import com.lordara.shttp.server.SHTTPServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.Timestamp;
import java.util.Vector;

public class SocketManager extends SafeThread {
	/**
	 * ipList, portList and pluginNameList are parallel: one index describes one registered host,
	 * so every add or remove must touch all three at the same index.
	 */
	private static Vector ipList = new Vector();
	private static Vector portList = new Vector();
	private static Vector pluginNameList = new Vector();
	private static Vector socketList = new Vector();
	public static int socketAliveTime = 20;
	public static int socketPoolSize = 5;

	private static SocketManager sm = null;
	protected boolean stop = false;

	/**
	 * 소켓 풀에 존재하는 소켓의 유효 시간을 설정하는 메서드
	 * <br><br>단위 : 초
	 * <br><br>기본 값 : 20초
	 * @param sec 시간, 초 단위
	 */
	public static void setSocketAliveTime(int sec) {
		socketAliveTime = sec;
	}

	/**
	 * 소켓풀에 설정된 소켓 유효 시간 정보 리턴.
	 * @return 시간정보, 초 단위.
	 */
	public static int getSocketAliveTime() {
		return socketAliveTime;
	}

	/**
	 * 소켓 풀에 존재하는 각 적재 Host별 Socket 갯수를 설정하는 메서드
	 * <br><br>기본 값 : 5개
	 * @param size Socket 갯수 (1~)
	 */
	public static void setSocketPoolSize(int size) {
		socketPoolSize = size;
	}

	/**
	 * 소켓풀에 설정된 소켓 풀 사이즈 정보 리턴
	 * @return 소켓 풀 사이즈 정보
	 */
	public static int getSocketPoolSize() {
		return socketPoolSize;
	}

	/**
	 * 소켓을 생성하고, 가용 상태로 만들 대상 호스트 정보를 등록하는 메서드
	 * @param ip IP 정보
	 * @param port 포트 정보
	 * @param pluginName 이 IP, 포트 정보를 사용할 플러그인 이름
	 */
	public static void addHost( String ip, int port, String pluginName ) {
		// An ip and port pair is registered at most once; a second call for the same pair is
		// ignored and keeps the first plugin name.
		for( int i = 0; i < ipList.size(); i++ ) {
			if( ip.equals( ( String )ipList.elementAt( i ) ) ) {
				if( ( ( Integer )portList.elementAt( i ) ).intValue() == port ) {
					return;
				}
			}
		}

		ipList.addElement( ip );
		portList.addElement( new Integer( port ) );
		pluginNameList.addElement( pluginName );

		Logger.info( "", "", "socketpool", new StringBuffer("Socket Pool 추가 - " ).append( ip ).append( ":" ).append( port ).append(", plugin : " ).append( pluginName ).toString() );
	}

	/**
	 * 등록된 호스트 정보를 삭제하는 메서드
	 * @param pluginName 호스트 정보를 사용하는 플러그인 이름
	 */
	public static void removeHost( String pluginName ) {
		// Walks backwards so that removing an element does not shift the next one to be checked;
		// one plugin may own several hosts.
		for( int i = pluginNameList.size() - 1; i >= 0; i-- ) {
			if( pluginName.equals( ( String )pluginNameList.elementAt( i ) ) ) {
				String ip = ( String )ipList.elementAt( i );
				int port = ( ( Integer )portList.elementAt( i ) ).intValue();

				ipList.removeElementAt( i );
				portList.removeElementAt( i );
				pluginNameList.removeElementAt( i );

				Logger.info( "", "", "socketpool", new StringBuffer("Socket Pool 제거 - " ).append( ip ).append( ":" ).append( port ).append(", plugin : " ).append( pluginName ).toString() );
			}
		}
	}

	/**
	 * 등록된 호스트 정보를 삭제하는 메서드
	 * @param ip IP 정보
	 * @param port 포트 정보
	 */
	public static void removeHost( String ip, int port ) {
		// addHost keeps ip and port unique, so stopping at the first match removes the only entry.
		for( int i = 0; i < ipList.size(); i++ ) {
			if( ip.equals( ipList.elementAt( i ) ) ) {
				if( ( ( Integer )portList.elementAt( i ) ).intValue() == port ) {
					String pluginName = ( String )pluginNameList.elementAt( i );

					ipList.removeElementAt( i );
					portList.removeElementAt( i );
					pluginNameList.removeElementAt( i );

					Logger.info( "", "", "socketpool", new StringBuffer("Socket Pool 제거 - " ).append( ip ).append( ":" ).append( port ).append(", plugin : " ).append( pluginName ).toString() );
					return;
				}
			}
		}
	}

	/**
	 * 가용 가능한 Socket이 있으면 리턴하고, 없으면 새로 생성하여 리턴 하는 메서드
	 * @param ip IP 정보
	 * @param port 포트 정보
	 * @return 가용 가능한 Socket 객체
	 * @exception IOException 생성 시 에러가 발생한 경우
	 */
	public static Socket getSocket( String ip, int port ) throws IOException {
		synchronized( socketList ) {
			try {
				int size = socketList.size();
				Logger.info("","","socketpool", new StringBuffer("현재 소켓 풀 객체 수 : ").append(size).toString() );

				// The bound is read once, before any removal; any exception during the search ends
				// it and falls through to opening a new socket.
				for( int i = 0; i < size; i++ ) {
					ConnectionInfo cnt = ( ConnectionInfo )socketList.elementAt( i );

					//소켓 유효성 검사
					if( cnt.getIPAddr().equals( ip ) && cnt.getPort() == port ) {
						//가용 가능여부 확인
						if( cnt.isValid() ) {
							// The entry leaves the pool before its socket is returned, so no two
							// callers receive the same socket.
							socketList.removeElementAt( i );
							Socket sck = cnt.getSocket();
							if( sck != null ) {
								Logger.info("","","socketpool", "소켓 풀에서 소켓 얻기 성공!!");
								//소켓을 얻었으면 종료(바로 리턴)
                        		return sck;
							}
						}
					}
				}
			}catch( Exception e ) {
				//소켓 객체 가져올 때 인덱스 에러 발생하면 그냥 무 파업
			}

            //소켓 정보가 없으면 새로 생성하여 리턴
			Logger.info("","","socketpool", "새로운 소켓으로 생성함." );
			Socket s = new Socket( ip, port );
			// Disables linger, so close returns at once instead of waiting for unsent data.
			s.setSoLinger( false, 0 );

			return s;
		}
	}

	/**
	 * 소켓 풀을 시작하는 메서드
	 */
	public static void startPool() {
		//이미 소켓 풀이 시작되어 있는 경우 중지
		if( sm != null && !sm.stop ) {
			try {
				sm.stop = true;
				//현재 일 마치기 기달
				Thread.sleep( 1500 );
				sm.destroy();
				sm = null;
			}catch( Exception e ) {

			}
		}

		sm = new SocketManager();
		sm.setName( "Socket Manager" );
		sm.stop = false;

		sm.start();
		Logger.info("","","property", "S-HTTP Server 소켓 풀이 시작되었습니다.");
	}

	/**
	 * 소켓 풀을 중지하는 메서드
	 */
	public static void stopPool() {
		// The loop ends only after its current cycle and sleep finish; this does not wait for it.
		if( sm != null ) {
			sm.stop = true;
		}

		sm = null;
		Logger.info("","","property", "S-HTTP Server 소켓 풀이 종료되었습니다.");
	}

	/**
	 * 새로 연결 가능한 소켓 객체 수
	 * @return 가용 소켓 수
	 */
	public static int getSocketCount() {
		// Counts every entry, including those still initializing or expired but not yet purged.
		return socketList.size();
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		while( !stop ) {
			// Lock order is ipList, then socketList.
			synchronized( ipList ) {
				int size = ipList.size();
				int[] cnt = new int[size];

				for( int i = 0; i < cnt.length; i++ ) {
					String ip = ( String )ipList.elementAt( i );
					int port = ( ( Integer )portList.elementAt( i ) ).intValue();

					//적재할 host에 mapping되어있는 소켓의 갯수 확인
					synchronized( socketList ) {
						int s_cnt = socketList.size();

						// Iterates from the end because entries may be removed inside the loop.
						for( int j = s_cnt - 1; j >= 0 ; j-- ) {
							ConnectionInfo cinfo = ( ConnectionInfo )socketList.elementAt( j );

							//ready 상태가 아니면서 유효한 소켓이 아닌 경우 소켓 삭제
							if( !cinfo.isReady() && !cinfo.isValid() ) {
								cinfo.destory();
								socketList.removeElementAt( j );
								continue;
							}

							//ip, port가 일치하는지 확인
							if( cinfo.getIPAddr().equals( ip ) && cinfo.getPort() == port ) {
								cnt[i]++;
							}
						}
					}
				}

				//풀 사이즈 만큼 소켓 생성
				for( int i = 0; i < cnt.length; i++ ) {
					String ip = ( String )ipList.elementAt( i );
					int port = ( ( Integer )portList.elementAt( i ) ).intValue();

					// Tops each host up to socketPoolSize; with a size of 5 and 3 counted, 2 are
					// created, and when the count already meets the size, none are.
					for( int j = 0; j < socketPoolSize - cnt[i]; j++ ) {
						try {
							ConnectionInfo cinfo = new ConnectionInfo( ip, port );
							cinfo.init();

							socketList.addElement( cinfo );
						}catch( Exception e ) {

						}
					}
				}
			}

			try {
				// One maintenance cycle every 1.5 seconds.
				sleep( 1500 );
			}catch( Exception e ) {

			}
		}
	}

	/**
	 * 소켓 풀의 상태를 HTML 형식으로 리턴
	 * @return 소켓 풀 상태를 담은 문자열 HTML.
	 */
	public static String getSocketPoolListHTML() {
		int tcnt = 0;
		try {
			StringBuffer strOut = new StringBuffer();
			strOut.append( "<html>\r\n" );
			// The page reloads itself every 3 seconds.
			strOut.append( "<head><title>S-HTTP Socket Pool List</title><meta http-equiv=Refresh content=3><meta http-equiv=\"content-type\" content=\"text/html; charset=euc-kr\"></head>\r\n" );
			strOut.append( "<body style='font-family:돋움;'>\r\n" );
			strOut.append( new StringBuffer("SHTTP Server Version : " ).append( SHTTPServer.getVersion() ).append( "<br>\r\n" ).toString() );
			try {
				strOut.append( new StringBuffer("서버 IP 주소 : " ).append( InetAddress.getLocalHost().getHostAddress().toString() ).append( "<br>\r\n" ).toString() );
			}catch( Exception e ) {
			}
			strOut.append( new StringBuffer("JVM Version : " ).append( SHTTPServer.JVMVersionInfo ).append( "<br>\r\n" ).toString() );
			strOut.append( new StringBuffer("Java WAS 정보 : " ).append( SHTTPServer.JavaWASInfo ).append( "<br>\r\n" ).toString() );
			strOut.append( new StringBuffer("Servlet Version : " ).append( SHTTPServer.ServletVersionInfo ).append( "<br>\r\n" ).toString() );
			// When the pool is not running, sm is null and the catch below returns only the
			// refresh tag.
			strOut.append( new StringBuffer("S-HTTP 소켓 풀 가동 여부 : " ).append( !sm.stop ).append( "<br>\r\n" ).toString() );
			strOut.append( new StringBuffer("S-HTTP 소켓 풀 객체 수 : " ).append( getSocketCount() ).append( "<br>\r\n" ).toString() );
			strOut.append( new StringBuffer("등록된 Host 개수 : " ).append( ipList.size() ).append( "<br>\r\n" ).toString() );
			strOut.append( new StringBuffer("호스트 당 소켓 풀 수 : " ).append( socketPoolSize ).append( "<br>\r\n" ).toString() );
			strOut.append( new StringBuffer("소켓 세션 유효 기간 : " ).append( socketAliveTime ).append( " 초<br>\r\n" ).toString() );

			strOut.append(new StringBuffer("현재시간 : " ).append( new Timestamp(System.currentTimeMillis()).toString() ).append( " <br><br>\r\n" ).toString());
			strOut.append( "<table border=1 cellpadding=0 cellspacing=1 style='border-collapse:collapse;font-size:9pt'>" );
			strOut.append( "<tr height=25 bgcolor='#eeeeee'>\r\n" );
			strOut.append( "\t<th width=80 align=center>No</th>\r\n" );
			strOut.append( "\t<th width=160 align=center>Creator(plugin)</th>\r\n" );
			strOut.append( "\t<th width=160 align=center>Host Info</th>\r\n" );
			strOut.append( "\t<th width=160 align=center>Trial Time</th>\r\n" );
			strOut.append( "\t<th width=160 align=center>Creation Time</th>\r\n" );
			strOut.append( " <th width=100 align=center>valid second</th>\r\n" );
			strOut.append( "</tr>\r\n" );

			synchronized( socketList ) {
				for( int i = 0; i < socketList.size(); i++ ) {
					ConnectionInfo cinfo = ( ConnectionInfo )socketList.elementAt( i );

					strOut.append( "<tr height=25>\r\n" );
					strOut.append( new StringBuffer("\t<td width=80 align=center>" ).append( i+1 ).append( "</td>\r\n" ).toString());
					strOut.append( new StringBuffer("\t<td width=160 align=center style='color:blue'>" ).append( getPluginName( cinfo.getIPAddr(), cinfo.getPort() ) ).append( "</td>\r\n" ).toString());
					strOut.append( new StringBuffer("\t<td width=160 align=center>" ).append( cinfo.getHostInfo() ).append( "</td>\r\n" ).toString());

					//생성시도 시간 표시
					long tt = cinfo.getTrialTime();
					// A trial time of zero or less means no attempt has been recorded yet.
					if( tt <= 0 ) {
						strOut.append( "\t<td width=160 align=center style='color:red'>ready</td>\r\n" );
					}else {
						strOut.append( new StringBuffer("\t<td width=160 align=center>" ).append( new Timestamp( tt ).toString() ).append( "</td>\r\n" ).toString());
					}

					//현재 초기화 작업 중인지 확인
					if( cinfo.isReady() ) {
						strOut.append( "\t<td width=160 align=center style='color:red'>ready</td>\r\n" );
					}else {
						long ct = cinfo.getCreationTime();
						if( ct <= 0 ) {
							strOut.append( "\t<td width=160 align=center style='color:red'>ready</td>\r\n" );
						}else {
							strOut.append( new StringBuffer("\t<td width=160 align=center>" ).append( new Timestamp( ct ).toString() ).append( "</td>\r\n" ).toString());
						}
					}

					//유효시간 표시
					float vt = ( float )cinfo.getValidTime()/( float )1000;
					strOut.append( new StringBuffer("\t<td width=100 align=center>" ).append( vt ).append( "</td>\r\n" ).toString());
					strOut.append( "</tr>\r\n" );
				}
			}

			strOut.append( "</table>\r\n</body>\r\n</html>" );

			return strOut.toString();
		}catch( Exception ex ) {
			return "<meta http-equiv=Refresh content=3>";
		}
	}

	/**
	 * 각 Host별 Plugin 이름을 리턴
	 * @param ip IP 정보
	 * @param port 포트 정보
	 * @return Plugin 이름
	 */
	private static String getPluginName( String ip, int port ) {
		for( int i = 0; i < ipList.size(); i++ ) {
			if( ip.equals( ( String )ipList.elementAt( i ) ) ) {
				if( ( ( Integer )portList.elementAt( i ) ).intValue() == port ) {
					String pluginName = ( String )pluginNameList.elementAt( i );
					return pluginName;
				}
			}
		}

		// Shown for sockets whose host was removed after they were created.
		return "(unknown)";
	}
}
