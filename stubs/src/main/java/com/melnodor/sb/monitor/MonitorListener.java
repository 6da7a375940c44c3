// Stand-in for the monitor client's listener of snapshots.
package com.melnodor.sb.monitor;

public interface MonitorListener {
    void snapshotReceived(Snapshot snapshot);
}
