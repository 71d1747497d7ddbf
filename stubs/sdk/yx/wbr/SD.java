/*
 * Stand-in for WebRTC's SessionDescription (org.webrtc.SessionDescription, renamed yx.wbr.SD in
 * the vendor's build), which no registry serves: an SDP offer or answer.
 */
package yx.wbr;

import java.util.Locale;

public class SD {

    public enum Type {
        OFFER, ANSWER;

        public String canonicalForm() {
            return name().toLowerCase(Locale.US);
        }
    }

    public final Type type;
    public final String description;

    public SD(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
