// Stand-in for the app's server (see README.md): one feeder device, answering XMPP commands.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A feeder device reached as {@code <id>@yixin}. It gets the app's chat command bodies
 * {"COMMAND_TYPE":n,"CUID":…,"CONTENT":…} and answers with the envelopes CommandHandler.dispatchCommand
 * reads: {"COMMAND_TYPE":"<n>","CONTENT":"<json text>","PUID":id,"CUID":…,"RESULT_CODE":0}.
 * Its state lives in the public fields below; replies are computed from them.
 */
public final class DeviceStandIn {
    public final String id;
    public final long serverId;                 // numeric "id" of user?method=syncData
    public volatile String owner;               // admin username, null while unbound
    public volatile String name;
    volatile boolean online = true;

    // what user?method=syncData and the status reply (72) report
    public volatile String serialNumber, ddns = "", petIntroduction = "";
    public volatile String versionName = "1.0.0";
    public volatile int versionCode = 10;
    public volatile boolean firmwareUpdateNeeded;
    public volatile boolean firmwareDownloadFails; // test hook: the feeder's firmware downloads fail (VersionsCommands)
    volatile boolean downloadFailed;               // an update stopped at a failed download: VersionStatus "3"
    public volatile int audioType = 1;

    // switches and sensors (1 = on)
    public volatile int audioStatus = 1, led6Status = 0, statusLed = 1, weightSensor = 1;
    public volatile int leftFood = 100;         // grams in the bowl; -1 means "needs calibration"

    // video call (VideoCommands): the user in the device's call room, the room, the device clock's zone
    public volatile String callUser, roomId;
    public volatile String timeZone = java.util.TimeZone.getDefault().getID(); // the phone's zone, as a feeder set up beside it
    public volatile boolean answerHeartbeats = true; // test hook: false = the device stops answering 0x1D
    public volatile byte[] lastVoice;                // the intercom message the device played

