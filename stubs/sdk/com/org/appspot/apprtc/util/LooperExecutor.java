/*
 * Stand-in for AppRTC's LooperExecutor (org.appspot.apprtc.util, under the vendor's package name),
 * which no registry serves: runs the tasks handed to it one at a time, in order, on its own thread.
 */
package com.org.appspot.apprtc.util;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

public class LooperExecutor extends Thread implements Executor {

    private static final Runnable STOP = new Runnable() {
        @Override
        public void run() {
        }
    };

    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<Runnable>();
    private volatile boolean running;

    public LooperExecutor() {
        super("LooperExecutor");
        setDaemon(true);
    }

    public synchronized void requestStart() {
        if (running) {
            return;
        }
        running = true;
        start();
    }

    /** Tasks queued before the stop still run; later ones are dropped. */
    public synchronized void requestStop() {
        if (running) {
            running = false;
            tasks.add(STOP);
        }
    }

    public boolean checkOnLooperThread() {
        return Thread.currentThread() == this;
    }

    @Override
    public void execute(Runnable runnable) {
        if (!running) {
            return;
        }
        if (checkOnLooperThread()) {
            runnable.run();
        } else {
            tasks.add(runnable);
        }
    }

    @Override
    public void run() {
        while (true) {
            Runnable task;
            try {
                task = tasks.take();
            } catch (InterruptedException e) {
                return;
            }
            if (task == STOP) {
                return;
            }
            task.run();
        }
    }
}
