/*
 * Exercises the HA heartbeat code at two levels: whole apps started through AppRunner with the
 * heartbeat-a app file, and direct packing and unpacking of HeartbeatMessage. The app tests read
 * the host's captured output for connected and disconnected tuples, or catch log4j ERROR events
 * through a root appender that a finally block removes again, so later tests are not affected. The
 * message test builds one valid buffer and then garbles copies of it, so each refusal follows from
 * a single changed byte or argument.
 */
package com.melnodor.sb.ha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.sbd.AppRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import org.junit.Test;

public class HeartbeatTest {

    /**
     * Every endpoint started here uses port 9877, so the two hosts of the first test share it; the
     * timeout of 600 ms is three 200 ms intervals, which keeps a disconnect well inside the 10
     * second wait of await.
     */
    private static AppRunner start(String endpoint) throws Exception {
        AppRunner host = new AppRunner();
        host.start(AppRunner.app("apps/heartbeat-a.properties", "property.endpointId=" + endpoint, "property.port=9877",
                "property.heartbeatInterval=200", "property.heartbeatTimeout=600"));
        return host;
    }

    @Test
    public void twoEndpointsOnLoopbackSeeEachOtherConnectAndDisconnect() throws Exception {
        AppRunner a = start("test-a");
        AppRunner b = start("test-b");
        // await returns the output whether or not the text appeared, so it is the contains check
        // that fails the test after a 10 second timeout.
        assertTrue(a.await("\"connected\",\"test-b\",\"127.0.0.1\"").contains("\"connected\",\"test-b\",\"127.0.0.1\""));
        assertTrue(b.await("\"connected\",\"test-a\"").contains("\"connected\",\"test-a\""));
        // a is still running while it waits, so the disconnect line must show up in a's own output
        // before a is stopped.
        b.stop();
        String out = a.await("\"disconnected\",\"test-b\"");
        a.stop();
        assertTrue(out, out.contains("\"disconnected\",\"test-b\""));
        // Stream 0 opens with a's own started tuple, whose third field is null rather than an
        // address.
        assertTrue(out, out.startsWith("0: \"started\",\"test-a\",null,"));
    }

    @Test
    public void aGroupThatCannotBeJoinedFailsTheConnectWithAnError() throws Exception {
        List<String> errors = new ArrayList<String>();
        // Only ERROR events are kept, and append locks the list because events may arrive from the
        // host's threads.
        AppenderSkeleton capture = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                if (event.getLevel() == Level.ERROR) {
                    synchronized (errors) {
                        errors.add(event.getRenderedMessage());
                    }
                }
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }

            @Override
            public void close() {
            }
        };
        Logger.getRootLogger().addAppender(capture);
        try {
            AppRunner host = new AppRunner();
            host.start(AppRunner.app("apps/heartbeat-a.properties", "property.endpointId=test-c", "property.port=9878",
                    "property.multicastAddress=127.0.0.1", "property.heartbeatInterval=200", "property.heartbeatTimeout=600"));
            // Polls every 50 ms for at most 3 seconds (60 × 50 ms) and stops as soon as the first
            // error arrives; if none comes, errors.get(0) below throws.
            for (int i = 0; i < 60 && errors.isEmpty(); i++) {
                Thread.sleep(50);
            }
            host.stop();
        } finally {
            Logger.getRootLogger().removeAppender(capture);
        }
        // The first captured ERROR message must equal the exception's text exactly.
        assertEquals("java.net.SocketException: Not a multicast address", errors.get(0));
    }

    /**
     * Only the endpoint id is set, enough to build messages without starting anything.
     */
    private static HAHeartbeatAdapter adapter(String id) {
        HAHeartbeatAdapter adapter = new HAHeartbeatAdapter();
        adapter.setEndpointId(id);
        return adapter;
    }

    /**
     * Returns the message unpack refuses the bytes with, and fails the test if unpack accepts
     * them; the null return is never reached because fail throws.
     */
    private static String refused(byte[] bytes) {
        try {
            new HeartbeatMessage().unpack(ByteBuffer.wrap(bytes));
        } catch (HeartbeatMessageException e) {
            return e.getMessage();
        }
        fail("accepted");
        return null;
    }

    @Test
    public void messagesRoundTripAndForeignOrGarbledOnesAreRefused() throws Exception {
        HeartbeatMessage sent = new HeartbeatMessage(adapter("node-1"), 1);
        sent.setSeqNum(42);
        // The backing array must be exactly SIZE bytes, so a packed message has a fixed length
        // whatever the id.
        byte[] bytes = sent.getBuffer().array();
        assertEquals(HeartbeatMessage.SIZE, bytes.length);
        HeartbeatMessage received = new HeartbeatMessage();
        received.unpack(ByteBuffer.wrap(bytes));
        assertEquals("node-1", received.getEndpointId());
        assertEquals(42, received.getSeqNum());

        // Ten zero bytes are shorter than any message.
        assertTrue(refused(new byte[10]).startsWith("message too short"));
        byte[] foreign = bytes.clone();
        // Changing only the first byte is enough to make the message foreign.
        foreign[0] = 'X';
        assertTrue(refused(foreign).startsWith("not a heartbeat message"));
        // Version 2 can be packed but is refused when unpacked.
        assertTrue(refused(new HeartbeatMessage(adapter("node-1"), 2).getBuffer().array()).startsWith("unsupported heartbeat version 2"));
        byte[] badLength = bytes.clone();
        // Byte 24 is set to 0x7f (127), which unpack reads as the endpoint id length and refuses.
        badLength[24] = 0x7f;
        assertTrue(refused(badLength).startsWith("bad endpoint id length"));
        try {
            // This 35-character id is refused already when packing, not only on unpack.
            new HeartbeatMessage(adapter("an-endpoint-id-that-is-far-too-long"), 1);
            fail("long id accepted");
        } catch (HeartbeatMessageException e) {
            assertTrue(e.getMessage().startsWith("endpoint id longer than"));
        }
    }
}
