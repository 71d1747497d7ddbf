/*
 * Feeds a version-check ListView in which positions 0 and 2 are section titles, position 1 is the
 * phone app row, and every later position is a device firmware row. getView picks one of two
 * recycled layouts through getItemViewType. It binds the app row through bindDeviceItem and
 * firmware rows inline, each by testing the Device state flags in a fixed priority order. The
 * caller's selection map is shared: each bind copies whether a device id is in it onto that
 * Device's checkbox flag. Name margin and description placement go through setNameLeftMargin and
 * setDescriptionAlignment.
 */
package com.galberex.hp.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.core.helper.FileManager;
import com.galberex.hp.util.AppUtil;
import com.galberex.hp.util.ScreenUtil;

import java.util.List;
import java.util.Map;

/**
 * 设备版本检查列表ListAdapter
 */
public class DeviceVersionAdapter extends BaseAdapter {

    private Context context = null;

    private List<Device> devices = null;

    private LayoutInflater inflater = null;

    /**
     * Version code recorded by the caller, compared in bindDeviceItem with the code AppUtil
     * reports now to tell whether a newer APK was downloaded but not yet installed.
     */
    private int installedAppVersion = 1;

    /**
     * Version name passed to FileManager.isApkDownloaded when checking for a downloaded APK.
     */
    private String minAppVersion = "1.0.0";

    /**
     * Keyed by device id; any non-null value marks that device as selected, and every bind
     * re-reads it so the checkbox follows the map rather than the recycled view.
     */
    private Map<String, String> selectedDevices = null;

    public DeviceVersionAdapter(Context context, List<Device> devices, Map<String, String> selectedDevices, final int installedAppVersion, final String minApkVersion) {
        this.inflater = LayoutInflater.from(context);
        this.devices = devices;
        this.context = context;
        this.installedAppVersion = installedAppVersion;
        this.minAppVersion = minApkVersion;
        this.selectedDevices = selectedDevices;
        System.currentTimeMillis();
    }

