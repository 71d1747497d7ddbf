package com.galberex.hp.sort;

import com.galberex.hp.SQLiteManager.model.Message;

import java.util.Comparator;

/**
 * Orders messages by msg_full_date ("yyyy-MM-dd HH:mm", so text order is time order). ascending
 * puts the oldest first; false puts the newest first. A null date sorts as the oldest.
 */
public class MessageComparator implements Comparator<Message> {
    public static boolean ascending = true;

    @Override
    public int compare(Message lhs, Message rhs) {
        String l = lhs.getMsg_full_date() == null ? "" : lhs.getMsg_full_date();
        String r = rhs.getMsg_full_date() == null ? "" : rhs.getMsg_full_date();
        return ascending ? l.compareTo(r) : r.compareTo(l);
    }
}
