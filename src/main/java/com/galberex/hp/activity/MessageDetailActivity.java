/*
 * Shows one push message whose text, time, id and device id arrive as Intent extras, then reports
 * that message as read to the server. The base class's onCreate calls initTracking, initViews,
 * bindListeners and initData in that order, so the views are found before the listener is attached
 * and before initData fills them. initData builds the avatar URL from the device's icon name and
 * then posts the read report; the reply is only logged. The back button closes the screen with a
 * slide transition.
 */
package com.galberex.hp.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.easething.happypet.R;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.ServerConfig;
import com.galberex.hp.core.helper.FileManager;
import com.galberex.hp.core.image.FrescoImageLoader;
import com.galberex.hp.core.net.VolleyCallback;
import com.galberex.hp.core.net.VolleyRequest;
import com.galberex.hp.util.Logger;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MessageDetailActivity extends NetworkBaseActivity implements View.OnClickListener{

	private ImageView backButton;
	private SimpleDraweeView avatarView;
	private TextView titleView,contentView,timeView;

	/**
	 * Sends the id as the "ids" parameter. optInt returns 0 when statusCode is absent, so a reply
	 * without that field is logged as a success too.
	 */
	private void markMessageRead(String msgId){
		Map<String,String> params = new HashMap<String,String>();
		params.put("ids",msgId);
		ServerConfig.getInstance();
		final String methodUrl = "pushmessage?method=read";
		VolleyRequest.sendRequest(methodUrl, params, new VolleyCallback() {
			@Override
			public void onSuccess(JSONObject obj) {
				try {
					Logger.checkEnabled("MessageDetailActivity", obj.toString());
					if (obj.optInt("statusCode") == 0) {
						Logger.checkEnabled("MessageDetailActivity", "阅读成功");
					} else {
						Logger.checkEnabled("MessageDetailActivity", "阅读失败");
					}
				} catch (Exception e) {
					Logger.printThrowable("MessageDetailActivity", e);
				}
			}

			@Override
			public void onError(VolleyError error) {
				error.printStackTrace();
			}
		});
	}

	private void finishWithAnimation(){
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		finish();
	}

	@Override
	public void bindListeners() {
		// backButton is non-null here only because the base onCreate runs initViews before
		// bindListeners.
		backButton.setOnClickListener(this);
	}

	@Override
	public void initTracking() {
		super.initTracking();
		AppConfig.getInstance().registerActivity(activity, "MessageDetailActivity");
	}

	@Override
	public void initData() {
		titleView.setText(R.string.common_title_name0);

		String msgContent = getIntent().getStringExtra("content");
		String msgTime = getIntent().getStringExtra("time");
		String msgId = getIntent().getStringExtra("msgId");
		// The deviceId extra is mapped to an icon file name, and the image URL is the picture base
		// URL plus "/" plus that name.
		String deviceIconName = FileManager.getDeviceIconName(getIntent().getStringExtra("deviceId"));

		contentView.setText(msgContent);
		timeView.setText(msgTime);
		FrescoImageLoader.loadImageUri(avatarView, FileManager.getPictureUrl() + "/" + deviceIconName);

		// This runs from initData, so a read report is sent each time the activity is created,
		// including when it is recreated.
		markMessageRead(msgId);
	}

	@Override
	public void initViews() {
		setContentView(R.layout.layout_message_content);
		avatarView = (SimpleDraweeView)findViewById(R.id.imageView1);
		backButton = (ImageView)findViewById(R.id.common_title_button_left);
		titleView = (TextView)findViewById(R.id.common_title_name);
		contentView = (TextView)findViewById(R.id.txt_message_content);
		timeView = (TextView)findViewById(R.id.txt_message_time);
	}

	@Override
	public void onClick(View v) {
		// Only the title-bar back button is handled; clicks from other views fall through and do
		// nothing.
		switch (v.getId()) {
			case R.id.common_title_button_left:
				finishWithAnimation();
				break;
		}
	}
}
