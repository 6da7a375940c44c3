/*
 * Lets a partitioned router resume delivery once a partition is usable again. createNotifier keeps
 * one managed notifier per router and partition name. When the cluster calls partitionActive with
 * the matching partition and the policy reports an active node, the router's TupleProcessor is
 * given the router and partition so it can process what was queued. A partition's notifier must be
 * created through createNotifier before any of its callbacks can reach this code.
 */
package com.melnodor.sb.operator.router;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Managed;
import com.tibco.ep.dtm.ha.DataDistributionPolicy;
import com.tibco.ep.dtm.ha.Notifier;

/**
 * Told by the cluster when the node of a partition becomes available again; starts the delivery
 * of the tuples a partitioned router queued for that partition.
 */
@Managed
class PartitionNotifier extends ManagedObject implements Notifier {
	private final String m_routerName;
	private final String m_partitionName;
	private final DataDistributionPolicy policy;

	private PartitionNotifier(String routerName, String partitionName, DataDistributionPolicy policy) {
		m_routerName = routerName;
		m_partitionName = partitionName;
		this.policy = policy;
	}

	/** One notifier per router and partition. */
	static synchronized void createNotifier(String routerName, String partitionName, DataDistributionPolicy policy) {
		// Scans every PartitionNotifier in the extent, so cost grows with the number of notifiers.
		// A repeated call for the same router and partition returns early, keeping the pair
		// unique. The synchronized modifier only serializes callers inside this JVM.
		for (PartitionNotifier n : ManagedObject.extent(PartitionNotifier.class)) {
			if (n.m_routerName.equals(routerName) && n.m_partitionName.equals(partitionName)) {
				return;
			}
		}
		// The new object is not kept in a variable; the extent scan above is how later calls find
		// it.
		new PartitionNotifier(routerName, partitionName, policy);
	}

	@Override
	public void partitionActive(String partitionName) {
		// Callbacks for other partitions are ignored, and so is one where no active node is
		// reported, so processing starts only when there is a node to deliver to.
		if (m_partitionName.equals(partitionName) && policy.getActiveNode(partitionName) != null) {
			TupleProcessor.getTupleProcessor(m_routerName).processTuples(m_routerName, partitionName);
		}
	}
}
