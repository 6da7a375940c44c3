// Stand-in for the server API's blob value: a view of length bytes of an array from an offset.
package com.melnodor.sb;

import java.util.Arrays;

public class ByteArrayView implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private final byte[] array;
    private final int offset;
    private final int length;

    private ByteArrayView(byte[] array, int offset, int length) {
        this.array = array;
        this.offset = offset;
        this.length = length;
    }

    public static ByteArrayView makeView(byte[] array, int offset, int length) {
        return new ByteArrayView(array, offset, length);
    }

    public static ByteArrayView makeView(byte[] array) {
        return new ByteArrayView(array, 0, array.length);
    }

    public byte[] array() {
        return array;
    }

    public int offset() {
        return offset;
    }

    public int length() {
        return length;
    }

    public byte[] copyBytes() {
        return Arrays.copyOfRange(array, offset, offset + length);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArrayView && Arrays.equals(copyBytes(), ((ByteArrayView) o).copyBytes());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(copyBytes());
    }
}
