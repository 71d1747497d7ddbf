/*
 * Checks that the device info screen from the room drawer shows the model, serial number and
 * version reported by the feeder.
 */
package com.galberex.hp.settings;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.easething.happypet.R;
import com.galberex.hp.db2.DeviceManager;

import org.junit.Test;

/** Device info from the room drawer. */
public class DeviceDetailTest extends SettingsTestBase {

    @Test
    public void deviceInfoShowsWhatTheRoomLoaded() {
        openRoom();
        // the room's device?method=loadDeviceInfo has come in
        waitUntil(() -> feeder.model.equals(DeviceManager.getInstance().findDevice(USER, DEVICE).getDeviceModel()));
        Activity info = openFromDrawer(R.id.mtxt_device_info);
        assertEquals(feeder.model, text(info, R.id.mTxt_equipment_type));
        assertEquals(feeder.serialNumber, text(info, R.id.mTxt_equipment_sn));
        assertEquals(feeder.versionName, text(info, R.id.mTxt_equipment_vs));
    }
}
