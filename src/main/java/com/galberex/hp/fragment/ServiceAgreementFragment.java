/*
 * Shows the service agreement as a web page, loading into a WebView a URL taken from the
 * service_agreement_url string resource.
 */
package com.galberex.hp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.easething.happypet.R;

public class ServiceAgreementFragment extends BaseFragment {

	private View rootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.activity_service_agreement, container, false);
		WebView webView=(WebView) rootView.findViewById(R.id.service_agreement);
		// The address comes from resources, so it can be changed without touching this code.
		webView.loadUrl(getString(R.string.service_agreement_url));

		return rootView;
	}

	@Override
	public boolean handleBackPressed() {
		return false;
	}

}
