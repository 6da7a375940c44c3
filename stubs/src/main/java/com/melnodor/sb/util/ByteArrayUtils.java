// Stand-in for the server API's byte-order aware reads and writes of numbers in byte arrays.
package com.melnodor.sb.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteArrayUtils {
    private final ByteOrder order;

    private ByteArrayUtils(ByteOrder order) {
        this.order = order;
    }

    public static ByteArrayUtils get(ByteOrder order) {
        return new ByteArrayUtils(order);
    }

    public int getInt(byte[] b, int offset) {
        return ByteBuffer.wrap(b).order(order).getInt(offset);
    }

    public long getLong(byte[] b, int offset) {
        return ByteBuffer.wrap(b).order(order).getLong(offset);
    }

    public void putInt(byte[] b, int offset, int value) {
        ByteBuffer.wrap(b).order(order).putInt(offset, value);
    }
}
