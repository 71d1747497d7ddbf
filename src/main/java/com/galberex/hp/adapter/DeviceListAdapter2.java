/*
 * Adapts a list of devices to swipeable rows for the device management screen and deletes a device
 * on the server when a row's delete action is confirmed. SwipeAdapterBase calls createView once
 * per new row view and bindView each time a view is shown for a position. bindView installs a
 * DeleteClickListener with the bound position, which after confirmation calls deleteDevice. A
 * successful delete updates the local store and the list, then notifies the Handler passed to the
 * constructor.
 */
package com.galberex.hp.adapter;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.easething.happypet.R;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.activity.EquipmentManagementActivity;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.ServerConfig;
import com.galberex.hp.core.helper.FileManager;
import com.galberex.hp.core.image.FrescoImageLoader;
import com.galberex.hp.core.net.VolleyCallback;
import com.galberex.hp.core.net.VolleyRequest;
import com.galberex.hp.db2.DeviceManager;
import com.galberex.hp.db2.O2obUserManager;
import com.galberex.hp.util.AppUtil;
import com.galberex.hp.util.Logger;
import com.galberex.hp.view.SwipeLayout;
import com.galberex.hp.view.listview.swipe.adapter.SwipeAdapterBase;
import com.galberex.hp.command.OpenFireManager;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DeviceListAdapter2 extends SwipeAdapterBase {

    private List<Device> devices;
    private List<String> builtInIcons;
    /**
     * When true, bindView shows each row's checkbox. When false, it hides the checkbox and clears
     * every bound device's selection. A successful delete sets it back to false.
     */
    public  boolean      editMode    = false;
    private LayoutInflater inflater  = null;
    /**
     * Static, so one view is shared by every instance. Non-edit-mode binds set its image and
     * updateDevices hides it when the list is empty.
     */
    public static ImageView emptyView;
    Activity  activity;  //定义上下文（全局变量）

    /**
     * Receives message 801 after a device has been removed from the server, the local store and
     * the list.
     */
    private Handler  handler;

    public DeviceListAdapter2(List<Device> devices, EquipmentManagementActivity activity, Handler handler) {
        builtInIcons = AppUtil.getDefaultDeviceIcons();
        this.devices = devices;
        this.activity=activity;
        this.inflater = LayoutInflater.from(activity);
        this.handler = handler;
    }

    @Override
    public int getCount() {
        return this.devices.size();
    }

    @Override
    public Object getItem(int position) {
        return this.devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so after a delete the same id can name a different device.
        return position;
    }

    /**
     * Looks up a drawable by its resource name at runtime. getIdentifier gives 0 when no drawable
     * has that name.
     */
    private int getDrawableId(String resName) {
        ApplicationInfo applicationInfo = activity.getApplicationInfo();
        return activity.getResources().getIdentifier(resName, "drawable", applicationInfo.packageName);
    }

    @Override
    public int getSwipeLayoutId(int position) {
        return R.id.swipe;
    }

    @Override
    public View createView(int position, ViewGroup parent) {
        View v = inflater.inflate(R.layout.equipmentmanagement_main_list_element, null);
        ViewHolder holder = new ViewHolder(v);
        v.setTag(holder);
        return v;
    }

    /**
     * Called for both new and recycled views, so every view property must be reset here from the
     * device at this position.
     */
    @Override
    public void bindView(final int position, View convertView) {
        ViewHolder     holder;     //定义显示条目格式
        holder = (ViewHolder) convertView.getTag();

        // Is Edit Mode ?
        if (this.editMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
            emptyView.setImageResource(R.drawable.selector_delete_device);
            // The listener is removed before unchecking. Otherwise a recycled view's old listener
            // would clear the selection of the device it was last bound to.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(false);
            this.devices.get(position).setIsSelectedCheckbox(false);
        }

        holder.nameView.setText(formatDeviceName(this.devices.get(position).getDeviceName()));
        String icon = this.devices.get(position).getDeviceIcon();

        // A new listener per bind keeps the position current for this view. A recycled view would
        // otherwise delete its previous row.
        holder.rightPanel.setOnClickListener(new DeleteClickListener(this, holder, position));
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The guard skips positions that are no longer in the list after it has shrunk.
                if (devices.size() > position) {
                    devices.get(position).setIsSelectedCheckbox(isChecked);
                }
            }
        });

		/* update check box status */
        if (this.devices.get(position).getIsSelectedCheckbox()) {
            // The new listener is already installed, so this writes the same value back to the
            // model.
            holder.checkBox.setChecked(true);

        } else {
            holder.checkBox.setChecked(false);
        }

        // Built-in icon names load a local drawable. Any other name is treated as a server file,
        // for example "a.png" becomes the picture URL followed by "/a.png".
        if (builtInIcons.contains(icon)) {
            holder.iconView.setBackgroundResource(getDrawableId(this.devices.get(position).getDeviceIcon())); //装载图片
        } else {
            // Load the icon from the server
            FrescoImageLoader.loadImageUri(holder.iconView,FileManager.getPictureUrl() +"/"+ icon);
        }
    }

    /**
     * Created once per row view in createView and kept as its tag, so bindView avoids repeated
     * view lookups.
     */
    static class ViewHolder {
        CheckBox checkBox = null;
        TextView nameView = null;
        SimpleDraweeView iconView = null;
        RelativeLayout rightPanel;
        SwipeLayout swipeLayout;
        ViewHolder(View v) {
            checkBox = (CheckBox) v.findViewById(R.id.checkBox);
            nameView  = (TextView) v.findViewById(R.id.mEquipment_Name);
            iconView  = (SimpleDraweeView) v.findViewById(R.id.mEquipment_Icon);
            RelativeLayout itemPanel = (RelativeLayout) v.findViewById(R.id.equi_list_item_left);
            rightPanel = (RelativeLayout) v.findViewById(R.id.equi_list_item_right);
            swipeLayout = (SwipeLayout) v.findViewById(R.id.swipe);
        }
    }

    /**
     * Only this one default Chinese name is translated, and only outside a Chinese locale. Every
     * other name is returned unchanged.
     */
    private String formatDeviceName(String deviceName) {
        if(!AppUtil.isChineseLocale()){
            if("宠物喂食器".equals(deviceName)){
                return "Pet feeder";
            }
        }
        return deviceName;
    }

    /**
     * Sends the device id and current username to the delete endpoint. All changes to state happen
     * later in the reply callback.
     */
    void deleteDevice(final SwipeLayout swipeLayout, final int position) {
        // The row's device is taken now: the list may change before the reply arrives.
        final Device device = this.devices.get(position);
        Map<String, String> params = new HashMap<String, String>();
        params.put("deviceUser", device.getDeviceId());
        params.put("username", O2obUserManager.getInstance().getCurrentUser().getUsername());
        VolleyRequest.sendRequest(
                ServerConfig.getInstance().URL_DEVICE_DELETE, params, new VolleyCallback(activity, activity.getString(R.string.equipment_manager_delete_device)) {
                    @Override
                    public void onSuccess(JSONObject jObject) {
                        Logger.checkEnabled("DeviceSimpleListAdapter", jObject.toString());
                        // optInt returns 0 when statusCode is absent, so such a reply takes this
                        // branch as well.
                        if(jObject.optInt("statusCode") == 0) {
                            // DeleteConfirmCallback sets the flag before the request and both
                            // outcomes clear it. Nothing reads it: it only marks the request.
                            AppConfig.getInstance().heartbeatEnabled = false;
                            // The local store and list are changed only when removeFriend returns
                            // true. Edit mode is left and the row closed either way.
                            if(OpenFireManager.removeFriend(device.getDeviceId())) {
                                AppConfig.getInstance().deviceListStale = true;

                                DeviceManager.getInstance().deleteByUserAndId(
                                        O2obUserManager.getInstance().getCurrentUser().getUsername(),
                                        device.getDeviceId());

                                // Removes the captured object rather than the index, so rows added
                                // or moved during the request do not shift the target.
                                devices.remove(device);
                                handler.sendEmptyMessage(801);
                            }
                            editMode = false;
                            swipeLayout.close();
                            // Rebinding gives every remaining row a listener with its new
                            // position.
                            notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        Logger.printThrowable("DeviceSimpleListAdapter", error);
                        // On failure the list, edit mode and open swipe row are left unchanged.
                        AppConfig.getInstance().heartbeatEnabled = false;
                    }
                });
    }

    // 更新设备列表
    public void updateDevices(List<Device> devs) {
        // The adapter takes the caller's list itself, so later changes the caller makes to it show
        // up here after the next notify.
        this.devices = devs;
        if (this.devices.size() == 0)
            emptyView.setVisibility(View.GONE);

        super.notifyDataSetChanged();
    }
}
