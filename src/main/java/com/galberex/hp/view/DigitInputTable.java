package com.galberex.hp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Numeric keypad: rows 1-3, 4-6, 7-9 and delete, 0, confirm. Each key reports its id to the
 * listener: 0-9 for a digit, -1 for delete and 10 for confirm.
 */
public class DigitInputTable extends LinearLayout implements View.OnClickListener {

    public interface OnInputListener {
        void onInput(int keyID);
    }

    private static final int[] KEYS = {1, 2, 3, 4, 5, 6, 7, 8, 9, -1, 0, 10};

    private OnInputListener listener;

    public DigitInputTable(Context context) {
        this(context, null);
    }

    public DigitInputTable(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout row = null;
        for (int i = 0; i < KEYS.length; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            Button key = new Button(context);
            int id = KEYS[i];
            key.setText(id == -1 ? "\u232B" : id == 10 ? context.getString(android.R.string.ok) : String.valueOf(id));
            key.setTag(id);
            key.setOnClickListener(this);
            row.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void setOnInputListener(OnInputListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onInput((Integer) v.getTag());
        }
    }
}
