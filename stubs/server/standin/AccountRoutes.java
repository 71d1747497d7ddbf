// Stand-in for the app's server (see README.md): the HTTP endpoints of the account area.
package standin;

import static standin.HttpApi.status;

import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.UUID;

/**
 * The signed-in account's nickname, password, avatar and third-party bindings, and the pet
 * profile and icon of a device the account reaches. Every answer is computed from the signing
 * account and what the app sends.
 */
final class AccountRoutes implements HttpApi.Routes {
    @Override
    public void register(HttpApi api, StandInServer server) {
        // user?method=updateNickname {username, nickname}: only the signing account's own.
        api.route("user?method=updateNickname", true, call -> {
            Account a = server.account(call.param("username"));
            String nickname = call.param("nickname");
            boolean ok = a != null && a == call.signer && nickname != null && !nickname.trim().isEmpty();
            if (ok) a.nickname = nickname;
            return status(ok ? 0 : 1);
        });
        // user?method=changePassword {username, oldPassword, newPassword}, each RSA-encrypted with
        // the app's public key. Nobody holds the private key, so the stand-in can't read them: it
        // takes three well-formed RSA blocks from the signing account (and so can't answer 23,
        // "wrong old password").
        api.route("user?method=changePassword", true, call -> {
            boolean ok = call.signer != null && rsaBlock(call.param("username"))
                    && rsaBlock(call.param("oldPassword")) && rsaBlock(call.param("newPassword"));
            return status(ok ? 0 : 1);
        });
        // user?method=bindUser {username, bindId, bindType "2".."6"}: the platform account becomes a
        // way into this account. Its own login name is "<bindType - 1>#<bindId>" (the app's
        // PlatformSupport codes), and its account-key IQ then answers this account and a token.
        // 24: that platform account is already bound to another account.
        api.route("user?method=bindUser", true, call -> {
            Account a = server.account(call.param("username"));
            String type = call.param("bindType"), id = call.param("bindId");
            if (a == null || a != call.signer || !isBindType(type) || id == null || id.isEmpty()) return status(1);
            String login = (Integer.parseInt(type) - 1) + "#" + id;
            Account platform = server.account(login);
            if (platform != null && platform.masterAccount != null && !platform.masterAccount.equalsIgnoreCase(a.username))
                return status(24);
            if (platform == null) platform = server.addAccount(login, "", "");
            platform.masterAccount = a.username;
            platform.masterToken = UUID.randomUUID().toString().replace("-", "");
            a.bindings.put(type, id);
            return status(0);
        });
        // user?method=unbindUser {username, bindType}: the platform account no longer leads here.
        api.route("user?method=unbindUser", true, call -> {
            Account a = server.account(call.param("username"));
            String type = call.param("bindType");
            if (a == null || a != call.signer || !isBindType(type) || !a.bindings.containsKey(type)) return status(1);
            Account platform = server.account((Integer.parseInt(type) - 1) + "#" + a.bindings.remove(type));
            if (platform != null) platform.masterAccount = platform.masterToken = null;
            return status(0);
        });
        // image?method=uploadUserIcon&imageFileName=… with the picture as multipart part "file".
        api.route("image?method=uploadUserIcon", true, call -> {
            byte[] file = call.file("file");
            String name = call.param("imageFileName");
            if (file == null || file.length == 0 || name == null) return status(1);
            call.signer.iconName = name;
            call.signer.icon = file;
            return status(0);
        });
        // image?method=uploadDeviceIcon&imageFileName=…&id=<device's numeric id>, multipart "file":
        // the admin of the device only.
        api.route("image?method=uploadDeviceIcon", true, call -> {
            DeviceStandIn d = reachable(server, call, call.param("id"));
            byte[] file = call.file("file");
            if (d == null || !d.isAdmin(call.signer.username) || file == null || file.length == 0) return status(1);
            d.icon = file;
            return status(0);
        });
        // petinfo?method=load {deviceIdentifer}: the stored profile, as petinfo?method=update sent it.
        api.route("petinfo?method=load", true, call -> {
            DeviceStandIn d = reachable(server, call, call.param("deviceIdentifer"));
            if (d == null) return status(1);
            JsonObject o = status(0);
            JsonObject pet = d.petInfo.deepCopy();
            pet.addProperty("deviceName", d.name);
            pet.addProperty("introduction", d.petIntroduction);
            o.add("petInfo", pet);
            return o;
        });
        // petinfo?method=update {deviceIdentifer, deviceName, birthday, species, varieties, gender,
        // introduction}: the admin of the device only; the name and introduction are the device's.
        api.route("petinfo?method=update", true, call -> {
            DeviceStandIn d = reachable(server, call, call.param("deviceIdentifer"));
            if (d == null || !d.isAdmin(call.signer.username)) return status(1);
            for (String field : new String[] {"birthday", "species", "varieties", "gender"})
                if (call.param(field) != null) d.petInfo.addProperty(field, call.param(field));
            if (call.param("deviceName") != null) d.name = call.param("deviceName");
            if (call.param("introduction") != null) d.petIntroduction = call.param("introduction");
            return status(0);
        });
    }

    /** The signing account's device (owned or shared) with that numeric id, or null. */
    private static DeviceStandIn reachable(StandInServer server, HttpApi.Call call, String serverId) {
        for (DeviceStandIn d : server.devicesOf(call.signer.username))
            if (String.valueOf(d.serverId).equals(serverId)) return d;
        return null;
    }

    private static boolean isBindType(String type) {
        return type != null && type.matches("[2-6]");
    }

    /** Base64 of one 1024-bit RSA block, as RsaBase64Encoder.encodeUrl makes (URL-encoded once more). */
    private static boolean rsaBlock(String value) {
        if (value == null) return false;
        try {
            return Base64.getMimeDecoder().decode(java.net.URLDecoder.decode(value, "UTF-8")).length == 128;
        } catch (Exception e) {
            return false;
        }
    }
}
