/*
 * Shows a device's weight-sensor and status-light switches and its remaining-food reading, and
 * sends a weight-adjusting command when the user confirms. onCreateView reads the Device from the
 * activity intent, binds views, wires listeners and registers a broadcast receiver, then requests
 * the status and registers refreshHandler with MainHandler. Switch taps go out as JSON commands
 * through OpenFireManager, while broadcasts and handler messages write device values back into the
 * switches. Because setChecked fires onCheckedChanged, every programmatic update happens with the
 * listeners detached, so only user taps send commands.
 */
package com.galberex.hp.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.command.OpenFireManager;
import com.galberex.hp.command.codec.CommandHandler;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.handler.MainHandler;
import com.galberex.hp.db2.DeviceManager;
import com.galberex.hp.util.DialogManager;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SensorSettingFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener,
		android.view.View.OnClickListener {

	private View backButton;
	private TextView titleView;
	private TextView leftFoodView;// label for level machine food
	private Button adjustWeightButton;// button for adjusting weight
	private CheckBox ledSwitch;// switch for status light
	private CheckBox weightSensorSwitch;// switch for weight sensor
	private Device device;
	/**
	 * Set once in onCreateView from getDeviceState() == 1 and read only by setupListeners.
	 */
	private boolean deviceOn;
	private View rootView;

	/**
	 * Has no Looper argument, so it is bound to the thread that builds the fragment; MainHandler
	 * holds it from loadDeviceStatus until onDestroy.
	 */
	private Handler refreshHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 1005:
				refreshDeviceState();
				break;
			case 1006:
				// arg1 carries the adjusting result, where 0 means success; the state is then
				// reloaded from DeviceManager.
				showAdjustingResult(msg.arg1);
				refreshDeviceState();
				break;
			}
		}
	};

	//注册接收更新设备LED状态和称重传感器状态广播
	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Missing status extras default to 1, so the switches show on.
			if("com.galberex.hp.action.update_weight_sensor_status".equals(intent.getAction())){
				int ledStatus = intent.getIntExtra("indicateLightStatus", 1);//默认为1 开启
				int weightSensorStatus = intent.getIntExtra("weightSensorStatus", 1);//默认为1 开启
				int leftFood = intent.getIntExtra("LeftFood", 1);
				// Listeners are removed around setChecked so that echoing the device's state does
				// not send the same command back.
				ledSwitch.setOnCheckedChangeListener(null);
				weightSensorSwitch.setOnCheckedChangeListener(null);
				ledSwitch.setChecked(ledStatus==1);
				weightSensorSwitch.setChecked(weightSensorStatus==1);
				ledSwitch.setOnCheckedChangeListener(SensorSettingFragment.this);
				weightSensorSwitch.setOnCheckedChangeListener(SensorSettingFragment.this);
				// -1 is shown as "0.1g" together with the please_calibration toast instead of a
				// negative weight.
				if(leftFood == -1){
					leftFoodView.setText("0.1g");
					ToastUtil.showToast(getResources().getString(R.string.please_calibration));
				}else {
					leftFoodView.setText(leftFood + "g");
				}
				// A weight-sensor status of 0 hides the control layout with a fade-out; any other
				// value shows it with a fade-in.
				if (weightSensorStatus == 0) {
					hideControlView();
				} else {
					showControlView();
				}
			}else if ("com.galberex.hp.action.update_status_led_status".equals(intent.getAction())) {
				int ledStatus = intent.getIntExtra("indicateLightStatus", 1);//默认为1 开启
				ledSwitch.setOnCheckedChangeListener(null);
				ledSwitch.setChecked(ledStatus==1);
				ledSwitch.setOnCheckedChangeListener(SensorSettingFragment.this);
			}else if("com.galberex.action.changed_device_status".equals(intent.getAction())){
				// A missing extra defaults to 0, which enables the switches; any nonzero status
				// disables them.
				int status=intent.getIntExtra("status", 0);
				if(status==0)
				enableSwitches();
				else
				disableSwitches();
			}
			
		}
	};

	private void registerStatusReceiver() {
		IntentFilter filter= new IntentFilter();
		filter.addAction("com.galberex.hp.action.update_weight_sensor_status");
		filter.addAction("com.galberex.hp.action.update_status_led_status");
		filter.addAction("com.galberex.action.changed_device_status");
		// From API 33 a runtime receiver must declare its export state; RECEIVER_NOT_EXPORTED
		// keeps other apps from delivering these actions.
		if (Build.VERSION.SDK_INT >= 33) {
			getActivity().registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(statusReceiver, filter);
		}
	}
	
	private void showControlView(){
		rootView.findViewById(R.id.layout_control_view).setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		rootView.findViewById(R.id.layout_control_view).startAnimation(anim);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The checked state is sent as status 1 or 0 under command byte 9 for the weight sensor
		// and 12 for the LED.
		switch (buttonView.getId()) {
		case R.id.mChe_weight_sensor_control:
			try {
				JSONObject content=new JSONObject();
				if(isChecked){
					content.put("status", 1);
				}else{
					content.put("status", 0);
				}
				OpenFireManager.sendChatMessage(device.getDeviceId(), CommandHandler.buildCommandJson((byte) 9, content));
			} catch (Exception e) {
				Logger.printThrowable("SensorSettingFragment", e);
			}
			break;
		case R.id.mChe_status_led_control:
			try {
				JSONObject content=new JSONObject();
				if(isChecked){
					content.put("status", 1);
				}else{
					content.put("status", 0);
				}
				OpenFireManager.sendChatMessage(device.getDeviceId(), CommandHandler.buildCommandJson((byte) 12, content));
			} catch (Exception e) {
				Logger.printThrowable("SensorSettingFragment", e);
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mBtn_adjusting_weight:
			showAdjustWeightDialog();
			break;
		case R.id.common_title_button_left:
			getActivity().finish();
			// Called right after finish() so the closing activity uses the push-right animation.
			getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.layout_sensor_setting,
				container, false);
		// bindViews reads device, so the extra must be loaded first; bindViews must also run
		// before setupListeners, which uses the bound switches.
		device = (Device) getActivity().getIntent().getSerializableExtra("device");
		deviceOn = device.getDeviceState() == 1;
		bindViews();
		setupListeners();
		registerStatusReceiver();
		loadDeviceStatus();
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (statusReceiver != null) {
			getActivity().unregisterReceiver(statusReceiver);
		}
		// Clears MainHandler only while it still holds this fragment's handler, leaving a handler
		// set by another screen in place.
		if (MainHandler.getInstance().getHandler() == refreshHandler) {
			MainHandler.getInstance().clearHandler();
		}
	}

	/**
	 * display dialog for adjusting weight
	 */
	private void showAdjustWeightDialog() {
		Map<String, String> args = new HashMap<String, String>();
		args.put("title",
				getResources().getString(R.string.message_dialog_system_alert));
		args.put("content",
				getResources()
						.getString(R.string.message_dialog_adjusting_food));
		DialogManager.showConfirmDialog(activity, args, true, new TimeoutCallback() {
			
			@Override
			public void onComplete(boolean confirmed) {
				// Command 51 goes out only when the dialog is confirmed; a cancel sends nothing.
				if(confirmed){
					OpenFireManager.sendChatMessage(device.getDeviceId(),
							CommandHandler.buildCommandJson((byte) 51,""));

				}
			}
			
		});
	}

	private void refreshDeviceState() {
		rootView.findViewById(R.id.sensor_setting_layout).setVisibility(View.VISIBLE);
		// Reloads the device from DeviceManager by username and the intent's deviceId, replacing
		// the copy taken from the intent extra.
		device = DeviceManager.getInstance().findDevice(username, getActivity().getIntent().getStringExtra("deviceId"));
		// Detaches the listeners so the setChecked calls below do not send commands;
		// enableSwitches re-attaches them at the end.
		disableSwitches();
		//重力传感器开关状态
		if(device.getWeightSensorStatus() == 1){
			weightSensorSwitch.setChecked(true);
		}else {
			weightSensorSwitch.setChecked(false);
		}
		
		//led开关状态
		if(device.getIndicateLightStatus() == 1){
			ledSwitch.setChecked(true);
		}else {
			ledSwitch.setChecked(false);
		}
		
		float leftFood = device.getLeftFood();
		if(leftFood == -1){
			leftFoodView.setText(0.1f + "g");
			ToastUtil.showToast(getResources().getString(R.string.please_calibration));
		}else {
			// The cast drops the fraction, so 12.7 is shown as "12g".
			leftFoodView.setText((int)leftFood + "g");
		}
		enableSwitches();
	}
	
	private void disableSwitches() {
		ledSwitch.setEnabled(false);
		weightSensorSwitch.setEnabled(false);
		// Unlike enableSwitches, this leaves the adjust button's click listener in place.
		ledSwitch.setOnCheckedChangeListener(null);
		weightSensorSwitch.setOnCheckedChangeListener(null);
	}

	private void enableSwitches() {
		ledSwitch.setEnabled(true);
		weightSensorSwitch.setEnabled(true);
		ledSwitch.setOnCheckedChangeListener(SensorSettingFragment.this);
		weightSensorSwitch.setOnCheckedChangeListener(SensorSettingFragment.this);
		// The adjust button gets its listener only here, so it does nothing until enableSwitches
		// has run once.
		adjustWeightButton.setOnClickListener(this);
	}

	private void hideControlView(){
		rootView.findViewById(R.id.layout_control_view).setVisibility(View.GONE);
		Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		rootView.findViewById(R.id.layout_control_view).startAnimation(anim);
	}

	public void setupListeners() {
		backButton.setOnClickListener(this);
		if (deviceOn) {
			enableSwitches();
		} else {
			disableSwitches();
		}
	}

	public void loadDeviceStatus() {
		device = (Device) getActivity().getIntent().getSerializableExtra("device");
		// Asks the device for its current status with command byte 50 and an empty body.
		OpenFireManager.sendChatMessage(device.getDeviceId(), CommandHandler.buildCommandJson((byte) 50, ""));
		MainHandler.getInstance().setHandler(refreshHandler);
	}

	public void bindViews(){
		backButton = rootView.findViewById(R.id.common_title_button_left);
		titleView = (TextView) rootView.findViewById(R.id.common_title_name);
		
		leftFoodView = (TextView) rootView.findViewById(R.id.mTxt_left_food);
		adjustWeightButton = (Button) rootView.findViewById(R.id.mBtn_adjusting_weight);
		ledSwitch = (CheckBox) rootView.findViewById(R.id.mChe_status_led_control);
		weightSensorSwitch = (CheckBox) rootView.findViewById(R.id.mChe_weight_sensor_control);

		// No change listener is attached yet, so these initial states send nothing.
		ledSwitch.setChecked(device.getIndicateLightStatus() == 1);
		weightSensorSwitch.setChecked(device.getWeightSensorStatus() == 1);
		
		titleView.setText(getResources().getString(R.string.silding_menu_sensor));
		if (device.getWeightSensorStatus() == 0) {
			// Hidden without animation on first display, unlike hideControlView.
			rootView.findViewById(R.id.layout_control_view).setVisibility(View.GONE);
		} 
	}

	private void showAdjustingResult(int result) {
		// 0 shows the success toast; any other value shows the failure toast.
		if(result==0){
			ToastUtil.showToastInMain(context.getResources().getString(R.string.silding_adjusting_success));
		}else{
			ToastUtil.showToastInMain(context.getResources().getString(R.string.silding_adjusting_failure));
		}
		
	}

	@Override
	public boolean handleBackPressed() {
		return false;
	}
	
}
