/*
 * Unchecked wrapper that keeps both a typed reference to its StreamBaseException and that
 * exception as its cause.
 */
package com.melnodor.sb.operator.router;

import com.melnodor.sb.StreamBaseException;

/**
 * Carries a StreamBaseException through router callbacks that cannot throw checked exceptions;
 * the sending side unwraps it with getStreamBaseException.
 */
public class StreamBaseExceptionWrapper extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * The typed field lets callers get the original exception without casting getCause.
     */
    private final StreamBaseException exception;

    public StreamBaseExceptionWrapper(StreamBaseException exception) {
        // Message and cause come from the wrapped exception, so getMessage and stack traces show
        // the original. A null argument fails here with NullPointerException.
        super(exception.getMessage(), exception);
        this.exception = exception;
    }

    public StreamBaseException getStreamBaseException() {
        return exception;
    }
}
