/*
 * Asks for a code in a text field, with confirm and cancel buttons and a checkbox whose state is
 * saved per user. The constructor inflates the layout, binds the views, registers the field as
 * extra.inputView and hooks up the checkbox. On a button click, the base clickHandler reads that
 * field and passes its text to the callback's onClickText.
 */
package com.galberex.hp.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.galberex.hp.core.helper.SettingsStore;
import com.galberex.hp.util.AppUtil;
import com.easething.happypet.R;

public class PassCodeDialog extends  BaseDialog{

	private String userName;
	private EditText codeEdit;            // 通行码输入框
	private Button confirmButton;         // 确认按钮
	private Button cancelButton;          // 取消按钮
	private View contentView;
	private CheckBox noPromptBox;
	private Activity activity;
	
	public PassCodeDialog(Context context, String userName) {
		super(context);
		extra = new DialogExtra();
		// The context must be an Activity or this cast throws ClassCastException; showFullWidth
		// needs the activity for its window manager.
		activity = (Activity)context;
		this.userName = userName;
		contentView = inflater.inflate( R.layout.dialog_pass_aminuser, null);
		// Views are bound before inputView is set and before the checkbox listener is attached,
		// since both need them.
		bindViews();
		// Makes clickHandler pass the typed code to onClickText; extra.text is not used while
		// inputView is set.
		extra.inputView = codeEdit;
		setContentView(contentView);
		bindCheckListener(context);
	}
	
	/**
	 * 绑定View
	 */
	public void bindViews(){	
		codeEdit = (EditText)contentView.findViewById(R.id.happycode_eidtext);
		confirmButton = (Button)contentView.findViewById(R.id.confirm_pass);
		cancelButton = (Button)contentView.findViewById(R.id.concle_pass);	
		noPromptBox = (CheckBox)contentView.findViewById(R.id.checkbox_noPrompt);
		AppUtil.setLowApiPaddingAll( new View[] {noPromptBox}, R.drawable.check_gou_selector, 6, 19);
	}
	
	/**
	 * Confirm and cancel both route through clickHandler, so each click passes the current field
	 * text and then closes the dialog.
	 */
	public PassCodeDialog setConfirmListener(ButtonCallback listener) {
		confirmButton.setTag(listener);
		confirmButton.setOnClickListener(clickHandler);
		return this;
	}

	public PassCodeDialog setCancelListener(ButtonCallback listener) {
		cancelButton.setTag(listener);
		cancelButton.setOnClickListener(clickHandler);
		return this;
	}
	
	/**
	 * 设置窗口不透明度和位置
	 */
	public void applyWindowStyle() {
		Window dialogWindow = getWindow();
		dialogWindow.setWindowAnimations(R.style.dialogWindowAnim);
		dialogWindow.setBackgroundDrawableResource(R.color.transparent);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.alpha = 1.0f;
		lp.gravity = Gravity.CENTER;
		dialogWindow.setAttributes(lp);
	}
	
	public void showFullWidth() {
		applyWindowStyle();
		show();
		
		WindowManager windowManager = activity.getWindowManager();
		DisplayMetrics outMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(outMetrics);
		Window window = getWindow();
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		// Four fifths of the display width, e.g. 1080*4/5 = 864 pixels, set after show.
		layoutParams.width = outMetrics.widthPixels * 4 / 5;
		window.setAttributes(layoutParams);
	}
	
	public void bindCheckListener(Context context) {
		 noPromptBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				// Each toggle writes the new checked state for this userName, so unchecking clears
				// the stored choice.
				if (arg1) {
					SettingsStore.setPassCheckNoPrompt(userName,true);
				}
			  else {
		        	SettingsStore.setPassCheckNoPrompt(userName,false);
		     }
				
			 }
		  });
	  }

}
