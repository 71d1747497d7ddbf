// Stand-in for the app's server (see README.md): the HTTP endpoints of the versions area.
package standin;

import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * version?method=getLatest: the newest app (code, name, download URL) and feeder firmware (code,
 * name), from StandInServer's app and firmware fields. GET /files/apk/HappyPet_<name>.apk serves
 * StandInServer.apk with its Content-Length, one "Range: bytes=a-b" at a time answered 206.
 */
final class VersionsRoutes implements HttpApi.Routes {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    @Override
    public void register(HttpApi api, StandInServer server) {
        api.route("version?method=getLatest", true, call -> {
            JsonObject o = new JsonObject();
            o.addProperty("statusCode", 0);
            o.addProperty("versionCode", server.appVersionCode);
            o.addProperty("versionName", server.appVersionName);
            o.addProperty("downloadUrl", server.serverUrl() + "/files/apk/HappyPet_" + server.appVersionName + ".apk");
            o.addProperty("firmwareVersionCode", server.firmwareVersionCode);
            o.addProperty("firmwareVersionName", server.firmwareVersionName);
            return o;
        });
        api.context("/files/apk/", ex -> {
            byte[] apk = server.apk;
            if (!ex.getRequestURI().getPath().equals("/files/apk/HappyPet_" + server.appVersionName + ".apk")) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            int from = 0, to = apk.length - 1;
            String range = ex.getRequestHeaders().getFirst("Range");
            Matcher m = range == null ? null : RANGE.matcher(range);
            if (m != null && m.matches()) {
                from = Integer.parseInt(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + apk.length);
            }
            ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            ex.sendResponseHeaders(m != null && m.matches() ? 206 : 200, to - from + 1);
            try (OutputStream out = ex.getResponseBody()) {
                for (int at = from; at <= to; at += 4096) {
                    out.write(apk, at, Math.min(4096, to - at + 1));
                    out.flush();
                    if (server.apkChunkDelayMillis > 0) Thread.sleep(server.apkChunkDelayMillis);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (java.io.IOException ignored) {
                // the app stopped reading (a paused download)
            }
        });
    }
}
