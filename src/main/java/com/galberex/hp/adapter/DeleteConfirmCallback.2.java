package com.galberex.hp.adapter;

import com.galberex.hp.core.callback.TimeoutCallback;

/**
 * Deletes only on a positive result, at the position captured when the row was bound, which must
 * still point at the same plan.
 */
class DeleteConfirmCallback extends TimeoutCallback {

    final DeleteClickListener deleteListener;

    DeleteConfirmCallback(DeleteClickListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    @Override
    public void onComplete(boolean result) {
        if (result) {
            deleteListener.adapter.deletePlan(deleteListener.position);
        }
    }
}
