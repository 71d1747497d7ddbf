/*
 * The screen lists the current user's system messages. It first shows the messages stored locally
 * for the account, then asks the server's pushmessage load endpoint for pages of entries. It turns
 * each entry of a known type into a Message, merges the page into the shared list and saves the
 * whole list back to the local store. reload, loadMessages and onMessagesLoaded share the
 * reloading, startIndex, skipped, pageSize and hasMore fields, and onMessagesLoaded can start the
 * next page itself. The title bar's right button clears every message on the server and locally
 * after the user confirms, and tapping a row marks it read and opens MessageDetailActivity.
 */
package com.galberex.hp.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.easething.happypet.R;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.model.Message;
import com.galberex.hp.adapter.MessageListAdapter;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.helper.SettingsStore;
import com.galberex.hp.core.net.VolleyCallback;
import com.galberex.hp.core.net.VolleyRequest;
import com.galberex.hp.db2.MessageManager;
import com.galberex.hp.db2.O2obUserManager;
import com.galberex.hp.db2.UnreadMessageManager;
import com.galberex.hp.util.DateUtils;
import com.galberex.hp.util.DialogManager;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.ToastUtil;
import com.galberex.hp.view.RefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 系统消息
 */
public class ServiceMessageActivity extends NetworkBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, RefreshListView.OnRefreshListener {

	/**
	 * Used as the log tag and as the name this activity is registered under in AppConfig.
	 */
	private final static String TAG = "ServiceMessageActivity2";
	private View backButton;
	private TextView titleView, rightButton;
	private  MessageListAdapter adapter;
	private RefreshListView listView;
	private CheckBox pushSwitch;
	/**
	 * Offset sent to the server, counted in server entries, including those not kept.
	 */
	private int startIndex = 0;
	/** Server entries already paged past that were not kept (unknown type). */
	private int skipped = 0;
	/**
	 * True until the first successful load reply; while set, the next load starts from 0 and
	 * replaces both the list and the local store.
	 */
	private boolean reloading = false;
	/**
	 * The adapter is built on this exact list, so after initListView it is only changed in place
	 * with clear and add.
	 */
	private List<Message> messages = new ArrayList<Message>();
	/**
	 * Raw entry count of the last page, or 0 after a failed or unreadable reply; onMessagesLoaded
	 * compares it with 15.
	 */
	public int pageSize = 15;
	/**
	 * Set only by a successful getPushMessage reply, so until then every finished load asks again.
	 */
	private boolean pushSettingLoaded = false;
	/**
	 * Becomes false once a page comes back with no entries; it is passed to the list view after
	 * each reply.
	 */
	private boolean hasMore = true;

