/*
 * Drives the live video view for one device, from the play button to a running call and back to a
 * still image. A tap on play checks permissions and network, then connectVideo sends a start
 * command to the device over chat messaging and arms a timeout watchdog. A video_join_room
 * broadcast then reaches joinRoom, which starts the call clock, builds renderers and the
 * signalling client through initRtc, and joins the room through connectToRoom. Peer-connection and
 * signalling callbacks arrive off the main thread and are re-posted to it, and ICE connection
 * switches the UI to call mode. Teardown goes through stopVideo and finishCall, which capture the
 * last frame when connected and then release RTC objects on a worker thread. The static
 * isConnected, the instance flags isConnecting and roomJoined, and AppConfig.callBlocked gate
 * every transition.
 */
package com.galberex.hp.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.ServerConfig;
import com.galberex.hp.core.callback.ActivityInitializer;
import com.galberex.hp.core.callback.CallbackMarker;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.helper.AccountManager;
import com.galberex.hp.core.helper.FileManager;
import com.galberex.hp.core.helper.SettingsStore;
import com.galberex.hp.core.service.HeartbeatService;
import com.galberex.hp.db2.DeviceManager;
import com.galberex.hp.db2.O2obUserManager;
import com.galberex.hp.util.AppUtil;
import com.galberex.hp.util.DialogManager;
import com.galberex.hp.util.Logger;
import com.galberex.hp.timer.PeriodicTask;
import com.galberex.hp.timer.TimeFormatUtil;
import com.galberex.hp.command.OpenFireManager;
import com.galberex.hp.command.XmppConnectionManager;
import com.galberex.hp.command.codec.CommandHandler;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.image.QualityInfo;
import com.org.appspot.apprtc.AppRTCAudioManager;
import com.org.appspot.apprtc.AppRTCClient;
import com.org.appspot.apprtc.PeerConnectionClient;
import com.org.appspot.apprtc.WebSocketRTCClient;
import com.org.appspot.apprtc.util.LooperExecutor;
import com.org.mwebrtc.MyVideoRendererGui;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import yx.wbr.IC;
import yx.wbr.SD;
import yx.wbr.SR;
import yx.wbr.VR;

/**
 * 视频通话时的交互语音，显示视频窗口
 */

