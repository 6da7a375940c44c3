// Stand-in for the server API's message formatting and logging: MessageFormat patterns, logged
// through slf4j.
package com.melnodor.sb.util;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Msg {
    private static final Logger logger = LoggerFactory.getLogger("com.melnodor.sb");

    public static String format(String pattern, Object... args) {
        return MessageFormat.format(pattern, args);
    }

    public static void debug(String pattern, Object... args) {
        if (logger.isDebugEnabled()) {
            logger.debug(args.length == 0 ? pattern : format(pattern, args));
        }
    }

    /** Whether debug messages are logged. */
    public static boolean debug() {
        return logger.isDebugEnabled();
    }

    public static void debug(Throwable t) {
        logger.debug(String.valueOf(t), t);
    }

    public static void info(String pattern, Object... args) {
        logger.info(args.length == 0 ? pattern : format(pattern, args));
    }

    public static void notice(String pattern, Object... args) {
        logger.info(args.length == 0 ? pattern : format(pattern, args));
    }

    public static void warn(String pattern, Object... args) {
        logger.warn(args.length == 0 ? pattern : format(pattern, args));
    }

    public static void error(String pattern, Object... args) {
        logger.error(args.length == 0 ? pattern : format(pattern, args));
    }

    public static void error(Throwable t) {
        logger.error(String.valueOf(t), t);
    }
}
