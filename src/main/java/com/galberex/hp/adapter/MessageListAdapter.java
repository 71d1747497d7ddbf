/*
 * Binds a list of Message records to swipe rows, each showing an unread marker, a title, a date
 * and a body. The left part of a row opens the detail screen, and the right part deletes the
 * message through a server request. Unread sharingDevice rows also show accept and reject buttons.
 * Accept asks OpenFireManager to add the sender as a friend and, on success, marks the message
 * read after a delay; reject marks it read at once. The list passed to the constructor is used
 * directly, not copied, and changes to read flags or to the list are followed by
 * notifyDataSetChanged so the rows rebind. One SwipeListener instance, shared by all rows, tracks
 * the row that is open.
 */
package com.galberex.hp.adapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.easething.happypet.R;
import com.galberex.hp.SQLiteManager.model.Message;
import com.galberex.hp.activity.MessageDetailActivity;
import com.galberex.hp.activity.ServiceMessageActivity;
import com.galberex.hp.command.OpenFireManager;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.ServerConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.net.VolleyCallback;
import com.galberex.hp.core.net.VolleyRequest;
import com.galberex.hp.db2.MessageManager;
import com.galberex.hp.db2.O2obUserManager;
import com.galberex.hp.db2.UnreadMessageManager;
import com.galberex.hp.util.DialogManager;
import com.galberex.hp.util.Logger;
import com.galberex.hp.view.SwipeLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MessageListAdapter extends BaseAdapter implements View.OnClickListener
{

    /**
     * Used as the Context for inflating rows and starting screens, and read for pageSize and
     * reload() after a delete.
     */
    ServiceMessageActivity activity;

    // ======================================================================
    // Field
    List<Message> messages;
    private LayoutInflater inflater;

    /**
     * The row that is swiped open now, or null. It is set by onOpen and cleared by onClose only
     * when the row that closes is this one.
     */
    private SwipeLayout openLayout;

    /**
     * Every row gets this same listener, so touching down on any row closes the row that was left
     * open before.
     */
    private SwipeLayout.SwipeListener swipeListener = new SwipeLayout.SwipeListener()
    {

        @Override
        public void onOpen(SwipeLayout swipLayout)
        {
            openLayout = swipLayout;
        }

        @Override
        public void onDown(SwipeLayout swipLayout)
        {
            //如果有已经开打的Item，手指按下时,关闭这个Item
            if (openLayout != null)
            {
                openLayout.close();
            }
        }


        @Override
        public void onClose(SwipeLayout swipLayout)
        {
            // The identity check stops a late close of an earlier row from clearing the reference
            // to a row that is open now.
            if (swipLayout == openLayout)
            {
                openLayout = null;
            }
        }
    };

    /**
     * Caches the child views of one row so a rebind needs no findViewById calls; it is stored as
     * the row view's tag.
     */
    public static class MessageViewHolder
    {
        public TextView titleText = null;
        public TextView dateText = null;
        public ImageView promptImage = null;
        public TextView contentText = null;
        public RelativeLayout selectItemOne = null;
        public RelativeLayout selectItemTwo = null;
        public LinearLayout leftLayout;
        public RelativeLayout rightLayout;
    }

    // ======================================================================
    // Constructors
    public MessageListAdapter(List<Message> messages, ServiceMessageActivity activity)
    {
        super();
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.messages = messages;
    }

    // ======================================================================
    // Methods
    @Override
    public int getCount()
    {
        // Reads the live list size, so a removal in deleteMessage shows up after
        // notifyDataSetChanged.
        return messages.size();
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are positions, so they shift when a message before them is removed.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {

        MessageViewHolder holder = null;
        if (convertView == null)
        {
            // Inflated with a null parent, so the root's XML layout params are not applied. The
            // root view is cast to SwipeLayout here and again when the swipe listener is set.
            convertView = inflater.inflate(R.layout.information_list_element, null);
            holder = new MessageViewHolder();
            SwipeLayout swipeLayout = (SwipeLayout)convertView;
            holder.leftLayout = (LinearLayout)convertView.findViewById(R.id.information_listenelent_item_left);
            holder.rightLayout = (RelativeLayout) convertView.findViewById(R.id.information_listenelent_item_right);
            holder.promptImage = (ImageView)convertView.findViewById(R.id.img_message_prompt);
            holder.titleText = (TextView)convertView.findViewById(R.id.formmationlistenelent_mTxt_service_title);
            holder.dateText = (TextView)convertView.findViewById(R.id.mTxt_service_date);
            holder.contentText = (TextView)convertView.findViewById(R.id.mTxt_service_content);
            holder.selectItemOne = (RelativeLayout)convertView.findViewById(R.id.select_item_1);
            holder.selectItemTwo = (RelativeLayout)convertView.findViewById(R.id.select_item_2);
            CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.checkbox_message);
            convertView.setTag(holder);
        }
        else
        {
            // A recycled row still shows its previous message, so every view state below is set
            // again for this position.
            holder = (MessageViewHolder)convertView.getTag();
        }

        // Msg_read is a string flag. "0" shows the prompt image; any other value, null included,
        // hides it.
        if ("0".equals(messages.get(position).getMsg_read()))
        {
            holder.promptImage.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.promptImage.setVisibility(View.INVISIBLE);
        }

        /**
         * click "accept"
         * category: sharingDevice
         */
        holder.selectItemOne.setOnClickListener(new ShareAcceptClickListener(this, position, holder));

        /**
         * click "reject"
         * category: sharingDevice
         */
        final MessageViewHolder finalHolder1 = holder;
        // Reject only hides the buttons, marks the message read, locally and on the server, and
        // counts it off the unread total. No friend request is sent.
        holder.selectItemTwo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Hiding the held views gives feedback at once; the rebind from
                // notifyDataSetChanged keeps them hidden because the flag is now "1".
                finalHolder1.selectItemOne.setVisibility(View.GONE);
                finalHolder1.selectItemTwo.setVisibility(View.GONE);

                messages.get(position).setMsg_read("1");
                // The buttons show only on unread sharingDevice rows, so a reject starts from an
                // unread message and lowers the current user's system unread total by one.
                UnreadMessageManager.getInstance().decrementSystemUnread(O2obUserManager.getInstance().getCurrentUser().getUsername());
                // Only the server is told here; the in-memory item was flagged above.
                markRead(messages.get(position).getMsg_id());
                notifyDataSetChanged();

            }
        });

        /**
         * judge for "accept" or "reject"
         * category: sharingDevice
         */
        if (messages.get(position).getMsg_type().equals("sharingDevice") && messages.get(position).getMsg_read().equals("0"))
        {
            // Accept and reject show only for an unread sharingDevice message. A read one, and any
            // other type, hides both, which also resets a recycled row.
            holder.selectItemOne.setVisibility(View.VISIBLE);
            holder.selectItemTwo.setVisibility(View.VISIBLE);
        }
        else if (messages.get(position).getMsg_type().equals("sharingDevice") && messages.get(position).getMsg_read().equals("1"))
        {
            holder.selectItemOne.setVisibility(View.GONE);
            holder.selectItemTwo.setVisibility(View.GONE);
        }
        else
        {
            holder.selectItemOne.setVisibility(View.GONE);
            holder.selectItemTwo.setVisibility(View.GONE);
        }


        // For example, a message of another type named Alarm gets the title "[ Alarm ]", while a
        // sharingDevice message shows the sharing user in the same brackets.
        if ("sharingDevice".equals(messages.get(position).getMsg_type()))
        {
            holder.titleText.setText("[ " + messages.get(position).getMsg_sharing_user() + " ]");
        }
        else if ("acceptSharing".equals(messages.get(position).getMsg_type()))
        {
            holder.titleText.setText("");
        }
        else
        {
            holder.titleText.setText("[ " + messages.get(position).getMsg_name() + " ]");
        }

        holder.dateText.setText(messages.get(position).getMsg_full_date());
        holder.contentText.setText(messages.get(position).getMsg_details());
        //读取短信
        holder.leftLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A left tap on a sharingDevice row does nothing; such rows are answered with the
                // two buttons.
                if (!messages.get(position).getMsg_type().equals("sharingDevice"))
                {
                    // The item is fetched by the position bound to this row, at click time.
                    Message message = messages.get(position);
                    String msg_details = message.getMsg_details();
                    String msg_full_date = message.getMsg_full_date();
                    String msg_id = message.getMsg_id();
                    String msg_from_user = message.getMsg_from_user();

                    // Read before the flag is set, so the unread total drops only for a message
                    // that was unread, and opening it a second time does not count it again.
                    boolean wasUnread = "0".equals(message.getMsg_read());
                    message.setMsg_read("1");


                    // Stores the read flag locally through MessageManager; no server read is sent
                    // on this path.
                    MessageManager.getInstance().updateMessage(message);
                    MessageListAdapter.this.notifyDataSetChanged();

                    if (wasUnread)
                    {
                        UnreadMessageManager.getInstance().decrementSystemUnread(O2obUserManager.getInstance().getCurrentUser().getUsername());
                    }
                    // The detail screen gets the text, time, id and sender as string extras; the
                    // sender goes under the key deviceId.
                    Intent intent = new Intent();
                    intent.putExtra("action", "MessageDetail");
                    intent.putExtra("content", msg_details);
                    intent.putExtra("time", msg_full_date);
                    intent.putExtra("msgId", msg_id);
                    intent.putExtra("deviceId", msg_from_user);
                    intent.setClass(activity, MessageDetailActivity.class);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            }
        });

        //delete message
        SwipeLayout layout = (SwipeLayout)convertView;
        // Tapping the right part deletes this row's message, using the layout and position
        // captured when the row was bound.
        holder.rightLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                deleteMessage(layout, position);
            }
        });

        // Set on every bind, so recycled rows also report to the shared listener.
        layout.setOnSwipeListener(swipeListener);

        return convertView;
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            default:
                break;
        }
    }

    @Override
    public Object getItem(int position)
    {
        return messages.get(position);
    }

    /**
     * Sends the delete for this message id under "ids". The row is removed only when statusCode
     * is 0; the finally block closes the swipe in every case. Removal is by the position captured
     * when the row was bound.
     */
    private void deleteMessage(final SwipeLayout layout, final int position)
    {
        // The id is read when the request is sent, not when the reply arrives.
        String msg_id = messages.get(position).getMsg_id();
        Map<String, String> param = new HashMap<>();
        param.put("ids", msg_id);

        ServerConfig.getInstance().getClass();
        VolleyRequest.sendRequest("pushmessage?method=delete", param,
                new VolleyCallback(activity, activity.getString(R.string.message_delete_msg))
                {
                    @Override
                    public void onSuccess(JSONObject result)
                    {
                        try
                        {
                            // optInt returns 0 when statusCode is missing or not a number, so such
                            // a reply is also handled as a success.
                            if (result.optInt("statusCode") == 0)
                            {
                                Logger.checkEnabled("MessageListViewAdapter2", "删除成功");
                                messages.remove(position);
                                MessageListAdapter.this.notifyDataSetChanged();
                                //使界面变长，布局显示一页
                                if (messages.size() < 10 && activity.pageSize == 15)
                                {
                                    activity.reload();
                                }
                            } else
                            {
                                Logger.checkEnabled("MessageListViewAdapter2", "删除失败");
                            }
                        } catch (Exception e)
                        {
                            Logger.printThrowable("MessageListViewAdapter2", e);
                        } finally
                        {
                            // Close the swipe, so the recycled row of a removed item does not
                            // come back already open.
                            layout.close();
                        }
                    }

                    @Override
                    public void onError(VolleyError error)
                    {
                        // Errors are only logged. The row is kept, and the swipe is not closed,
                        // because the finally block that closes it runs only in onSuccess.
                        Logger.printThrowable("MessageListViewAdapter2", error);
                    }
                });
    }

    /**
     * Tells the server that the message with this id was read, sent under "ids" as in
     * deleteMessage. The outcome is only logged, and nothing changes locally.
     */
    private void markRead(String msgId)
    {
        Map<String, String> param = new HashMap<>();
        param.put("ids", msgId);

        ServerConfig.getInstance().getClass();
        VolleyRequest.sendRequest("pushmessage?method=read", param,
                new VolleyCallback()
                {
                    @Override
                    public void onSuccess(JSONObject result)
                    {
                        try
                        {
                            Logger.checkEnabled("MessageListViewAdapter2", result.toString());

                            if (result.optInt("statusCode") == 0)
                            {
                                Logger.checkEnabled("MessageListViewAdapter2", "阅读成功");
                            } else
                            {
                                Logger.checkEnabled("MessageListViewAdapter2", "阅读失败");
                            }
                        } catch (Exception e)
                        {
                            Logger.printThrowable("MessageListViewAdapter2", e);
                        }
                    }

                    @Override
                    public void onError(VolleyError error)
                    {
                        Logger.printThrowable("MessageListViewAdapter2", error);
                    }
                });
    }

    /**
     * Keeps the adapter, position and holder of the row as bound, so the delayed step can update
     * that row's views and the item at that position.
     */
    private class ShareAcceptClickListener implements View.OnClickListener
    {
        final MessageListAdapter adapter;
        final int position;
        final MessageViewHolder holder;

        ShareAcceptClickListener(MessageListAdapter adapter, int position, MessageViewHolder holder)
        {
            this.adapter = adapter;
            this.position = position;
            this.holder = holder;
        }

        @Override
        public void onClick(View view)
        {
            // The loading dialog stays up until the callback dismisses it: on success after the
            // delay in markReadDelayed, and on failure right away.
            DialogManager.showLoading(adapter.activity);
            // The friend request names the sender of the message.
            OpenFireManager.addFriendAsync(messages.get(position).getMsg_from_user(), new ShareAcceptCallback(this));
        }

        /**
         * Gets the outcome of the friend request, possibly off the main thread, which is why both
         * branches go through the main looper.
         */
        class ShareAcceptCallback extends TimeoutCallback
        {
            final ShareAcceptClickListener listener;

            ShareAcceptCallback(ShareAcceptClickListener listener)
            {
                this.listener = listener;
            }


            @Override
            public void onComplete(boolean result)
            {
                if (result)
                {
                    listener.adapter.markReadDelayed(listener.holder, listener.position);
                }
                else
                {
                    // On failure the message stays unread and its buttons stay, so the user can
                    // tap accept again.
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        public void run()
                        {
                            DialogManager.dismissDialog();
                        }
                    });
                }
            }
        }


    }

    /**
     * Posted on the main looper so the view changes run on the UI thread whatever thread the
     * callback used. After a 2000 ms wait it hides the buttons, marks the item read and counts it
     * off the unread total, dismisses the loading dialog, marks the device list for a sync
     * (deviceListStale), tells the device list to update and reports the read to the server. The holder
     * and position are the ones captured at click time.
     */
    private void markReadDelayed(final MessageViewHolder holder, final int position)
    {
        // The item is taken now, so the runnable updates this same Message object even if the list
        // changes during the 2000 ms wait.
        final Message message = messages.get(position);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                // here mark message to read=true
                holder.selectItemOne.setVisibility(View.GONE);
                holder.selectItemTwo.setVisibility(View.GONE);
                message.setMsg_read("1");
                UnreadMessageManager.getInstance().decrementSystemUnread(O2obUserManager.getInstance().getCurrentUser().getUsername());
                DialogManager.dismissDialog();
                // The shared device is the user's now: the home list syncs the devices when it resumes.
                AppConfig.getInstance().deviceListStale = true;
                // Broadcast action that other screens can register for to refresh their device
                // list.
                activity.sendBroadcast(new Intent("com.galberex.action.update_device_list"));
                notifyDataSetChanged();
                // The server is told last; a failure there is only logged.
                markRead(message.getMsg_id());
            }
        }, 2000);
    }
}
