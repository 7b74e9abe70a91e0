/*
 * A Thread that records when it was created and when start ran, and registers itself with
 * SafeThreadManager for listing and sweeping.
 */
package com.lordara.shttp.server.resource;

public class SafeThread extends Thread{
    private long creationTime= -1;
    private long startTime= -1;
    /**
     * Unlike the other constructors, this one does not register the thread. SafeThreadManager is
     * built through it, so the manager is absent from its own list.
     */
    public SafeThread() {
        super();
        creationTime = System.currentTimeMillis();
    }
    public SafeThread(Runnable target) {
        super(target);
        creationTime = System.currentTimeMillis();
        SafeThreadManager.addThread(this);
    }
    public SafeThread(Runnable target, String name) {
        super(target, name);
        creationTime = System.currentTimeMillis();
        SafeThreadManager.addThread(this);
    }
    public SafeThread(String name) {
        super(name);
        creationTime = System.currentTimeMillis();
        SafeThreadManager.addThread(this);
    }
    public SafeThread(ThreadGroup group, Runnable target) {
        super(group, target);
        creationTime = System.currentTimeMillis();
        SafeThreadManager.addThread(this);
    }
    public SafeThread(ThreadGroup group, Runnable target, String name) {
        super(group, target, name);
        creationTime = System.currentTimeMillis();
        SafeThreadManager.addThread(this);
    }
    public SafeThread(ThreadGroup group, String name) {
        super(group, name);
        creationTime = System.currentTimeMillis();
        SafeThreadManager.addThread(this);
    }
    public void start(){
        // startTime stays -1 until this runs, marking a never-started thread.
        startTime = System.currentTimeMillis();
        super.start();
    }
    public long getCreationTime() {
        return creationTime;
    }

    public long getStartTime() {
        return startTime;
    }
}
