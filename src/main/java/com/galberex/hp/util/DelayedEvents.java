/*
 * Schedules integer event codes on a Handler bound to the main looper. When a delay elapses, it
 * posts an android.os.Message carrying that code to the default EventBus. Scheduling the same code
 * twice queues two deliveries, and cancelEvent removes every pending message with that code.
 */
package com.galberex.hp.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.greenrobot.eventbus.EventBus;

public class DelayedEvents {
	private static EventHandler2 handler = new EventHandler2(Looper.getMainLooper());
	
	
	public static void sendDelayed(int what, long delayMillis) {
		handler.sendEmptyMessageDelayed(what, delayMillis);
	}
	
	public static void dispatchEvent(int what) {
		Message msg = Message.obtain();
		msg.what = what;
		EventBus.getDefault().post(msg);
	}
	
	public static void cancelEvent(int what) {
		handler.removeMessages(what);
	}
	
	private static class EventHandler2 extends Handler {
		EventHandler2(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			DelayedEvents.dispatchEvent(msg.what);
		}
	}
}
