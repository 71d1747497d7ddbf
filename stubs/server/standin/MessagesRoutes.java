// Stand-in for the app's server (see README.md): the HTTP endpoints of the messages area.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

/**
 * Each account's push messages (Account.messages, newest first): pushmessage?method=load (pages of
 * 15 from startIndex), read and delete (by "ids", or all of "username"), and
 * userpreference?method=getPushMessage. {@link StandInServer#addMessage} adds one and pushes it; a
 * "sharingDevice" one is an invitation (Account.invitations) that the user accepts by subscribing.
 */
final class MessagesRoutes implements HttpApi.Routes {
    private static final int PAGE = 15;
    private static final AtomicLong ids = new AtomicLong(1000);

    @Override
    public void register(HttpApi api, StandInServer server) {
        api.route("pushmessage?method=load", true, c -> {
            JsonObject o = new JsonObject();
            if (!c.signer.username.equalsIgnoreCase(c.param("username"))) return status(o, 1);
            List<JsonObject> all = c.signer.messages;
            int from = Math.min(Integer.parseInt(c.param("startIndex")), all.size());
            JsonArray page = new JsonArray();
            for (JsonObject m : all.subList(from, Math.min(from + PAGE, all.size()))) page.add(m.deepCopy());
            o.add("messages", page);
            return status(o, 0);
        });
        api.route("pushmessage?method=read", true, c -> {
            boolean found = false;
            for (JsonObject m : chosen(c)) { m.addProperty("status", "1"); found = true; }
            return status(new JsonObject(), found ? 0 : 1);
        });
        api.route("pushmessage?method=delete", true, c -> {
            List<JsonObject> gone = c.param("ids") == null && c.signer.username.equalsIgnoreCase(c.param("username"))
                    ? c.signer.messages : chosen(c);
            boolean found = !gone.isEmpty() || c.param("ids") == null;
            c.signer.messages.removeAll(List.copyOf(gone));
            return status(new JsonObject(), found ? 0 : 1);
        });
        // Whether the server pushes to this account: it does once the app synced a deviceToken.
        api.route("userpreference?method=getPushMessage", true, c -> {
            JsonObject o = new JsonObject();
            o.addProperty("pushMessage", c.signer.deviceToken == null || c.signer.deviceToken.isEmpty() ? 0 : 1);
            return status(o, 0);
        });
    }

    /** The signer's messages named by the comma-separated "ids". */
    private static List<JsonObject> chosen(HttpApi.Call c) {
        List<String> wanted = Arrays.asList(String.valueOf(c.param("ids")).split(","));
        return c.signer.messages.stream().filter(m -> wanted.contains(m.get("id").getAsString())).toList();
    }

    private static JsonObject status(JsonObject o, int code) {
        o.addProperty("statusCode", code);
        return o;
    }

    /** Keeps a message for the account (unread, newest first) and pushes it to the account's deviceToken. */
    static String add(StandInServer server, Account a, String fromDevice, String type, JsonObject content) {
        JsonObject text = new JsonObject();
        text.addProperty("type", type);
        text.addProperty("content", content.toString());
        JsonObject m = new JsonObject();
        String id = String.valueOf(ids.incrementAndGet());
        m.addProperty("id", id);
        m.addProperty("status", "0");
        m.addProperty("creatTime", System.currentTimeMillis());
        m.addProperty("fromUser", fromDevice);
        m.addProperty("text", text.toString());
        a.messages.add(0, m);
        if ("sharingDevice".equals(type)) a.invitations.add(fromDevice.toLowerCase());
        BiConsumer<String, String> outlet = server.pushOutlet;
        if (outlet != null && a.deviceToken != null && !a.deviceToken.isEmpty()) {
            JsonObject body = new JsonObject();
            body.addProperty("title", content.has("msg") ? content.get("msg").getAsString() : type);
            body.addProperty("text", text.toString());
            JsonObject push = new JsonObject();
            push.addProperty("display_type", "notification");
            push.add("body", body);
            outlet.accept(a.deviceToken, push.toString());
        }
        return id;
    }
}
