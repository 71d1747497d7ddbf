package com.galberex.hp;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.galberex.hp.core.AppContextHolder;
import com.galberex.hp.core.image.FrescoImageLoader;
import com.galberex.hp.core.socket.SocketClientHandler;
import com.galberex.hp.db.DaoMaster;
import com.galberex.hp.db.DaoSession;
import com.umeng.message.PushAgent;

import java.io.File;

/**
 * The application: one database session, the HTTP request queue and the image pipeline for the
 * whole process.
 */
public class O2obApplication extends Application {

    private static O2obApplication instance;

    /** Position of the picture the album pager shows. */
    public int counter;

    private DaoSession daoSession;
    private RequestQueue requestQueue;
    /** The socket to a device's access point while it is being paired; null otherwise. */
    private SocketClientHandler socketClient;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppContextHolder.appContext = getApplicationContext();
        FrescoImageLoader.initialize(this);
    }

    public static O2obApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public synchronized DaoSession getDaoSession() {
        if (daoSession == null) {
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "happypet.db", null);
            daoSession = new DaoMaster(helper.getWritableDatabase()).newSession();
        }
        return daoSession;
    }

    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")),
                    new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
        return requestQueue;
    }

    /** Turns the push messages on (the service messages' switch). */
    public void enablePush() {
        PushAgent.getInstance(this).enable();
    }

    /** Turns the push messages off. */
    public void disablePush() {
        PushAgent.getInstance(this).disable();
    }

    public DisplayMetrics getDisplayMetrics() {
        return getResources().getDisplayMetrics();
    }

    /**
     * Opens the socket to the device at ip (port AppConfig.localPort); its events go to handler.
     * A socket still open from an earlier step is closed first.
     */
    public synchronized void setupSocketClient(Context context, String ip, Handler handler) {
        closeSocketClient();
        socketClient = new SocketClientHandler(context);
        socketClient.setHandler(handler);
        socketClient.setupClient(ip);
    }

    public synchronized SocketClientHandler getSocketClient() {
        return socketClient;
    }

    /** Safe to call when no socket is open. */
    public synchronized void closeSocketClient() {
        if (socketClient != null) {
            socketClient.close();
            socketClient = null;
        }
    }
}
