package com.galberex.hp.core.image;

import android.graphics.drawable.Animatable;

import b.a.d.c.c_2;
import b.a.d.c.d_2;

import com.galberex.hp.util.Logger;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.image.QualityInfo;

public class ControllerLogListener {
    private static String TAG = "GenricControllerListener";

    /**
     * One listener is shared by every controller that asks for it. It is created on the first
     * call.
     */
    private static c_2<ImageInfo> listener ;

    public static d_2<ImageInfo> getListener(){

        if(listener == null){
            listener  = new c_2<ImageInfo>() {
                @Override
                public void b(String id, Throwable throwable) {
                    Logger.checkEnabled(TAG,"-------Error loading "+id);
                    Logger.printThrowable(TAG,throwable);
                }

                @Override
                public void a(String id, ImageInfo imageInfo, Animatable animatable) {
                    // A null imageInfo returns early, before getQualityInfo() is called on it.
                    if(imageInfo == null){
                        return;
                    }
                    QualityInfo qualityInfo = imageInfo.getQualityInfo();
                    // Logs the final size and quality flags; intermediate images are only noted
                    // below.
                    Logger.verbose(TAG,"--------Final image received! Size "+imageInfo.getWidth()+" x "+imageInfo.getHeight()+",Quality level "+qualityInfo.getQuality()+", good enough: "+qualityInfo.isOfGoodEnoughQuality()+", full quality: "+qualityInfo.isOfFullQuality());
                }

                @Override
                public void a(String id, ImageInfo imageInfo) {
                    Logger.verbose(TAG,"------Intermediate image received");
                }
            };
        }

        return listener ;
    }
}
