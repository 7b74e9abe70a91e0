/*
 * Allocates a byte array of the requested size on a separate SafeThread while the caller polls
 * every 10 ms until that thread ends, then returns the array. If the allocation fails, the trace
 * is printed and null is returned.
 */
package com.lordara.shttp.server;

import com.lordara.shttp.server.resource.SafeThread;

/**
 * This class allocates a big portion of memory in a separate thread
 */
public class MemoryManager extends SafeThread {
    public byte[] buf = null;
    public int size = 0;

    public void run() {
        try {
            buf = new byte[size];
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static byte[] allocateMemory(int size) {
        MemoryManager m = new MemoryManager();
        m.setName("Memory Manager");
        m.size = size;
        m.start();
        while (m.isAlive()) {
            try {
                sleep(10);
            } catch (Exception ex) {
            }
        }
        return m.buf;
    }
}
