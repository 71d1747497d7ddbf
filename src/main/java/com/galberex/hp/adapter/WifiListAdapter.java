/*
 * Shows scanned Wi‑Fi networks held as JSON objects, one row per object, with the SSID text and a
 * signal icon. The icon's image level encodes signal strength and its drawable state encodes
 * whether the network is secured. getView inflates wifi_list_item when no recycled view is given
 * and reads the keys SSID, LEVEL and capabilities. setWifiList swaps the backing list.
 */
package com.galberex.hp.adapter;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.core.wifi.WifiAdmin;
import com.galberex.hp.util.Logger;

import java.util.List;

import org.json.JSONObject;

public class WifiListAdapter extends BaseAdapter {

    /**
     * WifiListAdapter对应的context
     */

    private Context context;

    /**
     * item名
     */

    private TextView ssidView;

    /**
     * wifi图标
     */

    private ImageView signalIcon;

    /**
     * 适配器装载的wifi列表
     */
    private List<JSONObject> wifiList;

    /**
     * wifi列表适配器的构造函数
     *
     * @param context  适配器对应的context
     * @param wifiList 适配器要装载的wifi列表
     */

    public WifiListAdapter(Context context, List<JSONObject> wifiList) {
        this.context = context;
        this.wifiList = wifiList;
    }

    public void setWifiList(List<JSONObject> wifiList) {
        this.wifiList = wifiList;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty, so the ListView shows no rows until setWifiList
        // supplies one.
        return wifiList != null ? wifiList.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return wifiList != null ? wifiList.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        try {
            if (convertView == null) {
                // No holder is used: the SSID and icon views are looked up again on every bind and
                // kept in fields.
                convertView = LayoutInflater.from(context).inflate(R.layout.wifi_list_item, null);
            }
            if (wifiList != null) {
                JSONObject wifi = wifiList.get(position);
                ssidView = (TextView) convertView.findViewById(R.id.wifi_ssid);
                signalIcon = (ImageView) convertView.findViewById(R.id.wifi_signal_icon);
                ssidView.setText(wifi.optString("SSID"));

                // LEVEL equal to Integer.MAX_VALUE marks an invalid reading, and the icon is
                // cleared. A missing LEVEL reads as 0 through optInt and takes the normal path.
                if (wifi.optInt("LEVEL") == Integer.MAX_VALUE) {
                    signalIcon.setImageDrawable(null);
                    Logger.verbose("WifiAdapter", wifi.optString("SSID") + " : invalid.");
                } else {
                    Logger.verbose("WifiAdapter", wifi.optString("SSID") + " : " + wifi.optInt("LEVEL"));
                    // Maps the RSSI into 4 buckets, 0 to 3, which are used as the drawable level
                    // of the signal image.
                    final int signalLevel = toSignalLevel(wifi.optInt("LEVEL"));
                    signalIcon.setImageResource(R.drawable.wifi_signal);
                    signalIcon.setImageLevel(signalLevel);
                    signalIcon.setImageResource(R.drawable.wifi_signal);
                    // get("capabilities") throws when the key is missing. The catch below then
                    // logs it, and the row keeps whatever was already set.
                    final int securityType = WifiAdmin.getSecurityType(wifi.get("capabilities").toString());
                    // Any non-zero security type selects the encrypted state set, so the drawable
                    // can show a lock.
                    final int[] drawableState = securityType != 0 ? WifiAdmin.ENCRYPTED_STATE_SET : WifiAdmin.EMPTY_STATE_SET;
                    signalIcon.setImageState(drawableState, true);
                }
            }

        } catch (Exception e) {
            // All bind errors are swallowed after logging, so one bad entry does not stop the list
            // from drawing.
            Logger.verbose("WifiAdapter", "" + e.toString());
        }

        return convertView;
    }

    /**
     * Returns -1 for the invalid marker. Otherwise it returns WifiManager's level out of 4
     * buckets, from 0 to 3.
     */
    private int toSignalLevel(int srcLevel) {
        if (srcLevel == Integer.MAX_VALUE) {
            return -1;
        }
        final int NUM_LEVELS = 4;
        return WifiManager.calculateSignalLevel(srcLevel, NUM_LEVELS);
    }

}
