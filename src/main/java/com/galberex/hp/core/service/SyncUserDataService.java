package com.galberex.hp.core.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.galberex.hp.command.OpenFireManager;
import com.galberex.hp.db2.O2obUserManager;

/**
 * Syncs the current account's data (user info and devices) with the server again, for a signed-in
 * user whose device list must be reloaded.
 */
public class SyncUserDataService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		OpenFireManager.syncUserData(O2obUserManager.getInstance().getCurrentUser());
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
