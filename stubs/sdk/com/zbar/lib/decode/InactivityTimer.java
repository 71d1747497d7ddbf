/*
 * Stand-in for the ZBar Android sample's decode.InactivityTimer: it closes the scanning activity
 * when the camera has stayed open for five minutes with nothing scanned, so an idle camera is not
 * left running. Each scan result (onActivity) starts the five minutes again; shutdown ends it.
 */
package com.zbar.lib.decode;

import android.app.Activity;

import com.zbar.lib.camera.CameraManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class InactivityTimer {

    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Activity activity;
    private final ScheduledExecutorService timer;
    private ScheduledFuture<?> pending;

    public InactivityTimer(Activity activity) {
        this.activity = activity;
        this.timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "zbar-inactivity");
                thread.setDaemon(true);
                return thread;
            }
        });
        onActivity();
    }

    public synchronized void onActivity() {
        if (timer.isShutdown()) {
            return;
        }
        if (pending != null) {
            pending.cancel(false);
        }
        pending = timer.schedule(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (CameraManager.get().isPreviewing()) {
                            activity.finish();
                        }
                    }
                });
            }
        }, INACTIVITY_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    public synchronized void shutdown() {
        if (pending != null) {
            pending.cancel(false);
        }
        timer.shutdownNow();
    }
}
