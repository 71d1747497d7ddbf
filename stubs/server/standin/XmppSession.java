// Stand-in for the app's server (see README.md): one client connection of the XMPP side.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

/**
 * Serves one client socket on its own thread: stream open/features, SASL PLAIN, stream restart,
 * bind, session, roster, presence, message routing, ping and the account-key IQ. Every stanza is
 * handled while holding the server's lock, so the shared state needs no other locking.
 */
final class XmppSession implements Runnable {
    static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    static final String ACCOUNT_NS = "yixin:iq:account";

    private final StandInServer server;
    private final Socket socket;
    private final Writer out;
    Account account;          // set by a successful SASL login
    String resource;          // set by resource binding
    boolean available;        // initial presence sent
    private boolean awaitingPlain;
    private volatile boolean closed;
    private int pushId;

    XmppSession(StandInServer server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    }

    String fullJid() { return account.node() + "@" + StandInServer.DOMAIN + "/" + resource; }
    boolean bound() { return account != null && resource != null && !closed; }

    @Override public void run() {
        try {
            Xml.StreamReader in = new Xml.StreamReader(new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)));
            for (Xml.El e; (e = in.next()) != null; ) {
                synchronized (server) {
                    try {
                        stanza(e);
                    } catch (RuntimeException bad) { // e.g. a chat body that isn't JSON: drop the stanza only
                        System.err.println("standin: dropped <" + e.name + ">: " + bad);
                    }
                }
            }
            send("</stream:stream>");
        } catch (IOException | RuntimeException ignored) {
            // the client went away, or sent something this stand-in can't parse
        } finally {
            close();
        }
    }

    private void stanza(Xml.El e) {
        if (e.streamHeader) { openStream(); return; }
        switch (Xml.local(e.name)) {
            case "auth": auth(e.text().trim()); break;
            case "response": if (awaitingPlain) { awaitingPlain = false; plain(e.text().trim()); } break;
            case "iq": if (account != null) iq(e); break;
            case "presence": if (bound()) presence(e); break;
            case "message": if (bound()) message(e); break;
            default: break;
        }
    }

    private void openStream() {
        send("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns='jabber:client'"
                + " xmlns:stream='http://etherx.jabber.org/streams' id='" + UUID.randomUUID().toString().substring(0, 8)
                + "' from='" + StandInServer.DOMAIN + "' version='1.0'>");
        if (account == null) {
            send("<stream:features><mechanisms xmlns='" + SASL + "'><mechanism>PLAIN</mechanism></mechanisms></stream:features>");
        } else {
            send("<stream:features><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>"
                    + "<session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></stream:features>");
        }
    }

    // ---- SASL PLAIN: any non-empty password of a known account (the real server checks an RSA token)

    private void auth(String payload) {
        if (payload.isEmpty() || payload.equals("=")) {
            awaitingPlain = true;
            send("<challenge xmlns='" + SASL + "'/>");
        } else {
            plain(payload);
        }
    }

    private void plain(String b64) {
        String[] parts;
        try {
            parts = new String(Base64.getMimeDecoder().decode(b64), StandardCharsets.UTF_8).split("\0", -1);
        } catch (IllegalArgumentException bad) {
            parts = new String[0];
        }
        Account a = parts.length == 3 ? server.accountByNode(parts[1]) : null;
        if (a == null || parts[2].isEmpty()) {
            // No condition child on purpose: Smack 3.2.1 then throws "SASL authentication failed using
            // mechanism PLAIN", the text OpenFireManager.doLogin looks for to report onAuthFailure. With
            // <not-authorized/> it would throw "SASL authentication PLAIN failed: not-authorized" and
            // the app would retry the login as if the network had failed.
            send("<failure xmlns='" + SASL + "'/>");
            return;
        }
        account = a;
        a.lastToken = parts[2];
        server.issueKey(a);
        send("<success xmlns='" + SASL + "'/>");
    }

    // ---- IQ

    private void iq(Xml.El e) {
        String type = e.attr("type"), id = e.attr("id");
        if (!"get".equals(type) && !"set".equals(type)) return; // results and errors from the client
        Xml.El q = e.first();
        String ns = q == null ? "" : String.valueOf(q.ns());
        String to = e.attr("to");
        boolean toServer = to == null || to.equalsIgnoreCase(StandInServer.DOMAIN)
                || StandInServer.bare(to).equalsIgnoreCase(account.node() + "@" + StandInServer.DOMAIN);
        if (!toServer) { error(e, "service-unavailable"); return; }
        switch (ns) {
            case "urn:ietf:params:xml:ns:xmpp-bind": bind(id, q); break;
            case "urn:ietf:params:xml:ns:xmpp-session": result(id, null); break;
            case "jabber:iq:roster": if ("get".equals(type)) rosterGet(id); else rosterSet(id, q); break;
            case ACCOUNT_NS: if ("get".equals(type)) accountInfo(id); else error(e, "bad-request"); break;
            case "urn:xmpp:ping":
                server.pings.incrementAndGet();
                if (server.answerPings) result(id, null);
                break;
            default: error(e, "service-unavailable");
        }
    }

    private void bind(String id, Xml.El q) {
        String res = q.childText("resource");
        resource = res == null || res.isEmpty() ? "r" + UUID.randomUUID().toString().substring(0, 6) : res;
        for (XmppSession other : server.sessionsOf(account))   // same full JID logged in elsewhere
            if (other != this && resource.equals(other.resource)) other.streamError("conflict");
        result(id, "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>" + Xml.esc(fullJid()) + "</jid></bind>");
    }

    private void accountInfo(String id) {
        StringBuilder b = new StringBuilder("<query xmlns='" + ACCOUNT_NS + "'>");
        if (account.masterAccount != null) {
            element(b, "masterAccount", account.masterAccount);
            element(b, "token", account.masterToken);
        } else {
            element(b, "KEY", account.lastKey);
            element(b, "secret", account.keys.get(account.lastKey));
        }
        result(id, b.append("</query>").toString());
    }

    private static void element(StringBuilder b, String name, String value) {
        if (value != null) b.append('<').append(name).append('>').append(Xml.esc(value)).append("</").append(name).append('>');
    }

    private void rosterGet(String id) {
        StringBuilder b = new StringBuilder("<query xmlns='jabber:iq:roster'>");
        for (Account.RosterItem it : account.roster.values()) b.append(it.toXml());
        result(id, b.append("</query>").toString());
    }

    private void rosterSet(String id, Xml.El q) {
        Xml.El item = q.child("item");
        String jid = item == null ? null : item.attr("jid");
        if (jid == null) { result(id, null); return; }
        String key = StandInServer.bare(jid).toLowerCase();
        if ("remove".equals(item.attr("subscription"))) {
            Account.RosterItem gone = account.roster.remove(key);
            result(id, null);
            if (gone != null) server.pushRoster(account, "<item jid='" + Xml.esc(gone.jid) + "' subscription='remove'/>");
            return;
        }
        Account.RosterItem it = account.roster.computeIfAbsent(key, k -> new Account.RosterItem(StandInServer.bare(jid)));
        it.name = item.attr("name");
        it.groups.clear();
        for (Xml.El g : item.kids) if (Xml.local(g.name).equals("group")) it.groups.add(g.text());
        result(id, null);
        server.pushRoster(account, it.toXml());
    }

    // ---- presence: initial presence and subscriptions with devices

    private void presence(Xml.El e) {
        String type = e.attr("type"), to = e.attr("to");
        if (to == null) {
            if (type == null || "available".equals(type)) {
                boolean first = !available;
                available = true;
                if (first) server.sendContactPresences(this);
            } else if ("unavailable".equals(type)) {
                available = false;
            }
            return;
        }
        DeviceStandIn d = server.device(StandInServer.node(to));
        if (d == null || type == null) return; // only devices are contacts in this stand-in
        String key = (d.id + "@" + StandInServer.DOMAIN).toLowerCase();
        Account.RosterItem it = account.roster.computeIfAbsent(key, k -> new Account.RosterItem(StandInServer.bare(to)));
        switch (type) {
            case "subscribe":
                // the server binds a device that has no admin to the account it accepts, as setManage does
                boolean ok = d.shares.containsKey(account.username.toLowerCase()) || d.manage(account.username);
                it.to |= ok;
                it.ask = false;
                server.pushRoster(account, it.toXml());
                server.sendToAccount(account, "<presence type='" + (ok ? "subscribed" : "unsubscribed")
                        + "' from='" + Xml.esc(it.jid) + "'/>");
                if (ok && d.online) server.sendDevicePresence(d, account);
                break;
            case "subscribed": it.from = true; server.pushRoster(account, it.toXml()); break;
            case "unsubscribe": it.to = false; server.pushRoster(account, it.toXml()); break;
            case "unsubscribed": it.from = false; server.pushRoster(account, it.toXml()); break;
            default: break; // directed presence or probe: nothing to do
        }
    }

    // ---- messages: chats to devices go to the device stand-in, chats to users to their sessions

    private void message(Xml.El e) {
        String to = e.attr("to"), body = e.childText("body");
        if (to == null || body == null) return;
        DeviceStandIn d = server.device(StandInServer.node(to));
        if (d != null) {
            if (!d.online) { d.undelivered++; return; }
            for (String reply : d.handle(account.username, body)) server.sendChatFromDevice(d, this, reply);
            return;
        }
        Account a = server.accountByNode(StandInServer.node(to));
        if (a != null) {
            for (XmppSession s : server.sessionsOf(a))
                if (s.available) s.send("<message type='chat' from='" + Xml.esc(fullJid()) + "' to='" + Xml.esc(s.fullJid())
                        + "'><body>" + Xml.esc(body) + "</body></message>");
        }
    }

    // ---- output

    private void result(String id, String child) {
        send("<iq type='result' id='" + Xml.esc(id) + "'" + (resource != null ? " to='" + Xml.esc(fullJid()) + "'" : "")
                + (child == null ? "/>" : ">" + child + "</iq>"));
    }

    private void error(Xml.El iq, String condition) {
        send("<iq type='error' id='" + Xml.esc(iq.attr("id")) + "'><error type='cancel'><" + condition
                + " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
    }

    void pushRoster(String itemXml) {
        send("<iq type='set' id='push" + (++pushId) + "' to='" + Xml.esc(fullJid()) + "'><query xmlns='jabber:iq:roster'>"
                + itemXml + "</query></iq>");
    }

    synchronized void send(String xml) {
        if (closed) return;
        try {
            out.write(xml);
            out.flush();
        } catch (IOException e) {
            closeQuietly();
        }
    }

    /** Sends a stream error (e.g. "conflict": logged in elsewhere) and closes the stream. */
    void streamError(String condition) {
        send("<stream:error><" + condition + " xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
        close();
    }

    /** Closes the socket with a reset, as a dropped link would. */
    void abort() {
        try { socket.setSoLinger(true, 0); } catch (IOException ignored) { }
        close();
    }

    void close() {
        closeQuietly();
        server.removeSession(this);
    }

    private void closeQuietly() {
        closed = true;
        try { socket.close(); } catch (IOException ignored) { }
    }
}
