package com.galberex.hp.view.listview.swipe.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.galberex.hp.view.SwipeLayout;

/**
 * Base of list adapters whose rows are SwipeLayouts. A row view is created once by createView and
 * filled by bindView on every getView. At most one row stays open: opening or touching a row
 * closes the row opened before it.
 */
public abstract class SwipeAdapterBase extends BaseAdapter {

    private SwipeLayout openLayout;

    private final SwipeLayout.SwipeListener openTracker = new SwipeLayout.SwipeListener() {
        @Override
        public void onOpen(SwipeLayout layout) {
            if (openLayout != null && openLayout != layout) {
                openLayout.close();
            }
            openLayout = layout;
        }

        @Override
        public void onDown(SwipeLayout layout) {
            if (openLayout != null && openLayout != layout) {
                openLayout.close();
            }
        }

        @Override
        public void onClose(SwipeLayout layout) {
            if (openLayout == layout) {
                openLayout = null;
            }
        }
    };

    /** Id of the row's SwipeLayout in the view createView returns. */
    public abstract int getSwipeLayoutId(int position);

    public abstract View createView(int position, ViewGroup parent);

    public abstract void bindView(int position, View convertView);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = createView(position, parent);
        }
        int swipeId = getSwipeLayoutId(position);
        SwipeLayout swipeLayout = (SwipeLayout) view.findViewById(swipeId);
        if (swipeLayout != null) {
            swipeLayout.setOnSwipeListener(openTracker);
            // The row's last position is kept under the swipe id. A row recycled for another
            // position starts closed.
            Object lastPosition = swipeLayout.getTag(swipeId);
            if (lastPosition != null && (Integer) lastPosition != position && swipeLayout.getScrollX() != 0) {
                swipeLayout.close();
            }
            swipeLayout.setTag(swipeId, position);
        }
        bindView(position, view);
        return view;
    }
}
