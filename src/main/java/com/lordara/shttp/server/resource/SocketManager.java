/*
 * Keeps a pool of pre-opened connections for each registered host, and a background thread refills
 * it. Hosts are stored as ip/port/plugin triples in three parallel vectors, edited by addHost and
 * removeHost and read by run() under the ipList lock. Each pass of the thread drops entries that
 * are neither ready nor valid, counts the rest per host, and creates ConnectionInfo objects until
 * each host has socketPoolSize of them. getSocket takes a matching valid entry out of the pool, or
 * opens a new Socket if none is found. The refill thread runs only after startPool, and
 * getSocketPoolListHTML renders a status page.
 */
package com.lordara.shttp.server.resource;

import com.lordara.shttp.server.Logger;
import com.lordara.shttp.server.SHTTPServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.Timestamp;
import java.util.Vector;

public class SocketManager	extends SafeThread
{
	/**
	 * ipList, portList and pluginNameList are parallel: index i in all three describes one host,
	 * so every insert and removal touches all three at the same index.
	 */
	private static Vector ipList = new Vector();
	private static Vector portList = new Vector();
	private static Vector pluginNameList = new Vector();
	/**
	 * Holds ConnectionInfo entries for all hosts; getSocket, run and the status page synchronize
	 * on this vector while scanning it.
	 */
	private static Vector socketList = new Vector();

	public static int socketAliveTime = 20;		//소켓 유지시간(sec)
	public static int socketPoolSize = 5;			//호스트 당 유지할 소켓 수 
	
	/**
	 * The one running refill thread; startPool replaces it and stopPool clears it.
	 */
	private static SocketManager sm = null;
	
	/**
	 * Polled once per loop in run(), so setting it ends the thread after the current pass and
	 * sleep.
	 */
	protected boolean	stop = false;
	
	public static void setSocketAliveTime(int sec)
	{
		socketAliveTime = sec;
	}
	
	public static int getSocketAliveTime()
	{
		return socketAliveTime;
	}
	
	public static void setSocketPoolSize(int size)
	{
		socketPoolSize = size;
	}
	
	public static int getSocketPoolSize()
	{
		return socketPoolSize;
	}

	/**
	 * An existing ip+port pair is ignored even if pluginName differs, so the first registration
	 * keeps its plugin name; a null ip throws NullPointerException.
	 */
	public static void addHost(String ip, int port, String pluginName)
	{
		for(int i =0; i < ipList.size(); i++)
		{
			if (ip.equals(ipList.elementAt(i)) )
			{
				Integer p = (Integer)portList.elementAt(i);
				if (p.intValue() == port)
					return; 
			}
		
		}
		ipList.addElement(ip);
		portList.addElement(new Integer(port));
		pluginNameList.addElement(pluginName);
		Logger.info("", "", "socketpool", "Socket Pool 추가 - "+ip+":"+port+", plugin : "+pluginName);
	}
	
	/**
	 * Scans backwards so removing index i does not shift entries still to be visited; every host
	 * registered under this plugin name is removed.
	 */
	public static void removeHost(String pluginName)
	{
		for(int i = pluginNameList.size() -1; i >= 0; i--)
		{
			
			if (pluginName.equals(pluginNameList.elementAt(i)))
			{
				String ip = (String)ipList.elementAt(i);
				int port = ((Integer)portList.elementAt(i)).intValue();
				ipList.removeElementAt(i);
				portList.removeElementAt(i);
				pluginNameList.removeElementAt(i);
				Logger.info("", "", "socketpool", "Socket Pool 제거 - "+ip+":"+port+", plugin : "+pluginName);
			}
		}
	}

	

	/**
	 * Returns after the first ip+port match; addHost does not add duplicate pairs, so one match is
	 * all that can exist through it.
	 */
	public static void removeHost(String ip, int port)
	{
	
		for(int i =0; i < ipList.size(); i++)
		{
			if (ip.equals(ipList.elementAt(i)) )
			{
				Integer p = (Integer)portList.elementAt(i);
				if (p.intValue() == port)
				{
					String pluginName = (String)pluginNameList.elementAt(i);
					ipList.removeElementAt(i);
					portList.removeElementAt(i);
					pluginNameList.removeElementAt(i);
					Logger.info("", "", "socketpool", "Socket Pool 제거 - "+ip+":"+port+", plugin : "+pluginName);
					return;
				}
			}
		
		}
	}
	
