package com.galberex.hp.adapter;

import android.view.View;

import com.easething.happypet.R;
import com.galberex.hp.util.DialogManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles a tap on a row's swipe-revealed right panel. It asks for confirmation instead of
 * deleting directly.
 */
class DeleteClickListener implements View.OnClickListener {
    final DeviceListAdapter2 adapter;
    final DeviceListAdapter2.ViewHolder holder;
    /**
     * The row position captured at bind time. It is passed unchanged to deleteDevice after
     * confirmation.
     */
    final int position;

    DeleteClickListener(DeviceListAdapter2 adapter, DeviceListAdapter2.ViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("title", adapter.activity.getString(R.string.message_dialog_system_alert));
        params.put("content", adapter.activity.getString(R.string.message_dialog_suredelete_facility));
        DialogManager.showConfirmDialog(adapter.activity, params, true, new DeleteConfirmCallback(this));
    }
}
