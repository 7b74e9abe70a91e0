/*
 * Keeps an in-memory pool of secure sessions keyed by random IDs, optionally mirrors them into a
 * container HttpSession or into an HttpSession built by reflection from a configured class, and
 * runs a background thread that evicts sessions idle past their inactivity limit. generateSession
 * records each new ID in namePool, which keeps creation order, and the session in valuePool, which
 * serves lookups. getSession reads the pool first and reconciles it with the cluster store by
 * last-access time, while applySessionCluster writes to that store. A static locked flag,
 * spin-waited on for about 3 seconds at most, together with the class monitor, coordinates
 * generation, the status page, the sweeper and the full clear.
 */
package com.lordara.shttp.server;

import com.lordara.core.util.Base64Util;
import com.lordara.shttp.server.resource.SocketManager;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 *  보안세션을 생성하고 유지/관리한다.
 */
public class SecureSessionPool extends Thread implements Serializable
{
	/**
	 * Session IDs in creation order. The sweeper, the status page and the full clear walk it from
	 * the end, so removing index i never shifts an entry still to be visited.
	 */
	public static Vector    namePool = new Vector();
	/**
	 * Maps ID to SecureSession. The synchronized wrapper covers single get, put and remove calls;
	 * multi-step sequences rely on the class lock and the locked flag.
	 */
	public static Map       valuePool = Collections.synchronizedMap(new HashMap());

	/**
	 * The sweeper thread last started by autoClearStart; the status page checks isAlive on it to
	 * decide whether to start a new one.
	 */
	public static SecureSessionPool currentSecureSessionMonitor = null;

	/**
	 * Cooperative flag set around critical sections in addition to synchronized. Waiters sleep 5
	 * ms up to 600 times, which is 3000 ms, then force it false.
	 */
	private static boolean locked = false;
	/**
	 * Set by autoClearStop and reset by autoClearStart; the sweeper loop ends once it sees true.
	 */
	private static boolean stoped = false;

	// 보안세션 ID 생성용 난수 발생기
	private static final SecureRandom random = new SecureRandom();

    /**
     * Class objects cached lazily through loadClass on first use by the reflective lookups and the
     * status page.
     */
    static Class httpServletRequestClass;
    static Class httpServletResponseClass;
    static Class shttpServerClass;

    /**
     *  새로운 보안세션 ID를 생성 후 해당 보안세션을 생성하여 보안세션 풀에 저장한다.
	 *  @param  clientIP    인증된 클라이언트 IP 주소
     */
	public synchronized static SecureSession generateSession( String clientIP )
	{
		// Spin-wait on the flag. After 600 sleeps of 5 ms the flag is forced false, so a holder
		// that never releases cannot block callers forever. Every return path below clears it
		// again.
		int tcnt = 0;
		while( locked )
		{
			try {
				Thread.sleep( 5 );
				tcnt++;
				if( tcnt >= 600 ) // 최대 3초까지 대기한다.
				{
					locked = false;
				}
	        } catch (Exception e) {}
		}
		locked = true;
		try {
			// Up to 10 attempts to draw 16 random bytes whose encoded form is not already a key;
			// if all 10 collide, null is returned.
			byte[] btmp = new byte[16];
			for( int i=0;i<10;i++ )
			{
	      	for( int j=0;j<16;j++ )
	      	{
					// nextInt(256) yields 0..255; subtracting 128 gives -128..127, the full signed
					// byte range.
					btmp[j] = (byte)(random.nextInt(256)-128);
				}
				String sessionID;
				// BMT mode uses one fixed ID, so every caller shares a single session. The first
				// call creates it through the normal path below, and later calls return the
				// existing one.
				if( EnvSetup.BMTMode )
				{
					sessionID = "SHTTP_BMT_SESSIONID";
					// 고정된 세션 ID 가 이미 생성되어진 경우, 기존 세션 객체를
					// 반환한다.
					Object tmp = valuePool.get( sessionID );
					if( tmp != null )
					{
						locked=false;
						return (SecureSession)tmp;
					}
				}
				else
					sessionID = new String(Base64Util.encode(btmp,false));
				Object tmp = valuePool.get(sessionID);

				// 아이디가 중복되지 않았으면
				if (tmp==null)
				{
					// The new session is registered in both pools; only IDs in namePool are seen
					// by the sweeper and the status list.
					SecureSession session = new SecureSession(sessionID,clientIP);
					namePool.addElement(sessionID);
					valuePool.put(sessionID,session);
					locked=false;
					return session;
				}
			}
			locked=false;
			return null;

		} catch (Exception ex) {
			// Any failure yields null after the lock flag is cleared.
			ex.printStackTrace();
			locked=false;
			return null;
		}
	}


