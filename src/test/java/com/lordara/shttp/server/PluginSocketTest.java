package com.lordara.shttp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.lordara.shttp.server.resource.SocketManager;

/** Job 27: a plug-in registers a host with SocketManager.addHost; the pool keeps sockets to it; the monitor lists them.
 *  A host registered before it refuses connections: its failed entries must not stop the pool or the monitor. */
public class PluginSocketTest extends PluginSupport {

    @Test
    public void poolKeepsSocketsToAPluginHost() throws Exception {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // Bound and closed at once, so nothing listens on its port and every connect to it fails.
        ServerSocket closed = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        closed.close();
        String host = "127.0.0.1:" + server.getLocalPort();
        try {
            // Registered before the plug-in starts, so the failing host's entries come first in
            // the pool.
            SocketManager.addHost("127.0.0.1", closed.getLocalPort(), "Closed Host");
            ShttpClient client = start(ShttpJetty.properties("plugin-socket", "SocketManager.SocketPoolSize=2",
                    "PluggableProducts.1.Enabled=1", "PluggableProducts.1.ProductName=Test Pool",
                    "PluggableProducts.1.ProductVersion=1.0", "PluggableProducts.1.LibraryPath=" + jar().getPath(),
                    "PluggableProducts.1.MainClass=com.lordara.shttp.testplugin.PluginPool",
                    "PluggableProducts.1.InitParam=" + host, "PluggableProducts.1.SecureMode=0"));
            // Waits up to 100 × 100 ms = 10 s for two sockets per host: 2 hosts × SocketPoolSize 2
            // = 4, the closed host's failed entries included.
            for (int i = 0; i < 100 && SocketManager.getSocketCount() < 4; i++) Thread.sleep(100);
            // The extra 300 ms lets a surplus refill show up, so the exact count below means
            // something.
            Thread.sleep(300);
            assertEquals(4, SocketManager.getSocketCount());
            // The pool's two connects to the live host wait in the backlog until accepted here.
            server.accept().close();
            server.accept().close();

            client.handshake();
            HttpURLConnection c = client.request("/shttp/monitor", "pwd=monpw&cmd=socket", null);
            assertEquals(200, c.getResponseCode());
            String html = new String(client.decryptResponseBytes(c, ShttpJetty.body(c).trim()), "EUC-KR");
            assertTrue(html, html.contains(">Test Pool</td>") && html.contains(">" + host + "</td>"));

            // Taken from the pool, so the count drops from 4 to 3.
            Socket s = SocketManager.getSocket("127.0.0.1", server.getLocalPort());
            assertTrue(s.isConnected() && !s.isClosed());
            assertEquals(3, SocketManager.getSocketCount());
            s.close();

            // with the pool emptied, the next cycle puts the closed host's entries before the live host's new ones
            SocketManager.getSocket("127.0.0.1", server.getLocalPort()).close();
            // The refill cycle's two connects; their remote ports are the local ports of the
            // pooled client sockets.
            List<Integer> pooled = Arrays.asList(server.accept().getPort(), server.accept().getPort());
            Thread.sleep(300);
            s = SocketManager.getSocket("127.0.0.1", server.getLocalPort());
            // A local port equal to one just accepted shows the socket came from the pool, not
            // from a fresh connect.
            assertTrue("served from the pool", pooled.contains(s.getLocalPort()));
            s.close();
        } finally {
            // Hosts are removed first so no new cycle refills the pool while it is drained below.
            SocketManager.removeHost("Test Pool");
            SocketManager.removeHost("Closed Host");
            // At most two sockets are left to close, both for the live host.
            for (int i = 0; i < 2 && SocketManager.getSocketCount() > 0; i++) SocketManager.getSocket("127.0.0.1", server.getLocalPort()).close();
            server.close();
        }
    }

    /** A host that takes its time to answer the connect holds up no caller of getSocket for another host. */
    @Test
    public void slowHostDoesNotBlockOtherHosts() throws Exception {
        ServerSocket live = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // Backlog of 1, so a few unaccepted connects fill the queue.
        ServerSocket slow = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        List<Socket> queued = new java.util.ArrayList<Socket>();
        try {
            for (int i = 0; i < 10; i++) { // fill the slow host's accept queue: the next connect waits
                Socket q = new Socket();
                try {
                    // Waits up to 300 ms; a timeout means the queue is full and the loop stops
                    // after at most 10 connects.
                    q.connect(slow.getLocalSocketAddress(), 300);
                } catch (java.net.SocketTimeoutException e) {
                    break;
                }
                queued.add(q);
            }
            Thread waiting = new Thread(() -> {
                // Errors are ignored: this thread only has to be stuck inside the slow connect.
                try { SocketManager.getSocket("127.0.0.1", slow.getLocalPort()).close(); } catch (Exception e) { }
            });
            waiting.setDaemon(true);
            waiting.start();
            // Gives the waiting thread time to get into the connect before the other host is
            // asked.
            Thread.sleep(300);
            java.util.concurrent.FutureTask<Socket> other = new java.util.concurrent.FutureTask<Socket>(
                    () -> SocketManager.getSocket("127.0.0.1", live.getLocalPort()));
            Thread t = new Thread(other);
            t.setDaemon(true);
            t.start();
            // A TimeoutException after 3 s fails the test if the live host's getSocket waits
            // behind the slow one.
            other.get(3, java.util.concurrent.TimeUnit.SECONDS).close();
        } finally {
            slow.close();
            live.close();
            for (Socket q : queued) q.close();
        }
    }
}
