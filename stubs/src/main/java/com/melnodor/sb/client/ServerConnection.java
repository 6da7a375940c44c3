// Stand-in for the client library's connection to a server: a TCP connection to the host
// stand-in (com.melnodor.sb.sbd.StreamBaseServer) of another process. Requests are
// Object[] {id, command, args...} written with Java serialization; the server answers
// {"reply", id, result} or {"error", id, message}, and pushes {"tuples", stream, Tuple[]} and
// {"snapshot", Snapshot} messages, which go to the push handler.
package com.melnodor.sb.client;

import com.melnodor.sb.StreamBaseException;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class ServerConnection implements Closeable {
    private static final long TIMEOUT_MS = 10000;

    private final StreamBaseURI uri;
    private final Socket socket;
    private final ObjectOutputStream out;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, BlockingQueue<Object[]>> waiting = new ConcurrentHashMap<Integer, BlockingQueue<Object[]>>();
    private final Consumer<Object[]> pushHandler;
    private volatile boolean closed;

    /** Connects to the server of the URI; pushed messages (and null when the server ends the connection) go to pushHandler. */
    public ServerConnection(StreamBaseURI uri, Consumer<Object[]> pushHandler) throws StreamBaseException {
        this.uri = uri;
        this.pushHandler = pushHandler;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), (int) TIMEOUT_MS);
            out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            out.flush();
        } catch (IOException e) {
            throw new StreamBaseException("cannot connect to " + uri + ": " + e.getMessage(), e);
        }
        Thread reader = new Thread(this::read, "client " + uri);
        reader.setDaemon(true);
        reader.start();
    }

    private void read() {
        try (ObjectInputStream in = new ObjectInputStream(socket.getInputStream())) {
            while (true) {
                Object[] message = (Object[]) in.readObject();
                BlockingQueue<Object[]> q = "reply".equals(message[0]) || "error".equals(message[0]) ? waiting.remove(message[1]) : null;
                if (q != null) {
                    q.add(message);
                } else if (pushHandler != null) {
                    pushHandler.accept(message);
                }
            }
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            boolean local = closed;
            closed = true;
            for (BlockingQueue<Object[]> q : waiting.values()) {
                q.add(new Object[] { "error", -1, "connection to " + uri + " closed" });
            }
            if (pushHandler != null && !local) {
                pushHandler.accept(null);
            }
        }
    }

    /** Sends a command and waits for its result; the server's error is thrown as a StreamBaseException. */
    public Object request(String command, Object... args) throws StreamBaseException {
        int id = ids.incrementAndGet();
        BlockingQueue<Object[]> answer = new ArrayBlockingQueue<Object[]>(1);
        waiting.put(id, answer);
        Object[] message = new Object[args.length + 2];
        message[0] = id;
        message[1] = command;
        System.arraycopy(args, 0, message, 2, args.length);
        try {
            synchronized (out) {
                out.writeObject(message);
                out.reset();
                out.flush();
            }
            Object[] reply = answer.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (reply == null) {
                throw new StreamBaseException(command + ": no answer from " + uri);
            }
            if ("error".equals(reply[0])) {
                throw new StreamBaseException(String.valueOf(reply[2]));
            }
            return reply[2];
        } catch (IOException e) {
            closed = true;
            throw new StreamBaseException(command + ": connection to " + uri + " failed: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new StreamBaseException(command + " interrupted", e);
        } finally {
            waiting.remove(id);
        }
    }

    public void setTcpNoDelay(boolean on) {
        try {
            socket.setTcpNoDelay(on);
        } catch (IOException e) {
            closed = true;
        }
    }

    public StreamBaseURI getURI() {
        return uri;
    }

    public boolean isClosed() {
        return closed || socket.isClosed();
    }

    @Override
    public void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
