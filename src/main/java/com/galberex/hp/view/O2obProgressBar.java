/*
 * A ProgressBar that paints a white text label centred over the bar. The label is a percentage
 * after setProgress, or a string resource chosen by setStatus. setText stores the label and
 * invalidates the view, and onDraw measures the label and draws it after the bar itself.
 */
package com.galberex.hp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.easething.happypet.R;

public class O2obProgressBar extends ProgressBar {
    private Paint paint;
    private String text;
    private int status = 1;

    public O2obProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.O2obProgressBar, defStyle, 0);
        initPaint();
        a.recycle();
    }

    public O2obProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public O2obProgressBar(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        int width = getResources().getDisplayMetrics().widthPixels;
        // Text size is a fixed pixel value chosen once from the screen width: 48 px above 480 px
        // wide, 24 px otherwise. It is not scaled by density.
        if (width > 480) {
            paint.setTextSize(48);
        } else {
            paint.setTextSize(24);
        }

    }

    public int getStatus() {
        return status;
    }


    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // getTextBounds measures relative to the baseline origin, so subtracting its centre
        // centres the visible glyph box. Bounds (0,-30,100,5) have centre (50,-12), which in a 400
        // x 60 bar gives x=150 and y=42.
        int x = getWidth() / 2 - bounds.centerX();
        int y = getHeight() / 2 - bounds.centerY();

        canvas.drawText(text, x, y, paint);

    }

    @Override
    public void setProgress(int progress) {
        super.setProgress(progress);
        // The percentage is truncated, not rounded. Progress 37 of max 120 gives 0.308, which is
        // shown as "30%".
        float rate = (float) progress / (float) getMax();
        setText(String.valueOf((int) (rate * 100)) + "%");
    }

    public void setStatus(int status) {
        // Codes 0 to 5 choose the label. Code 0 shows the raw getProgress() value plus "%", which
        // is a true percentage only when max is 100. Any other code leaves the label unchanged,
        // but it is still stored as the status.
        switch (status) {
            case 0:
                setText(getProgress() + "%");
                break;
            case 1:
                setText(getContext().getString(R.string.download));
                break;
            case 2:
                setText(getContext().getString(R.string.goon));
                break;
            case 3:
                setText(getContext().getString(R.string.instail));
                break;
            case 4:
                setText(getContext().getString(R.string.islatest));
                break;
            case 5:
                setText(getContext().getString(R.string.downloading));
                break;
            default:
                break;
        }
        this.status = status;
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

}
