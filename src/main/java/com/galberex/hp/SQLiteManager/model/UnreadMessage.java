/*
 * Holds the unread count for one user and message type, with the count kept as text starting at
 * "0". Its id is derived from the other two fields.
 */
package com.galberex.hp.SQLiteManager.model;

public class UnreadMessage {

    private String id;
    private String username;
    private String msg_type;
    private String unread_count = "0";

    public UnreadMessage() {
    }

    public UnreadMessage(String id, String username, String msg_type, String unread_count) {
        this.id = id;
        this.username = username;
        this.msg_type = msg_type;
        this.unread_count = unread_count;
    }

    /** The id is always rebuilt from the username and the message type. */
    public String getId() {
        // For username "u1" and type "2" this gives "u1#2". A null part appears as "null", and any
        // value set through setId is overwritten here.
        id = username + "#" +msg_type;
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getMsg_type() {
        return msg_type;
    }

    public void setMsg_type(String msg_type) {
        this.msg_type = msg_type;
    }

    public String getUnread_count() {
        return unread_count;
    }

    public void setUnread_count(String unread_count) {
        this.unread_count = unread_count;
    }

}
