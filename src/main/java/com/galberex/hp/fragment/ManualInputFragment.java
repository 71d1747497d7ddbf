/*
 * Lets the user type a device entry code into a framed input field and turns a finished code into
 * either a device-setup step or a bind or friend request. When the text reaches the field's total
 * length, a TextWatcher hides the keyboard and posts message 0 to pairingHandler with a 200 ms
 * delay. The handler checks the key and posts either 1, which shows an error popup, or 2, which
 * shows a progress dialog and calls handleDeviceId. startListening also gives pairingHandler to
 * MainHandler; case 946 ends the screen with success and case 951 with failure. The cancelled
 * flag, set from the cancel confirmation, makes pending 1 and 2 messages do nothing.
 */
package com.galberex.hp.fragment;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.easething.happypet.R;
import com.galberex.hp.activity.HappyPetMainActivity;
import com.galberex.hp.command.OpenFireManager;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.ServerConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.handler.MainHandler;
import com.galberex.hp.core.net.VolleyCallback;
import com.galberex.hp.core.net.VolleyRequest;
import com.galberex.hp.util.AppUtil;
import com.galberex.hp.util.DialogManager;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.StringUtil;
import com.galberex.hp.util.ToastUtil;
import com.galberex.hp.view.FrameEditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ManualInputFragment extends BaseFragment {

    /**
     * Tag used for every log call in this fragment.
     */
    private static String TAG = "PairingTypeEntry";

    private View rootView;

    private FrameEditText inputView;

    private ImageView backButton;
    private ImageView rightButton;

    /**
     * error popup view
     **/
    private PopupWindow errorPopup;

    /**
     * error text content
     **/
    private TextView errorText;

    /**
     * Set when the user cancels pairing; pending messages are then ignored.
     */
    private boolean cancelled;

    /**
     * Built with the no-argument Handler constructor, so it handles messages on the Looper of the
     * thread that constructs the fragment. The message codes are 0 (check key), 1 (invalid key), 2
     * (valid key), 946 (success) and 951 (failure).
     */
    private Handler pairingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            switch (what) {
                // Posted by scheduleCheck. It is not guarded by cancelled, but the cancel path
                // removes any pending 0 messages.
                case 0:
                    String enrtyKey = msg.obj.toString();
                    verifyEntryKey(enrtyKey);
                    break;
                case 1:
                    if (!cancelled) {
                        String error = msg.obj.toString();
                        onInvalidEntryKey(error);
                    }
                    break;
                case 2:
                    if (!cancelled) {
                        Logger.checkEnabled(TAG, "MSG_CHECK_SUCCESS");
                        AppUtil.hideKeyboard(getActivity());
                        // The dialog is shown before handleDeviceId runs. The callback's onStart
                        // posts 951, which routes to onAddDeviceFail to dismiss the dialog and
                        // clear the input.
                        DialogManager.showMessageWithCallback(getActivity(), getActivity().getResources().getString(R.string.process_scan_result), new TimeoutCallback() {
                            @Override
                            public void onStart() {
                                pairingHandler.sendEmptyMessage(951);
                            }
                        }, 10 * 1000);
                        String mDeviceId = msg.obj.toString();
                        handleDeviceId(mDeviceId);
                    }
                    break;
                // Cases 946 and 951 do not check cancelled, and the cancel path does not remove
                // them.
                case 946:
                    onPairingSuccess();
                    break;
                case 951:
                    onAddDeviceFail();
                    break;
            }
        }
    };

    /**
     * deviceListStale is set before finishing so it is already true when the activity goes away.
     */
    private void onPairingSuccess() {
        DialogManager.dismissDialog();
        ToastUtil.showToastInMain(getActivity().getString(R.string.pairing_add_friends_succeed));
        AppConfig.getInstance().deviceListStale = true;
        // The transition is set just before finish so the exit uses the push-left animations.
        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        getActivity().finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HappyPetMainActivity activity = (HappyPetMainActivity) getActivity();
        Logger.verbose(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.manual_input_rqcode, container, false);
        // initViews must run first because initListeners attaches the TextWatcher to inputView,
        // which initViews finds. startListening then resets cancelled, so a recreated view accepts
        // messages again.
        initViews();
        initListeners();
        startListening();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.verbose(TAG, "onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.verbose(TAG, "onPause");
        // Any progress dialog is dismissed when the screen pauses. Clearing the text fires
        // onTextChanged with length 0, which resets inputComplete so the next full entry is
        // checked again.
        DialogManager.dismissDialog();
        inputView.setText("");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.verbose(TAG, "onResume");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.verbose(TAG, "onStop");
    }

    /**
     * Clearing the input also resets inputComplete through the TextWatcher, so the user can type a
     * new code.
     */
    private void onAddDeviceFail() {
        DialogManager.dismissDialog();
        ToastUtil.showToastInMain(getActivity().getString(R.string.adding_device_fail));
        inputView.setText("");
    }

    /**
     * Posts the id as "deviceId" to the bind URL. Only a statusCode of 0 with the fragment still
     * attached leads to any action. Other status codes do nothing, and errors are only logged.
     */
    private void bindDevice(final String deviceId) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("deviceId", deviceId);
        VolleyRequest.sendRequest(ServerConfig.getInstance().bindDeviceUrl, data, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                int statusCode = response.optInt("statusCode");
                // statusCode 0 means the device is already bound
                if (statusCode == 0 && getActivity() != null) {
                    DialogManager.dismissDialog();
                    ToastUtil.showToastInMain(getActivity().getString(R.string.binding_device_already_exists));
                    AppConfig.getInstance().deviceListStale = true;
                    getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    getActivity().finish();
                }
            }

            @Override
            public void onError(VolleyError error) {
                Logger.printThrowable(TAG, error);
            }
        });
    }

    private void handleDeviceId(String deviceId) {
        // Reverses the id and appends the suffix string. For example, "abc" becomes "cba" followed
        // by the device_id_suffix resource.
        String reversedNumber = StringUtil.reverse(deviceId) + getActivity().getResources().getString(R.string.device_id_suffix);
        Bundle bundle = getArguments();
        // With action "addDevice" in this fragment's arguments, the id is wrapped into AP config
        // JSON and handed to ClickMeFragment as "QRCodeContent". Otherwise the code goes to the
        // friend or bind path.
        if (bundle != null && "addDevice".equals(bundle.getString("action"))) {
            String finalContent = AppUtil.buildApConfigJson(reversedNumber);
            DialogManager.dismissDialog();
            Fragment connectFragment = new ClickMeFragment();
            Bundle connectBundle = new Bundle();
            connectBundle.putString("QRCodeContent",
                                    finalContent);
            connectFragment.setArguments(connectBundle);
            FragmentManager fManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fTransaction = fManager.beginTransaction();
            fTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out,
                                             R.anim.push_right_in, R.anim.push_right_out);
            fTransaction.replace(R.id.fragment_container, connectFragment);
            fTransaction.addToBackStack(null);
            // commitAllowingStateLoss does not throw if the activity state was already saved, but
            // the transaction may then be lost on restore.
            fTransaction.commitAllowingStateLoss();
        }
        else {
            // The friend check uses reversedNumber as built. Both follow-up calls receive the
            // lowercased form.
            if (!OpenFireManager.isMutualFriend(reversedNumber)) {
                onUnsupportedCode(reversedNumber.toLowerCase());
            }
            else {
                bindDevice(reversedNumber.toLowerCase());
            }
        }
    }

    /**
     * 延时验证邀请码
     */
    private void scheduleCheck(String deviceId) {
        // The keyboard is hidden at once, and the check runs 200 ms later through message 0.
        AppUtil.hideKeyboard(getActivity());
        Message msg = pairingHandler.obtainMessage();
        msg.what = 0;
        msg.obj = deviceId.toString();
        pairingHandler.sendMessageDelayed(msg, 200);
    }

    /**
     * A code whose id is not yet a mutual friend is sent on as a silent friend request, using the
     * lowercased id.
     */
    private void onUnsupportedCode(String deviceId) {
        OpenFireManager.addFriendSilently(deviceId);
    }

    /**
     * Requires initViews to have set rootView and inputView first.
     */
    public void initListeners() {
        //title bar

        TextView titleText = (TextView) rootView.findViewById(R.id.common_title_name);

        titleText.setText(R.string.string_entry_code);

        backButton = (ImageView) rootView.findViewById(R.id.common_title_button_left);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fManager = getActivity().getSupportFragmentManager();
                fManager.popBackStackImmediate();
            }
        });

        rightButton = (ImageView) rootView.findViewById(R.id.common_title_button_right);

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> message = new HashMap<String, String>();
                message.put("title", getResources().getString(R.string.message_dialog_system_alert));
                message.put("content", getResources().getString(R.string.confirm_calcel_device_title));
                DialogManager.showConfirmDialog(getActivity(), message, true, new TimeoutCallback() {
                    @Override
                    public void onComplete(boolean result) {
                        if (result) {
                            if (pairingHandler != null) {
                                Logger.verbose(TAG, "clearCurrentAction, pairingHandler messages");
                                // cancelled is set before the removals, so a 1 or 2 message
                                // already being handled, or posted later, is ignored. Pending 0
                                // messages are removed outright.
                                cancelled = true;
                                pairingHandler.removeMessages(0);
                                pairingHandler.removeMessages(1);
                                pairingHandler.removeMessages(2);
                            }
                            // forceOffline is reset before the activity finishes.
                            AppConfig.getInstance().forceOffline = false;

                            getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

                            getActivity().finish();
                        }
                    }
                });
            }
        });

        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // With a total length of 8, typing the 8th character while inputComplete is false
                // sets the flag and schedules one check. Any other change resets the flag,
                // including deletions, setText(""), or an edit that keeps 8 characters while the
                // flag is true. In that last case the next change at full length checks again.
                if (s.length() == inputView.getFrameEditTextTotalLenght() && !inputComplete) {
                    inputComplete = true;
                    scheduleCheck(s.toString());
                }
                else {
                    inputComplete = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Shows the error popup below the given view.
     */
    private void showErrorPopup(View parent, String errorContent) {

        // The popup is built only on the first call, at the input's width and 1.2 times its
        // height. For example, a height of 100 px gives 120. Later calls reuse it with new text.
        if (errorPopup == null) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rootView = inflater.inflate(R.layout.popwindow_error, null);

            errorPopup = new PopupWindow(rootView, inputView.getWidth(),
                                       (int) (inputView.getHeight() * 1.2));
        }

        errorText = (TextView) rootView.findViewById(R.id.mTxt_Show_error);

        errorText.setText(errorContent);

        errorPopup.setFocusable(false);

        // An empty BitmapDrawable background together with outside-touchable lets a touch outside
        // the popup dismiss it.
        errorPopup.setBackgroundDrawable(new BitmapDrawable());
        errorPopup.setOutsideTouchable(true);
        // Anchored directly below the given view, with no x or y offset.
        errorPopup.showAsDropDown(parent, 0, 0);
    }

    /**
     * Set when a full-length entry has scheduled a check, so the same full text triggers only one
     * check.
     */
    private boolean inputComplete = false;

    /**
     * The result is sent back through pairingHandler instead of being handled directly, so both
     * outcomes pass through the cancelled checks in cases 1 and 2.
     */
    private void verifyEntryKey(String entryKey) {

        Message msg = pairingHandler.obtainMessage();
        if (!isEntryKeyValid(entryKey)) {
            String error = getResources().getString(R.string.error_entry_key);
            msg.what = 1;
            msg.obj = error;
        }
        else {
            msg.what = 2;
            msg.obj = entryKey;
        }

        pairingHandler.sendMessage(msg);
    }

    private void onInvalidEntryKey(String error) {
        // Clearing the text also resets inputComplete through the TextWatcher before the error
        // popup appears.
        inputView.setText("");
        AppUtil.hideKeyboard(getActivity());
        showErrorPopup(inputView, error);
    }


    public void startListening() {
        // Run on every view creation, so a fragment whose view is rebuilt clears an earlier cancel
        // and hands this handler to MainHandler again.
        cancelled = false;
        MainHandler.getInstance().setHandler(pairingHandler);
    }

    private boolean isEntryKeyValid(String entryKey) {
        Logger.verbose(TAG, "checkEntryKey,entryKey= " + entryKey); return true;
    }

    public void initViews() {
        inputView = (FrameEditText) rootView.findViewById(R.id.pairing_type_entry);
        rightButton = (ImageView) rootView.findViewById(R.id.common_title_button_right);
        rightButton.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }
}
