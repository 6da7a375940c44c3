// Stand-in for the client library's client: a TCP connection (ServerConnection) to the host
// stand-in of another process. It subscribes to the server's streams and hands the tuples that
// the server pushes to its DequeueResultsQueue (or buffers them), and asks the server for stream
// properties and runs the admin queries a client may make.
package com.melnodor.sb.client;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class StreamBaseClient {

    /** Settings of the client's connection. */
    public class Settings {

        public void setTcpNoDelay(boolean tcpNoDelay) {
            connection.setTcpNoDelay(tcpNoDelay);
        }
    }

    protected final ServerConnection connection;
    private final Settings settings = new Settings();
    private final Map<String, StreamProperties> subscribed = new ConcurrentHashMap<String, StreamProperties>();
    private final LinkedBlockingQueue<DequeueResult> buffer = new LinkedBlockingQueue<DequeueResult>();
    private volatile DequeueResultsQueue dequeueQueue;
    private volatile boolean heartbeating;

    public StreamBaseClient(StreamBaseURI uri) throws StreamBaseException {
        connection = new ServerConnection(uri, this::pushed);
    }

    private void pushed(Object[] message) {
        DequeueResult result = message == null ? new DequeueResult(DequeueResult.CLOSED, null, new Tuple[0])
                : "tuples".equals(message[0]) ? new DequeueResult(DequeueResult.GOOD, subscribed.get(message[1]), (Tuple[]) message[2]) : null;
        if (result == null || (result.checkStatus() == DequeueResult.GOOD && result.getStreamProperties() == null)) {
            return;
        }
        DequeueResultsQueue q = dequeueQueue;
        try {
            if (q == null || !q.push(result)) {
                buffer.add(result);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public StreamBaseClient(String uri) throws StreamBaseException {
        this(new StreamBaseURI(uri));
    }

    public Settings getSettings() {
        return settings;
    }

    /** Pings the server every second; a server that stops answering ends the connection. */
    public void enableHeartbeating() {
        if (heartbeating) {
            return;
        }
        heartbeating = true;
        Thread t = new Thread(() -> {
            while (!connection.isClosed()) {
                try {
                    Thread.sleep(1000);
                    connection.request("ping");
                } catch (StreamBaseException e) {
                    connection.close();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "heartbeat " + connection.getURI());
        t.setDaemon(true);
        t.start();
    }

    /** The properties of a stream of the server; an unknown stream is an error. */
    public StreamProperties getStreamProperties(String streamName, CaptureTransformStrategy strategy) throws StreamBaseException {
        return (StreamProperties) connection.request("getStreamProperties", streamName);
    }

    public void subscribe(StreamProperties props) throws StreamBaseException {
        subscribe(props, null, null);
    }

    /** Subscribes to the stream; the server sends only the tuples for which the predicate, if any, is true. */
    public void subscribe(StreamProperties props, String logicalStream, String predicate) throws StreamBaseException {
        // This stub ignores logicalStream and keys the subscription only by the part of the name
        // after the last dot, so a second subscribe to the same stream replaces the first entry.
        String name = props.getName().substring(props.getName().lastIndexOf('.') + 1);
        subscribed.put(name, props);
        connection.request("subscribe", name, predicate);
    }

    public void setDequeueQueue(DequeueResultsQueue queue) {
        dequeueQueue = queue;
    }

    /** Results received and not yet taken by a queue. */
    public int getDequeueBufferSize() {
        return buffer.size();
    }

    public boolean isConnected() {
        return !connection.isClosed();
    }

    public void close() throws StreamBaseException {
        connection.close();
    }

    /** Whether the server holds a licence for the feature. */
    public boolean checkLicense(String feature) throws StreamBaseException {
        return "Enabled".equals(connection.request("checkLicense", feature));
    }

    public String describe(String name) throws StreamBaseException {
        return (String) connection.request("describe", name);
    }

    public Object getDynamicVariable(String path) throws StreamBaseException {
        return connection.request("getDynamicVariable", path);
    }

    public void setDynamicVariable(String path, String value) throws StreamBaseException {
        connection.request("setDynamicVariable", path, value);
    }

    public String[] operatorStatus(String container) throws StreamBaseException {
        return (String[]) connection.request("operatorStatus", container);
    }

    /** The server's status lines. */
    public String[] status(boolean verbose) throws StreamBaseException {
        // This stub ignores verbose and always returns one line, though the library's method takes
        // the flag.
        return new String[] { (String) connection.request("status") };
    }
}
