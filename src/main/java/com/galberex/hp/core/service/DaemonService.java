package com.galberex.hp.core.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.galberex.hp.command.OpenFireManager;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.helper.AccountManager;
import com.galberex.hp.core.state.LoginSession;

public class DaemonService extends Service {

	private int missCount = 0;

	@Override
	public void onCreate() {
		super.onCreate();

		AccountManager.scheduleHeartbeat();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// 心跳
		LoginSession loginSession = LoginSession.getInstance();
		// A heartbeat goes out only for a verified session that was not taken over elsewhere, not
		// mid-login, and with none pending;
		// otherwise this start command sends nothing.
		if (loginSession.verified && !loginSession.loggedIn && !OpenFireManager.loggingIn && !AppConfig.getInstance().heartbeatPending) {
			OpenFireManager.sendHeartbeat(new TimeoutCallback(new Handler(Looper.getMainLooper())) {
						
						@Override
						public void onFail(String errorInfo) {
							// The result arrives through onFail: "0" means success and resets the
							// miss count; any other value counts as a miss.
							if("0".equals(errorInfo)) {  // 心跳成功
								missCount = 0;	
							} else {
								missCount++;
								// From the third straight miss on, every further miss closes the
								// session, unless forceOffline is set.
								if(missCount >= 3 && !AppConfig.getInstance().forceOffline)
									OpenFireManager.closeSession();
							}
						}
					});
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

}
