/*
 * Shows the FAQ page, whose address is the faq_url string, in a WebView below a title bar with a
 * back button. onCreateView sets up the WebView and the title bar, and onResume loads the page, so
 * the page reloads each time the fragment returns to the foreground.
 */
package com.galberex.hp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.easething.happypet.R;

public class FaqFragment extends Fragment {

    private WebView webView;
    private View rootView;
    private ImageView backButton;

    private void initTitleBar() {
        backButton = (ImageView) rootView.findViewById(R.id.common_title_button_left);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Pops this fragment off the back stack at once; when it is the host's first
				// fragment there is nothing to pop, and the host is closed instead.
				if (!getActivity().getSupportFragmentManager().popBackStackImmediate()) {
					getActivity().finish();
				}
			}
		});
        ((TextView) rootView.findViewById(R.id.common_title_name)).setText(R.string.feedback_fqa_title);
    }

    private void initWebView() {
        webView = (WebView) rootView.findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        // A wide viewport with overview mode lays the page out at full width and zooms out to fit
        // the screen; JavaScript and zoom are also turned on.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_faq, container, false);
        
        initWebView();
        initTitleBar();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        String url = getString(R.string.faq_url);
        webView.loadUrl(url);
    }

}
