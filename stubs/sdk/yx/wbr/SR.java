/*
 * Stand-in for WebRTC's StatsReport (org.webrtc.StatsReport, renamed yx.wbr.SR in the vendor's
 * build), which no registry serves: one named set of connection statistics.
 */
package yx.wbr;

public class SR {

    public static class Value {
        public final String name;
        public final String value;

        public Value(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public final String id;
    public final String type;
    public final double timestamp;
    public final Value[] values;

    public SR(String id, String type, double timestamp, Value[] values) {
        this.id = id;
        this.type = type;
        this.timestamp = timestamp;
        this.values = values;
    }
}
