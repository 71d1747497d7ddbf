package com.galberex.hp.adapter;

import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.callback.TimeoutCallback;

/**
 * Runs only after the confirm dialog closes. Cancelling does nothing.
 */
class DeleteConfirmCallback extends TimeoutCallback {
    final DeleteClickListener clickListener;

    DeleteConfirmCallback(DeleteClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onComplete(boolean isConfirm) {
        if (isConfirm) {
            if (clickListener.adapter != null) {
                // Enabled just for the request. deleteDevice's callbacks disable it on success and
                // on error.
                AppConfig.getInstance().heartbeatEnabled = true;
                clickListener.adapter.deleteDevice(clickListener.holder.swipeLayout, clickListener.position);
            } else {
                // Deletes at the position captured when the row was bound, which must still
                // point at the same plan.
                clickListener.planAdapter.deletePlan(clickListener.position);
            }
        }
    }
}
