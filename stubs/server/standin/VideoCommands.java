// Stand-in for the app's server (see README.md): the device commands of the video area.
package standin;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.UUID;

/**
 * The device's call room (19 opens it for one user, 22 closes it, 0x1D keeps it), its speaker
 * (33) and night light (31) switches, and the intercom message (27) it fetches from the server.
 */
final class VideoCommands implements DeviceStandIn.Commands {
    @Override
    public boolean handle(DeviceStandIn d, int type, JsonObject content, String user, String cuid, List<String> out) {
        switch (type) {
            case 19: // start video: the device opens a room for the caller, unless another user is in it
                if (d.callUser != null && !d.callUser.equalsIgnoreCase(user)) {
                    out.add(d.envelope(67, null, cuid, 0));
                    return true;
                }
                d.callUser = user;
                d.roomId = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
                JsonObject room = new JsonObject();
                room.addProperty("room_id", d.roomId);
                room.addProperty("room_url", d.server.serverUrl());
                room.addProperty("sys_time", System.currentTimeMillis());
                room.addProperty("time_zone", d.timeZone);
                out.add(d.envelope(59, room, cuid, 0));
                return true;
            case 22: // stop video: the caller leaves; no reply
                if (user.equalsIgnoreCase(d.callUser)) d.callUser = d.roomId = null;
                return true;
            case 29: // 0x1D call heartbeat: answered while the caller is in the room
                if (d.answerHeartbeats && user.equalsIgnoreCase(d.callUser)) out.add(d.envelope(68, null, cuid, 0));
                return true;
            case 31: // night light (LED6)
                d.led6Status = content.get("Led6Status").getAsInt();
                JsonObject led = new JsonObject();
                led.addProperty("Led6Status", d.led6Status);
                out.add(d.envelope(69, led, cuid, 0));
                return true;
            case 33: // speaker
                d.audioStatus = content.get("AudioStatus").getAsInt();
                JsonObject audio = new JsonObject();
                audio.addProperty("AudioStatus", d.audioStatus);
                out.add(d.envelope(71, audio, cuid, 0));
                return true;
            case 27: // 0x1B intercom: the upload's answer names the stored message; the device plays it
                String name = content.has("audioFileName") ? content.get("audioFileName").getAsString() : "";
                byte[] voice = d.server.voiceFiles.get(name);
                if (voice != null) d.lastVoice = voice;
                out.add(d.envelope(65, null, cuid, voice == null ? 1 : 0));
                return true;
            default:
                return false;
        }
    }
}
