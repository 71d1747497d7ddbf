/*
 * Lets the user set a device's feed sound: turn it off, pick default sound 1 or 2, or record, play
 * back and upload a custom clip, and set the device volume. Each choice is stored in the Device
 * through DeviceManager and sent to the device through OpenFireManager, as command 26 (audio type
 * and an optional file name) or command 16 (volume). loadSettings sets the views' initial checks
 * and enabled states before any listener is bound, so these initial states store nothing and send
 * nothing. A recording runs from a long press on the record widget to its release, or to a time
 * limit, with a background Timer and the shared handler driving progress and the stop. A kept take
 * is renamed over the saved clip, uploaded, and only then is the device told its file name.
 */
package com.galberex.hp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.activity.RoomActivity;
import com.galberex.hp.command.OpenFireManager;
import com.galberex.hp.command.codec.CommandHandler;
import com.galberex.hp.core.ServerConfig;
import com.galberex.hp.core.audio.AudioRecordManager;
import com.galberex.hp.core.audio.Mp3Player;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.handler.MainHandler;
import com.galberex.hp.core.helper.FileManager;
import com.galberex.hp.core.state.LoginSession;
import com.galberex.hp.db2.DeviceManager;
import com.galberex.hp.db2.O2obUserManager;
import com.galberex.hp.util.AppUtil;
import com.galberex.hp.util.DialogManager;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.ToastUtil;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedSoundRecordFragment extends BaseFragment implements View.OnClickListener
{
	private ProgressBar recordProgress;
	private View recordWidget;
	private ImageView btnPlay;
	private TextView txtPlay;
    private CheckBox mCb_soundswitch;
	private RadioButton mCb_default_record_rb;
	private RadioButton mCb_gexing_record_rb;
    private RadioGroup mrg_sound_type;
	
	private SeekBar sbDeviceVolume;
	
	private MediaRecorder mRecorder;
	private View rootView;
	private boolean isPlaying;
	private int audioType;// 0-关闭声音， 1-系统默认声音 1， 2-系统默认声音 2， 3-自定义录音
	/**
	 * The switch listener enables the two default-sound radios only while this is 1 or 2, so its
	 * starting value of 1 matters on the first switch-on.
	 */
	private int lastAudioType = 1; // 0-关闭声音， 1-系统默认声音 1， 2-系统默认声音 2， 3-自定义录音
	
    private RadioButton mRb_default_sound1_rb;
    private RadioButton mRb_default_sound2_rb;
	
	private Device device;

	/**
	 * Message codes for handler: 101 carries the recording tick in arg1, 102 ends a recording, 103
	 * zeroes the progress bar after playback, 104 reloads the device from the database and 105
	 * rebuilds the whole screen.
	 */
	private static final int STAUS_RECORDUPDATE = 101;
	private static final int STAUS_STOPRECORD = 102;
	private static final int STAUS_PROGRESSFINISH = 103;
	private static final int STAUS_REFRESHDEVICE = 104;
	private static final int STAUS_INITIALIZE=105;
	/**
	 * Comes from the intent's deviceId extra; when it is non-empty, loadSettings reloads device by
	 * it, and refreshDevice uses it again later.
	 */
	private String deviceId;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.activity_setfeedsound, container, false);
		setupView();
		return rootView;
	}

	/**
	 * Order matters: views must be found before loadSettings sets their state, and listeners are
	 * attached last so the setChecked calls in loadSettings reach no listener and send nothing to
	 * the device.
	 */
	private void setupView()
	{
		findViews();
		loadSettings();
		bindListeners();
	}

	private void reinitialize()
	{
		// Listeners are removed first because loadSettings calls setChecked on the same views;
		// with the old listeners still attached, those calls would store and send audio type
		// changes.
		unbindListeners();
		setupView();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		DialogManager.dismissDialog();
		// Releasing the player here also resets the play icon, so returning to the screen shows
		// the idle state.
		stopPlayback();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Clears the shared registration only while it still points at this fragment's handler, so
		// a handler registered later by another screen stays in place.
		if (MainHandler.getInstance().getHandler() == handler)
		{
			MainHandler.getInstance().clearHandler();
		}
	}

	public void findViews()
	{
		recordWidget = rootView.findViewById(R.id.record_widget);
		recordProgress = (ProgressBar) rootView.findViewById(R.id.record_progressbar);
		btnPlay = (ImageView) rootView.findViewById(R.id.btn_record_play);
		txtPlay = (TextView) rootView.findViewById(R.id.txt_record_play);
		mCb_soundswitch=(CheckBox)rootView.findViewById(R.id.mcb_soundSwitchBox);
	    mCb_default_record_rb= (RadioButton) rootView.findViewById(R.id.mCb_default_record);
	    mCb_gexing_record_rb= (RadioButton) rootView.findViewById(R.id.mCb_gexing_record);
	    mRb_default_sound1_rb= (RadioButton) rootView.findViewById(R.id.mRb_default_sound1);
	    mRb_default_sound2_rb= (RadioButton) rootView.findViewById(R.id.mRb_default_sound2);
	    AppUtil.setLowApiPaddingAll(new View[]{mCb_default_record_rb,mRb_default_sound1_rb,mRb_default_sound2_rb,mCb_gexing_record_rb}, R.drawable.selector_checkbox, 6, 19);
	    mrg_sound_type=(RadioGroup)rootView.findViewById(R.id.mrg_sound_type);
	    
		sbDeviceVolume = (SeekBar) rootView.findViewById(R.id.btn_ajust_device_volume);
		((TextView) rootView.findViewById(R.id.common_title_name)).setText(getString(R.string.equipment_sound_equipmentSound));
	}

	/**
	 * Created on the thread that builds the fragment, so the Timer thread and the playback
	 * runnable route their UI updates through it; loadSettings also registers it with MainHandler.
	 */
	private Handler handler = new Handler()
	{

		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case STAUS_RECORDUPDATE://录制更新
					// arg1 is the tick count, 1 to 50, so the bar fills over 5 s of recording.
					recordProgress.setProgress(msg.arg1);
					break;
				case STAUS_STOPRECORD://停止录制
					stopRecordingAndUpload();
					break;
				case STAUS_PROGRESSFINISH: //playerHandler
					recordProgress.setProgress(0);
					break;
				case STAUS_REFRESHDEVICE://刷新
					refreshDevice();
					break;	
				case STAUS_INITIALIZE://初始化
					reinitialize();
					break;
			}
		}

	};

	public void bindListeners()
	{
		rootView.findViewById(R.id.common_title_button_left).setOnClickListener(this);
		// Only deviceState 1 gets a working switch; for any other state loadSettings has already
		// disabled the switch and every control.
		if(device.getDeviceState()==1){
			mCb_soundswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Logger.verbose("FeedSoundRecordFragment", "onCheckedChanged isChecked:" + isChecked);
					// Switching on restores audioType from the radios: 1 or 2 from whichever
					// default sound is checked, then 3 if the custom option is checked, which
					// overrides it; with none checked it keeps its previous value.
					if(isChecked){
					    mCb_default_record_rb.setEnabled(true);
						mCb_gexing_record_rb.setEnabled(true);
						sbDeviceVolume.setEnabled(true);
						if(mRb_default_sound1_rb.isChecked()){
							audioType = 1;
                            lastAudioType=1;
						}else if(mRb_default_sound2_rb.isChecked()){
							audioType = 2;
                            lastAudioType=2;
						}
						if(mCb_gexing_record_rb.isChecked()){
							 audioType = 3;
                             lastAudioType=3;
                            recordWidget.setEnabled(true);
                            btnPlay.setEnabled(true);
                            showRecordedState();
						}
						// After choosing the custom clip lastAudioType is 3, so the default-sound
						// radios then stay disabled.
						if(lastAudioType==1||lastAudioType==2){
							mRb_default_sound1_rb.setEnabled(true);
							mRb_default_sound2_rb.setEnabled(true);
						}
						// Needed because bindRecordListeners binds nothing while audioType is 0,
						// the state the screen was loaded in when the switch was off; calling it
						// again replaces earlier listeners, since each setter keeps one.
						bindRecordListeners();
					}else{
						// Switching off sets type 0, disables every control and stops playback.
						audioType = 0;
						sbDeviceVolume.setEnabled(false);
						mCb_default_record_rb.setEnabled(false);
						mCb_gexing_record_rb.setEnabled(false);
						mRb_default_sound1_rb.setEnabled(false);
						mRb_default_sound2_rb.setEnabled(false);
						recordWidget.setEnabled(false);
						btnPlay.setEnabled(false);
						disableDefaultSoundRadios();
						showEmptyState();
						stopPlayback();
					}
					// Both branches store the new type and tell the device through command 26
					// without a file name.
					device.setDeviceAudioType(audioType);
					DeviceManager.getInstance().update(device);
					OpenFireManager.sendChatMessage(device.getDeviceId(),CommandHandler.buildCommandJson((byte) 26, buildCommandParams(null)));	
				}
				
			});
		}
		bindRecordListeners();
	}
	
	private void bindRecordListeners() {
		// Binds nothing unless deviceState is 1 and the sound is on; in that case the volume
		// slider also stays disabled and has no listener.
		if (device.getDeviceState() == 1 && audioType != 0) {
			btnPlay.setOnClickListener(this);
			recordWidget.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					// isLongPressed ties this press to its release, so only a press that started a
					// recording sends a stop on ACTION_UP; releasing a short tap is ignored.
					isLongPressed = true;
					stopPlayback();
					startRecording();
					return false;
				}
			});
			recordWidget.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{

					// The release does not stop here but posts code 102 to the handler; either
					// this or the Timer's limit ends the recording.
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						if (isLongPressed)
						{
							Message msg = handler.obtainMessage();
							msg.what = STAUS_STOPRECORD;
							handler.sendMessage(msg);
						}
					}
					// Returning false lets the view's own touch handling run, and that handling is
					// what detects the long press that starts recording.
					return false;
				}
			});
			mCb_default_record_rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Selecting the default option disables the record widget and play button,
					// shows the empty state and takes audioType from the checked default sound; it
					// stores and sends nothing itself.
					if(isChecked){
						mRb_default_sound1_rb.setEnabled(true);
						mRb_default_sound2_rb.setEnabled(true);
						recordWidget.setEnabled(false);
						btnPlay.setEnabled(false);
                        showEmptyState();
                        if(mRb_default_sound1_rb.isChecked()){
                            Mp3Player mp3Player = new Mp3Player(getActivity(),1);
            				audioType = 1;
            				lastAudioType = 1;
            			}else if(mRb_default_sound2_rb.isChecked()){
            				Mp3Player mp3Player2 = new Mp3Player(getActivity(),2);
            				audioType = 2;
            				lastAudioType = 2;
            			}
						//设置默认声音的时候默认默认播放
					}
				}
			});
			mrg_sound_type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// For the default option the group listener is what stores the type, 1 or 2
					// from the checked sound radio, and sends command 26; the two sound ids do
					// nothing here because their own listeners send.
					switch (checkedId){
					case R.id.mRb_default_sound1:
						break;
					case R.id.mRb_default_sound2:
						break;
					case R.id.mCb_default_record:
						if(mRb_default_sound1_rb.isChecked()){
							audioType = 1;
							lastAudioType = 1;
							device.setDeviceAudioType(audioType);
							DeviceManager.getInstance().update(device);
							OpenFireManager.sendChatMessage(device.getDeviceId(), CommandHandler.buildCommandJson((byte) 26, buildCommandParams(null)));
						}else if(mRb_default_sound2_rb.isChecked()){
							audioType = 2;
							lastAudioType = 2;
							device.setDeviceAudioType(audioType);
							DeviceManager.getInstance().update(device);
							OpenFireManager.sendChatMessage(device.getDeviceId(), CommandHandler.buildCommandJson((byte) 26, buildCommandParams(null)));
						}
					}
				}
			});
			mRb_default_sound1_rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						Mp3Player mp3Player = new Mp3Player(getActivity(),1);
						// lastAudioType takes the type in force before this change, for example 3
						// when moving from the custom clip to sound 1.
						lastAudioType = audioType;
						audioType = 1;
						device.setDeviceAudioType(audioType);
						DeviceManager.getInstance().update(device);
						OpenFireManager.sendChatMessage(device.getDeviceId(), CommandHandler.buildCommandJson((byte) 26, buildCommandParams(null)));
					}
				}
			});
			mRb_default_sound2_rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						Mp3Player mp3Player2 = new Mp3Player(getActivity(),2);
						lastAudioType = audioType;
						audioType = 2;
						device.setDeviceAudioType(audioType);
						DeviceManager.getInstance().update(device);
						OpenFireManager.sendChatMessage(device.getDeviceId(), CommandHandler.buildCommandJson((byte) 26, buildCommandParams(null)));
					}
				}
			});
			mCb_gexing_record_rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Choosing the custom clip sets type 3, enables recording and playback,
					// disables the default-sound radios and sends command 26 without a file name;
					// a name is sent only after an upload.
					if(isChecked){
						audioType = 3;	
						lastAudioType = 3;
						device.setDeviceAudioType(audioType);
						recordWidget.setEnabled(true);
						disableDefaultSoundRadios();
						showRecordedState();
						btnPlay.setEnabled(true);
						DeviceManager.getInstance().update(device);
						OpenFireManager.sendChatMessage(device.getDeviceId(), CommandHandler.buildCommandJson((byte) 26, buildCommandParams(null)));
					}
				}
			});
			sbDeviceVolume.setEnabled(true);
			sbDeviceVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {

				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				// Only releasing the slider sends, so a drag produces one command 16 rather than
				// one per step. Example: releasing at 7 sends volume "7" with the deviceIdentifer,
				// both as strings, then stores 7 in the Device.
				public void onStopTrackingTouch(SeekBar seekBar) {
					int volume = seekBar.getProgress();
					JSONObject params = new JSONObject();
					try {
						params.put("volume", String.valueOf(volume));
						params.put("deviceIdentifer", String.valueOf(device.getDeviceIdentifer()));
					} catch (Exception e) {
						Logger.printThrowable("FeedSoundRecordFragment", e);
					}
					// 16: set device volume command
					OpenFireManager.sendChatMessage(device.getDeviceId(), CommandHandler.buildCommandJson((byte) 16, params));
					device.setDeviceAudioVolume(volume);
					DeviceManager.getInstance().update(device);
				}
			});
		}
	}
	
	private void disableDefaultSoundRadios() {
		mRb_default_sound1_rb.setEnabled(false);
		mRb_default_sound2_rb.setEnabled(false);
	}
    /**
     * Used when deviceState is not 1; loadSettings disables the on/off switch separately.
     */
    private void disableAllControls(){

        mCb_default_record_rb.setEnabled(false);
        mCb_gexing_record_rb.setEnabled(false);
        mRb_default_sound1_rb.setEnabled(false);
        mRb_default_sound2_rb.setEnabled(false);
        recordWidget.setEnabled(false);
        btnPlay.setEnabled(false);
        sbDeviceVolume.setEnabled(false);

    }

    /**
     * State for a stored default sound (types 1 and 2): switch on with the default option checked,
     * the custom option selectable, and the record widget and play button disabled.
     */
    private void enableSoundControls(){
        recordWidget.setEnabled(false);
        btnPlay.setEnabled(false);
        mCb_soundswitch.setChecked(true);
        mCb_soundswitch.setEnabled(true);
        mCb_default_record_rb.setChecked(true);
        mCb_default_record_rb.setEnabled(true);
        mRb_default_sound1_rb.setEnabled(true);
        mRb_default_sound2_rb.setEnabled(true);
        mCb_gexing_record_rb.setEnabled(true);
        showEmptyState();
    }

    /**
     * Detaches the sound controls' listeners so reinitialize can reload state without firing them.
     */
    private void unbindListeners(){
        mCb_soundswitch.setOnCheckedChangeListener(null);
        recordWidget.setOnLongClickListener(null);
        recordWidget.setOnTouchListener(null);
        btnPlay.setOnClickListener(null);
        mCb_default_record_rb.setOnCheckedChangeListener(null);
        mRb_default_sound1_rb.setOnCheckedChangeListener(null);
        mRb_default_sound2_rb.setOnCheckedChangeListener(null);
        mCb_gexing_record_rb.setOnCheckedChangeListener(null);
        mrg_sound_type.setOnCheckedChangeListener(null);
        sbDeviceVolume.setOnSeekBarChangeListener(null);
    }

    private void refreshDevice(){

        // Reloads the device for the current user from the database and refreshes only the volume
        // slider; switch and radio states are left as they are.
        device = DeviceManager.getInstance().findDevice(O2obUserManager.getInstance().getCurrentUser().getUsername(), deviceId);
        sbDeviceVolume.setProgress(device.getDeviceAudioVolume());

    }

	public void loadSettings()
	{
		// A non-empty deviceId extra replaces the passed Device with the stored one, so the
		// database state wins. Either source must yield a Device, since its fields are read at
		// once.
		device = (Device) getActivity().getIntent().getSerializableExtra("device");
		deviceId=getActivity().getIntent().getStringExtra("deviceId");
		if(deviceId!=null&&!"".equals(deviceId)){

            device=DeviceManager.getInstance().findDevice(username,deviceId);
		}
		audioType = device.getDeviceAudioType();
		if(device.getDeviceState()!=1){
            mCb_soundswitch.setEnabled(false);
            disableAllControls();
        }else if(device.getDeviceState()==1&&audioType==0){
			player = new MediaPlayer();
            mCb_soundswitch.setChecked(false);
            mCb_default_record_rb.setChecked(true);
            mRb_default_sound1_rb.setChecked(true);
            mCb_soundswitch.setEnabled(true);
            //设置开关操作
            mCb_default_record_rb.setEnabled(false);
            mRb_default_sound1_rb.setEnabled(false);
            mRb_default_sound2_rb.setEnabled(false);
            btnPlay.setEnabled(false);
            sbDeviceVolume.setEnabled(false);
            mCb_gexing_record_rb.setEnabled(false);

			if(recordProgress.getProgress()>0){
				btnPlay.setImageResource(R.drawable.record_play_pause);
			}
			// bindRecordListeners binds nothing while audioType is 0, so this listener is the one
			// attached in the off state. Like the recording listener, it only sends a stop after a
			// long press started a recording.
			recordWidget.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            return false;
                        case MotionEvent.ACTION_UP: if (isLongPressed) {
                            Message msg = handler.obtainMessage();
                            msg.what = STAUS_STOPRECORD;
                            handler.sendMessage(msg);
                        }

                    }
					return false;
				}
			});
			showEmptyState();
		}else if(device.getDeviceState()==1&&audioType==1){
            mRb_default_sound1_rb.setChecked(true);
			player = new MediaPlayer();
            enableSoundControls();
		}else if(device.getDeviceState()==1&&audioType==2){
            mRb_default_sound2_rb.setChecked(true);
			player = new MediaPlayer();
            enableSoundControls();
		}else if(device.getDeviceState()==1&&audioType==3){
            mCb_gexing_record_rb.setChecked(true);
			if(mRb_default_sound2_rb.isChecked()==false){
                mRb_default_sound1_rb.setChecked(true);
			}
			player = new MediaPlayer();
            mCb_soundswitch.setChecked(true);
            mCb_soundswitch.setEnabled(true);
            enableControls();
			mCb_gexing_record_rb.setChecked(true);
			btnPlay.setImageResource(R.drawable.selector_record_play_on);

            showRecordedState();
            disableDefaultSoundRadios();
            syncCustomAudio();
        }
		// Runs for every branch, including when the slider is disabled.
		sbDeviceVolume.setProgress(device.getDeviceAudioVolume());
		MainHandler.getInstance().setHandler(handler);
	}

    private void syncCustomAudio(){
        // Reads the type stored on the Device; right after loadSettings it equals the audioType
        // field.
        if(device.getDeviceAudioType() == 3){
            AudioRecordManager.downloadFeedAudio(device.getDeviceId(), device.getDeviceId());
        }
    }

    private void enableControls(){
        mCb_default_record_rb.setEnabled(true);
        mCb_gexing_record_rb.setEnabled(true);
        recordWidget.setEnabled(true);
        btnPlay.setEnabled(true);

    }

    private void showRecordedState(){
        // The background turns green in every case, but the icon and text colour change only when
        // a saved clip exists at the feed path.
        recordWidget.setBackgroundResource(R.drawable.bg_green);
        String saveRecordSdPath = AudioRecordManager.getFeedDir(device.getDeviceId()) + "/" + AudioRecordManager.getAudioFileName(device.getDeviceId());

        if (FileManager.fileExists(saveRecordSdPath)){
            // Types 0, 1 and 2 show the inactive icon and type 3 the playable one; stopPlayback
            // follows the same rule.
            if(audioType ==1 || audioType ==2 || audioType ==0) {
                btnPlay.setImageResource(R.drawable.record_play_off);
            }else{
                btnPlay.setImageResource(R.drawable.selector_record_play_on);
            }
            txtPlay.setTextColor(getResources().getColor(R.color.theme_color));
        }
    }

    private void showEmptyState(){
        recordWidget.setBackgroundResource(R.drawable.bg_grey);
        btnPlay.setImageResource(R.drawable.record_play_off);
        txtPlay.setTextColor(getResources().getColor(R.color.text_color));
    }

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.common_title_button_left:
				returnToRoom();
				break;
			case R.id.btn_record_play:
				// The play button toggles: with isPlaying false it starts playback, otherwise it
				// stops it.
				if(isPlaying==false){
					onPlayRequested();
				}else if(isPlaying==true){
					stopPlayback();
				}
				break;
		}
	}
	
	private void returnToRoom(){
		// Unlike handleBackPressed, the result intent carries no device extra.
		Intent intent = new Intent();
	    intent.setClass(getActivity(), RoomActivity.class);
	    getActivity().setResult(Activity.RESULT_OK, intent);
	    getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	    getActivity().finish();
	}
	
	@Override
	public boolean handleBackPressed()
	{
		// In landscape a back press only switches to portrait and returns false; the screen closes
		// on a back press made in portrait.
		if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
		{
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			return false;
		}
		Intent intent = new Intent();
		// Returns the Device extra the screen was started with, not the device field that
		// loadSettings may have reloaded.
		intent.putExtra("device", (Device) getActivity().getIntent().getSerializableExtra("device"));
	    intent.setClass(getActivity(), RoomActivity.class);
	    getActivity().setResult(Activity.RESULT_OK, intent);
	    getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	    getActivity().finish();
		return true;
	}
	/**
	 * timer ticks every 100 ms on its own thread; recordTick counts those ticks and is reset in
	 * finishRecording; isRecording blocks a second upload until the next startRecording.
	 */
	private Timer timer;
	private int recordTick = 0;
	private boolean isLongPressed = false;
	
	private boolean isRecording;
	/**
	 * Released and set to null by stopPlayback; startPlayback creates a new one when it finds
	 * null.
	 */
	private MediaPlayer player;
	private Runnable playerRunnable = null;

	private void onPlayRequested()
	{
			startPlayback();
	}  

    private void startPlayback()
    {
        try
        {
            // Plays the saved clip. A data-source failure is only logged, and a clip shorter than
            // 1000 ms returns early without playing or changing the icon.
            String saveRecordSdPath = AudioRecordManager.getFeedDir(device.getDeviceId()) + "/" + AudioRecordManager.getAudioFileName(device.getDeviceId());
            if (player == null)
            {
                player = new MediaPlayer();
            }
            else
            {
                // reset brings a reused player back to idle so setDataSource can be called again.
                player.reset();
            }
            try
            {
                player.setDataSource(saveRecordSdPath);
            }
            catch (Exception e)
            {
                Logger.printThrowable("FeedSoundRecordFragment", e);
            }
            int audiodata = AudioRecordManager.getAudioDuration(saveRecordSdPath);
            // 小于1s的录音不播放
            if (audiodata < 1000)
            {
                return; 
            } 
            player.prepare();
            player.start();
            isPlaying = true;
            btnPlay.setImageResource(R.drawable.selector_record_play_pause);
            // Completion calls stopPlayback, which releases the player and sets it to null; the
            // polling runnable then finds null and ends.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                public void onCompletion(MediaPlayer arg0)
                {
                    stopPlayback();
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener()
            {
                public boolean onError(MediaPlayer player, int arg1, int arg2)
                {
                    // The field keeps the released instance, so the runnable's next isPlaying call
                    // throws and is handled in its catch.
                    FeedSoundRecordFragment.this.player.release();
                    isPlaying = false;
                    return false;
                }
            });
            // 每100ms根据播放位置刷新进度条，播放结束后归零
            playerRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // Polls every 100 ms. If isPlaying throws, a new player replaces the failed
                    // one and polling stops without clearing the bar; if the player is null or has
                    // finished, polling stops and code 103 zeroes the bar.
                    boolean nowIsPlaying = false;
                    try
                    {
                        if (player != null)
                        {
                            nowIsPlaying = player.isPlaying();
                        }
                    }
                    catch (Exception e1)
                    {
                        player = null;
                        player = new MediaPlayer();
                        return;
                    }
                    if (nowIsPlaying)
                    {
                        int currentPosition = player.getCurrentPosition();
                        int totalDuration = player.getDuration();
                        // Maps the position onto the 0 to 50 scale the recording ticks use,
                        // shifted by 100 ms. Example: position 1400 of 3000 ms gives (1400 + 100)
                        // * 50 / 3000 = 25.
                        int progess = (currentPosition + 100) * 50 / totalDuration;
                        recordProgress.setProgress(progess);
                        handler.postDelayed(playerRunnable, 100);
                    }
                    else
                    {
                        handler.removeCallbacks(playerRunnable);
                        handler.sendEmptyMessage(STAUS_PROGRESSFINISH);
                    }
                }
            };
            handler.post(playerRunnable);
        }
        catch (Exception e)
        {
            // A failure in prepare or start leaves a new idle player, isPlaying false and the
            // playable icon.
            String sStackTrace = AppUtil.stackTraceToString(e);
            Logger.checkEnabled("FeedSoundRecordFragment", "音频加载失败!");
            Logger.checkEnabled("FeedSoundRecordFragment", sStackTrace);
            player = null;
            player = new MediaPlayer();
            isPlaying = false;
            btnPlay.setImageResource(R.drawable.selector_record_play_on);
        }
    }

    private void startRecording()
    {
        try
        {
            // Clearing isRecording allows one upload for this take.
            isRecording = false;
            if (timer != null)
            {
                timer.cancel();
                timer.purge();
                timer = null;
            }
            // A recorder left from an earlier take is stopped and released first; stop throws a
            // RuntimeException when that recorder captured no data, which is only logged.
            if (mRecorder != null)
            {
                try
                {
                    mRecorder.stop();
                }
                catch (RuntimeException e)
                {
                    Logger.printThrowable("FeedSoundRecordFragment", e);
                }
                mRecorder.release();
                mRecorder = null;
            }
            // Records microphone audio as AMR-NB into the temporary file, not the saved clip, so a
            // take that turns out too short cannot overwrite the saved clip.
            String mAudioFile = AudioRecordManager.getFeedDir(device.getDeviceId()) + "/" + AudioRecordManager.getTempAudioFileName(device.getDeviceId());
            Logger.checkEnabled("FeedSoundRecordFragment", mAudioFile);
            File audioFile = new File(mAudioFile);
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(audioFile.getAbsolutePath());
            audioFile.createNewFile();
            mRecorder.prepare();
            mRecorder.start();

            // The first tick fires after 100 ms and then every 100 ms on the Timer thread, hence
            // the handler messages. Ticks 1 to 50 advance the bar; from tick 56, about 5.6 s, each
            // tick asks for a stop until finishRecording cancels the timer.
            timer = new Timer();
            timer.schedule(new TimerTask()
            {
                public void run()
                {
                    recordTick++;
                    if (recordTick <= 50)
                    {
                        Message msg = handler.obtainMessage();
                        msg.what = STAUS_RECORDUPDATE;
                        msg.arg1 = recordTick; 
                        handler.sendMessage(msg);
                    }
                    if (recordTick > 55)
                    { 
                        Message msg = handler.obtainMessage();
                        msg.what = STAUS_STOPRECORD;
                        handler.sendMessage(msg);
                    }
                }
            }, 100, 100); 
        }
        catch (Exception e)
        {
            Logger.printThrowable("FeedSoundRecordFragment", e);
        }
    }

    private void stopPlayback()
    {
        try
        {
            // Callable with no player: it then only clears isPlaying and resets the icon. Errors
            // are caught as well as exceptions, so a failure here is logged rather than thrown
            // into onPause or the completion callback.
            if (player != null)
            {
                player.stop();
                player.release();
                player = null;
            }
            isPlaying = false;
            if(audioType ==1 || audioType ==2 || audioType ==0) {
                btnPlay.setImageResource(R.drawable.record_play_off);
            }else{
                btnPlay.setImageResource(R.drawable.selector_record_play_on);
            }
        }
        catch (Exception e)
        {
            Logger.printThrowable("FeedSoundRecordFragment", e);
        }
        catch (Error e)
        {
            Logger.printThrowable("FeedSoundRecordFragment", e);
        }
    }

    private boolean finishRecording()
    { 
        // Stops the timer and recorder, then keeps the take only if it lasts at least 1000 ms: a
        // shorter one shows a toast and deletes the temporary file, a longer one is renamed over
        // the saved clip. The result tells stopRecordingAndUpload whether there is a new clip to
        // upload.
        isLongPressed = false;
        recordTick = 0;
        if (timer != null)
        {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        if (mRecorder != null)
        {
            try
            {
                mRecorder.stop();
            }
            catch (RuntimeException e)
            {
                Logger.printThrowable("FeedSoundRecordFragment", e);
            }
            mRecorder.release();
            mRecorder = null;
        }
        recordProgress.setProgress(0);
        btnPlay.setEnabled(true);

        String saveRecordSdPath = AudioRecordManager.getFeedDir(device.getDeviceId()) + "/" + AudioRecordManager.getAudioFileName(device.getDeviceId());
        String currentSdPath = AudioRecordManager.getFeedDir(device.getDeviceId()) + "/" + AudioRecordManager.getTempAudioFileName(device.getDeviceId());
        int audiodata = AudioRecordManager .getAudioDuration(currentSdPath);
        if (audiodata < 1000)
        {
            ToastUtil.showToastInMain(getResources().getString(R.string.recordToShort));
            FileManager.deleteFile(currentSdPath);
            return false; 
        }
        else
        {
            FileManager.renameFile(currentSdPath, saveRecordSdPath);
            return true;
        }
    }

    private void stopRecordingAndUpload()
    {
        // Code 102 can arrive more than once for one take, from the release and from later timer
        // ticks; isRecording lets only the first successful finish start an upload until
        // startRecording clears it.
        if (finishRecording())
        {
            if (isRecording == false)
            {
                isRecording = true;
                uploadAudio();
            }
        }
    } 

	private void uploadAudio()
	{
		// Uploads the saved clip as deviceId.amr to the plugin's audio endpoint, with the
		// session's auth query appended.
		String baseUrl = ServerConfig.getInstance().getPluginUrl() + "audio";
		String uploadFeedAudio = "uploadFeedAudio";
		baseUrl = baseUrl + "?method=" + uploadFeedAudio + "&audioFileName=" + device.getDeviceId() + ".amr" + LoginSession.getInstance().buildAuthQuery();
		String saveRecordSdPath = AudioRecordManager.getFeedDir(device.getDeviceId()) + "/" + AudioRecordManager.getAudioFileName(device.getDeviceId());
		File file = new File(saveRecordSdPath);
		FileManager.uploadFileWithDialog(getActivity(), baseUrl, file, false, null, new TimeoutCallback(){
			@Override
			public void onFail(String errorMsg)
			{
				try
				{
					// The result text reaches onFail. Only a JSON body whose statusCode is 0 leads
					// to command 26 naming the server's audioFileName; a missing statusCode counts
					// as 1, and text that does not parse is logged.
					JSONObject responseJson = new JSONObject(errorMsg);
					int responseStatusCode = responseJson.optInt("statusCode", 1);
					if (responseStatusCode == 0)
					{
						String audioFileName = responseJson.optString("audioFileName");
						OpenFireManager.sendChatMessage(device.getDeviceId(), CommandHandler.buildCommandJson((byte) 26, buildCommandParams(audioFileName)));
					}
				}
				catch (JSONException e)
				{
					Logger.printThrowable("FeedSoundRecordFragment", e);
				}
			}
		});
	}

	// Parameters of the set-audio command (26) sent to the device
	private JSONObject buildCommandParams(String audioFileName)
	{
		JSONObject params = new JSONObject();
		try
		{
			// audioType is read when the command is built, so each command carries the current
			// field. JSONObject.put drops the key for a null value, so calls with null send no
			// audioFileName at all.
			params.put("audioType", audioType);
			params.put("audioFileName", audioFileName);
			params.put("deviceIdentifer", String.valueOf(device.getDeviceIdentifer()));
		}
		catch (Exception e)
		{
			Logger.printThrowable("FeedSoundRecordFragment", e);
		}
		return params;
	}
	 
}
