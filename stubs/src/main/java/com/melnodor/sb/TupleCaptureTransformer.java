// Stand-in for the server API's transformer of capture fields. The host stand-in transports no
// capture fields, so a tuple is already collapsed.
package com.melnodor.sb;

public class TupleCaptureTransformer {

    public Tuple collapse(Tuple tuple) {
        return tuple;
    }
}
