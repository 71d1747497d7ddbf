/*
 * First intro screen of device pairing. Creating its view stops the XMPP connection manager's
 * running work. Continue opens PairingIntroduceTwoFragment on the back stack. Back clears
 * forceOffline and finishes the activity.
 */
package com.galberex.hp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.command.XmppConnectionManager;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.util.Logger;

public class PairingIntroduceOneFragment extends BaseFragment {

    private View rootView;
    private ImageView backButton;
    private Button continueButton;

    public void initTitleBar() {
        TextView titleText = (TextView) rootView.findViewById(R.id.common_title_name);
        titleText.setText(R.string.menu_add_dev);
        backButton = (ImageView) rootView.findViewById(R.id.common_title_button_left);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.getInstance().forceOffline = false;
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });
    }

    /**
     * Runs on every view creation, after the listeners are set, so each return to this screen
     * stops the connection manager again.
     */
    public void stopPairing() {
        XmppConnectionManager.getInstance().stopRunning();
    }

    public void initViews() {
        continueButton = (Button) rootView.findViewById(R.id.pairing_intro_btn_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The next fragment is added to the back stack, so its back button can pop back to
                // this screen.
                Fragment nextFragment = new PairingIntroduceTwoFragment();
                FragmentManager fManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fTransaction = fManager.beginTransaction();
                fTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out,
                                                 R.anim.push_right_in, R.anim.push_right_out);
                fTransaction.replace(R.id.fragment_container, nextFragment);
                fTransaction.addToBackStack(null);
                // commitAllowingStateLoss does not throw after the state is saved, but the
                // transaction may then be lost.
                fTransaction.commitAllowingStateLoss();
                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.verbose("PairingIntroduction", "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.pairing_introduce_layout1, container, false);
        initViews();
        initTitleBar();
        stopPairing();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }
}
