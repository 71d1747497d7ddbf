package com.galberex.hp.chart;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.util.Logger;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.InputStream;

public class BitmapUtils {
    private static final String TAG = "BitmapUtils";

    /** Draws the drawable, at its intrinsic size, into a new ARGB_8888 bitmap. */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null)
            return null;
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Decodes a file:// or content:// uri, subsampled so it fits within maxWidth x maxHeight.
     * Returns null when the uri can't be read.
     */
    public static Bitmap decodeBitmap(Uri uri, int maxWidth, int maxHeight) {
        InputStream in = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            in = O2obApplication.getInstance().getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inSampleSize = sampleSize(options, maxWidth, maxHeight);
            options.inJustDecodeBounds = false;
            in = O2obApplication.getInstance().getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            Logger.printThrowable(TAG, e);
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Decodes a file, subsampled so it fits within maxWidth x maxHeight. Returns null when the
     * file can't be decoded.
     */
    public static Bitmap decodeBitmap(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /** Filesystem path of a file:// uri, or of a content:// uri through its DATA column; else null. */
    public static String getRealPath(Context context, Uri uri) {
        if (uri == null)
            return null;
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme))
            return uri.getPath();
        if (!"content".equals(scheme))
            return null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (index >= 0)
                    return cursor.getString(index);
            }
        } catch (Exception e) {
            Logger.printThrowable(TAG, e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Writes the bitmap to path, as PNG when the path ends in ".png" and JPEG (quality 100)
     * otherwise, replacing any existing file. With recycle set the bitmap is recycled afterwards,
     * so the caller must not use it again. Returns whether the file was written.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path, boolean recycle) {
        if (bitmap == null || path == null)
            return false;
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        FileOutputStream out = null;
        boolean ok = false;
        try {
            out = new FileOutputStream(path);
            ok = bitmap.compress(format, 100, out);
            out.flush();
        } catch (Exception e) {
            Logger.printThrowable(TAG, e);
            ok = false;
        } finally {
            close(out);
            if (recycle)
                bitmap.recycle();
        }
        return ok;
    }

    /** Saves the bitmap (not recycled), then reports the result through callback.onComplete. */
    public static void saveBitmap(Bitmap bitmap, String path, TimeoutCallback callback) {
        boolean ok = saveBitmap(bitmap, path, false);
        if (callback != null)
            callback.onComplete(ok);
    }

    /** Smallest power of two that brings the image within maxWidth x maxHeight. */
    private static int sampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight) {
        int sampleSize = 1;
        if (maxWidth <= 0 || maxHeight <= 0)
            return sampleSize;
        while (options.outWidth / sampleSize > maxWidth || options.outHeight / sampleSize > maxHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                Logger.printThrowable(TAG, e);
            }
        }
    }
}
