/*
 * Stand-in for the Umeng push SDK's UmengBaseIntentService: the service the push channel starts
 * with a message (extra "body", the message's JSON). A message reaches onMessage only while push
 * is enabled (PushAgent.enable/disable), as a disabled device gets no pushes.
 */
package com.umeng.message;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class UmengBaseIntentService extends IntentService {

    public UmengBaseIntentService() {
        super("UmengBaseIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && PushAgent.getInstance(this).isEnabled()) {
            onMessage(this, intent);
        }
    }

    /** One push message; subclasses read the extra "body". */
    protected void onMessage(Context context, Intent intent) {
    }
}
