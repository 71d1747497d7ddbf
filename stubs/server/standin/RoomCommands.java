// Stand-in for the app's server (see README.md): the device commands of the room area.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Feeding (10 one portion, 18 two portions of 25 g; reply 58, or an overfeed refusal when a feed
 * that is not forced would pass the daily limit), feed plans (13 edit -> 53, 23 add -> 61,
 * 25 delete -> 63, 24 replace all -> 53, each with the device's plan list) and reboot (49 -> 93, and
 * 94 once it is back).
 */
final class RoomCommands implements DeviceStandIn.Commands {
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

    @Override
    public boolean handle(DeviceStandIn d, int type, JsonObject content, String user, String cuid, List<String> out) {
        switch (type) {
            case 10:
            case 18:
                out.add(d.envelope(58, feed(d, type == 10 ? 25 : 50, content), cuid, 0));
                return true;
            case 13: // edit: {PlanDesc:{time,num,deviceIdentifer,isOpened,planId}}
            case 23: { // add: the same with puId
                JsonObject desc = content.getAsJsonObject("PlanDesc");
                d.plans.put(desc.get("planId").getAsString(), plan(d, desc));
                out.add(d.envelope(type == 13 ? 53 : 61, planReply(d), cuid, 0));
                return true;
            }
            case 25: // delete: {planId}
                d.plans.remove(content.get("planId").getAsString());
                out.add(d.envelope(63, planReply(d), cuid, 0));
                return true;
            case 24: // recommended plans: {newPlan:[{time,num,deviceIdentifer,isOpened,planId}],deviceIdentifer}
                // answered as a set-plan result (53): the app handles 62 as a no-op, and its local copies
                // of these plans carry no deviceId until the device's list comes back
                synchronized (d.plans) {
                    d.plans.clear();
                    for (JsonElement p : content.getAsJsonArray("newPlan"))
                        d.plans.put(p.getAsJsonObject().get("planId").getAsString(), plan(d, p.getAsJsonObject()));
                }
                out.add(d.envelope(53, planReply(d), cuid, 0));
                return true;
            case 49: { // reboot: ready at once (93), back up rebootMillis later (94)
                out.add(d.envelope(93, null, cuid, 0));
                Thread restart = new Thread(() -> {
                    try {
                        Thread.sleep(d.rebootMillis);
                    } catch (InterruptedException e) {
                        return;
                    }
                    d.notifyUser(user, 94, null, 0);
                }, "standin-reboot");
                restart.setDaemon(true);
                restart.start();
                return true;
            }
            default:
                return false;
        }
    }

    private static JsonObject feed(DeviceStandIn d, int grams, JsonObject content) {
        boolean forced = content.has("forceFeeding") && !"0".equals(content.get("forceFeeding").getAsString());
        ZonedDateTime now = now(d);
        String day = now.format(DAY);
        int[] today = d.feedDays.getOrDefault(day, new int[2]);
        JsonObject r = new JsonObject();
        if (!forced && today[1] + grams > d.dailyLimit) {
            r.addProperty("overfeed", 1);
            return r;
        }
        d.feedDays.put(day, new int[] {today[0] + 1, today[1] + grams});
        d.lastFeedMillis = now.toInstant().toEpochMilli();
        d.lastFeedGrams = grams;
        if (d.leftFood >= 0) d.leftFood += grams;
        JsonObject thisTime = new JsonObject();
        thisTime.addProperty("feedNum", grams / 25);
        thisTime.addProperty("status", 0);
        thisTime.addProperty("remainingFodder", d.leftFood);
        JsonObject info = feedTimes(d);
        info.add("thisTimeFeeding", thisTime);
        r.addProperty("overfeed", 0);
        r.add("data", month(d, now.toLocalDate()));
        r.add("feedInfo", info);
        return r;
    }

    private static JsonObject plan(DeviceStandIn d, JsonObject desc) {
        JsonObject p = new JsonObject();
        p.addProperty("deviceId", d.id);
        p.addProperty("planId", desc.get("planId").getAsString());
        p.addProperty("feedTime", desc.get("time").getAsString());
        p.addProperty("feedScore", desc.get("num").getAsInt());
        p.addProperty("planStatus", desc.get("isOpened").getAsInt());
        return p;
    }

    private static JsonObject planReply(DeviceStandIn d) {
        JsonObject r = feedTimes(d);
        r.add("allFeedPlan", plans(d));
        return r;
    }

    static JsonArray plans(DeviceStandIn d) {
        JsonArray a = new JsonArray();
        synchronized (d.plans) {
            for (JsonObject p : d.plans.values()) a.add(p.deepCopy());
        }
        return a;
    }

    static ZoneId zone(DeviceStandIn d) { return ZoneId.of(d.timeZone); }

    /** The device's clock: real time plus its offset, in its zone. */
    static ZonedDateTime now(DeviceStandIn d) {
        return Instant.ofEpochMilli(System.currentTimeMillis() + d.clockOffset).atZone(zone(d));
    }

    /** {lastFeedTime:{feedDate,feedAmount}, nextFeedTime:{feedDate,feedAmount,timeZone}}; feedDate in ms, absent if none. */
    static JsonObject feedTimes(DeviceStandIn d) {
        JsonObject last = new JsonObject(), next = new JsonObject(), r = new JsonObject();
        if (d.lastFeedMillis != 0) {
            last.addProperty("feedDate", String.valueOf(d.lastFeedMillis));
            last.addProperty("feedAmount", d.lastFeedGrams);
        }
        long[] n = nextFeed(d);
        if (n != null) {
            next.addProperty("feedDate", String.valueOf(n[0]));
            next.addProperty("feedAmount", n[1]);
        }
        next.addProperty("timeZone", d.timeZone);
        r.add("lastFeedTime", last);
        r.add("nextFeedTime", next);
        return r;
    }

    /** The next switched-on plan after now, in the device's zone: {ms, grams}, or null. */
    static long[] nextFeed(DeviceStandIn d) {
        ZonedDateTime now = now(d);
        ZonedDateTime midnight = now.toLocalDate().atStartOfDay(zone(d));
        long[] best = null;
        List<JsonObject> all;
        synchronized (d.plans) { all = new ArrayList<>(d.plans.values()); }
        for (JsonObject p : all) {
            if (p.get("planStatus").getAsInt() == 0) continue;
            String[] hm = p.get("feedTime").getAsString().split(":");
            ZonedDateTime at = midnight.plusMinutes(Integer.parseInt(hm[0]) * 60L + Integer.parseInt(hm[1]));
            if (!at.isAfter(now)) at = at.plusDays(1);
            long ms = at.toInstant().toEpochMilli();
            if (best == null || ms < best[0]) best = new long[] {ms, p.get("feedScore").getAsInt() * 25L};
        }
        return best;
    }

    /** The 30 days up to {@code until}: {feedDate "yyyyMMdd", feedTimes, feedAmount in grams}, oldest first. */
    static JsonArray month(DeviceStandIn d, LocalDate until) {
        JsonArray a = new JsonArray();
        for (LocalDate day = until.minusDays(29); !day.isAfter(until); day = day.plusDays(1)) {
            int[] f = d.feedDays.getOrDefault(day.format(DAY), new int[2]);
            JsonObject o = new JsonObject();
            o.addProperty("feedDate", day.format(DAY));
            o.addProperty("feedTimes", f[0]);
            o.addProperty("feedAmount", f[1]);
            a.add(o);
        }
        return a;
    }
}
