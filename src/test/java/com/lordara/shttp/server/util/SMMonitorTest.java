package com.lordara.shttp.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import com.lordara.shttp.server.ShttpJetty;

/** SMMonitor.open writes its state files (<product>_<separator>.rst / .stt) under the path it is given. */
public class SMMonitorTest {

    @Test
    public void openWritesStateFilesUnderGivenPath() throws Exception {
        File dir1 = new File(ShttpJetty.TMP, "smmonitor-1");
        File dir2 = new File(ShttpJetty.TMP, "smmonitor-2");
        dir1.mkdirs();
        dir2.mkdirs();
        new File(dir1, "SHTTP_t1.rst").delete();
        new File(dir1, "SHTTP_t1.stt").delete();
        new File(dir2, "SHTTP_t1.rst").delete();
        SMMonitor m = SMMonitor.open("SHTTP", "t1", 100, dir1.getPath());
        try {
            m.logUpdateCycle = 1;
            List<String> rst = Files.readAllLines(waitFor(new File(dir1, "SHTTP_t1.rst")).toPath());
            assertEquals(3, rst.size());
            for (String line : rst) Long.parseLong(line.trim());
            String stt = new String(Files.readAllBytes(waitFor(new File(dir1, "SHTTP_t1.stt")).toPath()));
            assertTrue(stt, stt.startsWith("[") && stt.contains("cpu:") && stt.contains("TotalMemory:"));

            // the same product and separator again, with another path: same monitor, new path
            assertSame(m, SMMonitor.open("SHTTP", "t1", 100, dir2.getPath()));
            waitFor(new File(dir2, "SHTTP_t1.rst"));
        } finally {
            m.interrupt();
            SMMonitor.states.remove(m);
        }
    }

    @Test
    public void useCPUScalesToAFasterHost() throws Exception {
        ShttpJetty.TMP.mkdirs();
        SMMonitor m = new SMMonitor();
        m.realStateFilePath = new File(ShttpJetty.TMP, "smmonitor-cpu.rst").getPath();
        m.developerCPUGrade = SMMonitor.getCPUGrade() / 2; // this host runs twice as fast: half the load
        m.useCPU(1000);
        m.writeRealState();
        assertEquals(500, Integer.parseInt(Files.readAllLines(new File(m.realStateFilePath).toPath()).get(0)), 1);
    }

    @Test
    public void statisticsLinesAreKept() throws Exception {
        ShttpJetty.TMP.mkdirs();
        SMMonitor m = new SMMonitor();
        File stt = new File(ShttpJetty.TMP, "smmonitor-log.stt");
        stt.delete();
        m.stateLogFilePath = stt.getPath();
        m.writeStateStatistic();
        m.writeStateStatistic();
        assertEquals(2, Files.readAllLines(stt.toPath()).size());
    }

    private static File waitFor(File f) throws Exception {
        for (int i = 0; i < 50 && f.length() == 0; i++) Thread.sleep(100);
        assertTrue(f + " not written", f.length() > 0);
        return f;
    }
}
