/*
 * Draws the fixed LETTERS array as equal rows over the view's height and maps touch heights onto
 * the same rows. dispatchTouchEvent keeps the touched row in current, reports each change of row
 * to the listener and the hint view, and resets the row on lift or cancel. onDraw reads current to
 * paint that row blue. The listener and the hint view are optional, and each is checked for null
 * before use.
 */
package com.galberex.hp.view.sortlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * The A-Z (and #) index strip beside a letter-sorted list. Touching or dragging over a letter
 * reports it to the listener and shows it in the hint TextView until the finger lifts.
 */
public class SideBar extends View {

	/**
	 * This order is the row order for both drawing and touch mapping; with 27 entries, each row
	 * gets 1/27 of the height.
	 */
	public static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
			"L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	public interface OnLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private OnLetterChangedListener listener;
	private TextView hintView;
	/**
	 * -1 means no row is touched; any other value indexes LETTERS.
	 */
	private int current = -1;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTextView(TextView hintView) {
		this.hintView = hintView;
	}

	public void setOnTouchingLetterChangedListener(OnLetterChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		float cell = getHeight() / (float) LETTERS.length;
		// The text size is 80% of the smaller of row height and width, so letters fit a narrow or
		// short bar; at 540 px height the rows are 20 px and the text is 16 px when the width is
		// at least 20 px.
		paint.setTextSize(Math.min(cell * 0.8f, width * 0.8f));
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == current ? Color.BLUE : Color.GRAY);
			float x = (width - paint.measureText(LETTERS[i])) / 2;
			// The baseline is at the bottom of row i, raised by half the space the text leaves, so
			// each letter sits roughly centered in its row.
			canvas.drawText(LETTERS[i], x, cell * (i + 1) - (cell - paint.getTextSize()) / 2, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The touch height scales to a row: at 540 px height, y = 100 gives 100 / 540 * 27 = 5,
		// the letter F. A zero height gives -1, and touches far above or below the bar give
		// out-of-range indexes, which the check below skips.
		int index = getHeight() <= 0 ? -1 : (int) (event.getY() / getHeight() * LETTERS.length);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			current = -1;
			if (hintView != null) {
				hintView.setVisibility(View.INVISIBLE);
			}
			break;
		default:
			// Only a change of row fires the listener, so dragging within one row reports it once.
			if (index != current && index >= 0 && index < LETTERS.length) {
				current = index;
				if (listener != null) {
					listener.onTouchingLetterChanged(LETTERS[index]);
				}
				if (hintView != null) {
					hintView.setText(LETTERS[index]);
					hintView.setVisibility(View.VISIBLE);
				}
			}
			break;
		}
		invalidate();
		// Every event is consumed, so the rest of the gesture keeps arriving here after the down.
		return true;
	}
}
