// Stand-in for the server API's unchecked exception.
package com.melnodor.sb;

public class StreamBaseRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public StreamBaseRuntimeException(String message) {
        super(message);
    }
}
