// Stand-in for the server API's internal settings, read from system properties.
package com.melnodor.sb.util.internal;

public class InternalProperties {

    public static class StreamBase {
        public static final boolean LOW_LATENCY_MODE = Boolean.getBoolean("streambase.low-latency-mode");
    }
}