	/** 
	 *  보안세션 자동 청소기능을 구동시킨다.
	 */
	public static void autoClearStart()
	{
		// stoped is reset before the new thread starts so its loop runs. Each call creates a fresh
		// thread and overwrites the previous monitor reference.
		stoped = false;
		currentSecureSessionMonitor = new SecureSessionPool();
		currentSecureSessionMonitor.setName( "Secure Session Manager" );
		currentSecureSessionMonitor.start();
	}

	
	/**
	 *  보안세션 정보를 보안세션 풀에 갱신한다.
	 *  @param sessionID	생성된 보안세션 ID
	 */
	public synchronized static void putSecureSession( String sessionID, SecureSession secSession )
	{
		// Replaces only the valuePool entry. namePool is untouched, so the ID must already be
		// there for the sweeper and the list to see the session.
		valuePool.put( sessionID, secSession );
	}


	/**
	 *  세션 클러스트링을 위한 현재 보안세션 ID 에 해당하는 보안세션을 가져온다.
	 *  @param request    	Servlet Request 객체    
	 *	@param response		HttpServletResponse 객체
	 *  @param sessionID    생성된 보안세션 ID
	 */
	public static SecureSession getSession( HttpServletRequest request, HttpServletResponse response, String sessionID ) 
	{
		// request is dereferenced here, so it is required to be non-null. clientInfo comes from a
		// request attribute and is used only in log lines.
		String req_URI = request.getRequestURI();
		String clientInfo = (String)request.getAttribute("_shttp_client_info_");

        try {
			// A miss in the local pool leads to a lookup in the cluster store; a hit leads to
			// reconciliation with the store's copy.
			SecureSession ss = (SecureSession)valuePool.get(sessionID);
			// 현재 세션 풀에 없으면 클러스터링 저장소에서 찾는다.
			if (ss == null) 
			{
				Logger.notice( clientInfo, req_URI, "session", "현재 보안 세션 풀에는 '" + sessionID + "' 에 해당하는 보안 세션이 존재하지 않습니다." );
				HttpSession session = null;
				// Mode 1 skips the store entirely, mode 2 uses the container's HttpSession, and
				// mode 3 uses a session built reflectively by getThridPartyHttpSession.
				if( EnvSetup.SecureSessionClusterMode != 1 )
				{
					if( EnvSetup.SecureSessionClusterMode == 2 && request != null )
					{
			            session = request.getSession();
						if( session != null )
						{
			                ss = (SecureSession)session.getAttribute("_shttp_secure_session_");
							Logger.notice( clientInfo, req_URI, "session", "세션 클러스트링 저장소(WAS Session)에서 해당 보안 세션이 있는지 확인합니다." );
							if( ss == null ) Logger.notice( clientInfo, req_URI, "session", "세션 클러스트링 저장소(WAS Session)에도 해당 보안 세션은 존재하지 않습니다." );
						}
					}
					else if( EnvSetup.SecureSessionClusterMode == 3 && request != null )
					{
						session = getThridPartyHttpSession( request, response );

						if( session != null )
						{
			                ss = (SecureSession)session.getAttribute("_shttp_secure_session_");
							Logger.notice( clientInfo, req_URI, "session", "세션 클러스트링 저장소(제3의 세션)에서 해당 보안 세션이 있는지 확인합니다." );
							if( ss == null ) Logger.notice( clientInfo, req_URI, "session", "세션 클러스트링 저장소(제3의 세션)에도 해당 보안 세션은 존재하지 않습니다." );
						}						
					}
				}

				// 세션 클러스트링을 통해 받은 세션을 체크한다.
				if( ss != null )
				{
					// ID 가 없으면 이미 폐기된 세션이다.
					if( ss.getId() == null )
					{
						Logger.notice( clientInfo, req_URI, "session", "클러스트링 저장소에 있는 해당 보안세션은 이미 폐기되어 사용할 수 없습니다." );
						session.removeAttribute("_shttp_secure_session_");
						ss = null;
					}
					else
					{
						// Expiry test. With maxInactiveInterval 1800 s and now at 10,000,000 ms,
						// limitTime is 8,200,000, so a session last accessed at 8,000,000 is
						// expired and dropped from the store.
						long now = System.currentTimeMillis();
						long limitTime = now-(1000L*ss.getMaxInactiveInterval());
						if( ss.getLastAccessedTime() < limitTime )
						{
							Logger.notice( clientInfo, req_URI, "session", "세션 클러스트링 저장소에 있는 해당 보안세션은 이미 만료되어 사용할 수 없습니다." );
							session.removeAttribute("_shttp_secure_session_");
							ss = null;
						}
						else if( !sessionID.equals( ss.getId() ) )
						{
							// The store holds a different secure session for this HttpSession. It
							// is not removed, only left unused.
							Logger.error( clientInfo, req_URI, "session", "세션 클러스트링 저장소에 있는 보안세션이 요청한 보안세션과 다르므로 사용하지 않습니다." );
							Logger.error( clientInfo, req_URI, "session", ">> 저장된 보안세션 ID : " + ss.getId() );
							Logger.error( clientInfo, req_URI, "session", ">> 접속한 보안세션 ID : " + sessionID );
							ss = null;
						}
					}
				}
					
				// A session recovered from the store is returned without being added to namePool
				// or valuePool here.
				if (ss!=null)
				{
					Logger.notice( clientInfo, req_URI, "session", "세션 클러스트링 저장소에 올바른 보안 세션이 존재합니다." );
				}
			}
			else
			{
				// Local hit: read the store's copy, if any, to compare last-access times.
				HttpSession session = null;
				SecureSession o_ss = null;
				if( EnvSetup.SecureSessionClusterMode != 1 )
				{
					if( EnvSetup.SecureSessionClusterMode == 2 && request != null )
					{
			            session = request.getSession();
						if( session != null )
			                o_ss = (SecureSession)session.getAttribute("_shttp_secure_session_");
					}
					else if( EnvSetup.SecureSessionClusterMode == 3 && request != null )
					{
						session = getThridPartyHttpSession( request, response );
						if( session != null )		
			                o_ss = (SecureSession)session.getAttribute("_shttp_secure_session_");
					}
				}
				if( o_ss != null )
				{
					// ID 가 없으면 이미 폐기된 세션이다.
					if( o_ss.getId() == null )
					{
						Logger.notice( clientInfo, req_URI, "session", "세션 클러스트링 저장소에 있는 보안 세션이 이미 폐기되어 삭제 시킵니다." );
						session.removeAttribute("_shttp_secure_session_");
						o_ss = null;
					}
					else if( sessionID.equals( o_ss.getId() ) )
					{
						// 이전의 (클러스트링 된) 세션이 더 크면 이 시간을 사용한다.
						if( ss.getLastAccessedTime() < o_ss.getLastAccessedTime() )
						{
							// The store's copy is newer. For example, local 1000 against store
							// 1500 replaces the pool entry with o_ss.clone() under the class lock,
							// so static synchronized pool methods cannot run between the remove
							// and the put.
							Logger.notice( clientInfo, req_URI, "session", "세션 클러스트링 저장소에 있는 보안 세션이 현재 보안 세션보다 최신이므로, 현재 보안 세션을 업데이트 합니다." );
							synchronized( SecureSessionPool.class ) {
							valuePool.remove( sessionID );
							ss = (SecureSession)o_ss.clone();
							putSecureSession( sessionID, ss );
							}
						}
						// 현재 세션 시간이 세션 클러스트링 보다 크면 현재 정보를 
						// 세션 클러스트링에 다시 저장한다.
						else if( ss.getLastAccessedTime() > o_ss.getLastAccessedTime() )
						{
							// The local copy is newer, so it is written back to the store. Equal
							// times change nothing.
							Logger.notice( clientInfo, req_URI, "session", "현재 보안 세션이 세션 클러스트링 저장소에 있는 보안 세션 보다 최신이므로, 세션 클러스트링 저장소에 있는 보안 세션을 업데이트 합니다." );
		        			session.removeAttribute("_shttp_secure_session_");
		        			session.setAttribute("_shttp_secure_session_", ss);
						}
					}
				}
			}
			if (ss!=null)
			{
				// A session whose ID field has been cleared counts as discarded and is reported as
				// absent.
				if (ss.sessionID == null)
				{
					ss = null;
				}
			}
        	return ss;
        } catch (Exception e) {
			// Any exception is reported as null, the same as not found.
			return null;
		} 
	}


