/*
 * Keeps the server's secure sessions in a process-wide pool, hands out new ones, and looks them up
 * by ID. IDs are kept in insertion order in namePool, and each ID maps to its session in
 * valuePool. When a cluster mode other than 1 is set, lookups and writes are mirrored to an
 * HttpSession attribute. That HttpSession is either the container's own session or an instance of
 * a configured class built by reflection. A background thread started by autoClearStart drops
 * expired sessions every five seconds. A static locked flag, together with the class monitor,
 * keeps session creation, the status page, the sweeps and the clear-all method from overlapping.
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
 * An instance only serves as the background expiry thread; everything else is static and shared
 * across the JVM.
 */
public class SecureSessionPool extends Thread implements Serializable {
  /**
   * Session IDs in creation order; the status page and the sweeps walk it from the last index
   * down, so the newest entries come first.
   */
  public static Vector                        namePool                   = new Vector();
  /**
   * Maps each session ID to its SecureSession; getSession reads only this map, never namePool.
   */
  public static Map                           valuePool                  = Collections.synchronizedMap(new HashMap());   
  
  /**
   * The last expiry thread started; the status page checks it to decide whether the thread must be
   * restarted.
   */
  public static SecureSessionPool             currentSecureSessionMonitor= null;
  
  /**
   * Cooperative busy flag checked by the methods that walk or grow both pools; waiters spin on it
   * rather than block.
   */
  private static boolean                      locked                     = false;
  /**
   * Set by autoClearStop; the expiry loop returns when it sees it true, and autoClearStart resets
   * it.
   */
  private static boolean                      stoped                     = false;
  
  /**
   * Shared generator for the 16 random bytes that make each new session ID.
   */
  private static final SecureRandom           sessionRandom              = new SecureRandom();
  
  public static synchronized SecureSession generateSession( String clientIP )
  {
    int i, j;
    int tcnt = 0;
    
    // Waits in 5 ms steps for the busy flag; after 600 steps (about 3 seconds) it clears the flag
    // itself and goes on, so a holder that never released cannot block creation for ever.
    while ( locked )
    {
      try
      {
        Thread.sleep(5);
        tcnt++;
        if ( tcnt >= 600 )
        {
          locked = false;
        }
      }
      catch ( Exception ex )
      {
      }
    }
    locked = true;
    
    byte[] btmp = new byte[16];
    
    try
    {
      //이미 생성된 sessionID는 다시 생성한다. (최대 10번)
      String sessionID = null;
      // Tries at most 10 candidate IDs and keeps the first one not already in valuePool.
      for ( i = 0; i < 10; i++ ) {
        for ( j = 0; j < 16; j++ ) {
          // nextInt(256) yields 0..255, and subtracting 128 maps it onto the signed byte range,
          // e.g. 0 becomes -128 and 255 becomes 127.
          btmp[j] = (byte) (sessionRandom.nextInt(256) - 128);
        }
        
        // In BMT mode every caller shares one fixed ID: an existing session under it is returned
        // as is, otherwise the lookup below finds nothing and the shared session is created once.
        if ( EnvSetup.BMTMode )
        {
          //BMT 모드에서는 세션리스트를 1개로만 유지한다.
          sessionID = "SHTTP_BMT_SESSIONID";
          Object tmp = valuePool.get( sessionID );
          
          if ( tmp != null )
          {
            locked = false;
            return (SecureSession)tmp;
          }
                    
        }
        else
        {
          // Base64 text of the 16 random bytes is the session ID.
          sessionID = new String(Base64Util.encode(btmp, false));
        }
        
        Object tmp = valuePool.get( sessionID );
       
        if ( tmp == null )
          break;
      }
      
      //10번의 시도 후 sessionId 생성에 실패한 경우
      if ( i >= 10 ) {
        locked = false;
        return null;
      }
      
      SecureSession session = new SecureSession(sessionID,clientIP);
      
      // The ID goes into both pools so the sweeps, which walk namePool, can find the session that
      // getSession reads from valuePool.
      namePool.addElement(sessionID);
      valuePool.put(sessionID, session);			
      
      locked = false;
      return session;
    }
    catch (Exception ex) {
      // Any failure is printed, and the flag is still cleared below before null is returned.
      ex.printStackTrace();
    }
    
    locked = false;
    return null;
  }	
  
