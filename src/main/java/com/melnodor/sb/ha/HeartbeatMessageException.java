/*
 * A checked exception, thrown by HeartbeatMessage's constructor and unpack, that every caller must
 * handle.
 */
package com.melnodor.sb.ha;

/**
 * A heartbeat message that cannot be built or read: a foreign or garbled datagram, or an endpoint
 * id too long for the message.
 */
public class HeartbeatMessageException extends Exception {
    private static final long serialVersionUID = 1L;

    public HeartbeatMessageException(String message) {
        super(message);
    }
}
