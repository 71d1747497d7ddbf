/*
 * Shows a full-width card anchored to the top, holding a pass text, a nickname and two avatar
 * images. The constructor inflates the layout with its own theme and binds the views. It also
 * makes any touch on the root layout dismiss the dialog and starts loading both avatars. Callers
 * set the text through the chaining setters and then call showDialog or showFullWidth.
 */
package com.galberex.hp.view.dialog;

import android.app.Activity;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.helper.FileManager;
import com.galberex.hp.core.image.FrescoImageLoader;
import com.facebook.drawee.view.SimpleDraweeView;

public class PassDialog extends BaseDialog {
	private Activity activity;
	private RelativeLayout rootLayout;
	private TextView passText;
	private SimpleDraweeView accountIcon;
	private SimpleDraweeView headerIcon;
	private TextView nickNameView;
	
	public PassDialog(Activity activity) {
		// Uses the MyDialog_2 theme instead of the base default.
		super(activity, R.style.MyDialog_2);
		this.activity = activity;
		View view = inflater.inflate( R.layout.dialog_pass, null);
		rootLayout = (RelativeLayout)view.findViewById(R.id.passDialog_relativeLayout);
		passText = (TextView)view.findViewById(R.id.userPass_textVIew);
		accountIcon = (SimpleDraweeView)view.findViewById(R.id.account_icon);
		headerIcon = (SimpleDraweeView)view.findViewById(R.id.header_setting_icon_2);
		nickNameView = (TextView)view.findViewById(R.id.textView_nikeName);
		setContentView(view);
		// Overrides the base setting, so a touch outside also closes this dialog.
		setCanceledOnTouchOutside(true);
		
		rootLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                // Dismisses on the first touch event that reaches the root, so tapping the card
                // itself closes it; returning false leaves the event to other handlers.
                PassDialog.this.dismiss();
				return false;
			}
		});
		loadIcons();
	}
	
	public PassDialog setPassText(String value) {
		passText.setText(value);
		return this;
	}
	
	public PassDialog setNickName(String value){
		// Null or empty values leave the nickname the layout already shows.
		if (value != null && !"" .equals(value)) {
			nickNameView.setText(value);
		}
		return this;
	}

	/**
	 * 设置全宽度
	 */
	public void showFullWidth() {
		applyWindowStyle();
		show();
		Display d = this.activity.getWindowManager().getDefaultDisplay();
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams p = dialogWindow.getAttributes();
		// Full display width, e.g. 1080 pixels; set after show and written back with
		// setAttributes.
		p.width = d.getWidth();
		dialogWindow.setAttributes(p);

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
		// Top gravity pins the window to the top of the screen, unlike the centred dialogs.
		lp.gravity = Gravity.TOP;      
		dialogWindow.setAttributes(lp);
	}
	
	public void loadIcons() {   //加载头像
		// Both images load the same address: the picture base URL, a slash, then the current
		// avatar file name from AppConfig.
		FrescoImageLoader.loadImageUri(accountIcon, FileManager.getPictureUrl() + "/" + AppConfig.getInstance().getAvatarFileName() );
		FrescoImageLoader.loadImageUri(headerIcon, FileManager.getPictureUrl()+ "/" + AppConfig.getInstance().getAvatarFileName() );
	}
	
	public void showDialog() {
		// showFullWidth already styles, shows and sizes the window.
		showFullWidth();
		show();
	}


}
