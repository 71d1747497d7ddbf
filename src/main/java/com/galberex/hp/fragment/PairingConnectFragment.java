/*
 * Runs the connect-to-device screen of pairing, showing three step rows that each switch between
 * empty, spinner and complete. On view creation it closes an OpenFireManager session, requests
 * coarse location permission and, 1 s after the answer, compares the phone's current SSID with
 * WIFI_AP_TAG from the "QRCodeContent" argument. A match marks step 1 complete and opens the
 * application socket client with mClientHandler; a mismatch goes to ConnectFailFragment. The
 * socket handler sends a setup command, collects the JSON data chunks the device returns until
 * isEnd is non-zero, then hands the joined text to WifiListFragment. The canceled flag, set by the
 * cancel dialog, makes queued socket messages and the delayed SSID check return early.
 */
package com.galberex.hp.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.ServerConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.constant.EventKeys;
import com.galberex.hp.core.wifi.WifiAdmin;
import com.galberex.hp.command.OpenFireManager;
import com.galberex.hp.timer.PeriodicTask;
import com.galberex.hp.util.AppUtil;
import com.galberex.hp.util.DialogManager;
import com.galberex.hp.util.Logger;
import com.galberex.hp.view.SpannerImageView;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PairingConnectFragment extends BaseFragment {

    private View rootView;
    private TextView titleText;
    private TextView step1Text;
    private TextView step2Text;
    private TextView step3Text;
    private ImageView rightButton;
    private SpannerImageView step1Checked;
    private SpannerImageView step2Checked;
    private SpannerImageView step3Checked;

    private boolean step1Done = false;
    private boolean step3Done = false;
    private boolean step2Done = false;
    private boolean canceled;
    private IntentFilter wifiFilter;
    /**
     * Holds the permission subscription; cleared in onDestroyView so the permission result cannot
     * start a Wi-Fi check after the view is gone.
     */
    private CompositeDisposable permissionHelper = new CompositeDisposable();
    /**
     * Captured in onCreateView; delayed callbacks use this reference rather than getActivity(),
     * which returns null once the fragment is detached.
     */
    private FragmentActivity activity3;
    /**
     * Accumulates the "data" field of every chunk the device sends; it is never reset, so all
     * chunks reach WifiListFragment as one string.
     */
    private StringBuffer wifiList = new StringBuffer();
    private PeriodicTask connectTimer;
    private WifiAdmin receiverHelper;
    /**
     * Bound to the main looper, so the delayed SSID check runs on the UI thread and may touch the
     * step views.
     */
    private final Handler wifiCheckHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restarts the counter that sendSetupCommand reports, so the first command after
        // connecting carries 0.
        AppConfig.getInstance().retryCount = 0;
        Logger.checkEnabled("PairingConnectProduct", "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity3 = getActivity();
        rootView = (View) inflater.inflate(R.layout.pairing_connect_product, container, false);
        bindViews();
        setupCancelListener();
        setupWifiScan();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.checkEnabled("PairingConnectProduct", "onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear disposes the permission subscription, and removeCallbacksAndMessages(null) drops
        // the pending SSID check if its 1 s delay has not yet elapsed.
        permissionHelper.clear();
        wifiCheckHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.checkEnabled("PairingConnectProduct", "onStop");
        // receiverHelper is created in setupWifiScan, so it is null only if onCreateView never
        // ran.
        if (receiverHelper != null) {
            receiverHelper.stop();
            receiverHelper.release();
        }
    }

    private SocketClientHandler mClientHandler = new SocketClientHandler();
    private class SocketClientHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Logger.checkEnabled("PairingConnectProduct", "mClientHandler, msg.what = " + msg.what);
            Logger.checkEnabled("PairingConnectProduct", "mClientHandler, msg.obj = " + msg.obj);

            // Once the user has confirmed cancel, every socket message is dropped, so no later
            // navigation can replace the screen after finish.
            if (canceled) {
                Logger.checkEnabled("PairingConnectProduct", "mClientHandler, isCanceledPairing = " + canceled);
                return;
            }

            switch (msg.what) {
                // what 0 carries a text event from the socket client: either the setup-success
                // marker or a device reply containing the server-ready marker.
                case 0:
                    String fromServer = (String)msg.obj;
                    if (fromServer.equals(EventKeys.SETUP_CLIENT_SUCCESS)) {
                        Logger.checkEnabled("PairingConnectProduct", "setup client success.");

                        // First request to the device; startTimerCheck then watches step2Done, and
                        // if its limit is reached before the last chunk arrives, mTimerHandler
                        // receives 2002 and shows the connect failure.
                        sendSetupCommand();
                        startTimerCheck(1002, 10, 1000, 2002);
                    } else {
                        if (fromServer.contains(EventKeys.SOCKET_SERVER_READY)) {
                            // Incremented before parsing, so every server-ready message counts
                            // even if its JSON is malformed. Example: setup success sends 0, the
                            // first chunk raises the counter to 1 and the follow-up request sends
                            // 1.
                            AppConfig.getInstance().retryCount++;
                            try {
                                JSONObject jsonObj = new JSONObject(msg.obj.toString());
                                int isEnd = jsonObj.optInt("isEnd");
                                Logger.checkEnabled("PairingConnectProduct", jsonObj.getString("data"));

                                // optInt gives 0 when isEnd is missing, so a reply without it is
                                // treated as a partial chunk and the next one is requested.
                                if(isEnd == 0) {
                                    wifiList.append(jsonObj.getString("data"));
                                    sendSetupCommand();
                                } else {
                                    wifiList.append(jsonObj.getString("data"));
                                    // Setting step2Done lets the running timer stop at its next
                                    // tick instead of reporting a failure.
                                    step2Done = true;
                                    setStep2Status(2);
                                    setStep3Status(1);
                                    // postDelayed is this handler's own method; step 3 shows its
                                    // spinner for 2000 ms before it turns complete and the screen
                                    // switches.
                                    postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Fragment fragment = null;
                                            // Any exception here, for example from getResources
                                            // after the fragment is detached, is only logged and
                                            // no navigation happens.
                                            try {
                                                setStep3Status(2);
                                                Bundle args;
                                                if(getArguments() == null) {
                                                    args = new Bundle();
                                                } else {
                                                    // getArguments returns this fragment's own bundle,
                                                    // so the Wi-Fi list is also stored in this
                                                    // fragment's arguments.
                                                    args = getArguments();
                                                }
                                                args.putString("WIFI_LIST_CONTENT", wifiList.toString());

                                                fragment = new WifiListFragment();
                                                fragment.setArguments(args);
                                                FragmentTransaction transaction = activity3.getSupportFragmentManager().beginTransaction();
                                                transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
                                                transaction.replace(R.id.fragment_container, fragment);
                                                transaction.addToBackStack(null);
                                                transaction.commitAllowingStateLoss();
                                                activity3.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                                            } catch (Exception e) {
                                                Logger.printThrowable("PairingConnectProduct", e);
                                            }
                                        }
                                    }, 2000);
                                }
                            } catch (JSONException e) {
                                Logger.printThrowable("PairingConnectProduct", e);
                            }
                        }
                    }
                    break;
                // what 1 signals a failure event; only the setup-fail marker stops the timer and
                // shows the connect failure, other text is ignored.
                case 1:
                    String subject = (String)msg.obj;
                    if (subject.equals(EventKeys.SETUP_CLIENT_FAIL)) {
                        cancelTimerCheck();
                        showConnectFail();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private Handler mTimerHandler = new TimerHandler();
    /**
     * Receives the error codes sent from a timer's onLimitReached; 2001 and 2002 both end on the
     * same connect-failure screen.
     */
    private class TimerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Logger.checkEnabled("PairingConnectProduct", "mTimerHandler, msg.what= " + msg.what);
            switch (msg.what) {
                case 2001:
                    showConnectFail();
                    break;
                case 2002:
                    showConnectFail();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 0 clears the icon with grey text, 1 shows a spinner with grey text, 2 shows the complete
     * mark with deep blue text; any other value changes nothing.
     */
    private void setStep3Status(int imageId) {
        Logger.checkEnabled("PairingConnectProduct", toString());

        Resources res = getResources();
        if (imageId == 0) {
            step3Checked.clearImage();
            step3Text.setTextColor(res.getColor(R.color.transparent_dark_grey));
        } else if(imageId == 1) {
            step3Checked.showSpinner();
            step3Text.setTextColor(res.getColor(R.color.transparent_dark_grey));
        } else if(imageId == 2) {
            step3Checked.showComplete();
            step3Text.setTextColor(res.getColor(R.color.deep_blue));
        }
    }

    private void cancelTimerCheck() {
        Logger.checkEnabled("PairingConnectProduct", "cancelTimerCheck");
        if (connectTimer != null) {
            connectTimer.stop();
        }
    }

    /**
     * Closes the socket client, then replaces this screen with ConnectFailFragment tagged
     * AP_CONNECT_FAIL; the key is put into this fragment's own arguments bundle, which is then
     * shared with the new fragment.
     */
    private void showConnectFail() {
        Logger.checkEnabled("PairingConnectProduct", "enterInConnectFailActivity");
        O2obApplication.getInstance().closeSocketClient();

        Fragment fragment = new ConnectFailFragment();
        Bundle args = null;
        if(getArguments() == null) {
            args = new Bundle();
        } else {
            args = getArguments();
        }
        args.putString(EventKeys.CONNECT_FAIL_ITEM, EventKeys.AP_CONNECT_FAIL);
        fragment.setArguments(args);
        FragmentTransaction transaction = activity3.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
        transaction.replace(R.id.fragment_container, fragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
        activity3.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Builds SOCKET_CLIENT_READY, retryCount and host joined by commas, then sends it through the
     * socket client obtained from O2obApplication.
     */
    private void sendSetupCommand() {
        StringBuilder sb = new StringBuilder();
        sb.append(EventKeys.SOCKET_CLIENT_READY);
        sb = sb.append(",");
        sb = sb.append(AppConfig.getInstance().retryCount);
        sb = sb.append(",");
        sb = sb.append(ServerConfig.getInstance().host);

        O2obApplication.getInstance().getSocketClient().sendMessage(sb.toString());
    }

    private void checkWifiConnection() {
        // Runs 1000 ms after the permission answer and returns early if the user has cancelled
        // meanwhile.
        wifiCheckHandler.postDelayed(() -> {
            if (canceled) {
                return;
            }
            try {
                WifiInfo wifiInfo = receiverHelper.getWifiManager().getConnectionInfo();

                // Reads the same QR JSON that ClickMeFragment parsed; a JSONException is only
                // logged, which leaves step 1 spinning with no navigation.
                String infoCfg = getArguments().getString("QRCodeContent");
                JSONObject jsonObj = new JSONObject(infoCfg);
                String wifiName = jsonObj.optString("WIFI_AP_TAG");

                // WifiInfo.getSSID wraps a UTF-8 network name in double quotes, so they are
                // stripped first; for example "\"abc\"" becomes abc before it is compared with
                // WIFI_AP_TAG.
                if (wifiInfo.getSSID().replace("\"", "").equals(wifiName)) {
                    AppConfig.getInstance().needsSync = false;

                    PairingConnectFragment.this.setStep1Status(2);
                    PairingConnectFragment.this.setStep2Status(1);

                    // Socket events are delivered to mClientHandler, which carries the flow on
                    // from here.
                    String ip = AppUtil.getServerIp((Context) activity3);
                    O2obApplication.getInstance().setupSocketClient(activity3, ip, mClientHandler);
                } else {
                    showWifiConnectFail();
                }
            } catch (JSONException e) {
                Logger.printThrowable("PairingConnectProduct", e);
            }
        }, 1000);
    }

    public void setupWifiScan() {
        // Reset each time the view is created, so an earlier cancel does not block this run.
        canceled = false;

        OpenFireManager.closeSession();

        wifiFilter = new IntentFilter();
        wifiFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // The anonymous subclass routes unregisterReceiver to activity3.
        receiverHelper = new WifiAdmin(activity3) {
            @Override
            public void unregisterReceiver(BroadcastReceiver receiver) {
                activity3.unregisterReceiver(receiver);
            }
        };

        setStep1Status(1);
        // The Wi-Fi check runs once the location permission request has answered
        permissionHelper.add(new com.tbruyelle.rxpermissions2.RxPermissions(requireActivity())
                .request(new String[]{"android.permission.ACCESS_COARSE_LOCATION"})
                .subscribe((Consumer<Boolean>) granted -> {
                    // The granted value is not checked; the SSID check is scheduled whether the
                    // permission was granted or denied.
                    checkWifiConnection();
                }));
    }

    /**
     * Runs first in onCreateView because setupCancelListener needs rightButton and setupWifiScan
     * needs the step-1 views.
     */
    public void bindViews() {
        // Hide the left button
        rootView.findViewById(R.id.common_title_button_left).setVisibility(View.GONE);

        titleText = (TextView) rootView.findViewById(R.id.common_title_name);
        titleText.setText(R.string.menu_add_dev);

        // Display right button
        rightButton = (ImageView) rootView.findViewById(R.id.common_title_button_right);

        LinearLayout step = (LinearLayout) rootView.findViewById(R.id.pairing_product_connect_step1);
        // Each step row reuses the same child ids, so lookups are scoped to the row rather than to
        // rootView.
        step1Checked = (SpannerImageView) step.findViewById(R.id.pairing_step_checked);
        step1Text = (TextView) step.findViewById(R.id.pairing_step_text);
        step1Text.setText(R.string.pairing_connect_product_step1);

        step = (LinearLayout) rootView.findViewById(R.id.pairing_product_connect_step2);
        step2Checked = (SpannerImageView) step.findViewById(R.id.pairing_step_checked);
        step2Text = (TextView) step.findViewById(R.id.pairing_step_text);
        step2Text.setText(R.string.pairing_connect_product_step2);

        step = (LinearLayout) rootView.findViewById(R.id.pairing_product_connect_step3);
        step3Checked = (SpannerImageView) step.findViewById(R.id.pairing_step_checked);
        step3Text = (TextView) step.findViewById(R.id.pairing_step_text);
        step3Text.setText(R.string.pairing_connect_product_step3);

        rightButton.setVisibility(View.VISIBLE);
    }

    public void setupCancelListener() {
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("title", getResources().getString(R.string.message_dialog_system_alert));
                map.put("content", getResources().getString(R.string.confirm_calcel_device_title));
                DialogManager.showConfirmDialog(activity3, map, true, new TimeoutCallback() {
                    @Override
                    public void onComplete(final boolean confirmed) {
                        if (confirmed) {
                            // Set before anything else so queued socket messages and the pending
                            // SSID check return early.
                            canceled = true;

                            cancelTimerCheck();
                            O2obApplication.getInstance().closeSocketClient();

                            // Undoes the forceOffline flag that ClickMeFragment set when parsing
                            // the QR content.
                            AppConfig.getInstance().forceOffline = false;
                            activity3.finish();
                            activity3.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                        }
                    }
                });
            }
        });
    }

    /**
     * Same value mapping as setStep3Status; step2Done is set in the socket handler, not here.
     */
    private void setStep2Status(int imageId) {
        Logger.checkEnabled("PairingConnectProduct", toString());
        Resources res = getResources();

        if (imageId == 0) {
            step2Checked.clearImage();
            step2Text.setTextColor(res.getColor(R.color.transparent_dark_grey));
        } else if (imageId == 1) {
            step2Checked.showSpinner();
            step2Text.setTextColor(res.getColor(R.color.transparent_dark_grey));
        } else if(imageId == 2) {
            step2Checked.showComplete();
            step2Text.setTextColor(res.getColor(R.color.deep_blue));
        }
    }

    private void setStep1Status(int imageId) {
        Logger.checkEnabled("PairingConnectProduct", toString());
        Resources res = getResources();

        if (imageId == 0) {
            step1Checked.clearImage();
            step1Text.setTextColor(res.getColor(R.color.transparent_dark_grey));
        } else if (imageId == 1) {
            step1Checked.showSpinner();
            step1Text.setTextColor(res.getColor(R.color.transparent_dark_grey));
        } else if(imageId == 2) {
            // Only step 1 records its done flag in its status method.
            step1Done = true;
            step1Checked.showComplete();
            step1Text.setTextColor(res.getColor(R.color.deep_blue));
        }
    }

    /**
     * Same path as showConnectFail but tags the failure AP_SEARCH_FAIL; reached when the current
     * SSID does not match the QR WIFI_AP_TAG.
     */
    protected void showWifiConnectFail() {
        Logger.checkEnabled("PairingConnectProduct", "connectWifiFailActivity");
        O2obApplication.getInstance().closeSocketClient();

        Fragment fragment = new ConnectFailFragment();
        Bundle args = null;
        if(getArguments() == null) {
            args = new Bundle();
        } else {
            args = getArguments();
        }
        args.putString(EventKeys.CONNECT_FAIL_ITEM, EventKeys.AP_SEARCH_FAIL);
        fragment.setArguments(args);
        FragmentTransaction transaction = activity3.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
        transaction.replace(R.id.fragment_container, fragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
        activity3.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }

    /**
     * Replaces any running timer, then on each tick reads one flag chosen by which: 1001 reads
     * step1Done, 1002 step2Done, 1003 step3Done, any other value stays false. A true flag stops
     * the task; reaching the limit stops it and sends errorMessage to mTimerHandler. timer and
     * interval go to PeriodicTask.start unchanged.
     */
    private void startTimerCheck(final int which, final int timer, final int interval, final int errorMessage) {
        if (connectTimer != null) {
            connectTimer.stop();
        }

        connectTimer = new PeriodicTask() {
            @Override
            public void onTick() {
                Logger.checkEnabled("PairingConnectProduct", "timerCheck, which= " + which);
                boolean bPairingStatus = false;

                if (which == 1001) {
                    bPairingStatus = step1Done;
                } else if (which == 1002) {
                    bPairingStatus = step2Done;
                } else if (which == 1003) {
                    bPairingStatus = step3Done;
                }

                if (bPairingStatus) {
                    stop();
                    Logger.checkEnabled("PairingConnectProduct", "timerCheck succeed(time check exit): " + which);
                } else {
                    Logger.checkEnabled("PairingConnectProduct", "timerCheck ... " + which);
                }
            }

            @Override
            public void onLimitReached() {
                stop();
                Logger.checkEnabled("PairingConnectProduct", "Connect product failed.");
                // obtainMessage(...).sendToTarget posts to mTimerHandler, so the failure screen is
                // shown from that handler rather than from the timer callback.
                mTimerHandler.obtainMessage(errorMessage).sendToTarget();
            }
        };

        connectTimer.start(timer, interval);
    }
}
