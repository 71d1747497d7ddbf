// Stand-in for the app's server (see README.md): one user account with its roster and keys.
package standin;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A user account. Fields are public so tests can read and adjust them. */
public final class Account {
    public final String username;        // as the app knows it, e.g. "user@example.com"
    public volatile String password;     // kept for reference; the XMPP login can't check it
    public volatile String nickname;
    public final String userPass;        // the short public user number shown by the app
    /** Third-party bindings by bind type "2".."6" (QQ, Weibo, WeChat, Facebook, Twitter). */
    public final Map<String, String> bindings = new ConcurrentHashMap<>();
    /** For a third-party account bound to a main account: the account-key IQ then answers
     *  masterAccount + token instead of a KEY. Null for main accounts. */
    public volatile String masterAccount, masterToken;
    /** The avatar uploaded with image?method=uploadUserIcon, under its file name. */
    public volatile String iconName;
    public volatile byte[] icon;
    /** The password (the app's encoded token) of the last XMPP login. */
    public volatile String lastToken;
    /** Values last sent to user?method=syncData. */
    public volatile String deviceToken, locale, clientType;
    /** Push messages kept for the account, newest first (MessagesRoutes: id, status, creatTime, fromUser, text). */
    public final List<JsonObject> messages = new CopyOnWriteArrayList<>();
    /** Devices (lowercased ids) the account was invited to share by a "sharingDevice" message: such a
     *  shared device is the account's once accepted (its roster subscribes to the device). */
    public final Set<String> invitations = ConcurrentHashMap.newKeySet();
    /** HTTP signing keys handed out by the account-key IQ, one per login: KEY -> secret. */
    final Map<String, String> keys = new ConcurrentHashMap<>();
    volatile String lastKey;
    final Map<String, RosterItem> roster = new LinkedHashMap<>(); // guarded by the server

    Account(String username, String password, String nickname, String userPass) {
        this.username = username;
        this.password = password;
        this.nickname = nickname;
        this.userPass = userPass;
    }

    /** The node of the account's JID: '@' written as "\40", lowercased as Smack does. */
    public String node() { return nodeOf(username); }

    static String nodeOf(String username) { return username.replace("@", "\\40").toLowerCase(); }

    /** The last KEY handed out, and its secret (for tests that sign their own HTTP calls). */
    public String lastKey() { return lastKey; }
    public String secretOf(String key) { return keys.get(key); }

    /** Subscription state of a roster entry, from this account's point of view. */
    static final class RosterItem {
        final String jid;
        String name;
        final Set<String> groups = new LinkedHashSet<>();
        boolean to, from, ask; // to: we see their presence; from: they see ours; ask: pending subscribe

        RosterItem(String jid) { this.jid = jid; }

        String subscription() { return to && from ? "both" : to ? "to" : from ? "from" : "none"; }

        String toXml() {
            StringBuilder b = new StringBuilder("<item jid='").append(Xml.esc(jid)).append('\'');
            if (name != null) b.append(" name='").append(Xml.esc(name)).append('\'');
            b.append(" subscription='").append(subscription()).append('\'');
            if (ask) b.append(" ask='subscribe'");
            if (groups.isEmpty()) return b.append("/>").toString();
            b.append('>');
            for (String g : groups) b.append("<group>").append(Xml.esc(g)).append("</group>");
            return b.append("</item>").toString();
        }
    }
}