    // feeding (RoomCommands): plans by planId in the order added, as allFeedPlan items
    // {deviceId, planId, feedTime, feedScore (portions of 25 g), planStatus}; feedings per day
    // ("yyyyMMdd" in timeZone -> {times, grams}); the last feeding; what loadDeviceInfo reports
    public final Map<String, JsonObject> plans = java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<>());
    public final Map<String, int[]> feedDays = new ConcurrentHashMap<>();
    public volatile long lastFeedMillis;
    public volatile int lastFeedGrams;
    public volatile int dailyLimit = 200;        // grams a day past which a feed that is not forced is refused (overfeed)
    public volatile long rebootMillis = 1000;    // how long a reboot (49) takes before the device reports back (94)
    public volatile String model = "PF-1", ipAddress = "", macAddress = "";

    // pet profile (AccountRoutes petinfo, AccountCommands 30): the server's record, the name the device
    // itself was told, and the icon uploaded for it
    public final JsonObject petInfo = new JsonObject();
    public volatile String nameOnDevice;
    public volatile byte[] icon;

    // settings (SettingsCommands, SettingsRoutes): volume (16); the custom feeding sound the server holds
    // (uploadFeedAudio) and the file the device was told to play (26); the clock (44/46/47): its offset
    // from real time in ms and automatic time (1 = on), its zone being timeZone; the service scale (-10..-20)
    public volatile int volume = 50;
    public volatile byte[] feedAudio;
    public volatile String feedAudioName;
    public volatile long clockOffset;
    public volatile int autoTime = 1;
    public volatile boolean scaleOn;
    public volatile int bowlWeight = 120;       // what the scale's tare reads: grams of the empty bowl

    /** Users the device is shared with -> their permissions (CallPermission, FeedPermission, ...). */
    public final Map<String, JsonObject> shares = new ConcurrentHashMap<>();
    /** The password 40-42 check (SharingCommands), as set at the factory; the user types it in the app. */
    public volatile String sharingPassword = "hoison";

    // records for tests
    public volatile JsonObject lastCommand;
    public final List<JsonObject> commands = new CopyOnWriteArrayList<>(); // every command, in order
    public volatile int undelivered;                             // chats that arrived while offline

    final StandInServer server;

    DeviceStandIn(StandInServer server, String id, String owner, String name, long serverId) {
        this.server = server;
        this.id = id;
        this.owner = owner;
        this.name = name;
        this.serverId = serverId;
        this.serialNumber = "SN" + serverId;
    }

    public boolean isOnline() { return online; }

    public boolean isAdmin(String user) { return owner != null && owner.equalsIgnoreCase(user); }

    /** Makes the user the admin of a device that has none (setManage, bindDevice, an accepted subscription);
     *  whether the user is its admin. */
    boolean manage(String user) {
        if (owner == null) owner = user;
        return isAdmin(user);
    }

    /** Whether this user may use the device's files: its admin or a user it is shared with, or anyone while it has no admin. */
    boolean accepts(String user) { return owner == null || isAdmin(user) || shares.containsKey(user.toLowerCase()); }

    /** Handles one chat body sent by {@code user}; returns the reply bodies, in order. */
    List<String> handle(String user, String body) {
        JsonObject cmd = JsonParser.parseString(body).getAsJsonObject();
        lastCommand = cmd;
        commands.add(cmd);
        int type = cmd.get("COMMAND_TYPE").getAsInt();
        String cuid = cmd.has("CUID") ? cmd.get("CUID").getAsString() : user.replace("@", "\\40");
        JsonObject content = contentOf(cmd.get("CONTENT"));
        List<String> out = new ArrayList<>();
        switch (type) {
            case 50: // status request (room opening, sensor screen)
                out.add(envelope(72, status(user), cuid, 0));      // full status -> DB, what 936
                out.add(envelope(90, permissions(user), cuid, 0)); // permissions -> what 947 (room)
                out.add(envelope(96, sensors(), cuid, 0));         // sensor broadcast (sensor screen)
                out.add(envelope(97, sensors(), cuid, 0));         // sensor values -> what 1005
                break;
            default: // the areas' commands; an unknown one gets no reply
                for (Commands area : AREAS) if (area.handle(this, type, content, user, cuid, out)) break;
                break;
        }
        return out;
    }

    /** The commands of one area of the app: answers {@code type} into {@code out}, or returns false. */
    interface Commands {
        boolean handle(DeviceStandIn d, int type, JsonObject content, String user, String cuid, List<String> out);
    }

    private static final Commands[] AREAS = {new RoomCommands(), new VideoCommands(), new SettingsCommands(), new PairingCommands(), new SharingCommands(), new AccountCommands(), new MessagesCommands(), new VersionsCommands()};

    /** Sends a device-initiated message (e.g. a notification) to every session of {@code user}. */
    public void notifyUser(String user, int type, JsonObject content, int resultCode) {
        server.deliverFromDevice(this, user, envelope(type, content, user.replace("@", "\\40"), resultCode));
    }

    JsonObject status(String user) {
        JsonObject v = new JsonObject();
        v.addProperty("versionName", versionName);
        v.addProperty("versionCode", String.valueOf(versionCode));
        JsonObject s = new JsonObject();
        s.add("VersionInfo", v);
        s.addProperty("PUID", id);
        s.addProperty("VersionStatus", downloadFailed ? "3" : firmwareUpdateNeeded ? "4" : "0");
        s.addProperty("AudioStatus", audioStatus);
        s.addProperty("Led6Status", led6Status);
        s.addProperty("WeightSensor", weightSensor);
        s.addProperty("StatusLed", statusLed);
        s.add("DeviceAuthority", permissions(user));
        return s;
    }

    /** The owner (or anyone while unbound) may do everything; shared users get their stored set. */
    JsonObject permissions(String user) {
        JsonObject shared = shares.get(user.toLowerCase());
        boolean all = owner == null || isAdmin(user);
        JsonObject p = new JsonObject();
        for (String k : new String[] {"OpenStatus", "CallPermission", "FeedPermission", "PhotoPermission", "VideoPermission"})
            p.addProperty(k, all || (shared != null && shared.has(k) && shared.get(k).getAsBoolean()));
        return p;
    }

    JsonObject sensors() {
        JsonObject s = new JsonObject();
        s.addProperty("StatusLed", statusLed);
        s.addProperty("WeightSensor", weightSensor);
        s.addProperty("LeftFood", leftFood);
        return s;
    }

    /** One device in user?method=syncData's "devices" array, as OpenFireManager.syncUserData reads it. */
    JsonObject syncJson(String user) {
        JsonObject manage = new JsonObject();
        manage.addProperty("adminUser", isAdmin(user) ? "1" : "0");
        JsonObject pet = new JsonObject();
        pet.addProperty("introduction", petIntroduction);
        JsonObject d = new JsonObject();
        if (owner != null) d.add("deviceManage", manage); // an unmanaged device has no record: adminUserStyle ""
        d.addProperty("id", serverId);
        d.addProperty("deviceUser", id);
        d.addProperty("deviceId", id); // the app looks stored rows up by this key, so it equals deviceUser
        d.addProperty("deviceName", name);
        d.addProperty("deviceDdns", ddns);
        d.addProperty("audioType", audioType);
        d.addProperty("sysVersion", String.valueOf(versionCode));
        d.addProperty("firmwareStatus", firmwareUpdateNeeded ? "1" : "0");
        d.addProperty("serialNumber", serialNumber);
        d.add("petInfo", pet);
        return d;
    }

    String envelope(int type, JsonElement content, String cuid, int resultCode) {
        JsonObject o = new JsonObject();
        o.addProperty("COMMAND_TYPE", String.valueOf(type));
        o.addProperty("CONTENT", content == null ? "" : content.toString());
        o.addProperty("PUID", id);
        o.addProperty("CUID", cuid);
        o.addProperty("RESULT_CODE", resultCode);
        return o.toString();
    }

    /** CONTENT may be an object, a string holding JSON, or "": always returns an object. */
    static JsonObject contentOf(JsonElement c) {
        if (c == null || c.isJsonNull()) return new JsonObject();
        if (c.isJsonObject()) return c.getAsJsonObject();
        if (c.isJsonPrimitive()) {
            String s = c.getAsString().trim();
            if (s.startsWith("{")) return JsonParser.parseString(s).getAsJsonObject();
        }
        return new JsonObject();
    }
}
