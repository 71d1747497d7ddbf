/*
 * Scans QR codes with the camera inside a fragment and turns a decoded code into a device-pairing
 * step. onResume starts the inactivity timer and scan-line animation, then opens the camera at
 * once if the preview surface exists or later from surfaceCreated; onPause closes it, and
 * onDestroy releases the timer and beep player. openCamera maps the on-screen crop frame into
 * camera-resolution coordinates and exposes them through the crop getters before creating the
 * decode handler. handleDecode either forwards the content to ClickMeFragment or parses it and
 * sends the server a setManage request.
 */
package com.galberex.hp.fragment;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.easething.happypet.R;
import com.galberex.hp.command.OpenFireManager;
import com.galberex.hp.command.XmppConnectionManager;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.handler.MainHandler;
import com.galberex.hp.core.helper.SettingsStore;
import com.galberex.hp.core.net.VolleyCallback;
import com.galberex.hp.core.net.VolleyRequest;
import com.galberex.hp.util.ArrayUtils;
import com.galberex.hp.util.DialogManager;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.ToastUtil;
import com.zbar.lib.camera.CameraManager;
import com.zbar.lib.decode.CaptureActivityHandler;
import com.zbar.lib.decode.InactivityTimer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AddFriendFragment extends BaseFragment implements SurfaceHolder.Callback {

    private View rootView;
    private int cropLeft = 0;
    private int cropTop = 0;
    private int cropWidth = 0;
    private int cropHeight = 0;
    /**
     * True only between surfaceCreated and surfaceDestroyed, so onResume knows whether the camera
     * can be opened right away.
     */
    private boolean hasSurface;
    private boolean playBeep;
    private boolean vibrate;
    private MediaPlayer beepPlayer;
    private CaptureActivityHandler captureHandler;
    private InactivityTimer inactivityTimer;
    private FrameLayout captureContainer = null;
    private RelativeLayout cropLayout = null;
    private ImageView scanLine;
    private ImageView bindingButton;
    private ImageView leftButton;
    private ImageView rightButton;

    /**
     * Set true after the first successful openCamera; nothing here sets it back to false.
     */
    private boolean cropCalculated = false;

    /**
     * Used as the processing dialog's callback: it removes the dialog, reports failure and closes
     * the whole activity, not just this fragment.
     */
    private void onAddDeviceFailed() {
        DialogManager.dismissDialog();
        ToastUtil.showToastInMain(activity.getString(R.string.adding_device_fail));
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        activity.finish();
    }

    private void onPairingSucceeded() {
        DialogManager.dismissDialog();
        ToastUtil.showToastInMain(activity.getString(R.string.pairing_add_friends_succeed));
        // deviceListStale is set before the activity finishes on pairing success.
        AppConfig.getInstance().deviceListStale = true;
        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        getActivity().finish();
    }

    /**
     * Records the denial in SettingsStore, then shows a dialog whose callback does nothing, so the
     * screen stays open without a camera.
     */
    private void onCameraPermissionDenied() {
        SettingsStore.setCameraPermission(false);
        showPermissionDialog(new TimeoutCallback() {
            @Override
            public void onStart() {
            }
        }, activity.getString(R.string.message_dialog_camera_permission_denied));
    }

    /**
     * Builds the player only once and only when beeping is allowed, so repeated onResume calls
     * reuse it. Volume keys are tied to the music stream so they adjust the beep. If the raw
     * resource cannot be loaded, the player is released and set to null, and playBeepAndVibrate
     * then skips the sound.
     */
    private void initBeepPlayer() {
        if (playBeep && beepPlayer == null) {
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            beepPlayer = new MediaPlayer();
            beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            beepPlayer.setOnCompletionListener(completionListener);
            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try {
                beepPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
                beepPlayer.setVolume(0.5f, 0.5f);
                beepPlayer.prepare();
            } catch (IOException e) {
                beepPlayer.release();
                beepPlayer = null;
            }
        }
    }

    private void startCameraAndScanLine() {
        CameraManager.init(context);
        // hasSurface is kept, so onResume opens the camera directly while the surface is alive,
        // and otherwise adds the surface callback and the camera opens from surfaceCreated.
        if (inactivityTimer != null) {
            inactivityTimer.shutdown();
        }
        inactivityTimer = new InactivityTimer(getActivity());
        if (scanLine != null) {
            scanLine.clearAnimation();
            scanLine.setVisibility(View.VISIBLE);
        }
        // The line moves vertically from the parent's top to 90% of its height, linearly over 2000
        // ms, restarting from the top forever; horizontally it stays put.
        TranslateAnimation mAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0.9f);
        mAnimation.setDuration(2000);
        mAnimation.setRepeatCount(Animation.INFINITE);
        mAnimation.setFillAfter(false);
        mAnimation.setRepeatMode(Animation.RESTART);
        mAnimation.setInterpolator(new LinearInterpolator());
        scanLine.setAnimation(mAnimation);
    }

    /**
     * Registered with MainHandler in onCreateView. A message with what 946 calls
     * confirmManagedDevice(null), which skips the server call and goes straight to
     * onPairingSucceeded.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 946) {
                confirmManagedDevice(null);
            }
        }
    };

    /**
     * The beep needs both the flag and a prepared player; vibration lasts 200 ms and depends only
     * on the vibrate flag.
     */
    private void playBeepAndVibrate() {
        if (playBeep && beepPlayer != null) {
            beepPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(200);
        }
    }

    /**
     * Stops the decode handler's work before closing the camera driver and hides the scan line.
     * captureHandler itself stays set until onDestroy.
     */
    private void closeCamera() {
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
        }
        if (scanLine != null) {
            scanLine.clearAnimation();
            scanLine.setVisibility(View.GONE);
        }
        CameraManager.get().closeDriver();
    }

    public void setCropLeft(int cropLeft) {
        this.cropLeft = cropLeft;
    }

    public void setCropTop(int cropTop) {
        this.cropTop = cropTop;
    }

    /**
     * Returns the decode handler, which is null until openCamera succeeds and again after
     * onDestroy.
     */
    public Handler getHandler() {
        return captureHandler;
    }

    public int getCropLeft() {
        return cropLeft;
    }

    public int getCropTop() {
        return cropTop;
    }

    public void registerMessageHandler() {
        MainHandler.getInstance().setHandler(handler);
    }

    public void initViews() {
        captureContainer = (FrameLayout) rootView.findViewById(R.id.capture_containter);
        cropLayout = (RelativeLayout) rootView.findViewById(R.id.capture_crop_layout);
        scanLine = (ImageView) rootView.findViewById(R.id.capture_scan_line);
        bindingButton = (ImageView) rootView.findViewById(R.id.pairing_happnisscode_binding);
        TextView titleName = (TextView) rootView.findViewById(R.id.common_title_name);
        titleName.setText(R.string.string_scan_code);
        leftButton = (ImageView) rootView.findViewById(R.id.common_title_button_left);
        leftButton.setVisibility(View.VISIBLE);
    }

    public boolean isCropCalculated() {
        return cropCalculated;
    }

    /**
     * Views must be found before listeners are attached, since initButtonListeners uses the fields
     * that initViews fills.
     */
    @Override
    public View onCreateView(LayoutInflater flater, ViewGroup container, Bundle savedInstanceState) {
        rootView = flater.inflate(R.layout.scan_qrcode_layout, container, false);
        initViews();
        initButtonListeners();
        registerMessageHandler();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // A failure here, such as a timer never created, is only logged so that the beep player is
        // still released and super.onDestroy still runs.
        try {
            inactivityTimer.shutdown();
            captureHandler = null;
        } catch (Exception e) {
            Logger.printThrowable(TAG, e);
        }
        if (beepPlayer != null) {
            beepPlayer.release();
            beepPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        closeCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        startCameraAndScanLine();
        // The camera opens here only if the surface already exists; otherwise this fragment is
        // added as surface callback and the camera opens in surfaceCreated.
        SurfaceView surfaceView = (SurfaceView) rootView.findViewById(R.id.capture_preview);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            openCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        // Beeping is turned off whenever the ringer is silent or on vibrate; vibration is always
        // enabled.
        playBeep = true;
        AudioManager audioService = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        initBeepPlayer();
        vibrate = true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard stops a second callback from opening the camera again while the surface is
        // still alive.
        if (!hasSurface) {
            hasSurface = true;
            openCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void setCropWidth(int cropWidth) {
        this.cropWidth = cropWidth;
    }

    public int getCropHeight() {
        return cropHeight;
    }

    public int getCropWidth() {
        return cropWidth;
    }

    /**
     * On statusCode 0 the device is only added as a friend silently; the processing dialog stays
     * open until its callback fires or handler message 946 arrives. optInt yields 0 when
     * statusCode is missing, so such a response also counts as success. Errors are only logged.
     */
    private void addManagedDevice(final String deviceId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("deviceId", deviceId);
        String url = "device?method=setManage";
        VolleyRequest.sendRequest(url, params, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                int rspcode = jsonObject.optInt("statusCode");
                if (rspcode == 0) {
                    OpenFireManager.addFriendSilently(deviceId);
                }
            }

            @Override
            public void onError(VolleyError error) {
                Logger.printThrowable(TAG, error);
            }
        });
    }

    /**
     * The dialog's callback calls onAddDeviceFailed, so if nothing else dismisses the dialog
     * first, the activity ends with a failure toast.
     */
    private void processScanResult(String content) {
        DialogManager.showMessageWithCallback(activity, activity.getResources().getString(
                R.string.process_scan_result), new TimeoutCallback() {
            @Override
            public void onStart() {
                onAddDeviceFailed();
            }
        }, 0x2710L);
        try {
            JSONObject jsonObject = new JSONObject(content);
            // optString returns an empty string when DEVICE_USER is missing, and that empty id is
            // still sent on.
            String deviceUser = jsonObject.optString("DEVICE_USER");
            boolean isAuthenticated = XmppConnectionManager.getInstance().getConnection().isAuthenticated();
            // Without an authenticated XMPP connection the id is lowercased before registering.
            // When authenticated, a device that is not yet a mutual friend is registered as-is,
            // and a mutual friend goes straight to confirmation.
            if (!isAuthenticated) {
                addManagedDevice(deviceUser.toLowerCase());
            } else if (isAuthenticated && !OpenFireManager.isMutualFriend(deviceUser)) {
                addManagedDevice(deviceUser);
            } else {
                confirmManagedDevice(deviceUser);
            }
        } catch (Exception e) {
            Logger.printThrowable(TAG, e);
        }
    }

    public void setCropCalculated(boolean cropCalculated) {
        this.cropCalculated = cropCalculated;
    }

    public void initButtonListeners() {
        bindingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The manual-entry screen receives this fragment's arguments unchanged and goes on
                // the back stack, so back returns to scanning.
                Fragment fragment = new ManualInputFragment();
                fragment.setArguments(getArguments());
                FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                        .beginTransaction();
                transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out,
                        R.anim.push_right_in, R.anim.push_right_out);
                transaction.replace(R.id.fragment_container, fragment);
                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();
            }
        });
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops this fragment's own back stack entry if one exists; only when nothing can
                // be popped does the activity finish.
                if (!getActivity().getSupportFragmentManager().popBackStackImmediate()) {
                    getActivity().finish();
                    getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                }
            }
        });
        rightButton = (ImageView) rootView.findViewById(R.id.common_title_button_right);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("title", getResources().getString(
                        R.string.message_dialog_system_alert));
                params.put("content", getResources().getString(
                        R.string.confirm_calcel_device_title));
                // The activity finishes only when the user confirms, and forceOffline is cleared
                // first.
                DialogManager.showConfirmDialog(getActivity(), params, true, new TimeoutCallback() {
                    @Override
                    public void onComplete(boolean flag) {
                        if (flag) {
                            AppConfig.getInstance().forceOffline = false;
                            getActivity().finish();
                            getActivity().overridePendingTransition(R.anim.push_right_in,
                                    R.anim.push_right_out);
                        }
                    }
                });
            }
        });
    }

    public void setCropHeight(int cropHeight) {
        this.cropHeight = cropHeight;
    }

    /**
     * Each decode marks activity on the timer and asks the decode handler to restart the preview
     * before the content is checked.
     */
    public void handleDecode(String result) {
        inactivityTimer.onActivity();
        playBeepAndVibrate();
        captureHandler.sendEmptyMessage(R.id.restart_preview);
        Logger.verbose(TAG, "handleDecode: " + result);
        if (ArrayUtils.isValidQrContent(result)) {
            Bundle data = getArguments();
            // In add-device mode the content is stored in the same argument bundle under
            // QRCodeContent and handed to ClickMeFragment, and the camera keeps running until
            // onPause. In any other case the camera is closed before processing.
            if (data != null && "addDevice".equals(data.getString("action"))) {
                Fragment fragment = new ClickMeFragment();
                data.putString("QRCodeContent", result);
                fragment.setArguments(data);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                        .beginTransaction();
                transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out,
                        R.anim.push_right_in, R.anim.push_right_out);
                transaction.replace(R.id.fragment_container, fragment);
                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();
                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            } else {
                closeCamera();
                processScanResult(result);
            }
        } else {
            closeCamera();
        }
    }

    /**
     * Same setManage request as addManagedDevice, but success ends the screen through
     * onPairingSucceeded. A null id skips the request entirely.
     */
    private void confirmManagedDevice(String deviceId) {
        if (deviceId != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("deviceId", deviceId);
            String url = "device?method=setManage";
            VolleyRequest.sendRequest(url, params, new VolleyCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    int rspcode = jsonObject.optInt("statusCode");
                    if (rspcode == 0) {
                        onPairingSucceeded();
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    Logger.printThrowable(TAG, error);
                }
            });
        } else {
            onPairingSucceeded();
        }
    }

    /**
     * The crop values and the decode handler depend on the camera opening, so any failure returns
     * early and leaves captureHandler unset.
     */
    private void openCamera(SurfaceHolder surfaceHolder) {
        boolean denied = false;
        try {
            CameraManager.get().openDriver(surfaceHolder);
            Point point = CameraManager.get().getCameraResolution();
            // Camera resolution is reported landscape while the preview is portrait, so x and y
            // are swapped. Example: resolution 1280x720 gives width 720 and height 1280; with a
            // 1080-wide container and a crop frame at x 270 and 540 wide, cropLeft = 720*270/1080
            // = 180 and cropWidth = 720*540/1080 = 360.
            int width = point.y;
            int height = point.x;
            // Scale the crop area (position and size) from view size to camera resolution
            int cropLeft = width * (int) cropLayout.getX() / captureContainer.getWidth();
            int cropTop = height * (int) cropLayout.getY() / captureContainer.getHeight();
            int cropWidth = width * cropLayout.getWidth() / captureContainer.getWidth();
            int cropheight = height * cropLayout.getHeight() / captureContainer.getHeight();
            setCropLeft(cropLeft);
            setCropTop(cropTop);
            setCropWidth(cropWidth);
            setCropHeight(cropheight);
            setCropCalculated(true);
        } catch (Exception exception) {
            Logger.printThrowable(TAG, exception);
            denied = true;
            onCameraPermissionDenied();
            return;
        } catch (Error error) {
            Logger.printThrowable(TAG, error);
            denied = true;
            onCameraPermissionDenied();
            return;
        } finally {
            // The finally block runs before either early return, so the permission is stored as
            // granted only when no exception or error occurred.
            if (!denied) {
                SettingsStore.setCameraPermission(true);
            }
        }
        // Created last, after the crop values are stored and only once the driver has opened.
        captureHandler = new CaptureActivityHandler(this);
    }

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Rewinds after each play so the next start beeps from the beginning.
            mp.seekTo(0);
        }
    };

    private static final String TAG = "QRCodeCaptureFragment";

    /**
     * The caller's onStart runs when the dialog completes, whichever way the user answers; a null
     * callback is skipped.
     */
    public void showPermissionDialog(TimeoutCallback callback, String content) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("title",
                activity.getString(R.string.message_dialog_access_permission));
        params.put("content", content);
        DialogManager.showConfirmDialog(activity, params, false, new TimeoutCallback() {
            @Override
            public void onComplete(boolean flag) {
                if (callback != null) {
                    callback.onStart();
                }
            }
        });
    }
}
