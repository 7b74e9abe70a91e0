package com.lordara.shttp.server;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * Servlet-style session kept by this server. It also tracks a client sequence number and the gaps
 * in it.
 */
public class SecureSession implements HttpSession, Serializable {

	/**
	 * 보안세션의 정보를 담기위한 저장변수
	 */
	public Map map = null;

	protected long creationTime;
	protected long lastAccessedTime;
	protected int secureSequence;
	protected String sessionID;
	protected String clientIP;
	protected int sessionInterval;
	/**
	 * Transient, so after deserialization this is null until setServletContext is called.
	 */
	protected transient ServletContext servletContext;
	protected Vector exceptedSecureSequenceSet = new Vector();
	protected long requestCount = 0;
	
	public SecureSession(String sessionID, String clientIP) {
		super();

		// Single operations are synchronized. Copying or iterating must hold the map's lock, as
		// getAttributeNames and clone do.
		map = Collections.synchronizedMap(new HashMap());
		creationTime = System.currentTimeMillis();
		lastAccessedTime = System.currentTimeMillis();
		secureSequence = 0;
		this.sessionID = sessionID;
		this.clientIP = clientIP;
		// The setting is in minutes and the interval is in seconds; 30 gives 1800.
		this.sessionInterval = EnvSetup.SecureSessionAliveTime * 60;
		this.servletContext = null;
	}

	/**
	 * 보안세션을 새로 생성하기 위해서 사용하는 메소드
	 */
	public void reCreate() {
		map.clear();
		creationTime = System.currentTimeMillis();
		lastAccessedTime = System.currentTimeMillis();
		secureSequence = 0;
	}

	/**
	 * 세션이 액세스되었을때, 마지막 액세스 시간을 다시 생성
	 *
	 */
	public void touch() {
		lastAccessedTime = System.currentTimeMillis();
	}