	/**
	 *  세션 클러스트링을 위한 현재 보안세션 ID 에 해당하는 보안세션을 저장소에 다중화한다.
	 *  @param request    Servlet Request 객체    
	 *  @param response    HttpServletResponse 객체
	 *  @param secureSession    보안 세션 객체
	 */
	public static void applySessionCluster( HttpServletRequest request, HttpServletResponse response, SecureSession secureSession ) 
	{
		// A null session is ignored, and mode 1 writes nothing.
		if( secureSession == null ) return;
		if( EnvSetup.SecureSessionClusterMode != 1 )
		{
			if( EnvSetup.SecureSessionClusterMode == 2 && request != null )
			{
	            // getSession(true) creates a container session if none exists yet.
	            HttpSession session = request.getSession(true);
				if( session != null )
				{
					// 기존 보안세션이 존재할 경우를 대비하여 삭제 후 저장한다.
					session.removeAttribute("_shttp_secure_session_");
					session.setAttribute("_shttp_secure_session_", secureSession);
				}
				else
				{
						Logger.error( "", "", "session", "세션 클러스트링 저장소로 사용되는 WAS 세션을  얻는데 실패했습니다." );
						Logger.error( "", "", "session", ">> 세션 클러스트링에 실패한 보안 세션 ID : " + secureSession.getId() );
				}
			}
			else if( EnvSetup.SecureSessionClusterMode == 3 && request != null )
			{
				HttpSession session = getThridPartyHttpSession( request, response );
				if( session != null )
				{
					// 기존 보안세션이 존재할 경우를 대비하여 삭제 후 저장한다.
					session.removeAttribute("_shttp_secure_session_");
					session.setAttribute("_shttp_secure_session_", secureSession);
				}
				else
				{
						Logger.error( "", "", "session", "세션 클러스트링 저장소로 사용되는 제3의 세션을  얻는데 실패했습니다." );
						Logger.error( "", "", "session", ">> 세션 클러스트링에 실패한 보안 세션 ID : " + secureSession.getId() );
				}
			}
		}
	}


