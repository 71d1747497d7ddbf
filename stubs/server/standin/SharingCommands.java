// Stand-in for the app's server (see README.md): the device commands of the sharing area.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * The device's sharing password (DeviceStandIn.sharingPassword) and shared users (DeviceStandIn.shares,
 * lowercased username -> the SharingAccount JSON the app sent): 38 add or edit a share -> 81, 39 the
 * share list -> 82, 40 check the sharing password -> 83 {result}, 41 unshare -> 84 {result, username},
 * 42 change the password -> 85 {result, newPsd}. result 0 is OK, -1 a wrong password.
 */
final class SharingCommands implements DeviceStandIn.Commands {
    @Override
    public boolean handle(DeviceStandIn d, int type, JsonObject content, String user, String cuid, List<String> out) {
        switch (type) {
            case 38: { // CONTENT is the JSON text of a SharingAccount; its user named as getUserInfo's userUnique
                String named = content.get("username").getAsString().replace("\\40", "@");
                Account account = d.server.accountByUnique(named);
                String username = (account != null ? account.username : named).toLowerCase();
                content.addProperty("username", username);
                boolean added = d.shares.put(username, content) == null;
                // A new share invites the user: a "sharingDevice" service message from the device.
                if (added && account != null) {
                    String sharer = content.has("sharerNickname") ? content.get("sharerNickname").getAsString() : user;
                    JsonObject invite = new JsonObject();
                    invite.addProperty("msg", sharer + " shares " + d.name);
                    invite.addProperty("deviceName", d.name);
                    invite.addProperty("cuNickname", sharer);
                    d.server.addMessage(username, d.id, "sharingDevice", invite);
                }
                out.add(d.envelope(81, content, cuid, 0));
                return true;
            }
            case 39: { // a JSON array of JSON texts, usernames written with \40 as the device keeps them
                JsonArray list = new JsonArray();
                for (java.util.Map.Entry<String, JsonObject> s : d.shares.entrySet()) {
                    JsonObject entry = s.getValue().deepCopy();
                    entry.addProperty("username", s.getKey().replace("@", "\\40"));
                    list.add(entry.toString());
                }
                out.add(d.envelope(82, list, cuid, 0));
                return true;
            }
            case 40:
                out.add(d.envelope(83, result(d.sharingPassword.equals(text(content, "sharingPsd")) ? 0 : -1), cuid, 0));
                return true;
            case 41: { // {sharingPsd, username}
                String username = text(content, "username");
                boolean ok = d.sharingPassword.equals(text(content, "sharingPsd"))
                        && d.shares.remove(username.toLowerCase()) != null;
                JsonObject r = result(ok ? 0 : -1);
                r.addProperty("username", username.replace("@", "\\40"));
                out.add(d.envelope(84, r, cuid, 0));
                return true;
            }
            case 42: { // {oldPsd, newPsd}
                boolean ok = d.sharingPassword.equals(text(content, "oldPsd")) && !text(content, "newPsd").isEmpty();
                if (ok) d.sharingPassword = text(content, "newPsd");
                JsonObject r = result(ok ? 0 : -1);
                r.addProperty("newPsd", d.sharingPassword);
                out.add(d.envelope(85, r, cuid, 0));
                return true;
            }
            default:
                return false;
        }
    }

    private static JsonObject result(int code) {
        JsonObject r = new JsonObject();
        r.addProperty("result", code);
        return r;
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
