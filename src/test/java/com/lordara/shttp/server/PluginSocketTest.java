package com.lordara.shttp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import com.lordara.shttp.server.resource.SocketManager;

/** Job 27: a plug-in registers a host with SocketManager.addHost; the pool keeps sockets to it; the monitor lists them. */
public class PluginSocketTest extends PluginSupport {

    @Test
    public void poolKeepsSocketsToAPluginHost() throws Exception {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        String host = "127.0.0.1:" + server.getLocalPort();
        try {
            ShttpClient client = start(ShttpJetty.properties("plugin-socket", "SocketManager.SocketPoolSize=2",
                    "PluggableProducts.1.Enabled=1", "PluggableProducts.1.ProductName=Test Pool",
                    "PluggableProducts.1.ProductVersion=1.0", "PluggableProducts.1.LibraryPath=" + jar().getPath(),
                    "PluggableProducts.1.MainClass=com.lordara.shttp.testplugin.PluginPool",
                    "PluggableProducts.1.InitParam=" + host, "PluggableProducts.1.SecureMode=0"));
            for (int i = 0; i < 100 && SocketManager.getSocketCount() < 2; i++) Thread.sleep(100);
            Thread.sleep(300);
            assertEquals(2, SocketManager.getSocketCount());
            server.accept().close();
            server.accept().close();

            client.handshake();
            HttpURLConnection c = client.request("/shttp/monitor", "pwd=monpw&cmd=socket", null);
            assertEquals(200, c.getResponseCode());
            String html = new String(client.decryptResponseBytes(c, ShttpJetty.body(c).trim()), "EUC-KR");
            assertTrue(html, html.contains(">Test Pool</td>") && html.contains(">" + host + "</td>"));

            Socket s = SocketManager.getSocket("127.0.0.1", server.getLocalPort());
            assertTrue(s.isConnected() && !s.isClosed());
            assertEquals(1, SocketManager.getSocketCount());
            s.close();
        } finally {
            SocketManager.removeHost("Test Pool");
            for (int i = 0; i < 2 && SocketManager.getSocketCount() > 0; i++) SocketManager.getSocket("127.0.0.1", server.getLocalPort()).close();
            server.close();
        }
    }
}