	/**
	 * Removing the matched entry from socketList hands its socket to the caller, so no other
	 * caller can receive the same socket; if that socket is null, the entry is still dropped and
	 * the scan goes on.
	 */
	public static Socket getSocket(String ip, int port) throws IOException
	{
		synchronized(socketList)
		{
			try
			{
				int size = socketList.size();
				Logger.info("", "", "socketpool", "현재 소켓 풀 객체 수 : "+size);
				for(int i = 0; i < size; i++)
				{
					ConnectionInfo cnt = (ConnectionInfo)socketList.elementAt(i);
				
					if ( (ip.equals(cnt.getIPAddr())) && (cnt.getPort() == port) && cnt.isValid()	)
					{
						socketList.removeElementAt(i);
						Socket sck = cnt.getSocket();
						if (sck != null)
						{
							Logger.info("", "", "socketpool", "소켓 풀에서 소켓 얻기 성공!!");
							return sck;
						}
					}
				}
			}
			catch(Exception e)
			{}
		}
			
		// Reached when no pooled entry matched or the scan threw; the new connection is opened
		// outside the lock, and a connect failure reaches the caller as IOException.
		Logger.info("", "", "socketpool", "새로운 소켓으로 생성함.");
		Socket s = new Socket(ip, port);
		// Turning linger off makes close() return at once.
		s.setSoLinger(false, 0);
		return s;
	}
	
	
	/**
	 * SocketPooling 시작
	 */
	public static void startPool()
	{
		// A running thread is flagged to stop and given 1.5 s, one loop sleep, to finish;
		// exceptions are swallowed so a new thread is still started.
		if ( (sm != null) && (sm.stop == false) )
		{
			try
			{
				sm.stop = true;
				Thread.sleep(1500);	//thread가 stop될 시간 확보
				sm.destroy();
				sm = null;
			}
			catch (Exception ex)
			{}
		}
		
		sm = new SocketManager();
		sm.setName("Socket Manager");
		sm.stop = false;
		sm.start();	
		
		Logger.info("", "", "property", "S-HTTP Server 소켓 풀이 시작되었습니다.");
	}
	
	/**
	 * Only flags the thread; socketList is left as it is.
	 */
	public static void stopPool()
	{
		if(sm != null)
			sm.stop = true;
		sm = null;

		Logger.info("", "", "property", "S-HTTP Server 소켓 풀이 종료되었습니다.");
	}
	
	public static int getSocketCount()
	{
		return socketList.size();
	}
	
	public void run()
	{	
		while(!stop)
		{
			synchronized(ipList)
			{
				int size = ipList.size();
				// cnt[i] counts surviving entries for host i. With socketPoolSize 5 and 3
				// survivors, the refill loop below creates 2 new entries.
				int[] cnt = new int[size];
				for(int i = 0; i < cnt.length; i++)
				{
					String ip = (String)ipList.elementAt(i);
					int port = ((Integer)portList.elementAt(i)).intValue();
					
					synchronized(socketList)
					{
						int s_cnt = socketList.size();
						// Walks backwards so removeElementAt does not skip the next entry.
						for(int j = s_cnt-1; j >= 0; j--)
						{
							ConnectionInfo cinfo = (ConnectionInfo)socketList.elementAt(j);
							// An entry is dropped only when it is both not ready and not valid.
							if (cinfo.isReady() == false && cinfo.isValid() == false)
							{
								cinfo.destory();
								socketList.removeElementAt(j);
								continue;
							}

							if (cinfo.getIPAddr().equals(ip) && 
								 (cinfo.getPort() == port))
								cnt[i]++;
						}
					}
				}
		

				for(int i = 0; i < cnt.length; i++)
				{
					String ip = (String)ipList.elementAt(i);
					int port = ((Integer)portList.elementAt(i)).intValue();

					//호스트별 소켓 수가 풀 사이즈보다 적으면 부족한 만큼 추가
					for(int j = 0; j < (socketPoolSize - cnt[i]); j++)
					{
						try 
						{
							// If init throws, the entry is never added, and the host is retried on
							// the next pass.
							ConnectionInfo cinfo = new ConnectionInfo(ip, port);
							cinfo.init();
							socketList.addElement(cinfo);
						}
						catch (Exception ex)
						{
						}
					}
				}
			
			}	//end synchronized
			
			try
			{
				sleep(1500);
			}
			catch (Exception ex)
			{}
			
		}
	}
	
