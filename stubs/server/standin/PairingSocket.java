// Stand-in for the app's server (see README.md): a feeder in pairing mode, serving the socket on its access point.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A feeder that is not on any network yet: it runs its own access point, and on it a TCP socket
 * (here on loopback, port chosen by the OS; the app's AppConfig.localPort must name it). Each read
 * is one message, as the app sends them (no delimiter):
 * <ul>
 * <li>"SOCKET_CLIENT_READY,&lt;n&gt;,&lt;server host&gt;" → chunk n of the JSON list of the networks the
 * feeder sees ({"SSID","capabilities","LEVEL"} each), as {"cmd":"SOCKET_SERVER_READY","data":…,"isEnd":0|1};
 * <li>the network to join, {"mSSID","mPassword","mSecureType","mDeviceId"} → {"cmd":"START_WIFI_SETTING"}.
 * </ul>
 * The feeder then joins that network when it sees it and the password fits (none for an open one),
 * reaches the server at the host the app named, comes online (its {@link DeviceStandIn} goes
 * online) and reports command 66 {"STATUS":0} to the account mDeviceId, once a second while that
 * account is online, until the account subscribes to it. A network it can't join keeps it offline.
 */
public final class PairingSocket {
    public final DeviceStandIn device;
    /** Characters of the network list per reply. */
    public volatile int chunkSize = 100;

    // records for tests
    public final List<String> received = new CopyOnWriteArrayList<>(); // every message, in order
    public volatile String serverHost;        // the host the app named in SOCKET_CLIENT_READY
    public volatile JsonObject accessPoint;   // the network the app handed over
    public volatile boolean phoneLeft;        // the app closed the socket

    private final StandInServer server;
    private final JsonArray networks = new JsonArray();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private ServerSocket socket;
    private volatile boolean stopped;

    public PairingSocket(StandInServer server, DeviceStandIn device) {
        this.server = server;
        this.device = device;
        server.setDeviceOnline(device.id, false);
    }

    /** A network the feeder sees; password null for an open one. */
    public PairingSocket sees(String ssid, String capabilities, int level, String password) {
        JsonObject n = new JsonObject();
        n.addProperty("SSID", ssid);
        n.addProperty("capabilities", capabilities);
        n.addProperty("LEVEL", level);
        networks.add(n);
        if (password != null) passwords.put(ssid, password);
        return this;
    }

    /** Opens the access point's socket; returns its port. */
    public int start() throws IOException {
        socket = new ServerSocket();
        socket.bind(new InetSocketAddress(InetAddress.getByName(StandInServer.HOST), 0));
        Thread t = new Thread(this::acceptLoop, "standin-pairing-" + device.id);
        t.setDaemon(true);
        t.start();
        return socket.getLocalPort();
    }

    public void stop() {
        stopped = true;
        try { if (socket != null) socket.close(); } catch (IOException ignored) { }
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try (Socket phone = socket.accept()) {
                serve(phone.getInputStream(), phone.getOutputStream());
            } catch (IOException e) {
                if (socket.isClosed()) return;
            }
        }
    }

    private void serve(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            String msg = new String(buf, 0, n, StandardCharsets.UTF_8);
            received.add(msg);
            JsonObject reply = new JsonObject();
            if (msg.startsWith("SOCKET_CLIENT_READY")) {
                String[] parts = msg.split(",", 3);
                int index = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
                if (parts.length > 2) serverHost = parts[2].trim();
                String list = networks.toString();
                int from = Math.min(list.length(), index * chunkSize), to = Math.min(list.length(), from + chunkSize);
                reply.addProperty("cmd", "SOCKET_SERVER_READY");
                reply.addProperty("data", list.substring(from, to));
                reply.addProperty("isEnd", to >= list.length() ? 1 : 0);
            } else if (msg.startsWith("{")) {
                accessPoint = JsonParser.parseString(msg).getAsJsonObject();
                reply.addProperty("cmd", "START_WIFI_SETTING");
                out.write(reply.toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
                join(accessPoint);
                continue;
            } else {
                continue; // nothing else is spoken on this socket
            }
            out.write(reply.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        phoneLeft = true;
    }

    /** Leaves access-point mode for the given network, if the feeder can join it and reach the server. */
    private void join(JsonObject ap) {
        String ssid = ap.has("mSSID") ? ap.get("mSSID").getAsString() : null;
        String password = ap.has("mPassword") ? ap.get("mPassword").getAsString() : "";
        boolean seen = false;
        for (int i = 0; i < networks.size(); i++)
            seen |= networks.get(i).getAsJsonObject().get("SSID").getAsString().equals(ssid);
        boolean fits = seen && (!passwords.containsKey(ssid) || passwords.get(ssid).equals(password));
        if (!fits || !StandInServer.HOST.equals(serverHost) || !ap.has("mDeviceId")) return;
        String user = ap.get("mDeviceId").getAsString();
        Thread t = new Thread(() -> report(user), "standin-pairing-report-" + device.id);
        t.setDaemon(true);
        t.start();
    }

    private void report(String user) {
        server.setDeviceOnline(device.id, true);
        String jid = (device.id + "@" + StandInServer.DOMAIN).toLowerCase();
        JsonObject status = new JsonObject();
        status.addProperty("STATUS", 0);
        for (int i = 0; i < 120 && !stopped; i++) {
            synchronized (server) {
                Account a = server.account(user);
                if (a == null) return;
                Account.RosterItem it = a.roster.get(jid);
                if (it != null && it.to) return; // the account took the feeder
                if (server.isOnline(user)) {
                    server.deliverFromDevice(device, user, device.envelope(66, status, Account.nodeOf(user), 0));
                }
            }
            try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
        }
    }
}
