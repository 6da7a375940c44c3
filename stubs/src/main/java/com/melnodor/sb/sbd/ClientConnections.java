// Part of the host stand-in: the TCP port on 127.0.0.1 where clients of other processes (the
// client stand-ins in com.melnodor.sb.client and .monitor) reach the server. Each connection
// sends Object[] {id, command, args...} requests (Java serialization) and gets
// {"reply", id, result} or {"error", id, message}; subscribed streams are pushed as
// {"tuples", stream, Tuple[]} (only the tuples for which the subscription's filter predicate, if
// any, is true) and, for monitor clients, {"snapshot", Snapshot} every second.
package com.melnodor.sb.sbd;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

class ClientConnections {
    private final StreamBaseServer server;
    private final ServerSocket listener;
    private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
    private final List<String> old = new CopyOnWriteArrayList<String>();
    private final AtomicLong ids = new AtomicLong();
    private final ThreadLocal<Connection> serving = new ThreadLocal<Connection>();
    private volatile boolean closed;

    /** One client's connection. */
    class Connection {
        final String id = String.format("%04x", ids.incrementAndGet());
        final Socket socket;
        final ObjectOutputStream out;
        final Map<String, String> subscriptions = new ConcurrentHashMap<String, String>();
        volatile boolean monitor;
        volatile boolean killed;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            out.flush();
        }

        void send(Object... message) {
            try {
                synchronized (out) {
                    out.writeObject(message);
                    out.reset();
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }

        /** Answers the client's requests; a connection killed by its own request is closed after the reply. */
        void serve() {
            serving.set(this);
            try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()))) {
                while (!killed) {
                    Object[] request = (Object[]) in.readObject();
                    Object[] args = new Object[request.length - 2];
                    System.arraycopy(request, 2, args, 0, args.length);
                    try {
                        send("reply", request[0], dispatch(this, (String) request[1], args));
                    } catch (Exception e) {
                        send("error", request[0], e.getMessage() == null ? e.toString() : e.getMessage());
                    }
                }
            } catch (IOException | ClassNotFoundException | RuntimeException e) {
                // the client left or its connection was closed
            }
            close();
        }

        void close() {
            if (connections.remove(this)) {
                old.add(describe());
            }
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        String describe() {
            return id + " " + socket.getRemoteSocketAddress() + " subscriptions=" + subscriptions.keySet() + (monitor ? " monitor" : "");
        }
    }

    ClientConnections(StreamBaseServer server, int port) throws IOException {
        this.server = server;
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::accept, "client port " + port);
        accept.setDaemon(true);
        accept.start();
        Thread snapshots = new Thread(this::snapshots, "snapshots");
        snapshots.setDaemon(true);
        snapshots.start();
    }

    int getPort() {
        return listener.getLocalPort();
    }

    private void accept() {
        while (!closed) {
            try {
                Connection c = new Connection(listener.accept());
                connections.add(c);
                Thread t = new Thread(c::serve, "client " + c.id);
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // the listener was closed, or a client left at once
            }
        }
    }

    private void snapshots() {
        while (!closed) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            for (Connection c : connections) {
                if (c.monitor) {
                    c.send("snapshot", server.snapshot());
                }
            }
        }
    }

    private Object dispatch(Connection c, String command, Object[] args) throws Exception {
        switch (command) {
            case "ping":
                return "pong";
            case "monitor":
                c.monitor = true;
                return null;
            case "getStreamProperties":
                return server.getStreamProperties((String) args[0]);
            case "subscribe":
                server.getStreamProperties((String) args[0]);
                String predicate = args[1] == null ? "" : ((String) args[1]).trim();
                if (!predicate.isEmpty()) {
                    StreamBaseServer.evaluate(predicate, null); // refuses a predicate that does not parse
                }
                c.subscriptions.put((String) args[0], predicate);
                return null;
            case "unsubscribe":
                c.subscriptions.remove((String) args[0]);
                return null;
            default:
                for (Method m : ServerAdmin.class.getMethods()) {
                    if (m.getName().equals(command) && m.getParameterCount() == args.length && m.getDeclaringClass() == ServerAdmin.class) {
                        try {
                            return m.invoke(server.admin(), args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                        }
                    }
                }
                throw new IllegalArgumentException("unknown command " + command);
        }
    }

    /** Closes the connection with the id, or every connection when id is null; what was closed. */
    List<String> kill(String id) {
        List<String> killed = new ArrayList<String>();
        for (Connection c : connections) {
            if (id == null || c.id.equalsIgnoreCase(id)) {
                killed.add("killed " + c.describe());
                c.killed = true;
                if (c != serving.get()) {
                    c.close();
                }
            }
        }
        return killed;
    }

    void clearOld() {
        old.clear();
    }

    /** Sends the tuple to every connection subscribed to the stream whose predicate, if any, is true for it. */
    void publish(String stream, Tuple tuple) {
        for (Connection c : connections) {
            String predicate = c.subscriptions.get(stream);
            try {
                if (predicate != null && (predicate.isEmpty() || Boolean.TRUE.equals(StreamBaseServer.evaluate(predicate, tuple)))) {
                    c.send("tuples", stream, new Tuple[] { tuple });
                }
            } catch (TupleException e) {
                // a predicate that cannot be evaluated on the tuple does not hold
            }
        }
    }

    int subscribers(String stream) {
        int n = 0;
        for (Connection c : connections) {
            n += c.subscriptions.containsKey(stream) ? 1 : 0;
        }
        return n;
    }

    /** The open connections (current) and the closed ones (older). */
    List<String> list(boolean current, boolean older) {
        List<String> result = new ArrayList<String>();
        if (current) {
            for (Connection c : connections) {
                result.add(c.describe());
            }
        }
        if (older) {
            result.addAll(old);
        }
        return result;
    }

    void close() {
        closed = true;
        try {
            listener.close();
        } catch (IOException e) {
            // already closed
        }
        for (Connection c : connections) {
            c.close();
        }
    }
}
