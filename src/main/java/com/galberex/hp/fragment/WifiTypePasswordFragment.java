/*
 * Password-entry step of Wi-Fi pairing. The arguments carry a JSON string under
 * "WIFI_ACCESS_POINT"; loadSsid displays its SSID. On continue, the typed password is added to
 * that JSON as "password" and the string is written back into the same Bundle.
 * PairingSetWifiFragment then replaces this fragment in fragment_container with that Bundle, and
 * the change is added to the back stack. The title bar's left button pops the back stack. The
 * right button asks for confirmation, then clears forceOffline, closes the socket client and
 * finishes the activity. A check box switches the field between masked and visible text.
 */
package com.galberex.hp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.util.AppUtil;
import com.galberex.hp.util.DialogManager;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.ToastUtil;
import com.galberex.hp.view.O2obEditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WifiTypePasswordFragment extends BaseFragment {

    private View rootView;

    private O2obEditText passwordEntry;

    private TextView ssidText;

    private CheckBox showPasswordCheckBox;

    private Button continueButton;

    //titlebar
    private TextView titleText;
    private ImageView leftButton;
    private ImageView rightButton;

    /**
     * Called at the end of setupListeners, so it depends on rootView already being inflated.
     */
    private void initTitleBar() {
        titleText = (TextView) rootView.findViewById(R.id.common_title_name);
        titleText.setText(R.string.string_input_password);

        leftButton = (ImageView) rootView.findViewById(R.id.common_title_button_left);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops the most recent back-stack entry, which returns to the previous pairing
                // step if that step was added with addToBackStack.
                getFragmentManager().popBackStack();
            }
        });

        rightButton = (ImageView) rootView.findViewById(R.id.common_title_button_right);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Map<String, String> dialog_map = new HashMap<String, String>();
                dialog_map.put("title", getResources().getString(R.string.message_dialog_system_alert));
                dialog_map.put("content", getResources().getString(R.string.confirm_calcel_device_title));

                DialogManager.showConfirmDialog(getActivity(), dialog_map, true, new TimeoutCallback() {
                    @Override
                    public void onComplete(boolean confirmed) {
                        if (confirmed) {
                            // Same reset as in the connect-fail screen, but here it only happens
                            // after the user confirms cancelling.
                            AppConfig.getInstance().forceOffline = false;
                            O2obApplication.getInstance().closeSocketClient();

                            getActivity().finish();
                            getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                        }
                    }
                });

            }
        });
    }

    public void setupListeners() {

        showPasswordCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                if (isChecked)
                {
                    // Combining TYPE_CLASS_TEXT with the visible-password variation shows the
                    // characters, while the password variation in the else branch masks them. The
                    // cursor is moved to the end after either change so typing continues after the
                    // last character.
                    passwordEntry.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    passwordEntry.setSelection(passwordEntry.length());
                }
                else
                {
                    passwordEntry.setInputType(
                            InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    passwordEntry.setSelection(passwordEntry.length());
                }
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Only an empty field is rejected, with a toast; any non-empty text, even a single
                // space, goes on to the next step.
                if(passwordEntry.getText().length()==0)
                {
                    ToastUtil.showToastInMain(getResources().getString(R.string.string_wifi_type_pwd));
                }
                else
                {
                    try {
                        AppUtil.hideKeyboard(getActivity());

                        // The same Bundle object is modified and passed on, so this fragment's own
                        // arguments also hold the password. Going back and continuing again
                        // overwrites the "password" key, because JSONObject.put replaces an
                        // existing key.
                        Bundle mBundle = getArguments();
                        String apInfo = mBundle.getString("WIFI_ACCESS_POINT");
                        // A missing or unparsable value throws here; the exception is caught below
                        // and logged, and no navigation happens.
                        JSONObject jsonObj = new JSONObject(apInfo);
                        jsonObj.put("password", passwordEntry.getText().toString());

                        mBundle.putString("WIFI_ACCESS_POINT", jsonObj.toString());

                        Fragment setWifiFragment = new PairingSetWifiFragment();
                        setWifiFragment.setArguments(mBundle);
                        FragmentTransaction mFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        mFragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
                        mFragmentTransaction.replace(R.id.fragment_container, setWifiFragment);
                        mFragmentTransaction.addToBackStack(null);
                        // commitAllowingStateLoss lets the transaction commit even after the
                        // activity has saved its state, at the cost that the change can be lost if
                        // the activity is later restored.
                        mFragmentTransaction.commitAllowingStateLoss();

                    } catch (Exception e) {
                        Logger.printThrowable("WifiTypePassword", e);
                    }
                }

            }
        });
        // Wiring the title bar from here means one setupListeners call sets up both the form and
        // the title bar.
        initTitleBar();
    }

    public void loadSsid() {
        Bundle mBundle = getArguments();
        // With no arguments, the SSID label keeps whatever text the layout gives it.
        if(mBundle!=null)
        {
            try {
                String apInfo = mBundle.getString("WIFI_ACCESS_POINT");
                JSONObject jsonObj = new JSONObject(apInfo);

                // optString does not throw when the SSID key is missing, unlike getString, so the
                // label is still set.
                String wifiSsid = jsonObj.optString("SSID");

                ssidText.setText(wifiSsid);
            }
            catch (Exception e) {
                Logger.printThrowable("WifiTypePassword", e);
            }
        }
    }

    public void findViews() {
        passwordEntry = (O2obEditText) rootView.findViewById(R.id.wifi_entry);
        ssidText = (TextView) rootView.findViewById(R.id.wifi_type_pwd_ssid);
        showPasswordCheckBox = (CheckBox) rootView.findViewById(R.id.wifi_show_passwd);
        continueButton = (Button) rootView.findViewById(R.id.wifi_type_continue_button);

        AppUtil.setLowApiPaddingRes(showPasswordCheckBox, R.drawable.show_password_checkbox_selector, 8, 19);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.verbose("WifiTypePassword", "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.wifi_type_password, container, false);

        // findViews must run before setupListeners and loadSsid, which use the views it stores.
        findViews();
        setupListeners();
        loadSsid();

        return rootView;
    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }
}
