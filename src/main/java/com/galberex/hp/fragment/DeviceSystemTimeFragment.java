/*
 * Lets the user view and change a device's clock and time zone, exchanging JSON commands with the
 * device through OpenFireManager chat messages. The screen is a two-page ViewFlipper: page 0 holds
 * the automatic-time checkbox, the manual date/time row and the zone row, and page 1 is a
 * pinyin-sorted city list built from the zone map in R.raw.timezone. Each resume sends command 47.
 * Replies reach the handler registered with MainHandler as message 100 or 953, and
 * applyTimeSettings shows their time, zone and status. User changes go out as command 46
 * (automatic mode) or 44 (zone, optionally with a new time), and onDestroyView unregisters the
 * handler.
 */
package com.galberex.hp.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.easething.happypet.R;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.bean.TextSink;
import com.galberex.hp.command.OpenFireManager;
import com.galberex.hp.command.codec.CommandHandler;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.handler.MainHandler;
import com.galberex.hp.db2.FeedPlanManager;
import com.galberex.hp.util.AppUtil;
import com.galberex.hp.util.DateUtils;
import com.galberex.hp.util.DialogManager;
import com.galberex.hp.util.Logger;
import com.galberex.hp.xml.XmlMapParser;
import com.galberex.hp.view.sortlistview.SideBar;
import com.galberex.hp.view.sortlistview.CharacterParser;
import com.galberex.hp.view.sortlistview.PinyinComparator;
import com.galberex.hp.view.sortlistview.PetListAdapter;
import com.galberex.hp.view.sortlistview.PetItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备时间设置
 */
