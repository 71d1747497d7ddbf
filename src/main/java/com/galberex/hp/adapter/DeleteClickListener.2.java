package com.galberex.hp.adapter;

import android.view.View;

import com.easething.happypet.R;
import com.galberex.hp.util.DialogManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks for confirmation, naming the row's time; the delete runs in DeleteConfirmCallback with the
 * position captured when the row was bound.
 */
class DeleteClickListener implements View.OnClickListener {

    final FeedPlanListAdapter adapter;

    final FeedPlanListAdapter.ViewHolder holder;

    final int position;

    DeleteClickListener(FeedPlanListAdapter adapter, FeedPlanListAdapter.ViewHolder holder,int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        Map<String, String> messages = new HashMap<String, String>();
        messages.put("title", adapter.activity.getString(R.string.message_dialog_system_alert));
        messages.put("content", adapter.activity.getString(R.string.message_dialog_delete) + " " +
                holder.showTime.getText() + " " + adapter.activity.getString(R.string.message_dialog_intended));
        DialogManager.showConfirmDialog(adapter.activity, messages, true, new DeleteConfirmCallback(this));
    }
}
