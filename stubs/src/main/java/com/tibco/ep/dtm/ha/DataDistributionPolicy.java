// Stand-in for the cluster platform's data distribution policy of a zone: its partitions.
package com.tibco.ep.dtm.ha;

import java.util.List;

public class DataDistributionPolicy {
    private final String zone;

    DataDistributionPolicy(String zone) {
        this.zone = zone;
    }

    public List<String> getPartitions() {
        return Cluster.get().partitions(zone);
    }

    /** The node a partition of this policy is active on, or null. */
    public String getActiveNode(String partitionName) {
        return Cluster.get().activeNode(partitionName);
    }
}
