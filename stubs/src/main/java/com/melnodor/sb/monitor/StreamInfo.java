// Stand-in for the monitor client's statistics of one stream in a snapshot.
package com.melnodor.sb.monitor;

public class StreamInfo implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final boolean output;
    private final long tuples;
    private final int subscribers;

    public StreamInfo(String name, boolean output, long tuples, int subscribers) {
        this.name = name;
        this.output = output;
        this.tuples = tuples;
        this.subscribers = subscribers;
    }

    public String getName() { return name; }
    public boolean isOutput() { return output; }
    public long getTuples() { return tuples; }
    public int getSubscribers() { return subscribers; }
}
