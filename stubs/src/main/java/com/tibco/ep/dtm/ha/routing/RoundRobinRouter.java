// Stand-in for the cluster platform's round robin router: partitions taken in turn.
package com.tibco.ep.dtm.ha.routing;

public abstract class RoundRobinRouter extends PartitionedRouter {
    private final String[] partitions;
    private int next;

    protected RoundRobinRouter(String routerName, String[] partitions) {
        super(routerName);
        this.partitions = partitions.clone();
    }

    public String[] getPartitionNames() {
        return partitions.clone();
    }

    /** The next partition in turn. */
    public synchronized String getPartition() {
        String p = partitions[next % partitions.length];
        next = (next + 1) % partitions.length;
        return p;
    }
}
