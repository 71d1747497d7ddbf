package com.galberex.hp;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.galberex.hp.core.AppContextHolder;
import com.galberex.hp.core.image.FrescoImageLoader;
import com.galberex.hp.db.DaoMaster;
import com.galberex.hp.db.DaoSession;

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

    public DisplayMetrics getDisplayMetrics() {
        return getResources().getDisplayMetrics();
    }
}
