/*
 * Shows a dialog with three choice rows, of which exactly one is highlighted after a tap, and
 * records the chosen row as 0, 1 or 2 in the inherited extra.selectedCount. The setters for the
 * title, the message and the two buttons each return the dialog, so calls can be chained before
 * display. Button callbacks ride on the button tag and are dispatched by the inherited
 * clickHandler. showFullWidth is the display path: it applies the window style, shows the dialog
 * and then sets its width to four fifths of the screen.
 */
package com.galberex.hp.view.dialog;

import android.app.Activity;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.util.Logger;

public class RecommendPlanDialog extends BaseDialog{
	private Button cancelButton,confirmButton;
	private TextView messageView,titleView;
	private Activity activity;
	private View contentView;
	
	/**
	 * extra is created here, before the rows get listeners, because every tap writes into
	 * extra.selectedCount. The layout is inflated with the inherited inflater and kept in
	 * contentView, which all later lookups search.
	 */
	public RecommendPlanDialog(Activity activity){
		super(activity);
		Logger.verbose("RecommendPlanDialog", "RecommendPlanDialog构造参数");
		this.extra = new DialogExtra();
		this.activity = activity;
		contentView = inflater.inflate(R.layout.layout_dialog_tjjh, null);
		setContentView(contentView);
		setupClickListeners();
	}
	
	/**
	 * All three rows share one route: each listener passes the tapped view's own id to
	 * updateSelection, which tells the rows apart by that id.
	 */
	private void setupClickListeners() {
		View btn_shuihuo = contentView.findViewById(R.id.mLinear_shuihuo);
		View btn_zhengchang = contentView.findViewById(R.id.mLinear_zhengchang);
		View btn_chichang = contentView.findViewById(R.id.mLinear_chichang);
		
		btn_shuihuo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateSelection(v.getId());
			}
		});
		btn_zhengchang.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateSelection(v.getId());
			}
		});
		btn_chichang.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateSelection(v.getId());
			}
		});
	}
	
	/**
	 * 设置确认按钮
	 */
	public RecommendPlanDialog setConfirmButton(String text,ButtonCallback callback) {
		// The callback is carried as the button's tag, and the click goes to the shared
		// clickHandler. Calling this again replaces both the text and the callback.
		confirmButton = (Button) contentView.findViewById(R.id.layout_tjjh_confirm);
		confirmButton.setText(text);
		confirmButton.setTag(callback);
		confirmButton.setVisibility(View.VISIBLE);
		confirmButton.setOnClickListener(clickHandler);
		return this;
	}
	
	/**
	 * Every icon and label is first reset to its normal look, and then only the tapped row gets
	 * its pressed look, so exactly one row stays highlighted after repeated taps. For example,
	 * tapping mLinear_shuihuo and then mLinear_chichang leaves the low row normal, the high row
	 * pressed and selectedCount at 2.
	 */
	private void updateSelection(int id) {
		((ImageView)contentView.findViewById(R.id.mImg_food_aoumt_low)).setImageResource(R.drawable.food_aoumt_low_normal);
		((ImageView)contentView.findViewById(R.id.mImg_food_aoumt_middle)).setImageResource(R.drawable.food_aoumt_middle_normal);
		((ImageView)contentView.findViewById(R.id.mImg_food_aoumt_high)).setImageResource(R.drawable.food_aoumt_high_normal);
		((TextView)contentView.findViewById(R.id.mTxt_food_aoumt_low)).setTextColor(activity.getResources().getColor(R.color.text_color));
		((TextView)contentView.findViewById(R.id.mTxt_food_aoumt_middle)).setTextColor(activity.getResources().getColor(R.color.text_color));
		((TextView)contentView.findViewById(R.id.mTxt_food_aoumt_high)).setTextColor(activity.getResources().getColor(R.color.text_color));
		
		switch (id) {
		case R.id.mLinear_shuihuo:
			((ImageView)contentView.findViewById(R.id.mImg_food_aoumt_low)).setImageResource(R.drawable.food_aoumt_low_press);
			((TextView)contentView.findViewById(R.id.mTxt_food_aoumt_low)).setTextColor(activity.getResources().getColor(R.color.theme_color));
			((TextView)contentView.findViewById(R.id.layout_tjjh_dialog_message)).setText(activity.getResources().getText(R.string.dialog_msg_eat_less));
			// Besides the highlight, each case replaces the message text, overwriting anything set
			// through setMessageText, and stores the row index.
			extra.selectedCount = 0;
			break;
			
		case R.id.mLinear_zhengchang:
			((ImageView)contentView.findViewById(R.id.mImg_food_aoumt_middle)).setImageResource(R.drawable.food_aoumt_middle_press);
			((TextView)contentView.findViewById(R.id.mTxt_food_aoumt_middle)).setTextColor(activity.getResources().getColor(R.color.theme_color));
			((TextView)contentView.findViewById(R.id.layout_tjjh_dialog_message)).setText(activity.getResources().getText(R.string.dialog_msg_eat_medium));
			extra.selectedCount = 1;
			break;
			
		case R.id.mLinear_chichang:
			((ImageView)contentView.findViewById(R.id.mImg_food_aoumt_high)).setImageResource(R.drawable.food_aoumt_high_press);
			((TextView)contentView.findViewById(R.id.mTxt_food_aoumt_high)).setTextColor(activity.getResources().getColor(R.color.theme_color));
			((TextView)contentView.findViewById(R.id.layout_tjjh_dialog_message)).setText(activity.getResources().getText(R.string.dialog_msg_eat_many));
			extra.selectedCount = 2;
			break;

		// An id outside the three rows leaves all rows in their normal look and selectedCount
		// unchanged.
		default:

			break;
		}
	}

	/**
	 * 设置标题
	 */
	public RecommendPlanDialog setTitleText(String text) {
		titleView = (TextView) contentView.findViewById(R.id.layout_tjjh_dialog_title);
		titleView.setText(text);
		return this;
	}
	
	/**
	 * The transparent background leaves only the inflated layout visible, and alpha 1.0 keeps the
	 * window fully opaque. showFullWidth calls this before show.
	 */
	public void applyWindowStyle() {
		Window window = getWindow();
		window.setWindowAnimations(R.style.dialogWindowAnim);// Dialog进出的动画
		window.setBackgroundDrawableResource(R.color.transparent);
		
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.alpha = 1.0f;
		lp.gravity = Gravity.CENTER;
		
		window.setAttributes(lp);
		
	}
	
	/**
	 * 设置取消按钮
	 */
	public RecommendPlanDialog setCancelButton(String text,ButtonCallback callback) {
		cancelButton = (Button) contentView.findViewById(R.id.layout_tjjh_cancle);
		cancelButton.setText(text);
		cancelButton.setTag(callback);
		cancelButton.setVisibility(View.VISIBLE);
		cancelButton.setOnClickListener(clickHandler);
		return this;
	}
	/**
	 * 设置消息内容
	 */
	public RecommendPlanDialog setMessageText(String text) {
		messageView = (TextView) contentView.findViewById(R.id.layout_tjjh_dialog_message);
		messageView.setText(text);
		return this;
	}
	
	/**
	 * The width is set after show(), on the live window attributes, so it replaces whatever width
	 * the window was shown with.
	 */
	public void showFullWidth() {
		applyWindowStyle();
		show();
		
		Display display = activity.getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Integer arithmetic: on a display 1080 pixels wide, 1080*4 = 4320 and 4320/5 = 864, so
		// the dialog is 864 pixels wide; any remainder is dropped.
		lp.width = (int)(display.getWidth()*4/5);
		getWindow().setAttributes(lp);
	}
}