public class VideoAreaFragment extends BaseFragment implements
		View.OnClickListener, AppRTCClient.SignalingEvents,
		PeerConnectionClient.PeerConnectionEvents, CallbackMarker {
	/**
	 * Message codes handled by uiHandler. Several callers send the raw numbers instead of these
	 * names: 604 from onIceConnected, 605 through startTimerCheck, 606 from the call-clock timer,
	 * 607 from stopVideo, 608 from handleConnectionError and 952 from releaseRtcResources.
	 */
	private static final int MSG_VIDEO_OPENED = 604;
	private static final int MSG_CALL_ERROR = 605;
	private static final int MSG_VIDEO_TIMER_UPDATE = 606;
	private static final int MSG_VIDEO_CLOSE = 607;
	private static final int MSG_ON_CONNECT_VIDEO_ERROR = 608;
	private static final int MSG_CONNECT_VIDEO = 952;

	/**
	 * Set in onAttach from the host activity, and used to switch the host's layout between
	 * portrait, landscape and full screen.
	 */
	private ActivityInitializer mainCallback;
	private FrameLayout surfaceLayout;
	private View rootView;
	private GLSurfaceView glView;
	private ImageView voiceButton;
	private ImageView fitScreenButton;
	private ImageView led6Button;
	private ImageView connectingView;
	private ImageView playButton;
	private TextView lastFrameTimeText;
	private TextView statusMessageText;
	/**
	 * Looked up in onCreate, and looked up again when the LED6 or sound-status broadcasts arrive
	 * so the buttons show the stored state.
	 */
	private Device device;
	private Activity activity2;
	/**
	 * Repeating timer behind the call clock. It exists only while setCallTimerRunning(true) is in
	 * effect and is null otherwise.
	 */
	private Timer pollTimer;
	/**
	 * True from a successful connectVideo until ICE connects or the attempt is stopped. It blocks
	 * a second play press and gates joinRoom.
	 */
	public boolean isConnecting = false;
	/**
	 * Static, so its value is shared by every instance of this fragment. onIceConnected sets it
	 * and finishCall clears it.
	 */
	public static boolean isConnected = false;
	private boolean deviceOnline = false;
	/**
	 * One-shot timer that fades the controls out 6 s after scheduleHideControls. cancelHideTimer
	 * sets it back to null.
	 */
	private Timer timeoutTimer;
	/**
	 * Connection-timeout watchdog started by connectVideo. It stops itself once isConnected turns
	 * true.
	 */
	private PeriodicTask timerCheck;
	private RoomMenuFragment callControlBar;
	private boolean controlsHidden = false;
	/**
	 * Last alpha published by AlphaAnimTask. It decides whether the control buttons are enabled.
	 */
	private Float alphaValue = 0.0f;
	private PeerConnectionClient peerConnectionClient = null;
	private AppRTCClient appRtcClient;
	private AppRTCAudioManager audioManager = null;
	/**
	 * Signalling result for the current room. joinRoom clears it, and handleRoomConnected sets it.
	 * Its initiator flag chooses between sending an offer and sending an answer.
	 */
	private AppRTCClient.SignalingParameters signalingParameters;
	private AppRTCClient.RoomConnectionParameters roomConnectionParameters;
	private boolean isWifiNetwork = false;
	private boolean audioEnabled = true;
	public boolean isFitScreenBlocked = false;
	public boolean micPermitted = false;
	public boolean cameraPermitted = false;
	/**
	 * Set by the loadSettings worker once peerConnectionParameters is built. initRtc only creates
	 * the peer connection factory when it is set.
	 */
	private boolean rtcInitRequested = false;
	public boolean isLandscape = false;
	private SharedPreferences sharedPreferences;
	private View networkUnavailableLayout;
	private String videoCallKey;
	private String resolutionKey;
	private String fpsKey;
	private String startVideoBitrateKey;
	private String startVideoBitrateValueKey;
	private String videoCodecKey;
	private String audioCodecKey;
	private String cpuUsageDetectionKey;
	private String hwCodecKey;
	private String startAudioBitrateKey;
	private String startAudioBitrateValueKey;
	private String displayHudKey;
	private MyVideoRendererGui.ScalingType scalingType;
	/**
	 * Makes only the first channel or peer-connection error of a call count. joinRoom resets it.
	 */
	private boolean errorOccurred;
	private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
	private VR.Callbacks localRenderer;
	private VR.Callbacks remoteRenderer;
	/**
	 * When true at the end of releaseRtcResources, a fresh connect attempt is posted. stopCall and
	 * timeoutRunnable clear it.
	 */
	private boolean retryPending = false;
	/**
	 * Keeps repeated join-room broadcasts within one attempt from starting RTC twice.
	 */
	private boolean roomJoined = false;
	/**
	 * While true, onRoomFull and onConnectTimeout show no dialog. It turns false after the first
	 * play press or the first timeout.
	 */
	private boolean isFirstCall = true;
	/**
	 * Time of the room connection request. It is used only to log delays.
	 */
	private long callStartTime = 0L;
	/**
	 * Device-side clock in epoch milliseconds. joinRoom seeds it from sys_time, and each
	 * call-clock tick adds 1000.
	 */
	private long callTimeMillis = 0;
	/**
	 * Placeholder room id until joinRoom replaces it with the room_id from the broadcast.
	 */
	private String roomId = System.currentTimeMillis() + "";
	private String roomUrl = "";
	private String timeZone = "";
	/**
	 * Holds the permission-request subscriptions. It is cleared in onDestroyView so a late result
	 * no longer reaches this view.
	 */
	private CompositeDisposable permissionHelper = new CompositeDisposable();
	/**
	 * Static copy of the last formatted call-clock text, written on every tick while connected.
	 */
	public static String lastCallTimeText;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The device is found by the current user's name and the activity's "deviceId" extra. If
		// there is no match, the activity is closed, because everything below needs a device.
		String username = O2obUserManager.getInstance().getCurrentUser().getUsername();
		activity2 = getActivity();
		device = DeviceManager.getInstance().findDevice(username, getActivity()
				.getIntent().getStringExtra("deviceId"));
		if (device == null) {
			getActivity().finish();
			return;
		}
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity2);
		// A device state of 1 counts as online. Any other value leaves the play button without a
		// listener in onCreateView.
		deviceOnline = device.getDeviceState() == 1;
		micPermitted = SettingsStore.isAudioPermissionAllowed();//读取麦克风权限状态
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement ActivityInitializer. The cast failure is rethrown
			// with a message instead of being left to surface later.
			mainCallback = (ActivityInitializer) activity;
		} catch (ClassCastException exception) {
			throw new ClassCastException(activity.toString()
					+ "must implement mMainFunctionCallBack");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.room_surface_layout, container,
				false);
		// The host is told the starting orientation before any views are wired, so its layout
		// matches the configuration the fragment was created in.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {//横屏
			isLandscape = true;
			mainCallback.enterLandscape();
		} else {
			isLandscape = false;//竖屏
			mainCallback.enterPortrait();
		}
		surfaceLayout = (FrameLayout) rootView.findViewById(R.id.room_surface_layout);
		glView = (GLSurfaceView) rootView.findViewById(R.id.glview_call);
		voiceButton = (ImageView) rootView.findViewById(R.id.video_voice);
		fitScreenButton = (ImageView) rootView.findViewById(R.id.fit_screen);
		led6Button = (ImageView) rootView.findViewById(R.id.mBtn_room_led6);
		playButton = (ImageView) rootView.findViewById(R.id.video_play);
		connectingView = (ImageView) rootView.findViewById(R.id.video_connecting);
		lastFrameTimeText = (TextView) rootView.findViewById(R.id.capture_lastframe_time);
		networkUnavailableLayout = rootView.findViewById(R.id.layout_room_network_not_available);
		statusMessageText = (TextView) rootView.findViewById(R.id.device_status_message_alert);
		voiceButton.setOnClickListener(this);
		led6Button.setOnClickListener(this);
		fitScreenButton.setOnClickListener(this);
		surfaceLayout.setOnClickListener(this);
		// The controls fade out 6 s after the view is first shown unless the user taps the
		// surface.
		scheduleHideControls();
		// The settings are read on a background thread, so peerConnectionParameters and
		// rtcInitRequested are not yet set when onCreateView returns.
		loadSettings();
		// Online devices get the play listener. Offline devices go through setDeviceOffline with
		// code -2 and isEnabled false, which runs an asynchronous network check to choose the
		// banner text.
		if (deviceOnline) {
			onDeviceOnline();
		} else {
			setDeviceOffline(false, -2);
		}
		this.updateLed6Button();
		this.updateVoiceButton();
		// The receiver stays registered until onDestroy.
		registerCallReceiver();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		permissionHelper.clear();
	}

	public void switchOrientation() {
		toggleOrientation();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// The pending auto-hide is cancelled first so it cannot start a fade-out in the middle
			// of this fade. When the controls are shown again, a new 6 s auto-hide is scheduled.
			case R.id.room_surface_layout://点击了当前屏幕,切换控制栏显示
				cancelHideTimer();

				if (this.controlsHidden) {//ui控制栏不可见
					new AlphaAnimTask().execute(0.0f, 1.0f);
					this.controlsHidden = false;
					this.scheduleHideControls();
				} else {
					new AlphaAnimTask().execute(1.0f, 0.0f);
					this.controlsHidden = true;
				}
				break;
			case R.id.video_voice://点击了控制栏的声音
				if (this.audioEnabled) {//语音开关状态
					this.closeVoice();
				} else {
					this.openVoice();
				}
				AccountManager.getInstance().reportUserOperation(6);
				break;
			case R.id.mBtn_room_led6://点击了led6
				try {
					JSONObject jsonObject = new JSONObject();
					// The LED6 state is flipped in the in-memory device and the icon changes at
					// once. The command carries only the new Led6Status, and the stored device is
					// reloaded later by the update_led6_status broadcast.
					if (this.device.getDeviceLed6Status() == 1) {
						this.device.setDeviceLed6Status(0);
						this.led6Button.setImageResource(R.drawable.close_led6);
						jsonObject.put("Led6Status", 0);
						OpenFireManager.sendChatMessage(this.device.getDeviceId(), CommandHandler.buildCommandJson((byte) 31, jsonObject));
					} else {
						this.device.setDeviceLed6Status(1);
						this.led6Button.setImageResource(R.drawable.open_led6);
						jsonObject.put("Led6Status", 1);
						OpenFireManager.sendChatMessage(this.device.getDeviceId(), CommandHandler.buildCommandJson((byte) 31, jsonObject));
					}
					AccountManager.getInstance().reportUserOperation(7);
				} catch (Exception e) {
					Logger.printThrowable("VideoAreaFragment", e);
				}
				break;
			case R.id.fit_screen://点击了全屏
				// While fit-screen is blocked, the full-screen button does nothing.
				if (!this.isFitScreenBlocked) {
					this.toggleOrientation();
				}
				break;
			case R.id.video_play://点击了视频通话或者关闭按钮
				// Play only acts when the device is online and no attempt is in progress.
				// Microphone and storage permissions are requested. The result re-reads the
				// microphone grant on its own, while camera permission comes from cameraPermitted,
				// which is set from outside.
				if (this.deviceOnline && !this.isConnecting) {
					final RxPermissions rxPermissions = new RxPermissions(requireActivity());
					permissionHelper.add(rxPermissions
							.request(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
							.subscribe((Consumer<Boolean>) granted -> {
								micPermitted = rxPermissions.isGranted(Manifest.permission.RECORD_AUDIO);
								checkPermissionsAndConnect();
								// This is cleared after the first attempt has begun, so a later
								// timeout or room-full event shows its dialog.
								isFirstCall = false;
							}));
				}
				break;
		}
	}

	/**
	 * 切换横竖屏
	 */
	private void toggleOrientation() {//屏幕旋转
		// Only the requested orientation is changed here. Layout and full-screen changes happen in
		// onConfigurationChanged when the system applies the rotation.
		if (this.isLandscape) {//横屏
			this.isLandscape = false;
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//强制竖屏
		} else {
			this.isLandscape = true;
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//屏幕强制横屏
		}
	}

	/**
	 * 根据屏幕方向调整全屏状态和布局
	 *
	 * @param newConfig
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {//横屏
			// In landscape the window goes full screen, the GL view fills its parent (-1 is
			// MATCH_PARENT), and its surface is fixed to the renderer's current video width and
			// height.
			this.getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			this.isLandscape = true;
			if (this.glView != null) {
				this.glView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
				int width = MyVideoRendererGui.getVideoWidth();
				int height = MyVideoRendererGui.getVideoHeight();
				this.glView.getHolder().setFixedSize(width, height);
			}
			mainCallback.enterLandscape();//切换成横屏的方法
			mainCallback.onFullScreenEnter();
			this.fitScreenButton.setImageResource(R.drawable.landscape_video_fit_screen);
		} else {
			this.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			this.isLandscape = false;
			mainCallback.enterPortrait();//切换成竖屏的方法
			mainCallback.onFullScreenExit();
			mainCallback.refreshLayout();
			this.fitScreenButton.setImageResource(R.drawable.video_fit_screen);
		}
		this.getActivity().setRequestedOrientation(14);
	}

	@Override
	public boolean handleBackPressed() {
		// The back press is never consumed, so the host handles it.
		return false;
	}

	public boolean getAudioStatus() {//获取音频状态
		// Reports false when there is no peer connection, that is, before initRtc or after
		// teardown.
		if (this.peerConnectionClient != null) {
			return this.peerConnectionClient.getAudioStatus();
		}
		return false;
	}

	public void scheduleHideControls() {//定时隐藏遥控面板
		// The handler is bound to the looper of the calling thread. The timer thread posts message
		// 1 to it after 6000 ms, and the handler starts a 1→0 fade. The fade task itself sets
		// controlsHidden when it finishes.
		@SuppressLint("HandlerLeak") Handler timerHandler = new Handler() {//到达一定时间隐藏遥控面板
			@Override
			public void handleMessage(Message message) {
				switch (message.what) {
					case 1:
						new AlphaAnimTask().execute(1.0f, 0.0f);

				}
				super.handleMessage(message);
			}
		};
		this.timeoutTimer = new Timer();

		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				timerHandler.sendMessage(message);
				// Each schedule uses a new Timer, so the timer is cancelled and cleared after its
				// single run.
				VideoAreaFragment.this.cancelHideTimer();
			}
		};
		this.timeoutTimer.schedule(task, 6000L);
	}

	private void openVoice() {//打开语音
		// The voice state and icon change as soon as the AudioStatus 1 command is sent. The
		// update_video_sound_status broadcast later reloads the device and calls
		// updateVoiceButton.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("AudioStatus", 1);
		} catch (JSONException e) {
			Logger.printThrowable("VideoAreaFragment", e);
		}
		OpenFireManager.sendChatMessage(this.device.getDeviceId(), CommandHandler.buildCommandJson((byte) 33, jsonObject));
		this.audioEnabled = true;
		this.voiceButton.setImageResource(R.drawable.surface_voiceopen);
	}

	public void registerCallReceiver() {//广播接收监听
		// All these actions go to callStatusReceiver. Registering with RECEIVER_NOT_EXPORTED means
		// broadcasts from other apps are not delivered to it.
		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.galberex.action.changed_device_status");
		filter.addAction("com.galberex.action.stop_rtc_video");
		filter.addAction("com.galberex.hp.action.show_last_frame");
		filter.addAction("com.galberex.hp.action.video_join_room");
		filter.addAction("com.galberex.hp.action.update_led6_status");
		filter.addAction("com.galberex.hp.action.update_video_sound_status");
		filter.addAction("com.galberex.hp.action.video_room_full");
		filter.addAction("com.galberex.action.crowded_offline");
		this.getActivity().registerReceiver(this.callStatusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	private void updateLed6Button() {//修改 led6 的状态
		// A status of 0 shows the closed icon, and any other value shows the open icon.
		if (this.device.getDeviceLed6Status() == 0) {
			this.led6Button.setImageResource(R.drawable.close_led6);
		} else {
			this.led6Button.setImageResource(R.drawable.open_led6);
		}
	}

	private void updateVoiceButton() {//修改 语音开关状态
		// An audio status of 0 marks voice off, and any other value marks it on. audioEnabled
		// decides whether the next tap sends open or close.
		if (this.device.getDeviceAudioStatus() == 0) {
			this.audioEnabled = false;
			this.voiceButton.setImageResource(R.drawable.surface_voiceclose);
		} else {
			this.audioEnabled = true;
			this.voiceButton.setImageResource(R.drawable.surface_voiceopen);
		}
	}

	private void stopTimers() {
		// Stops all three timers: the connect watchdog, the control auto-hide and the call clock.
		this.stopTimerCheck();
		this.cancelHideTimer();
		this.setCallTimerRunning(Boolean.valueOf(false));
	}

	private void showLastFrame() {
		// The work is posted to the current thread's looper, which is the main looper for the
		// lifecycle and UI callers. Fresco loads "<last-frame base URL>/<deviceId>_lastFrame.jpg"
		// into the still-image view.
		new Handler(Looper.myLooper()).post(new Runnable() {
			@Override
			public void run() {

				final SimpleDraweeView lastFrameView = (SimpleDraweeView) rootView.findViewById(R.id.img_device_last_frame);
				lastFrameView.setVisibility(View.VISIBLE);
				@SuppressLint("NewApi") BaseControllerListener<ImageInfo> listener = new BaseControllerListener<ImageInfo>() {
					@Override
					public void onIntermediateImageSet(String s, ImageInfo imageInfo) {
						Logger.verbose("VideoAreaFragment", "Intermediate image received");
					}

					@Override
					public void onFinalImageSet(String s, ImageInfo imageInfo, Animatable animatable) {
						// A null image info is ignored, so the capture time and logo stay as they
						// were.
						if (imageInfo == null) {
							return;
						}
						// The capture time shown is the one stored on the device, not the time the
						// image finished loading.
						showLastFrameTime(device.getCaptureLastFrameTime());
						rootView.findViewById(R.id.room_video_small_logo).setVisibility(View.VISIBLE);
						QualityInfo quality = imageInfo.getQualityInfo();
						Logger
								.verbose("VideoAreaFragment", "Final image received! Size " + imageInfo.getWidth() + " x " + imageInfo.getHeight() + "," +
										"Quality level " + quality.getQuality()
										+ ", good enough: " + quality.isOfGoodEnoughQuality() + ", full quality: " + quality.isOfFullQuality());
					}

					@Override
					public void onFailure(String s, Throwable throwable) {
						Logger.debug("VideoAreaFragment", "Error loading " + s);
						Logger.printThrowable("VideoAreaFragment", throwable);
						// On a load failure the time label and logo are hidden, and a fixed
						// background stands in for the frame.
						rootView.findViewById(R.id.capture_lastframe_time).setVisibility(View.GONE);
						rootView.findViewById(R.id.room_video_small_logo).setVisibility(View.GONE);
						lastFrameView.setBackgroundResource(R.drawable.video_bg);
					}
				};
				Uri uri = Uri.parse(FileManager.getLastFrameUrl() + "/" + device.getDeviceId() + "_lastFrame.jpg");

				AbstractDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
				builder.setControllerListener(listener);
				lastFrameView.setController(((PipelineDraweeControllerBuilder) builder).setUri(uri).build());//取照片

			}
		});
	}

	public void cancelHideTimer() {
		// Can be called any number of times. Clearing the field lets scheduleHideControls create a
		// new timer.
		if (this.timeoutTimer != null) {
			this.timeoutTimer.cancel();
			this.timeoutTimer.purge();
			this.timeoutTimer = null;
		}

	}

	private void loadSettings() {//读取视频通话参数(该方法是在onCreateView中调用的)
		// Preference defaults from the XML are written only for keys not set yet, so the reads
		// below find a value.
		PreferenceManager.setDefaultValues(this.activity2, R.xml.preferences, false);
		new Thread(new Runnable() {
			@Override
			public void run() {

				String server = "http://" + ServerConfig.getInstance().getHost();

				VideoAreaFragment.this.videoCallKey = VideoAreaFragment.this.getString(R.string.pref_videocall_key);
				VideoAreaFragment.this.resolutionKey = VideoAreaFragment.this.getString(R.string.pref_resolution_key);
				VideoAreaFragment.this.fpsKey = VideoAreaFragment.this.getString(R.string.pref_fps_key);
				VideoAreaFragment.this.startVideoBitrateKey = VideoAreaFragment.this.getString(R.string.pref_startvideobitrate_key);
				VideoAreaFragment.this.startVideoBitrateValueKey = VideoAreaFragment.this.getString(R.string.pref_startvideobitratevalue_key);
				VideoAreaFragment.this.videoCodecKey = VideoAreaFragment.this.getString(R.string.pref_videocodec_key);
				VideoAreaFragment.this.hwCodecKey = VideoAreaFragment.this.getString(R.string.pref_hwcodec_key);
				VideoAreaFragment.this.startAudioBitrateKey = VideoAreaFragment.this.getString(R.string.pref_startaudiobitrate_key);
				VideoAreaFragment.this.startAudioBitrateValueKey = VideoAreaFragment.this.getString(R.string.pref_startaudiobitratevalue_key);
				VideoAreaFragment.this.audioCodecKey = VideoAreaFragment.this.getString(R.string.pref_audiocodec_key);
				VideoAreaFragment.this.cpuUsageDetectionKey = VideoAreaFragment.this.getString(R.string.pref_cpu_usage_detection_key);
				VideoAreaFragment.this.displayHudKey = VideoAreaFragment.this.getString(R.string.pref_displayhud_key);
				boolean videoCallEnabled = VideoAreaFragment.this.sharedPreferences.getBoolean(VideoAreaFragment.this.videoCallKey, Boolean.valueOf(VideoAreaFragment.this.getString(R.string.pref_videocall_default)));
				String videoCodec = VideoAreaFragment.this.sharedPreferences.getString(VideoAreaFragment.this.videoCodecKey, VideoAreaFragment.this.getString(R.string.pref_videocodec_default));
				String audioCodec = VideoAreaFragment.this.sharedPreferences.getString(VideoAreaFragment.this.audioCodecKey, VideoAreaFragment.this.getString(R.string.pref_audiocodec_default));
				boolean hwCodec = VideoAreaFragment.this.sharedPreferences.getBoolean(VideoAreaFragment.this.hwCodecKey, Boolean.valueOf(VideoAreaFragment.this.getString(R.string.pref_hwcodec_default)));
				String resolution = VideoAreaFragment.this.sharedPreferences.getString(VideoAreaFragment.this.resolutionKey, VideoAreaFragment.this.getString(R.string.pref_resolution_default));
				// The resolution is split on runs of spaces and the letter x, so "1280 x 720"
				// gives ["1280", "720"], or 1280×720. Any other piece count leaves 0×0, and a
				// non-numeric piece resets both to 0.
				String[] dimensions = resolution.split("[ x]+");
				int videoWidth = 0;
				int videoHeight = 0;
				if (dimensions.length == 2) {
					try {
						videoWidth = Integer.parseInt(dimensions[0]);
						videoHeight = Integer.parseInt(dimensions[1]);
					} catch (NumberFormatException e) {
						videoHeight = 0;
						videoWidth = 0;
						Logger.debug("VideoAreaFragment", "Wrong video resolution setting: " + resolution);
					}
				}

				String fps = VideoAreaFragment.this.sharedPreferences.getString(VideoAreaFragment.this.fpsKey, VideoAreaFragment.this.getString(R.string.pref_fps_default));
				// Only the first piece is used. A value such as "30 fps" splits into ["30", "fps"]
				// and gives 30. Anything that does not split into exactly two pieces leaves 0.
				String[] fpsValues = fps.split("[ x]+");
				int cameraFps = 0;
				if (fpsValues.length == 2) {
					try {
						cameraFps = Integer.parseInt(fpsValues[0]);
					} catch (NumberFormatException e) {
						cameraFps = 0;
						Logger.debug("VideoAreaFragment", "Wrong camera fps setting: " + fps);
					}
				}

				String startVideoBitrateType = VideoAreaFragment.this.getString(R.string.pref_startvideobitrate_default);
				String startVideoBitrateTypeValue = VideoAreaFragment.this.sharedPreferences.getString(
						VideoAreaFragment.this.startVideoBitrateKey, startVideoBitrateType);
				int startVideoBitrate = 0;
				// A start bitrate is read only when the chosen bitrate type differs from the
				// default type. Otherwise it stays 0.
				if (!startVideoBitrateTypeValue.equals(startVideoBitrateType)) {
					String startVideoBitrateValue = VideoAreaFragment.this.sharedPreferences.getString(VideoAreaFragment.this.startVideoBitrateValueKey, VideoAreaFragment.this.getString(R.string.pref_startvideobitratevalue_default));
					startVideoBitrate = Integer.parseInt(startVideoBitrateValue);
				}

				String startAudioBitrateType = VideoAreaFragment.this.getString(R.string.pref_startaudiobitrate_default);
				String startAudioBitrateTypeValue = VideoAreaFragment.this.sharedPreferences.getString(VideoAreaFragment.this.startAudioBitrateKey, startAudioBitrateType);
				int startAudioBitrate = 0;
				// Same rule as the video bitrate: 0 unless a non-default audio bitrate type is
				// chosen.
				if (!startAudioBitrateTypeValue.equals(startAudioBitrateType)) {
					String startAudioBitrateValue = VideoAreaFragment.this.sharedPreferences.getString(VideoAreaFragment
							.this.startAudioBitrateValueKey, VideoAreaFragment.this.getString(R.string.pref_startaudiobitratevalue_default));
					startAudioBitrate = Integer.parseInt(startAudioBitrateValue);
				}

				boolean cpuDetection = VideoAreaFragment.this.sharedPreferences.getBoolean(VideoAreaFragment.this.cpuUsageDetectionKey, Boolean.valueOf
						(VideoAreaFragment.this.getString(R.string.pref_cpu_usage_detection_default)));
				boolean displayHudConfig = VideoAreaFragment.this.sharedPreferences.getBoolean(VideoAreaFragment.this.displayHudKey, Boolean.valueOf
						(VideoAreaFragment.this.getString(R.string.pref_displayhud_default)));
				Logger.verbose("VideoAreaFragment", "Connecting to room " + VideoAreaFragment.this.roomId + " at URL " + server);
				// Signalling from an earlier room is dropped, and remote video will fill its area
				// with aspect-fill scaling.
				VideoAreaFragment.this.signalingParameters = null;
				VideoAreaFragment.this.scalingType = MyVideoRendererGui.ScalingType.SCALE_ASPECT_FILL;

				VideoAreaFragment.this.peerConnectionParameters = new PeerConnectionClient.PeerConnectionParameters(videoCallEnabled,
						false, videoWidth, videoHeight, cameraFps, startVideoBitrate, videoCodec, hwCodec, startAudioBitrate, audioCodec,
						cpuDetection);
				// The GL view is handed to the renderer before rtcInitRequested is set, so initRtc
				// can create renderers and read the EGL context.
				MyVideoRendererGui.setView(VideoAreaFragment.this.glView, null);
				VideoAreaFragment.this.rtcInitRequested = true;
				// This runs on a worker thread, so the host layout refresh is sent to the UI
				// thread.
				VideoAreaFragment.this.activity2.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						VideoAreaFragment.this.mainCallback.refreshLayout();
					}
				});
			}
		}).start();

	}

	private void onCallConnected() {
		// Logs the time from the room request to the connection, then asks for statistics every
		// 1000 ms.
		Logger.info("VideoAreaFragment", "Call connected: delay=" + (System.currentTimeMillis() - this.callStartTime) + "ms");
		if (this.peerConnectionClient != null) {
			this.peerConnectionClient.enableStatsEvents(true, 1000);
		}
	}

	//连接到房间，这个方法是向服务端发起请求
	private void connectToRoom() {
		// The parameters use the roomUrl and roomId that joinRoom stored. Without a signalling
		// client from initRtc nothing is sent and no audio manager is created.
		this.roomConnectionParameters = new AppRTCClient.RoomConnectionParameters(this.roomUrl, this.roomId, false);
		if (this.appRtcClient == null) {
			Logger.debug("VideoAreaFragment", "AppRTC client is not allocated for a call.");
			return;
		}
		this.callStartTime = System.currentTimeMillis();
		this.appRtcClient.connectToRoom(this.roomConnectionParameters);//向服务器发起连接请求

		// The audio manager is created after the join request and published through AppConfig.
		// onDestroy and releaseRtcResources close it.
		this.audioManager = AppRTCAudioManager.create(this.getActivity(), new Runnable() {
			@Override
			public void run() {
				VideoAreaFragment.this.onAudioManagerChanged();
			}
		});
		Logger.debug("VideoAreaFragment", "Initializing the audio manager...");
		this.audioManager.init(true);
		AppConfig.getInstance().setAudioManager(this.audioManager);
	}

	private void onAudioManagerChanged() {

	}

	private void initRtc() {

		try {
			// The factory is created only after loadSettings has built the parameters. The
			// renderers and client are recreated on every call.
			if (this.rtcInitRequested) {
				this.createPeerConnectionFactory();
			}

			MyVideoRendererGui.reset();
			// The remote renderer covers the whole 0–100 area, while the local renderer below has
			// zero width and height.
			this.remoteRenderer = MyVideoRendererGui.create(0, 0, 100, 100, this.scalingType, false);// 创建画面渲染器 用于播放远程方的视频
			this.localRenderer = MyVideoRendererGui.create(0, 0, 0, 0,
					this.scalingType, true);// 创建画面渲染器 用于展示本地的实时视频
			this.appRtcClient = new WebSocketRTCClient(this, new LooperExecutor());//创建客户端发起连接
			AppConfig.getInstance().setAppRtcClient(this.appRtcClient);

		} catch (Exception e) {
			Logger.printThrowable("VideoAreaFragment", e);
		}
		// AppConfig is notified even when creating the renderers or the client threw.
		AppConfig.getInstance().onRtcInitialized();
		Logger.debug("VideoAreaFragment", "初始化资源");
	}

	private void createPeerConnectionFactory() {
		// The factory is created on the main looper, at most once per call. If the room answered
		// first and signalingParameters is already set, handleRoomConnected is run again here.
		// Either order of factory and room therefore ends in a peer connection.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (VideoAreaFragment.this.peerConnectionClient == null) {
					Logger.verbose("VideoAreaFragment", "Creating peer connection factory, delay=" + (System.currentTimeMillis() - VideoAreaFragment.this.callStartTime) + "ms");
					VideoAreaFragment.this.peerConnectionClient = new PeerConnectionClient();
					VideoAreaFragment.this.peerConnectionClient.createPeerConnectionFactory(VideoAreaFragment.this.getActivity(), MyVideoRendererGui.getEglContext(), VideoAreaFragment.this.peerConnectionParameters, VideoAreaFragment.this);
					AppConfig.getInstance().setPeerConnectionClient(VideoAreaFragment.this.peerConnectionClient);

				}

				if (VideoAreaFragment.this.signalingParameters != null) {
					Logger.warn("VideoAreaFragment", "EGL context is ready after room connection.");
					VideoAreaFragment.this.handleRoomConnected(VideoAreaFragment.this.signalingParameters);
				}

			}
		});
	}

	/**
	 * Stores the room parameters. If the peer connection client does not exist yet, the function
	 * stops here and createPeerConnectionFactory replays it.
	 */
	private void handleRoomConnected(final AppRTCClient.SignalingParameters params) {
		long delta = System.currentTimeMillis();
		this.signalingParameters = params;
		if (this.peerConnectionClient == null) {
			Logger.warn("VideoAreaFragment", "Room is connected, but EGL context is not ready yet.");
		} else {
			this.peerConnectionClient.createPeerConnection(this.localRenderer, this.remoteRenderer, this.signalingParameters);//手机发起连接
			// The initiator creates an offer. Otherwise the offer that came with the room is
			// applied, an answer is created, and any ICE candidates delivered with the room
			// parameters are added.
			if (this.signalingParameters.initiator) {
				this.peerConnectionClient.createOffer();
			} else {
				if (params.offerSdp != null) {
					this.peerConnectionClient.setRemoteDescription(params.offerSdp);
					this.peerConnectionClient.createAnswer();
				}

				if (params.iceCandidates != null) {
					Iterator<IC> iterator = params.iceCandidates.iterator();

					while (iterator.hasNext()) {
						IC iceCandidate = iterator.next();
						this.peerConnectionClient.addRemoteIceCandidate(iceCandidate);
					}
				}
			}

		}
	}

	private void resumeGlView() {
		if (this.glView != null) {
			try {
				this.glView.onResume();
			} catch (Exception e) {
				Logger.printThrowable("VideoAreaFragment", e);
			}
		}

	}

	@SuppressLint("NewApi")
	private void showConnecting() {
		// Swaps the play button for a spinning connecting icon and locks the intercom button.
		// setCallControlBar must have been called before this.
		this.playButton.setClickable(true);
		this.playButton.setVisibility(View.GONE);
		this.connectingView.setVisibility(View.VISIBLE);

		this.connectingView.setBackgroundResource(R.drawable.video_connecting);
		this.connectingView.startAnimation(AppUtil.createRotateAnimation());

		this.callControlBar.lockIntercomButton();
	}

	/**
	 * Puts the listeners back that setDeviceOffline removed and hides the status banner through
	 * code 0.
	 */
	private void onDeviceOnline() {
		this.deviceOnline = true;
		this.playButton.setOnClickListener(this);
		this.voiceButton.setOnClickListener(this);
		this.led6Button.setOnClickListener(this);
		this.showDeviceStatus(true, 0);
	}

	/**
	 * Removing the listeners makes taps on play, voice and LED6 do nothing while the device is
	 * offline.
	 */
	private void setDeviceOffline(boolean isEnabled, int errorNo) {
		this.deviceOnline = false;
		this.playButton.setOnClickListener(null);
		this.voiceButton.setOnClickListener(null);
		this.led6Button.setOnClickListener(null);
		this.showDeviceStatus(isEnabled, errorNo);
	}

	/**
	 * Called on each tick of the call clock, first 200 ms after start and then every 1000 ms. The
	 * clock advances even before ICE connects, but the label is written only while connected. For
	 * example, sys_time 1,000,000 becomes 1,003,000 after three ticks.
	 */
	private void updateCallTime() {
		this.callTimeMillis += 1000L;
		if (isConnected) {
			this.lastFrameTimeText.setText(TimeFormatUtil.formatTimestampLong(this.timeZone, this.callTimeMillis, "yyyy-MM-dd HH:mm:ss"));
			lastCallTimeText = this.lastFrameTimeText.getText().toString();
		}
	}

	private void closeVoice() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("AudioStatus", 0);
		} catch (JSONException e) {
			Logger.printThrowable("VideoAreaFragment", e);
		}
		OpenFireManager.sendChatMessage(this.device.getDeviceId(), CommandHandler.buildCommandJson((byte) 33, jsonObject));
		this.audioEnabled = false;
		this.voiceButton.setImageResource(R.drawable.surface_voiceclose);
	}

	private void startHeartbeat() {
		// The start time is recorded in AppConfig before the heartbeat service starts.
		AppConfig.getInstance().setStartTime(System.currentTimeMillis());
		Context appContext = O2obApplication.getAppContext();
		Intent heartbeatIntent = new Intent(appContext, HeartbeatService.class);
		appContext.startService(heartbeatIntent);
	}

	private void stopHeartbeat() {
		Context appContext = O2obApplication.getAppContext();
		Intent heartbeatIntent = new Intent(appContext, HeartbeatService.class);
		appContext.stopService(heartbeatIntent);
	}


	/**
	 * The watchdog is stopped first so a timeout cannot fire during teardown. A connected call
	 * asks uiHandler to stamp the stop time and tells the device to stop, while an unconnected
	 * attempt just shows the last still image. RTC release comes before the UI reset, and any
	 * pending reconnect is dropped at the end.
	 */
	private void stopVideo() {
		this.isConnecting = false;
		this.stopTimerCheck();
		if (isConnected) {//视频在通话过程中,关闭视频通话
			this.uiHandler.sendEmptyMessage(607);
			OpenFireManager.sendChatMessage(this.device.getDeviceId(), CommandHandler.buildCommandJson((byte) 22, ""));
		} else {//未连接上,显示最后一帧
			this.showLastFrame();
		}

		this.finishCall();
		this.stopHeartbeat();
		this.resetPlayButton();
		this.uiHandler.removeCallbacks(this.timeoutRunnable);
	}

	/**
	 * Clearing retryPending makes this a final stop: releaseRtcResources will not post a new
	 * attempt.
	 */
	public void stopCall() {
		this.retryPending = false;
		this.stopVideo();
	}

	private void pauseGlView() {
		if (this.glView != null) {
			try {
				this.glView.onPause();
			} catch (Exception e) {
				Logger.printThrowable("VideoAreaFragment", e);
			}
		}
	}

	/**
	 * isConnected is cleared before the asynchronous capture, so a second call here skips the
	 * capture. The release runs whether the last-frame capture succeeds or fails.
	 */
	private void finishCall() {
		if (isConnected) {
			isConnected = false;
			MyVideoRendererGui.captureLastFrame(this.device, new MyVideoRendererGui.CaptureCallback() {
				@Override
				public void onComplete() {
					VideoAreaFragment.this.releaseRtcResources();
				}

				@Override
				public void onError() {
					VideoAreaFragment.this.releaseRtcResources();
				}

				@Override
				public void onCaptured(Bitmap bm) {
				}
			});
		} else {
			isConnected = false;
			this.releaseRtcResources();//释放资源
		}

	}

	/**
	 * Runs on a new thread under a lock on the same string literal that onDestroy uses, so the two
	 * do not close the audio manager at the same time. The order is audio, then signalling, then
	 * the peer connection, whose video source is stopped before it is closed.
	 */
	private void releaseRtcResources() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized ("VideoAreaFragment") {
					Logger.debug("VideoAreaFragment", "释放RTC资源咯");
					if (audioManager != null) {
						audioManager.close();
						audioManager = null;
					}
					if (appRtcClient != null) {
						appRtcClient.disconnectFromRoom();
						appRtcClient = null;
					}
					if (peerConnectionClient != null) {
						peerConnectionClient.stopVideoSource();
						peerConnectionClient.close();
						peerConnectionClient = null;
					}
					// callBlocked is true between onPause and onResume. In that case the GL view is
					// only paused. Otherwise, a pending retry posts MSG_CONNECT_VIDEO (952) after
					// 500 ms so the new attempt starts after this teardown.
					if (AppConfig.getInstance().callBlocked) {
						pauseGlView();
					} else if (retryPending) {
						retryPending = false;
						uiHandler.sendEmptyMessageDelayed(952, 500L);
					}
				}
			}
		}).start();
	}

	/**
	 * Errors only count while an attempt or call is active. Code 608 sends stopCall to the main
	 * thread. ICE disconnects and channel closes that happen while idle are ignored.
	 */
	private void handleConnectionError() {
		Logger.debug("VideoAreaFragment", "onIce iceConnecting:" + isConnecting);
		Logger.debug("VideoAreaFragment", "onIce iceConnected:" + isConnected);
		if (isConnecting || isConnected) {

			uiHandler.sendEmptyMessage(608);
		}
	}

	/**
	 * Does nothing once the fragment is detached, because it needs resources and the control bar.
	 * The call clock stops and the play button returns to its idle state.
	 */
	private void resetPlayButton() {
		if (this.isAdded()) {
			this.setCallTimerRunning(Boolean.valueOf(false));
			this.playButton.setAlpha(1.0F);
			this.playButton.setClickable(true);
			this.connectingView.clearAnimation();
			this.connectingView.setVisibility(View.GONE);
			this.playButton.setVisibility(View.VISIBLE);
			this.playButton.setImageResource(R.drawable.selector_video);
			this.callControlBar.updateIntercomState();

			this.callControlBar.setIntercomText(this.getString(R.string.longPressedCall));
		}
	}

	private void showLastFrameTime(String text) {
		TextView textView = (TextView) this.rootView.findViewById(R.id.capture_lastframe_time);
		textView.setVisibility(View.VISIBLE);
		textView.setText(text);
	}

	/**
	 * Used when the authentication check fails. timeoutRunnable runs 5 s later.
	 */
	private void scheduleReconnect() {
		this.uiHandler.postDelayed(this.timeoutRunnable, 5000L);
	}

	private Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			retryPending = false;
			// The messaging connection is restarted before the retry. If authentication still
			// fails, connectVideo schedules this runnable again, so the attempts repeat every 5 s.
			XmppConnectionManager.getInstance().start2();
			if (isAdded()) {
				connectVideo();
			}
		}
	};

	/**
	 * The control layer fades from its current alpha to 0, and controlsHidden is set now instead
	 * of waiting for the fade to finish.
	 */
	private void hideLastFrame() {
		this.rootView.findViewById(R.id.img_device_last_frame).setVisibility(View.GONE);
		this.rootView.findViewById(R.id.room_video_small_logo).setVisibility(View.VISIBLE);
		this.rootView.findViewById(R.id.capture_lastframe_time).setVisibility(View.GONE);
		float alpha = this.rootView.findViewById(R.id.surfaceview_port).getAlpha();
		new AlphaAnimTask().execute(alpha, 0.0f);
		this.controlsHidden = true;
	}

	public void connectVideo() {

		this.callControlBar.setIntercomText(this.getString(R.string.longPressedCall));

		// When authentication fails, the spinner is shown but isConnecting stays false, so
		// joinRoom ignores any room info until a retry succeeds.
		if (!AppConfig.getInstance().checkAuthentication(this.activity2)) {
			this.showConnecting();
			this.scheduleReconnect();

		} else {
			isConnecting = true;
			this.roomJoined = false;
			this.showConnecting();//刷新视频通话外层的视频黑屏

			// The watchdog has limit 10 and period 1500 ms. When the limit is reached without a
			// connection, it posts 605 (MSG_CALL_ERROR), which leads to onConnectTimeout.
			this.startTimerCheck(10, 1500, 605);// 请求视频连接的超时检测

			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("deviceIdentifer", this.device.getDeviceIdentifer());
			} catch (JSONException e) {
				Logger.printThrowable("VideoAreaFragment", e);
			}
			// The device is asked to start video. The room details come back later as a
			// video_join_room broadcast handled by joinRoom.
			OpenFireManager.sendChatMessage(this.device.getDeviceId(), CommandHandler.buildCommandJson((byte) 19, jsonObject));//向设备端发起连接
		}
	}

	/**
	 * Any previous watchdog is stopped first, so only one runs at a time.
	 */
	private void startTimerCheck(int limitTime, int periodTime, final int msg) {
		this.stopTimerCheck();
		this.timerCheck = new PeriodicTask() {
			@Override
			public void onTick() {
				// 判断当前的视频是否连接成功
				if (VideoAreaFragment.isConnected) {
					// Once connected, the task stops before reaching its limit, so no timeout
					// message is sent.
					this.stop();// 相当于停止当前的timer
					Logger.verbose("VideoAreaFragment", "timerCheck ... succeed");
				} else {
					Logger.verbose("VideoAreaFragment", "timercheck ... ....");
				}

			}

			@Override
			public void onLimitReached() {
				this.stop();
				VideoAreaFragment.this.uiHandler.obtainMessage(msg).sendToTarget();//超时后发送消息进行处理
			}
		};
		this.timerCheck.start(limitTime, periodTime);
	}

	/**
	 * Does nothing when there is no peer connection client.
	 */
	public void setAudioEnable(boolean enable) {
		if (this.peerConnectionClient != null) {
			this.peerConnectionClient.setAudioEnable(enable);
		}
	}

	public void stopTimerCheck() {
		if (this.timerCheck != null) {
			this.timerCheck.stop();
		}

	}

	/**
	 * true schedules a task that posts 606 after 200 ms and then every 1000 ms. false cancels the
	 * timer and clears it so the next start makes a new one.
	 */
	private void setCallTimerRunning(Boolean isRunning) {
		if (isRunning) {
			if (this.pollTimer == null) {
				this.pollTimer = new Timer();
			}

			this.pollTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					VideoAreaFragment.this.uiHandler.sendEmptyMessage(606);
				}
			}, 200L, 1000L);
		} else if (this.pollTimer != null) {
			this.pollTimer.cancel();
			this.pollTimer.purge();
			this.pollTimer = null;
		}

	}

	private void joinRoom(String roomInfo) {
		try {
			// Room info is accepted only during an active attempt that has not joined yet, is not
			// connected and is not blocked by onPause. Anything else, such as a late or repeated
			// broadcast, is ignored.
			if (this.isConnecting && !this.roomJoined && !isConnected && !AppConfig.getInstance().callBlocked) {
				Logger.debug("VideoAreaFragment", "打开视频");
				JSONObject jsonObject = new JSONObject(roomInfo);
				// room_id and room_url are required, and a missing key throws into the catch
				// below, so nothing starts. sys_time and time_zone fall back to the phone's
				// current time and default zone.
				this.roomId = jsonObject.getString("room_id");
				this.roomUrl = jsonObject.getString("room_url");
				this.callTimeMillis = jsonObject.optLong("sys_time", System.currentTimeMillis());
				this.timeZone = jsonObject.optString("time_zone", TimeZone.getDefault().getID());
				this.device.setDeviceTimeCity(this.timeZone);
				// The time zone is saved on the device so later stop-time stamps use the same
				// zone.
				DeviceManager.getInstance().update(this.device);
				// A new call starts clean: no signalling from the previous room, and no error seen.
				this.signalingParameters = null;
				this.errorOccurred = false;
				this.roomJoined = true;
				this.setCallTimerRunning(Boolean.valueOf(true));
				// initRtc must run before connectToRoom, because connectToRoom needs the
				// signalling client that initRtc creates.
				this.initRtc();
				this.connectToRoom();
			}
		} catch (Exception e) {
			Logger.printThrowable("VideoAreaFragment", e);
		}
	}

	/**
	 * Created when the fragment is constructed. Timer threads, ICE callbacks and the release
	 * thread send messages here so UI work and reconnects run on this looper.
	 */
	android.os.Handler uiHandler = new android.os.Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_CONNECT_VIDEO:
					if (isAdded()) {
						Logger.debug("VideoAreaFragment", "MSG_CONNECT_VIDEO——需要连接视频");
						connectVideo();
					}
					break;
				case MSG_VIDEO_OPENED:
					onVideoOpened();
					break;
				case MSG_CALL_ERROR:
					onConnectTimeout();
					break;
				case MSG_ON_CONNECT_VIDEO_ERROR:
					stopCall();//关闭视频连接
					break;
				case MSG_VIDEO_TIMER_UPDATE:
					updateCallTime();
					break;
				case MSG_VIDEO_CLOSE:
					// The stop time is the device-side call clock, formatted in the device's time
					// zone, and it then replaces the label.
					device.setStopVideoTime(TimeFormatUtil.formatTimestampLong(timeZone, callTimeMillis, "yyyy-MM-dd HH:mm:ss"));
					showLastFrameTime(device.getStopVideoTime());
					break;
			}
		}
	};

	private BroadcastReceiver callStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.galberex.action.changed_device_status".equals(intent.getAction())) {
				// Status 0 means online. Any other value goes to setDeviceOffline with isEnabled
				// true, so showDeviceStatus maps it straight to a banner.
				int errorNo = intent.getIntExtra("status", 0);
				if (errorNo == 0) {
					onDeviceOnline();

				} else {
					setDeviceOffline(true, errorNo);
				}
			} else if ("com.galberex.action.stop_rtc_video".equals(intent.getAction())) {

				stopCall();
			} else if ("com.galberex.hp.action.video_join_room".equals(intent.getAction())) {
				String roomData = intent.getStringExtra("roomInfo");
				joinRoom(roomData);
			} else if ("com.galberex.hp.action.video_room_full".equals(intent.getAction())) {
				onRoomFull();
			} else if ("com.galberex.hp.action.update_led6_status".equals(intent.getAction())) {
				// The device is looked up again by id so the button shows the stored LED6 state.
				device = DeviceManager.getInstance().findDevice(O2obUserManager.getInstance().getCurrentUser()
						.getUsername(), device.getDeviceId());
				updateLed6Button();
			} else if ("com.galberex.hp.action.update_video_sound_status".equals(intent.getAction())) {
				device = DeviceManager.getInstance().findDevice(O2obUserManager.getInstance().getCurrentUser().getUsername(), device.getDeviceId());
				updateVoiceButton();
			} else if ("com.galberex.action.crowded_offline".equals(intent.getAction())) {
				// stopVideo, unlike stopCall, leaves retryPending as it is.
				stopVideo();
			}

		}
	};

	private void onRoomFull() {

		// Ignored while paused or before the first user press. Otherwise the user is told the
		// device is busy and the attempt is abandoned without RTC teardown.
		if (!AppConfig.getInstance().callBlocked && !isFirstCall) {
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("title", this.getResources().getString(R.string.message_dialog_system_alert));
			paramsMap.put("content", this.getResources().getString(R.string.message_dialog_in_the_call));
			DialogManager.showConfirmDialog(this.activity2, paramsMap, false, null);

			stopTimerCheck();
			isConnecting = false;
			resetPlayButton();
			uiHandler.removeCallbacks(timeoutRunnable);
		}

	}

	private void showDeviceStatus(boolean isEnabled, int errorNo) {
		if (isEnabled) {
			// With isEnabled true, code 0 hides the banner, and -1, -2 and -3 each show their own
			// message. Any other code leaves the banner unchanged.
			if (errorNo == 0) {
				networkUnavailableLayout.setVisibility(View.GONE);
			} else if (errorNo == -1) {
				networkUnavailableLayout.setVisibility(View.VISIBLE);
				statusMessageText.setText(getResources().getString(R.string.message_abnormal_network_connection));
			} else if (errorNo == -2) {
				networkUnavailableLayout.setVisibility(View.VISIBLE);
				statusMessageText.setText(getResources().getString(R.string.message_abnormal_server));
			} else if (errorNo == -3) {
				networkUnavailableLayout.setVisibility(View.VISIBLE);
				statusMessageText.setText(getResources().getString(R.string.message_device_offline));
			}
		} else {
			// With isEnabled false, the banner depends on an asynchronous network check and is
			// updated on the UI thread. Only codes 0 and -2 are handled here.
			AppConfig.getInstance().checkNetwork(new TimeoutCallback() {
				@Override
				public void onComplete(boolean isNetworkAvaliable) {
					activity2.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								if (errorNo == 0 && isNetworkAvaliable) {
									networkUnavailableLayout.setVisibility(View.GONE);
								} else if (errorNo == -2 && !isNetworkAvaliable) {
									networkUnavailableLayout.setVisibility(View.VISIBLE);
									statusMessageText.setText(getResources().getString(R.string.message_abnormal_server));
								} else if (errorNo == -2 && isNetworkAvaliable) {
									networkUnavailableLayout.setVisibility(View.VISIBLE);
									statusMessageText.setText(getResources().getString(R.string.message_device_offline));
								}
							} catch (Exception e) {
								Logger.printThrowable("VideoAreaFragment", e);
							}

						}
					});
				}
			});
		}

	}

	private void checkPermissionsAndConnect() {//检测当前网络以及权限
		// Type 1 sets Wi-Fi, and types 2 and 3 clear it. Any other value keeps the previous
		// isWifiNetwork.
		int networkStatus = AppConfig.getInstance().getNetworkType();
		if (networkStatus == 1) {//WiFi
			this.isWifiNetwork = true;
		} else if (networkStatus == 2 || networkStatus == 3) {//移动网络
			this.isWifiNetwork = false;
		}
		if (!this.micPermitted) {//检测录音权限
			showPermissionDialog(null, this.activity2.getString(R.string.message_dialog_mic_permission_denied));
		} else if (!this.cameraPermitted) {
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("title", this.getResources().getString(R.string.message_dialog_system_alert));
			paramsMap.put("content", this.getResources().getString(R.string.message_dialog_video_permission_denied));
			DialogManager.showConfirmDialog(this.activity2, paramsMap, false, null);
		} else if (isConnected || this.isWifiNetwork) {
			this.tryConnectVideo();

		} else {
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("title", this.getResources().getString(R.string.message_dialog_system_alert));
			paramsMap.put("content", this.getResources().getString(R.string.message_dialog_network_alert));

			DialogManager.showConfirmDialog(this.activity2, paramsMap, true, new TimeoutCallback() {
				@Override
				public void onComplete(boolean showTip) {
					if (showTip) {
						tryConnectVideo();
					}

				}
			});
		}

	}

	/**
	 * When the dialog closes, callback.onStart is called if a callback was given.
	 * checkPermissionsAndConnect passes null.
	 */
	public void showPermissionDialog(final TimeoutCallback callback, String content) {
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("title", this.activity2.getString(R.string.message_dialog_access_permission));
		paramsMap.put("content", content);
		DialogManager.showConfirmDialog(this.activity2, paramsMap, false, new TimeoutCallback() {
			@Override
			public void onComplete(boolean confirmed) {
				if (callback != null) {
					callback.onStart();
				}
			}
		});
	}

	/**
	 * Connects without user input only on Wi-Fi, for an online device, with both permissions
	 * granted and fit-screen not blocked. There is no dialog on a mobile network.
	 */
	public void autoConnect() {
		if (this.deviceOnline && !this.isFitScreenBlocked) {
			int networkStatus = AppConfig.getInstance().getNetworkType();
			if (networkStatus == 1) {
				this.isWifiNetwork = true;
			} else if (networkStatus == 2 || networkStatus == 3) {
				this.isWifiNetwork = false;
			}
			if (this.micPermitted && this.cameraPermitted && this.isWifiNetwork) {
				// Play is made unclickable during the 1200 ms delay. showConnecting or
				// resetPlayButton makes it clickable again.
				this.playButton.setClickable(false);
				this.uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						tryConnectVideo();
					}
				}, 1200L);
			}
		}
	}

	public void onCameraPermissionGranted() {
		this.cameraPermitted = true;
	}

	public void onCameraPermissionDenied() {
		this.cameraPermitted = false;
		// Losing camera permission ends any attempt or call in progress.
		if (this.isConnecting || isConnected) {
			this.stopCall();
		}
	}

	private void tryConnectVideo() {

		// Connects only when attached, idle and not paused. In every other case it stops, so
		// repeated calls alternate between starting and stopping.
		if (this.isAdded() && !this.isConnecting && !isConnected && !AppConfig.getInstance().callBlocked) {//此刻没有连接
			this.connectVideo();
		} else {
			this.stopVideo();
		}

	}

	/**
	 * Must be set before connectVideo, showConnecting, resetPlayButton or onVideoOpened run,
	 * because they all use the control bar.
	 */
	public void setCallControlBar(RoomMenuFragment fragment) {
		this.callControlBar = fragment;
	}

	private void onVideoOpened() {
		// Runs from MSG_VIDEO_OPENED, so the current looper is uiHandler's.
		new Handler(Looper.myLooper()).post(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				audioEnabled = true;
				voiceButton.setImageResource(R.drawable.surface_voiceopen);

				connectingView.clearAnimation();
				connectingView.setVisibility(View.GONE);
				playButton.setImageResource(R.drawable.btn_pause_video);
				hideLastFrame();
				callControlBar.setIntercomText(getString(R.string.longPressedCall));

				lastFrameTimeText.setVisibility(View.VISIBLE);
				// The += also advances the shared call clock by one second, alongside the ticks
				// from updateCallTime.
				lastFrameTimeText.setText(TimeFormatUtil.formatTimestampLong(timeZone, callTimeMillis += 1000L, "yyyy-MM-dd HH:mm:ss"));
				// The intercom button is enabled only if the device allows calls and is still
				// online. Audio on the peer connection then starts disabled.
				if (device.getCallPermission()) {
					if (deviceOnline) {
						callControlBar.enableIntercomButton();
					}
				} else {//主人不允许通话
					callControlBar.disableIntercomButton();
				}
				setAudioEnable(false);
				if (device.getPhotoPermission()) {//该设备拍照的权限 true表示可以拍

					callControlBar.enableCaptureButton();
				} else {
					callControlBar.disableCaptureButton();
				}
				if (device.getFeedPermission()) {
					callControlBar.enableFeedButton();
				} else {
					callControlBar.disableFeedButton();
				}

			}
		});
	}

	private void onConnectTimeout() {
		// Before the first user press, a timeout stops silently. After that, it shows a
		// connection-failure dialog.
		if (!this.isFirstCall) {
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("title", this.getResources().getString(R.string.message_dialog_system_alert));
			paramsMap.put("content", this.getResources().getString(R.string.device_state_connect_failure));
			DialogManager.showConfirmDialog(this.activity2, paramsMap, false, null);
		}
		this.stopCall();
		this.isFirstCall = false;
	}

	/**
	 * Fades the control layer in steps of 0.2 every 70 ms. A target of 0.0 means fade out, and any
	 * other target means fade in.
	 */
	class AlphaAnimTask extends AsyncTask<Float, Float, Float> {

		@Override
		protected Float doInBackground(Float... params) {
			float baseNum = params[0];
			boolean decrement = params[1] == 0.0f;
			float addNum = decrement ? -0.2f : 0.2f;

			while (true) {
				baseNum += addNum;
				// The loop publishes each step until the next value would reach the far end, and
				// the end value itself is never published. For example, 1.0→0.0 publishes about
				// 0.8, 0.6, 0.4 and 0.2 and then stops. In float arithmetic the last of these is
				// slightly below 0.2.
				if (addNum <= 0.0f || !(baseNum >= 1.0f)) {
					if (addNum >= 0.0f || !(baseNum <= 0.0f)) {
						this.publishProgress(baseNum, params[1]);

						try {
							Thread.sleep(70L);
						} catch (InterruptedException e) {
							Logger.printThrowable("VideoAreaFragment", e);
						}
						continue;
					}
				}

				// Written from the background thread when the fade ends: true after a fade-out,
				// false after a fade-in.
				controlsHidden = addNum <= 0.0f;
				return null;
			}
		}

		@Override
		protected void onProgressUpdate(Float... value) {
			super.onProgressUpdate(value);
			alphaValue = value[0];
			boolean decrement = value[1] == 0.0f;
			// The play button follows the fade only during a call. A fade-in also makes it
			// visible.
			if (isConnected && !decrement) {
				playButton.setAlpha(alphaValue);
				playButton.setVisibility(View.VISIBLE);
			}

			if (isConnected && decrement) {
				playButton.setAlpha(alphaValue);
			}

			// Below 0.2 the voice, LED6 and fit-screen buttons are disabled, and above 0.2 they
			// are enabled. An exact 0.2 leaves them as they were.
			if (alphaValue < 0.2f) {
				voiceButton.setEnabled(false);
				led6Button.setEnabled(false);
				fitScreenButton.setEnabled(false);
			} else if (alphaValue > 0.2f) {
				voiceButton.setEnabled(true);
				led6Button.setEnabled(true);
				fitScreenButton.setEnabled(true);
			}

			rootView.findViewById(R.id.surfaceview_port).setAlpha(value[0]);
		}
	}

	@Override
	public void onIceCandidate(final IC candidate) {
		(new Handler(Looper.getMainLooper())).post(new Runnable() {
			@Override
			public void run() {
				if (appRtcClient != null) {
					appRtcClient.sendLocalIceCandidate(candidate);//向服务器发送本地候选
				}

			}
		});
	}

	@Override
	public void onIceConnected() {
		(new Handler(Looper.getMainLooper())).post(new Runnable() {
			@Override
			public void run() {
				// The flags change before the heartbeat starts and the UI message is sent, so
				// handlers running afterwards see the call as connected.
				isConnecting = false;
				isConnected = true;
				onCallConnected();
				startHeartbeat();
				uiHandler.sendEmptyMessage(604);
				AccountManager.getInstance().reportClientData(isWifiNetwork);
			}
		});
	}

	@Override
	public void onIceDisconnected() {
		Logger.debug("VideoAreaFragment", "onIceDisconnected()");
		// Not limited to the first error, but handleConnectionError ignores it unless an attempt
		// or call is active.
		handleConnectionError();
	}

	@Override
	public void onLocalDescription(final SD sdp) {
		(new Handler(Looper.getMainLooper())).post(new Runnable() {
			@Override
			public void run() {
				long delay = System.currentTimeMillis() - callStartTime;
				if (appRtcClient != null) {
					// The initiator sends its SDP as an offer and the other side as an answer.
					// This needs signalingParameters from handleRoomConnected.
					if (signalingParameters.initiator) {
						appRtcClient.sendOfferSdp(sdp);
					} else {
						appRtcClient.sendAnswerSdp(sdp);
					}
				}

			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.debug("VideoAreaFragment", "VideoArea_onPause()");
		// callBlocked stays true until onResume. While it is set, joinRoom and tryConnectVideo
		// refuse to start, and releaseRtcResources pauses instead of retrying.
		AppConfig.getInstance().callBlocked = true;
		// When a call is active, the GL view is not paused here. releaseRtcResources pauses it
		// after the last frame has been captured.
		if (!isConnected) {
			this.pauseGlView();
		}
		if (this.isConnecting || isConnected) {
			this.stopCall();
		}

		stopTimers();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The GL view resumes before the block is lifted, and the last still image is loaded again
		// for the idle view.
		resumeGlView();
		AppConfig.getInstance().callBlocked = false;
		if (!isConnected) {
			this.playButton.setAlpha(1.0F);
		}
		this.showLastFrame();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.debug("VideoAreaFragment", "onDestroy");
		// The audio manager is closed under the same lock the release thread uses. The receiver
		// registered in onCreateView is then removed.
		this.stopTimers();
		synchronized ("VideoAreaFragment") {
			if (this.audioManager != null) {
				this.audioManager.close();
				this.audioManager = null;
			}

		}

		if (this.callStatusReceiver != null) {
			this.getActivity().unregisterReceiver(this.callStatusReceiver);
		}
	}

	@Override
	public void onChannelError(String description) {
		// Only the first channel or peer-connection error of a call is handled. joinRoom clears the
		// flag for the next call.
		if (!errorOccurred) {
			Logger.debug("VideoAreaFragment", "onChannelError()" + description);
			this.errorOccurred = true;
			handleConnectionError();
		}
	}

	@Override
	public void onPeerConnectionStatsReady(SR[] reports) {
		boolean errorOccurredTmp = this.errorOccurred;
	}

	/**
	 * Every channel close is passed on, because it is not limited to the first error.
	 */
	@Override
	public void onChannelClose() {
		Logger.debug("VideoAreaFragment", "onIceChannelClose()");
		handleConnectionError();
	}

	@Override
	public void onPeerConnectionError(String description) {
		if (!errorOccurred) {
			errorOccurred = true;
			Logger.debug("VideoAreaFragment", "onPeerConnectionError()" + description);
			handleConnectionError();
		}
	}

	@Override
	public void onPeerConnectionClosed() {
	}

	@Override
	public void onConnectedToRoom(final AppRTCClient.SignalingParameters params) {
		(new Handler(Looper.getMainLooper())).post(new Runnable() {
			@Override
			public void run() {
				handleRoomConnected(params);
			}
		});
	}

	@Override
	public void onRemoteDescription(final SD sdp) {
		(new Handler(Looper.getMainLooper())).post(new Runnable() {
			@Override
			public void run() {
				long delay = System.currentTimeMillis();
				if (peerConnectionClient == null) {
					Logger.debug("VideoAreaFragment", "Received remote SDP for non-initilized peer connection.");
				} else {
					peerConnectionClient.setRemoteDescription(sdp);
					// Only the non-initiator answers. An initiator just applies the remote answer.
					if (!signalingParameters.initiator) {
						peerConnectionClient.createAnswer();
					}

				}
			}
		});
	}

	@Override
	public void onRemoteIceCandidate(final IC candidate) {
		(new Handler(Looper.getMainLooper())).post(new Runnable() {
			@Override
			public void run() {
				// Candidates that arrive before the client exists or after teardown are only
				// logged and then dropped.
				if (peerConnectionClient == null) {
					Logger.debug("VideoAreaFragment", "Received ICE candidate for non-initilized peer connection.");
				} else {
					peerConnectionClient.addRemoteIceCandidate(candidate);
				}

			}
		});
	}
}