  public static void autoClearStart() {
    stoped = false;
    // Each call builds a new thread; it runs run() until stoped is set.
    currentSecureSessionMonitor = new SecureSessionPool();
    currentSecureSessionMonitor.setName("Secure Session Manager");
    currentSecureSessionMonitor.start();
  }
  
  /**
   * Looks the ID up in the local pool first; on a miss it may recover the session from the cluster
   * store, and on a hit it reconciles the local copy with the stored copy by last access time.
   * Returns null when nothing valid is found or anything throws.
   */
  public static SecureSession getSession( HttpServletRequest request, HttpServletResponse response, String sessionID ) {
    
    SecureSession ss = null;
    String req_URI = request.getRequestURI();
    
    // Client details placed on the request elsewhere; they are used only to tag log lines.
    String clientInfo = (String)request.getAttribute("_shttp_client_info_");
    
    try {
      
      ss = (SecureSession) valuePool.get( sessionID );
      
      if ( ss == null ) {
        
        Logger.notice( clientInfo, req_URI, "session", "현재 보안 세션 풀에는 '" + sessionID + "' 에 해당하는 보안 세션이 존재하지 않습니다." );
        
        HttpSession session = null;
        
        // Mode 1 uses only the local pool; mode 2 reads the container's HttpSession and mode 3
        // reads the reflectively built session.
        if ( EnvSetup.SecureSessionClusterMode != 1 ) {
          
          //WAS 세션 사용일 때..
          if ( EnvSetup.SecureSessionClusterMode == 2 && request != null ) {
            
            //WAS Session이 있는 지 확인한다.
            session = request.getSession();
            
            if ( session != null ) {
              ss = (SecureSession)session.getAttribute("_shttp_secure_session_");
              Logger.notice( clientInfo, req_URI, "session", "세션 클러스트링 저장소(WAS Session)에서 해당 보안 세션이 있는지 확인합니다." );
              if ( ss == null ) {
                Logger.notice( clientInfo, req_URI, "session", "세션 클러스트링 저장소(WAS Session)에도 해당 보안 세션은 존재하지 않습니다." );
              }
            }
            else {
            }
          }
          //제 3의 세션일 때..
          else if ( EnvSetup.SecureSessionClusterMode == 3 && request != null ) {
            
            //제3의 세션이 있는 지 확인한다.
            session = getThridPartyHttpSession( request, response );
            
            if ( session != null ) {
              ss = (SecureSession)session.getAttribute("_shttp_secure_session_");
              Logger.notice( clientInfo, req_URI, "session", "세션 클러스트링 저장소(제3의 세션)에서 해당 보안 세션이 있는지 확인합니다." );
              if ( ss == null ) {
                Logger.notice( clientInfo, req_URI, "session", "세션 클러스트링 저장소(제3의 세션)에도 해당 보안 세션은 존재하지 않습니다." );
              }
            }
            else {
              //에러는 getThridPartyHttpSession() 에서 출력함.
            }
          }
        }
        
        if ( ss != null ) {
          
          //시큐어 세션 대상 멤버가 없는 경우, 잘못된 접근이므로 해당 시큐어 세션을 사용하지 않도록 세션에서 제거한다.
          if ( ss.getId() == null ) {
            Logger.notice( clientInfo, req_URI, "session", "클러스트링 저장소에 있는 해당 보안세션은 이미 폐기되어 사용할 수 없습니다." );
            session.removeAttribute("_shttp_secure_session_");
            ss = null;
          }
          else {
            
            //세션의 TimeOut시간을 초과한 경우, 세션을 꺼내쓰지 않는다.
            long limitTime = System.currentTimeMillis() - ( 1000 * ss.getMaxInactiveInterval() ) ;
            long lastTime = ss.getLastAccessedTime();
            
            if ( lastTime < limitTime ) {
              Logger.notice( clientInfo, req_URI, "session", "세션 클러스트링 저장소에 있는 해당 보안세션은 이미 만료되어 사용할 수 없습니다." );
              session.removeAttribute("_shttp_secure_session_");
              ss = null;
            }
            //세션 클러스트링 저장소에 있는 보안세션이 요청한 보안세션과 다른 경우에는 사용하지 않는다.
            else if ( !sessionID.equals(ss.getId()) ) {
              Logger.error( clientInfo, req_URI, "session", "세션 클러스트링 저장소에 있는 보안세션이 요청한 보안세션과 다르므로 사용하지 않습니다." );
              Logger.error( clientInfo, req_URI, "session", ">> 저장된 보안세션 ID : " + ss.getId() );
              Logger.error( clientInfo, req_URI, "session", ">> 접속한 보안세션 ID : " + sessionID );
              ss = null;
            } 
          }
        }
        
        // A session recovered here is returned but not put back into valuePool.
        if ( ss != null ) {
          Logger.notice( clientInfo, req_URI, "session", "세션 클러스트링 저장소에 올바른 보안 세션이 존재합니다." );
        }
      }
      else {
        HttpSession session = null;
        SecureSession o_ss = null;
        
        if ( EnvSetup.SecureSessionClusterMode != 1 ) {
          if ( EnvSetup.SecureSessionClusterMode == 2 && request != null ) {
            
            session = request.getSession();
            
            if ( session != null ) {
              //보안 세션과 마지막 갱신 날짜를 확인해서 비교한다.
              o_ss = (SecureSession)session.getAttribute("_shttp_secure_session_");
            }
          }
          else if ( EnvSetup.SecureSessionClusterMode == 3 && request != null ) {
          
            //제3의 세션이 있는 지 확인한다.
            session = getThridPartyHttpSession( request, response );
      
            if ( session != null ) {
              //보안 세션과 마지막 갱신 날짜를 확인해서 비교한다.
              o_ss = (SecureSession)session.getAttribute("_shttp_secure_session_");
            }
          }
        } 
          
        // The stored copy is only compared when one exists and the local copy was found.
        if ( o_ss != null ) {
          
          //세션 클러스트링 저장소에 있는 보안 세션에 보안 세션 멤버정보가 없는 경우 (정상적이지 못한 경우) 
          if ( o_ss.getId() == null ) {
            Logger.notice( clientInfo, req_URI, "session", "세션 클러스트링 저장소에 있는 보안 세션이 이미 폐기되어 삭제 시킵니다." );
            session.removeAttribute("_shttp_secure_session_");
            o_ss = null;
          }
          //파라미터로 넘어온 보안 세션과 세션 클러스트링 저장소에 있는 보안 세션이 다른 경우.. (정상적이지 못한 경우)
          else if ( !sessionID.equals( o_ss.getId() ) ) {
            ;
          }
          else {
          
            //세션 클러스트링 저장소에 있는 보안 세션의 갱신 날자가 로컬 메모리에 것보다 최신인 경우에는
            //현재 풀에 있는 보안 세션을 업데이트 한다.
            if ( ss.getLastAccessedTime() < o_ss.getLastAccessedTime() ) {
              Logger.notice( clientInfo, req_URI, "session", "세션 클러스트링 저장소에 있는 보안 세션이 현재 보안 세션보다 최신이므로, 현재 보안 세션을 업데이트 합니다." );
              
              // Holding the class monitor keeps the remove, clone and put from interleaving with
              // the static synchronized methods, which use the same monitor.
              synchronized ( SecureSessionPool.class ) {
              valuePool.remove( sessionID );
              
              // A clone goes into the pool, so later changes to the local entry do not alter the
              // object held in the cluster store.
              ss = (SecureSession)o_ss.clone();
              
              valuePool.put(sessionID, ss);			
              }
            }
            //현재 보안 세션이 클러스트링 저장소에 있는 보안 세션보다 최신인 경우에는 클러스트링 저장소에 있는 보안 세션을 현재 것으로 대체한다.
            else if ( ss.getLastAccessedTime() > o_ss.getLastAccessedTime() ) {
              Logger.notice( clientInfo, req_URI, "session", "현재 보안 세션이 세션 클러스트링 저장소에 있는 보안 세션 보다 최신이므로, 세션 클러스트링 저장소에 있는 보안 세션을 업데이트 합니다." );
              // The local copy is newer, so it overwrites the stored attribute.
              session.removeAttribute("_shttp_secure_session_");
              session.setAttribute("_shttp_secure_session_", ss);
            }
          }
        }
      }
      
      if ( ss != null )
      {
        // An entry still in memory but with its sessionID field cleared is treated as absent.
        if ( ss.sessionID == null )
        {
          //세션 데이터만 초기화 된 경우, 메모리에는 있지만 실제로는 없는 경우이다.
          ss = null;
        }
      }
    }
    catch (Exception ex) {
      return null;
    }
    return ss;
  }
  
