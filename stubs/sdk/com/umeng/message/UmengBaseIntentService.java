/*
 * Stand-in for the Umeng push SDK's UmengBaseIntentService: the service the push channel
 * (PushChannel) starts with a message (extra "body", the message's JSON).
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
        if (intent != null) {
            onMessage(this, intent);
        }
    }

    /** One push message; subclasses read the extra "body". */
    protected void onMessage(Context context, Intent intent) {
    }
}
