// Stand-in for the monitor client's snapshot: the statistics a server reported at one moment.
package com.melnodor.sb.monitor;

import java.util.Iterator;
import java.util.List;

public class Snapshot implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final long timestamp;
    private final List<OperatorInfo> operators;
    private final List<ModuleInfo> modules;
    private final List<ThreadInfo> threads;
    private final List<StreamInfo> streams;
    private final SystemInfo system;

    public Snapshot(long timestamp, List<OperatorInfo> operators, List<ModuleInfo> modules, List<ThreadInfo> threads,
            List<StreamInfo> streams, SystemInfo system) {
        this.timestamp = timestamp;
        this.operators = operators;
        this.modules = modules;
        this.threads = threads;
        this.streams = streams;
        this.system = system;
    }

    /** Milliseconds since the epoch when the server took the snapshot. */
    public long getTimestamp() { return timestamp; }
    public Iterator<OperatorInfo> operatorInfos() { return operators.iterator(); }
    public Iterator<ModuleInfo> moduleInfos() { return modules.iterator(); }
    public Iterator<ThreadInfo> threadInfos() { return threads.iterator(); }
    public Iterator<StreamInfo> streamInfos() { return streams.iterator(); }
    public SystemInfo getSystemInfo() { return system; }
}
