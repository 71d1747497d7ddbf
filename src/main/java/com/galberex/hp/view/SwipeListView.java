/*
 * ListView whose rows can be dragged left to show a right-hand area rightViewWidth pixels wide,
 * while it works with an optional outer ScrollView. onInterceptTouchEvent() records the touched
 * row and takes clearly horizontal moves. onTouchEvent() fixes the swipe direction once per
 * gesture, drags the row, and on release opens or closes it. A new SwipeScrollHandler animates
 * each slide by stepping the row's scrollX. openItem() sets animating and closeItem() clears it,
 * so the flag marks that a row is open, and previousView is the row touched before currentView.
 */
package com.galberex.hp.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

import com.easething.happypet.R;
import com.galberex.hp.view.listview.ListEdgeChecker;

/**
 * 支持动画效果的ListView
 */
public class SwipeListView extends ListView implements ListEdgeChecker {

    private View currentView;
    private View previousView;
    private float downX;
    private float downY;
    private Boolean swipeHorizontal;
    private int rightViewWidth;
    private int maxHeight;
    public boolean parentScrollLocked = false;
    private boolean animating;
    ScrollView parentScrollView;

    public SwipeListView(Context context) {
        this(context, null);
    }

    /**
     * True when x lies left of the right-hand area. In a 1080 px wide list with a 200 px area,
     * that is any x below 880.
     */
    private boolean isOutsideRightView(float eventX) {
        return eventX < this.getWidth() - rightViewWidth;
    }

    private void openItem(View view) {
        // Slides the row from its current scrollX to rightViewWidth, which shows the right-hand
        // area.
        Message message = new SwipeScrollHandler().obtainMessage();
        message.obj = view;
        message.arg1 = view.getScrollX();
        message.arg2 = rightViewWidth;
        message.sendToTarget();
        animating = true;
    }

    private void clearPressedState() {
        if (currentView != null) {
            currentView.setPressed(false);
            setPressed(false);
            refreshDrawableState();
        }
    }

    private void setParentScrollAble(boolean falg) {
        if (null != parentScrollView) {
            // Passing true blocks the parent from taking the gesture, so false keeps the touch in
            // this list and true hands it back.
            parentScrollView.requestDisallowInterceptTouchEvent(!falg); // 这里的parentScrollView就是listview外面的那一个scrollview
        }
    }

    /**
     * Slides each attached child row back to 0. Rows that are not laid out as children are not
     * touched.
     */
    public void closeAllItems() {
        int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            closeItem(getChildAt(i));
        }
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public ScrollView getParentScrollView() {
        return parentScrollView;
    }

