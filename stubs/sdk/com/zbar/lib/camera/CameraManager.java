/*
 * Stand-in for the camera of the ZBar Android sample module (com.zbar.lib.camera.CameraManager),
 * which the app compiled in and which is not served by any registry. No camera hardware is used:
 * this camera films a picture file. The file is named by the system property
 * "zbar.camera.picture" (read when the camera opens and again for every frame, so the picture may
 * change while the camera runs). With the property unset or no readable picture there, opening
 * the camera fails with an IOException, as a camera the app may not use does.
 *
 * Frames are the picture's grey levels (one luminance byte per pixel, row by row, the Y plane of
 * a preview frame), delivered upright. As a back camera on a portrait phone does, the resolution
 * is reported in sensor orientation: x is the upright frame's height and y its width. A preview
 * frame is delivered about every 100 ms to the handler that asked for one (one shot per request).
 */
package com.zbar.lib.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;

public final class CameraManager {

    private static final String PICTURE_PROPERTY = "zbar.camera.picture";
    private static final long FRAME_INTERVAL_MS = 100;

    private static CameraManager cameraManager;

    private boolean open;
    private Point cameraResolution;
    private Thread previewThread;
    private Handler previewHandler;
    private int previewMessage;

    private CameraManager() {
    }

    /** Creates the camera manager once; this camera needs nothing from the context. */
    public static synchronized void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager();
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    /**
     * Opens the camera. Nothing is drawn on the preview surface; the frames go to the decoder.
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        Bitmap picture = readPicture();
        if (picture == null) {
            throw new IOException("Camera unavailable: no picture at " + PICTURE_PROPERTY + "="
                    + System.getProperty(PICTURE_PROPERTY));
        }
        cameraResolution = new Point(picture.getHeight(), picture.getWidth());
        picture.recycle();
        open = true;
    }

    public synchronized void closeDriver() {
        stopPreview();
        open = false;
    }

    public Point getCameraResolution() {
        return cameraResolution;
    }

    /** Starts delivering preview frames to the handlers that ask for one. */
    public synchronized void startPreview() {
        if (!open || previewThread != null) {
            return;
        }
        previewThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runPreview(Thread.currentThread());
            }
        }, "zbar-camera-preview");
        previewThread.setDaemon(true);
        previewThread.start();
    }

    public synchronized void stopPreview() {
        if (previewThread != null) {
            previewThread.interrupt();
            previewThread = null;
        }
        previewHandler = null;
    }

    public synchronized boolean isPreviewing() {
        return previewThread != null;
    }

    /**
     * Asks for the next preview frame: it arrives at handler as message what, with arg1 = width,
     * arg2 = height and obj = the luminance bytes.
     */
    public synchronized void requestPreviewFrame(Handler handler, int what) {
        if (previewThread != null) {
            previewHandler = handler;
            previewMessage = what;
        }
    }

    private void runPreview(Thread self) {
        while (true) {
            try {
                Thread.sleep(FRAME_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
            Handler target;
            int what;
            synchronized (this) {
                if (previewThread != self) {
                    return;
                }
                target = previewHandler;
                what = previewMessage;
            }
            if (target == null) {
                continue;
            }
            Bitmap picture = readPicture();
            if (picture == null) {
                continue;
            }
            int width = picture.getWidth();
            int height = picture.getHeight();
            byte[] frame = toLuminance(picture);
            picture.recycle();
            synchronized (this) {
                if (previewThread != self || previewHandler != target) {
                    continue;
                }
                previewHandler = null;
            }
            target.obtainMessage(what, width, height, frame).sendToTarget();
        }
    }

    private static Bitmap readPicture() {
        String path = System.getProperty(PICTURE_PROPERTY);
        if (path == null || !new File(path).canRead()) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    private static byte[] toLuminance(Bitmap picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] luminance = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            int r = (pixel >> 16) & 0xff;
            int g = (pixel >> 8) & 0xff;
            int b = pixel & 0xff;
            luminance[i] = (byte) ((r * 299 + g * 587 + b * 114) / 1000);
        }
        return luminance;
    }
}
