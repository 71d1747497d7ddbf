// Stand-in for the app's server (see README.md): the device commands of the settings area.
package standin;

import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/**
 * The feeding sound (26) and volume (16), the clock and its zone (47 asks, 44 sets, 46 automatic
 * time), the weight sensor (9), the status light (12), calibration (51) and the service scale
 * (-10 … -20). Status request 50 is answered in DeviceStandIn.handle.
 */
final class SettingsCommands implements DeviceStandIn.Commands {
    @Override
    public boolean handle(DeviceStandIn d, int type, JsonObject content, String user, String cuid, List<String> out) {
        switch (type) {
            case 16: // volume {volume:"n"}
                d.volume = Integer.parseInt(content.get("volume").getAsString());
                JsonObject volume = new JsonObject();
                volume.addProperty("deviceVolume", d.volume);
                out.add(d.envelope(56, volume, cuid, 0));
                return true;
            case 26: { // feeding sound {audioType, audioFileName?}: a named file must be one the server holds
                int audioType = content.get("audioType").getAsInt();
                String name = content.has("audioFileName") ? content.get("audioFileName").getAsString() : null;
                boolean ok = audioType >= 0 && audioType <= 3
                        && (name == null || d.feedAudio != null && name.equals(d.id + ".amr"));
                if (ok) {
                    d.audioType = audioType;
                    if (name != null) d.feedAudioName = name;
                }
                JsonObject sound = new JsonObject();
                sound.addProperty("audioType", d.audioType);
                out.add(d.envelope(64, sound, cuid, ok ? 0 : 1));
                // the device's other users hear of the change, with the changer's CUID
                List<String> others = new ArrayList<>(d.shares.keySet());
                if (d.owner != null) others.add(d.owner);
                for (String other : others)
                    if (ok && !other.equalsIgnoreCase(user)) d.server.deliverFromDevice(d, other, d.envelope(64, sound, cuid, 0));
                return true;
            }
            case 47: // clock request
                out.add(d.envelope(91, clock(d), cuid, 0));
                return true;
            case 44: // {city} and/or {newtime:"Y-M-D-H-m"} read in the (new) zone; "" keeps the zone
                String city = content.has("city") ? content.get("city").getAsString() : "";
                if (!city.isEmpty()) d.timeZone = city;
                if (content.has("newtime")) {
                    String[] t = content.get("newtime").getAsString().split("-");
                    long set = LocalDateTime.of(Integer.parseInt(t[0]), Integer.parseInt(t[1]), Integer.parseInt(t[2]),
                            Integer.parseInt(t[3]), Integer.parseInt(t[4])).atZone(ZoneId.of(d.timeZone)).toInstant().toEpochMilli();
                    d.clockOffset = set - System.currentTimeMillis();
                }
                out.add(d.envelope(92, clock(d), cuid, 0));
                return true;
            case 46: // automatic time {status}: on, the clock follows network time again
                d.autoTime = content.get("status").getAsInt();
                if (d.autoTime == 1) d.clockOffset = 0;
                out.add(d.envelope(92, clock(d), cuid, 0));
                return true;
            case 9: // weight sensor {status}
                d.weightSensor = content.get("status").getAsInt();
                if (d.weightSensor == 0) d.scaleOn = false;
                out.add(d.envelope(96, d.sensors(), cuid, 0));
                return true;
            case 12: { // status light {status}
                d.statusLed = content.get("status").getAsInt();
                JsonObject led = new JsonObject();
                led.addProperty("StatusLed", d.statusLed);
                out.add(d.envelope(95, led, cuid, 0));
                return true;
            }
            case 51: // calibrate: the scale takes what it carries now as an empty bowl; needs the sensor on
                if (d.weightSensor == 1) d.leftFood = 0;
                out.add(d.envelope(98, d.sensors(), cuid, d.weightSensor == 1 ? 0 : -1));
                return true;
            case -10: // scale on, only with the weight sensor on
                d.scaleOn = d.weightSensor == 1;
                out.add(d.envelope(-11, null, cuid, d.scaleOn ? 0 : 1));
                return true;
            case -12: // scale off
                d.scaleOn = false;
                out.add(d.envelope(-13, null, cuid, 0));
                return true;
            case -16: // weight shown: the food on the scale
                out.add(d.envelope(-17, d.scaleOn ? value(d.leftFood) : null, cuid, d.scaleOn ? 0 : 1));
                return true;
            case -14: // tare: the empty bowl
                out.add(d.envelope(-15, d.scaleOn ? value(d.bowlWeight) : null, cuid, d.scaleOn ? 0 : 1));
                return true;
            case -18: { // calibrate from the service screen
                if (d.scaleOn) d.leftFood = 0;
                JsonObject result = new JsonObject();
                result.addProperty("result", d.scaleOn ? "0" : "1");
                out.add(d.envelope(-19, result, cuid, 0));
                return true;
            }
            case -20: // clear the scale's data: it needs calibrating again
                d.leftFood = -1;
                out.add(d.envelope(-21, null, cuid, 0));
                return true;
            default:
                return false;
        }
    }

    /** What 91/92 carry: the device clock in ms, its zone id and automatic time. */
    private static JsonObject clock(DeviceStandIn d) {
        JsonObject c = new JsonObject();
        c.addProperty("time", System.currentTimeMillis() + d.clockOffset);
        c.addProperty("city", d.timeZone);
        c.addProperty("status", d.autoTime);
        return c;
    }

    private static JsonObject value(int grams) {
        JsonObject v = new JsonObject();
        v.addProperty("value", String.valueOf(grams));
        return v;
    }
}
