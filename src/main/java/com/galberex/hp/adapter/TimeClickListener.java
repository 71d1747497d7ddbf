/*
 * Opens a time input dialog for one feed-plan row, seeded with the row's detail time without its
 * colon. It attaches a TimePickerDismissListener that writes the result back once the dialog
 * closes.
 */
package com.galberex.hp.adapter;

import android.view.View;

import com.easething.happypet.R;
import com.galberex.hp.view.dialog.TimeInputDialog;

class TimeClickListener implements View.OnClickListener {

    final FeedPlanListAdapter adapter;

    final FeedPlanListAdapter.ViewHolder holder;

    final int position;

    TimeClickListener(FeedPlanListAdapter adapter, FeedPlanListAdapter.ViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // The row shows "HH:MM"; the dialog is seeded with the four digits.
        String setTime = holder.setTimeText.getText().toString().replace(":", "");

        final TimeInputDialog dialog = new TimeInputDialog(adapter.activity, setTime, R.style.Dialog);
        dialog.setDialogTitle(adapter.activity.getResources().getString(R.string.feed_plan_time));
        // The result is read on dismiss, so every way of closing the dialog goes through the same
        // check.
        dialog.setOnDismissListener(new TimePickerDismissListener(this, dialog));
        dialog.show();
    }
}
