/*
 * Binds a list of Device records to home-screen rows for a ListView, each row as wide as the
 * screen and three quarters as tall. A device row shows its icon, last captured frame, online
 * state, name and introduction, and taps lead to the live room or to pet information. An empty
 * list is replaced by one placeholder row that leads to the add-device flow. Opening a device
 * starts the room activity at once, then fetches device info from the server and relays the reply
 * by broadcast a second later. Pet information is fetched first, and its screen opens only when
 * that request succeeds.
 */
package com.galberex.hp.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.easething.happypet.R;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.activity.HappyPetMainActivity;
import com.galberex.hp.activity.PetInfoActivity;
import com.galberex.hp.activity.RoomActivity;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.ServerConfig;
import com.galberex.hp.core.helper.FileManager;
import com.galberex.hp.core.image.FrescoImageLoader;
import com.galberex.hp.core.net.VolleyCallback;
import com.galberex.hp.core.net.VolleyRequest;
import com.galberex.hp.sort.DeviceStateComparator;
import com.galberex.hp.util.AppUtil;
import com.galberex.hp.util.DateUtils;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.ScreenUtil;
import com.galberex.hp.util.ToastUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DeviceListAdapter extends BaseAdapter {

	private final static String TAG = "DeviceListAdapter";
	
	private Activity activity;
	/**
	 * This is the caller's list itself, and both the constructor and sortDevices change it in
	 * place.
	 */
	private List<Device> devices;
	private LayoutInflater inflater;
	/**
	 * Holds the icon file name of the row bound most recently; every type-0 getView call
	 * overwrites it, so it only means something during that call.
	 */
	private String deviceIcon;
	/**
	 * Set in the constructor when the list arrived empty, and nothing here clears it; while it is
	 * true, every position reports view type 1.
	 */
	public boolean showPlaceholder = false;
	
	/**
	 * Looks up the views of the device row layout and fills every shared ItemHolder field except
	 * jumpText.
	 */
	private class DeviceItemHolder extends ItemHolder {
		DeviceItemHolder(View item) {
			super();
			jumpButton = (Button) item.findViewById(R.id.img_jump2nextpage);
			deviceIcon = (SimpleDraweeView) item.findViewById(R.id.img_device_icon);
			ImageView lastFrameLogo = (ImageView) item.findViewById(R.id.img_last_frame_logo);
			introduction = (TextView) item.findViewById(R.id.txt_device_introduction);
			onlineState = (TextView) item.findViewById(R.id.device_list_online_state);
			TextView lastFrameTime = (TextView) item.findViewById(R.id.txt_capture_lastframe_time);
			name = (TextView) item.findViewById(R.id.txt_device_name);

			lastFrame = (SimpleDraweeView) item.findViewById(R.id.img_device_last_frame);
		}
	}

	/**
	 * Looks up the views of the placeholder layout; only jumpButton, jumpText and lastFrame are
	 * set, so the other ItemHolder fields stay null for this row.
	 */
	private class ExtraItemHolder extends ItemHolder {
		ExtraItemHolder(View item) {
			super();
			jumpButton = (Button) item.findViewById(R.id.img_jump2nextpage);
			jumpText = (TextView) item.findViewById(R.id.txt_jump2nextpage);

			lastFrame = (SimpleDraweeView) item.findViewById(R.id.img_device_last_frame);
		}
	}

	public DeviceListAdapter(List<Device> devicesList, Activity activity) {
		this.activity = activity;
		devices = devicesList;
		// An empty list gets one blank Device appended so that getCount returns 1 and the
		// placeholder row can be drawn; the caller's list grows as well.
		if (devices.size()==0){
			//当devices为空的时候，显示跳转到“添加设备”页面的占位项
			showPlaceholder=true;
			Device device=new Device();
			devices.add(device);
		}
		inflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow the current order and change after
		// sortDevices.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// The type comes from the flag alone and does not depend on the position.
		if (showPlaceholder)
		{
			return 1;
		}
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		// Two types let ListView recycle device rows and placeholder rows separately, so the
		// getTag casts below always get the holder kind they expect.
		return 2;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		int type = getItemViewType(position);
		DeviceItemHolder deviceItemHolder = null;
		ExtraItemHolder extraItemHolder = null;

		// A new view is inflated and its holder stored as the tag; a recycled view already carries
		// the holder made for its type.
		if (view == null) {
			if (type == 0) {
				view = inflater.inflate(R.layout.pagehome_device_list_item, null);
				deviceItemHolder = new DeviceItemHolder(view);
				view.setTag(deviceItemHolder);

			} else if (type == 1){
				view = inflater.inflate(R.layout.pagehome_device_list_item2, null);
				extraItemHolder = new ExtraItemHolder(view);
				view.setTag(extraItemHolder);

			}
		} else {
			if (type == 0) {
				deviceItemHolder = (DeviceItemHolder) view.getTag();

			} else if (type == 1){
				extraItemHolder = (ExtraItemHolder) view.getTag();

			}
		}
		// For types 0 and 1 exactly one of the two holders is non-null, so itemHolder reaches the
		// shared fields whichever type this is.
		ItemHolder itemHolder = (deviceItemHolder != null) ? deviceItemHolder : extraItemHolder;

		int deviceItemViewWidth = ScreenUtil.getScreenWidth();
		// 高度为宽度的3/4
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(deviceItemViewWidth,
				(int) (deviceItemViewWidth * 0.75));
		view.setLayoutParams(lp);

		switch (type) {
			case 0:
			    deviceIcon=devices.get(position).getDeviceIcon();

                // For device id "A1" this gives "A1_lastFrame.jpg", used for both the local file
                // check and the remote URL.
                String lastFrameName = devices.get(position).getDeviceId()+"_lastFrame.jpg";
				String deviceIconUrl= FileManager.getPictureUrl()+ "/" + deviceIcon;
                FrescoImageLoader.loadImageUri(itemHolder.deviceIcon,deviceIconUrl);
                // Only logs: intermediate images and load failures are reported, and the final
                // image needs no extra work.
                BaseControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                    }
                    @Override
                    public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                        Logger.verbose(TAG, "Intermediate image received");
                    }
                    @Override
                    public void onFailure(String id, Throwable throwable) {
                        Logger.checkEnabled(TAG, "Error loading " + id);
                        Logger.printThrowable(TAG, throwable);
                    }

                };

				String imageUrl = FileManager.getLastFrameDir() + "/" + lastFrameName;
				Uri uri;

				//　set SimpleDraweeView tag
				if(!new File(imageUrl).exists() && "".equals(devices.get(position).getCaptureLastFrameTime())) {
					itemHolder.lastFrame.setTag(false);
					uri = Uri.parse("res://" +
									"com.o2ob.hp" +
									"/" + R.drawable.video_bg);
				}else{
					itemHolder.lastFrame.setTag(true);
					// Even when the local file exists, the frame loads from the last-frame URL;
					// the local path served only the existence check.
					imageUrl = FileManager.getLastFrameUrl() + "/" + lastFrameName;
					uri = Uri.parse(imageUrl);
				}

				DraweeController controller = Fresco.newDraweeControllerBuilder().setControllerListener(controllerListener).setUri(uri).build();
				itemHolder.lastFrame.setController(controller);

				// 在线/离线状态
				if(devices.get(position).getDeviceState()==1){
					deviceItemHolder.onlineState.setBackgroundResource(R.drawable.bg_online);
					deviceItemHolder.onlineState.setText(R.string.device_online);
				}else{
					deviceItemHolder.onlineState.setBackgroundResource(R.drawable.bg_offline);
					deviceItemHolder.onlineState.setText(R.string.device_offline);
				}

				deviceItemHolder.introduction.setText(devices.get(position).getDeviceIntroduce());
                deviceItemHolder.name.setText(localizeDeviceName(devices.get(position).getDeviceName()));

				// 点击底图进入直播页面
				itemHolder.lastFrame.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openDevice(devices.get(position));
					}
				});

				// 右方向的箭头按钮也有进入直播页面的功能
				itemHolder.jumpButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openDevice(devices.get(position));
					}
				});

				// 点击头像部分进入宠物信息页面
				itemHolder.deviceIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openPetInfo(devices.get(position));
					}
				});
				
				break;
			case 1:
				// The arrow and its text both lead to the same add-device flow.
				extraItemHolder.jumpButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openAddDevice();
					}
				});

                extraItemHolder.jumpText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openAddDevice();
                    }
                });

				break;
			default:
				break;
		}

		return view;
	}

	/**
	 * Starts the main activity with the extra "action" set to "addDevice", using the push-left
	 * transition.
	 */
	private void openAddDevice(){
		Intent intent = new Intent();
		intent.setClass(activity, HappyPetMainActivity.class);
		intent.putExtra("action","addDevice");
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * The room opens before the request is sent. The request carries the device identifier, not
	 * the device id used for the room, and today's date as eight digits in year, month, day order.
	 */
	private void openDevice(Device device){
		//先进入直播页面 获取数据后回传到直播页面
		openRoom(device);
		Map<String,String> paramNames= new HashMap<String,String>();
		paramNames.put("id",String.valueOf(device.getDeviceIdentifer()));
		paramNames.put("date",DateUtils.formatCurrent("yyyyMMdd"));
		VolleyRequest.sendRequest(ServerConfig.getInstance().path+"device?method=loadDeviceInfo", paramNames, new VolleyCallback() {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				Logger.checkEnabled(TAG, " deviceInfo:" + jsonObject.toString());
				broadcastDeviceInfo(jsonObject.toString());
			}

			@Override
			public void onError(VolleyError volleyError) {
				// On failure the room stays open and nothing is broadcast; the user sees only a
				// toast.
				showServerError();
				volleyError.printStackTrace();
			}
		});
	}

	/**
	 * ascending is a static field, so setting it changes the order for every DeviceStateComparator
	 * user, not just this sort. The sort reorders the caller's list in place and does not refresh
	 * the view itself.
	 */
	public void sortDevices() {
		DeviceStateComparator deviceStateComp = new DeviceStateComparator();
        DeviceStateComparator.ascending = true;
		Collections.sort(devices, deviceStateComp);
	}

	private String localizeDeviceName(String deviceName) {
		// Only that one Chinese name is translated, and only outside a Chinese locale; any other
		// name passes through unchanged.
		if(!AppUtil.isChineseLocale()) {
			if("宠物喂食器".equals(deviceName))deviceName="Pet feeder";
		}
		return deviceName;
	}

	/**
	 * 得到设备信息后延时发广播给直播页
	 */
	private void broadcastDeviceInfo(final String deviceInfo){
		//deviceInfo 需发广播给直播页
		Handler m = new Handler(Looper.getMainLooper());
		m.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent("com.galberex.action.update_device_info");
				intent.putExtra("deviceInfo", deviceInfo);

				// The broadcast goes out through the application instance, and any receiver
				// registered for this action gets the reply as a JSON string under "deviceInfo".
				O2obApplication.getInstance().sendBroadcast(intent);
			}
		}, 1000);
	}

	private void showServerError() {
		ToastUtil.showToastInMain(activity.getResources().getString(R.string.message_abnormal_server));
		return;
	}

	private void openRoom(Device device) {
		// 查看直播
		AppConfig.getInstance().setSessionId(device.getDeviceId());// 此处传入的是id
		Intent intent = new Intent();
		intent.putExtra("deviceId", device.getDeviceId());
		intent.setClass(activity, RoomActivity.class);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

        return;
	}

	/**
	 * The pet screen opens only after the load succeeds; on error a log entry is the only result.
	 */
	public void openPetInfo(final Device device) {
		Map<String, String> paramNames = new HashMap<String, String>();
		paramNames.put("deviceIdentifer", device.getDeviceIdentifer().toString());
		VolleyRequest.sendRequest(ServerConfig.getInstance().path + "petinfo?method=load", paramNames, new VolleyCallback(activity, activity.getString(R.string.load_pet_message)) {

			@Override
			public void onSuccess(JSONObject jsonObject) {
				Intent intent  = new Intent(activity, PetInfoActivity.class);
				intent.putExtra("device", device);
				intent.putExtra("petInfo", jsonObject.toString());
				// If PetInfoActivity is already in the task, the activities above it are closed
				// and this intent goes to that instance.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
			}

			@Override
			public void onError(VolleyError volleyError) {
				Logger.printThrowable(TAG, volleyError);
			}
		});
	}

	/**
	 * Serves both row kinds; each subclass fills only the views its layout contains, and the rest
	 * stay null.
	 */
	public class ItemHolder {
		public Button jumpButton;
		public TextView jumpText;
		public SimpleDraweeView deviceIcon;
		public TextView introduction;
		public TextView name;
		public TextView onlineState;

		public SimpleDraweeView lastFrame;
	}

}