    public int getRightViewWidth() {
        return rightViewWidth;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        float eventX, eventY, downDiffX, downDiffY;
        eventX = event.getX();
        eventY = event.getY();

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN: {
                swipeHorizontal = null;
                downX = eventX;
                downY = eventY;
                // pointToPosition() returns an adapter position, and subtracting the first visible
                // position turns it into a child index. A touch between rows leaves currentView
                // and previousView unchanged.
                int position = this.pointToPosition((int) downX, (int) downY);
                if (position >= 0) {
                    View view = getChildAt(position - getFirstVisiblePosition());
                    previousView = currentView;
                    currentView = view;
                }
                if (parentScrollLocked) {
                    setParentScrollAble(false);
                } else {
                    setParentScrollAble(true);
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                downDiffX = eventX - downX;
                downDiffY = eventY - downY;
                // A sideways move of 5 px or more with under 5 px of vertical travel is taken from
                // the rows, and the outer ScrollView is blocked.
                if (Math.abs(downDiffX) >= 5 && !(Math.abs(downDiffY) >= 5)) {
                    setParentScrollAble(false);
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // While a row is open, a tap on another row or left of the right-hand area closes
                // it.
                if (animating && (previousView != currentView || isOutsideRightView(eventX))) {
                    closeItem(previousView);
                }
                setParentScrollAble(true);
                break;
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // maxHeight starts at 0, so the height is capped at 0 until setMaxHeight() sets a positive
        // cap. A value of -1 measures without a cap.
        if (maxHeight > -1) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float eventX = event.getX();
        float eventY = event.getY();
        // With no touched row, the event is not handled at all, not even by ListView.
        if (currentView == null) return false;
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN: {
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                float downDiffX = eventX - downX;
                float downDiffY = eventY - downY;

                if (Math.abs(downDiffX) < 5
                        && (Math.abs(downDiffY) > 2 || Math.abs(downDiffY) < -2)) {
                    setParentScrollAble(true);
                }

                // The direction is fixed once per gesture, and until it is decided the event goes
                // to ListView.
                if (swipeHorizontal == null && !determineSwipeDirection(downDiffX, downDiffY)) {
                    break;
                }

                if (swipeHorizontal) {
                    if (animating && previousView != currentView) {
                        // 有打开item，滑动其他item，则关闭已打开的item
                        closeItem(previousView);
                    }
                    // Dragging the row that is already open starts from its open position. With a
                    // 200 px area, a further 30 px to the right gives -170 and scrolls the row to
                    // 170, while 50 px to the left gives -250 and leaves it in place.
                    if (animating && previousView == currentView) {
                        downDiffX = downDiffX - rightViewWidth;
                    }

                    if (downDiffX < 0 && downDiffX > -rightViewWidth) {
                        currentView.scrollTo((int) -downDiffX, 0);
                    }
                    return true;
                } else if (animating) {
                    closeItem(previousView);
                }

                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                clearPressedState();
                // Any open row is closed first. For a horizontal gesture, dragging left by more
                // than half the area opens the current row: with 200 px, a 101 px drag opens it
                // and 100 px closes it.
                if (animating) {
                    closeItem(previousView);
                }
                if (swipeHorizontal != null && swipeHorizontal) {
                    if (downX - eventX > rightViewWidth / 2) {
                        openItem(currentView);
                    } else {
                        closeItem(currentView);
                    }
                    return true;
                }
                break;
            }

        }
        return super.onTouchEvent(event);
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setParentScrollView(ScrollView s) {
        parentScrollView = s;
    }

    public void setRightViewWidth(int width) {
        rightViewWidth = width;
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private boolean determineSwipeDirection(float distanceX, float distanceY) {
        // Needs over 30 px on one axis and more than twice the travel on the other. A dx of -40
        // with a dy of 15 is horizontal, and a dx of -40 with a dy of 25 stays undecided.
        if (Math.abs(distanceX) > 30 && Math.abs(distanceX) > Math.abs(distanceY) * 2) {
            swipeHorizontal = true;
            return true;
        } else if (Math.abs(distanceY) > 30 && Math.abs(distanceY) > Math.abs(distanceX) * 2) {
            swipeHorizontal = false;
            return true;
        }
        return false;
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.swipelistviewstyle);
        // Attribute index 0 of the styleable gives the width of the right-hand area, or 200 px
        // when it is unset.
        rightViewWidth = (int) typedArray.getDimension(0, 200);
        typedArray.recycle();
    }

    private void closeItem(View view) {
        // Does nothing when no row has been touched. animating is cleared at once, before the
        // slide ends.
        if (currentView == null) return;
        Message message = new SwipeScrollHandler().obtainMessage();
        message.obj = view;
        message.arg1 = view.getScrollX();
        message.arg2 = 0;
        message.sendToTarget();
        animating = false;
    }

    @SuppressLint("HandlerLeak")
    class SwipeScrollHandler extends Handler {
        int speed = 0;
        View itemView;
        int startX, targetX;
        private boolean flag = false;

        private void reset() {
            flag = false;
            speed = 0;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (speed == 0) {
                if (flag) return;
                flag = true;
                itemView = (View) msg.obj;
                startX = msg.arg1;
                targetX = msg.arg2;

                // Each step covers a tenth of the distance, taken every 10 ms: from 0 to 200 the
                // speed is 20, which gives ten steps.
                speed = (int) ((targetX - startX) * 10 * 1.0 / 100);
                if (speed < 0 && speed > -1) {
                    speed = -1;
                } else if (speed > 0 && speed < 1) {
                    speed = 1;
                }
                // Distances under 10 px are applied at once, without stepping.
                if (Math.abs(targetX - startX) < 10) {
                    itemView.scrollTo(targetX, 0);
                    reset();
                    return;
                }
            }

            startX = startX + speed;
            // An overshoot is clamped to the target, which ends the animation and resets the
            // handler.
            boolean stop = (speed > 0 && startX > targetX) || (speed < 0 && startX < targetX);
            if (stop) {
                startX = targetX;
            }
            itemView.scrollTo(startX, 0);
            SwipeListView.this.invalidate();

            if (!stop) {
                this.sendEmptyMessageDelayed(0, 10);
            } else {
                reset();
            }
        }
    }

    @Override
    public boolean isAtBottom() {
        // An empty list counts as at the bottom. Otherwise the last item must be visible, with its
        // bottom within the list's measured height.
        if (getCount() == 0) {
            return true;
        }

        if (getLastVisiblePosition() == getCount() - 1) {
            if (getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()) == null) {
                return false;
            }
            int botViewHeight = getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()).getBottom();
            if (botViewHeight > this.getMeasuredHeight()) {
                return false;
            }
            return true;
        }

        return false;
    }

    @Override
    public boolean isAtTop() {
        try {
            if (getCount() == 0) {
                return true;
            }

            if (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= 0) {
                return true;
            }

            return false;
        } catch (Exception e) {
            return true;
        }
    }
}
