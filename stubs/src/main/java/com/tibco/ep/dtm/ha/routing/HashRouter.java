// Stand-in for the cluster platform's hash router: the partition is chosen by a hash value.
package com.tibco.ep.dtm.ha.routing;

public abstract class HashRouter extends PartitionedRouter {
    private final String[] partitions;

    protected HashRouter(String routerName, String[] partitions) {
        super(routerName);
        this.partitions = partitions.clone();
    }

    public String[] getPartitionNames() {
        return partitions.clone();
    }

    /** The partition of a non-negative hash value. */
    public String getPartition(int hash) {
        return partitions[hash % partitions.length];
    }
}
