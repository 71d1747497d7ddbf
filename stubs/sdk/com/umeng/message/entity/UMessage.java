/*
 * Stand-in for the Umeng push SDK's UMessage: a push message read from its JSON. The title and
 * text sit in the message's "body" object (or at the top level of a bare body).
 */
package com.umeng.message.entity;

import org.json.JSONObject;

public class UMessage {

    public String title;
    public String text;

    public UMessage(JSONObject json) {
        JSONObject body = json.optJSONObject("body");
        if (body == null) {
            body = json;
        }
        title = body.optString("title");
        text = body.optString("text");
    }
}
