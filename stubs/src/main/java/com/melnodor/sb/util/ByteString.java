// Stand-in for the server API's immutable byte string, usable as a map key.
package com.melnodor.sb.util;

import java.util.Arrays;
import java.util.HexFormat;

public final class ByteString implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final byte[] bytes;

    public ByteString(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteString && Arrays.equals(bytes, ((ByteString) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return HexFormat.of().formatHex(bytes);
    }
}
