/*
 * Starts an upstream fieldserializer server and points one or more downstream sbd2sbdinput apps at
 * its port. Tuples must come out downstream. Commands on input and status lines on port 1 must
 * show the connect, disconnect and status cycle. Filters, unknown streams, mismatched schemas and
 * invalid settings must be refused, either as a Down connection or as exit code 1 from typecheck.
 */
package com.melnodor.sb.adapter.sbd2sbdinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.sbd.AppRunner;

import java.util.Properties;

import org.junit.Test;

public class SBD2SBDInputTest {
    /**
     * These are format strings; %d takes the upstream port, so UP and DOWN match that port's
     * connection status line.
     */
    private static final String UP = "1: \"Connection\",\"sb://localhost:%d/default\",\"Up\"";
    private static final String DOWN = "1: \"Connection\",\"sb://localhost:%d/default\",\"Down\"";

    private static AppRunner upstream(int port) throws Exception {
        AppRunner up = new AppRunner();
        up.start(AppRunner.app("apps/fieldserializer.properties", "port=" + port));
        return up;
    }

    private static AppRunner downstream(int upPort, String... overrides) throws Exception {
        // The downstream gets its own free port so it does not collide with the upstream. Test
        // overrides are applied afterwards and can replace these values.
        Properties app = AppRunner.app("apps/sbd2sbdinput.properties", "port=" + AppRunner.freePort(), "property.upStreamPort=" + upPort);
        AppRunner.override(app, overrides);
        AppRunner down = new AppRunner();
        down.start(app);
        return down;
    }

    @Test
    public void tuplesOfAnUpstreamServerComeOutDownstream() throws Exception {
        int port = AppRunner.freePort();
        AppRunner up = upstream(port);
        AppRunner down = downstream(port);
        down.await(String.format(UP, port));
        up.send("7,\"widget\",2.5");
        String upOut = up.await("0: 7,");
        String out = down.await("0: 7,");
        // The downstream output must contain the upstream's output line unchanged, with
        // surrounding whitespace trimmed.
        assertTrue(out, out.contains(upOut.trim()));

        down.send("disconnect");
        down.send("status");
        // After disconnect, the status reply says it waits for a connect command, and a Down line
        // must have been emitted.
        out = down.await("\"Waiting for user connect command.\"");
        assertTrue(out, out.contains(String.format(DOWN, port)));
        down.send("connect");
        down.await(String.format(UP, port) + ",\"Connection to sb://localhost:" + port + "/default is Open\"\n1: \"Connection\"");
        // The output is captured before the status command so that only the text added afterwards
        // is checked for the Downstream Up status.
        String before = down.output();
        down.send("status");
        out = down.await("\"Up\",\"Connected to: sb://localhost:" + port + "/default\"");
        assertTrue(out, out.substring(before.length()).contains("\"Status\",\"Downstream\",\"Up\""));

        up.stop();
        out = down.await(String.format(DOWN, port) + ",\"Connection to sb://localhost:" + port + "/default is Closed\"\n", 2);
        down.stop();
        assertEquals(0, down.exitCode);
    }

    @Test
    public void onlyTuplesForWhichTheFilterHoldsComeDownAndABadFilterIsRefused() throws Exception {
        int port = AppRunner.freePort();
        AppRunner up = upstream(port);
        AppRunner down = downstream(port, "property.filterExpression=id > 1");
        // "id >" is an incomplete expression; this app is expected to stay Down and emit no data.
        AppRunner bad = downstream(port, "property.filterExpression=id >");
        down.await(String.format(UP, port));
        bad.await(String.format(DOWN, port));
        // Only id 2 satisfies "id > 1", so awaiting it and then checking for the absence of id 1
        // shows the filter held.
        up.send("1,\"a\",1");
        up.send("2,\"b\",2");
        String out = down.await("0: 2,");
        up.stop();
        down.stop();
        String refused = bad.stop();
        assertTrue(out, out.contains("0: 2,") && !out.contains("0: 1,"));
        assertTrue(refused, !refused.contains(String.format(UP, port)) && !refused.contains("0: "));
    }

    @Test
    public void anUnknownStreamOrAMismatchedSchemaIsRefused() throws Exception {
        int port = AppRunner.freePort();
        AppRunner up = upstream(port);
        AppRunner unknown = downstream(port, "property.upStreamStream=NoSuchStream");
        String out = unknown.await("Could not subscribe");
        unknown.stop();
        assertTrue(out, out.contains("\"Down\",\"Could not subscribe to stream: stream NoSuchStream does not exist in container default\""));

        AppRunner exact = downstream(port, "property.schema=id int, other string", "property.schemaMatching=Identical structure required");
        // The pause gives the refused app time to try connecting before it is stopped and checked
        // for never reaching Up.
        Thread.sleep(1500);
        out = exact.stop();
        assertTrue(out, out.contains(String.format(DOWN, port)) && !out.contains(String.format(UP, port)));

        // A schema matched by name still fails, since the upstream has no field named other.
        AppRunner byName = downstream(port, "property.schema=id int, other string");
        Thread.sleep(1500);
        out = byName.stop();
        up.stop();
        assertTrue(out, out.contains(String.format(DOWN, port)) && !out.contains(String.format(UP, port)));
    }

    @Test
    public void typecheckRules() throws Exception {
        // Settings each expected to fail typecheck: ports 0 and 70000, an explicit URI together
        // with a host, incomplete authentication settings, a changed input schema, and an empty
        // stream name.
        String[][] bad = { { "property.upStreamPort=0" }, { "property.upStreamPort=70000" },
                { "property.explicitURI=sb://localhost:10000", "property.upStreamHost=localhost" },
                { "property.authnType=Basic authentication" }, { "property.userName=someone" },
                { "property.authnType=Client certificate authentication", "property.keystore=k.jks" },
                { "input0.schema=cmd string" }, { "property.upStreamStream=" } };
        for (String[] overrides : bad) {
            AppRunner down = new AppRunner();
            Properties app = AppRunner.app("apps/sbd2sbdinput.properties", "port=" + AppRunner.freePort());
            AppRunner.override(app, overrides);
            down.run(app, "");
            assertEquals(String.join(" ", overrides), 1, down.exitCode);
        }
    }
}
