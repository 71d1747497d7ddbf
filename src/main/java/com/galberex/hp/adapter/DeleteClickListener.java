package com.galberex.hp.adapter;

import android.app.Activity;
import android.view.View;

import com.easething.happypet.R;
import com.galberex.hp.util.DialogManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles a tap on a row's swipe-revealed right panel, in the device management list
 * (DeviceListAdapter2) or in the feed plan list (FeedPlanListAdapter). It asks for confirmation
 * instead of deleting directly; the delete runs in DeleteConfirmCallback with the position
 * captured when the row was bound.
 */
class DeleteClickListener implements View.OnClickListener {
    final DeviceListAdapter2 adapter;
    final DeviceListAdapter2.ViewHolder holder;

    final FeedPlanListAdapter planAdapter;

    final FeedPlanListAdapter.ViewHolder planHolder;
    /**
     * The row position captured at bind time. It is passed unchanged to deleteDevice or
     * deletePlan after confirmation.
     */
    final int position;

    DeleteClickListener(DeviceListAdapter2 adapter, DeviceListAdapter2.ViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.planAdapter = null;
        this.planHolder = null;
        this.position = position;
    }

    DeleteClickListener(FeedPlanListAdapter adapter, FeedPlanListAdapter.ViewHolder holder,int position) {
        this.adapter = null;
        this.holder = null;
        this.planAdapter = adapter;
        this.planHolder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        if (adapter != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("title", adapter.activity.getString(R.string.message_dialog_system_alert));
            params.put("content", adapter.activity.getString(R.string.message_dialog_suredelete_facility));
            DialogManager.showConfirmDialog(adapter.activity, params, true, new DeleteConfirmCallback(this));
        } else {
            // The plan's confirmation names the row's time.
            Activity activity = planAdapter.activity;
            Map<String, String> messages = new HashMap<String, String>();
            messages.put("title", activity.getString(R.string.message_dialog_system_alert));
            messages.put("content", activity.getString(R.string.message_dialog_delete) + " " +
                    planHolder.showTime.getText() + " " + activity.getString(R.string.message_dialog_intended));
            DialogManager.showConfirmDialog(activity, messages, true, new DeleteConfirmCallback(this));
        }
    }
}
