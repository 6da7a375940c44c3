// Stand-in for the cluster platform's broadcast router: delivers a request on every node that is up.
package com.tibco.ep.dtm.ha.routing;

import com.kabira.platform.ResourceUnavailableException;
import com.tibco.ep.dtm.ha.Cluster;

public abstract class BroadcastRouter extends Router {

    protected BroadcastRouter(String routerName) {
        super(routerName);
    }

    public void sendRequest(RequestType type, byte[] payload) {
        int delivered = 0;
        for (String node : Cluster.get().nodes()) {
            if (Cluster.get().isUp(node)) {
                deliver(node, node, payload);
                delivered++;
            }
        }
        if (delivered == 0) {
            throw new ResourceUnavailableException("broadcast " + m_routerName + ": no node is up");
        }
    }
}
