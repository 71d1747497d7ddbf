/*
 * Keeps sending a heartbeat command over the chat session until a call is ready. Each start of the
 * service reschedules a PeriodicTask that, after a 10 ms delay, ticks every 3000 ms and sends
 * command 0x1D to the session id if AppConfig's start time is under 12 seconds old. The task stops
 * itself once the call is ready. When it reports its limit, it posts message 4001, and the handler
 * restarts the same schedule; onDestroy stops it.
 */
package com.galberex.hp.core.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.galberex.hp.command.OpenFireManager;
import com.galberex.hp.command.codec.CommandHandler;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.util.Logger;
import com.galberex.hp.timer.PeriodicTask;

import java.util.Date;

/**
 * 实现Pu心跳(逻辑)
 * 
 * 
 */
public class HeartbeatService extends Service {

	/**
	 * This is the only task held. scheduleTimer stops the previous task before replacing it, so
	 * only one schedule runs at a time.
	 */
	private PeriodicTask timerTask;
	private String TAG = HeartbeatService.class.getName();
	/**
	 * The handler is built without a looper argument, so it binds to the thread that creates the
	 * service and runs onTimerFired there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
					if (msg.what == 4001) {
						onTimerFired();
					}
			};
			
		};	
	@Override
	public void onCreate() {
			super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
			return null;
	}

	@Override
	public void onDestroy() {
			super.onDestroy();
			stopTimer();
	}

	@Override
	public void onStart(Intent intent, int startId) {
			super.onStart(intent, startId);
			startHeartbeat();
	}

	/**
     * 检测到时间到 
     */
    private void onTimerFired() {
        startHeartbeat();
    }

    private void stopTimer() {
        if (timerTask != null)
        	timerTask.stop();
    }

    /**
     * 检测PU心跳状态，12秒内有心跳返回true
     */
    private boolean isHeartbeatAlive() {
        // Milliseconds since AppConfig's start time. For example, 8000 ms makes the method return
        // true and 15000 ms makes it return false.
        long noHeartbearTime = (new Date().getTime() - AppConfig.getInstance().getStartTime());
        if (noHeartbearTime > 12 * 1000)
            Logger.checkEnabled(TAG, "检测PU状态" + " 心跳时间：" + noHeartbearTime/1000 + ">12");
        else
            Logger.checkEnabled(TAG, "检测PU状态" + " 心跳时间：" + noHeartbearTime/1000 + "<12");
        return noHeartbearTime < 12 * 1000;
    }
	
	
	/**
	 * 心跳周期任务 
	 */
	private void startHeartbeat() {
        scheduleTimer(1001, 10, 3000, 4001);
    }
	
    private void scheduleTimer(final int taskType, final int delay, final int period, final int messageWhat) {
        if (timerTask != null)
        	timerTask.stop();
        timerTask = new PeriodicTask() {
            @Override
            public void onTick() {
            	// 根据时候可以接收数据（命令）判定终止时机
            	boolean canTrigger = (taskType == 1001 && !AppConfig.getInstance().isCallReady());
                if (canTrigger) {
                	Logger.verbose(TAG, "timercheck ...send heartbeat...");
                    if (isHeartbeatAlive()) {
                    	OpenFireManager.sendChatMessage(AppConfig.getInstance().getSessionId(), CommandHandler.buildCommandJson((byte)0x1D, ""));
                    }
				} else {
					stop();
					Logger.verbose(TAG, "timerCheck ...send heartbeat end");
				}
            }

            @Override
            public void onLimitReached() {
                stop();
                // Posting 4001 sends control back through the handler to startHeartbeat, which
                // builds a fresh task.
                handler.obtainMessage(messageWhat).sendToTarget();
            }
        };

        timerTask.start(delay, period);
    }

}
