/*
 * Opens a socket to one host and port on its own thread and hands it out once, only while it is
 * younger than SocketManager's alive time. init records the attempt time and starts the thread.
 * run sets creationTime, which isReady, isValid and getSocket read.
 */
package com.lordara.shttp.server.resource;

import java.net.Socket;

/**
 * 소켓 연결 정보를 관리한다.
 * 소켓 연결은 별도 쓰레드에서 생성된다.
 */
public class ConnectionInfo extends Thread{
    private Socket socket = null;
    /**
     * -1 while the attempt is pending, the connect time on success, 0 after failure, hand-out or
     * destroy.
     */
    private long creationTime = -1;
    private long trialTime = 0;
    private String ipAddr = null;
    private int port = 0;

    public ConnectionInfo(String ipAddr, int port) {
        this.ipAddr = ipAddr;
        this.port = port;
    }

    public void init(){
        trialTime = System.currentTimeMillis();
        this.start();
    }

    public void run()
    {
        try{
            socket = new Socket(ipAddr, port);
            // Linger 0 makes close reset the connection at once.
            socket.setSoLinger(true, 0);
            creationTime = System.currentTimeMillis();
        }catch(Exception e){
            socket = null;
            creationTime = 0;
            ipAddr = null;
            port = 0;
        }
    }
    public Socket getSocket() {
        if(socket==null) return null;

        // A valid socket is returned and the fields are cleared, so a second call gets null. An
        // expired socket is closed instead.
        if(isValid())
        {
            Socket retSocket = socket;
            socket = null;
            creationTime = 0;
            ipAddr = null;
            port = 0;
            return retSocket;
        }
        destory();
        return null;
    }

    public long getTrialTime()
    {
        return trialTime;
    }

    public long getCreationTime()
    {
        return creationTime;
    }
    public boolean isReady(){
        if(creationTime<0) return true;
        else return false;
    }

    public boolean isValid() {
        if(creationTime<=0) return false;
        if(getValidTime()>0) return true;
        return false;
    }

    public long getValidTime()
    {
        // Remaining lifetime in milliseconds, floored at 0: created at T with an alive time of 30,
        // it lasts until T+30000.
        long t = creationTime+SocketManager.getSocketAliveTime()*1000-System.currentTimeMillis();
        if( t<0 ) return 0;

        return t;
    }

    public void destory(){
        try{ if(socket!=null) socket.close(); }catch (Exception ex) {}
        socket = null;
        creationTime = 0;
        ipAddr = null;
        port = 0;
    }

    public String getHostInfo()
    {
        return new StringBuffer().append(ipAddr).append(":").append(port).toString();
    }

    public String getIPAddr() {
        return ipAddr;
    }

    public int getPort() {
        return port;
    }
}
