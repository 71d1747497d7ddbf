package com.galberex.hp.core.image;

import android.net.Uri;

public class ImageControllerFactory {
    /**
     * Builds a controller for uri with the shared logging listener attached.
     */
    public static b.a.d.e.a_2 buildController(Uri uri){
        b.a.d.c.b_2 builder = b.a.d.b.a.a_2.c();
        builder.a(ControllerLogListener.getListener());
        return ((b.a.d.b.a.c_2) builder).a(uri).a();
    }
}
