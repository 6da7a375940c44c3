// Stand-in for the monitor client's statistics of one server thread in a snapshot.
package com.melnodor.sb.monitor;

public class ThreadInfo implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final String state;
    private final long cpuTimeNanos;
    private final long userTimeNanos;

    public ThreadInfo(String name, String state, long cpuTimeNanos, long userTimeNanos) {
        this.name = name;
        this.state = state;
        this.cpuTimeNanos = cpuTimeNanos;
        this.userTimeNanos = userTimeNanos;
    }

    public String getName() { return name; }
    public String getState() { return state; }
    public long getCpuTimeNanos() { return cpuTimeNanos; }
    public long getUserTimeNanos() { return userTimeNanos; }
}
