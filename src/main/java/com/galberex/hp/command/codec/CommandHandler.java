/*
 * Turns incoming JSON command strings into local effects, and builds and sends outgoing command
 * messages. dispatchCommand is the entry point for incoming text: it reads COMMAND_TYPE, CONTENT,
 * PUID, CUID and RESULT_CODE, then switches on the numeric type to one private handler. The
 * handlers write Device records through DeviceManager, post Messages to the handler held by
 * MainHandler, send broadcast Intents through O2obApplication, or show toasts. Many UI notices
 * fire only when the PUID equals AppConfig's session id. buildCommandJson and sendChatMessage form
 * the outgoing side; sendChatMessage sends on a new thread.
 */
package com.galberex.hp.command.codec;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.android.volley.VolleyError;
import com.easething.happypet.R;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.command.XmppConnectionManager;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.handler.MainHandler;
import com.galberex.hp.core.helper.AccountManager;
import com.galberex.hp.core.helper.FeedingManager;
import com.galberex.hp.core.net.VolleyCallback;
import com.galberex.hp.core.net.VolleyRequest;
import com.galberex.hp.core.state.LoginSession;
import com.galberex.hp.db2.DeviceManager;
import com.galberex.hp.db2.O2obUserManager;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandHandler
{
    /**
     * Tag for nearly every Logger call here; notifyUnbindResult and notifySharingAccountUpdate
     * also log under their own tags ("unbind", "updateSharingAccount").
     */
    private static String logTag = "ConnecMethod";

    /**
     * Static counter changed only by logReceiveCount, for type -100 messages. It is shared across
     * all devices, is not synchronized, and no shown code resets it.
     */
    private static int receiveCount = 0;

    // create Message

    public static String buildCommandJson(byte commandType, Object content)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("COMMAND_TYPE", commandType);
            json.put("CUID", LoginSession.getCurrentUsername().replace("@", "\\40"));
            json.put("CONTENT", content);
        }
        catch (Exception e)
        {
            Logger.printThrowable(logTag, e);
        }
        return json.toString();
    }

    // Notifications Handle

    private static void compareFirmwareVersion(String content)
    {
        try
        {
            // Absent fields read as "" through optString. Integer.parseInt("") then throws
            // NumberFormatException, which this JSONException catch does not handle, so it ends in
            // dispatchCommand's catch-all. A null device from getDevice ends up there the same
            // way.
            JSONObject jsonObject = new JSONObject(content);

            String puid = jsonObject.optString("PUID");

            String versionName = jsonObject.optString("versionName");
            String versionCode = jsonObject.optString("versionCode");

            Device device = DeviceManager.getInstance().getDevice(
                    O2obUserManager.getInstance().getCurrentUser().getUsername(), puid);

            // Only a strictly greater code updates the record and tags the payload "3"; anything
            // else tags it "10". With 5 stored, "6" stores 6 with its name and tags "3", while "5"
            // or "4" leaves the record alone and tags "10".
            if (Integer.parseInt(versionCode) > device.getDeviceVersionCode())
            {
                device.setDeviceVersionCode(Integer.parseInt(versionCode));
                device.setDeviceVersionName(versionName);
                DeviceManager.getInstance().update(device);

                jsonObject.put("VersionStatus", "3");
            }
            else
            {
                jsonObject.put("VersionStatus", "10");
            }

            // The message carries the incoming object with VersionStatus added. If no handler is
            // registered, the store change still stands but nothing is posted.
            Handler handler = MainHandler.getInstance().getHandler();

            if (handler != null)
            {
                Message message = handler.obtainMessage();
                message.obj = jsonObject;
                message.what = 936;
                handler.sendMessage(message);
            }

        }
        catch (JSONException e)
        {
            Logger.printThrowable(logTag, e);
        }
    }

    /**
     * Handles type 75. VersionInfo must be present, because getJSONObject throws if it is missing
     * and the broad catch then logs and drops the update. Unlike compareFirmwareVersion it does no
     * comparison: it overwrites name and code, clears the need-update flag, and posts what 936
     * with the untouched incoming object.
     */
    private static void handleFirmwareVersionInfo(String content)
    {
        try
        {
            JSONObject oJSONObject = new JSONObject(content);
            JSONObject versionInfoJSONObject = oJSONObject.getJSONObject("VersionInfo");

            String puid = oJSONObject.optString("PUID");
            String versionName = versionInfoJSONObject.getString("versionName");
            String versionCode = versionInfoJSONObject.getString("versionCode");

            Device device =
                    DeviceManager.getInstance().getDevice(
                            O2obUserManager.getInstance().getCurrentUser().getUsername(), puid);
            device.setIsNeedUpdateFirmware(false);
            device.setDeviceVersionName(versionName);
            device.setDeviceVersionCode(Integer.parseInt(versionCode));
            DeviceManager.getInstance().update(device);

            Handler handler = MainHandler.getInstance().getHandler();
            if (handler != null)
            {
                Message message = handler.obtainMessage();
                message.obj = oJSONObject;
                message.what = 936;
                handler.sendMessage(message);
            }
        }
        catch (Exception e)
        {
            Logger.printThrowable(logTag, e);
        }
    }

    /**
     * Handles type 72, a full status snapshot. Version info and DeviceAuthority are optional
     * blocks. LED6, audio, indicator light and weight sensor are written every time, followed by a
     * single store write and a what 936 post of the whole object.
     */
    private static void handleDeviceStatusUpdate(String content)
    {
        try
        {
            Logger.checkEnabled(logTag, content);
            JSONObject oJSONObject = new JSONObject(content);

            Handler handler = MainHandler.getInstance().getHandler();

            JSONObject versionInfoJSONObject = oJSONObject.optJSONObject("VersionInfo");
            String puid = oJSONObject.optString("PUID", null);
            // A missing VersionStatus counts as "0", which clears the need-update flag when
            // VersionInfo is present. Only "0" and "4" change the flag; any other value leaves it
            // as stored.
            String version_status = oJSONObject.optString("VersionStatus", "0");
            // Absent fields fall back to defaults and are saved anyway: 0 for AudioStatus and
            // Led6Status, 1 for WeightSensor and StatusLed. A snapshot that carries only PUID
            // therefore stores audio 0, LED6 0, sensor 1 and light 1.
            int audioStatus = oJSONObject.optInt("AudioStatus", 0);
            int Led6Status = oJSONObject.optInt("Led6Status", 0);
            int weightSensorStatus = oJSONObject.optInt("WeightSensor", 1);
            int indicateLightStatus = oJSONObject.optInt("StatusLed", 1);

            Device device = DeviceManager.getInstance().findDevice(
                    O2obUserManager.getInstance().getCurrentUser().getUsername(), puid);
            if (versionInfoJSONObject != null)
            {
                // A JSONException while reading versionName or versionCode is logged here, and the
                // rest of the snapshot still applies. A non-numeric versionCode throws
                // NumberFormatException, which passes this catch and the outer JSONException
                // catch, so no status fields are saved.
                try
                {
                    device.setDeviceVersionName(versionInfoJSONObject.getString("versionName"));
                    device.setDeviceVersionCode(Integer.parseInt(versionInfoJSONObject.getString("versionCode")));
                    if (version_status.equals("0"))
                    {
                        device.setIsNeedUpdateFirmware(false);
                    }
                    else if (version_status.equals("4"))
                    {
                        device.setIsNeedUpdateFirmware(true);
                    }
                }
                catch (JSONException e)
                {
                    Logger.printThrowable(logTag, e);
                }
            }

            // When DeviceAuthority is missing the permissions are left as they were, and the LED,
            // audio and sensor values below are still saved.
            if (oJSONObject.optString("DeviceAuthority", null) != null)
            {
                JSONObject cJsonObject =
                        new JSONObject(oJSONObject.getString("DeviceAuthority"));
                // All five permission flags are required. If one is missing, getBoolean throws and
                // control jumps to the outer catch, skipping the LED and sensor writes, the store
                // update and the message below.
                boolean ppermit = cJsonObject.getBoolean("CallPermission");
                boolean ffpermit = cJsonObject.getBoolean("FeedPermission");
                boolean pcpermit = cJsonObject.getBoolean("PhotoPermission");
                boolean vempermit = cJsonObject.getBoolean("VideoPermission");
                boolean opendeferm = cJsonObject.getBoolean("OpenStatus");

                device.setCallPermission(ppermit);
                device.setFeedPermission(ffpermit);
                device.setPhotoPermission(pcpermit);
                device.setVideoPermission(vempermit);
                device.setOpenStatus(opendeferm);
            }

            device.setDeviceLed6Status(Led6Status);
            device.setDeviceAudioStatus(audioStatus);
            device.setIndicateLightStatus(indicateLightStatus);
            device.setWeightSensorStatus(weightSensorStatus);

            DeviceManager.getInstance().update(device);

            if (handler != null)
            {
                Message message = handler.obtainMessage();
                message.obj = oJSONObject;
                message.what = 936;
                handler.sendMessage(message);
            }
        }
        catch (JSONException e)
        {
            Logger.printThrowable(logTag, e);
        }
    }

    /**
     * Handles type 58. The CUID is unescaped back to "@" form to find the device. Nothing happens,
     * not even a toast, unless a main handler exists.
     */
    private static void handleFeedResult(String cuid,String puid, int resultCode, String data)
    {
        try
        {
            Device device=DeviceManager.getInstance().getDevice(cuid.replace("\\40", "@"),puid);
            // Compares the stored deviceId, not the PUID argument, with the session id. Results
            // for a device that is not currently selected are ignored.
            if(device==null||!device.getDeviceId().equals(AppConfig.getInstance().getSessionId())){
                return;
            }
            Handler handler = MainHandler.getInstance().getHandler();
            if (handler != null)
            {
                if (resultCode == 0)
                {
                    JSONObject resultJson = new JSONObject(data);
                    JSONArray dataArray = null;
                    // A missing "overfeed" reads as 0, the normal case: history and feedInfo are
                    // saved and a success toast is shown. Any non-zero value sends only the empty
                    // what 950 message and saves nothing.
                    int isOverLoad = resultJson.optInt("overfeed", 0);
                    if (isOverLoad == 0)
                    {
                        dataArray = resultJson.optJSONArray("data");
                        JSONObject feedInfo = resultJson.optJSONObject("feedInfo");
                        FeedingManager.saveFeedHistory(dataArray,puid);
                        FeedingManager.updateFeedingInfo(puid, feedInfo);
                        ToastUtil.showToastInMain(O2obApplication.getInstance().getResources()
                                .getString(R.string.feed_success));
                    }
                    else
                    {
                        handler.sendEmptyMessage(950);
                    }
                }
                else
                {
                    ToastUtil.showToastInMain(O2obApplication.getInstance().getResources()
                            .getString(R.string.feed_fault));
                }
            }
        }
        catch (Exception e)
        {
            Logger.printThrowable(logTag, e);
        }
    }

    /**
     * Handles type 61. On result 0 the whole reply JSON goes to FeedingManager.refreshFeedPlans
     * for that PUID; otherwise an add-failure toast is shown. Types 63 and 53 below follow the
     * same pattern and differ only in the failure text.
     */
    private static void handleAddPlanResult(String puid, String data, int resultCode)
    {
        try
        {
            if (resultCode == 0)
            {
                JSONObject resultJson = new JSONObject(data);
                FeedingManager.refreshFeedPlans(puid, resultJson);
            }
            else
            {
                ToastUtil.showToastInMain(O2obApplication.getInstance().getResources()
                        .getString(R.string.add_plan_failure));
            }
        }
        catch (Exception e)
        {
            Logger.printThrowable(logTag, e);
        }
    }

    /**
     * Handles type 63. Same flow as handleAddPlanResult, with the delete-failure toast.
     */
    private static void handleDeletePlanResult(String puid, String data, int resultCode)
    {
        try
        {
            if (resultCode == 0)
            {
                JSONObject resultJson = new JSONObject(data);
                FeedingManager.refreshFeedPlans(puid, resultJson);
            }
            else
            {
                ToastUtil.showToastInMain(O2obApplication.getInstance().getResources()
                        .getString(R.string.delete_plan_failure));
            }
        }
        catch (Exception e)
        {
            Logger.printThrowable(logTag, e);
        }
    }

    /**
     * Handles type 53. Same flow as handleAddPlanResult, with the set-failure toast.
     */
    private static void handleSetPlanResult(String puid, String data, int resultCode)
    {
        try
        {
            if (resultCode == 0)
            {
                JSONObject resultJson = new JSONObject(data);
                FeedingManager.refreshFeedPlans(puid, resultJson);
            }
            else
            {
                ToastUtil.showToastInMain(O2obApplication.getInstance().getResources()
                        .getString(R.string.set_plan_failure));
            }
        }
        catch (Exception e)
        {
            Logger.printThrowable(logTag, e);
        }
    }

    /**
     * Handles type 64. A non-zero code shows the failure toast, and processing then continues to
     * the steps below.
     */
    private static void handleSetAudioResult(String userName,String puid, int resultCode,String data)
    {
        try
        {
            if(resultCode != 0){
                ToastUtil.showToastInMain(O2obApplication.getInstance().getResources().getString(R.string.setFeedAudioFailure));
            }
            String currentUserName = O2obUserManager.getInstance().getCurrentUser().getUsername().toLowerCase().replace("@", "\\40");
            if(currentUserName.equals(userName)){
                return;
            }
            JSONObject json = new JSONObject(data);
            // A missing audioType stores 0. The refresh message what 105 carries no payload and is
            // sent only when this PUID is the session device.
            int audioType = json.optInt("audioType", 0);
            Device device = DeviceManager.getInstance().findDevice(O2obUserManager.getInstance().getCurrentUser().getUsername(), puid);
            if (device == null)
            {
                return;
            }
            device.setDeviceAudioType(audioType);
            DeviceManager.getInstance().update(device);
            if(puid.equals(AppConfig.getInstance().getSessionId())){
                DeviceManager.getInstance().update(device);
                Handler handler = MainHandler.getInstance().getHandler();
                if (handler != null)
                {
                    Message message = handler.obtainMessage();
                    message.what = 105;
                    handler.sendMessage(message);
                }
            }
        }
        catch (Exception e)
        {
            Logger.printThrowable(logTag, e);
        }
    }

    /**
     * Handles type -11, the reply to turning the weight sensor on. reportWeightSensorOffResult
     * mirrors it for type -13 with what 1001 and a different fixed text.
     */
    private static void reportWeightSensorOnResult(int resultCode)
    {
        if (resultCode == 0)
        {
            Handler handler = MainHandler.getInstance().getHandler();
            if (handler != null)
            {
                Message message = handler.obtainMessage();
                // Success posts what 1000 with no payload; failure shows a fixed text toast
                // instead (on the main thread: replies arrive on the XMPP thread).
                message.what = 1000;
                handler.sendMessage(message);
            }
        }
        else
        {
            ToastUtil.showToastInMain("称重传感器打开失败");
        }

    }

    /**
     * Handles type -13: what 1001 on success, or a fixed-text toast on failure.
     */
    private static void reportWeightSensorOffResult(int resultCode)
    {
        if (resultCode == 0)
        {
            Handler handler = MainHandler.getInstance().getHandler();
            if (handler != null)
            {
                Message message = handler.obtainMessage();
                message.what = 1001;
                handler.sendMessage(message);
            }
        }
        else
        {
            ToastUtil.showToastInMain("称重传感器关闭失败");
        }
    }

    /**
     * Handles type 68. The PUID argument is unused; it only records the current wall-clock
     * milliseconds as AppConfig's start time.
     */
    private static void recordLastActiveTime(String puid)
    {
        AppConfig.getInstance().setStartTime(System.currentTimeMillis());
    }

    /**
     * Each call starts a new thread, so the network send never runs on the caller's thread. Calls
     * made close together may reach the connection in any order.
     */
    public static void sendChatMessage(final String to, final String message)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // createChat is given a null listener, so replies do not arrive through this
                    // chat object. The message is logged through the "XMPP" printer only after
                    // sendMessage returns.
                    XmppConnectionManager.getInstance().getConnection().getChatManager()
                            .createChat(to, null).sendMessage(message);
                    getXmppConnection().json(message);
                }
                catch (Exception e)
                {
                    // Any failure is logged under the "XMPP" tag and nothing is retried, including
                    // a missing connection, which surfaces as an exception from the getter chain.
                    getXmppConnection().e(e, "");
                }
            }
        }).start();
    }

    /**
     * 更新设备时区
     */
    private static void updateDeviceTimeCity(String puid, String content)
    {
        try
        {
            // Handles type 91. "city" is required; a missing key throws and is logged. The city is
            // stored on the device, and only for the session device is what 100 posted with the
            // parsed JSON as obj.
            JSONObject json = new JSONObject(content);
            String city = json.getString("city");
            Device device = DeviceManager.getInstance().findDevice(O2obUserManager.getInstance().getCurrentUser().getUsername(), puid);
            if (device == null)
            {
                return;
            }
            device.setDeviceTimeCity(city);
            DeviceManager.getInstance().update(device);

            if (puid.equals(AppConfig.getInstance().getSessionId()))
            {
                Message message = new Message();
                message.what = 100;
                Handler handler = MainHandler.getInstance().getHandler();
                if (handler != null)
                {
                    message.obj = json;
                    handler.sendMessage(message);
                }
                DeviceManager.getInstance().update(device);
            }

        }
        catch (Exception e)
        {
            Logger.printThrowable(logTag, e);
        }
    }

    /**
     * 更新监听音量
     */
    private static void updateDeviceVolume(String puid, String content)
    {
        try
        {
            // Handles type 56. A missing deviceVolume stores 0. The message is built before the
            // lookup, so an unknown device returns without posting anything.
            JSONObject json = new JSONObject(content);
            int deviceVolume = json.optInt("deviceVolume", 0);

            Message message = new Message();
            message.what = 104;

            Device device = DeviceManager.getInstance()
                    .findDevice(O2obUserManager.getInstance().getCurrentUser().getUsername(), puid);
            if (device == null)
            {
                return;
            }
            device.setDeviceAudioVolume(deviceVolume);
            DeviceManager.getInstance().update(device);

            if (puid.equals(AppConfig.getInstance().getSessionId()))
            {
                DeviceManager.getInstance().update(device);

                Handler handler = MainHandler.getInstance().getHandler();
                if (handler != null)
                {
                    // what 104 carries no payload. Receivers must read the new volume from the
                    // stored device, which has already been updated.
                    handler.sendMessage(message);
                }
            }
        }
        catch (Exception e)
        {
            Logger.printThrowable(logTag, e);
        }
    }

    /**
     * Handles type 71. A missing AudioStatus stores 0. The store write comes before the broadcast,
     * so receivers that reread the device see the new value; the Intent carries no extras.
     */
    private static void updateAudioStatus(String puid, String content)
    {
        Logger.checkEnabled(logTag, content);
        try
        {
            JSONObject json = new JSONObject(content);
            int audioStatus = json.optInt("AudioStatus", 0);
            Device device = DeviceManager.getInstance().getDevice(O2obUserManager.getInstance().getCurrentUser().getUsername(), puid);
            if (device == null)
            {
                return;
            }
            device.setDeviceAudioStatus(audioStatus);
            DeviceManager.getInstance().update(device);
            if(puid.equals(AppConfig.getInstance().getSessionId())){
                // 更新 视频/监听 声音的图标
                Intent intent = new Intent("com.galberex.hp.action.update_video_sound_status");
                O2obApplication.getInstance().sendBroadcast(intent);
                // 更新设备信息
                DeviceManager.getInstance().update(device);
            }
        }
        catch (JSONException e)
        {
            Logger.printThrowable(logTag, e);
        }
    }

    /**
     * 发送复位命令返回 发送重启设备指令返回
     */
    private static void notifyRebootResult(String puid, int resultCode)
    {
        // Handles type 94. The refresh broadcast goes out before the outcome is known locally,
        // then the toast wraps the device name in quotes; a device named Kitchen gives
        // "\"Kitchen\"" followed by the restart text.
        Intent intent = new Intent("com.galberex.hp.action.update_reboot_device_view");
        O2obApplication.getInstance().sendBroadcast(intent);

        String deviceName = DeviceManager.getInstance().getDeviceName2(
                O2obUserManager.getInstance().getCurrentUser().getUsername(), puid);

        if (resultCode == 0)
        {
            ToastUtil.showToastInMain("\"" + deviceName + "\""
                    + O2obApplication.getInstance().getResources().getString(R.string.restart_success));
        }
        else
        {
            ToastUtil.showToastInMain("\"" + deviceName + "\""
                    + O2obApplication.getInstance().getResources().getString(R.string.restart_failed));
        }

        // This lookup runs after the broadcast and the toast; a device missing from the store is
        // skipped, and cancelTimer below is reached either way.
        Device device = DeviceManager.getInstance().findDevice(O2obUserManager.getInstance().getCurrentUser().getUsername(), puid);
        if (device != null)
        {
            device.setIsRebootingDevice(false);
            DeviceManager.getInstance().update(device);
        }
        AccountManager.getInstance().cancelTimer();
    }

    /**
     * Handles type 69. Led6Status is required through getInt; if it is missing the catch logs it
     * and nothing is stored. The broadcast, which carries no extras, goes out only for the session
     * device and after the store write.
     */
    private static void updateLed6Status(String puid, String content)
    {
        try
        {
            JSONObject json = new JSONObject(content);

            Device device = DeviceManager.getInstance().findDevice(O2obUserManager.getInstance().getCurrentUser().getUsername(), puid);

            if (device == null)
            {
                return;
            }

            device.setDeviceLed6Status(json.getInt("Led6Status"));
            DeviceManager.getInstance().update(device);

            if (puid.equals(AppConfig.getInstance().getSessionId()))
            {
                DeviceManager.getInstance().update(device);
                Intent intent = new Intent("com.galberex.hp.action.update_led6_status");

                O2obApplication.getInstance().sendBroadcast(intent);
            }
        }
        catch (Exception e)
        {
            Logger.printThrowable(logTag, e);
        }
    }

    /**
     * 更新灯光状态信息
     */
    private static void updateStatusLed(String CUID, String puid, String content)
    {
        try
        {
            // Handles type 95. A missing StatusLed reads as 0. The broadcast carrying the value is
            // sent first, for any PUID, before the device lookup. The device is found by the
            // unescaped CUID rather than the current user.
            JSONObject json = new JSONObject(content);
            int indicateLightStatus = json.optInt("StatusLed");

            Intent intent = new Intent("com.galberex.hp.action.update_status_led_status");
            intent.putExtra("indicateLightStatus", indicateLightStatus);
            O2obApplication.getInstance().sendBroadcast(intent);

            Device device = DeviceManager.getInstance().getDevice(CUID.replace("\\40", "@"), puid);
            // A null device throws NullPointerException, which this JSONException catch does not
            // handle, so it ends in dispatchCommand's catch-all after the broadcast has already
            // gone out.
            device.setIndicateLightStatus(indicateLightStatus);
            DeviceManager.getInstance().update(device);

            if (puid.equals(AppConfig.getInstance().getSessionId()))
            {
                DeviceManager.getInstance().update(device);
            }

        }
        catch (JSONException e)
        {
            Logger.printThrowable(logTag, e);
        }
    }

    /**
     * 更新设备信息
     */
    private static void updateSensorStatus(String cuid, String puid, String content)
    {
        try
        {
            // Handles type 97. Missing WeightSensor, StatusLed or LeftFood each store 0. After the
            // store write it posts the payload-free what 1005 to the handler whatever the PUID.
            JSONObject json = new JSONObject(content);
            int weightSensorStatus = json.optInt("WeightSensor", 0);
            int statusLed = json.optInt("StatusLed", 0);
            int leftFood = json.optInt("LeftFood", 0);
            Device device =
                    DeviceManager.getInstance()
                            .getDevice(cuid.replace("\\40", "@"), puid);
            device.setIndicateLightStatus(statusLed);
            device.setWeightSensorStatus(weightSensorStatus);
            device.setLeftFood(leftFood);
            DeviceManager.getInstance().update(device);

            if (puid.equals(AppConfig.getInstance().getSessionId())){
                DeviceManager.getInstance().update(device);
            }

            Handler handler = MainHandler.getInstance().getHandler();
            if (handler != null)
            {
                Message message = handler.obtainMessage();
                message.what = 1005;
                handler.sendMessage(message);
            }
        }
        catch (JSONException e)
        {
            Logger.printThrowable(logTag, e);
        }
    }

    /**
     * 更新体重监控信息
     */
    private static void updateWeightSensorStatus(String cuid, String puid, String content)
    {
        try
        {
            // Handles type 96. It stores the same three fields as type 97, with optInt's default
            // of 0. It then reports them in a broadcast with three extras instead of a handler
            // message.
            JSONObject json = new JSONObject(content);
            int indicateLightStatus = json.optInt("StatusLed");
            int weightSensorStatus = json.optInt("WeightSensor");
            int leftFood = json.optInt("LeftFood");

            Device device = DeviceManager.getInstance().getDevice(cuid.replace("\\40", "@"), puid);
            device.setIndicateLightStatus(indicateLightStatus);
            device.setWeightSensorStatus(weightSensorStatus);
            device.setLeftFood(leftFood);
            DeviceManager.getInstance().update(device);

            if (puid.equals(AppConfig.getInstance().getSessionId())){
                DeviceManager.getInstance().update(device);
            }

            Intent intent = new Intent("com.galberex.hp.action.update_weight_sensor_status");
            intent.putExtra("indicateLightStatus", indicateLightStatus);
            intent.putExtra("weightSensorStatus", weightSensorStatus);
            intent.putExtra("LeftFood", leftFood);
            O2obApplication.getInstance().sendBroadcast(intent);
        }
        catch (JSONException e)
        {
            Logger.printThrowable(logTag, e);
        }
    }

    /**
     * 根据返回结果进行操作
     */
    private static void notifyDeviceOperationResult(String cuid, String puid, String content, int resultCode)
    {
        Handler handler = MainHandler.getInstance().getHandler();
        // Handles type 98 and acts only for the session device. Code 0 stores sensor, light and
        // left-food values, then posts what 1006 with arg1 0. Code -1 posts arg1 -1 with no store
        // change. Any other code, such as 2, does nothing.
        if (resultCode == 0&&puid.equals(AppConfig.getInstance().getSessionId()))
        {
            try
            {   JSONObject json = new JSONObject(content);
                int weightSensorStatus = json.optInt("WeightSensor", 0);
                int indicateLightStatus = json.optInt("StatusLed", 0);
                int leftFood = json.optInt("LeftFood", 0);
                Device device = DeviceManager.getInstance().getDevice(cuid.replace("\\40", "@"), puid);
                device.setIndicateLightStatus(indicateLightStatus);
                device.setWeightSensorStatus(weightSensorStatus);
                device.setLeftFood(leftFood);
                DeviceManager.getInstance().update(device);

                if (puid.equals(AppConfig.getInstance().getSessionId())){
                    DeviceManager.getInstance().update(device);
                }
            }
            catch (Exception e)
            {
                // A store failure is only logged here, so the arg1 0 message below is still
                // posted.
                Logger.printThrowable(logTag, e);
            }
            if (handler != null)
            {
                Message message = handler.obtainMessage();
                message.what = 1006;
                message.arg1 = 0;
                handler.sendMessage(message);
            }
        }else if(resultCode == -1&&puid.equals(AppConfig.getInstance().getSessionId())){
            if (handler != null)
            {
                Message message = handler.obtainMessage();
                message.what = 1006;
                message.arg1 = -1;
                handler.sendMessage(message);
            }
        }
    }

    /**
     * 更新设备权限信息
     */
    private static void updateDevicePermissions(String puid, String content)
    {
        try
        {
            // Handles type 90. All five permission booleans are required, and a missing one aborts
            // before any is stored. A null device throws inside the try and is logged. For the
            // session device it then posts what 947 with no payload.
            JSONObject jsonObject = new JSONObject(content);
            Device device = DeviceManager.getInstance().findDevice(O2obUserManager.getInstance().getCurrentUser().getUsername(), puid);

            device.setOpenStatus(jsonObject.getBoolean("OpenStatus"));
            device.setPhotoPermission(jsonObject.getBoolean("PhotoPermission"));
            device.setCallPermission(jsonObject.getBoolean("CallPermission"));
            device.setFeedPermission(jsonObject.getBoolean("FeedPermission"));
            device.setVideoPermission(jsonObject.getBoolean("VideoPermission"));
            DeviceManager.getInstance().update(device);

            if (puid.equals(AppConfig.getInstance().getSessionId()))
            {
                DeviceManager.getInstance().update(device);
                Message message = new Message();
                message.what = 947;
                Handler handler = MainHandler.getInstance().getHandler();
                if (handler != null)
                {
                    handler.sendMessage(message);
                }
            }
        }
        catch (Exception e)
        {
            Logger.printThrowable(logTag, e);
        }
    }

    /**
     * Counts type -100 messages across all devices. The log line is the PUID, the fixed label and
     * the running total; the third message from P1 logs "P1接收次数:3".
     */
    private static void logReceiveCount(String puid)
    {
        receiveCount = receiveCount + 1;
        Logger.checkEnabled(logTag, puid + "接收次数:" + receiveCount);
    }

    /**
     * Type 87 lands here and is accepted with no effect.
     */
    private static void handleNoOpCommand(String content)
    {
    }

    /**
     * Type 62 lands here and is accepted with no effect.
     */
    private static void handleNoOpResult(int resultCode, String content)
    {
    }

    /**
     * Type 76 lands here with the whole message and is accepted with no effect.
     */
    private static void handleNoOpNotice(String jsonString)
    {
    }

    /**
     * Handles type 92. "city" must be present or the method aborts. The device is written back
     * with no field changed, and the session device gets what 953 carrying the parsed JSON, city
     * included.
     */
    private static void notifyDeviceCityUpdate(String puid, String content)
    {
        try
        {
            JSONObject json = new JSONObject(content);
            String city = json.getString("city");
            Device device = DeviceManager.getInstance().findDevice(O2obUserManager.getInstance().getCurrentUser().getUsername(), puid);
            if (device == null)
            {
                return;
            }
            DeviceManager.getInstance().update(device);
            if(puid.equals(AppConfig.getInstance().getSessionId())){
                Message message = new Message();
                Handler handler = MainHandler.getInstance().getHandler();
                if (handler != null)
                {
                    message.obj = json;
                    message.what = 953;
                    handler.sendMessage(message);
                }
                DeviceManager.getInstance().update(device);
            }
        }
        catch (Exception e)
        {
            Logger.printThrowable(logTag, e);
        }
    }

    /**
     * Handles type 88. It follows the same steps as notifyDeviceCityUpdate but posts what 100.
     * That is the same what value updateDeviceTimeCity uses, so what 100 receivers get a JSON
     * object with "city" from either path.
     */
    private static void notifyDeviceCityChanged(String puid, String content)
    {
        try
        {
            JSONObject json = new JSONObject(content);
            String city = json.getString("city");
            Device device = DeviceManager.getInstance().findDevice(O2obUserManager.getInstance().getCurrentUser().getUsername(), puid);
            if (device == null)
            {
                return;
            }
            DeviceManager.getInstance().update(device);
            if (puid.equals(AppConfig.getInstance().getSessionId()))
            {
                Message message = new Message();

                message.what = 100;

                Handler handler = MainHandler.getInstance().getHandler();
                if (handler != null)
                {
                    message.obj = json;
                    handler.sendMessage(message);
                }
                DeviceManager.getInstance().update(device);
            }
        }
        catch (Exception e)
        {
            Logger.printThrowable(logTag, e);
        }
    }

    /**
     * Handles type 82. CONTENT is posted unparsed as a String with what 940, and the handler must
     * parse it. A missing handler is logged, and the message is dropped.
     */
    private static void notifyDeviceStatusChange(String content)
    {
        try
        {
            Message message = new Message();
            message.what = 940;
            message.obj = content;
            Handler handler = MainHandler.getInstance().getHandler();
            if (handler != null)
            {
                handler.sendMessage(message);
            }
            else
            {
                Logger.checkEnabled(logTag, "handler = null");
            }
        }
        catch (Exception e)
        {
            Logger.printThrowable(logTag, e);
        }
    }

    /**
     * Handles type 73. Unlike the raw forwarders, it parses first, so invalid JSON is logged and
     * nothing is posted. What 937 carries the JSONObject.
     */
    private static void notifyDeviceSync(String content)
    {
        try
        {
            JSONObject oJSONObject = new JSONObject(content);
            Handler handler = MainHandler.getInstance().getHandler();

            if (handler != null)
            {
                Message message = handler.obtainMessage();
                message.obj = oJSONObject;
                message.what = 937;
                handler.sendMessage(message);
            }
        }
        catch (JSONException e)
        {
            Logger.printThrowable(logTag, e);
        }
    }

    /**
     * Handles type 85: raw CONTENT string as what 943, same pattern as notifyDeviceStatusChange.
     */
    private static void notifyDeviceReply(String content)
    {
        try
        {
            Message message = new Message();
            message.what = 943;
            message.obj = content;
            Handler handler = MainHandler.getInstance().getHandler();
            if (handler != null)
            {
                handler.sendMessage(message);
            }
            else
            {
                Logger.checkEnabled(logTag, "handler = null");
            }
        }
        catch (Exception e)
        {
            Logger.printThrowable(logTag, e);
        }
    }

    /**
     * Handles type 89: raw CONTENT string as what 945.
     */
    private static void notifyDeviceRequest(String content)
    {
        try
        {
            Message message = new Message();
            message.what = 945;
            message.obj = content;
            Handler handler = MainHandler.getInstance().getHandler();
            if (handler != null)
            {
                handler.sendMessage(message);
            }
            else
            {
                Logger.checkEnabled(logTag, "handler = null");
            }
        }
        catch (Exception e)
        {
            Logger.printThrowable(logTag, e);
        }
    }

    /**
     * Handles type 84. The content is logged under the "unbind" tag, then forwarded raw as what
     * 942.
     */
    private static void notifyUnbindResult(String content)
    {
        try
        {
            Logger.checkEnabled("unbind", "CONTENT:" + content);
            Message message = new Message();
            message.what = 942;
            message.obj = content;
            Handler handler = MainHandler.getInstance().getHandler();
            if (handler != null)
            {
                handler.sendMessage(message);
            }
            else
            {
                Logger.checkEnabled(logTag, "handler = null");
            }
        }
        catch (Exception e)
        {
            Logger.printThrowable(logTag, e);
        }
    }

    /**
     * Handles type 81. The content is logged under its own tag, then forwarded raw as what 939.
     */
    private static void notifySharingAccountUpdate(String content)
    {
        Logger.checkEnabled("updateSharingAccount", "data:" + content);
        try
        {
            Message message = new Message();
            message.what = 939;
            message.obj = content;
            Handler handler = MainHandler.getInstance().getHandler();
            if (handler != null)
            {
                handler.sendMessage(message);
            }
            else
            {
                Logger.checkEnabled(logTag, "handler = null");
            }
        }
        catch (Exception e)
        {
            Logger.printThrowable(logTag, e);
        }
    }

    /**
     * Handles type 83. The result reaches listeners two ways: what 941 to the handler and a
     * broadcast with the raw content under "result". The broadcast is sent even when no handler
     * exists.
     */
    private static void notifySharingPasswordCheck(String content)
    {
        try
        {
            Message message = new Message();
            message.what = 941;
            message.obj = content;
            Handler handler = MainHandler.getInstance().getHandler();
            if (handler != null)
            {
                handler.sendMessage(message);
            }
            else
            {
                Logger.checkEnabled(logTag, "handler = null");
            }

            Intent intent = new Intent("com.galberex.action.check_sharing_pasd");
            intent.putExtra("result", content);
            O2obApplication.getInstance().sendBroadcast(intent);
        }
        catch (Exception e)
        {
            Logger.printThrowable(logTag, e);
        }
    }

    /**
     * Handles type -17. Only the "value" string is posted, as what 1002; a missing key posts an
     * empty string.
     */
    private static void notifyDeviceAttributeValue(String content)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(content);
            String value = jsonObject.optString("value");

            Handler handler = MainHandler.getInstance().getHandler();

            if (handler != null)
            {
                Message message = handler.obtainMessage();
                message.what = 1002;
                message.obj = value;
                handler.sendMessage(message);
            }
        }
        catch (JSONException e)
        {
            Logger.printThrowable(logTag, e);
        }
    }

    /**
     * Handles type -15. Same as notifyDeviceAttributeValue, but posts what 1003.
     */
    private static void notifyDeviceValue(String content)
    {
        try
        {
            JSONObject oJSONObject = new JSONObject(content);
            String value = oJSONObject.optString("value");
            Handler handler = MainHandler.getInstance().getHandler();
            if (handler != null)
            {
                Message message = handler.obtainMessage();
                message.what = 1003;
                message.obj = value;
                handler.sendMessage(message);
            }
        }
        catch (JSONException e)
        {
            Logger.printThrowable(logTag, e);
        }
    }

    /**
     * Handles type -19. The "result" field, or an empty string, is posted as what 1004.
     */
    private static void notifyCommandResult(String result)
    {
        try
        {
            JSONObject resultJson = new JSONObject(result);
            String deviceUid = resultJson.optString("result");
            Handler handler = MainHandler.getInstance().getHandler();
            if (handler != null)
            {
                Message message = handler.obtainMessage();
                message.what = 1004;
                message.obj = deviceUid;
                handler.sendMessage(message);
            }
        }
        catch (JSONException e)
        {
            Logger.printThrowable(logTag, e);
        }
    }

    /**
     * Handles type 80. The store write sits outside the try, so a null device throws into
     * dispatchCommand's catch-all before anything is posted. On success it posts a new object
     * holding VersionStatus "6" and the PUID as what 936.
     */
    private static void markFirmwareNeedsUpdate(String puid){
        Device device = DeviceManager.getInstance().getDevice(O2obUserManager.getInstance().getCurrentUser().getUsername(), puid);
        device.setIsNeedUpdateFirmware(true);
        DeviceManager.getInstance().update(device);
        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("VersionStatus", "6");
            jsonObject.put("PUID", puid);
            Handler handler = MainHandler.getInstance().getHandler();
            if (handler != null)
            {
                Message message = handler.obtainMessage();
                message.obj = jsonObject;
                message.what = 936;
                handler.sendMessage(message);
            }
        }
        catch (Exception e)
        {
            Logger.printThrowable(logTag, e);
        }
    }

    /**
     * Handles type 77. It is given the whole message, not CONTENT, because it reads the top-level
     * PUID, and it posts what 936 with VersionStatus "7". Types 78 and 79 below do the same with
     * "8" and "9". Together with "3", "10" and "6" above, VersionStatus is the field receivers use
     * to tell apart the 936 messages this class builds.
     */
    private static void notifyFirmwareUpdating(String jsonString) {
        try
        {
            JSONObject jsonObject = new JSONObject(jsonString);
            String puid = jsonObject.optString("PUID");
            JSONObject json = new JSONObject();
            json.put("VersionStatus", "7");
            json.put("PUID", puid);

            Handler handler = MainHandler.getInstance().getHandler();
            if (handler != null)
            {
                Message message = handler.obtainMessage();
                message.obj = json;
                message.what = 936;
                handler.sendMessage(message);
            }
        }
        catch (Exception e)
        {
            Logger.printThrowable(logTag, e);
        }
    }

    /**
     * Handles type 78: posts what 936 with VersionStatus "8" and the top-level PUID.
     */
    private static void notifyFirmwareChecking(String jsonString) {
        try
        {
            JSONObject jsonObject = new JSONObject(jsonString);
            String puid = jsonObject.optString("PUID");
            JSONObject json = new JSONObject();
            json.put("VersionStatus", "8");
            json.put("PUID", puid);

            Handler handler = MainHandler.getInstance().getHandler();
            if (handler != null)
            {
                Message message = handler.obtainMessage();
                message.obj = json;
                message.what = 936;
                handler.sendMessage(message);
            }
        }
        catch (Exception e)
        {
            Logger.printThrowable(logTag, e);
        }
    }

    /**
     * Handles type 79: posts what 936 with VersionStatus "9" and the top-level PUID.
     */
    private static void notifyFirmwareFailed(String jsonString) {
        try
        {
            JSONObject jsonObject = new JSONObject(jsonString);
            String puid = jsonObject.optString("PUID");
            JSONObject json = new JSONObject();
            json.put("VersionStatus", "9");
            json.put("PUID", puid);

            Handler handler = MainHandler.getInstance().getHandler();
            if (handler != null)
            {
                Message message = handler.obtainMessage();
                message.obj = json;
                message.what = 936;
                handler.sendMessage(message);
            }
        }
        catch (Exception e)
        {
            Logger.printThrowable(logTag, e);
        }
    }

    /**
     * Returns an orhanobut Printer tagged "XMPP" for a single log call. It is used to pretty-print
     * raw incoming messages and sent chat text, and to log send errors.
     */
    private static com.orhanobut.logger.Printer getXmppConnection() {
        return com.orhanobut.logger.Logger.t("XMPP");
    }

    /**
     * Handles type -21: fixed success or failure text depending on whether the result code is 0.
     */
    private static void showClearDataResult(int resultCode) {
        if (resultCode == 0)
        {
            ToastUtil.showToastInMain("清除数据成功!");
        }
        else
        {
            ToastUtil.showToastInMain("清除数据失败!");
        }
    }

    /**
     * video房间满员
     */
    private static void notifyVideoRoomFull() {
        // Handles type 67 with a broadcast that carries no extras.
        Intent intent = new Intent("com.galberex.hp.action.video_room_full");
        O2obApplication.getInstance().sendBroadcast(intent);
    }

    private static void notifyVideoJoinRoom(String roomInfo) {
        // The CONTENT string goes under "roomInfo". When the message has no CONTENT, optString
        // yields "", so the extra is an empty string.
        Intent intent = new Intent("com.galberex.hp.action.video_join_room");
        intent.putExtra("roomInfo",roomInfo.toString());
        O2obApplication.getInstance().sendBroadcast(intent);
    }

    // 将命令内容原样转交给主线程 handler
    private static void forwardContentToHandler(String content) {
        // what 901 with the raw string as obj. Nothing is posted or logged when no handler exists.
        Handler handler = MainHandler.getInstance().getHandler();
        if (handler != null)
        {
            Message message = handler.obtainMessage();
            message.obj = content;
            message.what = 901;
            handler.sendMessage(message);
        }
    }

    /**
     * 设备分享被取消：广播通知并请求服务端删除该设备
     * @param deviceId
     * @param json
     */
    private static void cancelDeviceSharing(String deviceId, JSONObject json)
    {
        // Handles type 86. deviceId is the message's top-level PUID. The broadcast goes out first,
        // then a request to "device?method=delete" with that id and the current username. Its
        // response or error is only logged, and nothing is rolled back locally.
        Intent mIntent = new Intent("com.galberex.action.canceled_device_sharing");
        mIntent.putExtra("deviceId", deviceId);
        O2obApplication.getInstance().sendBroadcast(mIntent);

        Map<String, String> params = new HashMap<String, String>();
        params.put("deviceUser", deviceId);
        params.put("username", O2obUserManager.getInstance().getCurrentUser().getUsername());

        VolleyRequest.sendRequest("device?method=delete", params, new VolleyCallback()
        {
            @Override
            public void onSuccess(JSONObject result)
            {
                Logger.checkEnabled(logTag, result.toString());
            }

            @Override
            public void onError(VolleyError error)
            {
                Logger.printThrowable(logTag, error);
            }
        });
        Logger.checkEnabled(logTag, json.toString());
    }

    /**
     * Public entry for incoming command text. Handlers receive CONTENT, or for types 76 to 79 the
     * whole message, and type 86 gets the parsed body. Message order is not checked, so each
     * message is handled on its own.
     */
    public static void dispatchCommand(String message)
    {
        try
        {
            // Null, empty and "{}" bodies are dropped before logging or parsing.
            if (message == null || message.equals("{}") || message.equals(""))
            {
                return;
            }
            getXmppConnection().json(message);
            JSONObject bodyJSONObject = new JSONObject(message);
            int commandResultCode;
            int commandType;
            String commandTypeString;

            String commandContent;
            String fromPUID;
            String fromCUID;

            // optString turns a numeric COMMAND_TYPE into text, so 72 and "72" both become "72".
            // Any missing field becomes "".
            commandTypeString = bodyJSONObject.optString("COMMAND_TYPE");
            commandContent = bodyJSONObject.optString("CONTENT");
            fromPUID = bodyJSONObject.optString("PUID");
            fromCUID = bodyJSONObject.optString("CUID");
            // A missing RESULT_CODE reads as 0, which every result handler treats as success.
            commandResultCode = bodyJSONObject.optInt("RESULT_CODE");

            // "72" parses to 72. A missing type gives "", and parseInt throws; the catch below
            // logs it and nothing is dispatched.
            commandType = Integer.parseInt(commandTypeString);

            // Types with no case, including any the sender adds later, reach default and are
            // ignored silently.
            switch (commandType)
            {
                case -100:
                    logReceiveCount(fromPUID);
                    break;
                case -21:
                    showClearDataResult(commandResultCode);
                    break;
                case -19:
                    notifyCommandResult(commandContent);
                    break;
                case -17:
                    notifyDeviceAttributeValue(commandContent);
                    break;
                case -15:
                    notifyDeviceValue(commandContent);
                    break;
                case -13:
                    reportWeightSensorOffResult(commandResultCode);
                    break;
                case -11:
                    reportWeightSensorOnResult(commandResultCode);
                    break;
                case 53:
                    handleSetPlanResult(fromPUID, commandContent, commandResultCode);
                    break;
                case 56:
                    updateDeviceVolume(fromPUID, commandContent);
                    break;
                case 58:
                    handleFeedResult(fromCUID,fromPUID,commandResultCode, commandContent);
                    break;
                case 59:
                    notifyVideoJoinRoom(commandContent);
                    break;
                case 61:
                    handleAddPlanResult(fromPUID,commandContent,commandResultCode);
                    break;
                case 62:
                    handleNoOpResult(commandResultCode, commandContent);
                    break;
                case 63:
                    handleDeletePlanResult(fromPUID,commandContent,commandResultCode);
                    break;
                case 64:
                    handleSetAudioResult(fromCUID,fromPUID,commandResultCode,commandContent);
                    break;
                case 65:
                    // Type 65 has no helper: result 0 shows the intercom success text, and
                    // anything else shows the failure text.
                    if (commandResultCode == 0)
                    {
                        ToastUtil.showToastInMain(O2obApplication.getInstance().getResources()
                                .getString(R.string.intercom_success));
                        break;
                    }
                    ToastUtil.showToastInMain(O2obApplication.getInstance().getResources()
                            .getString(R.string.intercom_fail));
                    break;
                case 66:
                    forwardContentToHandler(commandContent);
                    break;
                case 67:
                    notifyVideoRoomFull();
                    break;
                case 68:
                    recordLastActiveTime(fromPUID);
                    break;
                case 69:
                    updateLed6Status(fromPUID, commandContent);
                    break;
                case 71:
                    updateAudioStatus(fromPUID, commandContent);
                    break;
                case 72:
                    handleDeviceStatusUpdate(commandContent);
                    break;
                case 73:
                    notifyDeviceSync(commandContent);
                    break;
                case 74:
                    compareFirmwareVersion(commandContent);
                    break;
                case 75:
                    handleFirmwareVersionInfo(commandContent);
                    break;
                case 76:
                    // Types 76 to 79 get the whole message because their handlers read the
                    // top-level PUID, not CONTENT.
                    handleNoOpNotice(message);
                    break;
                case 77:
                    notifyFirmwareUpdating(message);
                    break;
                case 78:
                    notifyFirmwareChecking(message);
                    break;
                case 79:
                    notifyFirmwareFailed(message);
                    break;
                case 80:
                    markFirmwareNeedsUpdate(fromPUID);
                    break;
                case 81:
                    notifySharingAccountUpdate(commandContent);
                    break;
                case 82:
                    notifyDeviceStatusChange(commandContent);
                    break;
                case 83:
                    notifySharingPasswordCheck(commandContent);
                    break;
                case 84:
                    notifyUnbindResult(commandContent);
                    break;
                case 85:
                    notifyDeviceReply(commandContent);
                    break;
                case 86:
                    // The top-level PUID names the shared device to remove, and the whole parsed
                    // body is passed for logging.
                    cancelDeviceSharing(fromPUID, bodyJSONObject);
                    break;
                case 87:
                    handleNoOpCommand(commandContent);
                    break;
                case 88:
                    notifyDeviceCityChanged(fromPUID, commandContent);
                    break;
                case 89:
                    notifyDeviceRequest(commandContent);
                    break;
                case 90:
                     updateDevicePermissions(fromPUID, commandContent);
                     break;
                case 91:
                    updateDeviceTimeCity(fromPUID, commandContent);
                    break;
                case 92:
                    notifyDeviceCityUpdate(fromPUID, commandContent);
                    break;
                case 93:
                    // Type 93 is handled inline like type 65, with the ready-to-restart success or
                    // failure text.
                    if (commandResultCode == 0)
                    {
                        ToastUtil.showToastInMain(O2obApplication.getInstance().getResources().getString(R.string.ready_restart_success));
                        break;
                    }
                    ToastUtil.showToastInMain(O2obApplication.getInstance().getResources().getString(R.string.ready_restart_failed));
                    break;
                case 94:
                     notifyRebootResult(fromPUID, commandResultCode);
                     break;
                case 95:
                    updateStatusLed(fromCUID, fromPUID, commandContent);
                    break;
                case 96:
                    updateWeightSensorStatus(fromCUID, fromPUID, commandContent);
                    break;
                case 97:
                    updateSensorStatus(fromCUID, fromPUID, commandContent);
                    break;
                case 98:
                    notifyDeviceOperationResult(fromCUID, fromPUID, commandContent,commandResultCode);
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            // Exceptions that escape the handlers end here and are logged instead of reaching the
            // caller. These include NumberFormatException from version parsing and
            // NullPointerException from missing devices.
            Logger.printThrowable(logTag, e);
        }
    }

}
