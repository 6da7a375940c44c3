// Part of the cluster stand-in: a managed object that the cluster tells when a node, or the node
// of a partition, becomes available again.
package com.tibco.ep.dtm.ha;

public interface Notifier {

    default void nodeActive(String nodeName) {
    }

    default void partitionActive(String partitionName) {
    }
}
