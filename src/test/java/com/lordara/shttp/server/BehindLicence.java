package com.lordara.shttp.server;

import com.lordara.shttp.server.resource.SafeThreadManager;
import com.lordara.shttp.server.resource.SocketManager;
import com.lordara.shttp.server.util.INIProperties;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * Test helper: does what EnvSetup.startLoadServerProperties does AFTER its line
 * SHTTPLicenseCheck.checkLicense(...), so that tests begin behind the licence check.
 * The licence line itself is not skipped in main code; the licence stand-in always refuses.
 */
public final class BehindLicence {

    private BehindLicence() {
    }

    /**
     * synchronized because it stops, clears and restarts static server state (pools, threads,
     * sessions, shared properties) that two concurrent loads would interleave on.
     */
    public static synchronized void load(File f) throws Exception {
        EnvSetup.PropertiesFilePath = f.getPath();
        Properties properties = new INIProperties();
        FileInputStream fi = new FileInputStream(f);
        try {
            properties.load(fi);
        } finally {
            fi.close();
        }
        EnvSetup.properties = properties;
        // Pools and thread managers are stopped before shared settings are cleared, and started
        // again only at the end, after every reader has run.
        SocketManager.stopPool();
        SafeThreadManager.allStop();
        SafeThreadManager.stopManager();
        EnvSetup.clearSharedProperty();
        PropertiesManager.clear();
        properties.setProperty("PropertiesFilePath", f.getPath());
        properties.setProperty("PropertiesPath", f.getAbsoluteFile().getParentFile().getCanonicalPath());
        EnvSetup.applySharedProperties(properties);
        Properties shared = EnvSetup.getSharedProperties();

        call("readLogInfo", shared);
        // LogProvider is set by readLogInfo, so the logger is chosen only after it and initialised
        // before the later readers log anything.
        if (EnvSetup.LogProvider == 0)
            Logger.logger = new DefaultLogger();
        else
            Logger.logger = new SMLogger();
        Logger.init();
        call("readDefaultInfo", shared);
        call("readThridPartyCryptoInfo", shared);
        call("readDefaultCryptoInfo", shared);
        call("readErrorPageInfo", shared);
        EnvSetup.loadPropertiesTime = System.currentTimeMillis();
        EnvSetup.makePrepareInfo();
        call("readPlusPack", shared);
        EnvSetup.makeClientProperties();
        EnvSetup.lastModifiedInfo = f.lastModified();
        SecureSessionPool.allSessionClear();
        if (EnvSetup.BMTMode) {
            SecureSessionPool.generateSession("127.0.0.1");
        }
        SocketManager.startPool();
        SafeThreadManager.startManager();
    }

    /**
     * The readers are private in EnvSetup, so they are reached by reflection; a renamed reader
     * fails only at run time, with NoSuchMethodException.
     */
    private static void call(String name, Properties pro) throws Exception {
        Method m = EnvSetup.class.getDeclaredMethod(name, Properties.class);
        m.setAccessible(true);
        m.invoke(null, pro);
    }
}
