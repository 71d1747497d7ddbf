/*
 * Provides a calibration screen for a device's weighing sensor. Each button sends a one-byte
 * command, built by CommandHandler.buildCommandJson, over OpenFireManager chat to the deviceId of
 * the Device passed in the activity's intent. Replies are not read here. Instead the handler is
 * handed to the MainHandler singleton, and messages 1000 to 1004 arriving on it set the scaleOn
 * flag and fill the weight, tare and calibration result fields. scaleOn therefore reflects the
 * last 1000 or 1001 message received, not the last button press. Tapping the title three times
 * quickly makes the calibrate button visible.
 */
package com.galberex.hp.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.easething.happypet.R;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.command.OpenFireManager;
import com.galberex.hp.command.codec.CommandHandler;
import com.galberex.hp.core.handler.MainHandler;
import com.galberex.hp.util.Logger;

public class WeightSensorAdjustFragment extends BaseFragment implements
		View.OnClickListener {
	private String TAG = "WeightSensorAdjustingFragment";

	private View rootView;
	private Device device;

	private Button btnTare;
	private Button btnGetWeigh;
	private Button btnGetTare;
	private Button btnAdjust;
	private Button btnClearData;

	private ImageView btnBack;
	private TextView txtGetWeighResult;
	private TextView txtAdjustResult;

	private EditText etWeighValue;
	private EditText etTareValue;

	private boolean scaleOn = false;

	/**
	 * Codes 1000 and 1001 set scaleOn and the toggle label, and 1001 also blanks both readings.
	 * Codes 1002 and 1003 append g to msg.obj, so 250 becomes 250g, and 1003 also reveals the
	 * result text and enables calibration. Code 1004 shows msg.obj as the calibration result. Any
	 * other code is ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1000:
				// 开启称重
				scaleOn = true;
				btnTare.setText("关闭称重");
				break;
			case 1001:
				// 关闭称重
				scaleOn = false;
				btnTare.setText("打开称重");
				etWeighValue.setText("");
				etTareValue.setText("");
				break;
			case 1002:
				etWeighValue.setText(msg.obj.toString() + "g");
				break;
			case 1003:
				etTareValue.setText(msg.obj.toString() + "g");
				txtGetWeighResult.setVisibility(View.VISIBLE);
				btnAdjust.setEnabled(true);
				break;
			case 1004:
				// 校准完成之后的事件
				txtAdjustResult.setText(msg.obj.toString());
				break;
			default:
				break;
			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // The intent must carry a device, because every command reads device.getDeviceId().
        device = (Device) getActivity().getIntent().getSerializableExtra("device");
		rootView = inflater.inflate(R.layout.layout_weight_sensor_adjusting,
				container, false);
		initViews();
		bindListeners();
		// The handler above only changes the screen when messages are posted to it, and this is
		// the only place in this fragment that hands it out.
		MainHandler.getInstance().setHandler(handler);
		return rootView;
	}

	@Override
	public boolean handleBackPressed() {
		return false;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_CZ:
			Logger.verbose(TAG, "Weight Sensor open..");
			// The toggle sends one of two command bytes depending on scaleOn. The label and the
			// flag change only when the matching 1000 or 1001 message comes back.
			if (!scaleOn) {
				OpenFireManager
						.sendChatMessage(
								device.getDeviceId(),
								CommandHandler.buildCommandJson((byte) -10, ""));
			} else {
				OpenFireManager
						.sendChatMessage(
								device.getDeviceId(),
								CommandHandler.buildCommandJson((byte) -12, ""));
			}

			break;
		case R.id.btn_get_weigh:
			// 获取显示重量
			if (scaleOn) {
				OpenFireManager
						.sendChatMessage(
								device.getDeviceId(),
								CommandHandler.buildCommandJson((byte) -16, ""));
			} else {
				// With the sensor off, no command is sent and calibration is disabled until a tare
				// reading, message 1003, enables it again.
				Toast.makeText(getActivity(), "称重失败，请打开称重传感器!",
						Toast.LENGTH_SHORT).show();
				btnAdjust.setEnabled(false);
			}
			break;
		case R.id.btn_get_maopi:
			// 获取毛皮重量
			if (scaleOn) {
				OpenFireManager
						.sendChatMessage(
								device.getDeviceId(),
								CommandHandler.buildCommandJson((byte) -14, ""));
			} else {
				Toast.makeText(getActivity(), "获取毛皮失败，请打开称重传感器!",
						Toast.LENGTH_SHORT).show();
				btnAdjust.setEnabled(false);
			}
			break;
		case R.id.btn_adjust:
			// 校准重量
			if (scaleOn) {
				OpenFireManager
						.sendChatMessage(
								device.getDeviceId(),
								CommandHandler.buildCommandJson((byte) -18, ""));
			} else {
				Toast.makeText(getActivity(), "校准失败，请打开称重传感器!",
						Toast.LENGTH_SHORT).show();
				btnAdjust.setEnabled(false);
			}
			break;
		case R.id.btn_clear_data:
			// 清除数据
			clearData();
			break;
		case R.id.btn_hardware_test:
			runHardwareTest();
			break;
		default:
			break;
		}
	}

    /**
     * Sent without checking scaleOn, unlike the reading and calibrate commands.
     */
    private void clearData() {
        OpenFireManager.sendChatMessage(
                device.getDeviceId(),
                CommandHandler.buildCommandJson((byte) -20, ""));
	}

	public void bindListeners() {
		btnTare.setOnClickListener(this);
		btnGetWeigh.setOnClickListener(this);
		btnGetTare.setOnClickListener(this);
		btnAdjust.setOnClickListener(this);
		btnClearData.setOnClickListener(this);
		btnHardwareTest.setOnClickListener(this);
		/**3次点击确认后，显示按钮**/
		rootView.findViewById(R.id.common_title_name).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The 500 ms window runs from the first tap of the current run, not between taps.
				// Taps at 0, 200 and 400 ms reach clickCount 3 and show btn_adjust. A second tap
				// at 600 ms resets the count to 1 and starts a new run from that tap. Once the
				// count reaches 3 it is never reset, so later taps do nothing.
				if (clickCount < 3) {
					clickCount++;
					if (lastClickTime == 0) {
						lastClickTime = System.currentTimeMillis();
					} else {
						if (System.currentTimeMillis() - lastClickTime > 500) {
							clickCount = 1;
							lastClickTime = System.currentTimeMillis();
							return;
						}
						if (clickCount == 3) {
							rootView.findViewById(R.id.btn_adjust).setVisibility(View.VISIBLE);
						}
					}
				}
			}
		});
	}

	/**
	 * Must run before bindListeners, which attaches listeners to the buttons found here, including
	 * btnHardwareTest.
	 */
	public void initViews() {
		btnTare = (Button) rootView.findViewById(R.id.btn_CZ);
		btnGetWeigh = (Button) rootView.findViewById(R.id.btn_get_weigh);
		btnGetTare = (Button) rootView.findViewById(R.id.btn_get_maopi);
		btnAdjust = (Button) rootView.findViewById(R.id.btn_adjust);
		btnClearData = (Button) rootView.findViewById(R.id.btn_clear_data);

		txtGetWeighResult = (TextView) rootView
				.findViewById(R.id.txt_get_weigh_result);
		txtAdjustResult = (TextView) rootView
				.findViewById(R.id.txt_adjust_result);

		etWeighValue = (EditText) rootView.findViewById(R.id.txt_weigh_value);
		etTareValue = (EditText) rootView.findViewById(R.id.txt_maopi_value);

		btnHardwareTest = (Button) rootView.findViewById(R.id.btn_hardware_test);

		TextView tvTitle = (TextView) rootView.findViewById(R.id.common_title_name);
		tvTitle.setText("称重校准");

		btnBack = (ImageView) rootView.findViewById(R.id.common_title_button_left);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
				getActivity().overridePendingTransition(
						R.anim.push_right_in, R.anim.push_right_out);
			}
		});
	}

	/**
	 * Tap state for the title, kept for the life of the fragment. A lastClickTime of 0 means no
	 * run has started.
	 */
	private int clickCount = 0;
	private long lastClickTime = 0;

	private Button btnHardwareTest;

	private void runHardwareTest() {
	}
}
