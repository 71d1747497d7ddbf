// Stand-in for the app's server (see README.md): the device commands of the versions area.
package standin;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * 34: the version report (the status reply 72: VersionInfo, VersionStatus "3" while an update waits
 * after a failed download, "4" while the feeder needs firmware, "0" otherwise). 35 {status "1"
 * software, "2" firmware and software} and 36 (retry): the update runs (73 {STATUS, PUID}) and ends
 * with the new version (75), the feeder's software then being the server's newest firmware; with
 * nothing to update, 78 (update failed); while DeviceStandIn.firmwareDownloadFails, the download
 * fails and the status (72, "3") says so. 37 (cancel): nothing is installed; the status (72) tells
 * what is still needed.
 */
final class VersionsCommands implements DeviceStandIn.Commands {
    @Override
    public boolean handle(DeviceStandIn d, int type, JsonObject content, String user, String cuid, List<String> out) {
        switch (type) {
            case 34:
            case 37:
                if (type == 37) d.downloadFailed = false;
                out.add(d.envelope(72, d.status(user), cuid, 0));
                return true;
            case 35:
            case 36: {
                String status = content.has("status") ? content.get("status").getAsString() : "2";
                boolean newer = d.server.firmwareVersionCode > d.versionCode;
                if (!newer && !("2".equals(status) && d.firmwareUpdateNeeded)) {
                    out.add(d.envelope(78, null, cuid, 0));
                    return true;
                }
                JsonObject progress = new JsonObject();
                progress.addProperty("STATUS", status);
                progress.addProperty("PUID", d.id);
                out.add(d.envelope(73, progress, cuid, 0));
                d.downloadFailed = newer && d.firmwareDownloadFails;
                if (d.downloadFailed) {
                    out.add(d.envelope(72, d.status(user), cuid, 0));
                    return true;
                }
                if (newer) {
                    d.versionCode = d.server.firmwareVersionCode;
                    d.versionName = d.server.firmwareVersionName;
                }
                if ("2".equals(status)) d.firmwareUpdateNeeded = false;
                JsonObject done = new JsonObject();
                done.add("VersionInfo", d.status(user).get("VersionInfo"));
                done.addProperty("PUID", d.id);
                out.add(d.envelope(75, done, cuid, 0));
                return true;
            }
            default:
                return false;
        }
    }
}
