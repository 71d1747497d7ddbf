/*
 * Lists the accounts a device is shared with as swipe rows. The left part shows the account name,
 * or the user type name for a third party account, an optional pass in brackets and an avatar. The
 * right part, sized to the list's right view width, asks to remove that account. On confirmation
 * it reads the stored sharing password for the current user and this device, then sends command
 * byte 41 with that password and the target username to the device through
 * OpenFireManager.sendChatMessage. refresh closes any open row before rebinding, and
 * setListViewHeightByContent sets a list's height to the sum of its rows.
 */
package com.galberex.hp.adapter;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.bean.SharingAccount;
import com.galberex.hp.command.OpenFireManager;
import com.galberex.hp.command.codec.CommandHandler;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.helper.FileManager;
import com.galberex.hp.core.helper.SettingsStore;
import com.galberex.hp.core.image.FrescoImageLoader;
import com.galberex.hp.db2.O2obUserManager;
import com.galberex.hp.util.AppUtil;
import com.galberex.hp.util.DialogManager;
import com.galberex.hp.util.Logger;
import com.galberex.hp.view.SwipeListView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SharingDeviceAdapter extends BaseAdapter
{
    // ======================================================================
    // Inner Class
    private static class SharingDeviceViewHolder
    {
        TextView nameText = null;
        SimpleDraweeView iconView = null;
        LinearLayout leftLayout;
        RelativeLayout rightLayout;
        TextView passportText;

        SharingDeviceViewHolder(View convertView)
        {
            nameText = (TextView)convertView.findViewById(R.id.mEquipment_Name);
            iconView = (SimpleDraweeView)convertView.findViewById(R.id.mEquipment_Icon);
            leftLayout = (LinearLayout)convertView.findViewById(R.id.sharing_device_list_item_left);
            rightLayout = (RelativeLayout)convertView.findViewById(R.id.sharing_device_list_item_right);
            passportText = (TextView)convertView.findViewById(R.id.tv_passport);
        }
    }

    // ======================================================================
    // Field
    private SwipeListView listView;
    /**
     * Read once from the list at construction; every row's right part gets this width.
     */
    private int rightViewWidth = 0;

    private List<SharingAccount> accounts;
    /**
     * Avatar names that are drawables in the app; other names are loaded from the picture server.
     */
    private List<String> knownIcons = AppUtil.getDefaultDeviceIcons();

    private LayoutInflater inflater = null;

    private String deviceId;
    private Activity activity;

    // ======================================================================
    // Constructors
    public SharingDeviceAdapter(SwipeListView listView, List<SharingAccount> accounts, String deviceId,Activity activity)
    {
        this.listView = listView;
        this.accounts = accounts;
        this.rightViewWidth = listView.getRightViewWidth();
        this.deviceId = deviceId;
        this.activity = activity;

        inflater = LayoutInflater.from(activity);
    }

    // ======================================================================
    // Methods
    @Override
    public int getCount()
    {
        return accounts.size();
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView,final ViewGroup parent)
    {
        if (accounts.size() == 0)
        {
            return null;
        }

        View item = convertView;
        SharingDeviceViewHolder holder = null;
        if (item == null)
        {
            item = inflater.inflate(R.layout.sharing_device_list_item, parent, false);
            holder = new SharingDeviceViewHolder(item);
            item.setTag(holder);
        }
        else
        {
            holder = (SharingDeviceViewHolder)item.getTag();
        }

        // Set on every bind: the left part fills the row and the right part keeps rightViewWidth.
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        holder.leftLayout.setLayoutParams(lp1);

        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(rightViewWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        holder.rightLayout.setLayoutParams(lp2);

        SharingAccount account = (SharingAccount)getItem(position);
        // A third party account shows its user type name instead of its username.
        if (!account.isThirdParty())
        {
            ((TextView)holder.nameText).setText(accounts.get(position).getUsername());
        }
        else
        {
            ((TextView)holder.nameText).setText(account.getUserTypeName());
        }

        // Shown only when a pass is set: for example, pass 1234 shows as "(1234)". Otherwise the
        // view is hidden, so a recycled row does not keep an old pass.
        if (!TextUtils.isEmpty(account.getUserPass()))
        {
            String tip = "(" + account.getUserPass() + ")";
            ((TextView)holder.passportText).setText(tip);
            ((TextView)holder.passportText).setVisibility(View.VISIBLE);
        }
        else
        {
            ((TextView)holder.passportText).setVisibility(View.GONE);
        }

        // Built from the username and user type. It is used both as a drawable name and as a file
        // name under the picture URL.
        final String avatarFile = AppConfig.getInstance().buildAvatarFileName(accounts.get(position).getUsername(), accounts.get(position).getUserType());
        // Taken now: the list can be reloaded while the confirm dialog is open.
        final String targetUsername = account.getUsername();

        holder.rightLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                Map<String, String> param = new HashMap<>();
                param.put("title", activity.getResources().getString(R.string.message_dialog_system_alert));
                param.put("content", activity.getResources().getString(R.string.message_dialog_unbind_user_alert));

                DialogManager.showConfirmDialog(activity, param, true, new TimeoutCallback()
                {
                    @Override
                    public void onComplete(boolean result)
                    {
                        if (result)
                        {
                            try
                            {
                                DialogManager.showLoading(activity);

                                // The password is looked up for the current user and this device
                                // when the removal is confirmed.
                                String password = SettingsStore.getSharingPassword(O2obUserManager.getInstance().getCurrentUser().getUsername(),deviceId);

                                JSONObject json = new JSONObject();
                                json.put("sharingPsd", password);
                                json.put("username", targetUsername);

                                // Sent as a chat message to the device id. This code handles no
                                // reply and does not dismiss the loading dialog.
                                OpenFireManager.sendChatMessage(deviceId, CommandHandler.buildCommandJson((byte) 41, json));
                            }
                            catch (Exception e)
                            {
                                Logger.printThrowable("SharingDeviceListAdapter", e);
                            }
                        }
                    }
                });
            }
        });


        // A default name is set as the background drawable; any other name is fetched from
        // FileManager.getPictureUrl() plus "/" plus the name.
        if (knownIcons.contains(avatarFile))
        {
            holder.iconView.setBackgroundResource(getIconResId(avatarFile));
        }
        else
        {
            FrescoImageLoader.loadImageUri(holder.iconView, FileManager.getPictureUrl() + "/" + avatarFile);
        }

        return item;
    }

    public void refresh()
    {
        // Open rows are closed before the rebind.
        listView.closeAllItems();
        notifyDataSetChanged();
    }

    private int getIconResId(String drawableIconName)
    {
        ApplicationInfo appInfo = activity.getApplicationInfo();
        return activity.getResources().getIdentifier(drawableIconName, "drawable", appInfo.packageName);
    }

    /**
     * Sums the measured height of each row and the dividers between rows, sets the total as the
     * list height with zero margins, and returns it. Example: three rows of 120 px with a 2 px
     * divider give 360 + 2 * 2 = 364 px. Each row comes from getView with no recycled view and is
     * measured unconstrained; the params must be MarginLayoutParams for the cast.
     */
    public static int setListViewHeightByContent(ListView myListView)
    {

        ListAdapter myListAdapter = myListView.getAdapter();
        if (myListAdapter == null)
        {
            // With no adapter, nothing changes and 0 is returned.
            return 0;
        }
        int totalHeight = 0;
        for (int i = 0; i < myListAdapter.getCount(); i++)
        {
            View listItem = myListAdapter.getView(i, null, myListView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = myListView.getLayoutParams();
        int counts = myListAdapter.getCount();
        // Math.max keeps an empty list from adding a negative divider total, so its height is 0.
        params.height = totalHeight + (myListView.getDividerHeight() * Math.max(0, counts - 1));
        ((ViewGroup.MarginLayoutParams)params).setMargins(0, 0, 0, 0);

        myListView.setLayoutParams(params);


        return params.height;
    }

    @Override
    public Object getItem(int position)
    {
        return accounts.get(position);
    }

}
