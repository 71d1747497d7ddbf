/*
 * Shows an about screen. onCreateView inflates the layout, then initViews finds the title bar,
 * bindListeners makes this fragment the click handler for the back button and the service
 * agreement entry, and showAppVersion writes the app name and version. The order matters because
 * bindListeners and showAppVersion both use rootView and backButton, which are set earlier. A
 * click either closes the host activity with a right-slide animation or opens HappyPetMainActivity
 * with the action extra ServiceAgreement.
 */
package com.galberex.hp.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.activity.HappyPetMainActivity;
import com.galberex.hp.util.Logger;

public class AboutAppFragment extends BaseFragment implements View.OnClickListener {
	private View rootView;
	private View backButton;
	private TextView titleView;

	/**
	 * Reads versionName from the package manager for this app's own package. On any exception it
	 * logs the error and returns null.
	 */
	private String getAppVersion() {
		String version = null;
		try {
			PackageInfo pi = getActivity().getPackageManager().getPackageInfo(
					getActivity().getPackageName(), 0);
			version = pi.versionName;
		} catch (Exception e) {
			Logger.printThrowable("WifiApAdmin", e);
		}
		return version;
	}

	public void bindListeners() {
		backButton.setOnClickListener(this);
		rootView.findViewById(R.id.serviceAgreement).setOnClickListener(this);
	}

	/**
	 * Builds the label from the app name, two spaces, V and the version, so a version of 2.1 gives
	 * the name followed by "  V2.1". Any exception is logged and leaves the label as it was.
	 */
	public void showAppVersion() {
		try {
			String appName = getResources().getString(R.string.app_name);
			String appVersion = getAppVersion();
			TextView appVersionView = (TextView) rootView.findViewById(R.id.txt_appVersion);
			appVersionView.setText(appName + "  V" + appVersion);
		} catch (Exception e) {
			Logger.printThrowable("WifiApAdmin", e);
		}
	}

	public void initViews() {
		backButton = rootView.findViewById(R.id.common_title_button_left);
		backButton.setVisibility(View.VISIBLE);

		titleView = (TextView) rootView.findViewById(R.id.common_title_name);
		titleView.setText(R.string.appypat_text);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.common_title_button_left) {
			// finish runs first so that the right-slide animation set on the next line applies to
			// this closing activity.
			getActivity().finish();
			getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		} else if (v.getId() == R.id.serviceAgreement) {
			Intent intent = new Intent(getActivity(), HappyPetMainActivity.class);
			intent.putExtra("action", "ServiceAgreement");
			startActivity(intent);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.layout_about_app, container, false);
		initViews();
		bindListeners();
		showAppVersion();
		return rootView;
	}

	@Override
	public boolean handleBackPressed() {
		return false;
	}
}