	/**
	 * 주어진 이름에 따라서 오브젝트를 보안세션에 저장
	 *
	 * @param name  오브젝트를 매핑하기 위한 이름
	 * @param value 오브젝트
	 */
	public void setAttribute(String name, Object value) {
		// A null sessionID means the session was cleared. Every guarded method throws here, except
		// in BMT mode, where a fixed ID is put back and the call goes on.
		if(sessionID == null) {
			if(EnvSetup.BMTMode) {
				sessionID = "SHTTP_BMT_SESSIONID";
			} else {
				throw new IllegalStateException("이미 무효화된(Invalidated) 보안 세션이므로 더이상 사용할 수 없습니다.");
			}
		}
		touch();
		
		// In cluster mode, Serializable values whose class name does not start with "java." are
		// stored wrapped. getAttribute unwraps them.
		if(value != null && EnvSetup.SecureSessionClusterMode > 0
			&& value instanceof java.io.Serializable) {
			String clsName = value.getClass().getName();
			if(!clsName.startsWith("java.")) {
				value = new SerializableObject(value);
			}
		}
		
		try {
			map.put(name, value);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 보안세션에서 저장된 오브젝트를 반환
	 *
	 * @param   name    오브젝트를 매핑하기 위한 이름
	 * @return  매핑된 오브젝트
	 */
	public Object getAttribute(String name) {
		if(sessionID == null) {
			if(EnvSetup.BMTMode) {
				sessionID = "SHTTP_BMT_SESSIONID";
			} else {
				throw new IllegalStateException("이미 무효화된(Invalidated) 보안 세션이므로 더이상 사용할 수 없습니다.");
			}
		}
		touch();

		try {
			Object value = map.get(name);
			if(value != null && value instanceof SerializableObject) {
				value = ((SerializableObject)value).getObject();
			}
			return value;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 보안세션에 매핑된 오브젝트의 이름들을 반환
	 *
	 * @return 매핑된 이름들을 가진 오브젝트들
	 */
	public Enumeration getAttributeNames() {
		if(sessionID == null) {
			if(EnvSetup.BMTMode) {
				sessionID = "SHTTP_BMT_SESSIONID";
			} else {
				throw new IllegalStateException("이미 무효화된(Invalidated) 보안 세션이므로 더이상 사용할 수 없습니다.");
			}
		}
		touch();

		try {
			// Copies the map under its lock so the enumeration does not see later changes. A null
			// value makes the Hashtable copy throw; that is caught and null is returned.
			synchronized(map) { return new Hashtable(map).keys(); }
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 보안세션이 생성된 시간을 반환
	 *
	 * @return 보안세션이 생성된 시간
	 */
	public long getCreationTime() {
		if(sessionID == null) {
			if(EnvSetup.BMTMode) {
				sessionID = "SHTTP_BMT_SESSIONID";
			} else {
				throw new IllegalStateException("이미 무효화된(Invalidated) 보안 세션이므로 더이상 사용할 수 없습니다.");
			}
		}
		return creationTime;
	}

	/**
	 * 보안세션의 유일한 세션 ID를 반환
	 *
	 * @return 보안세션 유일한 ID
	 */
	public String getId() {
		return sessionID;
	}

	/**
	 * 마지막 액세스된 시간을 반환한다.
	 *
	 * @return 마지막 액세스 시간
	 */
	public long getLastAccessedTime() {
		if(sessionID == null) {
			if(EnvSetup.BMTMode) {
				sessionID = "SHTTP_BMT_SESSIONID";
			} else {
				throw new IllegalStateException("이미 무효화된(Invalidated) 보안 세션이므로 더이상 사용할 수 없습니다.");
			}
		}
		return lastAccessedTime;
	}

	/**
	 * 마지막에 액세스된 URI 반환
	 *
	 * @return URI
	 */
	public String getLastAccessedURI() {
		try {
			// Reads the map directly, with no invalidation check or touch. A String is never
			// wrapped, so the cast holds.
			return (String)map.get("_shttp_last_access_uri_");
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 마지막 리퍼러(Referer) URI 반환
	 *
	 * @return 리퍼러(Referer) URI
	 */
	public String getLastRefererURI() {
		try {
			return (String)map.get("_shttp_last_referer_uri_");
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 보안세션 유지 시간을 반환
	 *
	 * @return 최대 보안세션 유지시간
	 */
	public int getMaxInactiveInterval() {
		return sessionInterval;
	}

	/**
	 * 서블릿 컨텍스트를 반환
	 *
	 * @return 서블릿 컨텍스트
	 */
	public ServletContext getServletContext() {
		return servletContext;
	}

	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	/**
	 * 지원하지 않음
	 *
	 * @return null
	 */
	public HttpSessionContext getSessionContext() {
		return null;
	}

	/**
	 * 이름에 매핑되어 있는 오브젝트를 반환.
	 *
	 * @return 이름에 따른 오브젝트 반환
	 */
	public Object getValue(String name) {
		return getAttribute(name);
	}

	/**
	 * 매핑된 이름들을 반환
	 *
	 * @return 매핑된 이름들의 배열
	 */
	public String[] getValueNames() {
		if(sessionID == null) {
			if(EnvSetup.BMTMode) {
				sessionID = "SHTTP_BMT_SESSIONID";
			} else {
				throw new IllegalStateException("이미 무효화된(Invalidated) 보안 세션이므로 더이상 사용할 수 없습니다.");
			}
		}
		touch();
		
		try {
			return (String[])map.keySet().toArray(new String[0]);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 보안세션 무효화(메모리 해제)
	 *
	 */
	public void invalidate() {
		clear();
	}

	/**
	 * 새로 생성된 보안세션인지 여부 반환
	 *
	 */
	public boolean isNew() {
		// "New" here means nothing is stored yet, regardless of what the client knows.
		return map.isEmpty();
	}

	/**
	 * 보안세션에 이름에 매핑된 오브젝트를 저장.
	 *
	 * @param name  이름
	 * @param value 오브젝트
	 */
	public void putValue(String name, Object value) {
		setAttribute(name, value);
	}

	/**
	 * 이름에 따른 저장된 오브젝트를 제거.
	 *
	 * @param name 오브젝트에 매핑된 이름
	 */
	public void removeValue(String name) {
		removeAttribute(name);
	}

	/**
	 * 이름에 따른 저장된 오브젝트를 제거.
	 *
	 * @param name 오브젝트에 매핑된 이름
	 */
	public void removeAttribute(String name) {
		if(sessionID == null) {
			if(EnvSetup.BMTMode) {
				sessionID = "SHTTP_BMT_SESSIONID";
			} else {
				throw new IllegalStateException("이미 무효화된(Invalidated) 보안 세션이므로 더이상 사용할 수 없습니다.");
			}
		}
		touch();
		
		try {
			map.remove(name);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void setMaxInactiveInterval(int interval) {
		sessionInterval = interval;
	}

  /**
   * 이 세션을 사용할 수 없도록 자료구조들만 삭제함.
   */
	public void clear() {
		if(sessionID == null) {
			if(EnvSetup.BMTMode) {
				sessionID = "SHTTP_BMT_SESSIONID";
			} else {
				throw new IllegalStateException("이미 무효화된(Invalidated) 보안 세션이므로 더이상 사용할 수 없습니다.");
			}
		}
		try {
			secureSequence = 0;
			
			// In BMT mode the ID, times and interval are kept, so the session stays usable after
			// clear.
			if(!EnvSetup.BMTMode) {
				creationTime = 0;
				lastAccessedTime = 0;
				sessionID = null;
				sessionInterval = EnvSetup.SecureSessionAliveTime * 60;
			}
			
			clientIP = null;
			servletContext = null;
			map.clear();
			exceptedSecureSequenceSet.clear();
		} catch(Exception e) {
		}
	}

	/**
	 * 보안시퀀스를 세션에 저장
	 *
	 * @param seq 시퀀스
	 * @param clientInfo 로그용 클라이언트 정보
	 * @param req_URI 로그용 요청 URI
	 * @return 저장성공 여부
	 */
	public synchronized boolean updateSecureSequence(int seq, String clientInfo, String req_URI) {
		// Accepts the next number, or a jump ahead, which records the skipped range. A lower
		// number is accepted only once, from a recorded range.
		if(seq == secureSequence + 1) {
			secureSequence++;
			return true;
		} else if(seq > secureSequence + 1) {
			// The oldest ranges are dropped before adding, so up to buffer size plus one ranges
			// can be held.
			while(exceptedSecureSequenceSet.size() > EnvSetup.SecureSequenceBufferSize) {
				exceptedSecureSequenceSet.removeElementAt(0);
			}
			// For example, with a current value of 5 and seq 9, the range 6..8 is recorded and the
			// current value becomes 9.
			SecureSequenceSet ss = new SecureSequenceSet(secureSequence + 1, seq - 1);
			exceptedSecureSequenceSet.add(ss);
			if(Logger.isDebug()) { Logger.debug(clientInfo, req_URI, "plugin", new StringBuffer("예외 Sequence 적용(시작 : ").append(ss.start).append(", 끝 : ").append(ss.end).append(")").toString()); }
			secureSequence = seq;
			return true;
		} else {
			if(Logger.isDebug()) { Logger.debug(clientInfo, req_URI, "plugin", new StringBuffer("예외 Sequence 처리 시작, 클라이언트  : ").append(seq).append(", 예외셋수 : ").append(exceptedSecureSequenceSet.size()).toString()); }
			int result;
			// Searches from the newest range. Each accepted late number is taken out of its range,
			// so sending it again fails.
			for(int i = exceptedSecureSequenceSet.size() - 1; i >= 0; i--) {
				SecureSequenceSet ss = (SecureSequenceSet)exceptedSecureSequenceSet.elementAt(i);
				result = ss.checkValid(seq);
				if(Logger.isDebug()) { Logger.debug(clientInfo, req_URI, "plugin", new StringBuffer("예외 Sequence 비교(시작 : ").append(ss.start).append(", 끝 : ").append(ss.end).append(", 클라이언트 : ").append(seq).append(") 비교 결과 : ").append(result).toString()); }
				if(result == 0) {
					exceptedSecureSequenceSet.removeElementAt(i);
					return true;
				} else if(result == 1) {
					ss.start++;
					return true;
				} else if(result == 2) {
					ss.end--;
					return true;
				} else if(result == 3) {
					// Splits the range around seq. s2 is inserted first so that s1 ends up in
					// front of it and the order stays ascending.
					SecureSequenceSet s1 = new SecureSequenceSet(ss.start, seq - 1);
					SecureSequenceSet s2 = new SecureSequenceSet(seq + 1, ss.end);
					exceptedSecureSequenceSet.removeElementAt(i);
					exceptedSecureSequenceSet.insertElementAt(s2, i);
					exceptedSecureSequenceSet.insertElementAt(s1, i);
					return true;
				} else if(ss.end > seq) {
					continue;
				}
			}
		}
		// Reached for a repeat of the current value or an old number not in any range.
		return false;
	}

	/**
	 * 보안시퀀스 설정
	 *
	 * @param seq 보안 시퀀스 번호
	 */
	public void setSecureSequence(int seq) {
		secureSequence = seq;
	}

	/**
	 * 보안시퀀스 번호 반환
	 *
	 * @return 보안 시퀀스 번호
	 */
	public int getSecureSequence() {
		return secureSequence;
	}

	/**
	 * 세션 아이디 반환
	 *
	 * @return 세션 아이디
	 */
	public String getID() {
		return sessionID;
	}

	/**
	 * 클라이언트 IP 반환
	 *
	 * @return 클라이언트 IP
	 */
	public String getClientIP() {
		return clientIP;
	}
	
	public void addRequestCount() {
		requestCount++;
	}
	
	public long getRequestCount() {
		return requestCount;
	}
	
	public Object clone() {
		// requestCount is not copied, so the clone starts at 0.
		SecureSession s = new SecureSession(sessionID, clientIP);
		s.creationTime = creationTime;
		s.lastAccessedTime = lastAccessedTime;
		s.secureSequence = secureSequence;
		s.sessionInterval = sessionInterval;
		s.servletContext = servletContext;
		
		synchronized(map) {
			String attrs[] = (String[])map.keySet().toArray(new String[0]);
			for(int i = 0; i < attrs.length; i++) {
				s.map.put(attrs[i], map.get(attrs[i]));
			}
		}
		
		// The range objects are shared, not copied, so a later start or end change in either
		// session affects both.
		synchronized(exceptedSecureSequenceSet) {
			for(int i = 0; i < exceptedSecureSequenceSet.size(); i++) {
				s.exceptedSecureSequenceSet.addElement(exceptedSecureSequenceSet.elementAt(i));
			}
		}
		
		return s;
	}

	protected void finalize() {
		if(!EnvSetup.ObjectGCFlag) { return; }
		Logger.temp(clientIP, "", "gc", "@@@@ SecureSession.class 가비지 컬렉터 수행 @@@@");
		if(map != null) { map.clear(); map = null; }
		sessionID = null;
		clientIP = null;
		servletContext = null;
		if(exceptedSecureSequenceSet != null) { exceptedSecureSequenceSet.clear(); exceptedSecureSequenceSet = null; }
	}
}

// end of file.
