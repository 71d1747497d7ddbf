package com.galberex.hp.sort;

import com.galberex.hp.SQLiteManager.model.Device;

import java.util.Comparator;

/**
 * Orders devices by state: deviceState 1 is online, anything else (0 or null) offline. ascending
 * puts online devices first; false puts them last. The sort is stable, so devices with the same
 * state keep their order.
 */
public class DeviceStateComparator implements Comparator<Device> {
    public static boolean ascending = true;

    @Override
    public int compare(Device lhs, Device rhs) {
        int l = isOnline(lhs) ? 0 : 1;
        int r = isOnline(rhs) ? 0 : 1;
        return ascending ? l - r : r - l;
    }

    private static boolean isOnline(Device device) {
        Integer state = device.getDeviceState();
        return state != null && state == 1;
    }
}
