/*
 * A pairing-check text row. The three-argument constructor, which the other constructors chain
 * into, reads drawable ids, a text colour and an icon size from the PairingCheckItem styleable.
 * initDrawables then loads and sizes the drawables, and initPaint places the spinner drawable on
 * the left and applies the colour.
 */
package com.galberex.hp.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.RotateDrawable;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;

import com.easething.happypet.R;

public class PairingCheckItem extends O2obTextView {
    private Drawable completeIcon;
    private RotateDrawable rotateIcon;
    private Drawable backgroundDrawable;
    private int spinnerResId;
    private int completeResId;
    private int textColor;
    private int iconWidth;
    private int iconHeight;

    public PairingCheckItem(Context context) {
        this(context, null);

    }

    private void initDrawables() {
        AnimationUtils.loadAnimation(getContext(), R.anim.spanner);
        Resources resources = getResources();

        // If either dimension is missing (0), both fall back to a 20 dp square, for example 40 x
        // 40 px at density 2.0, even when the other dimension was set.
        if (iconWidth == 0 || iconHeight == 0) {
            iconWidth = Math.round(20 * resources.getDisplayMetrics().density);
            iconHeight = iconWidth;
        }
        // The cast requires the spinner resource to be a RotateDrawable; any other drawable type
        // throws ClassCastException.
        rotateIcon = (RotateDrawable) resources.getDrawable(spinnerResId);
        completeIcon = resources.getDrawable(completeResId);
        backgroundDrawable = new PaintDrawable(Color.TRANSPARENT);

        // Explicit bounds are required because setCompoundDrawables draws each drawable with the
        // bounds it already has.
        rotateIcon.setBounds(0, 0, iconWidth, iconHeight);
        completeIcon.setBounds(0, 0, iconWidth, iconHeight);
        backgroundDrawable.setBounds(0, 0, iconWidth, iconHeight);
    }

    public PairingCheckItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PairingCheckItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.PairingCheckItem, defStyle, 0);

        // Attributes are read by index into the styleable array, so each index must match the
        // attribute order declared for PairingCheckItem.
        spinnerResId = a.getResourceId(4,
                R.drawable.spinner_dark);
        completeResId = a.getResourceId(0,
                R.drawable.pairing_step_complete);
        a.getColor(6, R.color.transparent_dark_grey);
        int defaultTextColor = getContext().getResources().getColor(R.color.transparent_dark_grey);
        // The text colour is attribute index 5 when set, otherwise the transparent dark grey
        // colour resource.
        defaultTextColor = a.getColor(5, defaultTextColor);
        a.getColor(1, R.color.dark_grey);

        iconWidth = a.getDimensionPixelSize(3, 0);
        iconHeight = a.getDimensionPixelSize(2, 0);

        textColor = defaultTextColor;

        a.recycle();

        // initDrawables must run after the resource ids and icon size are read above, because it
        // uses them.
        initDrawables();
        initPaint();
    }


    /**
     * set the drawableLeft for the textview
     */
    private void setIcon(Drawable iconDrawable) {
        // The top, right and bottom drawables are cleared, and the left one keeps the bounds set
        // in initDrawables.
        setCompoundDrawables(iconDrawable, null, null, null);
    }

    public void initPaint() {
        setIcon(rotateIcon);
        setTextColor(textColor);
    }

}
