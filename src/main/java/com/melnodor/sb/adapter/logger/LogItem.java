/*
 * Carries what AsyncLogger's thread needs to write one record: the operator that formats it, the
 * tuple, an optional CSV message and the level. The creation time is captured once, so any age
 * reported is measured from construction. The count of uses starts at 0 unless a constructor is
 * given one.
 */
package com.melnodor.sb.adapter.logger;

import com.melnodor.sb.Tuple;

/**
 * One tuple to be logged by a Log operator: queued for the AsyncLogger, or held as the first tuple
 * of a compression window together with the number of times it was seen.
 */
public class LogItem {
	final Log op;
	final Tuple tuple;
	/**
	 * Null from the constructors without a message; AsyncLogger reads it only on the CSV path.
	 */
	final String expressionMessage;
	final Log.LogLevel level;
	/**
	 * Mutable and package visible, so code in this package can raise the count on a held item.
	 */
	int usageCount;
	/**
	 * Set once when the item is made and never reset.
	 */
	private final long windowStart = System.currentTimeMillis();

	public LogItem(Log op, Tuple tuple, String expressionMessage, Log.LogLevel level) {
		this(op, tuple, expressionMessage, level, 0);
	}

	public LogItem(Log op, Tuple tuple, String expressionMessage, Log.LogLevel level, int usageCount) {
		this.op = op;
		this.tuple = tuple;
		this.expressionMessage = expressionMessage;
		this.level = level;
		this.usageCount = usageCount;
	}

	public LogItem(Log op, Tuple tuple, Log.LogLevel level) {
		this(op, tuple, null, level, 0);
	}

	public LogItem(Log op, Tuple tuple, Log.LogLevel level, int usageCount) {
		this(op, tuple, null, level, usageCount);
	}

	/**
	 * Milliseconds since this item was made, which for a held item is the start of its window.
	 */
	public long millisecondsSinceWindowStart() {
		// Example: made at 1000 ms and called at 1250 ms gives 250.
		return System.currentTimeMillis() - windowStart;
	}
}
