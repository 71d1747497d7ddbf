// Stand-in for the app's server (see README.md): the HTTP endpoints of the pairing area.
package standin;

import com.google.gson.JsonObject;

/**
 * device?method=bindDevice (ServerConfig.bindDeviceUrl): binds a device to the signer's account.
 * device?method=setManage, which pairing also calls, is registered by {@link SharingRoutes}.
 */
final class PairingRoutes implements HttpApi.Routes {
    @Override
    public void register(HttpApi api, StandInServer server) {
        // {deviceId}: 0 when the device is (now or already) the signer's; 1 for an unknown device or another's.
        api.route("device?method=bindDevice", true, call -> {
            DeviceStandIn d = server.device(call.param("deviceId"));
            JsonObject o = new JsonObject();
            boolean ok = d != null && d.manage(call.signer.username);
            o.addProperty("statusCode", ok ? 0 : 1);
            return o;
        });
    }
}
