/*
 * Holds one managed notifier per router name. createNotifier scans the existing notifiers for the
 * name and adds one only when none matches. When the cluster reports a node active, nodeActive
 * passes the router and node names to that router's TupleProcessor, which handles the queued
 * tuples for that node.
 */
package com.melnodor.sb.operator.router;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Managed;
import com.tibco.ep.dtm.ha.Notifier;

/**
 * Told by the cluster when a node becomes available again; starts the delivery of the tuples a
 * Custom Node router queued for that node.
 */
@Managed
class NodeNotifier extends ManagedObject implements Notifier {
	private final String m_routerName;

	private NodeNotifier(String routerName) {
		m_routerName = routerName;
	}

	/** One notifier per router: a second call for the same router adds none. */
	static synchronized void createNotifier(String routerName) {
		for (NodeNotifier n : ManagedObject.extent(NodeNotifier.class)) {
			if (n.m_routerName.equals(routerName)) {
				return;
			}
		}
		// No reference is kept; the notifier is found again through the extent scan above.
		new NodeNotifier(routerName);
	}

	@Override
	public void nodeActive(String nodeName) {
		// The TupleProcessor is looked up by router name on every call.
		TupleProcessor.getTupleProcessor(m_routerName).processTuples(m_routerName, nodeName);
	}
}
