package com.galberex.hp.view.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Line chart of one value per day: the bottom labels and the values are set by the caller, one
 * column per label, so the view grows wider with more days (it sits in a HorizontalScrollView).
 * With popups shown, each point carries its value above it.
 */
public class LineView extends View {

    /** setShowPopup value that labels every point. */
    public static final int SHOW_POPUPS_ALL = 1;

    private final float density = getResources().getDisplayMetrics().density;
    private final int columnWidth = (int) (60 * density);
    private final int sidePadding = (int) (30 * density);
    private final int topPadding = (int) (30 * density);
    private final int bottomTextHeight = (int) (30 * density);

    private ArrayList<String> bottomTextList = new ArrayList<String>();
    private ArrayList<Integer> dataList = new ArrayList<Integer>();
    private int showPopup = 0;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineView(Context context) {
        this(context, null);
    }

    public LineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.parseColor("#59c079"));
        linePaint.setStrokeWidth(2 * density);
        gridPaint.setColor(Color.parseColor("#dddddd"));
        gridPaint.setStrokeWidth(1);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setBottomTextList(ArrayList<String> bottomTextList) {
        this.bottomTextList = bottomTextList != null ? bottomTextList : new ArrayList<String>();
        requestLayout();
        invalidate();
    }

    public void setDataList(ArrayList<Integer> dataList) {
        this.dataList = dataList != null ? dataList : new ArrayList<Integer>();
        requestLayout();
        invalidate();
    }

    public void setShowPopup(int showPopup) {
        this.showPopup = showPopup;
        invalidate();
    }

    private int columnCount() {
        return Math.max(bottomTextList.size(), dataList.size());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 2 * sidePadding + columnWidth * Math.max(columnCount() - 1, 0);
        int height = resolveSize((int) (180 * density), heightMeasureSpec);
        setMeasuredDimension(Math.max(width, getSuggestedMinimumWidth()), height);
    }

    private float xAt(int i) {
        return sidePadding + columnWidth * i;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float bottom = getHeight() - bottomTextHeight;
        int max = 1;
        for (Integer value : dataList) {
            max = Math.max(max, value);
        }
        float unit = (bottom - topPadding) / max;
        canvas.drawLine(0, bottom, getWidth(), bottom, gridPaint);
        for (int i = 0; i < columnCount(); i++) {
            canvas.drawLine(xAt(i), topPadding, xAt(i), bottom, gridPaint);
            if (i < bottomTextList.size()) {
                canvas.drawText(bottomTextList.get(i), xAt(i), getHeight() - bottomTextHeight / 3f, textPaint);
            }
        }
        for (int i = 0; i < dataList.size(); i++) {
            float y = bottom - dataList.get(i) * unit;
            if (i > 0) {
                canvas.drawLine(xAt(i - 1), bottom - dataList.get(i - 1) * unit, xAt(i), y, linePaint);
            }
            canvas.drawCircle(xAt(i), y, 3 * density, linePaint);
            if (showPopup == SHOW_POPUPS_ALL) {
                canvas.drawText(String.valueOf(dataList.get(i)), xAt(i), y - 8 * density, textPaint);
            }
        }
    }
}
