/*
 * Side menu for one device's screen: it loads the device named by the host intent's deviceId,
 * lists its feed plans in a swipe list, and offers plan editing, recommended default plans,
 * reboot, sharing and links to other settings screens. Commands reach the device through
 * OpenFireManager.sendChatMessage with JSON built by CommandHandler.buildCommandJson. Replies come
 * back as broadcasts to statusReceiver, which is registered in onCreateView and unregistered in
 * onDestroy. The public feedPlans list is edited in place by click handlers, the receiver and the
 * recommend handler, each finishing with an adapter refresh. enableControls and disableControls
 * swap the editing listeners according to the device state.
 */
package com.galberex.hp.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.SQLiteManager.model.FeedPlan;
import com.galberex.hp.adapter.FeedPlanListAdapter;
import com.galberex.hp.command.OpenFireManager;
import com.galberex.hp.command.codec.CommandHandler;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.helper.FeedingManager;
import com.galberex.hp.core.helper.SettingsStore;
import com.galberex.hp.db2.DeviceManager;
import com.galberex.hp.db2.FeedPlanManager;
import com.galberex.hp.db2.O2obUserManager;
import com.galberex.hp.activity.DeviceSharingActivity;
import com.galberex.hp.activity.HappyPetMainActivity;
import com.galberex.hp.util.DialogManager;
import com.galberex.hp.util.Logger;
import com.galberex.hp.view.SwipeListView;
import com.galberex.hp.view.dialog.BaseDialog;
import com.galberex.hp.view.dialog.RecommendPlanDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity's intent must carry a deviceId extra; when no stored device matches it for the
 * current user, the activity is finished.
 */
public class VideoPageSlidingMenu extends Fragment {
	// rebootButton
	private View rebootButton;
	private TextView rebootText;
	private TextView recommendButton;
	
	private SwipeListView timeListView;
	private View rootView;
	/**
	 * Public and mutated in place; initViews replaces the constructor's empty list with the stored
	 * plans for the device.
	 */
	public List<FeedPlan> feedPlans;
	private String deviceId;
	/**
	 * Reloaded from DeviceManager on each device status broadcast, so click handlers that test
	 * getDeviceState see the stored value.
	 */
	private Device device;

	public VideoPageSlidingMenu() {
		feedPlans = new ArrayList<FeedPlan>();
	}

