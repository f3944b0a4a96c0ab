// Stand-in for the WebRTC engine (org.hmwebrtc): a legacy stats report, a plain value.
package org.hmwebrtc;

public class StatsReport {
    public static class Value {
        public final String name;
        public final String value;

        public Value(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public final String type;
    public final Value[] values;

    public StatsReport(String type, Value[] values) {
        this.type = type;
        this.values = values;
    }
}
