/*
 * Builds a full-size ViewPager and a centered row of dots pinned near the bottom edge, both
 * children of this RelativeLayout. Each page passed to addViewItem goes into the shared pages list
 * and gets one dot, so the list, the adapter's count and the dot row grow together. The
 * page-change listener and every addition call refreshIndicator, which repaints all dots so that
 * only the dot at the pager's current item is opaque. No method here removes a page; the adapter
 * only attaches and detaches page views as the pager scrolls.
 */
package com.galberex.hp.view.indicator;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Image carousel: a ViewPager over the added views, with a row of dots at the bottom that marks
 * the current page. Pages are shown as soon as they are added.
 */
public class ImageIndicatorView extends RelativeLayout {

    /**
     * Backing store for the adapter: page i here matches dot i in indicatorLayout, because both
     * are appended in the same call.
     */
    private final List<View> pages = new ArrayList<View>();
    private ViewPager viewPager;
    private LinearLayout indicatorLayout;

    public ImageIndicatorView(Context context) {
        super(context);
        init(context);
    }

    public ImageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        viewPager = new ViewPager(context);
        viewPager.setId(View.generateViewId());
        viewPager.setAdapter(new PageAdapter());
        // Swipes and setCurrentItem both end in onPageSelected, and this is where the dots follow
        // the new page.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                refreshIndicator();
            }
        });
        // The pager is added first so the dot row, added later, draws on top of the pages.
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        indicatorLayout = new LinearLayout(context);
        indicatorLayout.setOrientation(LinearLayout.HORIZONTAL);
        indicatorLayout.setGravity(Gravity.CENTER);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        // On a density 2.0 screen, dp(8) gives 16 px, so the dots sit 16 px above the bottom edge.
        lp.bottomMargin = dp(8);
        addView(indicatorLayout, lp);
    }

    /**
     * One page per image URL, shown by an ImageView (local "file://" URIs). Subclasses that load
     * from the network override this.
     */
    public void setupLayoutByImageUrl(List<String> urlList) {
        // Each URL becomes one page, in list order; an empty list adds nothing.
        for (String url : urlList) {
            ImageView view = new ImageView(getContext());
            view.setImageURI(Uri.parse(url));
            addViewItem(view);
        }
    }

    /** Appends a page and its dot. */
    public void addViewItem(View view) {
        // Pages fill the pager whatever layout params the caller gave them.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        pages.add(view);

        View dot = new View(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(8), dp(8));
        lp.leftMargin = dp(3);
        lp.rightMargin = dp(3);
        indicatorLayout.addView(dot, lp);

        // This call must come after pages.add so that getCount sees the new size; ViewPager throws
        // if its adapter's count changes without this notification.
        viewPager.getAdapter().notifyDataSetChanged();
        // The new dot has no background yet, so every dot is repainted; after the first page is
        // added, the current item is 0 and that dot turns opaque.
        refreshIndicator();
    }

    public int getTotalCount() {
        return pages.size();
    }

    public int getCurrentIndex() {
        return viewPager.getCurrentItem();
    }

    private void refreshIndicator() {
        // Dot i is opaque white when i equals the current item and half-transparent white
        // otherwise; with 3 dots and item 1, only the middle dot is opaque.
        int current = viewPager.getCurrentItem();
        for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
            // Each dot gets its own drawable, so no two dots share drawable state.
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(i == current ? 0xFFFFFFFF : 0x80FFFFFF);
            indicatorLayout.getChildAt(i).setBackground(shape);
        }
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5 + 0.5, which truncates to 5 px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private class PageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity check is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = pages.get(position);
            // The stored view itself is attached; destroyItem detaches it, so the same view can be
            // attached again when the pager returns to it.
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
