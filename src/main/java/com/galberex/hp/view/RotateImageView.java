/*
 * An ImageView that spins endlessly around its centre, one turn per second at constant speed,
 * while it is attached, has a non-zero width and is visible. The attach, size-change and
 * visibility callbacks start or stop the animation. The rotating flag stops a second start from
 * replacing an animation that is already running.
 */
package com.galberex.hp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * 可旋转的ImageView，用于实现Loading的动画效果
 */
public class RotateImageView extends ImageView {

    public RotateImageView(Context context) {
        super(context);
    }

    private RotateAnimation rotateAnimation;
    private boolean rotating;

    /**
     * Does nothing unless a rotation is running. Otherwise it detaches the animation and drops the
     * reference.
     */
    private void stopRotation() {
        if (rotating) {
            rotating = false;
            setAnimation(null);
            rotateAnimation = null;
        }
    }

    private void startRotation() {
        // The pivot is taken from the current size, so starting waits until onSizeChanged reports
        // a non-zero width. A 48 x 48 view spins about (24, 24).
        if (!rotating && getWidth() > 0 && getVisibility() == View.VISIBLE) {
            rotating = true;

            final float centerX = getWidth() / 2.0f;
            final float centerY = getHeight() / 2.0f;
            rotateAnimation = new RotateAnimation(0, 360, centerX, centerY);
            rotateAnimation.setDuration(1000);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setRepeatMode(Animation.RESTART);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            // setAnimation does not start the animation by itself. START_ON_FIRST_FRAME makes it
            // begin on the next drawn frame.
            rotateAnimation.setStartTime(Animation.START_ON_FIRST_FRAME);

            setAnimation(rotateAnimation);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startRotation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopRotation();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A resize while already spinning keeps the old pivot, because startRotation returns early
        // when rotating is true.
        if (w > 0) {
            startRotation();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The callback also fires when an ancestor's visibility changes. startRotation still
        // checks this view's own visibility before starting.
        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            stopRotation();
        } else {
            startRotation();
        }
    }

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotateImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
