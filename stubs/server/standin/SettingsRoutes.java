// Stand-in for the app's server (see README.md): the HTTP endpoints of the settings area.
package standin;

import static standin.HttpApi.status;

import com.google.gson.JsonObject;

import java.io.FileNotFoundException;

/** The custom feeding sound: stored for the device "<deviceId>.amr" names, and served back. */
final class SettingsRoutes implements HttpApi.Routes {
    @Override
    public void register(HttpApi api, StandInServer server) {
        // audio?method=uploadFeedAudio&audioFileName=<deviceId>.amr, the recording as multipart part "file"
        api.route("audio?method=uploadFeedAudio", true, call -> {
            JsonObject o = new JsonObject();
            String name = call.param("audioFileName");
            DeviceStandIn d = deviceOf(server, call, name);
            byte[] file = call.file("file");
            if (d == null || file == null || file.length == 0) return status(1);
            d.feedAudio = file;
            o.addProperty("statusCode", 0);
            o.addProperty("audioFileName", name);
            return o;
        });
        // audio?method=downloadFeedAudio&audioFileName=<deviceId>.amr: the stored bytes; none answers 500
        api.route("audio?method=downloadFeedAudio", true, call -> {
            DeviceStandIn d = deviceOf(server, call, call.param("audioFileName"));
            if (d == null || d.feedAudio == null) throw new FileNotFoundException(call.param("audioFileName"));
            return d.feedAudio;
        });
    }

    /** The device a "<deviceId>.amr" name belongs to, if the signer may use it. */
    private static DeviceStandIn deviceOf(StandInServer server, HttpApi.Call call, String name) {
        DeviceStandIn d = name == null || !name.endsWith(".amr") ? null : server.device(name.substring(0, name.length() - 4));
        return d != null && d.accepts(call.signer.username) ? d : null;
    }
}
