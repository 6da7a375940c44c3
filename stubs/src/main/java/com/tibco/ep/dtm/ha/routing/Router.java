// Stand-in for the cluster platform's router: a managed object, keyed by router and engine name,
// that delivers a request to the router of the same name on a node. The cluster is one process
// (com.tibco.ep.dtm.ha.Cluster): a request for a node listed up is handed to this router's
// processRequest with this node's name; a node listed down or not in the cluster fails with
// ResourceUnavailableException.
package com.tibco.ep.dtm.ha.routing;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.ResourceUnavailableException;
import com.kabira.platform.annotation.Key;
import com.tibco.ep.dtm.ha.Cluster;

import org.slf4j.LoggerFactory;

@Key(name = "ByRouterEngine", fields = { "m_routerName", "m_engineName" })
public abstract class Router extends ManagedObject {

    /** Counts kept by the router's owner. */
    public static class Stats {
        public long totalTuplesRouted;
        public long currentQueuedTuples;
        public long totalQueuedTuples;
        public long discardedQueuedTuples;
        public long flushedQueuedTuples;
    }

    protected final String m_routerName;
    protected final String m_engineName = System.getProperty("com.kabira.platform.engine.name");

    protected Router(String routerName) {
        m_routerName = routerName;
    }

    public abstract Stats getStats();

    public abstract void processRequest(String nodeName, byte[] payload);

    /** The router of that name on this engine, or null. */
    public static Router getRouter(String routerName) {
        for (Router r : ManagedObject.extent(Router.class)) {
            if (r.m_routerName.equals(routerName)) {
                return r;
            }
        }
        return null;
    }

    /** Makes the router available (it is kept from its construction on). */
    public void configure() {
        Cluster.get();
    }

    /** Sends the request to the target, here a node. */
    public void sendRequest(RequestType type, String targetName, byte[] payload) {
        deliver(targetName, targetName, payload);
    }

    /** Delivers the request on the node: there, the router's processRequest gets it. */
    protected void deliver(String target, String node, byte[] payload) {
        if (node == null || !Cluster.get().nodes().contains(node)) {
            throw new ResourceUnavailableException("target " + target + ": node " + node + " is not in the cluster");
        }
        if (!Cluster.get().isUp(node)) {
            throw new ResourceUnavailableException("target " + target + ": node " + node + " is down");
        }
        LoggerFactory.getLogger(Router.class).info("router {}: request for {} delivered on node {}", m_routerName, target, node);
        processRequest(Cluster.localNode(), payload);
    }
}
