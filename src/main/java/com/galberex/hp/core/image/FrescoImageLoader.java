/*
 * Configures Fresco and loads images into SimpleDraweeViews. initialize builds a pipeline config
 * once, caches it in a static field and passes it to Fresco.initialize. That call must come before
 * the load methods, since they call Fresco.newDraweeControllerBuilder. Each load method builds a
 * request or controller for the view and reuses the view's old controller where one is set.
 * loadImageFromCache instead shows a local file, downloading it first through VolleyRequest if it
 * is missing.
 */
package com.galberex.hp.core.image;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.net.VolleyRequest;
import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.internal.Supplier;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;

import java.io.File;

public class FrescoImageLoader {
    /**
     * The heap limit is cast to int, and the bitmap memory cache gets a quarter of it; for
     * example, a 256 MiB limit gives 64 MiB.
     */
    private static final int maxMemory = ((int)Runtime.getRuntime().maxMemory());
    public static final int memoryCacheSize = maxMemory / 4;

    private static ImagePipelineConfig pipelineConfig;

    private static ImagePipelineConfig buildPipelineConfig(Context context) {
        // The total cache and the eviction queue are each capped at memoryCacheSize bytes, while
        // the entry counts and the single-entry size are left at Integer.MAX_VALUE.
        final MemoryCacheParams params = new MemoryCacheParams(memoryCacheSize,Integer.MAX_VALUE,memoryCacheSize,Integer.MAX_VALUE,Integer.MAX_VALUE);
        Supplier paramsSupplier;
        DiskCacheConfig cacheDirCache;
        DiskCacheConfig externalCache;
        // The supplier always returns the same params object, so these limits stay fixed while the
        // process runs.
        paramsSupplier = new Supplier<MemoryCacheParams>() {
            @Override
            public MemoryCacheParams get() {
                return params;
            }
        };


        // Small image disk cache in the application's cache directory
        DiskCacheConfig.Builder cacheDirBuilder = DiskCacheConfig.newBuilder(context);
        cacheDirBuilder.setBaseDirectoryPath(context.getApplicationContext().getCacheDir());
        cacheDirBuilder.setBaseDirectoryName("HappyPet/imagepipeline_cache");
        // This cache is capped at 50 MiB normally, 10 MiB on low disk space and 5 MiB on very low
        // disk space.
        cacheDirBuilder.setMaxCacheSize(50L * 1024 * 1024);
        cacheDirBuilder.setMaxCacheSizeOnLowDiskSpace(10L * 1024 * 1024);
        cacheDirBuilder.setMaxCacheSizeOnVeryLowDiskSpace(5L * 1024 * 1024);
        cacheDirCache = cacheDirBuilder.build();

        // Main disk cache on external storage
        DiskCacheConfig.Builder externalBuilder = DiskCacheConfig.newBuilder(context);
        // The cache sits under the external storage root and uses the same directory name as the
        // small-image cache, but under a different base path.
        externalBuilder.setBaseDirectoryPath(Environment.getExternalStorageDirectory().getAbsoluteFile());
        externalBuilder.setBaseDirectoryName("HappyPet/imagepipeline_cache");
        externalBuilder.setMaxCacheSize(50L * 1024 * 1024);
        // This cache shrinks from 50 MiB to 30 MiB on low disk space and to 10 MiB on very low
        // disk space.
        externalBuilder.setMaxCacheSizeOnLowDiskSpace(30L * 1024 * 1024);
        externalBuilder.setMaxCacheSizeOnVeryLowDiskSpace(10L * 1024 * 1024);
        externalCache = externalBuilder.build();

        // The external-storage config becomes the main disk cache, and the app cache-directory
        // config becomes the small-image cache.
        return ImagePipelineConfig.newBuilder(context).setBitmapMemoryCacheParamsSupplier(paramsSupplier).setMainDiskCacheConfig(externalCache).setSmallImageDiskCacheConfig(cacheDirCache).build();
    }

    public FrescoImageLoader() {
    }
    public static void initialize(Context context) {
        ImagePipelineConfig config = getPipelineConfig(context);
        Fresco.initialize(context, config);
    }

    public static ImagePipelineConfig getPipelineConfig(Context context) {
        ImagePipelineConfig config = null;
        // The config is built on the first call only; later calls return the cached config even
        // when given a different Context.
        if (pipelineConfig == null) {
            pipelineConfig = buildPipelineConfig(context);
            config = pipelineConfig;
        } else {
            config = pipelineConfig;
        }
        return config;
    }

    public static void loadImage(SimpleDraweeView sdv, String uri, int width, int height) {
        // The request forces a full fetch as its lowest level, auto-rotates the image, disables
        // progressive rendering and asks for a downscale to width by height.
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(uri)).setAutoRotateEnabled(true).setImageDecodeOptions(defaultDecodeOptions()).setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH).setProgressiveRenderingEnabled(false).setResizeOptions(new ResizeOptions(width, height)).build();
        AbstractDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
        builder.setImageRequest(request);
        // Passing the view's current controller lets Fresco reuse it instead of creating a new one
        // where it can.
        builder.setOldController(sdv.getController());
        sdv.setController(((PipelineDraweeControllerBuilder) builder).build());
    }

    public static void loadImageFromCache(final SimpleDraweeView sdv, String uri, final String path) {
        File file = new File(path);
        // An existing file at path is shown directly; otherwise the image at uri is fetched to
        // path first.
        if(file.exists()){
            sdv.setImageURI(Uri.parse("file://" + path));
        } else {
            VolleyRequest.loadImage(uri, path, new TimeoutCallback() {
                @Override
                public void onComplete(boolean success) {
                    // This runs for either outcome: the success flag is not read, and the file URI
                    // is set regardless.
                    sdv.setImageURI(Uri.parse("file://" + path));
                }
            });
        }
    }

    public static void loadImageUri(SimpleDraweeView sdv ,String url){
        // This goes through ImageControllerFactory, so the logging listener is attached, but no
        // resize or decode options are applied.
        sdv.setController(ImageControllerFactory.buildController(Uri.parse(url)));
    }

    public static void loadThumbnail(SimpleDraweeView sdv ,String url , int width , int height){
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                                                           .setResizeOptions(new ResizeOptions(width,height))
                                                           .setImageDecodeOptions(ImageDecodeOptions.newBuilder().setMinDecodeIntervalMs(10000).build()).build();
            AbstractDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
            builder.setImageRequest(imageRequest);
            builder.setOldController(sdv.getController());
            // Animated thumbnails start playing as soon as they are set.
            builder.setAutoPlayAnimations(true);
            sdv.setController(((PipelineDraweeControllerBuilder) builder).build());
    }

    public static ImageDecodeOptions defaultDecodeOptions(){
        // These are the decode options used by loadImage: background color 0, and the last frame
        // of an animation as its preview.
        return ImageDecodeOptions.newBuilder().setBackgroundColor(0).setUseLastFrameForPreview(true).build();
    }
}
