// Stand-in for the app's server (see README.md): the HTTP endpoints of the room area.
package standin;

import static standin.HttpApi.status;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;

final class RoomRoutes implements HttpApi.Routes {
    @Override
    public void register(HttpApi api, StandInServer server) {
        // {id: the device's numeric id, date: "yyyyMMdd"}: the device's details, plans and the month of feedings up to date
        api.route("device?method=loadDeviceInfo", true, call -> {
            JsonObject o = new JsonObject();
            DeviceStandIn d = null;
            for (DeviceStandIn x : server.devicesOf(call.signer.username))
                if (String.valueOf(x.serverId).equals(call.param("id"))) d = x;
            if (d == null) return status(1);
            JsonObject times = RoomCommands.feedTimes(d), last = times.getAsJsonObject("lastFeedTime"),
                    next = times.getAsJsonObject("nextFeedTime"), dev = new JsonObject();
            dev.addProperty("lastFeedTime", last.has("feedDate") ? last.get("feedDate").getAsString() : "");
            dev.addProperty("lastFeedAmount", last.has("feedAmount") ? last.get("feedAmount").getAsInt() : 0);
            dev.addProperty("nextFeedTime", next.has("feedDate") ? next.get("feedDate").getAsString() : "");
            dev.addProperty("nextFeedAmount", next.has("feedAmount") ? next.get("feedAmount").getAsInt() : 0);
            dev.addProperty("volume", d.volume);
            dev.addProperty("audioType", d.audioType);
            dev.addProperty("deviceModel", d.model);
            dev.addProperty("ipAddress", d.ipAddress);
            dev.addProperty("serialNumber", d.serialNumber);
            dev.addProperty("macAddress", d.macAddress);
            dev.addProperty("sysVersion", d.versionCode);
            dev.addProperty("timezone", d.timeZone);
            dev.addProperty("firmwareVersion", d.versionName);
            JsonArray plans = new JsonArray();
            for (JsonElement e : RoomCommands.plans(d)) {
                JsonObject p = e.getAsJsonObject();
                p.remove("deviceId");
                p.addProperty("deviceIdentifer", d.serverId);
                plans.add(p);
            }
            o.addProperty("statusCode", 0);
            o.add("device", dev);
            o.add("feedPlans", plans);
            o.add("feedRecordsPreviousOneMonth", RoomCommands.month(d, LocalDate.parse(call.param("date"), RoomCommands.DAY)));
            return o;
        });
    }
}