	/**
	 * Starts true only when the stored device state is 1, then follows enableControls and
	 * disableControls.
	 */
	private boolean deviceOn;
	private FeedPlanListAdapter adapter;
	/**
	 * Reset to 0 each time the recommend dialog opens and set from its confirm callback before
	 * feedPlanHandler builds the default plans.
	 */
	private int selectedFeedType = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.room_slidingmenu, container, false);

		deviceId = getActivity().getIntent().getStringExtra("deviceId");
		device = DeviceManager.getInstance().findDevice(O2obUserManager.getInstance().getCurrentUser().getUsername(), deviceId);

		// On this early return nothing is initialised and the receiver is never registered.
		if (device == null) {
			getActivity().finish();
			return rootView;
		}

		deviceOn = device.getDeviceState().intValue() == 1;

		// initViews must run first, because enableControls and disableControls use the adapter,
		// list and buttons it looks up.
		initViews();
		bindClickListeners();
		registerStatusReceiver();

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// statusReceiver is never null, so on the early-finish path unregisterReceiver throws for
		// a receiver that was never registered; the catch only logs it.
		try {
			if (statusReceiver != null) {
				getActivity().unregisterReceiver(statusReceiver);
			}
		} catch (Exception e) {
			Logger.printThrowable("VideoPageSlidingMenu", e);
		}
	}

	/**
	 * Set once the sharing screen has been opened, so that further sharing
	 * results are ignored until the fragment is resumed again.
	 */
	private boolean sharingPending = false;

	@Override
	public void onResume() {
		super.onResume();
		// Clears the flag so sharing results that arrive after returning to this screen are
		// handled again.
		sharingPending = false;
	}

	/**
	 * Sends the stored sharing password to the device when one exists, and the reply arrives later
	 * as a check_sharing_pasd broadcast. When the stored password is empty, it dismisses the
	 * loading dialog and opens DeviceSharingActivity to fill one in. It sets sharingPending so
	 * that any result broadcast in the meantime is ignored. Exceptions are only logged.
	 */
	private void startSharing() {
		try {
			String username = O2obUserManager.getInstance().getCurrentUser().getUsername();
			String password = SettingsStore.getSharingPassword(username, device.getDeviceId());

			if (!"".equals(password)) {
				JSONObject data = new JSONObject();
				data.put("sharingPsd", password);

				byte functId = (byte) 40;

				String json = CommandHandler.buildCommandJson(functId, data);

				OpenFireManager.sendChatMessage(device.getDeviceId(), json);
			} else {
				DialogManager.dismissDialog();

				sharingPending = true;

				Intent intent = new Intent();
				intent.putExtra("action", "fillSharingPsd");
				intent.putExtra("device", device);
				intent.setClass(getActivity(), DeviceSharingActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		} catch (Exception e) {
			Logger.printThrowable("VideoPageSlidingMenu", e);
		}
	}

	/**
	 * Drops the listeners that change plans or reboot the device, then asks the list to rebind its
	 * rows; the share, time and sensor rows keep their own state checks.
	 */
	private void disableControls() {
		deviceOn = false;

		recommendButton.setOnClickListener(null);
		rootView.findViewById(R.id.addPlanTime).setOnClickListener(null);
		timeListView.setOnItemClickListener(null);

		rebootButton.setOnClickListener(null);

		adapter.notifyDataSetChanged();
	}

	/**
	 * Each call installs fresh listeners, which replace the previous ones, so calling it
	 * repeatedly does not stack handlers.
	 */
	private void enableControls() {
		deviceOn = true;

		rootView.findViewById(R.id.addPlanTime).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addFeedPlan();
			}
		});

		// 设置推荐投食份额
		recommendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedFeedType = 0;

				RecommendPlanDialog feedDialog = new RecommendPlanDialog(getActivity());
				feedDialog.setMessageText(getString(R.string.dialog_msg_eat_less));
				feedDialog.setTitleText(getString(R.string.feed_plan_Recommendation));
				// The ButtonCallback inner class needs an enclosing BaseDialog, so a throwaway one
				// on the application context is created just to qualify it.
				feedDialog.setConfirmButton(getString(R.string.message_dialog_confirm), new BaseDialog(O2obApplication.getInstance()).new ButtonCallback() {

					@Override
					public void onClickIndex(Dialog dialog, View v, int scroe) {
						dialog.dismiss();
						// The index chosen in the dialog becomes the feed type that
						// feedPlanHandler passes to createDefaultPlans.
						selectedFeedType = scroe;

						// The handler ignores msg.what, so this value only triggers the
						// confirmation and plan replacement on the handler's thread.
						feedPlanHandler.sendEmptyMessage(0x000003A4);
					}
				});
				// Cancel does nothing, so the plans stay unchanged.
				feedDialog.setCancelButton(getString(R.string.no), new BaseDialog(O2obApplication.getInstance()).new ButtonCallback() {

					@Override
					public void onClickIndex(Dialog dialog, View v, int scroe) {

					}
				});

				feedDialog.showFullWidth();
			}
		});

		// Expands the tapped plan's detail view and collapses every other plan; tapping an already
		// expanded plan collapses it.
		timeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int index, long arg3) {
				String planId = feedPlans.get(index).getPlanId();

				// While an unsaved added plan (isNeedAdd) is shown expanded, taps are ignored so
				// that draft stays open.
				for (int i = 0; i < feedPlans.size(); i++) {
					if (feedPlans.get(i).getIsNeedAdd() && feedPlans.get(i).getIsDetail())
						return;
				}
				// Rebuilds the list without isNeedAdd rows. For example, with [A expanded, B],
				// tapping B gives [A collapsed, B expanded], and tapping A gives both collapsed.
				// Every plan sharing the tapped planId is toggled the same way.
				List<FeedPlan> list = new ArrayList<FeedPlan>();
				for (int i = 0; i < feedPlans.size(); i++) {
					// 当前一个细节的item又被点击一次，并且不是最添加按钮
					if (!feedPlans.get(i).getIsNeedAdd() && feedPlans.get(i).getIsDetail() && feedPlans.get(i).getPlanId().equals(planId)) {
						feedPlans.get(i).setIsDetail(false);
						list.add(feedPlans.get(i));

					}
					// 其他item
					else {
						if (!feedPlans.get(i).getIsNeedAdd() && feedPlans.get(i).getPlanId().equals(planId)) {
							feedPlans.get(i).setIsDetail(true);
							list.add(feedPlans.get(i));
						} else if (!feedPlans.get(i).getIsNeedAdd() && !feedPlans.get(i).getPlanId().equals(planId)) {
							feedPlans.get(i).setIsDetail(false);
							list.add(feedPlans.get(i));
						}
					}
				}
				feedPlans.clear();
				feedPlans.addAll(list);
				adapter.refresh();
			}
		});

		// After confirmation, disables the button and darkens its circle. It saves
		// isRebootingDevice so initViews restores that state if the view is rebuilt, and then
		// sends the reboot command with empty data. The update_reboot_device_view broadcast
		// re-enables the button.
		rebootButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Activity activity = getActivity();

				HashMap<String, String> dataMap = new HashMap<String, String>();
				dataMap.put("title", activity.getString(R.string.message_dialog_system_alert));
				dataMap.put("content", activity.getString(R.string.is_restart_device));
				DialogManager.showConfirmDialog(activity, dataMap, true, new TimeoutCallback() {

					@Override
					public void onComplete(boolean success) {
						if (success) {
							rebootButton.setEnabled(false);
							rebootText.setBackground(getResources().getDrawable(R.drawable.bg_navy_blue_circle_degrees));
							device.setIsRebootingDevice(true);
							DeviceManager.getInstance().update(device);

							OpenFireManager.sendChatMessage(device.getDeviceId(), CommandHandler.buildCommandJson((byte) 49, ""));
						}
					}
				});
			}
		});
	}

	/**
	 * Created on the thread that constructs the fragment, so the dialog and list updates run
	 * there.
	 */
	private Handler feedPlanHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			final Map<String, String> dataMap = new HashMap<String, String>();
			dataMap.put("title", getResources().getString(R.string.message_dialog_system_alert));
			dataMap.put("content", getResources().getString(R.string.room_delete_feedplan));

			DialogManager.showConfirmDialog(getActivity(), dataMap, true, new TimeoutCallback() {

				@Override
				public void onComplete(boolean success) {
					// Deleting the stored plans before saveAll leaves exactly the new default set
					// in the database. The same set is then shown and uploaded to the device.
					if (success) {
						feedPlans.clear();
						feedPlans.addAll(FeedPlanManager.createDefaultPlans(device.getDeviceIdentifer().intValue(), selectedFeedType));

						FeedPlanManager.getInstance().deleteByDevice(device.getDeviceId());
						FeedPlanManager.getInstance().saveAll(feedPlans);

						adapter.refresh();

						uploadFeedPlans(feedPlans);
					}
				}
			});
		}
	};

	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.galberex.action.refresh_feedplan_list".equals(intent.getAction())) {
				// A missing extra gives null, which makes refreshFeedPlans reload the list from
				// the database.
				List<FeedPlan> plans = intent.getParcelableArrayListExtra("FEED_PLAN");
				refreshFeedPlans(plans);

			} else if ("com.galberex.action.changed_device_status".equals(intent.getAction())) {
				// A missing status extra reads as 0, which takes the enabling branch.
				int deviceState = intent.getIntExtra("status", 0);

				if (deviceState == 0) {
					enableControls();
				} else {
					disableControls();
				}

				device = DeviceManager.getInstance().findDevice(O2obUserManager.getInstance().getCurrentUser().getUsername(), deviceId);
			} else if ("com.galberex.action.check_sharing_pasd".equals(intent.getAction())) {
				// Results are dropped while sharingPending is set, which lasts until onResume.
				if (!sharingPending) {
					String response = intent.getStringExtra("result");

					handleSharingResult(response);
				}
			} else if ("com.galberex.hp.action.update_reboot_device_view".equals(intent.getAction())) {
				rebootText.setBackgroundResource(R.drawable.selector_blue_circle_degrees);
				rebootButton.setEnabled(true);
			} else if ("com.galberex.hp.action.update_weight_sensor_status".equals(intent.getAction())) {
				// A missing extra defaults to 1, which shows the sensor control row.
				int status = intent.getIntExtra("weightSensorStatus", 1);
				updateWeightSensorView(status);
			}

		}
	};

	private void registerStatusReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.galberex.action.refresh_feedplan_list");
		filter.addAction("com.galberex.action.changed_device_status");
		filter.addAction("com.galberex.action.check_sharing_pasd");
		filter.addAction("com.galberex.action.get_systime_and_zone");
		filter.addAction("com.galberex.hp.action.update_reboot_device_view");

		filter.addAction("com.galberex.hp.action.update_weight_sensor_status");

		// The RECEIVER_NOT_EXPORTED flag, available from API 33, keeps broadcasts from other apps
		// out of this receiver.
		if (Build.VERSION.SDK_INT >= 33) {
			getActivity().registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(statusReceiver, filter);
		}
	}

	private void initViews() {
		ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.slidingmenu_scrollview);

		timeListView = (SwipeListView) rootView.findViewById(R.id.timeListView);
		recommendButton = (TextView) rootView.findViewById(R.id.mtxt_tjfa);

		feedPlans = FeedPlanManager.getInstance().listByDevice(device.getDeviceId());
		// The adapter receives this fragment and the device state as it was at creation.
		adapter = new FeedPlanListAdapter(timeListView, VideoPageSlidingMenu.this, deviceOn);
		timeListView.setAdapter(adapter);
		// The list sits inside a ScrollView, so it is tied to that parent and its scrolling is
		// locked.
		timeListView.parentScrollLocked = true;
		timeListView.setParentScrollView(scrollView);

		// Computed only after setAdapter, since the height comes from the list as filled by the
		// adapter.
		int maxHeight = FeedPlanListAdapter.fitListViewHeight(timeListView);
		timeListView.setMaxHeight(maxHeight);

		rebootText = (TextView) rootView.findViewById(R.id.mtxt_reboot_device);

		rebootButton = rootView.findViewById(R.id.mRel_reboot_device);

		// Restores the disabled reboot look saved by an earlier reboot request that has not yet
		// been cleared.
		if (device.getIsRebootingDevice()) {
			rebootButton.setEnabled(false);
			rebootText.setBackground(getResources().getDrawable(R.drawable.bg_navy_blue_circle_degrees));
		}

		// hide sensor adjust
		rootView.findViewById(R.id.mRel_weight_adjusting_line).setVisibility(View.GONE);
		rootView.findViewById(R.id.mRel_weight_adjusting).setVisibility(View.GONE);
	}

	/**
	 * Merges an incoming plan list while keeping each row's expanded state. An incoming plan
	 * copies isDetail from the current plan with the same planId. Failing that, it copies from the
	 * plan at the same position with equal score, time and status. The last isNeedAdd draft found
	 * is appended. For example, current [P1 expanded, P2, draft] and incoming [P1', P2'] give [P1'
	 * expanded, P2', draft]. When the incoming list is empty, the inner scan never runs, so no
	 * draft is carried over.
	 */
	private void refreshFeedPlans(List<FeedPlan> plans) {
		if (plans != null) {
			FeedPlan lastPlan = null;
			for (int index = 0; index < plans.size(); index++) {
				FeedPlan lp = plans.get(index);

				for (int i = 0; i < feedPlans.size(); i++) {
					FeedPlan pp = feedPlans.get(i);

					if (pp.getIsNeedAdd()) {
						lastPlan = pp;
					} else {
						if (lp.getPlanId().equals(pp.getPlanId())) {
							lp.setIsDetail(pp.getIsDetail());
						} else if (lp.getFeedScore() == pp.getFeedScore() && lp.getFeedTime().equals(pp.getFeedTime()) && lp.getPlanStatus() == pp.getPlanStatus() && index == i) {
							lp.setIsDetail(pp.getIsDetail());
						}
					}

				}
			}

			if (lastPlan != null) {
				// This appends to the list passed in, which the receiver took from the intent
				// extra.
				plans.add(lastPlan);
			}

			feedPlans.clear();
			feedPlans.addAll(plans);
		} else {
			feedPlans.clear();
			feedPlans.addAll(FeedPlanManager.getInstance().listByDevice(device.getDeviceId()));// 获取最新数据
		}

		adapter.refresh();
	}

	/**
	 * Status 1 shows the sensor settings row; any other value hides it.
	 */
	private void updateWeightSensorView(int sensorStatus) {
		if (sensorStatus == 1) {
			// working
			rootView.findViewById(R.id.mRel_weight_sensor_control).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.mRel_weight_sensor_control).setVisibility(View.GONE);
		}
	}

	/**
	 * Static, so the mode set by the share button outlives this instance and is read by
	 * handleSharingResult.
	 */
	public static int sharingMode = -1; // 0: sharing, 1: password change

	/**
	 * Parses a JSON payload with an integer result and picks the sharing screen's action. Result 0
	 * with mode 0 gives "sharing", result 0 with mode 1 gives "psw", and a non-zero result with
	 * mode 0 or 1 gives "fillSharingPsd". With any other mode, such as the initial -1, the screen
	 * opens with no action extra. If parsing fails, the error is logged, no screen opens, and
	 * sharingPending stays set.
	 */
	private void handleSharingResult(String payload) {
		try {
			sharingPending = true;
			DialogManager.dismissDialog();

			JSONObject data = new JSONObject(payload);

			Intent intent = new Intent();

			if ((data.getInt("result") == 0) && (sharingMode == 0)) {
				intent.putExtra("action", "sharing");
			} else if (data.getInt("result") == 0 && sharingMode == 1) {
				intent.putExtra("action", "psw");
			} else if (data.getInt("result") != 0 && (sharingMode == 0 || sharingMode == 1)) {
				intent.putExtra("action", "fillSharingPsd");
			}

			intent.putExtra("device", device);
			intent.setClass(getActivity(), DeviceSharingActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		} catch (JSONException e) {
			Logger.printThrowable("VideoPageSlidingMenu", e);
		}
	}

	/**
	 * Only the plan and reboot listeners depend on deviceOn. The share, time and sensor rows are
	 * always clickable but check the current device state on each tap.
	 */
	private void bindClickListeners() {
		if (deviceOn) {
			enableControls();
		} else {
			disableControls();
		}

		rootView.findViewById(R.id.mtxt_gexing_recording).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("action", "FeedSoundRecord");
				intent.putExtra("device", device);
				intent.putExtra("deviceId", getActivity().getIntent().getStringExtra("deviceId"));
				intent.setClass(getActivity(), HappyPetMainActivity.class);
				startActivityForResult(intent, 5);
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});

		rootView.findViewById(R.id.mtxt_device_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent;
				intent = new Intent();
				intent.putExtra("action", "DeviceDetail");
				intent.putExtra("device", device);
				// The same device object is passed under both keys.
				intent.putExtra("deviceInfo", device);
				intent.setClass(getActivity(), HappyPetMainActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});

		rootView.findViewById(R.id.mtxt_share_device).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (device.getDeviceState().intValue() == 1) {
					// The loading dialog is shown before startSharing, which dismisses it on the
					// path without a stored password.
					DialogManager.showLoading(getActivity());
					sharingMode = 0;

					startSharing();
				}
			}
		});

		rootView.findViewById(R.id.mRel_device_time).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (device.getDeviceState().intValue() == 1) {
					// 跳转到修改设备时间界面
					Intent intent = new Intent();
					intent.putExtra("action", "systemTime");
					intent.putExtra("device", device);
					intent.setClass(getActivity(), HappyPetMainActivity.class);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			}
		});

		rootView.findViewById(R.id.mRel_weight_sensor_control).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (device.getDeviceState().intValue() == 1) {
					// 跳转到传感器设置界面
					Intent it = new Intent();
					it.putExtra("action", "sensorSetting");
					it.putExtra("device", device);
					it.putExtra("deviceId", device.getDeviceId());
					it.setClass(getActivity(), HappyPetMainActivity.class);
					startActivity(it);
					getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			}
		});

		// initViews hides this row, so the listener cannot be reached by a tap while it stays
		// gone.
		rootView.findViewById(R.id.mRel_weight_adjusting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 跳转到重力校准界面
				Intent intentGravity = new Intent();
				intentGravity.putExtra("action", "sensorAdjusting");
				intentGravity.putExtra("device", device);
				intentGravity.putExtra("deviceId", device.getDeviceId());
				intentGravity.setClass(getActivity(), HappyPetMainActivity.class);
				startActivity(intentGravity);
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

			}
		});

	}

	/**
	 * add a feed plan to device
	 */
	private void addFeedPlan() {
		// The limit of 12 counts every row, including an open draft.
		if (feedPlans.size() >= 12) { // 喂食方案已达到上限 12 个，需要删除
			final Map<String, String> dataMap = new HashMap<String, String>();
			dataMap.put("title", getResources().getString(R.string.message_dialog_system_alert));
			dataMap.put("content", getResources().getString(R.string.feed_limit));

			// Informational only; the callback does nothing and no plan is added.
			DialogManager.showConfirmDialog(getActivity(), dataMap, false, new TimeoutCallback() {

				@Override
				public void onComplete(boolean success) {
				}
			});

			return;
		}

		// Returns silently while the device already has a stored pending plan.
		if (FeedPlanManager.getInstance().hasPendingPlan(device.getDeviceId())) {
			return;
		}

		for (int index = 0; index < feedPlans.size(); index++) {
			feedPlans.get(index).setIsDetail(false);
		}

		// A draft at 00:00 with score 1, status 1 and a new id, marked expanded and isNeedAdd, so
		// the item-click guard blocks other taps until it is resolved.
		FeedPlan plan = new FeedPlan();
		plan.setDeviceIdentifer(device.getDeviceIdentifer().intValue());
		plan.setDeviceId(device.getDeviceId());
		plan.setFeedTime("00:00");
		plan.setPlanId(FeedingManager.generateRequestId());
		plan.setPlanStatus(1);
		plan.setFeedScore(1);
		plan.setIsDetail(true);
		plan.setIsNeedAdd(true);

		adapter.addPlan(plan);
	}

	/**
	 * Sends the whole list with function id 24 as {"newPlan": ..., "deviceIdentifer": ...}. If
	 * building the data throws, the error is logged and whatever was already put is still sent.
	 * The parameter shadows the field of the same name.
	 */
	private void uploadFeedPlans(List<FeedPlan> feedPlans) {
		try {
			byte functId = (byte) 24;

			JSONObject data = new JSONObject();

			try {
				data.put("newPlan", FeedPlanManager.toJson(feedPlans));
				data.put("deviceIdentifer", device.getDeviceIdentifer());
			} catch (Exception e) {
				Logger.printThrowable("VideoPageSlidingMenu", e);
			}

			String json = CommandHandler.buildCommandJson(functId, data);

			OpenFireManager.sendChatMessage(device.getDeviceId(), json);
		} catch (Exception e) {
			Logger.printThrowable("VideoPageSlidingMenu", e);
		}
	}
}
