/*
 * Shows five tappable feed-count icons, of which at most one shows its pressed image, and reports
 * the chosen count from 1 to 5 through extra.selectedCount. The constructor parses the starting
 * count, marks the matching icon and wires every icon to updateSelection, which changes only
 * images and the stored count. Confirm and cancel buttons are bound later through the chaining
 * setters. They route through the base clickHandler, which passes selectedCount to onClickIndex.
 */
package com.galberex.hp.view.dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.easething.happypet.R;

public class FeedCountDialog extends BaseDialog {
	
	/**
	 * Read when the instance is built, after the Dialog constructor has created the window;
	 * applyWindowStyle and showTwoThirds use this field.
	 */
	Window window = this.getWindow();
	private Button confirmButton;
	private Button cancelButton;
	/**
	 * Starting count parsed from the constructor argument; later clicks update
	 * extra.selectedCount, not this field.
	 */
	public  int feedCount = 0;           
	private TextView titleView;
	private View contentView;
	
	public FeedCountDialog(Context context, String defaultFeedCount) {
		super(context);
		this.extra = new DialogExtra();
		// parseInt throws NumberFormatException for text such as "two". A number outside 1..5
		// marks no icon and leaves selectedCount at 0.
		feedCount = Integer.parseInt(defaultFeedCount);
		contentView = inflater.inflate(  R.layout.layout_dialog_feedcount, null);
	    setContentView(contentView);
	    // Overrides the base constructor's setting, so a touch outside closes this dialog without
	    // any ButtonCallback firing.
	    setCanceledOnTouchOutside(true);
	    
		// Example: defaultFeedCount "3" takes the third branch, stores 3 and shows
		// feed_three_press.
		if (feedCount == 1) {
			extra.selectedCount = 1;
			 ImageView imageOneFeedView = (ImageView) contentView.findViewById(R.id.mImg_food_count1);
			 imageOneFeedView.setImageResource(R.drawable.feed_one_press);
		}
		
		else if (feedCount == 2) {
			extra.selectedCount = 2;
			ImageView imageOneFeedView = (ImageView) contentView.findViewById(R.id.mImg_food_count2);
			imageOneFeedView.setImageResource(R.drawable.feed_two_press);
		}
		
		 else if (feedCount == 3) {
			extra.selectedCount = 3;
			ImageView imageTwoFeedView = (ImageView) contentView.findViewById(R.id.mImg_food_count3);
			imageTwoFeedView.setImageResource(R.drawable.feed_three_press);
		}
		 
		else if (feedCount == 4) {
			extra.selectedCount = 4;
			ImageView imageFeedView = (ImageView) contentView.findViewById(R.id.mImg_food_count4);
			imageFeedView.setImageResource(R.drawable.feed_four_press);
		}
		else if (feedCount == 5) {
			extra.selectedCount = 5;
			ImageView imageFeedView = (ImageView) contentView.findViewById(R.id.mImg_food_count5);
			imageFeedView.setImageResource(R.drawable.feed_five_press);
		}
		// Runs after setContentView, so the icon views already exist in contentView.
		this.bindCountClicks();
	}
	