  /**
   * Writes the given session to the cluster store under the same attribute name that getSession
   * reads; a null session or mode 1 writes nothing.
   */
  public static void applySessionCluster( HttpServletRequest request, HttpServletResponse response, SecureSession secureSession ) {
    
    if ( secureSession == null ) return;
    
    if ( EnvSetup.SecureSessionClusterMode != 1 ) {
      if ( EnvSetup.SecureSessionClusterMode == 2 && request != null ) {
        
        // getSession(true) creates a container session when the request has none, so the write is
        // not skipped for a first request.
        HttpSession session = request.getSession(true);
        
        if ( session != null ) {
          // The attribute is removed before it is set again, so the store always receives a fresh
          // set of the current object.
          session.removeAttribute("_shttp_secure_session_");
          session.setAttribute("_shttp_secure_session_", secureSession);
        }
        else {
          Logger.error( "", "", "session", "세션 클러스트링 저장소로 사용되는 WAS 세션을  얻는데 실패했습니다." );
          Logger.error( "", "", "session", ">> 세션 클러스트링에 실패한 보안 세션 ID : " + secureSession.getId() );
        }
      }
      else if ( EnvSetup.SecureSessionClusterMode == 3 && request != null ) {
        
        HttpSession session = getThridPartyHttpSession( request, response );
        
        if ( session != null ) {
          session.removeAttribute("_shttp_secure_session_");
          session.setAttribute("_shttp_secure_session_", secureSession);
        }
        else {
          Logger.error( "", "", "session", "세션 클러스트링 저장소로 사용되는 제3의 세션을  얻는데 실패했습니다." );
          Logger.error( "", "", "session", ">> 세션 클러스트링에 실패한 보안 세션 ID : " + secureSession.getId() );
        }
      }
    }
  }
  
