// Stand-in for the app's server (see README.md): entry point, shared state and test hooks.
package standin;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

/**
 * A small working replacement for the app's server, run inside a test JVM on loopback: an XMPP
 * server for domain "yixin" (accounts, roster, presence, chats routed to {@link DeviceStandIn}s,
 * ping, the account-key IQ) and the HTTP API ({@link HttpApi}: plugin URL {@code /app/} and the
 * Openfire presence plugin). Ports are chosen by the OS.
 */
public final class StandInServer {
    public static final String DOMAIN = "yixin";
    public static final String HOST = "127.0.0.1";

    private final Map<String, Account> accounts = new LinkedHashMap<>();       // lowercased username
    private final Map<String, DeviceStandIn> devices = new LinkedHashMap<>();  // lowercased id
    private final List<XmppSession> sessions = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpApi http = new HttpApi(this);
    private ServerSocket xmpp;
    private int nextUserPass = 100001, nextDeviceId = 1;
    /** As a real server does, a client connection that has sent nothing for this long is dropped: a
     *  disconnect that Smack leaves waiting on its socket read then ends within a test's 20 s wait. */
    static final int IDLE_TIMEOUT_MILLIS = 10_000;

    final AtomicInteger pings = new AtomicInteger();
    /** Uploaded intercom messages (audio?method=uploadVoiceAudio) by their stored name. */
    final Map<String, byte[]> voiceFiles = new java.util.concurrent.ConcurrentHashMap<>();
    volatile boolean answerPings = true;
    /** The newest app (VersionsRoutes: version?method=getLatest and its download) and feeder firmware
     *  (what VersionsCommands updates a feeder to). apkChunkDelayMillis slows the download down. */
    public volatile int appVersionCode = 1, firmwareVersionCode = 10, apkChunkDelayMillis;
    public volatile String appVersionName = "1.0", firmwareVersionName = "1.0.0";
    public volatile byte[] apk = new byte[0];

    // ---- lifecycle

