/*
 * Keeps one client's security session behind the HttpSession interface: attributes in a
 * synchronized map, timestamps, the client IP, and a secure sequence counter that each request
 * must advance. Most attribute and time accessors first check sessionID. Once clear() or
 * invalidate() has nulled it, they throw IllegalStateException, except in EnvSetup.BMTMode, where
 * a fixed ID is put back and the call goes on. Attribute reads and writes call touch() to refresh
 * lastAccessedTime. updateSecureSequence accepts the next number and records skipped numbers as
 * ranges in exceptedSecureSequenceSet. It later accepts each skipped number once, by shrinking or
 * splitting its range.
 */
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

public class SecureSession implements HttpSession, Serializable{
  /**
   * The constructor replaces this null with a synchronized HashMap. getAttributeNames and clone
   * hold the map's own lock while copying from it.
   */
  public Map map = null;
  protected long creationTime;
  protected long lastAccessedTime;
  /**
   * Highest sequence number accepted so far; it starts at 0, so the first request must send 1 or
   * more.
   */
  protected int secureSequence;
  protected String sessionID;
  protected String clientIP;
  protected int sessionInterval;
  /**
   * Transient: after deserialization this is null until setServletContext is called.
   */
  protected transient ServletContext servletContext;
  /**
   * Ranges of skipped sequence numbers that may still arrive late, oldest first;
   * updateSecureSequence trims it from index 0.
   */
  protected Vector exceptedSecureSequenceSet = new Vector();
  protected long requestCount = 0;

  public SecureSession(String sessionID, String clientIP)
  {
    map = Collections.synchronizedMap(new HashMap());
    this.creationTime = System.currentTimeMillis();
    this.lastAccessedTime = System.currentTimeMillis();
    this.secureSequence = 0;
    this.sessionID = sessionID;
    this.clientIP = clientIP;
    // For example, a SecureSessionAliveTime of 30 gives 1800, the value getMaxInactiveInterval
    // returns.
    this.sessionInterval = EnvSetup.SecureSessionAliveTime*60;
    this.servletContext = null;
  }

  /**
   * Resets the attributes, timestamps and sequence counter, but keeps the ID, client IP, interval,
   * skipped-range list and request count.
   */
  public void reCreate()
  {
    map.clear();
    this.creationTime = System.currentTimeMillis();
    this.lastAccessedTime = System.currentTimeMillis();
    this.secureSequence = 0;
  }

  public void touch()
  {
    this.lastAccessedTime = System.currentTimeMillis();
  }

  public void setAttribute(String name, Object value)
  {
    // The same guard opens most public methods: a null ID means clear() has run, and BMT mode
    // restores a fixed ID instead of failing.
    if(this.sessionID == null){
      if(EnvSetup.BMTMode){
        this.sessionID = "SHTTP_BMT_SESSIONID";
      }else{
        throw new IllegalStateException(
                       "이미 무효화된(Invalidated) 보안 세션이므로 더이상 사용할 수 없습니다.");
      }  
    }

    touch();
    // In cluster mode, serializable values of classes outside java.* are stored wrapped in
    // SerializableObject, and getAttribute unwraps them so callers get back what they set; Strings
    // and other java.* values are stored as they are.
    if(value != null && EnvSetup.SecureSessionClusterMode > 0 && value instanceof Serializable){
      String clsName = value.getClass().getName();
      if(!clsName.startsWith("java.")){
        value = new SerializableObject(value);
      }
    }

    try{
      map.put(name, value);
    }
    catch(Exception e){ 
      e.printStackTrace();
    }
  }

	public Object getAttribute(String name) 
	{
    if(this.sessionID == null){
      if(EnvSetup.BMTMode){
        this.sessionID = "SHTTP_BMT_SESSIONID";
      }else{
        throw new IllegalStateException(
                       "이미 무효화된(Invalidated) 보안 세션이므로 더이상 사용할 수 없습니다.");
      }
    }

    touch();
    try{
      Object value = map.get(name);
      // Unwraps values that setAttribute wrapped for cluster mode.
      if(value != null && value instanceof SerializableObject){
        value = ((SerializableObject)value).getObject();
      }
      return value;
	  }
    catch(Exception e){ 
      e.printStackTrace();
	  }
    return null;
  }

  public Enumeration getAttributeNames()
  {
    if(this.sessionID == null){
      if(EnvSetup.BMTMode){
        this.sessionID = "SHTTP_BMT_SESSIONID";
      }else{
        throw new IllegalStateException(
                       "이미 무효화된(Invalidated) 보안 세션이므로 더이상 사용할 수 없습니다.");
      }
    }

			touch();
    try{
      // Copies the keys into a Hashtable while holding the map's lock, so the returned enumeration
      // does not change with later puts and removes.
      synchronized(map){ return new Hashtable(map).keys(); }
	  }
    catch(Exception e){ 
      e.printStackTrace();
	  }
    return null;
  }

