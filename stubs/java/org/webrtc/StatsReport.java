/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

public class StatsReport {
    public static class Value {
        public final String name;
        public final String value;
        public Value(String name, String value) { this.name = name; this.value = value; }
        @Override public String toString() { return "[" + name + ": " + value + "]"; }
    }
    public final String id;
    public final String type;
    public final double timestamp;
    public final Value[] values;
    public StatsReport(String id, String type, double timestamp, Value[] values) { this.id = id; this.type = type; this.timestamp = timestamp; this.values = values; }
    @Override public String toString() {
        StringBuilder sb = new StringBuilder("id: ").append(id).append(", type: ").append(type).append(", timestamp: ").append(timestamp).append(", values: ");
        for (Value v : values) sb.append(v).append(", ");
        return sb.toString();
    }
}
