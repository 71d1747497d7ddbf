package com.galberex.hp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Entry field for a fixed-length code that draws one framed box per character. The number of boxes
 * is the field's android:maxLength; without one it is DEFAULT_LENGTH (a 12-character device code)
 * and the field is limited to that length.
 */
public class FrameEditText extends EditText {

	private static final int DEFAULT_LENGTH = 12;

	private int totalLength;
	private Paint framePaint;
	private Paint charPaint;

	public FrameEditText(Context context) {
		super(context);
		initFrames();
	}

	public FrameEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFrames();
	}

	public FrameEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initFrames();
	}

	private void initFrames() {
		totalLength = 0;
		for (InputFilter filter : getFilters()) {
			if (filter instanceof InputFilter.LengthFilter) {
				totalLength = ((InputFilter.LengthFilter) filter).getMax();
			}
		}
		if (totalLength <= 0) {
			totalLength = DEFAULT_LENGTH;
			setFilters(new InputFilter[] { new InputFilter.LengthFilter(totalLength) });
		}
		setSingleLine(true);
		setCursorVisible(false);
		setBackground(null);

		float density = getResources().getDisplayMetrics().density;
		framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(Math.max(1f, density));
		framePaint.setColor(getCurrentTextColor());

		charPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		charPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * The number of boxes, which is the full length of the code.
	 */
	public int getFrameEditTextTotalLenght() {
		return totalLength;
	}

	/**
	 * Draws the boxes side by side across the content area and each typed character centred in
	 * its box, instead of the plain text line.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int width = getWidth() - left - getPaddingRight();
		int height = getHeight() - top - getPaddingBottom();
		if (width <= 0 || height <= 0) {
			return;
		}
		float boxWidth = (float) width / totalLength;
		float inset = framePaint.getStrokeWidth();

		charPaint.setColor(getCurrentTextColor());
		charPaint.setTextSize(Math.min(getTextSize(), height * 0.8f));
		Paint.FontMetrics metrics = charPaint.getFontMetrics();
		float baseline = top + height / 2f - (metrics.ascent + metrics.descent) / 2f;

		CharSequence text = getText();
		for (int i = 0; i < totalLength; i++) {
			float boxLeft = left + i * boxWidth;
			canvas.drawRect(boxLeft + inset, top + inset, boxLeft + boxWidth - inset,
					top + height - inset, framePaint);
			if (i < text.length()) {
				canvas.drawText(text, i, i + 1, boxLeft + boxWidth / 2f, baseline, charPaint);
			}
		}
	}
}
