// Stand-in for the monitor client: connects to the server of a URI (the host stand-in of another
// process), asks it for a snapshot every second, and hands each to the listeners while run() runs.
package com.melnodor.sb.monitor;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.ServerConnection;
import com.melnodor.sb.client.StreamBaseURI;

import java.io.Closeable;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class StreamBaseMonitor implements Closeable {
    private static final Object END = new Object();

    private final ServerConnection connection;
    private final BlockingQueue<Object> snapshots = new LinkedBlockingQueue<Object>();
    private final List<MonitorListener> listeners = new CopyOnWriteArrayList<MonitorListener>();

    public StreamBaseMonitor(String uri) throws StreamBaseException {
        connection = new ServerConnection(new StreamBaseURI(uri),
                message -> snapshots.add(message == null ? END : message.length > 1 && message[1] instanceof Snapshot ? message[1] : END));
        connection.request("monitor");
    }

    /** Whether per-operator detail is asked for; the host stand-in reports the same operator statistics either way. */
    public void enableOperatorDetail(boolean enable) {
    }

    public void addMonitorListener(MonitorListener listener) {
        listeners.add(listener);
    }

    /** Delivers snapshots to the listeners until the connection ends or terminate is called. */
    public void run() throws InterruptedException {
        for (Object s = snapshots.take(); s != END; s = snapshots.take()) {
            for (MonitorListener l : listeners) {
                l.snapshotReceived((Snapshot) s);
            }
        }
    }

    public boolean isClosed() {
        return connection.isClosed();
    }

    /** Ends run() and the connection. */
    public void terminate() {
        connection.close();
        snapshots.add(END);
    }

    @Override
    public void close() {
        terminate();
    }
}
