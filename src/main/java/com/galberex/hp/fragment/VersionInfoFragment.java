/*
 * Shows a version screen that lists the app itself and the current user's devices, lets the user
 * tick which ones to update, and sends the chosen updates when the confirm button is tapped. On
 * resume, setupList builds the rows from versions cached on the current user, asks
 * UpdateAppService for status and registers messageHandler with MainHandler. loadRemoteVersions
 * then fetches the newest versions and builds the list again. Status, progress and download
 * messages that arrive through messageHandler change flags on the Device rows, and the adapter
 * redraws them. Ticked rows are held in pendingStatuses and counted in pendingCount, which decides
 * whether the confirm button shows; onPause unregisters the handler.
 */
package com.galberex.hp.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;

import com.easething.happypet.R;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.SQLiteManager.model.O2obUser;
import com.galberex.hp.adapter.DeviceVersionAdapter;
import com.galberex.hp.command.OpenFireManager;
import com.galberex.hp.command.codec.CommandHandler;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.handler.MainHandler;
import com.galberex.hp.core.helper.AccountManager;
import com.galberex.hp.core.helper.FileManager;
import com.galberex.hp.core.net.VolleyCallback;
import com.galberex.hp.core.net.VolleyRequest;
import com.galberex.hp.core.service.UpdateAppService;
import com.galberex.hp.db2.DeviceManager;
import com.galberex.hp.db2.O2obUserManager;
import com.galberex.hp.util.AppUtil;
import com.galberex.hp.util.DialogManager;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.ToastUtil;
import com.galberex.hp.view.dialog.BaseDialog;
import com.galberex.hp.view.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionInfoFragment extends BaseFragment implements View.OnClickListener {

    private ListView versionListView;
    private DeviceVersionAdapter adapter = null;
    private TextView titleView;
    private TextView confirmButton;
    private View backButton;
    private View rootView;
    /**
     * Kept so that showRetryDialog opens a new dialog only when none is showing.
     */
    private MessageDialog alertDialog;

    /**
     * Rows in adapter order: a blank Device at 0, the app row (localDevice) at 1, a blank Device
     * at 2, then the user's devices. Index 2 is dropped when the user has no devices. Several
     * methods read index 1 as the app row.
     */
    private List<Device> devices = new ArrayList<Device>();
    /**
     * Rows chosen for update, keyed by device id, with the app row keyed by the username. "1"
     * means an update without firmware and "2" one with firmware. The same map object is handed to
     * each DeviceVersionAdapter built in setupList.
     */
    private Map<String, String> pendingStatuses = new HashMap<String, String>();

    // 待确认的更新个数
    private int pendingCount = 0;
    /**
     * Reused by every buildDeviceList call, so any flag that a branch there does not set keeps its
     * earlier value.
     */
    private Device localDevice = new Device();

    /**
     * These four are copied from currentUser in setupList before each list build; the codes read 1
     * until then.
     */
    private String appDownloadAddress = null;
    private String remoteVersionName = null;
    private int remoteVersionCode = 1;
    private int localVersionCode = 1;

    /**
     * Receives update messages through MainHandler while it is registered, which is from setupList
     * until onPause. Codes not listed below are ignored.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // This code and 1008 both mark the app row as chosen for update.
                case 944:
                    markUpdating();
                    break;
                case 1008:
                    onUpdateStarted();
                    break;
                // APK下载完成（UpdateAppService.finishDownload）
                case 938:
                    onDownloadFinished();
                    break;
                // 需要更新的设备列表
                case 1007:
                    // The list is rebuilt first, with the earlier updatedDeviceIds and
                    // reportedDeviceIds. The new id text and the emptied report list take effect
                    // at the next buildDeviceList.
                    refreshList();
                    updatedDeviceIds = msg.obj.toString();
                    reportedDeviceIds.clear();
                    break;
                // 版本信息
                case 936:
                    onStatusReport((JSONObject) msg.obj);
                    break;
                // 更新进度
                case 937:
                    onUpdateProgress((JSONObject) msg.obj);
                    break;
            }
        }
    };
    /**
     * Text from the last device-list message. buildDeviceList tests device ids against it with
     * String.contains, so the match is on a substring.
     */
    private String updatedDeviceIds = "";
    /**
     * Ids that sent a status report since the last device-list message; later builds leave their
     * rows' flags untouched.
     */
    private List<String> reportedDeviceIds = new ArrayList<String>();
    /**
     * True only until the first buildDeviceList, which resets the info and update flags of every
     * device row.
     */
    private boolean firstLoad = true;
    private O2obUser currentUser = null;

    /**
     * Does nothing if the APK for the remote version is already downloaded or the download is
     * running. While it is paused, it clears the app's pending entry and broadcasts update_control
     * instead of starting UpdateAppService.
     */
    private void startAppUpdate() {
        if(FileManager.isApkDownloaded(remoteVersionName) || AppConfig.getInstance().updateDownloading) {
            return;
        }
        if (AppConfig.getInstance().updatePaused) {
            pendingCount--;
            devices.get(1).setIsUpdatingVersion(true);
            pendingStatuses.remove(O2obUserManager.getInstance().getCurrentUser().getUsername()
                    .toLowerCase());
            adapter.notifyDataSetChanged();
            // updatePendingStatus lowers pendingCount again, floored at zero. It also removes an
            // entry "1" keyed by the username as given, and sets the confirm button's visibility
            // from the resulting count.
            updatePendingStatus(O2obUserManager.getInstance().getCurrentUser().getUsername(), false, 2);
            getActivity().sendBroadcast(new Intent("com.galberex.hp.action.update_control"));
            return;
        }
        pendingCount--;
        devices.get(1).setIsUpdatingVersion(true);
        pendingStatuses.remove(O2obUserManager.getInstance().getCurrentUser().getUsername()
                .toLowerCase());
        adapter.notifyDataSetChanged();
        updatePendingStatus(O2obUserManager.getInstance().getCurrentUser().getUsername(), false, 2);
        // The download address and version name come from currentUser, copied in setupList.
        Intent intent = new Intent(getActivity(), UpdateAppService.class);
        intent.putExtra("url", appDownloadAddress);
        intent.putExtra("versionName", remoteVersionName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startService(intent);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.common_title_button_left:
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                break;
            case R.id.common_title_img_edit_text:
                // Nothing happens while getNetworkType reports -1. Otherwise a firmware prompt may
                // come first, and the updates are sent only after it is accepted.
                if (AppConfig.getInstance().getNetworkType() != -1) {
                    checkPendingAndFinish(new FinishCallback() {
                        
                        @Override
                        public void onFinish() {
                            submitPendingUpdates();
                        }
                    });
                }
                break;
            default:
                break;
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_version_info, container, false);

        initViews();
        bindListeners();
        // Must be set before onResume, because setupList and buildDeviceList read it directly.
        currentUser = O2obUserManager.getInstance().getCurrentUser();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The broadcast pairs with the checkStatus request that setupList sends to
        // UpdateAppService.
        getActivity().sendBroadcast(new Intent("com.galberex.hp.action.CANCLE_CHECK_STATUS"));
        // setupList registers the handler again on resume.
        MainHandler.getInstance().clearHandler();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list first shows the versions cached on currentUser; loadRemoteVersions lists again
        // once the server answers.
        setupList();
        loadRemoteVersions();
    }

    /**
     * Asks the server for the newest app and feeder firmware versions, which the rows compare
     * against, stores them on the user and the devices and lists again.
     */
    private void loadRemoteVersions() {
        VolleyRequest.sendRequest("version?method=getLatest", new HashMap<String, String>(), new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // A missing statusCode reads as -1 and so counts as failure. A failure, or a
                // fragment that is no longer resumed, leaves the stored versions unchanged.
                if (response.optInt("statusCode", -1) != 0 || !isResumed()) {
                    return;
                }
                // Missing codes fall back to 1. Missing names and address become empty strings
                // through optString.
                currentUser.setRemoteAppVersionCode(response.optInt("versionCode", 1));
                currentUser.setRemoteAppVersionName(response.optString("versionName"));
                currentUser.setAppDownloadAddress(response.optString("downloadUrl"));
                O2obUserManager.getInstance().saveUser(currentUser);
                // Every device of the user is given the same firmware code and name.
                for (Device device : DeviceManager.getInstance().listByUser(username)) {
                    device.setDeviceRemoteVersionCode(response.optInt("firmwareVersionCode", 1));
                    device.setDeviceRemoteVersionName(response.optString("firmwareVersionName"));
                    DeviceManager.getInstance().update(device);
                }
                // setupList rebuilds both the list and the adapter, and asks UpdateAppService for
                // status again.
                setupList();
            }

            @Override
            public void onError(VolleyError error) {
                Logger.printThrowable("VersionInfoFragment", error);
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Fills and returns the devices field itself rather than a copy. Worked case: remote code 5,
     * installed 4, APK not on disk and no download running. The app row then needs updating, is
     * unticked, shows the remote version name and is not updating.
     */
    private List<Device> buildDeviceList() {
        devices.clear();

        // The app row uses the username as its id, so the click handler and pendingStatuses treat
        // the username as its key.
        localDevice.setDeviceName(getResources().getString(R.string.app_name));
        localDevice.setDeviceId(O2obUserManager.getInstance().getCurrentUser().getUsername());
        localDevice.setDeviceVersionCode(AppUtil.getVersionCode(getActivity()));
        localDevice.setDeviceVersionName(AppUtil.getVersionName(getActivity()));
        localDevice.setIsObtainedDeviceInfo(true);
        localDevice.setDeviceRemoteVersionCode(currentUser.getRemoteAppVersionCode());
        localDevice.setDeviceRemoteVersionName(currentUser.getRemoteAppVersionName());

        // While the download runs, the app row shows as needing an update and already
        // updating, so taps do not toggle it.
        if (AppConfig.getInstance().updateDownloading) {
            localDevice.setIsNeedUpdateApp(true);
            localDevice.setIsRequestingVersion(false);
            localDevice.setDeviceVersionName(remoteVersionName);
            localDevice.setIsSelectedCheckbox(false);
            localDevice.setIsUpdatingVersion(true);
        } else {
            // Only the version codes are compared. The remote version name selects the APK file
            // that FileManager looks for.
            if (currentUser.getRemoteAppVersionCode() > localVersionCode
                    && !FileManager.isApkDownloaded(remoteVersionName)) {
                // 未下载需显示更新提示
                localDevice.setIsNeedUpdateApp(true);
                localDevice.setIsRequestingVersion(false);
                localDevice.setDeviceVersionName(remoteVersionName);
                localDevice.setIsSelectedCheckbox(false);
                localDevice.setIsUpdatingVersion(false);
            } else if(currentUser.getRemoteAppVersionCode() > localVersionCode
                    && FileManager.isApkDownloaded(remoteVersionName)) {
                // 已下载不再显示更新提示
                localDevice.setIsNeedUpdateApp(false);
                // With the APK already on disk, the row stays ticked and is not offered for
                // update. A tap at position 1 then installs it instead of toggling.
                localDevice.setIsRequestingVersion(false);
                localDevice.setDeviceVersionName(remoteVersionName);
                localDevice.setIsSelectedCheckbox(true);
                localDevice.setIsUpdatingVersion(false);
            } else {
                // Up to date: the shown name stays the installed version set above, and the tick
                // keeps its previous value.
                localDevice.setIsNeedUpdateApp(false);
                localDevice.setIsRequestingVersion(false);
                localDevice.setIsUpdatingVersion(false);
            }
            localDevice.setIsObtainedDeviceInfo(true);
        }
        // Blank Device entries at 0 and 2 frame the app row; the device loops below append from
        // index 3.
        devices.add(0, new Device());
        devices.add(1, localDevice);
        devices.add(2, new Device());
        List<Device> templist = DeviceManager.getInstance().listByUser(username);
        // First build: every device waits for fresh info, is not updating and has description flag
        // 0.
        if (firstLoad) {
            for (int i = 0; i < templist.size(); i++) {
                templist.get(i).setIsObtainedDeviceInfo(false);
                templist.get(i).setIsUpdatingVersion(false);
                templist.get(i).setIsObtainedDeviceInfoDescFlag(0);
                devices.add(templist.get(i));
            }
            firstLoad = false;
        } else {
            // Later builds keep each device's flags, with one exception. A device with no report
            // since the last device-list message, whose id is found in updatedDeviceIds, goes back
            // to waiting for info with description flag 1.
            for (int j = 0; j < templist.size(); j++) {
                if (!reportedDeviceIds.contains(templist.get(j).getDeviceId())) {
                    if (updatedDeviceIds.contains(templist.get(j).getDeviceId())) {
                        templist.get(j).setIsObtainedDeviceInfo(false);
                        templist.get(j).setIsObtainedDeviceInfoDescFlag(1);
                    }
                }
                devices.add(templist.get(j));
            }
        }

        // With no devices the blank at 2 is removed, leaving the blank at 0 and the app row.
        if (templist.size() == 0) {
            devices.remove(2);
        }

        return devices;
    }

    private void onUpdateStarted() {
        markUpdating();
    }

    /**
     * Counts the app row as chosen, stored as "1" under the lowercased username, and shows the
     * confirm button. Clearing the row's updating flag makes it draw as a pending choice.
     */
    private void markUpdating() {
        pendingCount++;
        pendingStatuses.put(O2obUserManager.getInstance().getCurrentUser().getUsername()
                .toLowerCase(), "1");
        devices.get(1).setIsUpdatingVersion(false);
        adapter.notifyDataSetChanged();
        confirmButton.setVisibility(View.VISIBLE);
    }

    /**
     * The APK is downloaded: the app row no longer offers the update (tapping it installs). Lowers
     * the count without touching pendingStatuses or the confirm button.
     */
    private void onDownloadFinished() {
        pendingCount--;
        devices.get(1).setIsNeedUpdateApp(false);
        devices.get(1).setIsUpdatingVersion(false);
        adapter.notifyDataSetChanged();
    }

    /**
     * Unlike setupList, it keeps the current adapter and click listener and only hands the adapter
     * the rebuilt list.
     */
    private void refreshList() {
        devices = buildDeviceList();
        adapter.setDevices(devices);
        adapter.notifyDataSetChanged();
    }

    /**
     * Counts the pendingStatuses entries afresh and sends each device a 0x23 command whose status
     * is its "1" or "2". It then clears the sent entries; the app entry goes through
     * startAppUpdate instead of a command. Example: {username:"1", feederA:"2"} gives pendingCount
     * 2 and one command to feederA, followed by startAppUpdate and updatePendingStatus(feederA,
     * true, 2).
     */
    private void submitPendingUpdates() {
        pendingCount = 0;
        // Sent entries are gathered here because the second loop removes them from
        // pendingStatuses, which cannot change while its key set is being iterated.
        Map<String, String> tempPendingMap = new HashMap<String, String>();
        for (String deviceId : pendingStatuses.keySet()) {
            pendingCount++;
            String value = pendingStatuses.get(deviceId);

            // Matched ignoring case, since the app entry may be keyed by the lowercased username.
            if (deviceId.equalsIgnoreCase(O2obUserManager.getInstance().getCurrentUser()
                    .getUsername())) {
                tempPendingMap.put(deviceId, value);
                continue;
            }
            // 判断设备状态是否是离线的
            Device device = DeviceManager.getInstance().findDevice(
                    O2obUserManager.getInstance().getCurrentUser().getUsername(), deviceId);
            // A device in state 0 ends the whole submission after a toast. Commands already sent
            // stay sent, no entry is cleared, and pendingCount holds only the entries counted so
            // far.
            if (device.getDeviceState() == 0) {
                ToastUtil.showToastInMain(getActivity().getString(
                        R.string.device_offline_disable_update));
                return;
            }
            JSONObject content = new JSONObject();
            try {
                content.put("status", value);
            } catch (JSONException e) {
                Logger.printThrowable("VersionInfoFragment", e);
            }
            // 0x23
            OpenFireManager.sendChatMessage(deviceId,
                    CommandHandler.buildCommandJson((byte) 0x23, content));
            tempPendingMap.put(deviceId, value);
        }
        for (String deviceId : tempPendingMap.keySet()) {
            String value = tempPendingMap.get(deviceId);
            
            if (deviceId.equalsIgnoreCase(O2obUserManager.getInstance().getCurrentUser()
                    .getUsername())) {
                startAppUpdate();
                continue;
            }
            // Flag 2 removes the entry only when its kind matches: "2" is passed with isFirmware
            // true and "1" with false.
            updatePendingStatus(deviceId, "2".equals(value) ? true : false, 2);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Called from onResume and after each successful version fetch. Each call replaces the adapter
     * and item listener, repeats the checkStatus request and registers the handler again.
     */
    public void setupList() {
        appDownloadAddress = currentUser.getAppDownloadAddress();
        remoteVersionName = currentUser.getRemoteAppVersionName();
        remoteVersionCode = currentUser.getRemoteAppVersionCode();
        localVersionCode = AppUtil.getVersionCode(getActivity());

        devices = buildDeviceList();
        // The adapter gets pendingStatuses itself plus the remote app version, so ticks made here
        // are visible to it when it redraws.
        adapter = new DeviceVersionAdapter(getActivity(), devices, pendingStatuses, remoteVersionCode, remoteVersionName);
        versionListView.setAdapter(adapter);
        versionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Device device = devices.get(position);
                // 如果是遥控普通用户点击的时候不跳
                if (position > 2 && "0".equals(device.getAdminUserStyle())
                        && device.getDeviceState() == 1 && device.getIsObtainedDeviceInfo()) {
                    return;
                }
                // 设备离线或未获取到设备信息时不处理
                if (position <= 2 || device.getDeviceState() != 0) {
                    // Rows 0 to 2 and devices whose state is not 0 go on to the toggle. A device
                    // in state 0 skips it, and the install check after it needs position 1, so for
                    // such a device the tap does nothing.
                    if (device.getIsObtainedDeviceInfo()) {
                        // 如果是点击需要更新的项就更新
                        if (devices.get(position).getIsNeedUpdateApp()
                                && !devices.get(position).getIsUpdatingVersion()) {
                            // A ticked row is unticked with flag 0, and an unticked row is ticked
                            // with flag 1. The firmware flag decides whether the pending value is
                            // "2" or "1". Example: an unticked device that needs firmware becomes
                            // "2" in pendingStatuses and raises pendingCount.
                            if (devices.get(position).getIsSelectedCheckbox()
                                    && devices.get(position).getIsNeedUpdateFirmware()) {// 取消复选框
                                                                                        // 更新所有的
                                updatePendingStatus(devices.get(position).getDeviceId(), true, 0);
                                devices.get(position).setIsSelectedCheckbox(false);
                            } else if (devices.get(position).getIsSelectedCheckbox()
                                    && !devices.get(position).getIsNeedUpdateFirmware()) {// 取消复选框
                                                                                         // 只更新APK
                                updatePendingStatus(devices.get(position).getDeviceId(), false, 0);
                                devices.get(position).setIsSelectedCheckbox(false);
                            } else if (!devices.get(position).getIsSelectedCheckbox()
                                    && devices.get(position).getIsNeedUpdateFirmware()) {// 勾上复选框
                                                                                         // 更新所有的
                                updatePendingStatus(devices.get(position).getDeviceId(), true, 1);
                                devices.get(position).setIsSelectedCheckbox(true);
                            } else if (!devices.get(position).getIsSelectedCheckbox()
                                    && !devices.get(position).getIsNeedUpdateFirmware()) {// 勾上复选框
                                                                                         // 只更新APK
                                updatePendingStatus(devices.get(position).getDeviceId(), false, 1);
                                devices.get(position).setIsSelectedCheckbox(true);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // A row still waiting for device info ignores the tap, and the install
                        // check below is skipped as well.
                        return;
                    }
                }

                // 如果是点击当前显示版本的项就安装
                if (position == 1 && AppUtil.getVersionCode(getActivity()) < remoteVersionCode
                        && !devices.get(position).getIsNeedUpdateApp()
                        && FileManager.isApkDownloaded(remoteVersionName)) {
                    // 安装
                    FileManager.installApk(FileManager.getApkFilePath(remoteVersionName));
                }
            }
        });

        // 查询更新状态
        Intent intent = new Intent(getActivity(), UpdateAppService.class);
        // Asks UpdateAppService for the current update state; its replies arrive through
        // messageHandler, which is registered next.
        intent.putExtra("action", "checkStatus");
        getActivity().startService(intent);
        MainHandler.getInstance().setHandler(messageHandler);
    }

    /**
     * Must run before bindListeners and setupList, which use the views looked up here.
     */
    public void initViews() {
        backButton = rootView.findViewById(R.id.common_title_button_left);
        versionListView = (ListView) rootView.findViewById(R.id.version_list_view);
        titleView = (TextView) rootView.findViewById(R.id.common_title_name);
        confirmButton = (TextView) rootView.findViewById(R.id.common_title_img_edit_text);
        titleView.setText(R.string.version);
        confirmButton.setText(getResources().getString(R.string.btn_confirm));
    }

    public void bindListeners() {
        backButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    // 根据设备上报的版本状态刷新对应列表项
    private void onStatusReport(JSONObject content) {
        // A missing VersionStatus counts as "0"; the PUID names the row to change.
        String status = content.optString("VersionStatus", "0");
        String deviceId = content.optString("PUID", null);
        // Recording the id stops a later buildDeviceList from resetting this row's info flag.
        reportedDeviceIds.add(deviceId);
        // Index 0 is skipped, and the app row at 1 is compared by its username id. Statuses "1"
        // and "2" mark a row as updating, "5" clears its pending entry with a success toast, and
        // "3" and "7" can open the retry dialog.
        for (int i = 1; i < devices.size(); i++) {
            if (devices.get(i).getDeviceId().equals(deviceId) && "0".equals(status)
                    && devices.get(i).getDeviceRemoteVersionCode() > devices.get(i).getDeviceVersionCode()) {
                // A newer remote firmware: admins (style "1" or empty) get the update dialog, and
                // the row becomes selectable for update.
                cancelDeviceRequest(i);
                devices.get(i).setIsNeedUpdateApp(true);
                devices.get(i).setIsRequestingVersion(false);
                devices.get(i).setIsSelectedCheckbox(false);
                devices.get(i).setIsUpdatingVersion(false);
                devices.get(i).setIsObtainedDeviceInfo(true);
            } else if (devices.get(i).getDeviceId().equals(deviceId) && "0".equals(status)
                    && devices.get(i).getDeviceRemoteVersionCode() <= devices.get(i).getDeviceVersionCode()) {
                // Up to date: any pending choice for this device is dropped, and the confirm
                // button follows the new count.
                devices.get(i).setIsNeedUpdateApp(false);
                devices.get(i).setIsRequestingVersion(false);
                devices.get(i).setIsUpdatingVersion(false);
                devices.get(i).setIsObtainedDeviceInfo(true);
                removePending(devices.get(i).getDeviceId());
            } else if (devices.get(i).getDeviceId().equals(deviceId) && "1".equals(status)) {
                devices.get(i).setIsUpdatingVersion(true);
                devices.get(i).setIsObtainedDeviceInfo(true);
            } else if (devices.get(i).getDeviceId().equals(deviceId) && "2".equals(status)) {
                devices.get(i).setIsUpdatingVersion(true);
                devices.get(i).setIsObtainedDeviceInfo(true);
            } else if (devices.get(i).getDeviceId().equals(deviceId) && "3".equals(status)) {
                devices.get(i).setIsUpdatingVersion(true);
                devices.get(i).setIsObtainedDeviceInfo(true);
                if ("1".equals(devices.get(i).getAdminUserStyle())
                        || "".equals(devices.get(i).getAdminUserStyle())) {
                    // Only admin style "1" or an empty style gets the retry dialog.
                    showRetryDialog(deviceId);
                }
            } else if (devices.get(i).getDeviceId().equals(deviceId) && "4".equals(status)) {
                devices.get(i).setIsNeedUpdateApp(true);
                devices.get(i).setIsRequestingVersion(false);
                devices.get(i).setIsSelectedCheckbox(false);
                devices.get(i).setIsUpdatingVersion(false);
                // Status "4" also blanks the shown version name.
                devices.get(i).setDeviceVersionName("");
                devices.get(i).setIsObtainedDeviceInfo(true);
            } else if (devices.get(i).getDeviceId().equals(deviceId) && "5".equals(status)) {
                devices.get(i).setIsNeedUpdateApp(false);
                devices.get(i).setIsRequestingVersion(false);
                devices.get(i).setIsSelectedCheckbox(false);
                devices.get(i).setIsUpdatingVersion(false);
                devices.get(i).setIsObtainedDeviceInfo(true);
                removePending(devices.get(i).getDeviceId());
                ToastUtil.showToastInMain(devices.get(i).getDeviceName()
                        + getActivity().getResources()
                        .getString(R.string.firmware_update_success));
                // 更新失败,可以多次尝试
            } else if (devices.get(i).getDeviceId().equals(deviceId) && "6".equals(status)) {
                devices.get(i).setIsNeedUpdateApp(true);
                devices.get(i).setIsRequestingVersion(false);
                devices.get(i).setIsSelectedCheckbox(false);
                devices.get(i).setIsUpdatingVersion(false);
                devices.get(i).setIsObtainedDeviceInfo(true);
                // The failure dialog shows only when the style parses to 1; null or empty styles
                // get none.
                String tempUserStyle = devices.get(i).getAdminUserStyle();
                if (tempUserStyle != null && !"".equals(tempUserStyle)) {
                    if (Integer.parseInt(tempUserStyle) == 1) {
                        showFirmwareFailureDialog(devices.get(i));
                    }
                }
            } else if (devices.get(i).getDeviceId().equals(deviceId) && "7".equals(status)) {
                // Status "7" changes no flags and can only open the retry dialog.
                if ("1".equals(devices.get(i).getAdminUserStyle())
                        || "".equals(devices.get(i).getAdminUserStyle())) {
                    showRetryDialog(deviceId);
                }
            } else if (devices.get(i).getDeviceId().equals(deviceId) && "8".equals(status)) {
                devices.get(i).setIsNeedUpdateApp(true);
                devices.get(i).setIsRequestingVersion(false);
                devices.get(i).setIsSelectedCheckbox(false);
                devices.get(i).setIsUpdatingVersion(false);
                devices.get(i).setIsObtainedDeviceInfo(true);
                ToastUtil.showToastInMain(devices.get(i).getDeviceName()
                        + getString(R.string.version_update_failure));
            } else if (devices.get(i).getDeviceId().equals(deviceId) && "9".equals(status)) {
                devices.get(i).setIsNeedUpdateApp(true);
                devices.get(i).setIsRequestingVersion(false);
                devices.get(i).setIsSelectedCheckbox(false);
                devices.get(i).setIsUpdatingVersion(false);
                ToastUtil.showToastInMain(devices.get(i).getDeviceName()
                        + getString(R.string.cancle_firmware_update_failure));
                devices.get(i).setIsObtainedDeviceInfo(true);
            } else if (devices.get(i).getDeviceId().equals(deviceId) && "10".equals(status)) {
                // Compares the device's remote code with the app's own version code. Rows that
                // need firmware keep their update flags but are still marked as having info.
                if (devices.get(i).getDeviceRemoteVersionCode() > AppUtil
                        .getVersionCode(getActivity())) {
                    if (!devices.get(i).getIsNeedUpdateFirmware()) {// 没有固件需要更新
                        devices.get(i).setIsNeedUpdateApp(true);
                        devices.get(i).setIsRequestingVersion(false);
                        devices.get(i).setIsSelectedCheckbox(false);
                        devices.get(i).setIsUpdatingVersion(false);
                    }
                    devices.get(i).setIsObtainedDeviceInfo(true);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Empties pendingStatuses on every progress message, while pendingCount and the confirm button
     * stay as they are. A row turns to updating on status "1" when it needs no firmware, or on "2"
     * when it does.
     */
    private void onUpdateProgress(JSONObject content) {
        pendingStatuses.clear();
        String status = content.optString("STATUS");
        String deviceId = content.optString("PUID");
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getDeviceId().equals(deviceId)
                    && !devices.get(i).getIsNeedUpdateFirmware() && "1".equals(status)) {
                devices.get(i).setIsUpdatingVersion(true);
            } else if (devices.get(i).getDeviceId().equals(deviceId)
                    && devices.get(i).getIsNeedUpdateFirmware() && "2".equals(status)) {
                devices.get(i).setIsUpdatingVersion(true);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 固件下载失败提示用户重新下载
     * 
     * @param deviceId
     */
    private void showRetryDialog(final String deviceId) {
        // Only one retry dialog at a time: a new one is built only when none is showing. Confirm
        // sends command 0x24 and cancel sends 0x25 to the device, each with empty content.
        if (alertDialog == null || (alertDialog != null && !alertDialog.isShowing())) {
            alertDialog = new MessageDialog(getActivity());
            alertDialog.setMessage(getString(R.string.firmware_download_failure_need_retry));
            alertDialog.setTitle(getString(R.string.message_dialog_system_alert));
            // ButtonCallback is an inner class of BaseDialog, so an outer instance is created on
            // the application context just to build it.
            alertDialog.setConfirmButton(getString(R.string.message_dialog_confirm), new BaseDialog(O2obApplication
                    .getInstance()).new ButtonCallback() {

                @Override
                public void onClick2(Dialog dialog, View view) {
                    OpenFireManager.sendChatMessage(deviceId, CommandHandler.buildCommandJson(
                            (byte) 0x24, ""));
                }
            });
            alertDialog.setCancelButton(getString(R.string.message_dialog_cancle), new BaseDialog(O2obApplication
                    .getInstance()).new ButtonCallback() {

                @Override
                public void onClick2(Dialog dialog, View view) {
                    OpenFireManager.sendChatMessage(deviceId, CommandHandler.buildCommandJson(
                            (byte) 0x25, ""));
                }
            });
            alertDialog.showFullWidth();
        }
    }

    /**
     * 管理员用户（或权限为空）时弹出设备更新提示
     * 
     * @param position
     */
    private void cancelDeviceRequest(int position) {
        if ("1".equals(devices.get(position).getAdminUserStyle())
                || "".equals(devices.get(position).getAdminUserStyle())) {
            AccountManager.getInstance().showUpdatePuDialog(devices.get(position).getDeviceId());
        }
    }
    
    /**
     * 固件更新失败提示信息
     * 
     * @param device
     */
    private void showFirmwareFailureDialog(Device device) {
        // The dialog only informs; its callback ignores the answer.
        Map<String, String> extras = new HashMap<String, String>();
        extras.put("title", getResources().getString(R.string.message_dialog_system_alert));
        String content = device.getDeviceName() + getString(R.string.firmware_update_failure);
        extras.put("content", content);
        
        DialogManager.showConfirmDialog(getActivity(), extras, false, new TimeoutCallback() {
            
            @Override
            public void onComplete(boolean isConfirmed) {
                
            }
        });
    }

    /**
     * Does nothing when the device has no entry. The key must match exactly, so the app row's
     * lowercased key is removed only if deviceId is lowercase too.
     */
    private void removePending(String deviceId) {
        if (pendingStatuses.get(deviceId) != null) {
            pendingStatuses.remove(deviceId);
            pendingCount--;
            if (pendingCount > 0) {
                confirmButton.setVisibility(View.VISIBLE);
            } else {
                confirmButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Flag 1 adds a choice; any other value removes one. Adding raises pendingCount (to 1 if it
     * was zero or below) and stores "2" for firmware or "1" otherwise, never overwriting an
     * existing entry. Removing lowers the count, floored at 0, and deletes the entry only if its
     * kind matches. Example: count 0, add with firmware gives 1 and "2"; removing with isFirmware
     * false gives 0 but keeps "2".
     */
    private void updatePendingStatus(String deviceId, boolean isFirmware, int flag) {
        if (flag == 1) {
            // 增加更新个数
            pendingCount = pendingCount > 0 ? pendingCount + 1 : 1;
            String value = pendingStatuses.get(deviceId);
            if (value == null && !isFirmware) {// 只更新app
                pendingStatuses.put(deviceId, "1");
            } else if (value == null && isFirmware) {// 更新固件和app
                pendingStatuses.put(deviceId, "2");
            }
        } else {
            // 减小更新个数
            pendingCount = pendingCount > 0 ? pendingCount - 1 : 0;
            String value = pendingStatuses.get(deviceId);
            if (value != null && "2".equals(value) && isFirmware) {
                pendingStatuses.remove(deviceId);
            } else if (value != null && "1".equals(value) && !isFirmware) {
                pendingStatuses.remove(deviceId);
            }
        }

        // 显示确认按钮
        if (pendingCount > 0) {
            confirmButton.setVisibility(View.VISIBLE);
        } else {
            confirmButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * Any entry of "2" shows one confirmation dialog, and the callback runs only if it is
     * confirmed; declining sends nothing. With no such entry the callback runs at once.
     */
    private void checkPendingAndFinish(final FinishCallback callback) {
        for (String puid : pendingStatuses.keySet()) {
            String operationType = pendingStatuses.get(puid);
            if ("2".equals(operationType)) {
                Map<String, String> extras = new HashMap<String, String>();
                extras.put("title", getResources().getString(R.string.message_dialog_system_alert));
                extras.put("content", getResources().getString(R.string.message_dialog_update_firmware_prompt));
                DialogManager.showConfirmDialog(getActivity(), extras, true, new TimeoutCallback() {
                    
                    @Override
                    public void onComplete(boolean isConfirmed) {
                        if (isConfirmed) {
                            callback.onFinish();
                        }
                    }
                });
                // Returning after the first firmware entry lets a single dialog cover all of them.
                return;
            }
        }
        callback.onFinish();
        return;
    }

    /**
     * Runs once the pending updates may be sent; onClick uses it to call submitPendingUpdates.
     */
    public interface FinishCallback {
        
        void onFinish();
    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }
    
}