  /**
   * Builds a new HttpSession from the class named in SecureSessionClusterParam, using its public
   * (HttpServletRequest, HttpServletResponse) constructor. Each call makes a new instance, and any
   * failure is logged and yields null.
   */
  private static HttpSession getThridPartyHttpSession( HttpServletRequest request, HttpServletResponse response ) {
    
    if ( EnvSetup.SecureSessionClusterParam == null || EnvSetup.SecureSessionClusterParam.equals("") ) {
      Logger.error( "", "", "session", "제3의 세션을 위한 SecureSessionClusterParam 값이 설정되지 않았습니다." );
      return null;
    }
    
    Class c = null;
    try {
      c = Class.forName( EnvSetup.SecureSessionClusterParam );
    }
    catch ( Exception ex ) {
      Logger.error( "", "", "session", "보안 세션 클러스트링을 위한 제3의 세션을 생성하는 도중 오류가 발생했습니다." );
      Logger.error( "", "", "session", ">> 생성에 사용된 클래스 : " + EnvSetup.SecureSessionClusterParam );
      Logger.error( "", "", "session", ">> 상세 오류 : " + Util.getTraceString(ex) );
      return null;
    }
        
    Constructor cons = null;
    // A missing constructor is not reported here; it is caught when cons is checked below, which
    // logs the exact signature that is needed.
    try {
      cons = c.getConstructor( new Class[] { HttpServletRequest.class, HttpServletResponse.class } );
    }
    catch ( Exception ex ) {
    }
        
    if ( cons == null ) {
      Logger.error( "", "", "session", "보안 세션 클러스트링을 위한 제3의 세션을 생성하는 도중 오류가 발생했습니다." );
      Logger.error( "", "", "session", ">> " + EnvSetup.SecureSessionClusterParam + " 클래스에 아래 생성자가 없습니다." );
      Logger.error( "", "", "session", ">> public " + EnvSetup.SecureSessionClusterParam + "(javax.servlet.HttpServletRequest, javax.servlet.HttpServletResponse);" );
      return null;
    }
    else {
    }
    
    HttpSession session = null;
    try {
      // If the class does not implement HttpSession, the cast fails, and the exception is logged
      // as a creation error.
      session = (HttpSession)cons.newInstance( new Object[] { request, response } );
    }
    catch ( Exception ex ) {
      Logger.error( "", "", "session", "보안 세션 클러스트링을 위한 제3의 세션을 생성하는 도중 오류가 발생했습니다." );
      Logger.error( "", "", "session", ">> 생성에 사용된 클래스 : " + EnvSetup.SecureSessionClusterParam );
      Logger.error( "", "", "session", ">> 상세 오류 : " + Util.getTraceString(ex) );
      return null;
    }
    return session;
  }
  
