package com.lordara.shttp.testplugin;

import com.lordara.shttp.pluspack.PluggableProducts;
import com.lordara.shttp.server.resource.SocketManager;

/** Test numbered plug-in (jarred at test time): registers the host "ip:port" of its InitParam with the socket pool. */
public class PluginPool extends PluggableProducts {

    public String getProductName() {
        return "Test Pool";
    }

    public String getProductVersion() {
        return "1.0";
    }

    public boolean init(String initParam) {
        int pos = initParam.lastIndexOf(':');
        SocketManager.addHost(initParam.substring(0, pos), Integer.parseInt(initParam.substring(pos + 1)), getProductName());
        return true;
    }
}
