/*
 * A TextView with an anti-aliased, non-fake-bold paint that trims the font's extra vertical space.
 * It does this by shrinking the margins of any margin-based layout params it is given. The
 * onMeasure and setIncludeFontPadding overrides only delegate to the superclass.
 */
package com.galberex.hp.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

public class O2obTextView extends TextView {

    public O2obTextView(Context context) {
        super(context);
        initPaint();
    }

    public O2obTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    public O2obTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {

        this.getPaint().setAntiAlias(true);
        this.getPaint().setFakeBoldText(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setIncludeFontPadding(boolean includepad) {
        super.setIncludeFontPadding(includepad);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // The params object is changed in place, so passing the same object twice subtracts the
        // margins twice.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            Paint.FontMetrics paintFontMetrics = getPaint().getFontMetrics();
            ViewGroup.MarginLayoutParams mParams = (ViewGroup.MarginLayoutParams) params;

            // 去掉字体上下多余的空白
            int textBottomMargin = Math.round(paintFontMetrics.descent);
            // top lies above ascent, so the difference is the gap above the ascent. With top -40
            // and ascent -35, 5 px are taken off topMargin.
            int textTopMargin = Math.round(paintFontMetrics.ascent - paintFontMetrics.top);
            // Descent is rounded and subtracted, so a descent of 9.4 takes 9 px off bottomMargin.
            // Margins may end up negative.
            mParams.bottomMargin -= textBottomMargin;
            mParams.topMargin -= textTopMargin;
        }
        super.setLayoutParams(params);
    }
}