  public long getCreationTime()
  {
    if(this.sessionID == null){
      if(EnvSetup.BMTMode){
        this.sessionID = "SHTTP_BMT_SESSIONID";
      }else{
        throw new IllegalStateException(
                       "이미 무효화된(Invalidated) 보안 세션이므로 더이상 사용할 수 없습니다.");
      }
    }

    return creationTime; 
  }

  public String getId()
  {
    return sessionID; 
  }

  public long getLastAccessedTime()
  {
    if(this.sessionID == null){
      if(EnvSetup.BMTMode){
        this.sessionID = "SHTTP_BMT_SESSIONID";
      }else{
        throw new IllegalStateException(
                       "이미 무효화된(Invalidated) 보안 세션이므로 더이상 사용할 수 없습니다.");
      }
    }

    return lastAccessedTime; 
  }

  public String getLastAccessedURI()
  {
    try{
      // Read straight from the map without unwrapping; a String value is never wrapped, because
      // its class name starts with java.
      return (String) map.get("_shttp_last_access_uri_");
    }
    catch(Exception e){ 
      e.printStackTrace();
    }
    return null;
  }

  public String getLastRefererURI()
  {
    try{
      return (String) map.get("_shttp_last_referer_uri_");
    }
    catch(Exception e){ 
      e.printStackTrace();
    }
    return null;
  }

  public int getMaxInactiveInterval()
  {
    return sessionInterval; 
  }

  public ServletContext getServletContext(){
    return servletContext;
  }

  public void setServletContext(ServletContext servletContext){
    this.servletContext = servletContext;
  }

  public HttpSessionContext getSessionContext()
  {
    return null;
  }

  public Object getValue(String name)
  {
    return getAttribute(name);
  }

  public String[] getValueNames()
  {
    if(this.sessionID == null){
      if(EnvSetup.BMTMode){
        this.sessionID = "SHTTP_BMT_SESSIONID";
      }else{
        throw new IllegalStateException(
                       "이미 무효화된(Invalidated) 보안 세션이므로 더이상 사용할 수 없습니다.");
      }
    }

    touch();
    try{
      // Returns a new array of the keys; an empty map gives a zero-length array.
      return (String[])map.keySet().toArray(new String[0]);
    }
    catch(Exception e){ 
      e.printStackTrace();
    }
    return null;
  }

  public void invalidate()
  {
    // Outside BMT mode, clear() nulls the ID, so every guarded method throws afterwards.
    clear();
  }

  public boolean isNew()
  {
    // A session counts as new while it holds no attributes, whatever its age.
    return map.isEmpty();
  }

  public void putValue(String name, Object value)
  {
    setAttribute(name, value);
  }

  public void removeValue(String name)
  {
    removeAttribute(name);
  }

  public void removeAttribute(String name)
  {
    if(this.sessionID == null){
      if(EnvSetup.BMTMode){
        this.sessionID = "SHTTP_BMT_SESSIONID";
      }else{
        throw new IllegalStateException(
                       "이미 무효화된(Invalidated) 보안 세션이므로 더이상 사용할 수 없습니다.");
      }
    }

    touch();
    try{
      map.remove(name);
    }
    catch(Exception e){ 
      e.printStackTrace();
    }
  }

  public void setMaxInactiveInterval(int interval) 
  {
    this.sessionInterval = interval;
  }

  public void clear()
  {
    if(this.sessionID == null){
      if(EnvSetup.BMTMode){
        this.sessionID = "SHTTP_BMT_SESSIONID";
      }else{
        throw new IllegalStateException(
                       "이미 무효화된(Invalidated) 보안 세션이므로 더이상 사용할 수 없습니다.");
      }
    }

    try{
      this.secureSequence = 0;
      // In BMT mode the ID, timestamps and interval survive, so the session stays usable;
      // otherwise the null ID marks it invalid.
      if(!EnvSetup.BMTMode){
        this.creationTime = 0;
        this.lastAccessedTime = 0;
        this.sessionID = null;
        this.sessionInterval = EnvSetup.SecureSessionAliveTime*60;
      }
      this.clientIP = null;
      this.servletContext = null;
      map.clear();
      this.exceptedSecureSequenceSet.clear();
    }
    catch(Exception e){ }
  }

  // Secure Sequence 에 대한 check

