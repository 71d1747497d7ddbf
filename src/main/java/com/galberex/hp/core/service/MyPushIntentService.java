/*
 * Receives pushes from the Umeng service and turns them into a system notification while the app
 * is in the background. onMessage parses the intent's body extra as JSON into a UMessage, hands it
 * to onPushMessage, then broadcasts an accept_umeng_msg action. showNotification reads the message
 * text as a JSON object whose type and nested content string give a device name. Without a
 * non-empty name, no notification is posted.
 */
package com.galberex.hp.core.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.easething.happypet.R;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.activity.MainActivity;
import com.galberex.hp.util.AppUtil;
import com.galberex.hp.util.Logger;
import com.umeng.message.UmengBaseIntentService;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

/**
 * 
 * 类名: MyPushIntentService<br/>
 * 功能: 接收推送并显示通知<br/>
 *
 */ 
public class MyPushIntentService extends UmengBaseIntentService {
	private static final String TAG = MyPushIntentService.class.getName();
	private static final String CHANNEL_ID = "push";

	/**
	 * While the app is visible nothing is posted, but onMessage still sends its broadcast.
	 */
	protected void onPushMessage(UMessage msg) {
		if(!AppUtil.isAppInForeground(O2obApplication.getInstance())){
			showNotification(this, msg, new Intent(this, MainActivity.class));
		}
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		super.onMessage(context, intent);
		// Any failure while parsing the body skips both the notification and the broadcast; the
		// error is only logged.
		try {
			String message = intent.getStringExtra("body");
			String info = "收到推送消息:" + message;
			onPushMessage(new UMessage(
					new JSONObject(message)));
			Intent push = new Intent("com.galberex.action.accept_umeng_msg");
			sendBroadcast(push);
		} catch (Exception e) {
			Logger.printThrowable(TAG, e);
		}
	}
	
	public void showNotification(Context context, UMessage msg, Intent intent) {
		String title = msg.title;
		String text = "";
		try {
			String allMsg = msg.text;
			// msg.text must itself be JSON with a string type and a content field that holds
			// another JSON string. For example, type feedPet with content {"deviceName":"Feeder"}
			// sets text to Feeder.
			JSONObject contentJson = new JSONObject(allMsg);
			Logger.checkEnabled(TAG, contentJson.toString());
			String type = contentJson.getString("type");
			JSONObject contentObj = new JSONObject(contentJson.getString("content"));
			if ("feedPet".equals(type)) {
				text = contentObj.getString("deviceName");
			} else if("versionUpdate".equals(type)) {
				text = contentObj.getString("deviceName");
			} else if("versionUpdateFailure".equals(type)) {
				text = contentObj.getString("deviceName");				
			} else if("otaUpdate".equals(type)) {
				// optString gives an empty string when deviceName is absent, where the other
				// branches throw. Both cases end with no notification.
				text = contentObj.optString("deviceName");				
			} else if("otaUpdateSuccess".equals(type)) {
				text = contentObj.getString("deviceName");				
			} else if("otaUpdateFailure".equals(type)) {
				text = contentObj.getString("deviceName");				
			} else if("foodSurplusLow".equals(type)) {
				text = contentObj.getString("deviceName");				
			} else if("sharingDevice".equals(type)) {
				text = contentObj.getString("deviceName");		
			} else if("properFeeding".equals(type)) {
				text = contentObj.getString("deviceName");				
			} else if("overmuchFeeding".equals(type)) {
				text = contentObj.getString("deviceName");
			}
		} catch (Exception e) {
			Logger.printThrowable(TAG, e);
		}
		// text only decides whether a notification appears. An unknown type or a missing name
		// leaves it empty, and the method returns. The view below shows only the title.
		if(text == null || "".equals(text)){
			return;
		}
		// 创建显示通知
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			// From API 26 a notification is shown only in a channel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
						getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			}
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
			mBuilder.setAutoCancel(true);
			Notification n = mBuilder.build();
			n.icon = R.drawable.ic_launcher;
			// Sound and vibration use the system defaults and are added to any defaults the
			// builder already set.
			n.defaults |= Notification.DEFAULT_SOUND;
			n.defaults |= Notification.DEFAULT_VIBRATE;
			RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_view);
			contentView.setImageViewResource(R.id.notification_large_icon, R.drawable.ic_launcher);
			contentView.setTextViewText(R.id.notification_title, title);
			n.contentView = contentView;
			// Request code 0 makes every notification share one PendingIntent that opens
			// MainActivity. From API 31 a PendingIntent must state its mutability.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			// 在通知栏中，可以移除
			n.flags = Notification.FLAG_AUTO_CANCEL;
			n.contentIntent = contentIntent;
			// The id comes from AppUtil.randomInt(1000) rather than a fixed value, so separate
			// pushes are posted under varying ids.
			manager.notify(AppUtil.randomInt(1000), n);
		} catch (Exception e) {
			Logger.printThrowable(TAG, e);
			// If building or posting fails, every notification this app has shown is cleared.
			manager.cancelAll();
		}
	}
}
