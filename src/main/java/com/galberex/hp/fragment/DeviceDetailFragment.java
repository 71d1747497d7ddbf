/*
 * Displays read-only details of one Device, read from the host activity's intent extra "device".
 * onCreateView inflates the layout and calls findViews, setupListeners and bindDeviceInfo in that
 * order. findViews looks up and colours the labels and value fields. setupListeners wires the left
 * title button. bindDeviceInfo fills in model, serial number, firmware version, IP and MAC. The
 * left button sends the activity's own intent back as the result with code 0 and finishes the
 * activity. handleBackPressed returns false, so the system back key is left to the host.
 */
package com.galberex.hp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.activity.RoomActivity;

public class DeviceDetailFragment extends BaseFragment implements View.OnClickListener {

    private TextView titleText;
    private ImageView leftButton;
    private ImageView rightButton;

    private TextView typeText;
    private TextView snText;
    private TextView vsText;
    private TextView ipText;
    private TextView macText;

    /**
     * Set only by bindDeviceInfo; the extra must be present, since its getters are called directly
     * on it.
     */
    private Device device;

    private View rootView;

    private void finishWithDevice() {
        // The reply reuses the incoming intent, so the "device" extra and any other extras go back
        // to the caller unchanged.
        Intent replyIntent = getActivity().getIntent();
        // setClass only changes the component stored in the result intent; setResult does not
        // start RoomActivity.
        replyIntent.setClass(getActivity(), RoomActivity.class);
        // Result code 0 is the value of Activity.RESULT_CANCELED, so a caller checking for
        // RESULT_OK will not see this as success.
        getActivity().setResult(0, replyIntent);
        getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        getActivity().finish();
    }

    public void setupListeners() {
        leftButton.setOnClickListener(this);
    }

    public void bindDeviceInfo() {
        // Read from the activity's intent, not from fragment arguments, so the host must have been
        // launched with this extra.
        device = (Device) getActivity().getIntent().getSerializableExtra("device");
        titleText.setText(R.string.mImg_Title);
        typeText.setText(device.getDeviceModel());
        ipText.setText(device.getDeviceIpAddress());
        vsText.setText(device.getDeviceFirmwareVersion());
        macText.setText(device.getDeviceMacAddress());
        snText.setText(device.getDeviceSerialNumber());
    }

    public void findViews() {
        leftButton = (ImageView) rootView.findViewById(R.id.common_title_button_left);
        titleText = (TextView) rootView.findViewById(R.id.common_title_name);
        rightButton = (ImageView) rootView.findViewById(R.id.common_title_button_right);

        leftButton.setVisibility(View.VISIBLE);
        // With the right button hidden, the left button and the back key are the only ways out.
        rightButton.setVisibility(View.GONE);

        ((TextView)rootView.findViewById(R.id.mTxt_equipment_info_1)).setTextColor(getResources().getColor(R.color.new_text_color));
        ((TextView)rootView.findViewById(R.id.mTxt_equipment_info_2)).setTextColor(getResources().getColor(R.color.new_text_color));
        ((TextView)rootView.findViewById(R.id.mTxt_equipment_info_3)).setTextColor(getResources().getColor(R.color.new_text_color));
        ((TextView)rootView.findViewById(R.id.mTxt_equipment_info_4)).setTextColor(getResources().getColor(R.color.new_text_color));
        ((TextView)rootView.findViewById(R.id.mTxt_equipment_info_5)).setTextColor(getResources().getColor(R.color.new_text_color));
        ((TextView)rootView.findViewById(R.id.mTxt_equipment_info_6)).setTextColor(getResources().getColor(R.color.new_text_color));

        typeText = (TextView) rootView.findViewById(R.id.mTxt_equipment_type);
        snText = (TextView) rootView.findViewById(R.id.mTxt_equipment_sn);
        vsText = (TextView) rootView.findViewById(R.id.mTxt_equipment_vs);
        ipText = (TextView) rootView.findViewById(R.id.mTxt_equipment_ip);
        macText = (TextView) rootView.findViewById(R.id.mTxt_equipment_mac);

        // The five value fields use nickname_color2, while the six static labels above use
        // new_text_color.
        typeText.setTextColor(getResources().getColor(R.color.nickname_color2));
        snText.setTextColor(getResources().getColor(R.color.nickname_color2));
        vsText.setTextColor(getResources().getColor(R.color.nickname_color2));
        ipText.setTextColor(getResources().getColor(R.color.nickname_color2));
        macText.setTextColor(getResources().getColor(R.color.nickname_color2));
    }

    @Override
    public void onClick(View v) {
        int resId = v.getId();
        // Only the left button registers this listener; any other id falls through without effect.
        switch (resId) {
            case R.id.common_title_button_left:
                finishWithDevice();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_devicedetail, container, false);

        // findViews must run first, because setupListeners and bindDeviceInfo both use the fields
        // it assigns.
        findViews();
        setupListeners();
        bindDeviceInfo();

        return rootView;
    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }
}
