/*
 * Second intro screen of device pairing. Continue asks for the camera permission through
 * RxPermissions and, only when it is granted, opens AddFriendFragment with the action "addDevice".
 * Back pops the back stack, and the right button finishes the activity after confirmation. Each
 * permission subscription goes into a CompositeDisposable, and onDestroyView clears it so results
 * that arrive after the view is gone are dropped.
 */
package com.galberex.hp.fragment;

import android.Manifest;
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

import com.tbruyelle.rxpermissions2.RxPermissions;

import com.easething.happypet.R;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.util.DialogManager;
import com.galberex.hp.util.Logger;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Map;

public class PairingIntroduceTwoFragment extends BaseFragment {

    private View rootView;

    private ImageView backButton;
    private ImageView rightButton;
    private Button continueButton;

    private CompositeDisposable permissionHelper;

    /**
     * Created in the constructor, so it exists before any view is made and outlives view
     * recreation. onDestroyView clears it each time the view goes away.
     */
    public PairingIntroduceTwoFragment() {
        permissionHelper = new CompositeDisposable();
    }

    /**
     * The arguments carry key "action" with value "addDevice". The new fragment goes on the back
     * stack, so back returns here.
     */
    private void openAddDevice() {
        Fragment addFriendFragment = new AddFriendFragment();
        Bundle bundle = new Bundle();
        bundle.putString("action", "addDevice");
        addFriendFragment.setArguments(bundle);
        FragmentManager fManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fTransaction = fManager.beginTransaction();
        fTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out,
                                         R.anim.push_right_in, R.anim.push_right_out);
        fTransaction.replace(R.id.fragment_container, addFriendFragment);
        fTransaction.addToBackStack(null);
        fTransaction.commitAllowingStateLoss();
    }

    public void initListeners() {

        // Each click adds a new subscription. A denied permission does nothing, so the user stays
        // on this screen.
        continueButton.setOnClickListener(view -> {
            permissionHelper.add(new RxPermissions(requireActivity())
                       .request(new String[]{Manifest.permission.CAMERA})
                       .subscribe((Consumer<Boolean>) (granted) -> {
                           if (granted) {
                               openAddDevice();
                           }
                       }));
        });

        // Pops immediately, back to the previous intro screen.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fManager = getActivity().getSupportFragmentManager();
                fManager.popBackStackImmediate();
            }
        });
    }

    public void initViews() {
        continueButton = (Button) rootView.findViewById(R.id.pairing_intro_btn_continue_two);
        TextView titleText = (TextView) rootView.findViewById(R.id.common_title_name);
        titleText.setText(R.string.menu_add_dev);
        backButton = (ImageView) rootView.findViewById(R.id.common_title_button_left);
        backButton.setVisibility(View.VISIBLE);
        rightButton = (ImageView) rootView.findViewById(R.id.common_title_button_right);
        rightButton.setVisibility(View.VISIBLE);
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
                            // forceOffline is reset before the activity finishes, and the
                            // slide-right transition is requested after finish.
                            AppConfig.getInstance().forceOffline = false;
                            getActivity().finish();
                            getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

                        }
                    }
                });
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.verbose("PairingIntroduction", "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.pairing_introduce_layout2, container, false);
        initViews();
        initListeners();
        onViewsReady();
        return rootView;
    }

    public void onViewsReady() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear disposes the pending permission subscriptions but, unlike dispose, leaves the
        // container usable. The same instance can then take new subscriptions when the view is
        // created again.
        permissionHelper.clear();
    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }
}
