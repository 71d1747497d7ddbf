// Stand-in for the app's server (see README.md): the HTTP endpoints of the pairing area.
package standin;

import static standin.HttpApi.status;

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
            return status(d != null && d.manage(call.signer.username) ? 0 : 1);
        });
    }
}