    public synchronized void start() throws IOException {
        xmpp = new ServerSocket();
        xmpp.bind(new InetSocketAddress(InetAddress.getByName(HOST), 0));
        Thread acceptor = new Thread(this::acceptLoop, "standin-xmpp-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        http.start();
    }

    public void stop() {
        try { if (xmpp != null) xmpp.close(); } catch (IOException ignored) { }
        for (XmppSession s : sessions) s.abort();
        http.stop();
    }

    private void acceptLoop() {
        while (!xmpp.isClosed()) {
            try {
                Socket s = xmpp.accept();
                s.setSoTimeout(IDLE_TIMEOUT_MILLIS);   // XmppSession.run ends and closes on the timeout
                XmppSession session = new XmppSession(this, s);
                sessions.add(session);
                Thread t = new Thread(session, "standin-xmpp-" + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (xmpp.isClosed()) return;
            }
        }
    }

    public int xmppPort() { return xmpp.getLocalPort(); }
    public int httpPort() { return http.port(); }
    /** What ServerConfig.getPluginUrl() must return: {@code http://127.0.0.1:<port>/app/}. */
    public String pluginUrl() { return "http://" + HOST + ":" + httpPort() + HttpApi.BASE; }
    /** What ServerConfig.getServerUrl() must return (presence plugin base, no trailing "/"). */
    public String serverUrl() { return "http://" + HOST + ":" + httpPort(); }

    // ---- test hooks: accounts and devices

    public synchronized Account addAccount(String username, String password, String nickname) {
        Account a = new Account(username, password, nickname, String.valueOf(nextUserPass++));
        accounts.put(username.toLowerCase(), a);
        return a;
    }

    public synchronized Account account(String username) {
        return username == null ? null : accounts.get(username.toLowerCase());
    }

    /** The account a username or a user number (userPass) names, as user?method=getUserInfo's userUnique, or null. */
    synchronized Account accountByUnique(String unique) {
        if (account(unique) != null) return account(unique);
        for (Account a : accounts.values()) if (a.userPass.equals(unique)) return a;
        return null;
    }

    /** Adds an online device; its owner (if an account) gets it on the roster with subscription "both". */
    public synchronized DeviceStandIn addDevice(String deviceId, String ownerUsername, String name) {
        DeviceStandIn d = new DeviceStandIn(this, deviceId, ownerUsername, name, nextDeviceId++);
        devices.put(deviceId.toLowerCase(), d);
        Account owner = account(ownerUsername);
        if (owner != null) {
            Account.RosterItem it = new Account.RosterItem(deviceId + "@" + DOMAIN);
            it.name = name;
            it.groups.add("Friends");
            it.to = it.from = true;
            owner.roster.put(it.jid.toLowerCase(), it);
            pushRoster(owner, it.toXml());
            sendDevicePresence(d, owner);
        }
        return d;
    }

    public synchronized DeviceStandIn device(String deviceId) {
        return deviceId == null ? null : devices.get(deviceId.toLowerCase());
    }

    /** Devices the user owns or has been shared (once accepted, if invited), in the order they were added. */
    public synchronized List<DeviceStandIn> devicesOf(String username) {
        List<DeviceStandIn> out = new ArrayList<>();
        for (DeviceStandIn d : devices.values())
            if (d.isAdmin(username) || d.shares.containsKey(username.toLowerCase()) && !invited(account(username), d)) out.add(d);
        return out;
    }

    /** An invitation to the device not accepted yet: the account's roster doesn't subscribe to it. */
    private static boolean invited(Account a, DeviceStandIn d) {
        if (a == null || !a.invitations.contains(d.id.toLowerCase())) return false;
        Account.RosterItem it = a.roster.get((d.id + "@" + DOMAIN).toLowerCase());
        return it == null || !it.to;
    }

    /** Switches a device on or off line and pushes its presence to subscribed, online users. */
    public synchronized void setDeviceOnline(String deviceId, boolean online) {
        DeviceStandIn d = device(deviceId);
        if (d == null) throw new IllegalArgumentException("no device " + deviceId);
        d.online = online;
        for (Account a : accounts.values()) sendDevicePresence(d, a);
    }

    /** Where the server sends pushes: (deviceToken, Umeng message JSON). Tests point it at the push stand-in. */
    public volatile BiConsumer<String, String> pushOutlet;

    /** Keeps a push message for the user (pushmessage?method=load) and pushes it to the deviceToken the
     *  user's app last synced. {@code content} is the message's content object (e.g. msg, deviceName,
     *  cuNickname for "sharingDevice"). Returns the message id. */
    public String addMessage(String username, String fromDevice, String type, JsonObject content) {
        return MessagesRoutes.add(this, account(username), fromDevice, type, content);
    }

    // ---- test hooks: connections

    /** "Logged in elsewhere": a conflict stream error to every session of the user, then close. */
    public synchronized void kick(String username) {
        for (XmppSession s : sessionsOf(account(username))) s.streamError("conflict");
    }

    /** Closes every client socket abruptly (connection reset), as a lost link would. */
    public synchronized void dropConnections() {
        for (XmppSession s : sessions) s.abort();
    }

    public void setAnswerPings(boolean answer) { answerPings = answer; }
    public int pingsReceived() { return pings.get(); }

    /** Whether the user has a logged-in session that sent its initial presence. */
    public synchronized boolean isOnline(String username) {
        for (XmppSession s : sessionsOf(account(username))) if (s.available) return true;
        return false;
    }

    public synchronized int sessionCount(String username) { return sessionsOf(account(username)).size(); }

    /** Number of HTTP calls per route, e.g. "user?method=syncData" or "presence". */
    public int httpCalls(String route) { return http.calls(route); }
    public Map<String, String> lastHttpParams(String route) { return http.lastParams(route); }

    // ---- shared helpers (called with the lock held by sessions)

    Account accountByNode(String node) {
        return account(node == null ? null : node.replace("\\40", "@"));
    }

    synchronized Account accountByKey(String key) {
        for (Account a : accounts.values()) if (a.keys.containsKey(key)) return a;
        return null;
    }

    /** A fresh KEY and secret per login; older keys stay valid for the account's other sessions. */
    void issueKey(Account a) {
        byte[] k = new byte[16], s = new byte[16];
        random.nextBytes(k);
        random.nextBytes(s);
        String key = HexFormat.of().formatHex(k);
        a.keys.put(key, HexFormat.of().formatHex(s));
        a.lastKey = key;
    }

    List<XmppSession> sessionsOf(Account a) {
        if (a == null) return Collections.emptyList();
        List<XmppSession> out = new ArrayList<>();
        for (XmppSession s : sessions) if (s.account == a && s.bound()) out.add(s);
        return out;
    }

    void removeSession(XmppSession s) { sessions.remove(s); }

    synchronized void pushRoster(Account a, String itemXml) {
        for (XmppSession s : sessionsOf(a)) s.pushRoster(itemXml);
    }

    synchronized void sendToAccount(Account a, String stanza) {
        for (XmppSession s : sessionsOf(a)) s.send(stanza);
    }

    /** Device presence to the account's available sessions, if its roster subscribes to the device. */
    synchronized void sendDevicePresence(DeviceStandIn d, Account a) {
        Account.RosterItem it = a.roster.get((d.id + "@" + DOMAIN).toLowerCase());
        if (it == null || !it.to) return;
        for (XmppSession s : sessionsOf(a)) if (s.available) s.send(devicePresence(d, s));
    }

    /** After a session's initial presence: the presence of every online device it subscribes to. */
    void sendContactPresences(XmppSession s) {
        for (Account.RosterItem it : s.account.roster.values()) {
            DeviceStandIn d = device(node(it.jid));
            if (d != null && it.to && d.online) s.send(devicePresence(d, s));
        }
    }

    private static String devicePresence(DeviceStandIn d, XmppSession to) {
        String from = d.id + "@" + DOMAIN + "/device";
        return d.online
                ? "<presence from='" + Xml.esc(from) + "' to='" + Xml.esc(to.fullJid()) + "'><priority>0</priority></presence>"
                : "<presence type='unavailable' from='" + Xml.esc(from) + "' to='" + Xml.esc(to.fullJid()) + "'/>";
    }

    void sendChatFromDevice(DeviceStandIn d, XmppSession to, String body) {
        to.send("<message type='chat' from='" + Xml.esc(d.id + "@" + DOMAIN + "/device") + "' to='" + Xml.esc(to.fullJid())
                + "'><body>" + Xml.esc(body) + "</body></message>");
    }

    /** A device-initiated chat to every session of the user. */
    synchronized void deliverFromDevice(DeviceStandIn d, String username, String body) {
        for (XmppSession s : sessionsOf(account(username))) sendChatFromDevice(d, s, body);
    }

    static String bare(String jid) { int i = jid.indexOf('/'); return i < 0 ? jid : jid.substring(0, i); }
    static String node(String jid) { int i = jid.indexOf('@'); return i < 0 ? null : jid.substring(0, i); }
}
