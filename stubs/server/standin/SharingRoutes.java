// Stand-in for the app's server (see README.md): the HTTP endpoints of the sharing area.
package standin;

import static standin.HttpApi.status;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Device management and sharing: device?method=delete (the device leaves the signer's account),
 * device?method=setManage (the signer becomes the admin of a device that has none, or already is)
 * and user?method=getUserInfo (accounts by "userUnique" or by the comma-separated "usernames", each a
 * username or user number).
 */
final class SharingRoutes implements HttpApi.Routes {
    /** SharingAccount's userType codes by the platform prefix of a login "<n>#<id>" (1 QQ, 2 Weibo, ...). */
    private static final String[] USER_TYPES = {"0", "2", "1", "3", "4", "5"};

    @Override
    public void register(HttpApi api, StandInServer server) {
        // {deviceUser, username}: the admin unbinds the device (its shares stay); a shared user drops the share.
        api.route("device?method=delete", true, call -> {
            DeviceStandIn d = server.device(call.param("deviceUser"));
            String user = call.signer.username;
            if (d == null || !user.equalsIgnoreCase(call.param("username"))) return status(1);
            if (d.isAdmin(user)) d.owner = null;
            else if (d.shares.remove(user.toLowerCase()) == null) return status(1);
            return status(0);
        });
        // {deviceId}
        api.route("device?method=setManage", true, call -> {
            DeviceStandIn d = server.device(call.param("deviceId"));
            return status(d != null && d.manage(call.signer.username) ? 0 : 1);
        });
        api.route("user?method=getUserInfo", true, call -> {
            JsonArray infos = new JsonArray();
            String unique = call.param("userUnique");
            for (String name : unique != null ? new String[] {unique} : String.valueOf(call.param("usernames")).split(",")) {
                Account a = server.accountByUnique(name);
                if (a != null) infos.add(info(a));
            }
            JsonObject o = status(0);
            o.add("userInfos", infos);
            return o;
        });
    }

    private static JsonObject info(Account a) {
        int hash = a.username.indexOf('#');
        JsonObject o = new JsonObject();
        o.addProperty("username", a.username);
        o.addProperty("nickname", a.nickname);
        o.addProperty("userType", hash == 1 ? USER_TYPES[a.username.charAt(0) - '0'] : "0");
        o.addProperty("userPass", a.userPass);
        return o;
    }
}