    /**
     *  세션 클러스트링을 통한 제3의 WAS 세션을 생성한다.
     */
	public static HttpSession getThridPartyHttpSession( HttpServletRequest request, HttpServletResponse response )
	{
		// The class named by SecureSessionClusterParam must offer a public constructor taking
		// (HttpServletRequest, HttpServletResponse). A new instance is built on every call. Each
		// failure is logged and yields null.
		if( EnvSetup.SecureSessionClusterParam != null && !EnvSetup.SecureSessionClusterParam.equals("") )
		{
			Class cls = null, parameterTypes[] ;
			try {
				cls = Class.forName( EnvSetup.SecureSessionClusterParam );
			} catch ( Exception e ) {
				Logger.error( "", "", "session", "보안 세션 클러스트링을 위한 제3의 세션을 생성하는 도중 오류가 발생했습니다." );
				Logger.error( "", "", "session", ">> 생성에 사용된 클래스 : " + EnvSetup.SecureSessionClusterParam );
				Logger.error( "", "", "session", ">> 상세 오류 : " + Util.getTraceString( e ) );
				return null;
			}

			Constructor con = null;
			try {
				parameterTypes = new Class[ 2 ];
				// Reuses the cached Class objects, loading them on first use.
				parameterTypes[ 0 ] = httpServletRequestClass==null?(httpServletRequestClass=loadClass( "javax.servlet.http.HttpServletRequest" )):httpServletRequestClass;
				parameterTypes[ 1 ] = httpServletResponseClass==null?(httpServletResponseClass=loadClass( "javax.servlet.http.HttpServletResponse" )):httpServletResponseClass;
				con = cls.getConstructor( parameterTypes );
			} catch ( Exception e ) {
				con = null;
			}
			if( con == null )
			{
				Logger.error( "", "", "session", "보안 세션 클러스트링을 위한 제3의 세션을 생성하는 도중 오류가 발생했습니다." );
				Logger.error( "", "", "session", ">> " + EnvSetup.SecureSessionClusterParam + " 클래스에 아래 생성자가 없습니다." );
				Logger.error( "", "", "session", ">> public " + EnvSetup.SecureSessionClusterParam + "(javax.servlet.HttpServletRequest, javax.servlet.HttpServletResponse);" );
				return null;
			}

			Object[] initArgs;
			HttpSession session = null;
			try {
				initArgs = new Object[ 2 ];
				initArgs[ 0 ] = request;
				initArgs[ 1 ] = response;
				// Exceptions thrown by the constructor arrive wrapped by reflection and are caught
				// here like any other failure.
				session = ( HttpSession ) con.newInstance( initArgs );
			} catch( Exception e ) {

				Logger.error( "", "", "session", "보안 세션 클러스트링을 위한 제3의 세션을 생성하는 도중 오류가 발생했습니다." );
				Logger.error( "", "", "session", ">> 생성에 사용된 클래스 : " + EnvSetup.SecureSessionClusterParam );
				Logger.error( "", "", "session", ">> 상세 오류 : " + Util.getTraceString( e ) );
				return null;
			}
			return session;
		}
		else
		{
			Logger.error( "", "", "session", "제3의 세션을 위한 SecureSessionClusterParam 값이 설정되지 않았습니다." );
			return null;
		}
	}


