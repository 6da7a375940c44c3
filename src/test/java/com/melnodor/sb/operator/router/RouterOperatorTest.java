/*
 * Runs the router app under AppRunner against a per-test copy of apps/cluster.properties, whose
 * node states the tests rewrite to take nodes down and bring them up. Deliveries are seen through
 * a log4j appender on the Router logger, which keeps each message from its "request for" part on
 * and the name of the logging thread; route also checks that the output has one line per delivery.
 * The queue tests keep a host running, send tuples for a down node and read stream 1 for the
 * QUEUE_FULL, QUEUE_FLUSHED and QUEUE_DRAINED notices.
 */
package com.melnodor.sb.operator.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.sbd.AppRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RouterOperatorTest {
    /**
     * Shared by all tests: gives each app a distinct Router name and each cluster file write a
     * later timestamp.
     */
    private static final AtomicInteger routers = new AtomicInteger();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> deliveries = new ArrayList<String>();
    private final Set<String> deliveryThreads = new HashSet<String>();
    private final AppenderSkeleton capture = new AppenderSkeleton() {
        @Override
        protected void append(LoggingEvent event) {
            synchronized (deliveries) {
                String m = event.getRenderedMessage();
                // Only the text from "request for " on is kept, so whatever precedes it in the
                // message does not matter.
                deliveries.add(m.substring(m.indexOf("request for ")));
                deliveryThreads.add(event.getThreadName());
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
    private Path cluster;

    @Before
    public void setUp() throws Exception {
        // A fresh copy per test in the temporary folder, so setNode never changes
        // apps/cluster.properties itself.
        cluster = folder.getRoot().toPath().resolve("cluster.properties");
        Files.copy(Paths.get("apps/cluster.properties"), cluster);
        Logger.getLogger("com.tibco.ep.dtm.ha.routing.Router").addAppender(capture);
    }

    @After
    public void tearDown() {
        Logger.getLogger("com.tibco.ep.dtm.ha.routing.Router").removeAppender(capture);
    }

    private void setNode(String node, String state) throws Exception {
        // Replaces the word after node.<node>.state= in place; a node with no such line is left
        // unchanged.
        String text = new String(Files.readAllBytes(cluster)).replaceAll("node\\." + node + "\\.state=\\w+", "node." + node + ".state=" + state);
        Files.write(cluster, text.getBytes());
        // The time is pushed a further second ahead per call (1000 ms × counter), so every rewrite
        // is stamped later than any before, even when two happen within one millisecond.
        Files.setLastModifiedTime(cluster, java.nio.file.attribute.FileTime.fromMillis(System.currentTimeMillis() + 1000 * routers.incrementAndGet()));
    }

    private Properties app(String... overrides) throws Exception {
        // port=0 and a fresh Router name per app; the cluster file setting points at this test's
        // copy.
        Properties app = AppRunner.app("apps/router.properties", "port=0", "name=Router" + routers.incrementAndGet(),
                "system.dtm.cluster.file=" + cluster);
        AppRunner.override(app, overrides);
        return app;
    }

    private List<String> route(String input, String... overrides) throws Exception {
        AppRunner host = new AppRunner();
        String out = host.run(app(overrides), input);
        assertEquals(0, host.exitCode);
        // One output line per logged delivery, counted after the run has ended.
        assertEquals(deliveries.size(), out.split("\n").length);
        return deliveries;
    }

    @Test
    public void eachPolicyDeliversToItsTargets() throws Exception {
        String input = "k1,1,A,zoneB\nk2,2,C,zoneB\nk1,3,B,zoneB\nk2,4,A,zoneB\n";
        // The default policy's four deliveries; the fourth tuple goes where the first went.
        assertEquals("[request for P1 delivered on node A, request for P2 delivered on node B, request for P3 delivered on node C, "
                + "request for P1 delivered on node A]", route(input).toString());
        deliveries.clear();
        List<String> hashed = route(input, "property.routerPolicy=HASH", "property.inputFieldNames=key");
        // HASH on key: tuples with the same key (k1 first and third, k2 second and fourth) must
        // reach the same target.
        assertEquals(hashed.get(0), hashed.get(2));
        assertEquals(hashed.get(1), hashed.get(3));
        deliveries.clear();
        // BROADCAST sends each of the 4 tuples to all three nodes A, B and C: 12 deliveries.
        assertEquals(12, route(input, "property.routerPolicy=BROADCAST").size());
        deliveries.clear();
        deliveryThreads.clear();
        assertEquals(12, route(input, "property.routerPolicy=BROADCAST", "property.requestType=ASYNCHRONOUS").size());
        // With ASYNCHRONOUS every delivery is logged on the single thread named "asynchronous
        // methods".
        assertEquals("[asynchronous methods]", deliveryThreads.toString());
        deliveries.clear();
        assertEquals("[request for A delivered on node A, request for C delivered on node C, request for B delivered on node B, "
                + "request for A delivered on node A]", route(input, "property.routerPolicy=CUSTOM_NODE", "property.inputFieldNames=target").toString());
        deliveries.clear();
        // CUSTOM_PARTITION takes the partition name from the target field; P1 and P3 land on nodes
        // A and C.
        assertEquals("[request for P1 delivered on node A, request for P3 delivered on node C]",
                route("k,1,P1,zoneB\nk,2,P3,zoneB\n", "property.routerPolicy=CUSTOM_PARTITION", "property.inputFieldNames=target").toString());
        deliveries.clear();
        // CUSTOM_ROUND_ROBIN within zoneB alternates between P4 and P5, so the third tuple goes
        // back to P4.
        assertEquals("[request for P4 delivered on node B, request for P5 delivered on node C, request for P4 delivered on node B]",
                route("k,1,A,zoneB\nk,2,A,zoneB\nk,3,A,zoneB\n", "property.routerPolicy=CUSTOM_ROUND_ROBIN", "property.inputZoneName=zone").toString());
    }

    @Test
    public void tuplesForADownNodeAreQueuedAndFlushedInOrderWhenItIsUp() throws Exception {
        // B is down before the host starts, so B-bound tuples are held while b, bound for A,
        // passes.
        setNode("B", "down");
        AppRunner host = new AppRunner();
        host.start(app("property.routerPolicy=CUSTOM_NODE", "property.inputFieldNames=target"));
        for (String line : new String[] { "a,1,B,zoneB", "b,2,A,zoneB", "c,3,B,zoneB", "d,4,B,zoneB" }) {
            host.send(line);
        }
        host.await("0: \"b\"");
        // After b appears, another 300 ms must pass with no B-bound tuple in the output.
        Thread.sleep(300);
        assertTrue(host.output(), !host.output().contains("\"B\",\"zoneB\""));
        setNode("B", "up");
        String out = host.await("QUEUE_DRAINED");
        host.stop();
        // Once B is up, a, c and d come out in send order, followed by QUEUE_DRAINED on stream 1.
        assertTrue(out, out.endsWith("0: \"a\",1,\"B\",\"zoneB\",\"A\"\n0: \"c\",3,\"B\",\"zoneB\",\"A\"\n0: \"d\",4,\"B\",\"zoneB\",\"A\"\n"
                + "1: \"QUEUE_DRAINED\",\"B\",null\n"));
    }

    private String queueDepth(String policy) throws Exception {
        setNode("C", "down");
        AppRunner host = new AppRunner();
        // A queue of 2 for the down node C, which three tuples overflow; input1 takes
        // Command,Target control tuples on the control port.
        host.start(app("property.routerPolicy=CUSTOM_NODE", "property.inputFieldNames=target", "property.queueDepth=2",
                "property.queueDepthPolicy=" + policy, "property.enableQueueControlPort=true", "input1.schema=Command string, Target string"));
        for (String line : new String[] { "a,1,C,zoneB", "b,2,C,zoneB", "c,3,C,zoneB" }) {
            host.send(line);
        }
        host.await("QUEUE_FULL");
        // Lines starting "1:" go to input1: flush C's queue, then clear it.
        host.send("1:QUEUE_FLUSH,C");
        host.send("1:CLEAR,C");
        String out = host.await("QUEUE_DRAINED");
        host.stop();
        setNode("C", "up");
        return out;
    }

    @Test
    public void queueDepthPoliciesAndFlush() throws Exception {
        // DISCARD_NEW keeps a and b and refuses c; REPLACE_OLD drops a so b and c are flushed;
        // both report c in QUEUE_FULL.
        assertEquals("1: \"QUEUE_FULL\",\"C\",(\"c\",3,\"C\",\"zoneB\")\n1: \"QUEUE_FLUSHED\",\"C\",(\"a\",1,\"C\",\"zoneB\")\n"
                + "1: \"QUEUE_FLUSHED\",\"C\",(\"b\",2,\"C\",\"zoneB\")\n1: \"QUEUE_DRAINED\",\"C\",null\n", queueDepth("DISCARD_NEW"));
        assertEquals("1: \"QUEUE_FULL\",\"C\",(\"c\",3,\"C\",\"zoneB\")\n1: \"QUEUE_FLUSHED\",\"C\",(\"b\",2,\"C\",\"zoneB\")\n"
                + "1: \"QUEUE_FLUSHED\",\"C\",(\"c\",3,\"C\",\"zoneB\")\n1: \"QUEUE_DRAINED\",\"C\",null\n", queueDepth("REPLACE_OLD"));
    }

    @Test
    public void typecheckRefusesAnUnknownZoneOrAMissingHashField() throws Exception {
        // Each set must fail typecheck, which shows as exit code 1 on empty input; the assertion
        // message names the set that passed.
        String[][] bad = { { "property.availabilityZone=noSuchZone" },
                { "property.routerPolicy=HASH", "property.inputFieldNames=nope" }, { "property.routerPolicy=HASH" },
                { "property.routerPolicy=CUSTOM_NODE", "property.inputFieldNames=key,target" },
                { "property.routerPolicy=CUSTOM_HASH", "property.inputZoneName=nope", "property.inputFieldNames=key" },
                { "property.outputHostField=key" } };
        for (String[] overrides : bad) {
            AppRunner host = new AppRunner();
            host.run(app(overrides), "");
            assertEquals(String.join(" ", overrides), 1, host.exitCode);
        }
    }
}