public class DeviceSystemTimeFragment extends BaseFragment implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Host activity captured in onAttach; used as the context for the dialogs, the toast and the
	 * list adapter.
	 */
	private Context context3;
	/**
	 * Read from the host activity's intent extra "device" in onCreate; every command is addressed
	 * to its id.
	 */
	private Device device;
	private ViewFlipper viewFlipper;
	private View rootView;
    /**
     * Device version cached in onCreate: below 7 a not-supported toast is shown, and below 8 a
     * city change needs confirmation.
     */
    private int deviceVersionCode;
	private TextView titleView;
	private ImageView backButton;
	private View timeZoneLayout;
	private CheckBox autoSetCheckBox;
	private View systimeLayout;
	private TextView systimeDisplay;
	private TextView timeZoneDisplay;
	
	/**
	 * Display name of the current zone, either resolved from timezoneMap for the locale or taken
	 * from the clicked list row.
	 */
	private String cityName = "";
	/**
	 * Zone id sent to the device as "city" and used to format times; an id Java does not recognise
	 * makes TimeZone.getTimeZone fall back to GMT.
	 */
	private String timezoneId = "";
    /**
     * Device clock from the last reply, 0 until one arrives; toggling the checkbox reformats the
     * shown time from this value.
     */
    private long timeMillis = 0;
	private ListView cityListView;
	private TextView dialogTextView;
	private PetListAdapter sortAdapter;
	private SideBar sideBar;
	/**
	 * 汉字转换成拼音的类
	 */
	private CharacterParser characterParser;
	/**
	 * Rows of the city list in sorted order; a clicked position indexes straight into this list.
	 */
	private List<PetItem> cityModels = new ArrayList<PetItem>();
	/**
	 * 根据拼音来排列ListView里面的数据类
	 */
	private PinyinComparator pinyinComparator;
	private int selectedPosition;
    private TextSink cityBean;

    /**
     * Values picked in the date and time dialogs; month is stored 1-based (picker month 2 becomes
     * 3), and sendSystemTime reads all five.
     */
    public int year;

    public int month;

    public int day;

    public int hourOfDay;

    public int minuteOfHour;

    /**
     * Handles messages routed through MainHandler: 100 applies a device reply, 953 first re-finds
     * the ViewFlipper and makes it visible and then applies the reply, and 101 resends the current
     * zone.
     */
    Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 100:
				onDeviceResponse((JSONObject) msg.obj);
				break;
			case 953:
				if (rootView != null) {
					attachFlipper(rootView);
				}
				onDeviceResponse((JSONObject) msg.obj);
				break;
			case 101:
				sendCityTimeZone();
				break;
			}
		}

	};
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context3 = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.checkBox_Automatically_set: {
			int status;
			if (isChecked) {
				status = 1;
				((TextView) rootView.findViewById(R.id.textView_systimeDis))
						.setTextColor(getResources().getColor(
								R.color.time_txt_low_color));
				// Not clickable in automatic mode, so the date and time dialogs cannot be opened.
				systimeLayout.setClickable(false);
			} else {
				status = 0;
				((TextView) rootView.findViewById(R.id.textView_systimeDis))
						.setTextColor(getResources().getColor(
								R.color.time_txt_high_color));
				systimeLayout.setClickable(true);
			}

			String dateFormatPattern = "yyyy"
					+ getResources().getString(R.string.year) + "MM"
					+ getResources().getString(R.string.month) + "dd"
					+ getResources().getString(R.string.day) + " HH:mm";

			String newTimeText = DateUtils.formatInZone(timeMillis, TimeZone.getTimeZone(timezoneId),
					dateFormatPattern);

			((TextView) rootView.findViewById(R.id.textView_systimeDis))
					.setText(newTimeText);

			JSONObject json = new JSONObject();
			try {
				json.put("status", status);
			} catch (JSONException e) {
				Logger.printThrowable("DeviceSystemTimeSet", e);
			}
			OpenFireManager.sendChatMessage(device.getDeviceId(),
					CommandHandler.buildCommandJson((byte) 46, json));

		}
			break;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_button_left: {
			goBack();
		}
			break;
		case R.id.relativeLayout_timeZone: {
			showTimeZonePage();
		}
			break;
		case R.id.relativeLayout_systime: {
			// The pickers start from the phone's current time, not the device's; the date dialog's
			// callback opens the time dialog, and sendSystemTime runs only after both are
			// confirmed.
			final Calendar  calendar = Calendar.getInstance();
			final DateSetDialog datepickerdialog =  new DateSetDialog(context3, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker datePicker, int year,	int month, int dayOfMonth) {
					DeviceSystemTimeFragment.this.year = year;
					// DatePicker months are 0-based; adding 1 makes sendSystemTime show and send
					// 1-based months.
					DeviceSystemTimeFragment.this.month = month+1;
					DeviceSystemTimeFragment.this.day = dayOfMonth;
					
					final TimeSetDialog dialog = new TimeSetDialog( context3, new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int user_hour, int user_minute) {
							DeviceSystemTimeFragment.this.hourOfDay = user_hour;
							DeviceSystemTimeFragment.this.minuteOfHour = user_minute;
							sendSystemTime();
						}
					},calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
					
					dialog.show();
				}
			}, calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE));
			datepickerdialog.show();
		}
			break;
		}

	}

	/**
	 * Locale group the list was last built for; -1 makes the first call always build.
	 */
	int lastRegionState = -1;
	/**
	 * Rebuilds the city list only when the locale group changes: 0 for simplified Chinese, 1 for
	 * traditional, 3 for Portuguese, and 2 for English or any other locale. Each zone's name comes
	 * from its entry under the key in R.string.city_map_key. cityIdByName maps each name back to
	 * its zone id and is never cleared, so names from earlier locales stay mapped, and a name
	 * shared by two zones keeps whichever comes later in map iteration.
	 */
	public void refreshCityList() {
		int regionState = 2;
		if (AppUtil.isChinaLocale()) {
			regionState = 0;
		} else if (AppUtil.isTraditionalChineseLocale()) {
			regionState = 1;
		} else if (AppUtil.isEnglishLocale()) {
			regionState = 2;
		} else if (AppUtil.isPortugueseLocale()) {
			regionState = 3;
		}
		if (lastRegionState != regionState) {
			lastRegionState = regionState;
		} else {
			return;
		}
		
		List<String> timeZone = new ArrayList<String>();
		for (String s1 : timezoneMap.keySet()) {
			timeZone.add(s1);
		}

		String cityList[] = new String[timeZone.size()];

		int p = 0;

		String key = getString(R.string.city_map_key);
		for (String s1 : timeZone) {
			String filterName = timezoneMap.get(s1).get(key);
			cityIdByName.put(filterName, s1);
			cityList[p++] = filterName;
		}

		populateCityList(cityList);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host intent must carry a Device under "device"; its version code is read once here.
		device = (Device) getActivity().getIntent().getSerializableExtra(
				"device");
        deviceVersionCode=device.getDeviceVersionCode();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Makes this fragment's handler the one MainHandler delivers to; onDestroyView undoes
		// this.
		MainHandler.getInstance().setHandler(handler);
		
		rootView = inflater.inflate(R.layout.activity_device_systime, container,
				false);
        cityBean = new TextSink();
        // Order matters: bindListeners needs the views from initViews, and initData creates the
        // adapter that the sidebar listener uses later.
        initViews();
        bindListeners();
        initData();

        // Below version 7 the screen only warns with a toast and stays fully usable.
        if(deviceVersionCode<7){
            Toast.makeText(context3,getResources().getString(R.string.deviceNotSuppoted),Toast.LENGTH_LONG).show();
        }
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Picks up a locale change made while paused and returns at once if the locale group is
		// unchanged; command 47 with an empty body is sent on every resume.
		refreshCityList();
		OpenFireManager.sendChatMessage(device.getDeviceId(),
				CommandHandler.buildCommandJson((byte) 47, ""));

	}

	

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// Drops pending messages so none run against destroyed views; MainHandler is cleared only
		// if it still points at this handler, so a handler registered by a newer screen is kept.
		handler.removeCallbacksAndMessages(null);
		if (MainHandler.getInstance().getHandler() == handler) {
			MainHandler.getInstance().clearHandler();
		}
		super.onDestroyView();
	}
	
	/**
	 * From the city list (page 1) this slides back to page 0; from page 0 it finishes the host
	 * activity with the slide-right transition.
	 */
	public void goBack(){
		if (viewFlipper.getDisplayedChild() == 1) {
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_in));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_out));
			viewFlipper.setDisplayedChild(0);
		} else {
	       getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	       getActivity().finish();
		}
	}

	/**
	 * timezoneMap must be loaded before refreshCityList reads it, and populateCityList needs
	 * characterParser and pinyinComparator.
	 */
	public void initData() {
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();
		timezoneMap = loadTimezoneMap(getResources());
		refreshCityList();

	}

	
	
	public void initViews(){
		viewFlipper = (ViewFlipper) rootView
				.findViewById(R.id.viewFlipper_devicetime_Set);
		titleView = (TextView) rootView.findViewById(R.id.common_title_name);
		titleView.setText(R.string.device_systime_set);
		backButton = (ImageView) rootView
				.findViewById(R.id.common_title_button_left);
		timeZoneLayout = rootView.findViewById(R.id.relativeLayout_timeZone);
		autoSetCheckBox = (CheckBox) rootView
				.findViewById(R.id.checkBox_Automatically_set);
		systimeLayout = rootView.findViewById(R.id.relativeLayout_systime);
		
		systimeDisplay = (TextView) rootView
				.findViewById(R.id.textView_systimeDis);
		
		timeZoneDisplay = (TextView) rootView
				.findViewById(R.id.textView_timezongDis);
		
		cityListView = (ListView)rootView
				.findViewById(R.id.listview_timezong);
		sideBar = (SideBar) rootView.findViewById(R.id.sidrbar);
		sideBar = (SideBar) rootView.findViewById(R.id.sidrbar);
		dialogTextView = (TextView) rootView.findViewById(R.id.dialog);
		sideBar.setTextView(dialogTextView);
	}
	
	/**
	 * Slides in page 1, the city list, from the right.
	 */
	public void showTimeZonePage(){
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_left_in));
		viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_left_out));
		viewFlipper.setDisplayedChild(1);
	}
	
	/**
	 * Sends command 44 with only the "city" zone id, and shows cityName at once without waiting
	 * for a reply.
	 */
	public void sendCityTimeZone(){
		try{
			JSONObject cityJsonObject = new JSONObject();
			cityJsonObject.put("city", timezoneId);
			timeZoneDisplay.setText(cityName);
			OpenFireManager.sendChatMessage(device.getDeviceId(),
					CommandHandler.buildCommandJson((byte) 44, cityJsonObject));
		}catch(JSONException e){
			Logger.printThrowable("DeviceSystemTimeSet", e);
		}
	}
	/**
	 * Shows the picked time with two-digit fields and the localized year, month and day suffixes.
	 * It then sends command 44 with "newtime" as unpadded dash-separated
	 * year-month-day-hour-minute plus the current zone id. For month 3, day 7, hour 9 and minute 5
	 * the display shows 03, 07 and 09:05, while newtime ends in 3-7-9-5.
	 */
	public void sendSystemTime(){
		StringBuffer timeBuffer = new StringBuffer();
		timeBuffer.append(year+getResources().getString(R.string.year));
		if(month<10){
			timeBuffer.append("0"+month+getResources().getString(R.string.month));
		}else{
			timeBuffer.append(month+getResources().getString(R.string.month));
		}
		
		if(day<10){
			timeBuffer.append("0"+day+getResources().getString(R.string.day)+" ");
		}else{
			timeBuffer.append(day+getResources().getString(R.string.day)+" ");
		}
		
		if(hourOfDay<10){
			timeBuffer.append("0"+hourOfDay+":");
		}else{
			timeBuffer.append(hourOfDay+":");
		}
		
		if(minuteOfHour<10){
			timeBuffer.append("0"+minuteOfHour);
		}else{
			timeBuffer.append(minuteOfHour);
		}
		systimeDisplay.setText(timeBuffer.toString());
		String currentTime = year + "-" + month + "-" + day + "-"
				+ hourOfDay + "-" + minuteOfHour;
		
		JSONObject cityJsonObject = new JSONObject();
		try {
			cityJsonObject.put("newtime", currentTime);
			cityJsonObject.put("city", timezoneId);
			Logger.checkEnabled("DeviceSystemTimeSet", "发送修改设备时间"+ cityJsonObject);
			OpenFireManager.sendChatMessage(device.getDeviceId(),
					CommandHandler.buildCommandJson((byte) 44, cityJsonObject));
		} catch (JSONException e) {
			Logger.printThrowable("DeviceSystemTimeSet", e);
		}
	}
	
	public void bindListeners(){
		autoSetCheckBox.setOnCheckedChangeListener(this);
		backButton.setOnClickListener(this);
		timeZoneLayout.setOnClickListener(this);
		systimeLayout.setOnClickListener(this);
		timeZoneLayout.setOnClickListener(this);
		
		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = sortAdapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					cityListView.setSelection(position);
				}

			}
		});
		
		cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 只保留当前点击项为选中状态
				if (!cityModels.get(position).isSelected()) {
					cityModels.get(position).setSelected(true);
				}
				for (int i = 0; i < cityModels.size(); i++) {
					if (position != i) {
						cityModels.get(i).setSelected(false);
					}
				}
				sortAdapter.notifyDataSetChanged();
				selectedPosition = position;
				// Kept so that cancelling the confirmation can restore the previous zone.
				final String previousName = cityName;
				final String previousId = timezoneId;
				cityName =  cityModels.get(position).getName();
				// Looked up by display name, so the name must be one that refreshCityList mapped.
				timezoneId = cityIdByName.get(cityName);
                try {
                    // Below version 8 a city change goes through a confirm dialog. Confirming
                    // deletes the device's feed plans locally, broadcasts a plan-list refresh,
                    // sends command 24 with an empty plan array and then the new city. Cancelling
                    // keeps the previous city.
                    if(deviceVersionCode<8){
                        Map<String,String> dialogManager=new HashMap<>();
                        dialogManager.put("title",getResources().getString(R.string.message_dialog_system_alert));
                        dialogManager.put("content",getResources().getString(R.string.message_dialog_deletePlan_CheckUpdateCity));
                        DialogManager.showConfirmDialog(getActivity(),dialogManager,true,new TimeoutCallback() {
                            @Override
                            public void onComplete(boolean result) {
                                if (result) {
                                    FeedPlanManager.getInstance().deleteByDevice(device.getDeviceId());
                                    getActivity().sendBroadcast(new Intent("com.galberex.action.refresh_feedplan_list"));
                                    try {
                                        JSONObject jsonObject = new JSONObject();
                                        try {
                                            jsonObject.put("newPlan", new JSONArray());
                                            jsonObject.put("deviceIdentifer", device.getDeviceIdentifer());
                                        } catch (Exception e) {
                                            Logger.printThrowable("DeviceSystemTimeSet", e);
                                        }
                                        OpenFireManager.sendChatMessage(device.getDeviceId(), CommandHandler.buildCommandJson((byte) 24, jsonObject));
                                    } catch (Exception e) {
                                        Logger.printThrowable("DeviceSystemTimeSet", e);
                                    }
                                    sendCityTimeZone();
                                }else{
                                    cityName = previousName;
                                    timezoneId = previousId;
                                    timeZoneDisplay.setText(cityName);
                                }
                            }
                        });
                    }else{
                        sendCityTimeZone();
                    }
                }catch (Exception e){
                    Logger.printThrowable("DeviceSystemTimeSet", e);
                }
			}
		});
	}

	@Override
	public boolean handleBackPressed() {
		goBack();
		return true;
	}
	

	/**
	 * Reads "time", "city" and "status" (1 means automatic); if any key is missing, JSONException
	 * is logged and nothing on screen changes.
	 */
	public void onDeviceResponse(JSONObject json){
		try {
			Long result = json.getLong("time");
			String cityId = json.getString("city");
			int status=json.getInt("status");
			applyTimeSettings(status,result,cityId);
		} catch (JSONException e) {
			Logger.printThrowable("DeviceSystemTimeSet", e);
		}
	}
    /**
     * Re-finds the ViewFlipper in the given root view and forces it visible.
     */
    public void attachFlipper(View rootView){
       viewFlipper = (ViewFlipper) rootView
                .findViewById(R.id.viewFlipper_devicetime_Set);
        viewFlipper.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the reported time and zone, then sets the checkbox with its listener detached so the
     * update is not sent back to the device as command 46. In automatic mode (status 1) the manual
     * row is greyed and disabled. It ends by resolving the zone's display name and showing the
     * time formatted in that zone.
     */
    private void applyTimeSettings(int status,Long result, String cityId) {
        timeMillis =result;
        timezoneId = cityId;

        autoSetCheckBox.setOnCheckedChangeListener(null);
        if(status==1){
            autoSetCheckBox.setChecked(true);
            ((TextView) rootView.findViewById(R.id.textView_systimeDis))
                    .setTextColor(getResources().getColor(
                            R.color.time_txt_low_color));
            systimeLayout.setClickable(false);
        }else{
            autoSetCheckBox.setChecked(false);
            ((TextView) rootView.findViewById(R.id.textView_systimeDis))
                    .setTextColor(getResources().getColor(
                            R.color.time_txt_high_color));
            systimeLayout.setClickable(true);
        }
        autoSetCheckBox.setOnCheckedChangeListener(this);

        // A zone id missing from R.raw.timezone is shown as the id itself.
        // Any locale other than simplified or traditional Chinese shows the English name.
        if (!timezoneMap.containsKey(timezoneId)) {
            cityName = timezoneId;
        } else if (AppUtil.isChinaLocale()) {
            cityName = timezoneMap.get(timezoneId).get("city_cn");

        } else if (AppUtil.isTraditionalChineseLocale()) {
            cityName = timezoneMap.get(timezoneId).get("city_tw");
        } else if (AppUtil.isEnglishLocale()) {
            cityName = timezoneMap.get(timezoneId).get("city_en");
        } else {
            cityName = timezoneMap.get(timezoneId).get("city_en");
        }
        cityBean.accept(cityName);
        timeZoneDisplay.setText( cityName);
        String dateFormatPattern = "yyyy"
                + getResources().getString(R.string.year) + "MM"
                + getResources().getString(R.string.month) + "dd"
                + getResources().getString(R.string.day) + " HH:mm";
        String newTimeText = DateUtils.formatInZone(timeMillis, TimeZone.getTimeZone(timezoneId),
                dateFormatPattern);
        ((TextView) rootView.findViewById(R.id.textView_systimeDis))
                .setText(newTimeText);
    }


    /**
     * Clears and refills cityModels; only the first call creates the adapter, and later calls just
     * notify it. Each row's sort letter is the uppercased first character of its pinyin, or "#"
     * when that is not A-Z, so every name must give a non-empty pinyin string.
     */
    private void populateCityList(String[] cityList) {
            cityModels.clear();
            for (int i = 0; i < cityList.length; i++) {
                PetItem model = new PetItem();
                model.setName(cityList[i]);
                // 汉字转换成拼音
                String pinyin = characterParser.getSelling(cityList[i]);
                String sortString = pinyin.substring(0, 1).toUpperCase();
                // 正则表达式，判断首字母是否是英文字母
                if (sortString.matches("[A-Z]")) {
                    model.setSortLetter(sortString.toUpperCase());
                } else {
                    model.setSortLetter("#");
                }
                cityModels.add(model);
            }

            // 根据a-z进行排序
            Collections.sort(cityModels, pinyinComparator);
            if (sortAdapter == null) {
                sortAdapter = new PetListAdapter(context3,
                        cityModels);
                cityListView.setAdapter(sortAdapter);
            } else {
                sortAdapter.notifyDataSetChanged();
            }

    }

    /**
     * Zone id to per-language names, with keys such as "city_cn", "city_tw" and "city_en" read in
     * applyTimeSettings.
     */
    HashMap<String, HashMap<String, String>> timezoneMap = new HashMap<String, HashMap<String, String>>();

    /**
     * Display name to zone id, filled by refreshCityList and read when a city is clicked.
     */
    HashMap<String, String> cityIdByName = new HashMap<>();

    /**
     * Parses R.raw.timezone with XmlMapParser using the tag name "TimeZone" and logs the result;
     * it is static and needs only Resources.
     */
    public static HashMap<String, HashMap<String, String>> loadTimezoneMap(Resources resource) {
        HashMap<String, HashMap<String, String>> timezoneMap = XmlMapParser.parse(
                resource.openRawResource(R.raw.timezone), "TimeZone");
        Logger.checkEnabled("DeviceSystemTimeSet", timezoneMap.toString());
        return timezoneMap;
    }

    /**
     * Date dialog whose onStop is overridden with an empty body, so DatePickerDialog's own onStop
     * does not run.
     */
    public class DateSetDialog extends DatePickerDialog {
        public DateSetDialog(Context context,
                             DatePickerDialog.OnDateSetListener callBack, int year,
                             int monthOfYear, int dayOfMonth) {
            super(context, callBack, year, monthOfYear, dayOfMonth);
        }
        @Override
        protected void onStop() {
        }

    }

   /**
    * Time dialog whose overrides only call super, except onStop, whose empty body keeps
    * TimePickerDialog's own onStop from running.
    */
   public class TimeSetDialog extends   TimePickerDialog {

       public TimeSetDialog(Context context, OnTimeSetListener callBack,
                            int hourOfDay, int minute, boolean is24HourView) {
           super(context, callBack, hourOfDay, minute, is24HourView);
       }

       @Override
       protected void onCreate(Bundle savedInstanceState) {
           super.onCreate(savedInstanceState);
       }

       @Override
       public void cancel() {
           super.cancel();

       }

       @Override
       protected void onStart() {
           super.onStart();
       }

       @Override
       public void dismiss() {
           super.dismiss();
       }

       @Override
       protected void onStop() {
       }

   }

}
