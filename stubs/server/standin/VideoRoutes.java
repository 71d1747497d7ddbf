// Stand-in for the app's server (see README.md): the HTTP endpoints of the video area.
package standin;

import static standin.HttpApi.status;

import com.google.gson.JsonObject;

final class VideoRoutes implements HttpApi.Routes {
    @Override
    public void register(HttpApi api, StandInServer server) {
        // audio?method=uploadVoiceAudio&audioFileName=… with the recording as multipart part "file":
        // stores it under a new name; the answer is what the app forwards to the device (27).
        api.route("audio?method=uploadVoiceAudio", true, call -> {
            JsonObject o = new JsonObject();
            byte[] file = call.file("file");
            String sent = call.param("audioFileName");
            if (file == null || file.length == 0 || sent == null) return status(1);
            String name = "voice_" + (server.voiceFiles.size() + 1) + "_" + sent;
            server.voiceFiles.put(name, file);
            o.addProperty("statusCode", 0);
            o.addProperty("audioFileName", name);
            o.addProperty("fileSize", file.length);
            return o;
        });
        // the usage reports under /report/ (unsigned): a call that played (wifi or mobile), a user operation
        api.route("put?method=reportClientData", false, call -> status(call.param("deviceUuid") != null
                && ("1".equals(call.param("wifiVideoAmount")) != "1".equals(call.param("mobileVideoAmount"))) ? 0 : 1));
        api.route("put?method=reportOperation", false, call -> status(call.param("operationType") != null
                && call.param("operationType").matches("\\d+") ? 0 : 1));
    }
}
