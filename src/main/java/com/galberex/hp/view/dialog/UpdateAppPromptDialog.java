/*
 * Shows a prompt for the app identified by appId, with confirm and cancel buttons and a box to
 * stop further prompts. The box writes its state through AccountManager on every change. Confirm
 * sends a chat message to appId holding command 0x23 with the status given at construction and
 * then closes the dialog. Cancel only closes it.
 */
package com.galberex.hp.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.easething.happypet.R;
import com.galberex.hp.command.OpenFireManager;
import com.galberex.hp.command.codec.CommandHandler;
import com.galberex.hp.core.helper.AccountManager;
import com.galberex.hp.util.AppUtil;
import com.galberex.hp.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAppPromptDialog extends BaseDialog {

    private int status;
    private String appId;
    private View contentView;
    private Button confirmButton, cancelButton;
    private CheckBox noPromptBox;

    public UpdateAppPromptDialog(Context context, String appId, int status) {
        super(context);
        extra = new DialogExtra();
        // context is cast to Activity, so passing any other Context throws ClassCastException.
        Activity activity = (Activity) context;
        this.appId = appId;
        this.status = status;
        contentView = inflater.inflate(R.layout.layout_update_app_prompt, null);
        // bindViews runs before bindListeners because the listeners attach to the fields it fills.
        // Lookups go through contentView, so they work before setContentView.
        bindViews();
        setContentView(contentView);
        bindListeners();
    }

    public void bindViews() {
        confirmButton = (Button) contentView.findViewById(R.id.confirm);
        cancelButton = (Button) contentView.findViewById(R.id.concle);
        noPromptBox = (CheckBox) contentView.findViewById(R.id.checkbox_noPrompt);
        AppUtil.setLowApiPaddingAll(new View[]{noPromptBox}, R.drawable.check_gou_selector, 6, 19);
    }

    public void bindListeners() {
        noPromptBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The box state is saved on every change, and the setting stands whichever
                // button closes the dialog.
                AccountManager.getInstance().setNoShowUpdatePrompt(appId, isChecked);
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The payload carries only the status passed to the constructor.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("status", status);
                } catch (JSONException e) {
                    Logger.printThrowable("UpdateAppPromptDialog", e);
                }
                String json = CommandHandler.buildCommandJson((byte) 0x23, jsonObject);
                // The command goes out as a chat message addressed to appId, and the dialog closes
                // right after sending.
                OpenFireManager.sendChatMessage(appId, json);
                dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes without sending anything, and any change to the box has already
                // been saved.
                dismiss();
            }
        });
    }
}
