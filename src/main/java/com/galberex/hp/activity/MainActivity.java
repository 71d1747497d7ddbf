/*
 * Shows the signed-in user's devices in a list and hosts a left drawer whose entries open the
 * other screens. The drawer is filled with MenuLeftFragment, and the two header buttons either
 * open it or start HappyPetMainActivity with an "action" extra. The list is rebuilt from
 * DeviceManager on every resume and whenever one of the two device-list broadcasts arrives. A
 * stale flag in AppConfig also starts SyncUserDataService.
 */
package com.galberex.hp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import com.easething.happypet.R;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.adapter.DeviceListAdapter;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.service.SyncUserDataService;
import com.galberex.hp.db2.DeviceManager;
import com.galberex.hp.fragment.MenuLeftFragment;

import java.util.List;

/**
 * The home screen: the account's devices, and the left menu to the other screens.
 */
public class MainActivity extends NetworkBaseActivity {

	private DrawerLayout drawerLayout;
	private ListView deviceListView;
	private DeviceListAdapter adapter;

	@Override
	public void initViews() {
		setContentView(R.layout.activity_main);
		drawerLayout = (DrawerLayout) findViewById(R.id.slidingmenulayout);
		deviceListView = (ListView) findViewById(R.id.device_listview);
		getSupportFragmentManager().beginTransaction().replace(R.id.id_left_menu, new MenuLeftFragment()).commit();
	}

	@Override
	public void bindListeners() {
		findViewById(R.id.main_header_home_img).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				drawerLayout.openDrawer(Gravity.LEFT);
			}
		});
		findViewById(R.id.img_menu_scan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(activity, HappyPetMainActivity.class).putExtra("action", "addFriend"));
			}
		});
	}

	@Override
	public void initData() {
		// The map is keyed by name, so a newer MainActivity replaces an older one, and
		// finishAllActivities can close it later.
		AppConfig.getInstance().registerActivity(activity, "MainActivity");
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.galberex.action.refresh_device_list");
		filter.addAction("com.galberex.action.update_device_list");
		// RECEIVER_NOT_EXPORTED exists from API 33 and limits the receiver to broadcasts from this
		// app; older releases only take the two-argument call.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(deviceListReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(deviceListReceiver, filter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadDevices();
		// Nothing here clears deviceListStale, so every resume starts the service again while the
		// flag stays set.
		if (AppConfig.getInstance().deviceListStale) {
			startService(new Intent(activity, SyncUserDataService.class));
		}
	}

	@Override
	protected void onDestroy() {
		// This pairs with the registration in initData; unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		unregisterReceiver(deviceListReceiver);
		super.onDestroy();
	}

	private void loadDevices() {
		// Each call builds a new adapter rather than refreshing the old one, and sorting is
		// skipped while the adapter shows its placeholder.
		List<Device> devices = DeviceManager.getInstance().listByUser(username);
		adapter = new DeviceListAdapter(devices, activity);
		if (!adapter.showPlaceholder) {
			adapter.sortDevices();
		}
		deviceListView.setAdapter(adapter);
	}

	/**
	 * The left menu's entries (android:onClick in main_sliding_menu).
	 */
	public void onMenuClick(View view) {
		Intent intent = new Intent();
		int id = view.getId();
		if (id == R.id.sliding_menu_account) {
			intent.setClass(activity, AccountManagementActivity.class);
		} else if (id == R.id.sliding_menu_message) {
			intent.setClass(activity, ServiceMessageActivity.class);
		} else if (id == R.id.sliding_menu_equipment_manager) {
			intent.setClass(activity, EquipmentManagementActivity.class);
		} else {
			// Every id not matched above falls through to here; for example, an unlisted entry
			// opens HappyPetMainActivity with action "VersionInfo".
			intent.setClass(activity, HappyPetMainActivity.class);
			if (id == R.id.sliding_menu_album) {
				intent.putExtra("action", "PictureFolder");
			} else if (id == R.id.sliding_menu_help) {
				intent.putExtra("action", "FAQ");
			} else if (id == R.id.sliding_menu_about) {
				intent.putExtra("action", "AboutApp");
			} else {
				intent.putExtra("action", "VersionInfo");
			}
		}
		// The drawer is closed first so it is already shut when the user comes back to this
		// screen.
		drawerLayout.closeDrawers();
		startActivity(intent);
	}

	private BroadcastReceiver deviceListReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Registered without a Handler, onReceive runs on the main thread, so rebuilding the
			// list view here is allowed.
			loadDevices();
		}
	};
}