    /**
     *  세션 클러스트링을 통한 제3의 WAS 세션을 생성한다.
     */
	public static HttpSession getThridPartyHttpSession( HttpServletRequest request )
	{
		// Same lookup as the two-argument overload, but it requires a constructor taking only the
		// request.
		if( EnvSetup.SecureSessionClusterParam != null && !EnvSetup.SecureSessionClusterParam.equals("") )
		{
			Class cls = null, parameterTypes[] ;
			try {
				cls = Class.forName( EnvSetup.SecureSessionClusterParam );
			} catch ( Exception e ) {
				Logger.error( "", "", "session", "보안 세션 클러스트링을 위한 제3의 세션을 생성하는 도중 오류가 발생했습니다." );
				Logger.error( "", "", "session", ">> 생성에 사용된 클래스 : " + EnvSetup.SecureSessionClusterParam );
				Logger.error( "", "", "session", ">> 상세 오류 : " + Util.getTraceString( e ) );
				return null;
			}

			Constructor con = null;
			try {
				// A one-element signature, so only a constructor of exactly (HttpServletRequest)
				// matches.
				parameterTypes = new Class[ 1 ];
				parameterTypes[ 0 ] = httpServletRequestClass==null?(httpServletRequestClass=loadClass( "javax.servlet.http.HttpServletRequest" )):httpServletRequestClass;
				con = cls.getConstructor( parameterTypes );
			} catch ( Exception e ) {
				con = null;
			}
			if( con == null )
			{
				Logger.error( "", "", "session", "보안 세션 클러스트링을 위한 제3의 세션을 생성하는 도중 오류가 발생했습니다." );
				Logger.error( "", "", "session", ">> " + EnvSetup.SecureSessionClusterParam + " 클래스에 아래 생성자가 없습니다." );
				Logger.error( "", "", "session", ">> public " + EnvSetup.SecureSessionClusterParam + "(javax.servlet.HttpServletRequest, javax.servlet.HttpServletResponse);" );
				return null;
			}

			Object[] initArgs;
			HttpSession session = null;
			try {
				initArgs = new Object[ 1 ];
				initArgs[ 0 ] = request;
				session = ( HttpSession ) con.newInstance( initArgs );
			} catch( Exception e ) {

				Logger.error( "", "", "session", "보안 세션 클러스트링을 위한 제3의 세션을 생성하는 도중 오류가 발생했습니다." );
				Logger.error( "", "", "session", ">> 생성에 사용된 클래스 : " + EnvSetup.SecureSessionClusterParam );
				Logger.error( "", "", "session", ">> 상세 오류 : " + Util.getTraceString( e ) );
				return null;
			}
			return session;
		}
		else
		{
			Logger.error( "", "", "session", "제3의 세션을 위한 SecureSessionClusterParam 값이 설정되지 않았습니다." );
			return null;
		}
	}


