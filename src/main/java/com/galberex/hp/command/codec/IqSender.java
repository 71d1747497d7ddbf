package com.galberex.hp.command.codec;

import com.galberex.hp.command.XmppConnectionManager;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.util.Logger;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * The two custom IQs the app sends on the current XMPP connection, each from its own thread:
 * the account-key request ({@code <query xmlns='yixin:iq:account'/>}, answered with KEY, secret,
 * masterAccount and token) and the keep-alive ping (XEP-0199 {@code <ping xmlns='urn:xmpp:ping'/>}).
 */
public class IqSender {

    private static final String TAG = "IqSender";
    static final String ACCOUNT_NS = "yixin:iq:account";
    /** Same window as TimeoutCallback's own timer: a ping unanswered by then is a miss. */
    private static final long PING_WAIT_MS = 4000L;

    static {
        ProviderManager.getInstance().addIQProvider("query", ACCOUNT_NS, new AccountProvider());
    }

    /**
     * Asks the server for the HTTP signing credentials. The callback's onDetail gets
     * (KEY, secret, masterAccount, token) from the reply, or four nulls when there is no
     * connection, no reply or an error reply (OpenFireManager then retries the login).
     */
    public void requestAccountInfo(final TimeoutCallback callback) {
        start(new Runnable() {
            @Override
            public void run() {
                AccountIQ request = new AccountIQ();
                request.setType(IQ.Type.GET);
                Packet reply = exchange(request, SmackConfiguration.getPacketReplyTimeout());
                if (reply instanceof AccountIQ && ((IQ) reply).getType() == IQ.Type.RESULT) {
                    AccountIQ info = (AccountIQ) reply;
                    callback.onDetail(info.key, info.secret, info.masterAccount, info.token);
                } else {
                    callback.onDetail(null, null, null, null);
                }
            }
        });
    }

    /**
     * Pings the server. Any reply proves the link: the callback's timer is cancelled and
     * onFail("0") reports success. With no connection, onFail("no connection") reports a miss at
     * once. An unanswered ping is reported by the callback's own 4 s timer (onFail("")).
     * AppConfig.heartbeatPending is cleared in every case so the next heartbeat can go out.
     */
    public void sendHeartbeat(final TimeoutCallback callback) {
        start(new Runnable() {
            @Override
            public void run() {
                XMPPConnection connection = XmppConnectionManager.getInstance().currentConnection();
                Ping ping = new Ping();
                if (connection != null) {
                    ping.setTo(connection.getServiceName());
                }
                Packet reply = exchange(ping, PING_WAIT_MS);
                AppConfig.getInstance().heartbeatPending = false;
                if (reply != null) {
                    callback.cancel();
                    callback.onFail("0");
                } else if (connection == null || !connection.isAuthenticated()) {
                    callback.cancel();
                    callback.onFail("no connection");
                }
            }
        });
    }

    private static void start(Runnable task) {
        Thread t = new Thread(task, TAG);
        t.setDaemon(true);
        t.start();
    }

    /** Sends the IQ and waits for the packet with its id; null without a usable connection or reply. */
    private static Packet exchange(IQ request, long timeoutMs) {
        XMPPConnection connection = XmppConnectionManager.getInstance().currentConnection();
        if (connection == null || !connection.isAuthenticated()) {
            return null;
        }
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(request.getPacketID()));
        try {
            connection.sendPacket(request);
            return collector.nextResult(timeoutMs);
        } catch (Exception e) {
            Logger.printThrowable(TAG, e);
            return null;
        } finally {
            collector.cancel();
        }
    }

    /** {@code <query xmlns='yixin:iq:account'>} with optional KEY, secret, masterAccount, token. */
    static class AccountIQ extends IQ {
        String key, secret, masterAccount, token;

        @Override
        public String getChildElementXML() {
            StringBuilder sb = new StringBuilder("<query xmlns=\"" + ACCOUNT_NS + "\">");
            append(sb, "KEY", key);
            append(sb, "secret", secret);
            append(sb, "masterAccount", masterAccount);
            append(sb, "token", token);
            return sb.append("</query>").toString();
        }

        private static void append(StringBuilder sb, String name, String value) {
            if (value != null) {
                sb.append('<').append(name).append('>').append(StringUtils.escapeForXML(value))
                        .append("</").append(name).append('>');
            }
        }
    }

    /** Reads the account-key reply; unknown child elements are skipped. */
    static class AccountProvider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            AccountIQ iq = new AccountIQ();
            int depth = parser.getDepth();
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                    return iq;
                }
                if (event == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
                    String name = parser.getName();
                    String text = parser.nextText();
                    if ("KEY".equals(name)) {
                        iq.key = text;
                    } else if ("secret".equals(name)) {
                        iq.secret = text;
                    } else if ("masterAccount".equals(name)) {
                        iq.masterAccount = text;
                    } else if ("token".equals(name)) {
                        iq.token = text;
                    }
                }
            }
        }
    }

    /** XEP-0199 ping. */
    static class Ping extends IQ {
        Ping() {
            setType(IQ.Type.GET);
        }

        @Override
        public String getChildElementXML() {
            return "<ping xmlns=\"urn:xmpp:ping\"/>";
        }
    }
}
