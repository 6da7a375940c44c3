/*
 * Contract for the object that does the receiving for SyslogInputAdapter, driven by the adapter's
 * lifecycle.
 */
package com.melnodor.sb.adapter.syslog;

import com.melnodor.sb.StreamBaseException;

import java.io.IOException;

/**
 * Receives syslog messages for a SyslogInputAdapter and sends them as tuples.
 */
public interface ISyslogManager {

    /**
     * Called by the adapter's init before connect, with the adapter itself.
     */
    void init(SyslogInputAdapter owner) throws StreamBaseException;

    void connect() throws StreamBaseException, IOException;

    void disconnect() throws StreamBaseException, IOException;

    void suspend();

    void resume();
}