    /**
     * Takes the margin in dp and converts it to pixels. Rows that show the checkbox use 10, and
     * rows that hide it use 45, so the name keeps the same left edge either way.
     */
    private void setNameLeftMargin(DeviceVersionHolder holder, int margin_hpx) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.nameView.getLayoutParams();
        params.leftMargin = ScreenUtil.dpToPx(margin_hpx);
        holder.nameView.setLayoutParams(params);
    }

    /**
     * Replaces the backing list without notifying the ListView, so the caller refreshes it.
     */
    public void setDevices(List<Device> devices) {
        this.devices = devices;
    }

    @Override
    public int getCount() {
        // Title rows count too, so the list needs an element at positions 0 and 2 even though only
        // their fixed strings are shown.
        return devices.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * With this and getViewTypeCount returning 2, a recycled convertView always has the same
     * layout, and so the same holder type in its tag, as the row being bound.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0 || position == 2) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public Object getItem(int position) {
        // Returns the Device element even for the title positions 0 and 2.
        return devices.get(position);
    }

    @SuppressLint({"NewApi", "ResourceAsColor", "InflateParams"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TypeTitleHolder typeHolder = null;

        DeviceVersionHolder deviceHolder = null;

        /*
         * 初始化或使用已有view
         */
        int itemViewType = getItemViewType(position);

        // A new view gets its holder stored as the tag, so later recycling skips the findViewById
        // lookups.
        if (convertView == null) {
            if (itemViewType == 0) {
                convertView = inflater.inflate(R.layout.layout_device_version_item_1, null);
                typeHolder = new TypeTitleHolder(convertView);
                convertView.setTag(typeHolder);
            } else if (itemViewType == 1) {
                convertView = inflater.inflate(R.layout.layout_device_version_item_2, null);
                deviceHolder = new DeviceVersionHolder(convertView);
                convertView.setTag(deviceHolder);
            }

        } else {

            // The cast matches the stored holder only because views are recycled per view type.
            if (itemViewType == 0) {
                typeHolder = (TypeTitleHolder) convertView.getTag();
            } else if (itemViewType == 1) {
                deviceHolder = (DeviceVersionHolder) convertView.getTag();
            }
        }

        /*
         * 填充value
         */

        // 第一项：手机app标题
        if (position == 0) {
            // Title rows take only a fixed string, which is why a TypeTitleHolder needs just one
            // TextView.
            typeHolder.titleView.setText(context.getString(R.string.version_info_title_phone));
        } else if (position == 2) {
            // 固件标题项
            typeHolder.titleView.setText(context.getString(R.string.version_info_title_firmware));
        }// 手机app版本项
        else if (position == 1) {
            // Position 1 is always the phone app, so bindDeviceItem reads devices.get(1) directly.
            bindDeviceItem(deviceHolder);
        } else {
            // 按照优先级判读状态
            deviceHolder.infoLayout.setBackground(context.getResources().getDrawable(R.drawable.bg_white));

            // 设置设备名字
            deviceHolder.nameView.setText(devices.get(position).getDeviceName());
            // The checked state is written both to the CheckBox and back to the Device, so code
            // reading the Device flag sees the same selection.
            if (selectedDevices.get(devices.get(position).getDeviceId()) != null) {
                devices.get(position).setIsSelectedCheckbox(true);
                deviceHolder.checkBox.setChecked(true);
            } else {
                devices.get(position).setIsSelectedCheckbox(false);
                deviceHolder.checkBox.setChecked(false);
            }
            // 设备版本项， 若请求的item项在状态列表里，则根据标志区分item状态
            if (!devices.get(position).getIsObtainedDeviceInfo()) {

                // A recycled row may come from any earlier state, so each branch below sets every
                // visibility and alignment it depends on instead of relying on layout defaults.
                deviceHolder.checkBox.setVisibility(View.GONE);

                setNameLeftMargin(deviceHolder, 45);

                // 显示提示信息
                deviceHolder.descriptionView.setVisibility(View.VISIBLE);

                // Flag 0 shows the "getting status" text, and any other value shows the failure
                // text.
                if (devices.get(position).getIsObtainedDeviceInfoDescFlag() == 0) {
                    deviceHolder.descriptionView.setText(context.getResources().getString(R.string.version_info_get_status));
                } else {
                    deviceHolder.descriptionView.setText(context.getResources().getString(R.string.version_info_get_status_fail));

                }

                // 初始图片按钮不可见
                deviceHolder.updateIcon.setVisibility(View.GONE);
                // Passing 0 right-aligns the description in the info layout with a 20 dp margin.
                setDescriptionAlignment(deviceHolder, 0);

            } else if (devices.get(position).getIsRequestingVersion()) {
                // A version request is in progress, so only the update icon is shown. Checkbox
                // visibility is left as it was.
                deviceHolder.descriptionView.setVisibility(View.GONE);

                deviceHolder.updateIcon.setVisibility(View.VISIBLE);

                setNameLeftMargin(deviceHolder, 45);
            } else if (devices.get(position).getIsUpdatingVersion()) {

                // A device being updated cannot be picked again, so its checkbox is hidden and the
                // text sits left of the update icon.
                deviceHolder.checkBox.setVisibility(View.GONE);

                deviceHolder.updateIcon.setVisibility(View.VISIBLE);

                deviceHolder.descriptionView.setVisibility(View.VISIBLE);

                //正在对设备进行更新
                deviceHolder.descriptionView.setText(context.getString(R.string.version_updating_version));

                // Any non-zero anchor id puts the description just left of that view with a 5 dp
                // gap.
                setDescriptionAlignment(deviceHolder, deviceHolder.updateIcon.getId());

                setNameLeftMargin(deviceHolder, 45);
            } else if (devices.get(position).getIsNeedUpdateFirmware()) {

                // Firmware needing an update gets a selectable checkbox and a fixed prompt,
                // without the remote version name.
                deviceHolder.updateIcon.setVisibility(View.GONE);

                deviceHolder.checkBox.setVisibility(View.VISIBLE);

                // 显示提示信息
                deviceHolder.descriptionView.setVisibility(View.VISIBLE);

                deviceHolder.descriptionView.setText(context.getString(R.string.version_firmware_update));

                setNameLeftMargin(deviceHolder, 10);

                setDescriptionAlignment(deviceHolder, 0);
                deviceHolder.infoLayout.setBackground(context.getResources().getDrawable(R.drawable.bg_white));
            } else if (devices.get(position).getIsRenewableStatus()) {

                deviceHolder.updateIcon.setVisibility(View.GONE);

                deviceHolder.checkBox.setVisibility(View.VISIBLE);

                // 显示提示信息
                deviceHolder.descriptionView.setVisibility(View.VISIBLE);

                // An updatable device shows the prompt followed by the remote version name. For
                // example, prompt text plus "1.2.0" gives one string with no separator added.
                deviceHolder.descriptionView.setText(context.getString(R.string.version_enable_update_to) + devices.get(position).getDeviceRemoteVersionName());

                setNameLeftMargin(deviceHolder, 10);

                setDescriptionAlignment(deviceHolder, 0);

                deviceHolder.infoLayout.setBackground(context.getResources().getDrawable(R.drawable.bg_white));
            } else if (!devices.get(position).getIsRenewableStatus()) {

                // 显示提示信息
                deviceHolder.descriptionView.setVisibility(View.VISIBLE);

                deviceHolder.updateIcon.setVisibility(View.GONE);

                deviceHolder.checkBox.setVisibility(View.GONE);

                setNameLeftMargin(deviceHolder, 45);

                setDescriptionAlignment(deviceHolder, 0);

                // Up-to-date devices show the prompt plus their current version name, and the
                // checkbox stays hidden.
                deviceHolder.descriptionView.setText(context.getString(R.string.version_latest_version_already) + devices.get(position).getDeviceVersionName());
            }

            // 若不是管理员，不可点击
            if ("0".equals(devices.get(position).getAdminUserStyle())) {

                // This check runs after the state branches, so a non-admin row ("0") never keeps a
                // visible checkbox, whatever state it is in.
                deviceHolder.checkBox.setVisibility(View.GONE);
                setNameLeftMargin(deviceHolder, 45);

            }

        }

        return convertView;
    }

    /**
     * 绑定手机app版本项（列表第二项）
     *
     * @param deviceHolder 手机app项的holder
     */
    private void bindDeviceItem(DeviceVersionHolder deviceHolder) {

        // 设备名
        deviceHolder.nameView.setText(devices.get(1).getDeviceName());

        // 是否选中
        if (selectedDevices.get(devices.get(1).getDeviceId()) != null) {
            devices.get(1).setIsSelectedCheckbox(true);
            deviceHolder.checkBox.setChecked(true);
        } else {
            devices.get(1).setIsSelectedCheckbox(false);
            deviceHolder.checkBox.setChecked(false);
        }

        // Priority: updating, then already current, then a downloaded but uninstalled APK, then
        // update available. The first match wins.
        if (devices.get(1).getIsUpdatingVersion()) {

            deviceHolder.checkBox.setVisibility(View.GONE);

            deviceHolder.updateIcon.setVisibility(View.VISIBLE);

            // 显示提示信息
            deviceHolder.descriptionView.setVisibility(View.VISIBLE);

            deviceHolder.descriptionView.setText(context.getString(R.string.version_updating_version));

            setDescriptionAlignment(deviceHolder, deviceHolder.updateIcon.getId());

            setNameLeftMargin(deviceHolder, 45);

        } else if (devices.get(1).getDeviceVersionCode() >= devices.get(1).getDeviceRemoteVersionCode()) {

            // Reached when the local code is at least the remote one. For example, local 12
            // against remote 12 shows the latest-version text.
            deviceHolder.descriptionView.setText(context.getString(R.string.version_latest_version_already) + devices.get(1).getDeviceVersionName());

            deviceHolder.checkBox.setVisibility(View.GONE);

            deviceHolder.updateIcon.setVisibility(View.GONE);

            setNameLeftMargin(deviceHolder, 45);

            setDescriptionAlignment(deviceHolder, 0);

        } else if (AppUtil.getVersionCode(context) != installedAppVersion && FileManager.isApkDownloaded(minAppVersion)) {
            // Taken when the running app's version code differs from the recorded
            // installedAppVersion and the APK for minAppVersion is on disk. The user is asked to
            // install instead of being offered the checkbox.
            deviceHolder.descriptionView.setText(context.getString(R.string.version_please_install_app));
            deviceHolder.updateIcon.setVisibility(View.GONE);

            deviceHolder.checkBox.setVisibility(View.GONE);

            setDescriptionAlignment(deviceHolder, 0);

            setNameLeftMargin(deviceHolder, 45);
        } else if (devices.get(1).getIsNeedUpdateApp()) {
            // Only this branch makes the app row selectable.
            deviceHolder.descriptionView.setText(context.getString(R.string.version_enable_update_to) + devices.get(1).getDeviceRemoteVersionName());
            deviceHolder.updateIcon.setVisibility(View.GONE);

            deviceHolder.checkBox.setVisibility(View.VISIBLE);

            setNameLeftMargin(deviceHolder, 10);

            setDescriptionAlignment(deviceHolder, 0);
        }

        // Non-admin users ("0") get a plain white background, and other users get the selector
        // background.
        if ("0".equals(devices.get(1).getAdminUserStyle())) {
            deviceHolder.infoLayout.setBackground(context.getResources().getDrawable(R.drawable.bg_white));
        } else {
            deviceHolder.infoLayout.setBackground(context.getResources().getDrawable(R.drawable.selector_listitem_bg));
        }
    }

    /**
     * 对齐模式（0代表右对齐，-1代表左对齐，其余对齐id）
     *
     * @param deviceHolder
     * @param anchorId
     */
    private void setDescriptionAlignment(DeviceVersionHolder deviceHolder, int anchorId) {
        // Rules are added to the existing params, so rules from earlier binds of a recycled view
        // stay unless a branch overwrites them.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) deviceHolder.descriptionView.getLayoutParams();
        // 右对齐，绑定容器，设置外边距
        if (anchorId == 0) {
            // Passing 0 as anchorId means right-align with a 20 dp right margin.
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, deviceHolder.infoLayout.getId());
            params.rightMargin = ScreenUtil.dpToPx(20);
            // 左对齐，绑定容器
        } else if (anchorId == -1) {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, deviceHolder.infoLayout.getId());
            // 因为右对齐抢在左对齐之前，必须设置为0，否则设置锚点会无效
            // 绑定view，设置间距
        } else {
            // Clearing ALIGN_PARENT_RIGHT first lets the LEFT_OF anchor take effect.
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            params.addRule(RelativeLayout.LEFT_OF, anchorId);
            params.rightMargin = ScreenUtil.dpToPx(5);
        }
        deviceHolder.descriptionView.setLayoutParams(params);
    }

    /**
     * Holder for title rows (view type 0), stored as the view tag.
     */
    private class TypeTitleHolder {

        TextView titleView;

        TypeTitleHolder(View vw) {
            titleView = (TextView) vw.findViewById(R.id.textView_version_type_title);
        }
    }

    /**
     * Holder for app and firmware rows (view type 1). It caches the five child views that getView
     * and bindDeviceItem change.
     */
    @SuppressLint("NewApi")
    public class DeviceVersionHolder {

        private TextView nameView;

        private TextView descriptionView;

        private ImageView updateIcon;

        private CheckBox checkBox;

        private RelativeLayout infoLayout;

        DeviceVersionHolder(View view) {
            this.nameView = (TextView) view.findViewById(R.id.txt_version_list_item_device_name);
            this.descriptionView = (TextView) view.findViewById(R.id.txt_version_list_item_version_description);
            this.updateIcon = (ImageView) view.findViewById(R.id.img_version_update);
            this.checkBox = (CheckBox) view.findViewById(R.id.checkbox_version_update);
            this.infoLayout = (RelativeLayout) view.findViewById(R.id.relativeLayout_deviceInfo);
        }
    }

}
