/*
 * Buffers serialized tuples in managed blocks, uniquely keyed and ordered by router, engine,
 * target and sequence id. A block starts with one tuple. Callers append with addTuple until it
 * returns false, and then they need a new block with a higher sequence id. Readers take the first
 * tuple with getTuple and drop it with removeTuple, which returns true once the block is drained.
 * getAllTuples and getTupleCount report the contents without changing them.
 */
package com.melnodor.sb.operator.router;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.Managed;

import java.util.ArrayList;
import java.util.List;

/**
 * A block of serialized tuples queued by a router for a target it could not reach, oldest first.
 * Blocks of one router, engine and target are ordered by their sequence id, so the block with the
 * smallest id holds the oldest tuples. A block holds at most BLOCK_SIZE tuples.
 */
@Managed
@Key(name = "ByRouterSequence", fields = { "m_routerName", "m_engineName", "m_targetName", "m_sequenceId" }, unique = true, ordered = true)
class QueuedTuple extends ManagedObject {
	static final int BLOCK_SIZE = 64;

	final String m_routerName;
	final String m_engineName;
	final String m_targetName;
	final long m_sequenceId;
	private final List<byte[]> tuples = new ArrayList<byte[]>();

	QueuedTuple(String routerName, String targetName, long sequenceId, byte[] tupleData) {
		m_routerName = routerName;
		// The engine name is read from a system property when the block is built. Blocks written
		// by different engines of one router therefore differ in the unique key even when router,
		// target and sequence id match.
		m_engineName = System.getProperty("com.kabira.platform.engine.name");
		m_targetName = targetName;
		m_sequenceId = sequenceId;
		tuples.add(tupleData);
	}

	/** Appends the tuple; false when the block is full. */
	boolean addTuple(byte[] tupleData) {
		// The check comes before the add, so a block never holds more than BLOCK_SIZE tuples. The
		// constructor's tuple counts, so 63 further adds succeed and the 64th returns false.
		if (tuples.size() >= BLOCK_SIZE) {
			return false;
		}
		tuples.add(tupleData);
		return true;
	}

	/** The oldest tuple of the block, or null when it is empty. */
	byte[] getTuple() {
		// Index 0 is the oldest, because adds go to the end. Reading does not remove it.
		return tuples.isEmpty() ? null : tuples.get(0);
	}

	/** Removes the oldest tuple; true when the block is then empty. */
	boolean removeTuple() {
		// Calling this on an empty block changes nothing and still returns true.
		if (!tuples.isEmpty()) {
			tuples.remove(0);
		}
		return tuples.isEmpty();
	}

	byte[][] getAllTuples() {
		// Returns a new array, but its elements are the same byte arrays held by the block.
		return tuples.toArray(new byte[0][]);
	}

	int getTupleCount() {
		return tuples.size();
	}
}