  public synchronized boolean updateSecureSequence(int seq, String clientInfo, String req_URI)
  {
    // The next expected number: with secureSequence 5 and seq 6, the counter becomes 6.
    if(seq==(secureSequence+1)){ 
      secureSequence++;
      return true;
    }

    // A jump ahead is accepted: with secureSequence 5 and seq 9, the range (6,8) is stored and
    // secureSequence becomes 9.
    if(seq > (secureSequence+1)){
      // Drops the oldest ranges while more than SecureSequenceBufferSize are held; since this runs
      // before the add, the list can end up one over that size.
      while(exceptedSecureSequenceSet.size() > EnvSetup.SecureSequenceBufferSize)
        exceptedSecureSequenceSet.removeElementAt(0);

      SecureSequenceSet ss = new SecureSequenceSet(secureSequence+1, seq-1);
      exceptedSecureSequenceSet.add(ss);
      if(Logger.isDebug())
        Logger.debug(clientInfo,req_URI,"plugin",
           "예외 Sequence 적용(시작 : "+ ss.start + ", 끝 : "+ss.end+")");
      secureSequence = seq;
      return true;
    }

    // Here seq is at or below the counter, so it is accepted only if a stored range takes it,
    // searched newest first.
    if(Logger.isDebug())
      Logger.debug(clientInfo,req_URI,"plugin","예외 Sequence 처리 시작, 클라이언트  : " + 
       seq + ", 예외셋수 : " + exceptedSecureSequenceSet.size());

    for(int i=exceptedSecureSequenceSet.size()-1; i>=0; i--){
      SecureSequenceSet ss = (SecureSequenceSet)exceptedSecureSequenceSet.elementAt(i);
      int result = ss.checkValid(seq);

      if(Logger.isDebug())
        Logger.debug(clientInfo,req_URI,"plugin","예외 Sequence 비교(시작 : "+ ss.start
           + ", 끝 : "+ss.end+", 클라이언트 : " + seq + ") 비교 결과 : " + result);

      // Each result consumes seq from the range: 0 drops the range, 1 raises start, 2 lowers end,
      // and 3 splits it around seq. With range (6,8) and seq 7, a result of 3 leaves (6,6) then
      // (8,8) in its place. Any other result moves on to the next older range.
      if(result == 0){
        exceptedSecureSequenceSet.removeElementAt(i);
        return true;
      }else if(result == 1){
        ss.start++;
        return true;
      }else if(result == 2){
        ss.end--;
        return true;
      }else if(result == 3){
        SecureSequenceSet s1 = new SecureSequenceSet(ss.start, seq-1);
        SecureSequenceSet s2 = new SecureSequenceSet(seq+1, ss.end);
        exceptedSecureSequenceSet.removeElementAt(i);
        exceptedSecureSequenceSet.insertElementAt(s2, i);
        exceptedSecureSequenceSet.insertElementAt(s1, i);
        return true;
      }
      if(ss.end > seq){ }
    }
    // No range took seq, so a repeated or unrecorded number is refused.
    return false;
  }

  public void setSecureSequence(int seq){ secureSequence = seq; }
  public int getSecureSequence(){ return secureSequence; }
  public String getID(){ return sessionID; }
  public String getClientIP(){ return clientIP; }
  /**
   * requestCount is never reset by clear() or reCreate().
   */
  public void addRequestCount(){ requestCount++; }
  public long getRequestCount(){ return requestCount; }

  /**
   * The copy holds the same attribute value and SecureSequenceSet instances as this session, so a
   * range shrunk in one shows in the other; requestCount starts at 0 in the copy.
   */
  public Object clone(){
    SecureSession s = new SecureSession(sessionID, clientIP);
    s.creationTime = creationTime;
    s.lastAccessedTime = lastAccessedTime;
    s.secureSequence = secureSequence;
    s.sessionInterval = sessionInterval;
    s.servletContext = servletContext;

    synchronized(map){
      String[] names = (String[])map.keySet().toArray(new String[0]);
      for(int i=0; i < names.length; i++)
        s.map.put(names[i], map.get(names[i]));
    }

    synchronized(exceptedSecureSequenceSet){
      for(int i=0; i < exceptedSecureSequenceSet.size(); i++)
        s.exceptedSecureSequenceSet.addElement(exceptedSecureSequenceSet.elementAt(i));
    }

    return s;
  }

  protected void finalize()
  { 
    // Runs only when EnvSetup.ObjectGCFlag is set; it logs, then drops the references this object
    // holds.
    if(!EnvSetup.ObjectGCFlag)return;
    Logger.temp(clientIP,"","gc", "@@@@ SecureSession.class 가비지 컬렉터 수행 @@@@");
    if(map != null){
      map.clear();
      map = null;
    }

    sessionID = null;
    clientIP = null;
    servletContext = null;

    if(exceptedSecureSequenceSet != null){
      exceptedSecureSequenceSet.clear();
      exceptedSecureSequenceSet = null;
    }
  }
}