	/**
	 * The page refreshes itself every 3 s. Any exception, including a null sm when the pool is not
	 * running, yields a reply that holds only the refresh tag, so the browser simply retries.
	 */
	public static String getSocketPoolListHTML()
	{
		int tcnt = 0;
		try
		{
			StringBuffer strOut = new StringBuffer();
			strOut.append("<html>\r\n");
			strOut.append("<head><title>S-HTTP Socket Pool List</title><meta http-equiv=Refresh content=3><meta http-equiv=\"content-type\" content=\"text/html; charset=euc-kr\"></head>\r\n");
			strOut.append("<body style='font-family:돋움;'>\r\n");
			strOut.append("SHTTP Server Version : " + SHTTPServer.getVersion() + "<br>\r\n");
			
			try
			{
				// If the local address cannot be resolved, that line is left out and the rest of
				// the page is still built.
				strOut.append("서버 IP 주소 : " + InetAddress.getLocalHost().getHostAddress().toString() + "<br>\r\n");
			}
			catch(Exception ex)
			{}
			
			strOut.append("JVM Version : " + SHTTPServer.JVMVersionInfo + "<br>\r\n");
			strOut.append("Java WAS 정보 : " + SHTTPServer.JavaWASInfo + "<br>\r\n");
			strOut.append("Servlet Version : " + SHTTPServer.ServletVersionInfo + "<br>\r\n");
			
			strOut.append("S-HTTP 소켓 풀 가동 여부 : " + (sm.stop == false) + "<br>\r\n");
			strOut.append("S-HTTP 소켓 풀 객체 수 : " + getSocketCount() + "<br>\r\n");
			strOut.append("등록된 Host 개수 : "+ipList.size() + "<br>\r\n");
			strOut.append("호스트 당 소켓 풀 수 : " +socketPoolSize + "<br>\r\n");
			strOut.append("소켓 세션 유효 기간 : "+getSocketAliveTime()+" 초<br>\r\n");
			strOut.append("현재시간 : "+new Timestamp(System.currentTimeMillis()).toString()+" <br><br>\r\n");

			strOut.append("<table border=1 cellpadding=0 cellspacing=1 style='border-collapse:collapse;font-size:9pt'>");
			strOut.append("<tr height=25 bgcolor='#eeeeee'>\r\n");
			strOut.append("\t<th width=80 align=center>No</th>\r\n");
			strOut.append("\t<th width=160 align=center>Creator(plugin)</th>\r\n");
			strOut.append("\t<th width=160 align=center>Host Info</th>\r\n");
			strOut.append("\t<th width=160 align=center>Trial Time</th>\r\n");
			strOut.append("\t<th width=160 align=center>Creation Time</th>\r\n");
			strOut.append(" <th width=100 align=center>valid second</th>\r\n");
			strOut.append("</tr>\r\n");
			
			synchronized(socketList)
			{
				for(int i = 0; i < socketList.size(); i++)
				{
					ConnectionInfo cinfo = (ConnectionInfo)socketList.elementAt(i);
					strOut.append("<tr height=25>\r\n");
					strOut.append("\t<td width=80 align=center>" + (i+1) + "</td>\r\n");
					strOut.append("\t<td width=160 align=center style='color:blue'>" + getPluginName(cinfo.getIPAddr(), cinfo.getPort()) + "</td>\r\n");
					strOut.append("\t<td width=160 align=center>" + cinfo.getHostInfo() + "</td>\r\n");
					
					long tt = cinfo.getTrialTime();
					// A trial time of zero or less is shown as "ready".
					if (tt <= 0)
						strOut.append("\t<td width=160 align=center style='color:red'>ready</td>\r\n");
					else
						strOut.append("\t<td width=160 align=center>" + new Timestamp(tt).toString() + "</td>\r\n");
						
					if (cinfo.isReady())
						strOut.append("\t<td width=160 align=center style='color:red'>ready</td>\r\n");
					else
					{
						long ct = cinfo.getCreationTime();
						if (ct <= 0)
							strOut.append("\t<td width=160 align=center style='color:red'>ready</td>\r\n");
						else
							strOut.append("\t<td width=160 align=center>" + new Timestamp(ct).toString() + "</td>\r\n");
					}
						
					// Divided by 1000 for the seconds column, so 12500 shows as 12.5.
					float vt = (float)(cinfo.getValidTime()) / 1000.0F;
					strOut.append("\t<td width=100 align=center>"+vt+"</td>\r\n");
					strOut.append("</tr>\r\n");
				}
			}
			strOut.append("</table>\r\n</body>\r\n</html>");
			return strOut.toString();
		}
		catch(Exception ex)
		{
			return "<meta http-equiv=Refresh content=3>";
		}
	}
	
	
	/**
	 * Returns "(unknown)" for entries whose host was removed while they were still pooled.
	 */
	private static String getPluginName(String ip, int port)
	{	
		for(int i =0; i < ipList.size(); i++)
		{
			if (ipList.elementAt(i).equals(ip) )
			{
				Integer p = (Integer)portList.elementAt(i);
				if (p.intValue() == port)
				{
					return (String)pluginNameList.elementAt(i);
				}
			}
		}
		return "(unknown)";
	}
}
