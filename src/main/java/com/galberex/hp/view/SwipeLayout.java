/*
 * Frame layout whose first child is the content and whose second child is a menu placed just past
 * the content's right edge. A horizontal drag scrolls the whole layout between 0 and the menu
 * width. On release it snaps fully open or closed with a Scroller animation that computeScroll()
 * drives. The listener gets onDown at each touch start, and onOpen or onClose when a snap begins.
 */
package com.galberex.hp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class SwipeLayout extends FrameLayout {

    private int lastX;
    private View contentView;
    private int menuWidth;
    private Scroller scroller;
    private int layoutHeight;
    private int contentWidth;
    private View menuView;
    private int downY;
    private int downX;

    private SwipeListener swipeListener;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
    }

    public void close() {
        // Scrolls back by the current offset to reach 0. The listener is told at once, before the
        // animation ends.
        scroller.startScroll(getScrollX(), getScrollY(), -getScrollX(), 0);
        invalidate();

        if (swipeListener != null) {
            swipeListener.onClose(this);
        }
    }

    public void open() {
        // The distance still needed to show the whole menu: a 200 px menu already scrolled 80 px
        // gives a dx of 120.
        int dx = menuWidth - getScrollX();
        scroller.startScroll(getScrollX(), getScrollY(), dx, 0);
        invalidate();

        if (swipeListener != null) {
            swipeListener.onOpen(this);
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        // Each frame moves to the Scroller's current position and invalidates again until
        // computeScrollOffset() reports that the animation is done.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Expects the content at child index 0 and the menu at child index 1. Any other children
        // are ignored.
        contentView = getChildAt(0);
        menuView = getChildAt(1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        boolean intercept = false;

        int x = (int) e.getRawX();
        int y = (int) e.getRawY();
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                downX= x;
                downY= y;
                if (swipeListener != null) {
                    swipeListener.onDown(this);
                }

                break;
            case MotionEvent.ACTION_MOVE:
                int dx = x - downX;
                // Any horizontal travel over 10 px from the touch-down point takes the gesture
                // away from the children, whatever the vertical travel.
                if (Math.abs(dx) > 10) {
                    // 滑动事件，如果是水平滑动，拦截住，由自己执行内容滑动
                    intercept = true;
                }
                break;

            default:
                break;
        }
        return intercept;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int bottom) {
        super.onLayout(changed, l, t, r, bottom);
        // The menu spans contentWidth to contentWidth + menuWidth, so it stays out of view until
        // the layout scrolls right by menuWidth.
        menuView.layout(contentWidth, 0, contentWidth + menuWidth, layoutHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // These sizes feed onLayout() and the scroll limits, so they are refreshed on every
        // measure pass.
        contentWidth = contentView.getMeasuredWidth();
        menuWidth = menuView.getMeasuredWidth();
        layoutHeight = getMeasuredHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                downX = x;
                downY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = x - lastX;

                // Finger movement is applied as the opposite scroll and clamped to 0..menuWidth.
                // At scroll 50, with the finger moving 30 px left, dx is -30 and scrollX becomes
                // 80.
                int scrollX = getScrollX() - dx;
                if (scrollX < 0) {
                    scrollX = 0;
                } else if (scrollX > menuWidth) {
                    scrollX = menuWidth;
                }

                lastX = x;

                int ddx = Math.abs(x - downX);
                int ddy = Math.abs(y - downY);
                // Only a mostly horizontal move of over 10 px scrolls the layout. Any other move
                // is consumed without scrolling, although lastX has already moved forward.
                if (ddx > ddy && ddx > 10) {
                    // 滑动事件，如果是水平滑动，只有requestDisallowInterceptTouchEvent(true)才能解决手势事件被外层的ScrollView拦截的问题。
                    getParent().requestDisallowInterceptTouchEvent(true);
                    scrollTo(scrollX, 0);
                } else {
                    return true;
                }
                // 开合判断只在抬起时执行
                break;

            case MotionEvent.ACTION_UP:
                // Snaps at the halfway point: with a 200 px menu, a scroll of 99 closes and 100
                // opens.
                if (getScrollX() < menuWidth / 2) {
                    close();
                } else {
                    open();
                }

                break;
        }
                
        return true;
    }

    public void setOnSwipeListener(SwipeListener listener) {
        swipeListener = listener;
    }

    public interface SwipeListener {

        void onOpen(SwipeLayout layout);

        void onDown(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }
}
