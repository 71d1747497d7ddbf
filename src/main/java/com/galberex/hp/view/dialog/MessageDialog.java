/*
 * Shows a title, a message and up to two buttons. Content is inflated once in the constructor;
 * each setter looks up its view there and returns this for chaining. Buttons hand clicks to the
 * base clickHandler, which runs the ButtonCallback stored in the button tag and then dismisses.
 * showFullWidth styles the window, shows it and widens it once it is on screen.
 */
package com.galberex.hp.view.dialog;

import android.app.Activity;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.easething.happypet.R;

public class MessageDialog extends BaseDialog {

	private Activity activity;
	private Button confirmButton;
	private Button cancelButton;
	private TextView titleView;
	private TextView messageView;
	private View contentView;

	public MessageDialog(Activity activity) {
		super(activity);
		this.activity = activity;
		contentView = inflater.inflate( R.layout.message_dialog, null);
		setContentView(contentView);
	}

	/**
	 * Shortcut for a one-button notice. The confirm button gets the localized confirm label and a
	 * null callback, so tapping it just closes the dialog.
	 */
	public MessageDialog(Activity activity, String title, String message) {
		super(activity);
		this.activity = activity;
		contentView = inflater.inflate( R.layout.message_dialog, null);
		setContentView(contentView);
		setTitle(title);
		setMessage(message);
		setConfirmButton( activity.getString( R.string.message_dialog_confirm), null);
	}

	/**
	 * 设置dialog标题
	 * 
	 * @param title
	 * @return
	 */
	public MessageDialog setTitle(String title) {
		titleView = (TextView) contentView.findViewById(R.id.dialog_title);
		titleView.setText(title);
		return this;
	}

	public MessageDialog setMessage(String message) {
		messageView = (TextView) contentView.findViewById(R.id.dialog_message);
		messageView.setText(message);
		return this;
	}
	
	public MessageDialog setCancelButton(String text, ButtonCallback listener) {
		// The listener may be null for a button that only dismisses.
		cancelButton = (Button) contentView.findViewById(R.id.cancle);
		cancelButton.setText(text);
		cancelButton.setTag(listener);
		cancelButton.setVisibility(View.VISIBLE);
		cancelButton.setOnClickListener(clickHandler);
		return this;
	}
	
	/**
	 *  绑定确认按钮
	 * 
	 * @param text :   button上的文字
	 * @param listener : 按钮点击后的事件
	 * 
	 *                  注意： 1. 如果需要自定义，则必须要实例化ButonCallback这个类，并重载它的oc方法
	 *                        2. 如果不自定义，则直接传1个空
	 */
	public MessageDialog setConfirmButton(String text, ButtonCallback listener) {
		// Because clickHandler reads the tag at click time, a null listener skips every hook while
		// still dismissing.
		confirmButton = (Button) contentView.findViewById(R.id.confirm);
		confirmButton.setText(text);
		confirmButton.setTag(listener);
		confirmButton.setVisibility(View.VISIBLE);
		confirmButton.setOnClickListener(clickHandler);
		return this;
	}

	/**
	 *  设置为屏幕宽度的3/4
	 * 
	 */
	public void showFullWidth() {
		applyWindowStyle();
		// The width is changed after show, then written back with setAttributes.
		show();
		
		Display d = this.activity.getWindowManager().getDefaultDisplay();
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams p = dialogWindow.getAttributes();
		// Three quarters of the display width, e.g. 1080*3/4 = 810 pixels; multiplying before
		// dividing avoids losing precision to early truncation.
		p.width = (int) (d.getWidth() * 3 / 4);
		dialogWindow.setAttributes(p);

	}
	
	/**
	 * 设置dialog背景渐变的动画，并去除系统默认的边框
	 */
	public void applyWindowStyle() {
		Window dialogWindow = getWindow();
		dialogWindow.setWindowAnimations(R.style.dialogWindowAnim); // add animation
		dialogWindow.setBackgroundDrawableResource(R.color.transparent);// set background has transparent 
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.alpha = 1.0f;      
		lp.gravity = Gravity.CENTER;      
		dialogWindow.setAttributes(lp);
	}
}
