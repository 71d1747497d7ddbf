/*
 * Drives the three-button menu bar under a room's video: intercom, snapshot and pet feeding.
 * onCreate looks up the device from the activity's deviceId extra and records whether it is
 * online. onCreateView then attaches or clears the button listeners and registers a receiver whose
 * status broadcasts toggle them later; onDestroyView unregisters it. Holding the intercom button
 * records a voice clip through AudioRecordManager and releasing it stops and sends the clip, while
 * a plain click toggles live audio on the VideoAreaFragment when video is connected. The host
 * activity must implement ActivityInitializer, and setRoomStatus must supply the VideoAreaFragment
 * before any button handler runs.
 */
package com.galberex.hp.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.easething.happypet.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.bean.FeedPetProgress;
import com.galberex.hp.command.OpenFireManager;
import com.galberex.hp.command.codec.CommandHandler;
import com.galberex.hp.core.audio.AudioRecordManager;
import com.galberex.hp.core.callback.ActivityInitializer;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.helper.AccountManager;
import com.galberex.hp.core.helper.FileManager;
import com.galberex.hp.db2.DeviceManager;
import com.galberex.hp.util.DialogManager;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.ToastUtil;
import com.galberex.hp.view.IntercomDialogManager;
import com.org.mwebrtc.MyVideoRendererGui;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 房间视频下方的菜单条功能实现类。
 * 
 */
