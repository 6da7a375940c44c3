/*
 * Packs and parses the fixed-size heartbeat datagram. For sending, the constructor writes the
 * fixed header and id once. setSeqNum then patches the sequence number and send time in place
 * before each send, and the same buffer is returned every time. For receiving, unpack checks the
 * header and copies the values into the fields. Layout: int at 0, int at 4, long at 8, long at 16,
 * short at 24, id bytes from 26.
 */
package com.melnodor.sb.ha;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The heartbeat datagram, SIZE bytes: a magic number, the protocol version, the sequence number,
 * the send time in ms, and the sender's endpoint id (length and UTF-8 bytes, zero padded).
 */
public class HeartbeatMessage {
    /**
     * With a 26-byte header, 30 bytes are left for the endpoint id.
     */
    public static final int SIZE = 56;
    static final int MAGIC = 0x48424D43;
    static final int VERSION = 1;
    /**
     * 4 + 4 + 8 + 8 + 2 = 26 bytes precede the id.
     */
    private static final int ID_OFFSET = 26;

    /**
     * allocate fills with zeros, so the bytes after the id are zero padding.
     */
    private final ByteBuffer buffer = ByteBuffer.allocate(SIZE);
    private int version;
    private long seqNum;
    private long sentAt;
    private String endpointId;

    /** An empty message, filled by unpack. */
    public HeartbeatMessage() {
    }

    /** The adapter's heartbeat in the given protocol version, sequence number 0. */
    public HeartbeatMessage(HAHeartbeatAdapter adapter, int version) throws HeartbeatMessageException {
        byte[] id = adapter.getEndpointId().getBytes(StandardCharsets.UTF_8);
        // Checks the id's UTF-8 byte count, not its character count. Example: 30 ASCII characters
        // fit, while 31, or 16 two-byte characters, throw.
        if (id.length > SIZE - ID_OFFSET) {
            throw new HeartbeatMessageException("endpoint id longer than " + (SIZE - ID_OFFSET) + " bytes: " + adapter.getEndpointId());
        }
        this.version = version;
        this.endpointId = adapter.getEndpointId();
        // The sequence number and time start as 0 placeholders for setSeqNum to overwrite.
        buffer.putInt(MAGIC).putInt(version).putLong(0).putLong(0).putShort((short) id.length).put(id);
        // The limit stays at SIZE, so sending from position 0 sends all 56 bytes, padding
        // included.
        buffer.position(0);
    }

    /** Sets the sequence number and stamps the send time into the buffer. */
    public void setSeqNum(long seqNum) {
        this.seqNum = seqNum;
        this.sentAt = System.currentTimeMillis();
        // Absolute puts leave the position at 0, so the buffer stays ready to send.
        buffer.putLong(8, seqNum).putLong(16, sentAt);
    }

    /** The bytes to send, from position 0. */
    public ByteBuffer getBuffer() {
        // Returns the same buffer every call; it is not copied.
        return buffer;
    }

    /** Reads a message from the buffer's position; a foreign or garbled one is refused. */
    public void unpack(ByteBuffer in) throws HeartbeatMessageException {
        // A datagram shorter than the header is refused before any field is read.
        if (in.remaining() < ID_OFFSET) {
            throw new HeartbeatMessageException("message too short: " + in.remaining() + " bytes");
        }
        int magic = in.getInt();
        if (magic != MAGIC) {
            throw new HeartbeatMessageException("not a heartbeat message: magic " + Integer.toHexString(magic));
        }
        int v = in.getInt();
        if (v != VERSION) {
            throw new HeartbeatMessageException("unsupported heartbeat version " + v);
        }
        long seq = in.getLong();
        long sent = in.getLong();
        int idLength = in.getShort();
        // The length is checked against the bytes actually left. Example: with 30 bytes after the
        // header, a length of 5 reads 5 bytes, while 31 is refused.
        if (idLength <= 0 || idLength > in.remaining()) {
            throw new HeartbeatMessageException("bad endpoint id length " + idLength);
        }
        byte[] id = new byte[idLength];
        in.get(id);
        // Fields are set only after every check passes, so a refused datagram leaves the previous
        // values.
        version = v;
        seqNum = seq;
        sentAt = sent;
        endpointId = new String(id, StandardCharsets.UTF_8);
    }

    public String getEndpointId() {
        return endpointId;
    }

    public long getSeqNum() {
        return seqNum;
    }

    public long getSentAt() {
        return sentAt;
    }
}