	/**
	 * 为每个数量图标，绑定监听事件
	 * 用户点击不同数量按钮时，逻辑如下
	 * 1. 每个按钮都有2个状态，一个是Normal ，如feed_one_norm ， 一个是Press,如feed_one_press
	 * 2. 点击时，先将所有的Image置为Norm状态，然后将用户点击的按钮置为Press
	 */
	private void bindCountClicks() {
		// All five icons get the same handler shape, each passing its own view id so
		// updateSelection can tell them apart.
		View countOneView = contentView.findViewById(R.id.mImg_food_count1);
		View countTwoView = contentView.findViewById(R.id.mImg_food_count2);
		View countThreeView = contentView.findViewById(R.id.mImg_food_count3);
		View countFourView = contentView.findViewById(R.id.mImg_food_count4);
		View countFiveView = contentView.findViewById(R.id.mImg_food_count5);
		
		countOneView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FeedCountDialog.this.updateSelection(v.getId());
			}
		});
		
		countTwoView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FeedCountDialog.this.updateSelection(v.getId());
			}
			
		});
		
		countThreeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FeedCountDialog.this.updateSelection(v.getId());
			}
			
		});
		
		countFourView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FeedCountDialog.this.updateSelection(v.getId());
			}
			
		});
		
		countFiveView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FeedCountDialog.this.updateSelection(v.getId());
			}
			
		});
		
	}

	/**
	 * 更新当前状态，仅改变UI，不会向服务器发送任何请求
	 * 实现方法:
	 * 
	 * 1. 获取ImageView
	 * 2. 按等级，将所有的Button均置为Norm状态
	 * 3. 将用户选中的置为Press状态;
	 * 4. extra::selectedCount 置为当前值。。。会在接口中回调
	 * 
	 * @param id ： 用户点击的某个数量图标
	 */
	private void updateSelection(int id) {
		 ImageView imageOneFeedView = (ImageView) contentView.findViewById(R.id.mImg_food_count1);
		 ImageView imageTwoFeedView = (ImageView) contentView.findViewById(R.id.mImg_food_count2);
		 ImageView imageThreeFeedView = (ImageView) contentView.findViewById(R.id.mImg_food_count3);
		 ImageView imageFourFeedView = (ImageView) contentView.findViewById(R.id.mImg_food_count4);
		 ImageView imageFiveFeedView = (ImageView) contentView.findViewById(R.id.mImg_food_count5);
		 
		 // Resetting all five first keeps only one icon pressed. For example, tapping icon 4 after
		 // icon 2 turns 2 back to normal and 4 to pressed, and selectedCount becomes 4.
		 imageOneFeedView.setImageResource(R.drawable.feed_one_norm);
		 imageTwoFeedView.setImageResource(R.drawable.feed_two_norm);
		 imageThreeFeedView.setImageResource(R.drawable.feed_three_norm);
		 imageFourFeedView.setImageResource(R.drawable.feed_four_norm);
		 imageFiveFeedView.setImageResource(R.drawable.feed_five_norm);
		 
		 // Any id other than the five icons leaves every icon normal and keeps the previous
		 // selectedCount.
		 switch (id) {
		 
		 case R.id.mImg_food_count1:
			 imageOneFeedView.setImageResource(R.drawable.feed_one_press);
			 extra.selectedCount = 1;
			 break;
		 case R.id.mImg_food_count2:
			 imageTwoFeedView.setImageResource(R.drawable.feed_two_press);
			 extra.selectedCount = 2;
			 break;
		 case R.id.mImg_food_count3:
			 imageThreeFeedView.setImageResource(R.drawable.feed_three_press);
			 extra.selectedCount = 3;
			 break;
		 case R.id.mImg_food_count4:
			 imageFourFeedView.setImageResource(R.drawable.feed_four_press);
			 extra.selectedCount = 4;
			 break;
		 case R.id.mImg_food_count5:
			 imageFiveFeedView.setImageResource(R.drawable.feed_five_press);
			 extra.selectedCount = 5;
			 break;
			 
		 }
	}
	
	/**
	  * 绑定右侧确认按钮
	  * 
	  * @param text : 按钮上的文字;
	  * @param listener ： 点击到来的接口回调
	 */
	public FeedCountDialog setConfirmButton(String text, ButtonCallback listener) {
		// The callback is stored as the button tag and read by clickHandler at click time, so
		// calling this again replaces the callback.
		confirmButton = (Button) contentView.findViewById(R.id.layout_feed_confirm);
		confirmButton.setText(text);
		confirmButton.setVisibility(View.VISIBLE);
		confirmButton.setTag(listener);
		confirmButton.setOnClickListener(clickHandler);
		return this;
	}
	
	/**
	  * 绑定左侧取消按钮
	  * 
	  * @param text : 按钮上的文字
	  * @param listener ： 点击到来的接口回调
	 */
	public FeedCountDialog setCancelButton(String text, ButtonCallback listener) {
		// Cancel uses the same dispatcher, so a cancel callback also receives onClickIndex with
		// the current count before the dialog dismisses.
		cancelButton = (Button) contentView.findViewById(R.id.layout_tjjh_cancle);
		cancelButton.setText(text);
		cancelButton.setTag(listener);
		cancelButton.setVisibility(View.VISIBLE);
		cancelButton.setOnClickListener(clickHandler);
		return this;
	}
	
	public FeedCountDialog setTitle( String text ){
		titleView = (TextView) contentView.findViewById(R.id.layout_feed_dialog_title);
		titleView.setText(text);
		return this;
	}
	/**
	 * 设置dialog背景渐变的动画，并去除系统默认的边框
	 */
	public void applyWindowStyle(){
		// Applies the shared window animation, a transparent background and a centred, fully
		// opaque window.
		window.setWindowAnimations(R.style.dialogWindowAnim); // add animation
		window.setBackgroundDrawableResource(R.color.transparent);// set background has transparent 
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.alpha = 1.0f; 
		lp.gravity = Gravity.CENTER; 
		window.setAttributes(lp);
	}
	
	public void showTwoThirds() {
		
		// The style is set before show, so it is in place when the window appears.
		applyWindowStyle();
		
		DisplayMetrics outMetrics = new DisplayMetrics();
		window.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		
		android.view.WindowManager.LayoutParams layoutParams = window.getAttributes();
		// Integer math on a 1080-pixel-wide display gives 1080*2/3 = 720 pixels.
		layoutParams.width  = outMetrics.widthPixels* 2/3;
		
		show();
	}
}
