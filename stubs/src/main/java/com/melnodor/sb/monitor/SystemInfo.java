// Stand-in for the monitor client's statistics of the server process in a snapshot.
package com.melnodor.sb.monitor;

public class SystemInfo implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final long freeMemory;
    private final long totalMemory;
    private final long maxMemory;
    private final int processors;
    private final int threads;
    private final long uptimeMS;

    public SystemInfo(long freeMemory, long totalMemory, long maxMemory, int processors, int threads, long uptimeMS) {
        this.freeMemory = freeMemory;
        this.totalMemory = totalMemory;
        this.maxMemory = maxMemory;
        this.processors = processors;
        this.threads = threads;
        this.uptimeMS = uptimeMS;
    }

    public long getFreeMemory() { return freeMemory; }
    public long getTotalMemory() { return totalMemory; }
    public long getMaxMemory() { return maxMemory; }
    public int getProcessors() { return processors; }
    public int getThreads() { return threads; }
    public long getUptimeMS() { return uptimeMS; }
}
