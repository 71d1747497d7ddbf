/*
 * Stand-in for the ZBar Android sample's decode.CaptureActivityHandler, in the form the app
 * compiled it: reporting to AddFriendFragment instead of the sample's CaptureActivity. The native
 * ZBar decoder is replaced by zxing core (served). It runs the scan loop: it asks the camera
 * (com.zbar.lib.camera.CameraManager) for a preview frame, decodes the QR code in it on a worker
 * thread, inside the fragment's crop area once the fragment has computed it, and hands the text
 * to AddFriendFragment.handleDecode; a frame without a code asks for the next frame.
 * R.id.restart_preview asks for a frame again (the fragment sends it after each result).
 */
package com.zbar.lib.decode;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.easething.happypet.R;
import com.galberex.hp.fragment.AddFriendFragment;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zbar.lib.camera.CameraManager;

public final class CaptureActivityHandler extends Handler {

    private final AddFriendFragment fragment;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    private boolean running;

    /** The camera must be open; scanning starts at once. */
    public CaptureActivityHandler(AddFriendFragment fragment) {
        super(Looper.getMainLooper());
        this.fragment = fragment;
        decodeThread = new HandlerThread("zbar-decode");
        decodeThread.start();
        decodeHandler = new DecodeHandler(decodeThread.getLooper());
        running = true;
        CameraManager.get().startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        if (!running) {
            return;
        }
        if (message.what == R.id.restart_preview || message.what == R.id.decode_failed) {
            restartPreviewAndDecode();
        } else if (message.what == R.id.decode_succeeded) {
            fragment.handleDecode((String) message.obj);
        }
    }

    /** Stops the camera preview and the decoder; results still on their way are dropped. */
    public void quitSynchronously() {
        running = false;
        CameraManager.get().stopPreview();
        decodeHandler.sendEmptyMessage(R.id.quit);
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.decode_failed);
    }

    private void restartPreviewAndDecode() {
        CameraManager.get().requestPreviewFrame(decodeHandler, R.id.decode);
    }

    private final class DecodeHandler extends Handler {

        private final QRCodeReader reader = new QRCodeReader();

        DecodeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            if (message.what == R.id.decode) {
                decode((byte[]) message.obj, message.arg1, message.arg2);
            } else if (message.what == R.id.quit) {
                Looper.myLooper().quit();
            }
        }

        private void decode(byte[] frame, int width, int height) {
            int left = 0;
            int top = 0;
            int cropWidth = width;
            int cropHeight = height;
            if (fragment.isCropCalculated()) {
                left = Math.max(0, Math.min(fragment.getCropLeft(), width - 1));
                top = Math.max(0, Math.min(fragment.getCropTop(), height - 1));
                cropWidth = Math.min(fragment.getCropWidth(), width - left);
                cropHeight = Math.min(fragment.getCropHeight(), height - top);
            }
            String text = null;
            try {
                PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, width, height,
                        left, top, cropWidth, cropHeight, false);
                text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            } catch (ReaderException | IllegalArgumentException e) {
                // No readable code in this frame (or an empty crop area): try the next frame.
            } finally {
                reader.reset();
            }
            if (text != null) {
                CaptureActivityHandler.this.obtainMessage(R.id.decode_succeeded, text).sendToTarget();
            } else {
                CaptureActivityHandler.this.sendEmptyMessage(R.id.decode_failed);
            }
        }
    }
}
