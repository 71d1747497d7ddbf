/*
 * Applies the time entered in a TimeInputDialog when it closes. Only a four-character result is
 * accepted and turned into "HH:MM", e.g. "0730" becomes "07:30", before refreshItem copies it into
 * the plan.
 */
package com.galberex.hp.adapter;

import android.content.DialogInterface;

import com.galberex.hp.view.dialog.TimeInputDialog;

class TimePickerDismissListener implements DialogInterface.OnDismissListener {

    final TimeClickListener timeListener;

    final TimeInputDialog dialog;

    TimePickerDismissListener(TimeClickListener timeListener, TimeInputDialog dialog) {
        this.timeListener = timeListener;
        this.dialog = dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        String result = this.dialog.getResult();
        // An empty result, or one of any other length, leaves the row untouched.
        if (!"".equals(result) && result.length() == 4) {
            String r = result.substring(0, 2) + ":" + result.substring(2, 4);
            timeListener.holder.setTimeText.setText(r);
            timeListener.adapter.refreshItem(timeListener.holder, timeListener.position);
        }
    }

}
