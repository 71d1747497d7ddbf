package com.galberex.hp.util;

import org.json.JSONObject;

public class ArrayUtils {

    /** True when the array is null or has no elements. */
    public static boolean isEmpty(String[] array) {
        return array == null || array.length == 0;
    }

    /**
     * True when the scanned text is the pairing JSON built by AppUtil.buildApConfigJson, i.e. a
     * JSON object carrying both WIFI_AP_TAG and DEVICE_USER.
     */
    public static boolean isValidQrContent(String content) {
        if (content == null)
            return false;
        try {
            JSONObject json = new JSONObject(content);
            return json.has("WIFI_AP_TAG") && json.has("DEVICE_USER");
        } catch (Exception e) {
            return false;
        }
    }
}
