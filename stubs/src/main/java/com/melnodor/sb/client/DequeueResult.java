// Stand-in for the client library's dequeue result: the tuples of one stream that arrived
// together, or (status CLOSED) the end of the connection.
package com.melnodor.sb.client;

import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;

import java.util.Arrays;
import java.util.Iterator;

public class DequeueResult implements Iterable<Tuple> {
    public static final int GOOD = 0;
    public static final int CLOSED = 2;

    private final int status;
    private final StreamProperties streamProperties;
    private final Tuple[] tuples;

    public DequeueResult(int status, StreamProperties streamProperties, Tuple[] tuples) {
        this.status = status;
        this.streamProperties = streamProperties;
        this.tuples = tuples;
    }

    /** GOOD, or CLOSED when the connection has ended. */
    public int checkStatus() {
        return status;
    }

    public StreamProperties getStreamProperties() {
        return streamProperties;
    }

    public String getStreamName() {
        return streamProperties == null ? null : streamProperties.getName();
    }

    @Override
    public Iterator<Tuple> iterator() {
        return Arrays.asList(tuples).iterator();
    }
}