	@Override
	public void bindListeners() {
		super.bindListeners();
		//初始化推送按钮的状态
		int pushStatus = SettingsStore.getMessagePushStatus(username);
		pushSwitch.setChecked(pushStatus == 1);
		// The listener is attached after setChecked, so restoring the saved state does not call
		// enablePush or disablePush.
		pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					//开启推送
					O2obApplication.getInstance().enablePush();
					SettingsStore.setMessagePushStatus(username,1);
				} else {
					O2obApplication.getInstance().disablePush();
					SettingsStore.setMessagePushStatus(username,0);
				}
			}
		});

		backButton.setOnClickListener(this);

		rightButton.setOnClickListener(this);
	}

	@Override
	public void initTracking() {
		super.initTracking();
		AppConfig.getInstance().registerActivity(activity, TAG);
	}

	@Override
	public void initData() {
		// With reloading set, the first onResume reload replaces the stored list shown here with
		// the server's first page.
		reloading = true;
		messages = MessageManager.getInstance().listByAccount(username);
		initListView();
	}

	@Override
	public void initViews() {
		// initViews must run before bindListeners and initData, which use the views found here.
		setContentView(R.layout.information_main);
		//获取布局文件控件
		backButton=findViewById(R.id.common_title_button_left);
		titleView=(TextView) findViewById(R.id.common_title_name);
		rightButton = (TextView) findViewById(R.id.common_title_img_edit_text);
		rightButton.setVisibility(View.VISIBLE);
		pushSwitch=(CheckBox) findViewById(R.id.information_main_upSwitchBox);
		backButton.setVisibility(View.VISIBLE);
		titleView.setText(R.string.common_title_name1);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.common_title_button_left:
				closeActivity();
				break;
			case R.id.common_title_img_edit_text:
				// With no messages there is nothing to clear, so only a toast is shown.
				if (messages.size() > 0){
					Map<String , String > content = new HashMap<String , String >();
					content.put("title", activity.getString(R.string.message_dialog_system_alert));
					content.put("content",activity.getString(R.string.clear_all_the_messages));
					// Deletion runs only when the dialog reports a true result.
					DialogManager.showConfirmDialog(activity, content, true, new TimeoutCallback(){
						@Override
						public void onComplete(boolean reslut) {
							if(reslut) {
								deleteAllMessages();
							}
						}
					});
				}else{
					ToastUtil.showToastInMain(getResources().getString(R.string.deviceManager_msg));
				}
				break;
			default:
				break;
		}
	}
	private void deleteAllMessages(){
		// The ids are joined with a trailing comma, as in "a,b,"; the string is only written to
		// the log, and the request carries just the username.
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < messages.size(); i++) {
			stringBuilder.append(messages.get(i).getMsg_id()+",");
		}
		Logger.checkEnabled(TAG,"sb:"+stringBuilder.toString());
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", O2obUserManager.getInstance().getCurrentUser()
				.getUsername());
		VolleyRequest.sendRequest("pushmessage?method=delete", params,new VolleyCallback(activity,activity.getString(R.string.message_delete_msg)){
			@Override
			public void onSuccess(JSONObject response) {
				try {
					int statusCode = response.optInt("statusCode");
					// optInt gives 0 for a missing statusCode, so such a reply is handled as
					// success.
					if(statusCode == 0){
						Logger.checkEnabled(TAG,"删除成功");
						ToastUtil.showToastInMain(activity.getString(R.string.Delete_the_success));
						//从本地删除并清空内存中的列表
						for (int i = 0; i < messages.size(); i++) {
							// Each held message is removed from the local store before the
							// in-memory list is cleared.
							MessageManager.getInstance().deleteMessage(messages.get(i));
							Logger.checkEnabled(TAG,"messageList总数"+messages.size());
						}
						messages.clear();
						// Resetting skipped with the cleared list makes the next page start from
						// index 0.
						skipped = 0;
					}else{
						Logger.checkEnabled(TAG,"删除失败");
						ToastUtil.showToastInMain(activity.getString(R.string.Delete_the_failed));
					}
				} catch (Exception e) {
					Logger.printThrowable(TAG,e);
				}finally {
					// Runs on success, on a nonzero status and on an exception, so the rows always
					// match the list.
					adapter.notifyDataSetChanged();
				}

			}

			@Override
			public void onError(VolleyError e) {
				// On a network error nothing is removed locally.
				Logger.printThrowable(TAG, e);
			}
		});
	}

	private void initListView(){
		listView = (RefreshListView)findViewById(R.id.mXListView);
		adapter = new MessageListAdapter(this.messages, this);
		listView.setAdapter(this.adapter);
		// A cache color hint of 0 is transparent.
		listView.setCacheColorHint(0);
		// The no-message view is shown while the adapter is empty.
		listView.setEmptyView(findViewById(R.id.ll_nomsg));
		listView.setOnItemClickListener(this);
		listView.setOnRefreshListener(this);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows map to messages at the same position (the list has no header, and its footer is
		// not clickable). Entries of type "sharingDevice" are ignored here and open nothing.
		if (!messages.get(position).getMsg_type().equals("sharingDevice")){
			String msg = messages.get(position).getMsg_details();
			String time = messages.get(position).getMsg_full_date();
			String msgId = messages.get(position).getMsg_id();
			String deviceId = messages.get(position).getMsg_from_user();
			// Any value other than "1", including null, counts as unread, so the unread counter is
			// lowered only the first time a message is opened.
			boolean wasUnread = !"1".equals(messages.get(position).getMsg_read());
			messages.get(position).setMsg_read("1");
			// The read flag is saved so it survives a reload from the local store.
			MessageManager.getInstance().updateMessage(messages.get(position));
			adapter.notifyDataSetChanged();
			if (wasUnread) {
				UnreadMessageManager.getInstance().decrementSystemUnread(O2obUserManager.getInstance().getCurrentUser().getUsername());
			}
			Intent intent = new Intent();
			intent.putExtra("action", "MessageDetail");
			intent.putExtra("content", msg);
			intent.putExtra("time", time);
			intent.putExtra("msgId", msgId);
			intent.putExtra("deviceId", deviceId);
			intent.setClass(activity, MessageDetailActivity.class);
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh and load-more both go through reload; reloading alone decides between a
		// full reload and the next page.
		reload();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Coming back to the screen fetches again only while the first load has not yet succeeded.
		if (reloading)
		{
			reload();
		}
	}
	
	/**
	 * A full reload starts from 0 and replaces the list. Otherwise paging appends from the number
	 * of server entries already paged past: the messages held plus those not kept.
	 */
	public void reload() {
		if (reloading) {
			startIndex = 0;
		} else {
			// For example, 12 messages held and 3 entries dropped gives index 15.
			startIndex = messages.size() + skipped;
		}
		loadMessages(startIndex);

	}
	
	/**
	 * The startIndex parameter hides the field; the field is set again from the reply.
	 */
	public void	loadMessages(int startIndex) {
		Map<String, String> node = new HashMap<String, String>();
		node.put("username", username); 
		node.put("startIndex", ""+startIndex);
		VolleyRequest.sendRequest("pushmessage?method=load", node, new VolleyCallback() {
			@Override
			public void onSuccess(JSONObject response) {
				// A failed or unreadable reply counts as an empty page, so it is not asked again.
				pageSize = 0;
				try {
					Logger.checkEnabled(TAG, response.toString());
					// A nonzero status leaves the list untouched, and pageSize stays 0.
					int statusCode = response.optInt("statusCode");
					if(statusCode == 0) {
						List<Message> addMess=new ArrayList<Message>();
						Message m=null;
						JSONArray json=response.optJSONArray("messages");
						//确定还有信息可加载
						if (json.length() <= 0){
							hasMore = false;
						}else{
							hasMore = true;
						}
						for (int i = 0; i < json.length(); i++) {
							JSONObject node = json.getJSONObject(i);
							String msg_read = node.optString("status");
							String msgId = node.optString("id");
							long time = node.optLong("creatTime");
							String picTime = DateUtils.formatTime(time, "yyyy-MM-dd HH:mm");
							String deviceId = node.optString("fromUser");

							// text and its content are JSON encoded as strings and parsed again; a
							// missing text or type throws and drops the whole page.
							JSONObject text = new JSONObject(node.getString("text"));
							String type = text.getString("type");
							JSONObject content = new JSONObject(text.getString("content"));
							String msg = content.optString("msg","");
							m = new Message();
							m.setMsg_from_user(deviceId);
							String deviceName = content.optString("deviceName");
							// This one device name is replaced before it is stored.
							if(deviceName.equals("Hoison")){
								deviceName = "HappyPet";
							}
							// Every known type fills the same fields. They differ only in the
							// details text: feedPet uses a localized string, versionUpdate appends
							// versionName, and sharingDevice also stores cuNickname. An entry of
							// any other type is not added and is counted in skipped.
							if ("feedPet".equals(type)){
								//1.投喂
								String msgDetail = getResources().getString(R.string.feed_success);
								m.setMsg_account(username);
								m.setMsg_date(picTime);
								m.setMsg_full_date(picTime);
								m.setMsg_read(msg_read);
								m.setMsg_details(msgDetail);
								m.setMsg_name(deviceName);
								m.setMsg_id(msgId);
								m.setMsg_type(type);
								addMess.add(m);
							}else if ("versionUpdate".equals(type)){
								//2.版本更新
								String versionName = content.optString("versionName");
								m.setMsg_account(username);
								m.setMsg_date(picTime);
								m.setMsg_full_date(picTime);
								m.setMsg_read(msg_read);
								m.setMsg_details(msg+versionName);
								m.setMsg_name(deviceName);
								m.setMsg_id(msgId);
								m.setMsg_type(type);
								addMess.add(m);
							}else if ("versionUpdateFailure".equals(type)){
								//3.版本升级失败
								String versionName = content.optString("versionName");
								m.setMsg_account(username);
								m.setMsg_date(picTime);
								m.setMsg_full_date(picTime);
								m.setMsg_read(msg_read);
								m.setMsg_details(msg);
								m.setMsg_name(deviceName);
								m.setMsg_id(msgId);
								m.setMsg_type(type);
								addMess.add(m);
							}else if ("otaUpdate".equals(type)){
								//4.OTA升级
								m.setMsg_account(username);
								m.setMsg_date(picTime);
								m.setMsg_full_date(picTime);
								m.setMsg_read(msg_read);
								m.setMsg_details(msg);
								m.setMsg_name(deviceName);
								m.setMsg_id(msgId);
								m.setMsg_type(type);
								addMess.add(m);
							}else if ("otaUpdateSuccess".equals(type)){
								//5.ota升级成功
								m.setMsg_account(username);
								m.setMsg_date(picTime);
								m.setMsg_full_date(picTime);
								m.setMsg_read(msg_read);
								m.setMsg_details(msg);
								m.setMsg_name(deviceName);
								m.setMsg_id(msgId);
								m.setMsg_type(type);
								addMess.add(m);
							}else if ("otaUpdateFailure".equals(type)){
								//6.ota升级失败
								m.setMsg_account(username);
								m.setMsg_date(picTime);
								m.setMsg_full_date(picTime);
								m.setMsg_read(msg_read);
								m.setMsg_details(msg);
								m.setMsg_name(deviceName);
								m.setMsg_id(msgId);
								m.setMsg_type(type);
								addMess.add(m);
							}else if ("foodSurplusLow".equals(type)){
								//7.食物不够
								m.setMsg_account(username);
								m.setMsg_date(picTime);
								m.setMsg_full_date(picTime);
								m.setMsg_read(msg_read);
								m.setMsg_details(msg);
								m.setMsg_name(deviceName);
								m.setMsg_id(msgId);
								m.setMsg_type(type);
								addMess.add(m);
							}else if ("sharingDevice".equals(type)){
								//8.共享设备
								String cuNickname = content.optString("cuNickname");
								m.setMsg_account(username);
								m.setMsg_date(picTime);
								m.setMsg_full_date(picTime);
								m.setMsg_read(msg_read);
								m.setMsg_details(msg);
								m.setMsg_name(deviceName);
								m.setMsg_id(msgId);
								m.setMsg_type(type);
								m.setMsg_sharing_user(cuNickname);
								addMess.add(m);
							}else if ("properFeeding".equals(type)){
								//9.正常喂食
								m.setMsg_account(username);
								m.setMsg_date(picTime);
								m.setMsg_full_date(picTime);
								m.setMsg_read(msg_read);
								m.setMsg_details(msg);
								m.setMsg_name(deviceName);
								m.setMsg_id(msgId);
								m.setMsg_type(type);
								addMess.add(m);
							}else if ("overmuchFeeding".equals(type)){
								//10.多喂食
								m.setMsg_account(username);
								m.setMsg_date(picTime);
								m.setMsg_full_date(picTime);
								m.setMsg_read(msg_read);
								m.setMsg_details(msg);
								m.setMsg_name(deviceName);
								m.setMsg_id(msgId);
								m.setMsg_type(type);
								addMess.add(m);
							}else if ("acceptSharing".equals(type)){
								//11.接受共享设备
								m.setMsg_account(username);
								m.setMsg_date(picTime);
								m.setMsg_full_date(picTime);
								m.setMsg_read(msg_read);
								m.setMsg_details(msg);
								m.setMsg_name(deviceName);
								m.setMsg_id(msgId);
								m.setMsg_type(type);
								addMess.add(m);
							}
						}
						// The old list and local store are cleared only after the page parsed in
						// full, so a failed reload keeps what is shown.
						if (reloading) {
							messages.clear();
							skipped = 0;
							reloading = false;
							MessageManager.getInstance().deleteAll();
						}
						// For example, 15 entries with 12 kept adds 3.
						skipped += json.length() - addMess.size();
						for (int i = 0; i < addMess.size(); i++) {
							messages.add(addMess.get(i));
						}
						// startIndex follows the server's entry count: the messages held plus
						// the entries not kept.
						ServiceMessageActivity.this.startIndex = messages.size() + skipped;
						// pageSize becomes the raw entry count of this page, including entries
						// dropped above for an unknown type.
						pageSize = json.length();
						// Stores the whole held list, not just the new page; after a full reload
						// the store was emptied first.
						MessageManager.getInstance().saveAll(messages);
					}
				}catch(Exception e) {
					Logger.printThrowable(TAG, e);
				}finally {
					// Runs after any reply, even a nonzero status or a parse error, so the adapter
					// is refreshed and the next step is decided.
					onMessagesLoaded();
					listView.setHasMore(hasMore);
				}
			}
			
			@Override
			public void onError(VolleyError e) {
				// On a network error pageSize and the list stay as they were, and onMessagesLoaded
				// is not called.
				Logger.printThrowable(TAG, e);
				listView.setHasMore(hasMore);
			}
		});
	}
	
	/**
	 * Called after every load reply, whether or not it held usable messages.
	 */
	private void onMessagesLoaded() {
		adapter.notifyDataSetChanged();
		// This keeps asking for more while fewer than 15 messages are held and the last page was
		// full. For example, the server returns 15 entries but 3 have an unknown type: 12 are
		// kept, pageSize is 15, so another page is requested from index 15.
		if (messages.size() < 15 && pageSize == 15) {
			reload();
		}
		// The fetched push setting is only logged; it does not change the switch.
		if (!pushSettingLoaded) {
			Map<String, String> node = new HashMap<String, String>();
			node.put("username", O2obUserManager.getInstance().getCurrentUser().getUsername());
			VolleyRequest.sendRequest("userpreference?method=getPushMessage", node, new VolleyCallback() {
				@Override
				public void onSuccess(JSONObject response) {
					pushSettingLoaded = true;
					Logger.checkEnabled(TAG, "loadServiceMessge:" + response.toString());
				}
				
				@Override
				public void onError(VolleyError e) {
					Logger.printThrowable(TAG, e);
				}
			});
		}
	}

	/**
	 * The slide-right animation pairs with the slide-left one used when opening a detail.
	 */
	private void closeActivity() {
	    this.finish();
	    this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
}
