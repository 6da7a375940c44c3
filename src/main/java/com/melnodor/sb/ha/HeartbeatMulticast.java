/*
 * Exchanges heartbeats with other endpoints over IP multicast and reports their connects,
 * disconnects, reconnects and received heartbeats to observers. start() submits one server task to
 * a cached thread pool. The task joins the group, then loops: it sends a heartbeat, times out
 * silent endpoints, and until the next send is due it polls a queue fed by a receiver task that
 * parses incoming datagrams. The per-endpoint map is written by the server task and can be read by
 * getRemoteEndpointIds on other threads. A volatile done flag, set by shutdown() or by a failed
 * reconnect, stops the loop, and once it is set start() refuses to run again.
 */
package com.melnodor.sb.ha;

import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.ThreadQueue;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class HeartbeatMulticast extends HeartbeatObservable {

    /**
     * Tracking state for one remote endpoint: the last event reported for it and the local time in
     * ms of its last heartbeat, both read and written only on the server task's thread.
     */
    private class ServerEventInfo {
        final ServerInfo serverInfo;
        HAHeartbeatAdapter.Events event;
        long lastAck;
        ServerEventInfo(ServerInfo serverInfo) {
            this.serverInfo = serverInfo;
        }
    }

    /**
     * The server task, which owns the socket, the resolved group and the receive queue; connect,
     * disconnect and every send touch them under lock.
     */
    private class ServerRunnable implements Callable<Object>  {

        private ServerInfo serverInfo;
        private MulticastSocket socket;
        private InetAddress multicastGroup;
        private ThreadQueue<ServerInfo> receivePopulator;

        /**
         * Receiver task: each call blocks until a datagram from another endpoint parses and
         * returns its info, or returns null once the socket is closed.
         */
        private class ReceivePopulator implements Callable<ServerInfo> {
            /**
             * Buffer, packet and message are reused across calls, so only values copied out of
             * receiveMessage may leave call().
             */
            private final ByteBuffer receiveBuffer = ByteBuffer.wrap(new byte[HeartbeatMessage.SIZE]);
            private final DatagramPacket receivePacket = new DatagramPacket(receiveBuffer.array(), HeartbeatMessage.SIZE);
            private final HeartbeatMessage receiveMessage = new HeartbeatMessage();

            public ReceivePopulator() throws HeartbeatMessageException { } 

            public ServerInfo call() throws Exception {
                while (true) {
                    // Reset before every receive, because a receive shrinks the packet length to
                    // the size of the datagram just read; without it, a short datagram would cut
                    // every later one down to that size. Datagrams longer than HeartbeatMessage.SIZE
                    // bytes are truncated.
                    receivePacket.setLength(HeartbeatMessage.SIZE);
                    try {
                        // see if we got any packets from the group
                        socket.receive(receivePacket);
                        // Rewinds the buffer so unpack always reads the datagram from its first
                        // byte.
                        receiveBuffer.position(0);
                    } catch (SocketException e) {
                        // ignore exceptions if shutdown is waiting on other threads
                        // will be check after the catch...
                        if (!isClosed(socket)) {
                            Msg.debug(e);
                            throw e;
                        }
                    }
                    // A SocketException on a closed socket falls through to here, so closing the
                    // socket in disconnect is what ends this task.
                    if (isClosed(socket)) {
                        return null;
                    }
                    try {
                        receiveMessage.unpack(receiveBuffer);
                    } catch (HeartbeatMessageException e) {
                        // we got a garbage HB, skip it and keep going
                        Msg.debug(e);
                        Msg.warn("Ignoring garbage heartbeat message from {0}: {1}",
                                new Object[]{receivePacket.getAddress(), e.getMessage()});
                        continue;
                    }
                    // if we didn't receive our own heartbeat message, then track the info
                    if (!adapter.getEndpointId().equals(receiveMessage.getEndpointId())) {
                        // A fresh ServerInfo per heartbeat keeps queued results independent of the
                        // reused receiveMessage.
                        ServerInfo remoteInfo = new ServerInfo(receiveMessage.getEndpointId(), receivePacket.getAddress(), receivePacket.getPort());
                        remoteInfo.update(receiveMessage);
                        return remoteInfo;
                    }
                }
            }
            
            private boolean isClosed(MulticastSocket socket) {
                return socket == null || socket.isClosed();
            }
        }

        /**
         * Serializes connect, disconnect and sends so none of them sees the socket half set up or
         * half torn down.
         */
        private Object lock = new Object();

        /**
         * Resolves the group on every call, but builds the socket only when none exists; with a
         * socket already open it only re-resolves the group. The receive task starts last, after
         * the socket has joined the group. On IOException, partial state is torn down and the
         * original exception is rethrown.
         */
        private void connect() throws IOException, HeartbeatMessageException {
            synchronized (lock) {
                if (Msg.debug()) {
                    adapter.debug("Attempting to connect to heartbeat multicast at {0}:{1,number,#}", multicastAddress, port);
                }
                multicastGroup = InetAddress.getByName(multicastAddress);
                if (socket == null) {
                    try {
                        socket = new MulticastSocket(port);
                        // The configured interface is used when it can be found; otherwise the
                        // join falls back to the system default interface.
                        NetworkInterface ninterface = getNetworkInterface();
                        if (ninterface != null) {
                            // Specify the network interface for outgoing multicast datagrams sent on this socket:
                            try {
                                socket.joinGroup(new InetSocketAddress(multicastGroup, port), ninterface);
                                socket.setNetworkInterface(ninterface);
                            } catch (SocketException se) {
                                // Outside the group no heartbeat arrives, so the connect fails.
                                Msg.warn("Unable to set network interface: " + se.getMessage());
                                throw se;
                            }
                        } else {
                            socket.joinGroup(multicastGroup);
                        }
                        // Tracks this node's own sent heartbeats; sendHB updates it with each
                        // message it sends.
                        serverInfo = new ServerInfo(adapter.getEndpointId(),
                                          "localhost",
                                          port);

                        receivePopulator = new ThreadQueue<ServerInfo>(executor, new ReceivePopulator());
                        receivePopulator.start();
                    } catch (IOException e) {
                        Msg.debug(e);
                        try {
                            // Failures from this cleanup are swallowed so the caller sees the
                            // IOException that broke the connect.
                            disconnect(false);
                        } catch (Exception ee) {
                            // no dice
                        }
                        throw e;
                    }
                }
            }
        }

        /**
         * Closes the socket first, which makes a blocked receive in the receive task throw and
         * return null, and then closes the queue. With notify true, close failures other than
         * interrupts are rethrown. It does nothing once socket is null, so a second call has no
         * effect.
         */
        private void disconnect(boolean notify) throws Exception {
            synchronized (lock) {
                if (socket != null) {
                    Util.close(socket);
                    socket = null;
                    try {
                        if (receivePopulator != null) {
                            receivePopulator.close();
                        }
                    } catch (InterruptedException e) {
                        Msg.debug(e);
                    } catch (Exception e) {
                        Msg.debug(e);
                        if (notify) {
                            throw e;
                        }
                    } finally {
                        receivePopulator = null;
                    }
                }
            }

        }

        /**
         * Makes up to numReconnectAttempts tries, or unlimited tries when it is -1, and sleeps
         * after each failure. For example, with 3 attempts and a 500 ms sleep, three failed
         * connects cost about 1.5 s before it returns false. With 0 attempts it returns false at
         * once. Each try first times out remote endpoints against the current time, so they are
         * reported disconnected while this node is off the group.
         */
        private boolean reconnect() {
            int i = 0;
            while (!serverDone && (numReconnectAttempts == -1 || i < numReconnectAttempts)) {
                processDisconnects(System.currentTimeMillis());
                try {
                    if (Msg.debug()) {
                        adapter.debug("Atempting to reconnect try {0}", i);
                    }
                    try {
                        disconnect(false);
                    } catch (Exception e) {
                        // we're trying a reconnect, don't worry about it.
                    }
                    connect();
                    if (Msg.debug()) {
                        adapter.debug("Reconnected at try {0}", i);
                    }
                    return true;
                } catch (IOException e) {
                    if (Msg.debug()) {
                        adapter.debug("Reconnect attempt {0} failed: {1}", i, e);
                    }
                } catch (HeartbeatMessageException e) {
                    if (Msg.debug()) {
                        adapter.debug("Reconnect attempt {0} failed: {1}", i, e);
                    }
                }
                try {
                    adapter.debug("Reconnect sleep {0}ms", reconnectSleepTimeMS);
                    Thread.sleep(reconnectSleepTimeMS);
                    i++;
                } catch (InterruptedException e) {
                    if (Msg.debug()) {
                        adapter.debug(e);
                    }
                    // An interrupt ends the retries and is reported as a failed reconnect.
                    break;
                }
            }
            if (Msg.debug()) {
                adapter.debug("Reconnection failed, giving up");
            }
            return false;
        }

        /**
         * Initial connect failures are retried without limit, waiting a heartbeat interval plus a
         * timeout between tries. After each doServer run the socket is closed and the loop
         * connects again until serverDone is set. An exception from disconnect(true) reaches the
         * outer catch and ends the task.
         */
        public Object call() throws Exception {
            try {
                // connect, do server, reconnect as needed
                while (!serverDone && socket == null) {
                    try {
                        connect();
                    } catch (IOException e) {
                        if (Msg.debug()) {
                            Msg.debug(e);
                        }
                        initialConnectWait(e);
                        continue;
                    } catch (HeartbeatMessageException e) {
                        initialConnectWait(e);
                        continue;
                    }
                    try {
                        if (serverDone) {
                            return null;
                        }
                        doServer();
                    } finally {
                        disconnect(true);
                    }
                }
                return null;
            } catch (Throwable t) {
                Msg.error(t);
                adapter.error(t);
                return null;
            }
        }
        
        /**
         * Runs rounds of send, timeout check and receive until serverDone is set. It returns early
         * when the receive task has finished. Any Exception leads to a reconnect, while an Error
         * or other non-Exception Throwable ends the run without one.
         */
        private void doServer() {

            // doServer must run until disconnect or shutdown,
            // it is solely responsible for sending and receiving,
            // there is no other thread looking to send or receive while it's running
            // any thread trying to use the socket does so under the lock synchronizer

            boolean needToReconnect = false;

            try {
                // Clearing the map makes every endpoint heard after a (re)connect count as newly
                // connected.
                serverInfos.clear();
                Random random = new Random();

                while (!serverDone) {

                    HeartbeatMessage sendMessage = new HeartbeatMessage(adapter, HeartbeatMessage.VERSION);
                    ByteBuffer sendBuf = sendMessage.getBuffer();
                    DatagramPacket sendPacket = new DatagramPacket(
                            sendBuf.array(),
                            sendBuf.position(),
                            sendBuf.remaining(),
                            multicastGroup,
                            port);

                    /**
                     * permit multicast sockets to send arbitrary datagrams
                     */
                    boolean sendGarbageMessage = sendGarbage && random.nextInt(10) > 6;

                    if (sendGarbageMessage) {
                        sendGarbage(random, sendPacket);
                        // A garbage round skips the receive wait, so the next round starts at
                        // once.
                        continue;
                    }

                    long lastSent = sendHB(sendMessage, sendPacket);

                    // maybe sendHB was interrupted by a shutdown
                    if (lastSent <= 0) {
                        continue;
                    }

                    processDisconnects(lastSent);

                    // For example, with a 1000 ms interval and a send at time 5000, received
                    // heartbeats are polled until 6000 and then the next one is sent.
                    long nextHBAt = lastSent + heartbeatIntervalMS;
                    // False means the receive task has finished, so the socket is closed and this
                    // run ends without a reconnect.
                    if (!processReceivedHBs(nextHBAt)) {
                        return;
                    }
                }
            } catch (Exception e) {
                Msg.debug(e);
                if (Msg.debug()) {
                    adapter.debug(e);
                }
                adapter.error(e);
                needToReconnect = true;
            } catch (Throwable t) {
                Msg.debug(t);
                needToReconnect = false;
            }
            // A failed reconnect sets serverDone, which stops the retry loop in call() as well.
            if (needToReconnect && !serverDone) {
                // throws away results of a successful reconnect
                boolean reconnectFailed =  reconnect() == false;
                needToReconnect = false;
                serverDone = reconnectFailed || serverDone;
                adapter.debug("needToReconnect: reconnectFailed: {0} done: {1}", reconnectFailed, serverDone);
            }
        }

        /**
         * The sequence number is the count of heartbeats sent before this one, and the count grows
         * only after a send succeeds. The send happens under lock with serverDone and the socket
         * re-checked, so a concurrent disconnect cannot race it. Returns the send time in ms, or
         * -1 when nothing was sent.
         */
        private long sendHB(HeartbeatMessage sendMessage,
                DatagramPacket sendPacket) throws IOException {
            long lastSent = -1;
            sendMessage.setSeqNum(sentHeartbeatMessages);
            sendPacket.setData(sendMessage.getBuffer().array());
            synchronized (lock) {
                if (!serverDone && socket != null) {
                    socket.send(sendPacket);
                    serverInfo.update(sendMessage);
                    sentHeartbeatMessages++;
                    lastSent = System.currentTimeMillis();
                }
            }
            return lastSent;
        }

        /**
         * Sends 0 to 199 random bytes to the same group and port; receivers reject them when
         * unpack throws, and they are not counted as sent heartbeats.
         */
        private void sendGarbage(Random random, DatagramPacket sendPacket) throws IOException {
            // send garbage
            byte[] garbage = new byte[random.nextInt(200)];
            random.nextBytes(garbage);
            sendPacket.setData(garbage);
            synchronized (lock) {
                if (!serverDone && socket != null) {
                    socket.send(sendPacket);
                }
            }
        }

        /**
         * Only endpoints currently marked connected can time out. For example, with a 3000 ms
         * timeout and lastAck 1000, a call at 4500 (gap 3500) marks the endpoint disconnected,
         * while a call at 4000 (gap exactly 3000) leaves it connected.
         */
        private void processDisconnects(long lastSent) {
            // mark timed-out servers as disconnected and notify of disconnects
            for (Map.Entry<String, ServerEventInfo> entry : serverInfos
                    .entrySet()) {
                ServerEventInfo eventInfo = entry.getValue();
                if (eventInfo.event != HAHeartbeatAdapter.Events.connected
                        || lastSent - eventInfo.lastAck <= heartbeatTimeoutMS) {
                    continue;
                }
                notifyDisconnected(eventInfo.serverInfo);
                eventInfo.event = HAHeartbeatAdapter.Events.disconnected;
            }
        }

        /**
         * Polls the queue with the time left until nextHBAt and returns true when that time is
         * used up or a poll times out empty, and false when the receive task is done. An
         * endpoint's first heartbeat raises only a connected notice. A heartbeat from an endpoint
         * marked disconnected raises a reconnected notice and then a heartbeat notice. lastAck
         * records local receive time, not any time carried in the message.
         */
        private boolean processReceivedHBs(long nextHBAt)
                {
            while (true) {
                // got our send, now process and poll on anything we receive
                long now = System.currentTimeMillis();
                long delta = nextHBAt - now;
                if (delta < 0) {
                    return true;
                }
                ServerInfo remoteInfo = null;
                try {
                    remoteInfo = receivePopulator.poll(delta, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // After an interrupt remoteInfo stays null, so the method returns true unless
                    // the receive task is done.
                    Msg.debug(e);
                }
                if (receivePopulator.isDone()) {
                    return false;
                }
                if (remoteInfo == null) {
                    return true;
                }
                receivedHeartbeatMessages++;
                ServerEventInfo eventInfo = serverInfos.get(remoteInfo
                        .getEndpointId());
                if (eventInfo == null) {
                    eventInfo = new ServerEventInfo(remoteInfo);
                    eventInfo.event = HAHeartbeatAdapter.Events.connected;
                    eventInfo.lastAck = now;
                    serverInfos.put(remoteInfo.getEndpointId(), eventInfo);
                    notifyConnected(remoteInfo);
                    continue;
                }
                if (eventInfo.event != HAHeartbeatAdapter.Events.connected) {
                    notifyReconnected(remoteInfo);
                    eventInfo.event = HAHeartbeatAdapter.Events.connected;
                }

                eventInfo.lastAck = now;
                notifyHeartbeatReceived(remoteInfo);
            }
        }
    }
    
    /**
     * Volatile because shutdown() sets it on a caller's thread while the server and receive loops
     * read it.
     */
    private volatile boolean serverDone = false;
    private String multicastAddress;
    private String networkInterface;
    private int port;
    private final long heartbeatIntervalMS;
    private final long heartbeatTimeoutMS;
    private final long reconnectSleepTimeMS;
    private final int numReconnectAttempts;
    /**
     * Both counters are written only on the server task's thread; volatile lets the getters read
     * current values from other threads.
     */
    private volatile long sentHeartbeatMessages = 0;
    private volatile long receivedHeartbeatMessages = 0;
    private Future<Object> serverFuture;
    private ExecutorService executor;
    private boolean sendGarbage;
    private final HAHeartbeatAdapter adapter;

    /**
     * Keyed by remote endpoint id; a concurrent map so getRemoteEndpointIds can copy keys while
     * the server task updates entries.
     */
    private final ConcurrentMap<String, ServerEventInfo> serverInfos = new ConcurrentHashMap<String, ServerEventInfo>();
    
    public HeartbeatMulticast(HAHeartbeatAdapter adapter, String multicastAddress, String networkInterface, int port,
            long heartbeatInterval, long heartbeatTimeout,
            int numReconnectAttempts, long reconnectSleepTime) {
        this(adapter, multicastAddress, networkInterface, port, heartbeatInterval, heartbeatTimeout,
                numReconnectAttempts, reconnectSleepTime, false);
    }
    
    /**
     * Interval, timeout and reconnect sleep are in milliseconds, and numReconnectAttempts -1 means
     * retry without limit. The pool runs both the server task and the receive task, with threads
     * named after the adapter path plus ":Multicast:" and a counter.
     */
    public HeartbeatMulticast(HAHeartbeatAdapter adapter, String multicastAddress, String networkInterface, int port,
            long heartbeatInterval, long heartbeatTimeout,
            int numReconnectAttempts, long reconnectSleepTime,
            boolean sendGarbage) {
        this.adapter = adapter;
        if (Msg.debug()) {
            adapter.debug("new multicast: {0}", System.identityHashCode(this));
        }
        this.sendGarbage = sendGarbage;
        this.multicastAddress = multicastAddress;
        this.networkInterface = networkInterface;
        this.port = port;
        this.heartbeatIntervalMS = heartbeatInterval;
        this.heartbeatTimeoutMS = heartbeatTimeout;
        this.numReconnectAttempts = numReconnectAttempts;
        this.reconnectSleepTimeMS = reconnectSleepTime;
        this.executor = Executors.newCachedThreadPool(new ThreadFactory() {
            int threadCounter = 0;

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, adapter.getPath() + ":Multicast:" + threadCounter++);
            }
        });
    }

    /**
     * Reads the configured value first as a host or address whose interface is looked up, then as
     * an interface name; returns null when neither finds one.
     */
    private NetworkInterface getNetworkInterface() {
        // first try to treat the address as an inet address, then as a device name
        NetworkInterface ninterface = null;
        try {
           ninterface = NetworkInterface.getByInetAddress(InetAddress.getByName(networkInterface));
        } catch (SocketException e) {
            Msg.debug("Could not find network interface by inet address: " + e.getMessage());
            ninterface = null;
        } catch (UnknownHostException uhe) {
            Msg.debug("Could not find network interface by inet address: " + uhe.getMessage());
            ninterface = null;            
        }
        if (ninterface == null) {
           try {
              ninterface = NetworkInterface.getByName(networkInterface);
           } catch (SocketException e) { 
              ninterface = null;
              Msg.debug("Could not find network interface by name: " + e.getMessage());
           }
        }
        return ninterface;
    }

    /**
     * The check and submit happen under this object's lock so two concurrent starts cannot both
     * submit; observers are notified after the lock is released.
     */
    public void start() throws IOException {
        synchronized (this) {
            if (serverFuture != null) {
                throw new IllegalStateException("Multicast Server is already running");
            }
            if (serverDone) {
                throw new IllegalStateException("Multicast Server is marked done");
            }
            serverFuture = executor.submit(new ServerRunnable());
        }
        notifyStarted();
    }

    /**
     * For example, a 1000 ms interval and a 3000 ms timeout give 4 s between initial connect
     * attempts. An interrupt ends the sleep early, and the caller's loop then re-checks
     * serverDone.
     */
    private void initialConnectWait(Exception e1) {
        // sleep a little and check if we're done, allow for a full heartbeat timeout period to pass
        Msg.debug(e1);
        adapter.error(e1);
        try {
            Thread.sleep(heartbeatIntervalMS + heartbeatTimeoutMS);
        } catch (InterruptedException e) {
            adapter.debug("heartbeatclient interrupted while trying to make initial connection");
        }
    }

    /**
     * Sets the done flag, then waits on the server task through Util.joinWithInterrupt.
     * serverFuture is cleared even if the wait fails, yet a later start() still throws because
     * serverDone stays true.
     */
    public void shutdown() {
        synchronized (this) {
            if (Msg.debug()) {
                adapter.debug("shutdown called: {0}", System.identityHashCode(this));
            }
            serverDone = true;
            try {
                Util.joinWithInterrupt(serverFuture, 1000, 10);
            } catch (InterruptedException e) {
                adapter.error(e);
            } catch (ExecutionException e) {
                adapter.error(e);
            } finally {
                serverFuture = null;
            }
        }
    }

    /**
     * Checks only the done flag, so it also reports true before start() is called.
     */
    public boolean isRunning() {
        return !serverDone;
    }

    public long getSentHeartbeatMessages() {
        return sentHeartbeatMessages;
    }
    
    public long getReceivedHeartbeatMessages() {
        return receivedHeartbeatMessages;
    }
    
    @Override
    public String toString() {
        return multicastAddress + ":" + port;
    }

    public String getEndpointId() {
        return adapter.getEndpointId();
    }

    /**
     * Returns a copy, so later map changes do not show in the returned list.
     */
    public List<String> getRemoteEndpointIds() {
        return new ArrayList<String>(serverInfos.keySet());
    }

}
