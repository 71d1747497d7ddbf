/*
 * Stand-in for the image cache helper the app imports (an unknown library): clearing hands on to
 * Fresco's pipeline, which holds the app's image caches.
 */
package lib.image.loader.cache.core;

import com.facebook.drawee.backends.pipeline.Fresco;

public class ImageCacheManager {

    private static final ImageCacheManager instance = new ImageCacheManager();

    public static ImageCacheManager getInstance() {
        return instance;
    }

    public void clearCaches() {
        Fresco.getImagePipeline().clearCaches();
    }
}
