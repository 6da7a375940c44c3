// Stand-in for the server API's growable output buffer with a byte order and a movable position.
package com.melnodor.sb.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ByteOrderedDataOutput {
    private final ByteOrder order;
    private byte[] buffer;
    private int position;

    public ByteOrderedDataOutput(int initialSize, ByteOrder order) {
        this.buffer = new byte[Math.max(initialSize, 16)];
        this.order = order;
    }

    private void ensure(int n) {
        if (position + n > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, position + n));
        }
    }

    public void write(byte[] bytes) {
        ensure(bytes.length);
        System.arraycopy(bytes, 0, buffer, position, bytes.length);
        position += bytes.length;
    }

    public void writeByte(int b) {
        ensure(1);
        buffer[position++] = (byte) b;
    }

    public void writeInt(int v) {
        ensure(4);
        ByteBuffer.wrap(buffer).order(order).putInt(position, v);
        position += 4;
    }

    public void writeLong(long v) {
        ensure(8);
        ByteBuffer.wrap(buffer).order(order).putLong(position, v);
        position += 8;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    /** The bytes written, up to the position. */
    public byte[] getExactBufferCopy() {
        return Arrays.copyOf(buffer, position);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
