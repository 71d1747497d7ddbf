/*
 * Supplies one shared Fresco controller listener that only logs. It logs load failures with their
 * throwable, the final image's size and quality, and the arrival of intermediate images.
 */
package com.galberex.hp.core.image;

import android.graphics.drawable.Animatable;

import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;

import com.galberex.hp.util.Logger;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.image.QualityInfo;

public class ControllerLogListener {
    private static String TAG = "GenricControllerListener";

    private static BaseControllerListener<ImageInfo> listener ;

    public static ControllerListener<ImageInfo> getListener(){

        // The listener is created on the first call and reused after that, so every controller
        // that asks for it gets the same instance.
        if(listener == null){
            listener  = new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFailure(String id, Throwable throwable) {
                    // A failure logs the request id through checkEnabled, then the full throwable
                    // through printThrowable.
                    Logger.checkEnabled(TAG,"-------Error loading "+id);
                    Logger.printThrowable(TAG,throwable);
                }

                @Override
                public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                    // A null ImageInfo ends the call without logging, because the size and quality
                    // reads below dereference it.
                    if(imageInfo == null){
                        return;
                    }
                    QualityInfo qualityInfo = imageInfo.getQualityInfo();
                    // Quality level, good-enough and full-quality flags come from the image's
                    // QualityInfo and go to the verbose log.
                    Logger.verbose(TAG,"--------Final image received! Size "+imageInfo.getWidth()+" x "+imageInfo.getHeight()+",Quality level "+qualityInfo.getQuality()+", good enough: "+qualityInfo.isOfGoodEnoughQuality()+", full quality: "+qualityInfo.isOfFullQuality());
                }

                @Override
                public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                    Logger.verbose(TAG,"------Intermediate image received");
                }
            };
        }

        return listener ;
    }
}
