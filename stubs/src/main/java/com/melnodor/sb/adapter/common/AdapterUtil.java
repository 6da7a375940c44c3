// Stand-in for the server API's adapter helpers: an adapter's slf4j logger, its log4j level set
// from the adapter's LogLevel property.
package com.melnodor.sb.adapter.common;

import com.melnodor.sb.operator.Operator;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdapterUtil {

    public static Logger getLogger(Operator op, Operator.LogLevel level) {
        Logger logger = LoggerFactory.getLogger(op.getClass().getName() + "." + op.getName());
        if (level != null) {
            org.apache.log4j.Logger.getLogger(logger.getName()).setLevel(Level.toLevel(level.name()));
        }
        return logger;
    }
}
