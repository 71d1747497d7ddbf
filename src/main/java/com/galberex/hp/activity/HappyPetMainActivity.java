/*
 * initViews sets the host layout, then initData asks createFragment for a fragment by the action
 * string and places it in R.id.fragment_container, so the layout must be set before the
 * transaction runs.
 */
package com.galberex.hp.activity;

import android.support.v4.app.Fragment;

import com.easething.happypet.R;
import com.galberex.hp.fragment.AboutAppFragment;
import com.galberex.hp.fragment.AddFriendFragment;
import com.galberex.hp.fragment.CountryListFragment;
import com.galberex.hp.fragment.DeviceDetailFragment;
import com.galberex.hp.fragment.DeviceSystemTimeFragment;
import com.galberex.hp.fragment.FaqFragment;
import com.galberex.hp.fragment.FeedSoundRecordFragment;
import com.galberex.hp.fragment.PairingIntroduceOneFragment;
import com.galberex.hp.fragment.PictureFolderFragment;
import com.galberex.hp.fragment.SensorSettingFragment;
import com.galberex.hp.fragment.ServiceAgreementFragment;
import com.galberex.hp.fragment.VersionInfoFragment;
import com.galberex.hp.fragment.WeightSensorAdjustFragment;

/**
 * Hosts one flow of fragments: the intent's "action" extra names the first one, and the other
 * extras are its arguments.
 */
public class HappyPetMainActivity extends NetworkBaseActivity {

	@Override
	public void initViews() {
		setContentView(R.layout.activity_fragment_host);
	}

	@Override
	public void initData() {
		// A missing action gives null, which matches none of the branches because each one calls
		// equals on the literal.
		Fragment fragment = createFragment(getIntent().getStringExtra("action"));
		// With an unknown or missing action nothing is added, and the container stays empty.
		if (fragment != null) {
			// All extras go to the fragment as its arguments, the "action" entry included.
			fragment.setArguments(getIntent().getExtras());
			// replace removes whatever fragment the container holds, so only this one remains.
			// commit schedules the change rather than running it at once.
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
		}
	}

	private Fragment createFragment(String action) {
		// Action names are case-sensitive: "FAQ" and "AboutApp" match, but "faq" does not.
		if ("addDevice".equals(action)) {
			return new PairingIntroduceOneFragment();
		} else if ("addFriend".equals(action)) {
			return new AddFriendFragment();
		} else if ("PictureFolder".equals(action)) {
			return new PictureFolderFragment();
		} else if ("FeedSoundRecord".equals(action)) {
			return new FeedSoundRecordFragment();
		} else if ("DeviceDetail".equals(action)) {
			return new DeviceDetailFragment();
		} else if ("systemTime".equals(action)) {
			return new DeviceSystemTimeFragment();
		} else if ("sensorSetting".equals(action)) {
			return new SensorSettingFragment();
		} else if ("sensorAdjusting".equals(action)) {
			return new WeightSensorAdjustFragment();
		} else if ("CountryList".equals(action)) {
			return new CountryListFragment();
		} else if ("AboutApp".equals(action)) {
			return new AboutAppFragment();
		} else if ("FAQ".equals(action)) {
			return new FaqFragment();
		} else if ("ServiceAgreement".equals(action)) {
			return new ServiceAgreementFragment();
		} else if ("VersionInfo".equals(action)) {
			return new VersionInfoFragment();
		}
		// Reached for any action not listed above.
		return null;
	}
}
