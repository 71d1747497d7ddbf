/*
 * Opens a count picker for one feed-plan row, seeded with the row's current count text. Confirming
 * hands the chosen value to a CountPickedListener, which writes it back into the row and calls the
 * adapter's refreshItem; cancelling only logs.
 */
package com.galberex.hp.adapter;

import android.app.Dialog;
import android.view.View;

import com.easething.happypet.R;
import com.galberex.hp.util.Logger;
import com.galberex.hp.view.dialog.BaseDialog;
import com.galberex.hp.view.dialog.FeedCountDialog;

class CountClickListener implements View.OnClickListener {

    final FeedPlanListAdapter adapter;

    final FeedPlanListAdapter.ViewHolder holder;

    final int position;

    CountClickListener(FeedPlanListAdapter adapter, FeedPlanListAdapter.ViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        FeedCountDialog dialog = new FeedCountDialog(adapter.activity,
                holder.numSetText.getText().toString());

        dialog.setTitle(adapter.activity.getString(R.string.shoose_feed_count));

        // The callback's enclosing BaseDialog is a new instance, not the picker shown here; it
        // only serves as the outer object that ButtonCallback needs.
        dialog.setConfirmButton(adapter.activity.getString(R.string.message_dialog_confirm),
                new CountPickedListener(this, new BaseDialog(adapter.activity)));

        // Cancel changes nothing in the row or in the plan list.
        dialog.setCancelButton(adapter.activity.getString(R.string.no),
                new BaseDialog(adapter.activity).new ButtonCallback() {
            @Override
            public void onClickIndex(Dialog dialog, View view, int tag) {
                Logger.checkEnabled("FeedPlanListAdapter", "5onClick5:" + dialog + "--" + view.getId() + "--" + tag);
            }
        });

        dialog.showTwoThirds();
    }
}
