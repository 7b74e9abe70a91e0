/*
 * Keeps a shared list of registered SafeThreads and runs one background thread that drops entries
 * that are no longer alive every 1.5 seconds. SafeThread constructors add to the list through
 * addThread. startManager replaces any running sweeper, stopManager asks it to end, and allStop
 * stops every listed thread and empties the list. getSafeThreadListHTML renders the list as a
 * self-refreshing status page. The sweep and the page lock the list, and Vector's own methods take
 * that same lock.
 */
package com.lordara.shttp.server.resource;

import com.lordara.shttp.server.Logger;
import com.lordara.shttp.server.SHTTPServer;

import java.util.Vector;

public class SafeThreadManager extends SafeThread{
    private static Vector threadList = new Vector();
    private static SafeThreadManager tm = null;
    /**
     * run checks this each round, so setting it ends the sweep within about 1.5 seconds.
     */
    protected boolean stop = false;
    public static void addThread(SafeThread t){
        // Vector.add locks the list, so registering waits while a sweep or page build holds it.
        threadList.add(t);
    }

    public static void allStop() {
        Thread t = null;
        for(int i=0; i<threadList.size(); i++) {
            t = (Thread)threadList.elementAt(i);
            if(t!=null){
                // Each listed thread is forcibly stopped, with failures ignored, and then the list
                // is cleared.
                try{t.stop();}catch(Exception ex) {}
            }
        }
        threadList.clear();
    }

    public static void startManager(){
        // A manager that is still running is told to stop and given one sweep interval before it
        // is replaced.
        if(tm!=null && tm.stop!=true){
            try{
                tm.stop = true;
                Thread.sleep(1500);
                tm.destroy();
                tm = null;
            }catch(Exception e) {}
        }
        tm = new SafeThreadManager();
        tm.setName("Safe Thread Manager");
        tm.stop = false;
        tm.start();
        Logger.info("", "", "property", "S-HTTP Server 보안 쓰레드 메니저가 시작되었습니다.");
    }
    public static void stopManager(){
        // Only the flag is set: the old thread exits after its current sleep. tm is cleared at
        // once, so the next startManager builds a new one.
        if(tm!=null) tm.stop = true;
        tm = null;
        Logger.info("", "", "property", "S-HTTP Server 보안 쓰레드 메니저가 종료되었습니다.");
    }
    public void run(){
        int size;
        Thread t;
        while(stop!=true){
            synchronized(threadList) {
                size = threadList.size();
                // Walking backwards keeps unvisited indices stable while dead entries are removed.
                // A thread that is built but not yet started is not alive either, so a sweep that
                // runs before start drops it.
                for(int i=size-1; i>=0; i--) {
                    t = (Thread)threadList.elementAt(i);
                    if(t==null) continue;
                    if(!t.isAlive())
                        threadList.removeElementAt(i);
                }
            }
            try{sleep(1500);}catch(Exception e){}
        }
    }

    public static String getSafeThreadListHTML(){
        StringBuffer strOut = null;
        SafeThread tinfo = null;
        int tcnt = 0;
        try{
            strOut = new StringBuffer();
            strOut.append("<html>\r\n");
            // The page reloads every 3 seconds and declares euc-kr text.
            strOut.append("<head><title>S-HTTP Safe Thread List</title><meta http-equiv=Refresh content=3><meta http-equiv=\"content-type\" content=\"text/html; charset=euc-kr\"></head>\r\n");
            strOut.append("<body style='font-family:돋움;'>\r\n");
            strOut.append(new StringBuffer().append("SHTTP Server Version : ").append(SHTTPServer.getVersion()).append("<br>\r\n").toString());
            // If the local address cannot be resolved, that line is left out.
            try{strOut.append(new StringBuffer().append("서버 IP 주소 : ").append(java.net.InetAddress.getLocalHost().getHostAddress().toString()).append("<br>\r\n").toString());}catch(Exception e){}
            tcnt = threadList.size();
            strOut.append(new StringBuffer().append("JVM Version : ").append(SHTTPServer.JVMVersionInfo).append("<br>\r\n").toString());
            strOut.append(new StringBuffer().append("Java WAS 정보 : ").append(SHTTPServer.JavaWASInfo).append("<br>\r\n").toString());
            strOut.append(new StringBuffer().append("Servlet Version : ").append(SHTTPServer.ServletVersionInfo).append("<br>\r\n").toString());
            strOut.append(new StringBuffer().append("Thread 수 : ").append(tcnt).append("<br>\r\n").toString());
            strOut.append(new StringBuffer().append("현재시간 : ").append(new java.sql.Timestamp(System.currentTimeMillis()).toString()).append(" <br><br>\r\n").toString());
            strOut.append("<table border=1 cellpadding=0 cellspacing=1 style='border-collapse:collapse;font-size:9pt'>");
            strOut.append("<tr height=25 bgcolor='#eeeeee'>\r\n");
            strOut.append("\t<th width=80 align=center>No</th>\r\n");
            strOut.append("\t<th width=160 align=center>Name</th>\r\n");
            strOut.append("\t<th width=160 align=center>Creation Time</th>\r\n");
            strOut.append(" <th width=160 align=center>Start Time</th>\r\n");
            strOut.append(" <th width=160 align=center>Status</th>\r\n");
            strOut.append("</tr>\r\n");
            synchronized(threadList) {
                for(int i=0; i<threadList.size(); i++){
                    tinfo = (SafeThread)threadList.elementAt(i);
                    strOut.append("<tr height=25>\r\n");
                    strOut.append(new StringBuffer().append("\t<td width=80 align=center>").append(i+1).append("</td>\r\n").toString());
                    strOut.append(new StringBuffer().append("\t<td width=160 align=center style='color:blue'>").append(tinfo.getName()).append("</td>\r\n").toString());
                    strOut.append(new StringBuffer().append("\t<td width=160 align=center>").append(new java.sql.Timestamp(tinfo.getCreationTime()).toString()).append("</td>\r\n").toString());
                    strOut.append(new StringBuffer().append("\t<td width=160 align=center>").append(new java.sql.Timestamp(tinfo.getStartTime()).toString()).append("</td>\r\n").toString());
                    // A thread that is not alive shows as interrupted when its interrupt flag is
                    // set; otherwise it gets the fallback label.
                    if(tinfo.isAlive())
                        strOut.append("\t<td width=160 align=center style='color:blue'>alive</td>\r\n");
                    else if(tinfo.isInterrupted())
                        strOut.append("\t<td width=160 align=center style='color:red'>interrupted</td>\r\n");
                    else
                        strOut.append("\t<td width=160 align=center>unkwoun</td>\r\n");
                    strOut.append("</tr>\r\n");
                }
            }
            strOut.append("</table>\r\n</body>\r\n</html>");
            return strOut.toString();
        }catch(Exception ex){
            // On any failure, only the refresh tag is returned, so the browser retries in 3
            // seconds.
            return "<meta http-equiv=Refresh content=3>";
        }
    }
}
