/*
 * Receives the confirmed count from the picker as the button tag, e.g. 3, writes "3" into the
 * row's count field, and lets refreshItem parse it back into the plan.
 */
package com.galberex.hp.adapter;

import android.app.Dialog;
import android.view.View;

import com.galberex.hp.view.dialog.BaseDialog;

class CountPickedListener extends BaseDialog.ButtonCallback {

    final CountClickListener countListener;

    CountPickedListener(CountClickListener countListener, BaseDialog dialog) {
        dialog.super();
        this.countListener = countListener;
    }

    @Override
    public void onClickIndex(Dialog dialog, View view, int tag) {
        countListener.holder.numSetText.setText("" + tag);
        countListener.adapter.refreshItem(countListener.holder,countListener.position);
    }

}
