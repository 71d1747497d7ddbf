/*
 * Abstract base for the app's fragments. In onCreate it requires the host activity to implement
 * ResultCallback, keeps the activity as both activity and context, and stores the current user's
 * username. onStart then reports the fragment to the host through onResult. Subclasses implement
 * handleBackPressed so the host can pass a back press to the visible fragment.
 */
package com.galberex.hp.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.galberex.hp.SQLiteManager.model.O2obUser;
import com.galberex.hp.core.callback.ResultCallback;
import com.galberex.hp.db2.O2obUserManager;
import com.galberex.hp.util.ScreenUtil;

public abstract class BaseFragment extends Fragment {
	
	protected ResultCallback backHandler;
	public Activity activity;
	public Context context;
	public String username;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The check runs in onCreate, so a host that does not implement ResultCallback fails with
		// ClassCastException as soon as the fragment is created, not later in onStart.
		if (!(getActivity() instanceof ResultCallback)) {
			throw new ClassCastException(
					"Hosting Activity must implement BackHandledInterface");
		} else {
			backHandler = (ResultCallback) getActivity();
		}
		
		context=getActivity();
		activity = getActivity();
		//get screen info
		int width_K = ScreenUtil.getScreenWidth();
		int height_K = ScreenUtil.getScreenHeight();
		
		//get current user
		O2obUser mUser=O2obUserManager.getInstance().getCurrentUser();
		username=mUser.getUsername();
		String password=mUser.getPassword();
		String roomname=mUser.getUsertype();
		String nick=mUser.getNickname();
	}
	
	
	
	
	@Override
	public void onStart() {
		super.onStart();
		// onStart runs each time the fragment becomes started again, for example after popping
		// back to it, so the host is notified again each time.
		backHandler.onResult(this);
	}

	/**
	 * Lets the fragment handle the back button for its hosting Activity.
	 * Returns true if the press was consumed.
	 */
	public abstract boolean handleBackPressed();

}
