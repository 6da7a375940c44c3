/*
 * Flushes every log4j writer that can hold output for the given logger. It starts at the logger's
 * own category and climbs the parent chain. At each category it walks the appenders, first
 * descending into appenders attached to other appenders, then flushing a writer appender's
 * internal writer, read through reflection. The climb stops after the first category whose
 * additivity is off, because events do not pass beyond it.
 */
package com.melnodor.sb.adapter.logger;

import java.lang.reflect.Field;
import java.util.Enumeration;

import org.apache.log4j.Appender;
import org.apache.log4j.Category;
import org.apache.log4j.LogManager;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.helpers.QuietWriter;
import org.apache.log4j.spi.AppenderAttachable;
import org.slf4j.Logger;

/**
 * Flushes the log4j appenders that receive the events of an slf4j logger: the appenders of its
 * log4j logger and, while additivity holds, of its ancestors up to the root.
 */
public class Log4jFlusher {

	public static void flush(Logger logger) {
		// A null logger flushes nothing.
		if (logger == null) {
			return;
		}
		// Example: for logger a.b with additivity on under the root, a.b's appenders are flushed
		// and then the root's; with a.b's additivity off, only a.b's are.
		for (Category c = LogManager.getLogger(logger.getName()); c != null; c = c.getAdditivity() ? c.getParent() : null) {
			flush(c.getAllAppenders());
		}
	}

	private static void flush(Enumeration<?> appenders) {
		while (appenders.hasMoreElements()) {
			Appender appender = (Appender) appenders.nextElement();
			if (appender instanceof AppenderAttachable) {
				// Nested appenders are flushed before the appender that holds them.
				flush(((AppenderAttachable) appender).getAllAppenders());
			}
			if (appender instanceof WriterAppender) {
				try {
					// Reads the private writer field of WriterAppender; it may be null, for
					// example before the appender is activated.
					Field qw = WriterAppender.class.getDeclaredField("qw");
					qw.setAccessible(true);
					QuietWriter writer = (QuietWriter) qw.get(appender);
					if (writer != null) {
						writer.flush();
					}
				} catch (ReflectiveOperationException e) {
					// an appender without a writer has nothing to flush
				}
			}
		}
	}
}
