/*
 * Decouples Log operators from the cost of writing their output. Producers put LogItems on an
 * unbounded queue, and a single daemon thread takes them in FIFO order. For each item, the thread
 * picks JSON or CSV formatting from that item's own operator. Shutdown uses a sentinel item, so
 * everything queued before close is written before the thread ends.
 */
package com.melnodor.sb.adapter.logger;

import com.melnodor.sb.util.Msg;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The one object shared by all Log operators of a server for asynchronous logging. Operators add
 * LogItems to its queue; its thread logs each item through the item's operator, in order. Closing
 * it logs what is still queued and stops the thread.
 */
public class AsyncLogger implements AutoCloseable {
	/**
	 * Sentinel recognised by identity in drain, so its null fields are never read.
	 */
	private static final LogItem STOP = new LogItem(null, null, null);

	private final BlockingQueue<LogItem> queue = new LinkedBlockingQueue<LogItem>();
	/**
	 * Created and started with the logger, so items can be consumed from construction on.
	 */
	private final Thread thread = new Thread(this::drain, "LogAdapterAsyncLogger");

	public AsyncLogger() {
		// As a daemon, the thread does not keep the JVM alive when close is never called.
		thread.setDaemon(true);
		thread.start();
	}

	public BlockingQueue<LogItem> getAsyncLogQueue() {
		return queue;
	}

	public int size() {
		return queue.size();
	}

	private void drain() {
		try {
			// take blocks while the queue is empty; the loop ends only when the STOP instance
			// itself is taken.
			for (LogItem item = queue.take(); item != STOP; item = queue.take()) {
				try {
					if (item.op.getLoggerFormatType() == Log.LoggerFormatType.JSON) {
						item.op.logFormatJSON(item.op, item.tuple, item.level);
					} else {
						item.op.logFormatCSV(item.op, item.tuple, item.expressionMessage, item.level);
					}
				} catch (Exception e) {
					// A failure on one item is only warned about through that item's operator, so
					// the loop goes on with the next item.
					item.op.getlogger().warn(Msg.format("{0}: problem committing log: {1}", item.op.getName(), e.getMessage()));
				}
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag; the thread then ends, and any items still queued are
			// left unlogged.
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void close() throws InterruptedException {
		// STOP goes behind every item already queued, so join returns only after they are all
		// logged; items added after this are not taken.
		queue.add(STOP);
		thread.join();
	}
}
