// Stand-in for the server API's tuple/schema access error: unknown field, wrong type, read-only tuple.
package com.melnodor.sb;

public class TupleException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public TupleException(String message) {
        super(message);
    }
}
