/*
 * Shows a small non-focusable popup whose image cycles through four frames while it is on screen.
 * show() inflates the layout once, sizes the popup to the layout's natural size, places it in the
 * given activity's window and starts a Timer. The Timer thread only posts the current frameIndex
 * to frameHandler, and frameHandler changes the image on its own thread. dismiss() stops the Timer
 * and drops the popup, and isShowing() calls dismiss() whenever the popup is not on screen.
 */
package com.galberex.hp.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.easething.happypet.R;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.util.ScreenUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 功能：显示对讲弹窗
 */
public class IntercomDialogManager {

    private PopupWindow popupWindow;
    private View contentView;
    private ImageView imageView;
    private int frameIndex = 0;
    private Timer timer;

    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * constructs the manager, not on the Timer thread. msg.what is the frame to show: 0, 1 and 2
     * show frames 1 to 3 and step frameIndex forward, while 3 shows frame 4 and wraps it to 0, so
     * the image repeats 1-2-3-4.
     */
    Handler frameHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    frameIndex++;
                    imageView.setImageResource(R.drawable.intercom_process_1);
                    break;
                case 1:
                    frameIndex++;
                    imageView.setImageResource(R.drawable.intercom_process_2);
                    break;
                case 2:
                    frameIndex++;
                    imageView.setImageResource(R.drawable.intercom_process_3);
                    break;
                case 3:
                    frameIndex = 0;
                    imageView.setImageResource(R.drawable.intercom_process_4);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Asking also cleans up: when no popup is visible, this cancels any running Timer before
     * returning false.
     */
    public boolean isShowing() {
        if (popupWindow != null && popupWindow.isShowing()) {
            return true;
        }
        dismiss();
        return false;
    }

    public void show(final Activity activity) {
        if (popupWindow == null) {
            // 获取视图并初始化
            LayoutInflater inflater = (LayoutInflater) O2obApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            contentView = inflater.inflate(R.layout.yiixn_intercom_dialog_layout, null);
            imageView = (ImageView) contentView.findViewById(R.id.img_intercom);
            // 初始化popupwindow
            popupWindow = new PopupWindow(contentView,
                    this.measureContentWidth(), this.measureContentHeight());
        } 
        
        // 缺省属性
        popupWindow.setFocusable(false);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());// 设置图片背景
        popupWindow.setOutsideTouchable(true);// 背景可触

        // Placed at the top centre of the window that holds the title view, then moved down by two
        // thirds of ScreenUtil.getScreenHeight(). For a 1920 px screen its top sits 1280 px down.
        popupWindow.showAtLocation((View) activity.findViewById(R.id.room_detail_roomTitle), Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 2*ScreenUtil.getScreenHeight()/3);
        timer = new Timer();
        // The first frame message comes after 300 ms and then one every 700 ms, so a full
        // four-frame cycle takes 2.8 s.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                frameHandler.sendEmptyMessage(frameIndex);
            }
        },300, 700);
    }

    public void dismiss() {
        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }
        // popupWindow is set to null only when it was showing. A hidden popup object is kept and
        // reused by the next show().
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }
    
    /**
     * UNSPECIFIED specs let the inflated layout report its preferred width, which becomes the
     * popup width. contentView must already be inflated.
     */
    private int measureContentWidth() {
            int maxWidth = 0;
        int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        contentView.measure(w, h);
        maxWidth = contentView.getMeasuredWidth();
        return maxWidth;
    }

    private int measureContentHeight() {
        int maxWidth = 0;
        int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        contentView.measure(w, h);
        maxWidth = contentView.getMeasuredHeight();
        return maxWidth;
    }
}
