/*
 * Describes a remote heartbeat endpoint. The id, host and port are fixed at construction. update
 * copies the sequence number and send time from each message received, so the object always
 * reflects the latest heartbeat seen.
 */
package com.melnodor.sb.ha;

import java.net.InetAddress;

/**
 * An endpoint taking part in the heartbeat: its id, address and port, and the sequence number
 * and send time of its last heartbeat.
 */
public class ServerInfo {
    private final String endpointId;
    private final String host;
    private final int port;
    /**
     * Stays -1 until the first update, which marks an endpoint that has not been heard from.
     */
    private long lastSeqNum = -1;
    private long lastSentAt;

    public ServerInfo(String endpointId, String host, int port) {
        this.endpointId = endpointId;
        this.host = host;
        this.port = port;
    }

    public ServerInfo(String endpointId, InetAddress address, int port) {
        // Stores the textual IP address from getHostAddress, not a resolved host name.
        this(endpointId, address.getHostAddress(), port);
    }

    public void update(HeartbeatMessage message) {
        // Overwrites without comparing, so an older message arriving late replaces newer values.
        lastSeqNum = message.getSeqNum();
        lastSentAt = message.getSentAt();
    }

    public String getEndpointId() {
        return endpointId;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
