/*
 * Joins a multicast heartbeat under a configured endpoint id and emits its events as tuples on
 * port 0. The properties are plain fields. They are read only in init, where they are passed to a
 * new HeartbeatMulticast together with the adapter itself. emit is registered as an observer, so
 * each heartbeat event becomes one tuple. typecheck requires the endpoint id, init starts the
 * heartbeat and shutdown stops it.
 */
package com.melnodor.sb.ha;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.IOException;

import org.slf4j.Logger;

/**
 * Input adapter that takes part in a multicast heartbeat under its endpoint id, and emits a tuple
 * (Event, EndpointId, Host, Time) for each event the heartbeat reports about the other endpoints.
 */
public class HAHeartbeatAdapter extends InputAdapter implements Parameterizable {

    /**
     * Names are written verbatim into the Event field, so they stay lowercase.
     */
    public enum Events {
        started, connected, disconnected, reconnected, heartbeat
    }

    /**
     * emit sets fields by position 0 to 3, so this order must not change.
     */
    private static final Schema SCHEMA = new Schema("HeartbeatEvent", new Schema.Field[] {
            new Schema.Field("Event", CompleteDataType.forString()),
            new Schema.Field("EndpointId", CompleteDataType.forString()),
            new Schema.Field("Host", CompleteDataType.forString()),
            new Schema.Field("Time", CompleteDataType.forTimestamp()) });

    /**
     * Assigned at construction and again in init.
     */
    private Logger logger = getLogger();
    /**
     * Null until init builds it.
     */
    private HeartbeatMulticast multicast;
    private String endpointId;
    /**
     * Defaults below are read only in init, so a change after init does not reach the running
     * heartbeat.
     */
    private String multicastAddress = "239.255.0.1";
    private String networkInterface = "lo";
    private int port = 9876;
    private long heartbeatInterval = 1000;
    private long heartbeatTimeout = 3000;
    private int numReconnectAttempts = -1;
    private long reconnectSleepTime = 1000;

    public HAHeartbeatAdapter() {
        setPortHints(0, 1);
        setDisplayName("HA Heartbeat Adapter");
        setShortDisplayName("HAHeartbeat");
    }

    @Override
    public void typecheck() throws TypecheckException {
        requireInputPortCount(0);
        // Checked at typecheck so init never builds a heartbeat or a message without an id.
        if (Util.isEmpty(endpointId)) {
            throw new PropertyTypecheckException(this, "endpointId", "An endpoint id is required");
        }
        setOutputSchema(0, SCHEMA);
    }

    @Override
    public void init() throws StreamBaseException {
        super.init();
        logger = getLogger();
        // Built in init rather than the constructor, so it sees the property values set after
        // construction.
        multicast = new HeartbeatMulticast(this, multicastAddress, networkInterface, port, heartbeatInterval,
                heartbeatTimeout, numReconnectAttempts, reconnectSleepTime);
        // Registered before start, so any event raised while starting reaches emit.
        multicast.addObserver(this::emit);
        try {
            multicast.start();
        } catch (IOException e) {
            // An IOException from start fails init, with its message included.
            throw new StreamBaseException("Could not start the heartbeat: " + e.getMessage(), e);
        }
    }

    private void emit(Events event, ServerInfo info) {
        try {
            Tuple t = SCHEMA.createTuple();
            t.setString(0, event.name());
            // Example: a started event carries no info and emits this adapter's own id with a null
            // Host; a heartbeat from another endpoint emits that endpoint's id and host.
            t.setString(1, info == null ? endpointId : info.getEndpointId());
            t.setString(2, info == null ? null : info.getHost());
            // Time is when the tuple is made, not when the heartbeat was sent.
            t.setTimestamp(3, Timestamp.now());
            sendOutput(0, t);
        } catch (StreamBaseException e) {
            // A send failure is only logged, so the notifying loop goes on to the other observers.
            logger.warn("Could not send the " + event + " event: " + e.getMessage());
        }
    }

    @Override
    public void shutdown() {
        // Null when init never ran or failed before assignment, so shutdown must tolerate it.
        if (multicast != null) {
            multicast.shutdown();
        }
    }

    public String getPath() {
        return getFullyQualifiedName();
    }

    public void debug(String pattern, Object... args) {
        // Formats only when debug is on, so disabled debug costs no string building.
        if (logger.isDebugEnabled()) {
            logger.debug(Msg.format(pattern, args));
        }
    }

    public void debug(Throwable t) {
        // Uses the throwable's string form as the message and also logs its stack trace.
        logger.debug(String.valueOf(t), t);
    }

    public void error(Throwable t) {
        logger.error(String.valueOf(t), t);
    }

    public String getEndpointId() {
        return endpointId;
    }

    public void setEndpointId(String endpointId) {
        this.endpointId = endpointId;
    }

    public String getMulticastAddress() {
        return multicastAddress;
    }

    public void setMulticastAddress(String multicastAddress) {
        this.multicastAddress = multicastAddress;
    }

    public String getNetworkInterface() {
        return networkInterface;
    }

    public void setNetworkInterface(String networkInterface) {
        this.networkInterface = networkInterface;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public long getHeartbeatInterval() {
        return heartbeatInterval;
    }

    public void setHeartbeatInterval(long heartbeatInterval) {
        this.heartbeatInterval = heartbeatInterval;
    }

    public long getHeartbeatTimeout() {
        return heartbeatTimeout;
    }

    public void setHeartbeatTimeout(long heartbeatTimeout) {
        this.heartbeatTimeout = heartbeatTimeout;
    }

    public int getNumReconnectAttempts() {
        return numReconnectAttempts;
    }

    public void setNumReconnectAttempts(int numReconnectAttempts) {
        this.numReconnectAttempts = numReconnectAttempts;
    }

    public long getReconnectSleepTime() {
        return reconnectSleepTime;
    }

    public void setReconnectSleepTime(long reconnectSleepTime) {
        this.reconnectSleepTime = reconnectSleepTime;
    }
}
