/*
 * Builds a Fresco controller for a URI with the shared logging listener from ControllerLogListener
 * attached; Fresco must already be initialized.
 */
package com.galberex.hp.core.image;

import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;

public class ImageControllerFactory {
    public static DraweeController buildController(Uri uri){
        AbstractDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
        builder.setControllerListener(ControllerLogListener.getListener());
        // The cast holds because Fresco.newDraweeControllerBuilder returns a
        // PipelineDraweeControllerBuilder.
        return ((PipelineDraweeControllerBuilder) builder).setUri(uri).build();
    }
}
