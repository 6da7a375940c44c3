/*
 * Runs the sbmonitor app against a fieldserializer server and checks the monitor's output. It must
 * show the connection moving from INITIALIZING through CONNECTING to CONNECTED, stream tuple
 * counts, operator and thread rows, and then DISCONNECTED and FAILED after the server stops. It
 * also checks monitoring of the app's own server, and that typecheck refuses bad URIs with exit
 * code 1.
 */
package com.melnodor.sb.adapter.sbmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.sbd.AppRunner;


import org.junit.Test;

public class SBMonitorAdapterTest {

    @Test
    public void reportsAWatchedServersStateAndItsLoss() throws Exception {
        int port = AppRunner.freePort();
        AppRunner server = new AppRunner();
        server.start(AppRunner.app("apps/fieldserializer.properties", "port=" + port));
        // One tuple goes in before the monitor starts and another after, so the stream count is
        // seen as 1 and later as 2.
        server.send("1,\"a\",1.5");
        AppRunner monitor = new AppRunner();
        monitor.start(AppRunner.app("apps/sbmonitor.properties", "port=" + AppRunner.freePort(), "property.URI=sb://localhost:" + port));
        // Waiting for output on port 3 makes sure the monitor is reporting before the second tuple
        // is sent.
        monitor.await("3: ");
        server.send("2,\"b\",2.5");
        String out = monitor.await(",\"InputStream0\",false,2,0");
        assertTrue(out, out.startsWith("0: \"CONNECTION\",\"Monitor1\",\"INITIALIZING\",\"sb://localhost:" + port + "\""));
        assertTrue(out, out.contains("\"CONNECTING\"") && out.contains("\"CONNECTED\""));
        assertTrue(out, out.contains(",\"InputStream0\",false,1,0"));
        assertTrue(out, out.contains(",\"serializer\",\"com.melnodor.sb.operator.fieldserializer.FieldSerializerOperator\",2,2,\"RUNNING\""));
        assertTrue(out, out.contains("\"RUNNABLE\""));
        // Stopping the watched server should make the monitor report DISCONNECTED, then FAILED
        // with a cannot-connect message.
        server.stop();
        out = monitor.await("\"FAILED\"");
        monitor.stop();
        assertTrue(out, out.contains("\"DISCONNECTED\",\"sb://localhost:" + port + "\""));
        assertTrue(out, out.contains("\"FAILED\",\"sb://localhost:" + port + ": cannot connect"));
    }

    @Test
    public void aLocalMonitorWatchesItsOwnServer() throws Exception {
        AppRunner monitor = new AppRunner();
        // remoteConnect=false with an empty URI makes the monitor watch the server it runs in.
        monitor.start(AppRunner.app("apps/sbmonitor.properties", "port=" + AppRunner.freePort(), "property.remoteConnect=false", "property.URI="));
        String out = monitor.await("\"Monitor1\",\"com.melnodor.sb.adapter.sbmonitor.SBMonitorAdapter\"");
        monitor.stop();
        assertTrue(out, out.contains("\"CONNECTED\""));
    }

    @Test
    public void typecheckRefusesBadURIs() throws Exception {
        // A non-sb scheme, a port above the valid range, and an empty URI with remote connection
        // on must each exit with 1.
        for (String uri : new String[] { "http://localhost:10000", "sb://localhost:99999", "" }) {
            AppRunner monitor = new AppRunner();
            monitor.run(AppRunner.app("apps/sbmonitor.properties", "port=" + AppRunner.freePort(), "property.URI=" + uri), "");
            assertEquals(uri, 1, monitor.exitCode);
        }
    }
}
