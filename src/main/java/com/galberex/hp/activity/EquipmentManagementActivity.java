package com.galberex.hp.activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.adapter.DeviceListAdapter2;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.db2.DeviceManager;

import java.util.List;

/**
 * Device management: the account's devices in swipe rows. Swiping a row reveals its delete panel
 * (DeviceListAdapter2 asks, deletes on the server, removes the roster entry and the local row,
 * then posts 801). The title icon toggles edit mode, which shows a checkbox on every row.
 */
public class EquipmentManagementActivity extends NetworkBaseActivity implements View.OnClickListener {

	private ListView deviceListView;
	private ImageView editButton;
	private DeviceListAdapter2 adapter;
	private List<Device> devices;

	private Handler deleteHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// 801: a device was deleted; the list is reread from the database.
			if (msg.what == 801) {
				loadDevices();
			}
		}
	};

	@Override
	public void initTracking() {
		super.initTracking();
		AppConfig.getInstance().registerActivity(activity, "EquipmentManagementActivity");
	}

	@Override
	public void initViews() {
		setContentView(R.layout.equipmentmanagement_main);
		((TextView) findViewById(R.id.common_title_name)).setText(R.string.sliding_menu_equipment_manager);
		deviceListView = (ListView) findViewById(R.id.mList_equipmentmanagement_main);
		editButton = (ImageView) findViewById(R.id.common_title_button_right);
		// The adapter resets this icon and hides it when the list is empty, so it is set before
		// any row is bound.
		DeviceListAdapter2.emptyView = editButton;
	}

	@Override
	public void bindListeners() {
		findViewById(R.id.common_title_button_left).setOnClickListener(this);
		editButton.setOnClickListener(this);
	}

	@Override
	public void initData() {
		devices = DeviceManager.getInstance().listByUser(username);
		adapter = new DeviceListAdapter2(devices, this, deleteHandler);
		deviceListView.setAdapter(adapter);
		adapter.updateDevices(devices);
	}

	private void loadDevices() {
		devices = DeviceManager.getInstance().listByUser(username);
		adapter.updateDevices(devices);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.common_title_button_left) {
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		} else if (id == R.id.common_title_button_right) {
			if (adapter.editMode) {
				// Leaving edit mode drops the selections; binding restores the delete icon.
				for (Device device : devices) {
					device.setIsSelectedCheckbox(false);
				}
				adapter.editMode = false;
			} else {
				adapter.editMode = true;
				editButton.setImageResource(R.drawable.save_pet_info);
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		// The static view would keep this screen alive after it is closed.
		if (DeviceListAdapter2.emptyView == editButton) {
			DeviceListAdapter2.emptyView = null;
		}
		super.onDestroy();
	}
}
