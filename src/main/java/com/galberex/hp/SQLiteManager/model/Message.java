/*
 * Holds one message record as strings: its ids, name, short and full date, details, type, read
 * state, and the account, sender and sharing user linked to it, plus a boolean check flag. It is
 * Serializable, so Java serialization writes the whole object, check flag included.
 */
package com.galberex.hp.SQLiteManager.model;

import java.io.Serializable;

public class Message implements Serializable {

    /**
     * Boxed, so it stays null after the no-arg constructor until set.
     */
    private Long id;
    private String msg_id;
    private String msg_name;
    private String msg_date;
    private String msg_details;
    private String msg_full_date;
    private String msg_type;
    /**
     * Read state is kept as a String, not a boolean, so callers compare text values rather than
     * true or false.
     */
    private String msg_read;
    private String msg_account;
    private String msg_from_user;
    private String msg_sharing_user;

    /**
     * The check flag is not a constructor parameter; every constructor leaves it false and only
     * setCheck changes it. Because it is neither static nor transient, it is serialized with the
     * other fields.
     */
    private boolean msg_check = false;

    public Message() {
    }

    public Message(Long id) {
        this.id = id;
    }

    /**
     * Arguments are stored as given in parameter order, with no checks; nulls are kept.
     */
    public Message(Long id, String msg_id, String msg_name, String msg_date, String msg_details, String msg_full_date, String msg_type, String msg_read, String msg_account, String msg_from_user, String msg_sharing_user) {
        this.id = id;
        this.msg_id = msg_id;
        this.msg_name = msg_name;
        this.msg_date = msg_date;
        this.msg_details = msg_details;
        this.msg_full_date = msg_full_date;
        this.msg_type = msg_type;
        this.msg_read = msg_read;
        this.msg_account = msg_account;
        this.msg_from_user = msg_from_user;
        this.msg_sharing_user = msg_sharing_user;
    }


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMsg_id() {
        return msg_id;
    }

    public void setMsg_id(String msg_id) {
        this.msg_id = msg_id;
    }

    public String getMsg_name() {
        return msg_name;
    }

    public void setMsg_name(String msg_name) {
        this.msg_name = msg_name;
    }

    public String getMsg_date() {
        return msg_date;
    }

    public void setMsg_date(String msg_date) {
        this.msg_date = msg_date;
    }

    public String getMsg_details() {
        return msg_details;
    }

    public void setMsg_details(String msg_details) {
        this.msg_details = msg_details;
    }

    public String getMsg_full_date() {
        return msg_full_date;
    }

    public void setMsg_full_date(String msg_full_date) {
        this.msg_full_date = msg_full_date;
    }

    public String getMsg_type() {
        return msg_type;
    }

    public void setMsg_type(String msg_type) {
        this.msg_type = msg_type;
    }

    public String getMsg_read() {
        return msg_read;
    }

    public void setMsg_read(String msg_read) {
        this.msg_read = msg_read;
    }

    public String getMsg_account() {
        return msg_account;
    }

    public void setMsg_account(String msg_account) {
        this.msg_account = msg_account;
    }

    public String getMsg_from_user() {
        return msg_from_user;
    }

    public void setMsg_from_user(String msg_from_user) {
        this.msg_from_user = msg_from_user;
    }

    public String getMsg_sharing_user() {
        return msg_sharing_user;
    }

    public void setMsg_sharing_user(String msg_sharing_user) {
        this.msg_sharing_user = msg_sharing_user;
    }

    /**
     * The check flag is read with getMsgIsCheck and written with setCheck, so it does not follow
     * the get/set naming of the other fields.
     */
    public boolean getMsgIsCheck() {
        return msg_check;
    }

    public void setCheck(boolean isCheck) {
        msg_check = isCheck;
    }
}
