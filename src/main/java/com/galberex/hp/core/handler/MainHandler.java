/*
 * Process-wide singleton, created on the first getInstance call, holding one Android Handler;
 * getHandler returns null before setHandler or after clearHandler.
 */
package com.galberex.hp.core.handler;

import android.os.Handler;

public class MainHandler {


    private Handler handler = null;
    private static MainHandler instance;

    public static MainHandler getInstance() {
        if (instance == null) {
            instance = new MainHandler();
        }
        return instance;

    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }


    public void clearHandler() {
        this.handler = null;
    }


    public Handler getHandler() {
        return handler;
    }

}
