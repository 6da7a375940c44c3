/*
 * Wraps the syslog receiver in the adapter lifecycle. The adapter holds the properties and output
 * schemas, and delegates all I/O to one ISyslogManager. In init, the manager is first initialised
 * with the adapter, then connected. Suspend and resume are forwarded to it, and shutdown
 * disconnects it. The number of output ports is kept in step with the status-port property through
 * the port hints.
 */
package com.melnodor.sb.adapter.syslog;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.syslog.schemas.StatusOutputSchema;
import com.melnodor.sb.adapter.syslog.schemas.SyslogOutputSchema;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;

import java.io.IOException;

import org.slf4j.Logger;

/**
 * Input adapter that receives syslog messages on a UDP port and emits one tuple per message on
 * output port 0, parsed when configured to. With the status port, output port 1 reports
 * connected and disconnected events. The receiving is done by its SyslogManager.
 */
public class SyslogInputAdapter extends InputAdapter implements Parameterizable {
    /**
     * Output port index for status tuples when that port is enabled.
     */
    public static final int STATUS_PORT = 1;

    /**
     * Assigned at construction and again in init.
     */
    Logger logger = getLogger();

    /**
     * One manager per adapter, created with the adapter and used for its whole life.
     */
    private final ISyslogManager manager = new SyslogManager();
    /**
     * Default UDP port, used unless the property is set.
     */
    private int udpPort = 514;
    private boolean addStatusPort = false;
    private boolean parseIncomingMessages = true;

    public SyslogInputAdapter() {
        // Starts with no inputs and one output; setAddStatusPort can raise outputs to two.
        setPortHints(0, 1);
        setDisplayName("Syslog Input Adapter");
        setShortDisplayName("Syslog");
    }

    @Override
    public void typecheck() throws TypecheckException {
        // A source adapter: any input port fails typecheck.
        requireInputPortCount(0);
        setOutputSchema(0, SyslogOutputSchema.SCHEMA);
        // Port 1 gets a schema only when enabled, matching the port hints set by setAddStatusPort.
        if (addStatusPort) {
            setOutputSchema(STATUS_PORT, StatusOutputSchema.SCHEMA);
        }
    }

    @Override
    public void init() throws StreamBaseException {
        // The base init must run before the logger is fetched again and the manager started.
        super.init();
        logger = getLogger();
        // init comes before connect so the manager has its owner when it opens the socket.
        manager.init(this);
        try {
            manager.connect();
        } catch (IOException e) {
            // IOException is wrapped with the port number; a StreamBaseException from connect
            // passes through unchanged.
            throw new StreamBaseException("Could not connect to UDP port " + udpPort, e);
        }
    }

    @Override
    public void suspend() {
        manager.suspend();
    }

    @Override
    public void resume() {
        manager.resume();
    }

    @Override
    public void shutdown() {
        try {
            // Failures are only logged, so shutdown always returns.
            manager.disconnect();
        } catch (StreamBaseException | IOException e) {
            logger.warn("Error disconnecting: " + e.getMessage());
        }
    }

    public Schema getSyslogOutputSchema() {
        return SyslogOutputSchema.SCHEMA;
    }

    /** The status output port, or -1 when there is none. */
    public int getStatusPort() {
        // Example: with the status port on, 1 is returned; with it off, -1.
        return addStatusPort ? STATUS_PORT : -1;
    }

    public void sendErrorOutput(String message) {
        // Wraps the text in a StreamBaseException for the base class's error output.
        sendErrorOutput(new StreamBaseException(message));
    }

    public int getUdpPort() {
        return udpPort;
    }

    public void setUdpPort(int udpPort) {
        this.udpPort = udpPort;
    }

    public boolean getAddStatusPort() {
        return addStatusPort;
    }

    public void setAddStatusPort(boolean addStatusPort) {
        this.addStatusPort = addStatusPort;
        // Keeps the hint in step: true gives one output plus the status port, false only port 0.
        setPortHints(0, addStatusPort ? 2 : 1);
    }

    public boolean getParseIncomingMessages() {
        return parseIncomingMessages;
    }

    public void setParseIncomingMessages(boolean parseIncomingMessages) {
        this.parseIncomingMessages = parseIncomingMessages;
    }
}
