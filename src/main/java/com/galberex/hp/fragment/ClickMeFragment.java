/*
 * Shows the pairing instruction screen built from the scanned QR payload and decides where the
 * flow goes next. onCreateView inflates the layout, wires the continue and title-bar buttons, then
 * parses the "QRCodeContent" argument, which writes addingDeviceId and forceOffline on the shared
 * AppConfig singleton. The continue button pushes PairingHotspotIntroFragment, while coming back
 * to this screen from outside the activity moves on to PairingConnectFragment; both receive this
 * fragment's own arguments. The title-bar right button asks for confirmation before finishing the
 * activity and clearing forceOffline.
 */
package com.galberex.hp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.util.DialogManager;
import com.galberex.hp.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ClickMeFragment extends BaseFragment {

    private View rootView;
    private Button continueButton;
    private TextView descText;
    private ImageView backButton;
    private ImageView rightButton;
    /**
     * Kept on the fragment instance, so the count survives the view being destroyed while this
     * fragment sits on the back stack.
     */
    private int resumeCount = 0;
    private Bundle args = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.verbose("PairingClickMeFragment", "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (View) inflater.inflate(R.layout.layout_click_me, container, false);
        setupViews();
        setupTitleBar();
        parseQrContent();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeCount++;
        // Any resume after the first one moves on to the connection step
        if ( resumeCount > 1 ) {
            // Worked trace: the first display resumes with count 1 and stays. Leaving the activity
            // and coming back resumes with count 2, which lands here. After the continue button
            // resets the count to 0, popping back from the hotspot intro resumes with count 1, so
            // no jump happens.
            resumeCount = 0;
            Fragment fragment = new PairingConnectFragment();
            // Passes this fragment's arguments on unchanged, so PairingConnectFragment can read
            // the same "QRCodeContent" entry.
            fragment.setArguments(getArguments());
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out,
                                            R.anim.push_right_in, R.anim.push_right_out);
            transaction.replace(R.id.fragment_container, fragment);
            transaction.addToBackStack(null);
            // commitAllowingStateLoss lets the transaction go through even after the activity
            // state was saved, at the cost that this change may not be restored.
            transaction.commitAllowingStateLoss();
            getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }

    public void setupViews() {
        descText = (TextView)rootView.findViewById(R.id.click_me_desc3);
        continueButton = (Button) rootView.findViewById(R.id.pairing_intro_btn_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting here means the resume after popping back from the hotspot intro counts
                // as a first resume and does not trigger the jump in onResume.
                resumeCount = 0;

                Fragment fragment = new PairingHotspotIntroFragment();
                fragment.setArguments(getArguments());
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out,
                                                R.anim.push_right_in, R.anim.push_right_out);
                transaction.replace(R.id.fragment_container, fragment);
                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();
                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });
    }

    public void setupTitleBar() {
        ((TextView) rootView.findViewById(R.id.common_title_name)).setText(R.string.menu_add_dev);

        backButton = (ImageView) rootView.findViewById(R.id.common_title_button_left);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // popBackStackImmediate returns false when the back stack is empty; only then is
                // the activity finished, otherwise the previous fragment is shown.
                if(getActivity().getSupportFragmentManager().popBackStackImmediate() == false) {
                    getActivity().finish();
                    getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                }
            }
        });

        rightButton = (ImageView) rootView.findViewById(R.id.common_title_button_right);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("title", getResources().getString(R.string.message_dialog_system_alert));
                map.put("content", getResources().getString(R.string.confirm_calcel_device_title));
                DialogManager.showConfirmDialog(getActivity(), map, true, new TimeoutCallback() {
                    @Override
                    public void onComplete(final boolean confirmed) {
                        // Only a confirmed result acts; clearing forceOffline undoes the flag set
                        // in parseQrContent before the activity closes.
                        if (confirmed) {
                            AppConfig.getInstance().forceOffline = false;
                            getActivity().finish();
                            getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                        }
                    }
                });
            }
        });
    }

    /**
     * WIFI_AP_TAG becomes the description text and DEVICE_USER goes into addingDeviceId. optString
     * gives "" for a missing key. Malformed JSON is only logged: the text stays unchanged and
     * forceOffline stays unset.
     */
    public void parseQrContent() {
        args = getArguments();
        // Expects the caller to have put a JSON string under "QRCodeContent"; the same arguments
        // bundle is handed on to the next fragments.
        String infoCfg = args.getString("QRCodeContent");

        try {
            JSONObject jsonObj = new JSONObject(infoCfg);
            String wifiInfo = jsonObj.optString("WIFI_AP_TAG");

            String devUser = jsonObj.optString("DEVICE_USER");
            // Written to the AppConfig singleton, so the values outlive this fragment and are
            // visible to the later pairing screens.
            AppConfig.getInstance().addingDeviceId = devUser;
            AppConfig.getInstance().forceOffline = true;

            // descText must already be bound, so setupViews has to run before this method, as
            // onCreateView orders it.
            descText.setText(wifiInfo);
        } catch (JSONException e) {
            Logger.printThrowable("PairingClickMeFragment", e);
        }
    }
}
