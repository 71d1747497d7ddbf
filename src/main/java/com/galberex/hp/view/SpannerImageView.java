/*
 * Image view that shows either a spinning image or a completion image, both taken from
 * PairingCheckItem attributes with built-in defaults. showSpinner() sets the spinner image and
 * starts the linear animation that initAnimation() loads once. showComplete() stops the animation,
 * shows the completion image and sets finished.
 */
package com.galberex.hp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.easething.happypet.R;

public class SpannerImageView extends ImageView {
	private Animation animation;
    private int spinnerResId;
	private int completeResId;

	public boolean finished = false;
	public SpannerImageView(Context context) {
		this(context, null);
	}

	public SpannerImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SpannerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PairingCheckItem, defStyleAttr, 0);
		// Attribute indexes 4 and 0 of the styleable supply the spinner and completion images.
		// initAnimation() also replaces an id of 0 with the default.
		spinnerResId = a.getResourceId(4, R.drawable.spinner_black_outer);
		completeResId = a.getResourceId(0, R.drawable.pairing_step_complete);
		a.recycle();
		initAnimation();
	}

	private void initAnimation(){
		if(spinnerResId == 0){
			spinnerResId = R.drawable.spinner_black_outer;
		}
		if(completeResId == 0){
			completeResId = R.drawable.pairing_step_complete;
		}
		animation = AnimationUtils.loadAnimation(getContext(), R.anim.spanner);
		LinearInterpolator lin = new LinearInterpolator();//不停顿的匀速播放动画
		animation.setInterpolator(lin);
	}

	private void startSpinning(){
		startAnimation(animation);
	}

	public void showComplete() {
		clearAnimation();
		setImageResource(completeResId);
		finished = true;
	}
	
	public void showSpinner(){
		setImageResource(spinnerResId);
		startSpinning();
	}
	
	/**
	 * Removes the image and the animation but leaves finished unchanged.
	 */
	public void clearImage() {
		clearAnimation();
		setImageDrawable(null);
	}
}
