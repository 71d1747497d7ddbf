/*
 * Stand-in for the vendor's fork of WebRTC's VideoRendererGui (com.org.mwebrtc), which no
 * registry serves. Nothing is drawn with GL here: each renderer keeps the last frame it was given.
 * The fork's own additions turn the remote picture (the largest renderer's last frame) into files:
 * captureLastFrame writes <lastframe dir>/<deviceId>_lastFrame.jpg and takeSnapshot writes a PNG
 * into the album dir; both note it on the Device and save it.
 */
package com.org.mwebrtc;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.core.helper.FileManager;
import com.galberex.hp.db2.DeviceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.microedition.khronos.egl.EGLContext;

import yx.wbr.VR;

public class MyVideoRendererGui {

    public enum ScalingType {SCALE_ASPECT_FILL}

    public interface CaptureCallback {
        void onComplete();

        void onError();

        void onCaptured(Bitmap bm);
    }

    public interface SnapshotCallback {
        /** The path of the picture; no file is there when nothing could be captured. */
        void onSnapshot(String path);
    }

    private static final List<YuvImageRenderer> renderers = new ArrayList<YuvImageRenderer>();
    /** No GL context is made for the view (nothing is drawn on it), so the callback runs at once. */
    public static synchronized void setView(GLSurfaceView view, Runnable eglContextReadyCallback) {
        if (eglContextReadyCallback != null) {
            eglContextReadyCallback.run();
        }
    }

    /** No EGL context (null): frames are not drawn with GL, and EGL itself is not loaded. */
    public static EGLContext getEglContext() {
        return null;
    }

    /** A renderer for the window x, y, width, height, given in percent of the view. */
    public static synchronized VR.Callbacks create(int x, int y, int width, int height, ScalingType scalingType,
                                                   boolean mirror) {
        if (x < 0 || x > 100 || y < 0 || y > 100 || width < 0 || width > 100 || height < 0 || height > 100
                || x + width > 100 || y + height > 100) {
            throw new RuntimeException("Incorrect window parameters.");
        }
        YuvImageRenderer renderer = new YuvImageRenderer(width * height, mirror);
        renderers.add(renderer);
        return renderer;
    }

    /** Drops the renderers of the previous call. */
    public static synchronized void reset() {
        renderers.clear();
    }

    public static int getVideoWidth() {
        VR.I420Frame frame = lastRemoteFrame();
        return frame == null ? 0 : frame.width;
    }

    public static int getVideoHeight() {
        VR.I420Frame frame = lastRemoteFrame();
        return frame == null ? 0 : frame.height;
    }

    public static void captureLastFrame(final Device device, final CaptureCallback callback) {
        final YuvImageRenderer renderer = remoteRenderer();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = renderer == null ? null : renderer.toBitmap();
                if (bitmap == null) {
                    callback.onError();
                    return;
                }
                callback.onCaptured(bitmap);
                File file = new File(FileManager.getLastFrameDir(), device.getDeviceId() + "_lastFrame.jpg");
                if (!write(bitmap, Bitmap.CompressFormat.JPEG, file)) {
                    callback.onError();
                    return;
                }
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                String zone = device.getDeviceTimeCity();
                format.setTimeZone(zone == null || zone.isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(zone));
                device.setCaptureLastFrameTime(format.format(new Date()));
                DeviceManager.getInstance().update(device);
                callback.onComplete();
            }
        }).start();
    }

    public static void takeSnapshot(final Device device, final SnapshotCallback callback) {
        final YuvImageRenderer renderer = remoteRenderer();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String name = FileManager.createPhotoFileName();
                File file = new File(FileManager.getAlbumPicDir(), name);
                Bitmap bitmap = renderer == null ? null : renderer.toBitmap();
                if (bitmap != null && write(bitmap, Bitmap.CompressFormat.PNG, file)) {
                    device.setDeviceAlbumIcon(name);
                    DeviceManager.getInstance().update(device);
                }
                callback.onSnapshot(file.getAbsolutePath());
            }
        }).start();
    }

    private static boolean write(Bitmap bitmap, Bitmap.CompressFormat format, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, 90, out);
        } catch (IOException e) {
            file.delete();
            return false;
        }
    }

    private static VR.I420Frame lastRemoteFrame() {
        YuvImageRenderer renderer = remoteRenderer();
        return renderer == null ? null : renderer.frame;
    }

    /** The largest renderer that has shown a frame. */
    private static synchronized YuvImageRenderer remoteRenderer() {
        YuvImageRenderer best = null;
        for (YuvImageRenderer renderer : renderers) {
            if (renderer.frame != null && (best == null || renderer.area > best.area)) {
                best = renderer;
            }
        }
        return best;
    }

    private static class YuvImageRenderer implements VR.Callbacks {
        final int area;
        final boolean mirror;
        volatile VR.I420Frame frame;

        YuvImageRenderer(int area, boolean mirror) {
            this.area = area;
            this.mirror = mirror;
        }

        @Override
        public void renderFrame(VR.I420Frame frame) {
            this.frame = frame;
        }

        /** The last frame in ARGB (BT.601), mirrored for a mirroring renderer. */
        Bitmap toBitmap() {
            VR.I420Frame f = frame;
            if (f == null || f.width <= 0 || f.height <= 0) {
                return null;
            }
            int[] pixels = new int[f.width * f.height];
            for (int row = 0; row < f.height; row++) {
                for (int col = 0; col < f.width; col++) {
                    int y = f.yuvPlanes[0][row * f.yuvStrides[0] + col] & 0xff;
                    int u = (f.yuvPlanes[1][(row / 2) * f.yuvStrides[1] + col / 2] & 0xff) - 128;
                    int v = (f.yuvPlanes[2][(row / 2) * f.yuvStrides[2] + col / 2] & 0xff) - 128;
                    int r = clamp(y + 1.402f * v);
                    int g = clamp(y - 0.344f * u - 0.714f * v);
                    int b = clamp(y + 1.772f * u);
                    int x = mirror ? f.width - 1 - col : col;
                    pixels[row * f.width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
                }
            }
            return Bitmap.createBitmap(pixels, f.width, f.height, Bitmap.Config.ARGB_8888);
        }

        private static int clamp(float value) {
            return Math.max(0, Math.min(255, Math.round(value)));
        }
    }
}
