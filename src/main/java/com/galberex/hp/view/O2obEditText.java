/*
 * An EditText that shows a clear button as its right drawable while it holds text, empties itself
 * when that button is tapped, and can show error text in a PopupWindow below the field. initPopup
 * runs from every constructor and picks the clear icon and builds the popup. setErrorPopMessage
 * dismisses any shown popup, sizes it with measurePopup from the text and the field width, and
 * then shows it centred under the field. setError reuses the clear icon as the icon of the
 * standard error bubble.
 */
package com.galberex.hp.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.util.Logger;

public class O2obEditText extends EditText {
    private Drawable clearIcon = null;

    private PopupWindow popupWindow;
    private View popupView;
    private TextView errorTextView;
    private SpannerImageView checkIndicator;
    private CharSequence errorText;

    public O2obEditText(Context context) {
        super(context);
        initPopup();
    }

    public O2obEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPopup();
    }

    public O2obEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPopup();
    }

    private void initPopup() {

        clearIcon = getCompoundDrawables()[2];// 获取EditText的DrawableRight,假如没有设置我们就使用默认的图片
        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(R.drawable.edit_textbox_cancel);
        }
        // Bounds are set here because setError(CharSequence, Drawable) draws the icon with the
        // bounds it already has.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());// 设置图标的位置

        if (popupWindow == null) {
            popupView = LayoutInflater.from(getContext()).inflate(R.layout.input_error_textview_hint, null);
            errorTextView = (TextView) popupView.findViewById(R.id.error_textview);
            checkIndicator = (SpannerImageView) popupView.findViewById(R.id.check_on_going);
            errorTextView.setVisibility(View.VISIBLE);
            checkIndicator.setVisibility(View.GONE);
            float scale = getResources().getDisplayMetrics().density;
            // Initial size is 200 x 50 dp rounded to pixels, so 400 x 100 at density 2.0.
            // measurePopup overwrites both values before each show.
            popupWindow = new PopupWindow(popupView, (int) (200 * scale + 0.5f), (int) (50 * scale + 0.5f));
            // Not focusable, so keyboard focus and typing stay in the field while the error is
            // shown.
            popupWindow.setFocusable(false);
            // A background drawable is set so that touches outside the popup can dismiss it.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setOutsideTouchable(true);
        }
    }

    /**
     * Does nothing when the popup is not built or not showing. When the spinner image is visible,
     * it is cleared before the popup closes.
     */
    public void dismissErrorPopup() {
        if (popupWindow == null) {
            return;
        }

        if (popupWindow.isShowing()) {
            if (checkIndicator.getVisibility() == View.VISIBLE) {
                checkIndicator.clearImage();
            }
            popupWindow.dismiss();
        }
    }

    /**
     * 控制清除按钮是否显示
     */
    public void updateClearIcon() {
        // The icon appears with the first character and is removed when the text becomes empty.
        // onTextChanged calls this on every edit.
        if (length() > 0) {
            setCompoundDrawablesWithIntrinsicBounds(null, null, clearIcon, null);
        } else {
            setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateClearIcon();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_UP && clearIcon != null) {
            // A hit is an x inside the band taken by the right drawable and its padding. With
            // width 600, padding right 20 and total padding right 80, any x between 520 and 580
            // clears the text.
            if (event.getX() > getWidth() - getTotalPaddingRight()
                    && event.getX() < (getWidth() - getPaddingRight())) {// 假如是点在清除图标位置,清除edittext值
                setText("");
            }
        }
        // The event still goes to the superclass, so the tap also moves focus and the cursor as
        // usual.
        return super.onTouchEvent(event);
    }

    @Override
    public void setError(CharSequence error) {
        // The standard error bubble uses the clear icon, whose bounds were set in initPopup.
        super.setError(error, clearIcon);
    }

    public void setErrorPopMessage(CharSequence error) {
        Logger.verbose("O2obEditText", "setErrorPopMessage, error = " + error);
        // A null message is ignored, and the previously stored text is kept.
        if (error == null) {
            return;
        }

        // The text is stored before the window check. When the field has no window yet, nothing is
        // shown until a later call.
        errorText = TextUtils.stringOrSpannedString(error);
        // showAsDropDown needs the anchor's window token, so the popup cannot be shown before the
        // field is attached.
        if (getWindowToken() == null) {
            return;
        }

        // Any popup already showing is closed first, then resized and shown again for the new
        // text.
        dismissErrorPopup();
        errorTextView.setVisibility(View.VISIBLE);
        checkIndicator.setVisibility(View.GONE);
        popupWindow.setOutsideTouchable(true);
        // Measuring uses errorTextView's paint and padding, so the text view's settings must be in
        // place before this call.
        measurePopup(popupWindow, errorText, errorTextView);

        errorTextView.setText(errorText);
        Logger.verbose("O2obEditText", "setErrorPopMessage, getWidth:" + popupWindow.getWidth());
        Logger.verbose("O2obEditText", "setErrorPopMessage, getHeight:" + popupWindow.getHeight());
        // The x offset centres the popup under the field. A 600 px field with a 540 px popup gives
        // an offset of 30.
        popupWindow.showAsDropDown(this, (getWidth() - popupWindow.getWidth()) / 2, 0);
    }

    /**
     * Lays out the error text at the width it gets inside the popup (the popup width less the
     * horizontal padding of t) to get the popup height (layout height plus the vertical padding
     * of t). The popup width is the field width minus its horizontal padding minus a 10 dp
     * inset. For example, 600 - 20 - 20 - 20 at density 2.0 gives 540.
     */
    private void measurePopup(PopupWindow w, CharSequence error, TextView t) {

        int pLeft = t.getPaddingLeft();
        int pRight = t.getPaddingRight();
        int pTop = t.getPaddingTop();
        int pBottom = t.getPaddingBottom();

        int layoutParamsWidth = getWidth() - getPaddingLeft() - getPaddingRight()
                - (int) (10 * getResources().getDisplayMetrics().density + 0.5f) - pLeft - pRight;

        StaticLayout l = new StaticLayout(error, t.getPaint(), layoutParamsWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
        float textWidth = 0.0f;
        for (int i = 0; i < l.getLineCount(); i++) {
            textWidth = Math.max(textWidth, l.getLineWidth(i));
        }
        int popupWidth;

        if ((int) Math.ceil(textWidth) + pLeft + pRight < getWidth()) {
            popupWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        } else {
            popupWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        }
        float scale = getResources().getDisplayMetrics().density;
        int widthInset = (int) (10 * scale + 0.5f);
        w.setWidth(popupWidth - widthInset);
        // Height is the laid-out text plus vertical padding. For example, 60 px of lines with 8 px
        // top and 8 px bottom padding gives 76.
        w.setHeight(l.getHeight() + pTop + pBottom);
    }

}
