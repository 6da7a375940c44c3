/*
 * Sends raw UDP datagrams to the syslog input app and checks each parsed output tuple. Output
 * holds the raw text, timestamp, host, app, process and message ids, structured data as nested
 * lists, the message, and priority, facility and severity. The tests cover the structured, legacy,
 * priority-only and priority-less formats, parsing turned off, and a port already in use.
 */
package com.melnodor.sb.adapter.syslog;

import static org.junit.Assert.assertTrue;

import com.melnodor.sb.sbd.AppRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SyslogInputAdapterTest {

    /**
     * Binds port 0 to get a free port, then closes the socket so the app can bind it.
     */
    private static int freePort() throws Exception {
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    private static String receive(int port, String parse, String... messages) throws Exception {
        AppRunner host = new AppRunner();
        host.start(AppRunner.app("apps/syslog.properties", "property.udpPort=" + port, "property.parseIncomingMessages=" + parse));
        // UDP drops datagrams when nothing is bound, so sending starts only after the app reports
        // connected.
        host.await("\"connected\"");
        try (DatagramSocket s = new DatagramSocket()) {
            for (String m : messages) {
                byte[] b = m.getBytes(StandardCharsets.UTF_8);
                s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
            }
        }
        // Polls up to 100 times with 50 ms sleeps, about 5 seconds, until the output has more
        // lines than messages sent. The extra line accounts for the connected event.
        for (int i = 0; i < 100 && host.output().split("\n").length < messages.length + 1; i++) {
            Thread.sleep(50);
        }
        return host.stop();
    }

    @Test
    public void receivesAndParsesEachFormat() throws Exception {
        String out = receive(freePort(), "true",
                "<165>1 2026-12-15T10:20:30.123456Z host1 app1 42 ID7 [ex@32473 iut=\"3\" src=\"App\"][other k=\"v\"] hello world",
                "<11>Dec 15 03:47:17 host2 legacy message",
                "<13>bare message",
                "no priority",
                "<14>1 2026-12-15T10:20:30.5Z host3 - - - [ex@32473 ip=\"127.0.0.1\" note=\"two words\"] drill");
        // Fractional seconds are cut to milliseconds. The last three numbers are the priority, the
        // facility and the severity: 165 divided by 8 is 20 remainder 5.
        assertTrue(out, out.contains(",2026-12-15 10:20:30.123,\"host1\",\"app1\",\"42\",\"ID7\","
                + "[(\"ex@32473\",[(\"iut\",\"3\"),(\"src\",\"App\")]),(\"other\",[(\"k\",\"v\")])],\"hello world\",165,20,5"));
        // "-" fields become null. Priority 14 gives facility 1 and severity 6.
        assertTrue(out, out.contains(",2026-12-15 10:20:30.500,\"host3\",null,null,null,"
                + "[(\"ex@32473\",[(\"ip\",\"127.0.0.1\"),(\"note\",\"two words\")])],\"drill\",14,1,6"));
        // In the legacy format only host and message are filled; priority 11 gives facility 1 and
        // severity 3.
        assertTrue(out, out.contains(",\"host2\",null,null,null,null,\"legacy message\",11,1,3"));
        assertTrue(out, out.contains("0: \"<13>bare message\",") && out.contains(",null,null,null,null,null,null,null,13,1,5"));
        // Without a priority, every parsed field is null and only the raw text remains.
        assertTrue(out, out.contains("0: \"no priority\",") && out.contains(",null,null,null,null,null,null,null,null,null,null"));
        // The port number is taken from the disconnected event itself, which must be the final
        // output line once the app stops.
        assertTrue(out, out.endsWith("1: \"event\",\"disconnected\",[\"Port: " + out.split("Port: ")[1].split("\"")[0] + "\"]\n"));
    }

    @Test
    public void unparsedMessagesKeepOnlyTheRawText() throws Exception {
        String out = receive(freePort(), "false", "<13>bare message");
        assertTrue(out, out.contains("0: \"<13>bare message\",") && out.contains(",null,null,null,null,null,null,null,null,null,null"));
    }

    @Test
    public void aPortInUseIsReported() throws Exception {
        // The socket stays open for the whole block, so the app's bind on the same port fails and
        // it reports an error line followed by a disconnected event.
        try (DatagramSocket taken = new DatagramSocket(0)) {
            AppRunner host = new AppRunner();
            host.start(AppRunner.app("apps/syslog.properties", "property.udpPort=" + taken.getLocalPort()));
            String out = host.await("\"disconnected\"");
            host.stop();
            assertTrue(out, out.startsWith("error: Could not connect to UDP port " + taken.getLocalPort() + "\n1: \"event\",\"disconnected\""));
        }
    }
}
