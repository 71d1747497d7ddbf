/*
 * Starts DaemonService each time the heartbeat broadcast action arrives; any other action is
 * ignored.
 */
package com.galberex.hp.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galberex.hp.core.service.DaemonService;

public class MyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.o2ob.action.TIMING_HEARTBEAT".equals(intent.getAction())) {
            Intent dongerService = new Intent(context, DaemonService.class);
            context.startService(dongerService);
        }
    }

}