  //HTML 출력 시 특수문자를 이스케이프한다.
  private static String escapeHTML( String s )
  {
    // Replaces the five HTML-special characters with entities and copies the rest, so "a<b"
    // becomes "a&lt;b". The input must not be null; the caller checks for null before calling.
    StringBuffer sb = new StringBuffer( s.length() );
    for ( int i = 0; i < s.length(); i++ )
    {
      char ch = s.charAt(i);
      switch ( ch )
      {
        case '<':  sb.append( "&lt;" ); break;
        case '>':  sb.append( "&gt;" ); break;
        case '&':  sb.append( "&amp;" ); break;
        case '"':  sb.append( "&quot;" ); break;
        case '\'': sb.append( "&#39;" ); break;
        default:   sb.append( ch );
      }
    }
    return sb.toString();
  }
  
  /**
   * Builds the status page: server facts, a count of recent sessions, and, when viewList is set, a
   * table of every pooled session. A refresh above zero adds a meta refresh of that many seconds.
   * It also restarts the expiry thread when that thread is stopped or dead.
   */
  public static synchronized String getSessionListHTML( int refresh, boolean viewList )
  {
    int tcnt = 0;
    
    while ( locked )
    {
      try
      {
        Thread.sleep(5);
        tcnt++;
        if ( tcnt >= 600 )
        {
          locked = false;
        }
      }
      catch ( Exception ex )
      {
      }
    }
    locked = true;
    
    try
    {
      SecureSession session = null;
      Timestamp at = null;
      long s_at = 0;
      int s_cnt = 0;
      
      long total;
      Runtime runtime;
      String serverIP;
      
      StringBuffer sout = new StringBuffer();
      StringBuffer slist = new StringBuffer();
      
      //현재 유지중인 보안 세션 리스트 테이블 생성
      slist.append( "<table border=1 cellpadding=0 cellspacing=1 style='border-collapse:collapse;font-size:9pt'>");
      slist.append( "<tr height=25 bgcolor='#eeeeee'>\r\n" );
      slist.append( "\t<th width=80 align=center>No</th>\r\n" );
      slist.append( "\t<th width=160 align=center>Client IP Addr</th>\r\n" );
      slist.append( "\t<th width=160 align=center>SessionID</th>\r\n" );
      slist.append( "\t<th width=160 align=center>Creation Time<br>Last Accessed Time</th>\r\n" );
      slist.append( "\t<th width=80 align=center>Requested<br>Count</th>\r\n" );
      slist.append( " <th width=400 align=center>Last Accessed Cipher URI</th>\r\n" );
      slist.append( "</tr>\r\n" );
      
      // Rows run from the newest session to the oldest, each numbered by its position plus one, so
      // the newest row carries the highest number.
      for ( int i = namePool.size()-1; i >= 0; i-- )
      {
        String sessionID = (String) namePool.elementAt(i);
        session = (SecureSession) valuePool.get( sessionID );
        
        slist.append("<tr height=25>\r\n");
        slist.append("\t<td width=80 align=center>" + (i+1) + "</td>\r\n");
        slist.append("\t<td width=160 align=center>" + session.getClientIP() + "</td>\r\n");
        slist.append("\t<td width=160 align=center>" + session.getID() + "</td>\r\n");
        
        at = new Timestamp( s_at = session.getLastAccessedTime() );
        // A session accessed in the last 3000 ms is shown in red and counted in s_cnt, which the
        // page reports as concurrent sessions.
        if ( s_at + 3000 > System.currentTimeMillis() )
        {
          slist.append("\t<td width=160 align=center style='color:red;'>" + new Timestamp( session.getCreationTime() ) + "<br>" + at + "</td>\r\n");
          s_cnt++;
        }
        else
        {
          slist.append("\t<td width=160 align=center>" + new Timestamp( session.getCreationTime() ) + "<br>" + at + "</td>\r\n");
        }
        
        String ruri = session.getLastRefererURI();
        String luri = session.getLastAccessedURI();
        
        ruri = ( ruri == null || ruri.equals("") ) ? "" : escapeHTML( ruri );
        // Empty URIs become "" for the referer and a non-breaking space for the last URI, so the
        // table cell is never blank.
        luri = ( luri == null || luri.equals("") ) ? "&nbsp;" : escapeHTML( luri );
        
        slist.append("\t<td width=80 align=center>" + session.getRequestCount() + "</td>\r\n");
        
        // With a referer, the cell reads "referer → last URI"; otherwise it shows only the last
        // URI.
        if ( ruri == null || ruri.equals("") ) 
        {
          slist.append("\t<td width=400 align=center style='font-size:8pt;'>" + luri + "</td>\r\n" );
        }
        else
        {
          slist.append("\t<td width=400 align=center style='font-size:8pt;'>" + ruri + " \u2192 " + luri + "</td>\r\n" );          
        }
        
        slist.append("</tr>\r\n");  
      }
      
      // The table string also closes body and html, so the page is only closed when the list is
      // appended.
      slist.append( "</table>\r\n</body>\r\n</html>");
      
      sout.append( "<html>\r\n" ); 
      sout.append( "<head><title>S-HTTP Secure Session List</title>\r\n" ); 
      if ( refresh > 0 ) sout.append( "<meta http-equiv=Refresh content=" + refresh + ">\r\n" );
      sout.append( "<meta http-equiv=\"content-type\" content=\"text/html; charset=euc-kr\">" ); 
      sout.append( "</head>\r\n" ); 
      sout.append( "<body style='font-family:돋움;'>\r\n" ); 
      sout.append( "SHTTP Server Version : " + SHTTPServer.getVersion() + "<br>\r\n" );
      
      try
      {
        // Failing to resolve the local address only drops that line from the page.
        serverIP = InetAddress.getLocalHost().getHostAddress().toString();
        sout.append( "서버 IP 주소 : " + serverIP + "<br>\r\n" );
      }
      catch ( Exception ex ) {}
      
      try
      {
        runtime = Runtime.getRuntime(); 
        total = ( runtime.totalMemory() / 1024 ); 
        sout.append( "사용 중인 메모리 크기 : " + total + " kb<br>\r\n" );
      }
      catch ( Exception ex ) {}
      
      sout.append( "JVM Version : " + SHTTPServer.JVMVersionInfo + "<br>\r\n" );
      
      sout.append( "Java WAS 정보 : " + SHTTPServer.JavaWASInfo + "<br>\r\n" );
      
      sout.append( "Servlet Version : " + SHTTPServer.ServletVersionInfo + "<br>\r\n" );
      
      sout.append( "S-HTTP 서버 ID : " + SHTTPServer.class.hashCode() + "<br>\r\n" );
      
      sout.append( "보안 시퀀스 체크 여부  : " + EnvSetup.CheckSecureSequence + "<br>\r\n" );
      sout.append( "보안 버퍼 크기  : " + EnvSetup.SecureSequenceBufferSize + "<br>\r\n" );
      sout.append( "환경설정 동적 로드 여부 : " + EnvSetup.AutoApply + "<br>\r\n" );
      sout.append( "WAS 세션 보호 여부  : " + EnvSetup.CheckWASSessionHijacking + "<br>\r\n" );
      
      sout.append( "현재 유지중인 보안 세션 수 : " + namePool.size() + "<br>\r\n" );
      
      sout.append( "현재 동시 접속한 보안 세션 수 : <font color=red>" + s_cnt + "</font><br>\r\n" );
      sout.append( "현재 시간 : " + new Timestamp( System.currentTimeMillis() ) + "<br>\r\n" );
      sout.append( "보안 세션 유지 시간 : " + EnvSetup.SecureSessionAliveTime + " 분<br>\r\n" );
      sout.append( "보안 세션 가비지 컬렉터 작동 : " + (!stoped) + "<br>\r\n" );
      
      sout.append( "S-HTTP 소켓 풀 개수 : " + SocketManager.getSocketCount() + "<br>\r\n" );
      
      if ( currentSecureSessionMonitor != null ) {
        if ( currentSecureSessionMonitor.isAlive() ) {
          sout.append( "보안 세션 가비지 컬렉터 상태 : 실행 중<br>\r\n" );
        }
        else {
          sout.append( "보안 세션 가비지 컬렉터 상태 : 종료 됨<br>\r\n" );
        }
      }
      else {
        sout.append( "보안 세션 가비지 컬렉터 상태 : 시작 되지 않음<br>\r\n" );
      }
      sout.append( "서버 인증서 Subject DN : " + EnvSetup.X509ServerCert.getSubjectDN().toString() + "<br>\r\n" );
      sout.append( "서버 인증서 만료 일자 : " + new Timestamp( EnvSetup.X509ServerCert.getNotAfter().getTime() ) + "<br><br>\r\n" );
      
      if ( viewList ) sout.append( slist.toString() );
            
      // The flag is released before autoClearStart is called, so the new thread's first sweep does
      // not wait on this call.
      locked = false;
      
      if ( stoped || currentSecureSessionMonitor == null || !currentSecureSessionMonitor.isAlive() ) 
      {
        //garbage collector가 종료되어 있으면 다시 시작한다.
        autoClearStart();
      }
      
      return sout.toString();
    }
    catch( Exception ex )
    {
      locked = false;
      // On any error the caller gets a bare page that reloads after 3 seconds.
      return "<meta http-equiv=Refresh content=3>";
    }
  }
  