public class RoomMenuFragment extends BaseFragment implements
		View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
	/** 调用TAG */
	private static final String TAG = "RoomMenuFragment";

	/** 当前设备信息 */
	private Device mDevice;

	/** 当前设备是否在线 */
	private boolean mDeviceOnline = false;

	/** 当前Activity对象 */
	private Activity mActivity;
	/**
	 * Inflated menu layout; the enable and disable methods look up their hint labels inside it, so
	 * they need onCreateView to have run.
	 */
	private View mRootView;

	/** 对话会话 */
	private String mSessionId = null;
	/** 录音截屏的回调函数 */
	private ActivityInitializer mCallback;

	/**
	 * Assigned in onCreateView, so the listener, enable and disable helpers can only run once the
	 * view exists.
	 */
	private Button mCaptureButton, mFeedButton, mIntercomButton;

	/**
	 * Recording overlay shown while the intercom button is held; startIntercom creates a new
	 * instance each time.
	 */
	private IntercomDialogManager mIntercomSession;

	/**
	 * Video area supplied through setRoomStatus. It owns live audio and mic permission state, and
	 * its isFitScreenBlocked flag is also read here as the sign that a hold-to-talk recording is
	 * active.
	 */
	private VideoAreaFragment mRoomStatus;

	/**
	 * Replaced on every feedPet call.
	 */
	private FeedPetProgress mFeedPetController;

	/** 设备状态改变时更新功能按钮的点击事件 */
	private BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Status 0 means online. Any other value detaches the listeners, so an offline device
			// leaves the buttons looking normal but unresponsive.
			if ("com.galberex.action.changed_device_status".equals(action)) {
				int status = intent.getIntExtra("status", 0);
				mDeviceOnline = 0 == status;
				if (0 == status) {
					setMenuListeners();
				} else {
					clearClickListeners();
				}
			}
		}
	};

	/**
	 * 停止对讲功能
	 */
	private void stopIntercom() {
		// The overlay can be missing when the button was released before a long press fired,
		// because onTouch calls this on every release.
		if (mIntercomSession != null && mIntercomSession.isShowing()) {
			mIntercomSession.dismiss();
		}
		// Clearing the flag ends the recording-active state that onTouch and disableIntercomButton
		// check before stopping a recording.
		mRoomStatus.isFitScreenBlocked = false;
	}

	/**
	 * 开始对讲功能
	 */
	private void startIntercom() {
		// Raised before recording starts so that the release path in onTouch knows there is a
		// session to stop.
		mRoomStatus.isFitScreenBlocked = true;
		mIntercomSession = new IntercomDialogManager();
		mIntercomSession.show(mActivity);
		// The returned session id is what stopRecording and sendVoiceAudio later use to address
		// this recording.
		mSessionId = AudioRecordManager.startRecording(mActivity,
				mDevice.getDeviceId());
	}

	/**
	 * 清空功能按钮的点击事件
	 */
	private void clearClickListeners() {
		mFeedButton.setOnClickListener(null);
		mFeedButton.setOnLongClickListener(null);
		mIntercomButton.setOnLongClickListener(null);
		mIntercomButton.setOnTouchListener(null);
		mCaptureButton.setOnClickListener(null);
	}

	/**
	 * 设置功能按钮的点击事件
	 */
	private void setMenuListeners() {
		// A long press starts recording and the touch listener stops it on release, so the
		// intercom button needs both listeners.
		mIntercomButton.setOnLongClickListener(this);
		mIntercomButton.setOnTouchListener(this);
		mCaptureButton.setOnClickListener(this);
		// Devices with a version code below 15 feed on a long press, which sends the feed command
		// directly from onLongClick. Newer devices feed on a click, which asks the host through
		// requestFeedPet. For example, version 14 gets the long-press listener and version 15 gets
		// the click listener.
		if (mDevice.getDeviceVersionCode() < 15) {
			mFeedButton.setOnLongClickListener(this);
		} else {
			mFeedButton.setOnClickListener(this);
		}
	}

	/**
	 * Look of the intercom button while live audio is off; onClick switches between this and
	 * showIntercomPressed.
	 */
	private void showIntercomNormal() {
		mIntercomButton.setBackgroundResource(R.drawable.btn_intercom_normal);
		mIntercomButton.setTextColor(getResources().getColor(
				R.color.intercom_press_color));
	}

	/**
	 * Look of the intercom button while live audio is on.
	 */
	private void showIntercomPressed() {
		mIntercomButton.setBackgroundResource(R.drawable.btn_intercom_press);
		mIntercomButton.setTextColor(getResources().getColor(R.color.white));
	}

	/**
	 * 拍照事件。
	 */
	private void takePicture() {
		// There are three outcomes: missing storage shows an alert, no live video shows a toast,
		// and otherwise a snapshot is taken.
		if (!FileManager.isStorageMounted()) {
			Map<String, String> body = new HashMap<String, String>();
			body.put("title",
					getResources().getString(
							R.string.message_dialog_system_alert));
			body.put("content",
					getResources()
							.getString(R.string.message_dialog_unfind_sdcard));
			DialogManager.showConfirmDialog(mActivity, body, false, null);
		} else if (!VideoAreaFragment.isConnected) {
			ToastUtil
					.showToastInMain(getResources().getString(
							R.string.disallow_take_picture));
		} else {
			// Evicts the cached album image for this device so that a later load fetches it again
			// instead of serving the old image from Fresco's cache.
			Uri uri = Uri.parse(FileManager.getAlbumPicUrl() + "/"
					+ mDevice.getDeviceAlbumIcon());
			Fresco.getImagePipeline().evictFromCache(uri);

			// The button stays disabled until either the snapshot callback or the dialog's timeout
			// callback re-enables it, which prevents overlapping captures.
			mCaptureButton.setEnabled(false);

			// The callback passed with the 5 * 1000 ms value re-enables the button and shows the
			// failure toast.
			DialogManager.showMessageWithCallback(mActivity,
					mActivity.getResources()
							.getString(R.string.dialog_msg_take_picture),
					new TimeoutCallback() {

						@Override
						public void onStart() {
							enableViewLater(mCaptureButton);
			    			ToastUtil.showToastInMain(getResources().getString(R.string.room_take_picture_failure));
						}
					}, 5 * 1000);

			AudioRecordManager.playCameraClick();

			MyVideoRendererGui.takeSnapshot(
					mDevice,
					new MyVideoRendererGui.SnapshotCallback() {

						@Override
						public void onSnapshot(final String path) {
							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// The path is handled only while the dialog is still up. Once
									// the dialog is gone, the path is ignored and only the button
									// is re-enabled.
									if (DialogManager.isDialogShowing()) {
										DialogManager.dismissDialog();
										handleTakenPicture(path);
									}

									enableViewLater(mCaptureButton);
								}
							});
						}
					});

			// Reports operation code 4 through AccountManager once the capture has been started.
			AccountManager.getInstance().reportUserOperation(4);
		}
	}

	/**
	 * A missing file counts as a failure. An existing file is handed to the host, which stores the
	 * path and then shows the picture.
	 */
	private void handleTakenPicture(String path) {
		if (new File(path).exists()) {
			mCallback.setPicturePath(path);
			mCallback.showPicture();
		} else {
			ToastUtil
					.showToastInMain(getResources().getString(
							R.string.room_take_picture_failure));
		}
	}

	/**
	 * Applies the no-permission look and reveals the feed hint label; enableFeedButton reverses
	 * each of these steps.
	 */
	public void disableFeedButton() {
		mFeedButton.setEnabled(false);
		mFeedButton.setTextColor(getResources().getColor(
				R.color.diable_func_text_color));
		mFeedButton.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.none_feed_permission));
		mRootView.findViewById(R.id.textview_menu_feedpet).setVisibility(
				View.VISIBLE);
	}

	public void enableFeedButton() {
		mFeedButton.setEnabled(true);
		mFeedButton.setTextColor(getResources().getColorStateList(
				R.color.selector_room_3btn_bg));
		mFeedButton.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.selector_feedpet));
		mRootView.findViewById(R.id.textview_menu_feedpet).setVisibility(
				View.GONE);
	}

	/**
	 * Revoking intercom also mutes live audio when video is connected. It then stops any active
	 * hold-to-talk recording with a null callback, so nothing is sent, and closes the overlay.
	 */
	public void disableIntercomButton() {
		if (VideoAreaFragment.isConnected) {
			mRoomStatus.setAudioEnable(false);
		}
		mIntercomButton.setEnabled(false);
		mIntercomButton.setTextColor(getResources().getColor(
				R.color.diable_func_text_color));
		mIntercomButton.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.none_intercom_permission));
		mRootView.findViewById(R.id.textview_menu_intercom).setVisibility(
				View.VISIBLE);

		if (mRoomStatus.isFitScreenBlocked
				&& AudioRecordManager.recorder != null) {
			AudioRecordManager.stopRecording(mSessionId, null);
		}
		stopIntercom();
	}

	/**
	 * Both branches restore the same look and differ only in the listeners set for an online
	 * device. Without a video connection, long press is attached for hold-to-talk. With one, long
	 * press is removed, so a click toggles live audio instead.
	 */
	public void enableIntercomButton() {
		if (!VideoAreaFragment.isConnected) {
			mIntercomButton.setEnabled(true);
			mIntercomButton.setTextColor(getResources().getColorStateList(
					R.color.selector_room_3btn_bg));
			mIntercomButton.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.selector_intercom));
			mRootView.findViewById(R.id.textview_menu_intercom).setVisibility(
					View.GONE);

			if (mDeviceOnline) {
				mIntercomButton.setOnLongClickListener(this);
				mIntercomButton.setOnTouchListener(this);
				mIntercomButton.setOnClickListener(this);
			}
		} else {
			mIntercomButton.setEnabled(true);
			mIntercomButton.setTextColor(getResources().getColorStateList(
					R.color.selector_room_3btn_bg));
			mIntercomButton.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.selector_intercom));
			mRootView.findViewById(R.id.textview_menu_intercom).setVisibility(
					View.GONE);

			if (mDeviceOnline) {
				mIntercomButton.setOnLongClickListener(null);
				mIntercomButton.setOnTouchListener(this);
				mIntercomButton.setOnClickListener(this);
			}
		}
	}

	/**
	 * Only disables the button; its look and listeners are left unchanged.
	 */
	public void lockIntercomButton() {
		mIntercomButton.setEnabled(false);
	}

	/**
	 * Intercom is enabled only when the device has call permission and its open status is true.
	 * The isAdded check matters because the helpers call getResources.
	 */
	public void updateIntercomState() {
		if (isAdded()) {
			if (mDevice.getCallPermission() && mDevice.getOpenStatus()) {
				enableIntercomButton();
			} else {
				disableIntercomButton();
			}
		}
	}

	public void disableCaptureButton() {
		mCaptureButton.setEnabled(false);
		mCaptureButton.setTextColor(getResources().getColor(
				R.color.diable_func_text_color));
		mCaptureButton.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.none_take_picture_permission));
		mRootView.findViewById(R.id.textview_menu_capture).setVisibility(
				View.VISIBLE);
	}

	public void enableCaptureButton() {
		mCaptureButton.setEnabled(true);
		mCaptureButton.setTextColor(getResources().getColorStateList(
				R.color.selector_room_3btn_bg));
		mCaptureButton.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.selector_capture));
		mRootView.findViewById(R.id.textview_menu_capture).setVisibility(
				View.GONE);
	}

	public void setIntercomText(String msg) {
		if (isAdded()) {
			mIntercomButton.setText(msg);
		}
	}

	/**
	 * Must be called before any button handler runs, since the handlers read this field without a
	 * null check.
	 */
	public void setRoomStatus(VideoAreaFragment mVideoStatus) {
		this.mRoomStatus = mVideoStatus;
	}

	/**
	 * Fails at attach time when the host does not implement ActivityInitializer, because snapshots
	 * and feed requests are delivered through it.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (ActivityInitializer) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ "must implement mMainFunctionCallBack");
		}
	}

	/**
	 * For intercom, the click toggles live audio only while video is connected, and otherwise does
	 * nothing. Capture starts a snapshot, and feed delegates the request to the host.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_menu_intercom:
			if (VideoAreaFragment.isConnected && mRoomStatus.getAudioStatus()) {
				mRoomStatus.setAudioEnable(false);
				showIntercomNormal();
			} else if (VideoAreaFragment.isConnected
					&& !mRoomStatus.getAudioStatus()) {
				mRoomStatus.setAudioEnable(true);
				showIntercomPressed();
			}
			break;
		case R.id.img_menu_capture:
			takePicture();
			break;
		case R.id.img_menu_feedpet:
			mCallback.requestFeedPet();
			break;
		default:
			break;
		}

	}

	/**
	 * Looks up the device from the username field and the activity's deviceId extra, and finishes
	 * the activity if no device is found. Device state 1 counts as online here, whereas the status
	 * broadcast uses 0 for online.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();

		mDevice = DeviceManager.getInstance().findDevice(username,
				getActivity().getIntent().getStringExtra("deviceId"));

		if (mDevice == null) {
			getActivity().finish();
			return;
		}
		mDeviceOnline = mDevice.getDeviceState() == 1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.layout_menu_bar, container, false);

		mIntercomButton = (Button) mRootView
				.findViewById(R.id.img_menu_intercom);
		mFeedButton = (Button) mRootView.findViewById(R.id.img_menu_feedpet);
		mCaptureButton = (Button) mRootView.findViewById(R.id.img_menu_capture);

		// Sets the initial listeners; the status broadcast, received while the view exists,
		// changes them later.
		if (mDeviceOnline) {
			setMenuListeners();
		} else {
			clearClickListeners();
		}
		IntentFilter filter = new IntentFilter("com.galberex.action.changed_device_status");
		// On API 33 and above the flagged overload is used, and RECEIVER_NOT_EXPORTED keeps other
		// apps' broadcasts out.
		if (Build.VERSION.SDK_INT >= 33) {
			mActivity.registerReceiver(mStatusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mActivity.registerReceiver(mStatusReceiver, filter);
		}
		return mRootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration in onCreateView, so the receiver exists only while the view
		// does.
		mActivity.unregisterReceiver(mStatusReceiver);
	}

	/**
	 * Returning false leaves the long press unconsumed, so the touch listener still sees the
	 * release.
	 */
	@Override
	public boolean onLongClick(View view) {
		switch (view.getId()) {
		case R.id.img_menu_intercom:
			// Without mic permission only the dialog appears. With permission, recording starts
			// only when there is no live video connection.
			if (!mRoomStatus.micPermitted) {
				showPermissionDialog(
						null,
						mActivity
								.getString(R.string.message_dialog_mic_permission_denied));
			} else {
				if (!VideoAreaFragment.isConnected) {
					startIntercom();
				}
			}
			break;
		case R.id.img_menu_feedpet:
			// 旧版本设备可以通过长按喂食
			JSONObject json = new JSONObject();
			try {
				json.put("deviceIdentifer", mDevice.getDeviceIdentifer());
				json.put("forceFeeding", "0");
			} catch (JSONException e) {
				Logger.printThrowable(TAG, e);
			}
			OpenFireManager.sendChatMessage(mDevice.getDeviceId(),
					CommandHandler.buildCommandJson((byte) 18,
							json));
			break;
		}
		return false;
	}

	/**
	 * Only the release of the intercom button is handled. An active recording is stopped, and only
	 * a successful stop sends the clip and reports operation 1. The overlay closes in every case.
	 * Returning false leaves the event to the view's own handling.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP
				&& v.getId() == R.id.img_menu_intercom) {
			if (mRoomStatus.isFitScreenBlocked
					&& AudioRecordManager.recorder != null) {
				AudioRecordManager.stopRecording(mSessionId,
						new TimeoutCallback() {
							@Override
							public void onComplete(boolean result) {
								if (result) {
									AudioRecordManager.sendVoiceAudio(
											mSessionId, mDevice.getDeviceId());
									AccountManager.getInstance()
											.reportUserOperation(1);
								}
							}
						});
			}
			stopIntercom();
		}
		return false;
	}

	/**
	 * Posts to the main looper so the view is enabled on the UI thread even when this is called
	 * from a callback on another thread. When already on the main thread, the change runs after
	 * the current message.
	 */
	private void enableViewLater(final View view) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				view.setEnabled(true);
			}
		});
	}

	/**
	 * 喂食
	 */
	public void feedPet(int value) {
		// Each call builds a fresh FeedPetProgress for the current device, which drives the feed
		// button with the given value.
		mFeedPetController = new FeedPetProgress(mDevice);
		mFeedPetController.startFeeding(mFeedButton, value);
	}

	/**
	 * When the dialog completes, the given callback's onStart runs whatever the result was. A null
	 * callback simply closes the dialog.
	 */
	public void showPermissionDialog(final TimeoutCallback callback, String msg) {
		Map<String, String> body = new HashMap<String, String>();
		body.put("title", mActivity
				.getString(R.string.message_dialog_access_permission));
		body.put("content", msg);

		DialogManager.showConfirmDialog(mActivity, body, false,
				new TimeoutCallback() {

					@Override
					public void onComplete(boolean result) {
						if (callback != null) {
							callback.onStart();
						}
					}

				});
	}

	/**
	 * Leaves back presses to the host.
	 */
	@Override
	public boolean handleBackPressed() {
		return false;
	}
}
