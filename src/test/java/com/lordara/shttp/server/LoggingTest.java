package com.lordara.shttp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;

/**
 * Issue 8, the logging providers, set up by EnvSetup's own readLogInfo, Logger.logger and Logger.init()
 * (BehindLicence), or by the real start through SHTTPServer in Jetty where the licence refuses.
 * Each test writes to its own LogPath folder under ShttpJetty.TMP.
 */
public class LoggingTest {

    /** The levels below BOOT, in LogLevel order: LogLevel n opens the first n. */
    private static final String[] LEVELS = { "FATAL", "ERROR", "WARN", "NOTICE", "INFO", "DEBUG", "TEMP" };

    @After
    public void resetLogger() {
        Logger.logger = new DefaultLogger(); // as at class load: not initialised, writes nothing
    }

    @Test
    public void defaultLoggerWritesOpenLevelsAndRenamesFileOnNewDay() throws Exception {
        File dir = null;
        for (int level : new int[] { 0, 3, 7 }) {
            dir = load("log-default-" + level, 0, level);
            assertTrue(Logger.logger instanceof DefaultLogger);
            logEachLevel();
            String log = read(new File(dir, "SHTTPService.log"), "EUC-KR");
            assertTrue(log.contains("][][][property] 클라이언트 환경 설정 : ")); // a boot line of the load, in euc-kr
            for (int i = 0; i < LEVELS.length; i++) {
                assertEquals(LEVELS[i] + " at LogLevel " + level, i < level, log.contains("] mark-" + LEVELS[i]));
            }
        }
        // the day changes: YMLogger renames the old file with its date and starts a new one
        File current = new File(dir, "SHTTPService.log");
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        assertTrue(current.setLastModified(yesterday.getTimeInMillis()));
        File dated = new File(dir, "SHTTPService.log." + new java.sql.Date(current.lastModified()));
        Logger.boot("", "", "test", "next-day");
        assertTrue(read(dated, "EUC-KR").contains("] mark-TEMP"));
        String now = read(current, "EUC-KR");
        assertTrue(now.startsWith("[BOOT  ") && now.contains("[test] next-day"));
        assertFalse(now.contains("mark-"));
    }

    @Test
    public void smLoggerWritesAtAndAboveLevelThroughReload4j() throws Exception {
        File dir = load("log-sm-notice", 1, 4);
        assertTrue(Logger.logger instanceof SMLogger);
        assertTrue(org.apache.log4j.Logger.getLogger("SHTTPService.log").getAppender("SHTTPService.log")
                instanceof org.apache.log4j.DailyRollingFileAppender);
        logEachLevel();
        String log = read(new File(dir, "SHTTPService.log"), Charset.defaultCharset().name());
        assertTrue(log.contains("[NOTICE ") && log.contains("][][][property] ")); // boot lines go out at NOTICE
        for (int i = 0; i < LEVELS.length; i++) {
            assertEquals(LEVELS[i], i < 4, log.contains("] mark-" + LEVELS[i]));
        }
        assertTrue(log.contains("[FATAL  ") && log.contains("[WARN   "));

        File off = load("log-sm-off", 1, 0); // Level.OFF
        logEachLevel();
        File offLog = new File(off, "SHTTPService.log");
        assertEquals(0, offLog.length());
    }

    @Test
    public void licenceRefusalAndBootLinesReachEachProvidersLog() throws Exception {
        for (int provider = 0; provider <= 1; provider++) {
            String name = "log-licence-" + provider;
            File dir = emptyDir(name);
            File props = ShttpJetty.properties(name, "LogProvider=" + provider, "LogPath=" + dir.getPath(), "LogLevel=4");
            EnvSetup.lastModifiedInfo = 0;
            EnvSetup.loadPropertiesTime = 0;
            ShttpJetty jetty = ShttpJetty.start("web.xml", props);
            try {
                assertEquals("", ShttpJetty.body(jetty.open("/index.jsp")));
            } finally {
                jetty.stop();
            }
            assertEquals(0, EnvSetup.lastModifiedInfo);
            BehindLicence.load(props); // then a configuration load behind the licence, into the same log
            String log = read(new File(dir, "SHTTPService.log"), provider == 0 ? "EUC-KR" : Charset.defaultCharset().name());
            String p = "provider " + provider + ": ";
            assertTrue(p + log, log.contains("[FATAL ") && log.contains("][][][Initialize] Error : "));
            assertTrue(p + log, log.contains("LicenseException: No licence for product [INISAFEWeb_v7(J)]"));
            assertTrue(p + log, log.contains(provider == 0 ? "[BOOT  " : "[NOTICE "));
            assertTrue(p + log, log.contains("][][][property] "));
            assertTrue(p + log, log.indexOf("[Initialize]") < log.indexOf("[property]"));
        }
    }

    /** A fresh LogPath folder, then the set-up behind the licence with these log keys. */
    private static File load(String name, int provider, int level) throws Exception {
        File dir = emptyDir(name);
        BehindLicence.load(ShttpJetty.properties(name, "LogProvider=" + provider, "LogPath=" + dir.getPath(),
                "LogLevel=" + level));
        assertEquals(provider, EnvSetup.LogProvider);
        assertEquals(dir.getPath(), EnvSetup.LogPath);
        return dir;
    }

    private static void logEachLevel() {
        Logger.fatal("", "", "test", "mark-FATAL");
        Logger.error("", "", "test", "mark-ERROR");
        Logger.warn("", "", "test", "mark-WARN");
        Logger.notice("", "", "test", "mark-NOTICE");
        Logger.info("", "", "test", "mark-INFO");
        Logger.debug("", "", "test", "mark-DEBUG");
        Logger.temp("", "", "test", "mark-TEMP");
    }

    private static File emptyDir(String name) {
        File dir = new File(ShttpJetty.TMP, name);
        File[] old = dir.listFiles();
        if (old != null) {
            for (File f : old) f.delete();
        }
        dir.mkdirs();
        return dir;
    }

    private static String read(File f, String charset) throws Exception {
        return new String(ShttpJetty.readAll(new FileInputStream(f)), charset);
    }
}
