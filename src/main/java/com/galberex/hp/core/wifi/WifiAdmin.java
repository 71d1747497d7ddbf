/*
 * Wraps WifiManager to switch Wi-Fi on, scan, enable saved networks and classify security strings,
 * and leaves receiver unregistration to subclasses. WifiScannerHandler repeats scans every 5
 * seconds until pause is called or three scans fail in a row. An RSSI_CHANGED broadcast restarts
 * the loop through resume. scan refreshes the cached scanResults and configuredNetworks, which
 * release and the receiver also touch. stop, which finalize also calls, unregisters the receiver
 * only while receiverState is registering or registered.
 */
package com.galberex.hp.core.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.easething.happypet.R;
import com.galberex.hp.util.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;

public abstract class WifiAdmin {
    public final static int[] EMPTY_STATE_SET = new int[]{};
    // Lock
    public final static int[] ENCRYPTED_STATE_SET = new int[]{R.attr.state_encrypted};
    private final static int THROTTLE_MAX_RETRY = 3;
    private final static int STATE_REGISTERED = 1001;
    private final static int STATE_REGISTERING = 1002;
    private final static int STATE_UNREGISTERING = 1003;
    private final static int STATE_UNREGISTERED = 1004;
    private List<ScanResult> scanResults;
    private WifiScannerHandler scannerHandler;
    private List<WifiConfiguration> configuredNetworks;
    /**
     * Starts as UNREGISTERED; stop moves REGISTERING or REGISTERED through UNREGISTERING to
     * UNREGISTERED.
     */
    private int receiverState = STATE_UNREGISTERED;
    private WifiManager wifiManager;
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.verbose("WifiAdmin", "WifiAdmin, mWifiStateReceiver,action= " + intent.getAction());
            if (intent.getAction().equals("android.net.wifi.RSSI_CHANGED")) {
                scannerHandler.resume();
            } else if (!intent.getAction().equals("android.net.wifi.STATE_CHANGE") && (!intent.getAction().equals("android.net.wifi.WIFI_STATE_CHANGED")) && (intent.getAction().equals("android.net.wifi.SCAN_RESULTS"))) {
                scanResults = wifiManager.getScanResults();
                int i = 0;
                while (i < scanResults.size()) {
                    Logger.verbose("WifiAdmin", "Scan Result_" + i + ": " + scanResults.get(i).SSID);
                    i += 1;
                }
            }
        }
    };

    public WifiAdmin(Context context) {
        // Created but never scheduled
        new TimerTask() {
            @Override
            public void run() {
                stop();
            }
        };
        Logger.verbose("WifiAdmin", "WifiAdmin");
        // Wi-Fi is enabled right away, so creating an instance can switch the radio on.
        this.wifiManager = ((WifiManager) context.getSystemService("wifi"));
        this.wifiManager.getConnectionInfo();
        enableWifi();
        // The no-argument Handler binds to the constructing thread's Looper, so the constructor
        // must run on a thread that has one, and scans then run on that thread.
        this.scannerHandler = new WifiScannerHandler();
    }

    public void release() {
        if (this.scannerHandler != null) {
            this.scannerHandler.pause();
        }
        if (this.scanResults != null) {
            this.scanResults.clear();
        }
    }

    public void enableAllNetworks() {
        this.configuredNetworks = this.wifiManager.getConfiguredNetworks();
        Iterator iterator = this.configuredNetworks.iterator();
        while (iterator.hasNext()) {
            WifiConfiguration conf = (WifiConfiguration) iterator.next();
            // Passing false enables each saved network without disabling the others.
            this.wifiManager.enableNetwork(conf.networkId, false);
        }
    }

    public boolean scan() {
        // startScan only requests a scan. The lists read right after come from earlier results
        // until SCAN_RESULTS arrives.
        boolean status = this.wifiManager.startScan();
        this.scanResults = this.wifiManager.getScanResults();
        this.configuredNetworks = this.wifiManager.getConfiguredNetworks();
        return status;
    }

    @Override
    protected void finalize() {
        try {
            super.finalize();
            stop();
        } catch (Throwable e) {
            Logger.printThrowable("WifiAdmin", e);
        }
    }

    public synchronized void stop() {
        // Skipped when already unregistered or unregistering, so repeated calls unregister at most
        // once; synchronized serializes calls from stop and finalize.
        if ((this.receiverState == STATE_REGISTERING) || (this.receiverState == STATE_REGISTERED)) {
            this.receiverState = STATE_UNREGISTERING;
            Logger.verbose("WifiAdmin", "unRegisterReceiver");
            unregisterReceiver(this.wifiStateReceiver);
            this.receiverState = STATE_UNREGISTERED;
        }
    }

    public abstract void unregisterReceiver(BroadcastReceiver wifiStateReceiver);

    public WifiManager getWifiManager() {
        return this.wifiManager;
    }

    public void enableWifi() {
        if (!this.wifiManager.isWifiEnabled()) {
            this.wifiManager.setWifiEnabled(true);
        }
    }

    public static int getSecurityType(String securityStr) {
        // Order matters: "[WAPI-PSK]" also contains "PSK", so it must return 6 before the PSK
        // test. "[WPA2-PSK-CCMP]" gives 2, "[WPA-EAP]" gives 5, and "[ESS]" gives 0.
        if (securityStr.contains("WAPI-PSK")) {
            return 6;
        }
        if (securityStr.contains("WAPI-CERT")) {
            return 7;
        }
        if (securityStr.contains("WEP")) {
            return 1;
        }
        if (securityStr.contains("PSK")) {
            return 2;
        }
        if (securityStr.contains("EAP")) {
            return 5;
        }
        return 0;
    }

    public List<WifiConfiguration> getConfiguredNetworks() {
        this.configuredNetworks = this.wifiManager.getConfiguredNetworks();
        return this.configuredNetworks;
    }

    private class WifiScannerHandler extends Handler {
        /**
         * Counts consecutive failed scans; a success, pause, or reaching the limit resets it to 0.
         */
        private int retryCount;

        private WifiScannerHandler() {
            this.retryCount = 0;
        }

        void pause() {
            Logger.verbose("WifiAdmin", "WifiScannerHandler,pause");
            this.retryCount = 0;
            removeMessages(0);
        }

        void resume() {
            Logger.verbose("WifiAdmin", "WifiScannerHandler,resume");
            // Does nothing when message 0 is already queued, so repeated RSSI broadcasts don't
            // stack parallel scan loops.
            if (!hasMessages(0)) {
                sendEmptyMessage(0);
            }
        }

        @Override
        public void handleMessage(Message message) {
            Logger.verbose("WifiAdmin", "WifiScannerHandler,handleMessage,mRetry= " + this.retryCount);
            boolean scanSuccess = scan();
            if (scanSuccess) {
                this.retryCount = 0;
            } else {
                this.retryCount += 1;
                // Example: two failures reschedule with retryCount 1 and then 2. The third failure
                // reaches 3, resets to 0 and returns without rescheduling, so scanning stops until
                // resume.
                if (this.retryCount >= THROTTLE_MAX_RETRY) {
                    this.retryCount = 0;
                    return;
                }
            }
            sendEmptyMessageDelayed(0, 5000L);
        }
    }
}
