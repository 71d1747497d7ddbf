/*
 * A ListView with a load-more footer that stays hidden by a negative top padding equal to its
 * measured height. The footer is revealed when scrolling settles or flings with the last row on
 * screen and no load is pending. It then shows a loading prompt or a no-more-data message, the
 * list moves to its end, and onRefresh is called. setHasMore records whether more data exists and
 * hides the footer again, which re-arms the trigger.
 */
package com.galberex.hp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.easething.happypet.R;

public class RefreshListView extends ListView {

    private TextView footerText;
    private ProgressBar footerProgress;
    /**
     * Set when the footer is revealed and cleared only by setHasMore, so onRefresh fires once per
     * load until the caller reports back.
     */
    private boolean loadingMore;
    private OnRefreshListener refreshListener;
    private View footerView;
    private int footerHeight;
    /**
     * Defaults to false, so the footer shows the no-more-data text until setHasMore(true) is
     * called. onRefresh is still called either way.
     */
    private boolean hasMore;
    private Animation flipUpAnimation, flipDownAnimation;

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFooter(context);
        initAnimations(context);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    private void initFooter(Context context) {

        footerView = View.inflate(context,
                R.layout.servcie_msg_listview_footer, null);

        // Both specs are 0, which means UNSPECIFIED, so the footer reports its natural height
        // before any layout.
        footerView.measure(0, 0);
        footerHeight = footerView.getMeasuredHeight();
        // Negative top padding equal to the height pushes the content out of view. A 120 px footer
        // gets top padding -120.
        footerView.setPadding(0, -1 * footerHeight, 0, 0);

        // The footer is added in the constructor, ahead of any setAdapter call, so the adapter is
        // wrapped with it. It is not selectable, so item clicks only come from the rows.
        addFooterView(footerView, null, false);

        footerText = (TextView) footerView
                .findViewById(R.id.foot_view_item_tv);
        footerProgress = (ProgressBar) footerView
                .findViewById(R.id.progress_bar);

        setOnScrollListener(new FooterScrollListener());
    }

    class FooterScrollListener implements OnScrollListener {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            String firstText = "firstVisibleItem:" + firstVisibleItem;
            String visibleText = "visibleItemCount:" + visibleItemCount;
            String totalText = "totalItemCount:" + totalItemCount;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // getCount includes the footer row, so the last visible position equals getCount() - 1
            // only when the footer is on screen.
            if ((scrollState == OnScrollListener.SCROLL_STATE_FLING || scrollState == OnScrollListener.SCROLL_STATE_IDLE)
                    && getLastVisiblePosition() == getCount() - 1 && !loadingMore) {
                footerText.setText(R.string.release_to_load);
                footerProgress.setVisibility(View.VISIBLE);
                if (!hasMore) {
                    footerText.setText(R.string.service_message_none_data);
                    footerProgress.setVisibility(View.INVISIBLE);
                }
                // Replacing the negative padding with 10 px on all sides reveals the footer.
                footerView.setPadding(10, 10, 10, 10);
                loadingMore = true;
                // Selects past the last row so that the revealed footer is brought into view.
                setSelection(getCount());
                if (refreshListener != null) {
                    refreshListener.onRefresh();
                }
            }
        }

    }

    /**
     * Call this after each load finishes. When no load is pending, it only records the flag and
     * leaves the footer as it is.
     */
    public void setHasMore(boolean has_more) {
        this.hasMore = has_more;
        if (loadingMore) {
            footerView.setPadding(0, -1 * footerHeight, 0, 0);
            loadingMore = false;
        }

    }

    public interface OnRefreshListener {
        void onRefresh();
    }

    public RefreshListView(Context context) {
        super(context);
        initFooter(context);
        initAnimations(context);
    }

    private void initAnimations(Context context) {
        flipUpAnimation = new RotateAnimation(0f, -180f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        flipUpAnimation.setDuration(500);
        flipUpAnimation.setFillAfter(true);
        flipDownAnimation = new RotateAnimation(-180f, -360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        flipDownAnimation.setDuration(500);
        flipDownAnimation.setFillAfter(true);
    }

}
