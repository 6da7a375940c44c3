// Stand-in for the server API's checked exception, written from how the plug-ins throw and catch it.
package com.melnodor.sb;

public class StreamBaseException extends Exception {
    private static final long serialVersionUID = 1L;

    public StreamBaseException(String message) {
        super(message);
    }

    public StreamBaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public StreamBaseException(Throwable cause) {
        super(cause);
    }
}