	/**
	 *  현재 생성되어진 보안세션 목록을 HTML 문서에 담아 출력한다.
	 */
	public synchronized static String getSessionListHTML( int refresh, boolean viewList )
	{
		// Same bounded spin-wait as generateSession; the flag is held while the page is built.
		int tcnt = 0;
		while( locked )
		{
			try {
				Thread.sleep( 5 );
				tcnt++;
				if( tcnt >= 600 ) // 최대 3초까지 대기한다.
				{
					locked = false;
				}
	        } catch (Exception e) {}
		}
		locked = true;
		try {
			StringBuffer strOut = new StringBuffer();

			strOut.append( "<html>\r\n" );
			strOut.append( "<head><title>S-HTTP Secure Session List</title>\r\n" );
			// A positive refresh value adds a meta refresh that reloads the page every that many
			// seconds; zero or less omits it.
			if( refresh > 0 )
				strOut.append( "<meta http-equiv=Refresh content=" + refresh + ">\r\n" );

			strOut.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=euc-kr\">");

			strOut.append( "</head>\r\n" );
			strOut.append( "<body style='font-family:돋움;'>\r\n" );
			strOut.append( "SHTTP Server Version : " + SHTTPServer.getVersion() + "<br>\r\n" );

			try {
				strOut.append( "서버 IP 주소 : " + InetAddress.getLocalHost().getHostAddress().toString() + "<br>\r\n" );
			} catch( Exception e ) { }

			try {
	        	Runtime runtime = Runtime.getRuntime(); 
				long total = runtime.totalMemory()/1024;
				strOut.append( "사용 중인 메모리 크기 : " + total + " kb<br>\r\n" );
			} catch( Exception e ) { }

			strOut.append( "JVM Version : " + SHTTPServer.JVMVersionInfo + "<br>\r\n" );
			strOut.append( "Java WAS 정보 : " + SHTTPServer.JavaWASInfo + "<br>\r\n" );
			strOut.append( "Servlet Version : " + SHTTPServer.ServletVersionInfo + "<br>\r\n" );
			// The server ID shown is the hashCode of the SHTTPServer Class object, loaded once and
			// cached.
			strOut.append( "S-HTTP 서버 ID : " + ( shttpServerClass==null?(shttpServerClass=loadClass( "com.lordara.shttp.server.SHTTPServer" )):shttpServerClass ).hashCode() + "<br>\r\n" );
			strOut.append( "보안 시퀀스 체크 여부  : " + EnvSetup.CheckSecureSequence + "<br>\r\n" );
			strOut.append( "보안 버퍼 크기  : " + EnvSetup.SecureSequenceBufferSize + "<br>\r\n" );
			strOut.append( "환경설정 동적 로드 여부 : " + EnvSetup.AutoApply + "<br>\r\n" );
			strOut.append( "WAS 세션 보호 여부  : " + EnvSetup.CheckWASSessionHijacking + "<br>\r\n" );
			// The count comes from namePool, not valuePool.
			strOut.append( "현재 유지중인 보안 세션 수 : " + namePool.size() + "<br>\r\n" );

			StringBuffer strListOut = new StringBuffer();
			int s_cnt = 0;
			strListOut.append( "<table border=1 cellpadding=0 cellspacing=1 style='border-collapse:collapse;font-size:9pt'>" );
			strListOut.append( "<tr height=25 bgcolor='#eeeeee'>\r\n" );
			strListOut.append("	<th width=80 align=center>No</th>\r\n");
			strListOut.append("	<th width=160 align=center>Client IP Addr</th>\r\n");
			strListOut.append("	<th width=160 align=center>SessionID</th>\r\n");
			strListOut.append("\t<th width=160 align=center>Creation Time<br>Last Accessed Time</th>\r\n");
			strListOut.append("\t<th width=80 align=center>Requested<br>Count</th>\r\n");
			strListOut.append(" <th width=400 align=center>Last Accessed Cipher URI</th>\r\n");
			strListOut.append("</tr>\r\n");
	        // Rows are emitted newest first; the No column shows i+1, so the first row carries the
	        // highest number.
	        for (int i= namePool.size() -1; i>=0; i--)
			{
				String sessionID = (String) namePool.elementAt(i);
				SecureSession session = (SecureSession) valuePool.get(sessionID);
				strListOut.append( "<tr height=25>\r\n" );
				strListOut.append( "	<td width=80 align=center>" + (i+1) + "</td>\r\n" );
				strListOut.append( "	<td width=160 align=center>" + session.getClientIP() + "</td>\r\n" );
				strListOut.append( "	<td width=160 align=center>" + session.getID() + "</td>\r\n" );
				long at = session.getLastAccessedTime();
				// A session counts as concurrently active if it was accessed within the last 3000
				// ms; one last touched 10,000 ms ago is listed without red and not counted.
				if( at + 3000 > System.currentTimeMillis() )
				{
					strListOut.append( "	<td width=160 align=center style='color:red;'>" + new Timestamp(session.getCreationTime()) + "<br>" + new Timestamp(session.getLastAccessedTime()) + "</td>\r\n" );
					s_cnt++;
				}
				else
				{
					strListOut.append( "	<td width=160 align=center>" + new Timestamp(session.getCreationTime()) + "<br>" + new Timestamp(session.getLastAccessedTime()) + "</td>\r\n" );
				}
				// URIs are escaped before insertion into the HTML. A null input stays null, which
				// the checks below turn into &nbsp; or the single-URI form.
				String ruri = escapeHtml( session.getLastRefererURI() );
				String luri = escapeHtml( session.getLastAccessedURI() );
				if( luri == null || luri.equals("") ) luri = "&nbsp;";
				strListOut.append( "	<td width=80 align=center>" + session.getRequestCount() + "</td>\r\n" );
				if( ruri== null || ruri.equals("") )
				{
					strListOut.append( "	<td width=400 align=center style='font-size:8pt;'>" + luri + "</td>\r\n" );
				}
				else
				{
					strListOut.append( "	<td width=400 align=center style='font-size:8pt;'>" + ruri + " → " + luri + "</td>\r\n" );
				}
				strListOut.append( "</tr>\r\n" );
			}
			strListOut.append( "</table>\r\n</body>\r\n</html>" );

			// s_cnt is known only after the row loop, so the summary lines are appended after the
			// table is built, and the table is attached last, only when viewList is true.
			strOut.append( "현재 동시 접속한 보안 세션 수 : <font color=red>" + s_cnt + "</font><br>\r\n" );
			strOut.append( "현재 시간 : " + new Timestamp(System.currentTimeMillis()) + "<br>\r\n" );
			strOut.append( "보안 세션 유지 시간 : " + EnvSetup.SecureSessionAliveTime + " 분<br>\r\n" );
			strOut.append( "보안 세션 가비지 컬렉터 작동 : " + (!stoped) + "<br>\r\n" );
			strOut.append( "S-HTTP 소켓 풀 개수 : " + SocketManager.getSocketCount() + "<br>\r\n" );

			if( currentSecureSessionMonitor != null )
			{
				if( currentSecureSessionMonitor.isAlive() )
					strOut.append( "보안 세션 가비지 컬렉터 상태 : 실행 중<br>\r\n" );
				else
					strOut.append( "보안 세션 가비지 컬렉터 상태 : 종료 됨<br>\r\n" );
			}
			else
				strOut.append( "보안 세션 가비지 컬렉터 상태 : 시작 되지 않음<br>\r\n" );

			strOut.append( "서버 인증서 Subject DN : " + EnvSetup.X509ServerCert.getSubjectDN().toString() + "<br>\r\n" );
			strOut.append( "서버 인증서 만료 일자 : " + new Timestamp(EnvSetup.X509ServerCert.getNotAfter().getTime()) + "<br><br>\r\n" );

			if( viewList )
				strOut.append( strListOut.toString() );

			// The flag is released before the sweeper may be restarted.
			locked=false;

			// 세션 모니터가 실행이 안되어 있을 경우
			if( stoped || currentSecureSessionMonitor == null || !currentSecureSessionMonitor.isAlive() )
			{
				autoClearStart();
			}
			return strOut.toString();
		} catch ( Exception ex ) {
			
			locked=false;
			// On any exception only a refresh tag is returned, so the browser retries in 3
			// seconds.
			return "<meta http-equiv=Refresh content=3>";
		}
	}



	/**
	 *  현재 생성된 보안세션 중 보안세션 유지시간보다 큰 세션은 정리한다.
	 */
	public void run()
	{
		// Each pass takes the class lock, waits on the flag, sweeps, releases, then sleeps 10
		// seconds, and repeats until stoped is set.
		do {
        try {
			// Holding the class monitor keeps the static synchronized methods out during the
			// sweep.
			synchronized( SecureSessionPool.class ) {
			int tcnt = 0;
			while( locked )
			{
				try {
					Thread.sleep( 5 );
					tcnt++;
					if( tcnt >= 600 ) // 최대 3초까지 대기한다.
					{
						locked = false;
					}
		        } catch (Exception e) {}
			}
			locked = true;
	        // Iterates backwards so removeElementAt(i) does not shift indices not yet visited.
	        for (int i= namePool.size() -1; i>=0; i--)
			{
				String sessionID = null;
				try {
					sessionID = (String) namePool.elementAt(i);
					SecureSession session = (SecureSession) valuePool.get(sessionID);
					long now = System.currentTimeMillis();
					// limitTime is now minus the inactivity limit in milliseconds; with a 600 s
					// limit, a session idle 601 s is cleared and removed from both pools.
					long limitTime = now-(1000L*session.getMaxInactiveInterval());
					if( session.getLastAccessedTime() < limitTime )
					{
						session.clear();
						namePool.removeElementAt(i);
						valuePool.remove(sessionID);
					}
				} catch( Exception e ) {
					// 예외가 발생하면 문제가 된 세션을 지워준다.
					try {
						// If reading or testing the entry fails, for example because its ID has no
						// session in valuePool, the entry is dropped from both pools.
						namePool.removeElementAt(i);
						if( sessionID != null ) valuePool.remove(sessionID);
					} catch( Exception e2 ) {}
				}
			}
			locked=false;
			}
			// A stop seen right after a sweep ends the loop at once. A stop requested during the
			// sleep ends it when the sleep returns, without another sweep.
			if( stoped ) break;
			try {
				sleep( 10 * 1000 );
			} catch ( Exception ex ) { }
		} catch (Exception e) {
			// Clears the flag so a failed pass does not leave other callers waiting the full 3
			// seconds.
			locked=false;
		}
		} while( !stoped );
	}


	/**
	 * 생성된 모든 보안 세션을 제거한다.
	 */
	public synchronized static void allSessionClear()
	{
        // Waits for the flag to clear without setting it; exclusion during the clear comes from
        // the class lock and the namePool monitor.
        int tcnt = 0;
        while( locked )
        {
        try {
			Thread.sleep( 5 );
			tcnt++;
			if( tcnt >= 600 ) // 최대 3초까지 대기한다.
			{
				locked = false;
			}
	    } catch (Exception e) {}
        }

		// Vector methods lock on the vector itself, so holding its monitor keeps other namePool
		// calls out for the whole loop.
		synchronized( namePool )
		{
	        for (int i= namePool.size() -1; i>=0; i--)
			{
				String sessionID = null;
				try {
					sessionID = (String) namePool.elementAt(i);
					SecureSession session = (SecureSession) valuePool.get(sessionID);
					if( session != null )
					{
						session.clear();
						namePool.removeElementAt(i);
						valuePool.remove(sessionID);
					}
				} catch( Exception e ) {
					// 예외가 발생하면 문제가 된 세션을 지워준다.
					try {
						namePool.removeElementAt(i);
						if( sessionID != null ) valuePool.remove(sessionID);
					} catch( Exception e2 ) {}
				}
			}
		}
	}


	/**
	 *  보안세션 자동 청소기능을 중지한다.
	 */
	public static void autoClearStop()
	{
		// Only sets the flag; the running thread ends after its current sleep or sweep, and a
		// later status page view starts a new one.
		stoped = true;
	}


	/**
	 *  보안세션 클리너의 Lock 플래그 정보를 반환한다.
	 */
	public static boolean getLocked()
	{
		// Read without synchronization, so the value is only a snapshot.
		return locked;
	}


	/**
	 *  보안세션 클리너의 자동청소 기능 구동여부를 반환한다.
	 */
	public static boolean getStoped()
	{
		return stoped;
	}

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, an Error, which the surrounding
     * catch (Exception) blocks do not intercept.
     */
    static Class loadClass( String className )
    {
        try {
            return Class.forName( className );
        } catch ( ClassNotFoundException e ) {
			throw new NoClassDefFoundError( e.getMessage() );
        }
    }

    // HTML 출력용으로 특수문자를 치환한다.
    private static String escapeHtml( String s )
    {
        // Null passes through. Ampersands are replaced first so the entities produced by later
        // replacements are not escaped again; "<a&b>" becomes "&lt;a&amp;b&gt;".
        if( s == null ) return null;
        return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" )
                .replace( "\"", "&quot;" ).replace( "'", "&#39;" );
    }
}