  /**
   * The expiry loop sweeps both pools under the class monitor, then sleeps 5 seconds outside it,
   * so creation and lookups can run between sweeps. It ends after a pass once stoped is true.
   */
  public void run() {
    int tcnt = 0;
    
    while(true) {
      
      try {
        
        // Holding the class monitor excludes the static synchronized methods during the sweep; the
        // locked flag also covers code that only checks it.
        synchronized ( SecureSessionPool.class ) {
        tcnt = 0;
        
        while ( locked )
        {
          try
          {
            Thread.sleep(5);
            tcnt++;
            if ( tcnt >= 600 )
            {
              locked = false;
            }
          }
          catch ( Exception ex )
          {
          }
        }
        locked = true;
        
        String sessionID = null;
        SecureSession session = null;
        
        // Walking the indexes downwards means removeElementAt(i) only shifts entries that have
        // already been visited.
        for(int i = namePool.size()-1; i >= 0; i--) {
          
          sessionID = null;
          try
          {
            sessionID = (String) namePool.elementAt(i);
            session = (SecureSession) valuePool.get( sessionID );
          
            // Same expiry rule as getSession: last access must be within maxInactiveInterval
            // seconds of now.
            long limitTime = System.currentTimeMillis() - ( 1000 * session.getMaxInactiveInterval() );
      
            if ( session.getLastAccessedTime() < limitTime ) {
              // The session is cleared before it leaves the pools, which is what makes
              // getSession's null-ID checks reject any copy still held elsewhere.
              session.clear();
              namePool.removeElementAt(i);
              valuePool.remove( sessionID );
            }
          }
          catch ( Exception ex )
          {
            try
            {
              // exception 발생시 불안전한 항목을 초기화 한다.
              namePool.removeElementAt(i);
              if ( sessionID != null ) valuePool.remove( sessionID );
            }
            catch ( Exception ex1 )
            {
            }
          }          
        }
        locked = false;
        }
        if ( stoped ) {
          return;
        }
        else {
          try {
            // sleep is static, so this pauses the expiry thread itself for 5 seconds.
            this.sleep(5000);	
          }
          catch(Exception ex) { }
        }
      }
      catch(Exception ex) {
        // An error outside the per-entry handling releases the flag, so other callers do not have
        // to wait out the 3-second timeout.
        locked = false;
      }
      
      if ( stoped ) {
        return;
      }
      
    }
  }
  
