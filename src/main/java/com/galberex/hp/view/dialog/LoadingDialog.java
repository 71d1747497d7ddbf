/*
 * Shows a blocking progress message from a layout that holds one message text. showLoading styles
 * the window, shows it, turns off cancelling and sizes it to two thirds of the display width.
 */
package com.galberex.hp.view.dialog;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.easething.happypet.R;

public class LoadingDialog extends BaseDialog {
	private Activity activity;
	private LayoutInflater inflater2;
	private View contentView;
	private TextView messageView;
	
	public LoadingDialog(Activity activity) {
		super(activity);
		this.activity = activity;
		// Uses its own inflater, built from the activity, rather than the base one.
		if (inflater2 == null) {
			inflater2 = LayoutInflater.from(activity);
		}
		contentView = inflater2.inflate(R.layout.http_request_dialog, null);
		messageView = (TextView) contentView
				.findViewById(R.id.http_request_dialog_message);
		setContentView(contentView);
	}

	public LoadingDialog setMessage(String message) {
		messageView.setText(message);
		return this;
	}
	
	/**
	 * 设置窗口不透明度和位置
	 */
	public void applyWindowStyle() {
		Window dialogWindow = getWindow();
		dialogWindow.setWindowAnimations(R.style.dialogWindowAnim);                        // add animation
		dialogWindow.setBackgroundDrawableResource(R.color.transparent);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.alpha = 1.0f;      
		lp.gravity = Gravity.CENTER;      
		dialogWindow.setAttributes(lp);
	}
	
	public void showLoading() {
		applyWindowStyle();
		show();
		// Set after show. With cancelling off, the back key no longer closes the dialog, so the
		// caller must dismiss it.
		setCancelable(false);
		
		WindowManager windowManager = activity.getWindowManager();
		DisplayMetrics outMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(outMetrics);
		
		Window window = getWindow();
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		
		// On a 1080-pixel-wide display this is 1080*2/3 = 720. It is set after show and pushed to
		// the window with setAttributes.
		layoutParams.width = outMetrics.widthPixels * 2 / 3;
		window.setAttributes(layoutParams);
	}
}
