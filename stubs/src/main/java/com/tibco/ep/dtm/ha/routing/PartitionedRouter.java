// Stand-in for the cluster platform's partitioned router: delivers a request on the node where the
// named partition is active.
package com.tibco.ep.dtm.ha.routing;

import com.tibco.ep.dtm.ha.Cluster;

public abstract class PartitionedRouter extends Router {

    protected PartitionedRouter(String routerName) {
        super(routerName);
    }

    @Override
    public void sendRequest(RequestType type, String partitionName, byte[] payload) {
        deliver(partitionName, Cluster.get().activeNode(partitionName), payload);
    }
}