  /**
   * Clears and removes every pooled session. It waits for the busy flag like the others but does
   * not set it, and it holds both the class monitor and namePool's monitor while it runs.
   */
  public static synchronized void allSessionClear()
  {
    int tcnt = 0;
    
    while ( locked )
    {
      try
      {
        Thread.sleep(5);
        tcnt++;
        if ( tcnt >= 600 )
        {
          locked = false;
        }
      }
      catch ( Exception ex )
      {
      }
    }
    
    synchronized ( namePool )
    {
      String sessionID = null;
      SecureSession session = null;
      
      for ( int i = namePool.size()-1; i >= 0; i-- )
      {
        sessionID = null;
        try
        {
          sessionID = (String) namePool.elementAt(i);
          session = (SecureSession) valuePool.get( sessionID );
          
          // An ID whose session is missing is skipped and stays in namePool.
          if ( session != null )
          {
            session.clear();
            namePool.removeElementAt(i);
            valuePool.remove( sessionID );
          }
        }
        catch ( Exception ex )
        {
          try
          {
            // exception 발생시 불안전한 항목을 초기화 한다.
            namePool.removeElementAt(i);
            if ( sessionID != null ) valuePool.remove( sessionID );
          }
          catch ( Exception ex1 )
          {
          }
        }          
      }
    }    
  }
  
  public static void autoClearStop() {
    // Only sets the flag; the thread sees it at the end of its current pass, or after the 5-second
    // sleep that follows a pass.
    stoped = true;
  }
  
  public static boolean getLocked()
  {
    return locked;
  }
  
  public static boolean getStoped() {
    return stoped;
  }
  
}
