// Stand-in for the server API's adapter helpers: an adapter's slf4j logger, its log4j level set
// from the adapter's LogLevel property.
package com.melnodor.sb.adapter.common;

import com.melnodor.sb.Schema;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdapterUtil {

    /**
     * Checks that the schema of a port holds each field of the expected schema with the same type
     * (in the same position when inOrder).
     */
    public static void validateSchema(Operator op, Schema expected, Schema actual, boolean inOrder, int port, String portName)
            throws TypecheckException {
        for (Schema.Field f : expected.getFields()) {
            int i = actual == null ? -1 : actual.getFieldIndex(f.getName());
            if (i < 0 || (inOrder && i != f.getIndex()) || !actual.getField(i).getCompleteDataType().equals(f.getCompleteDataType())) {
                throw new TypecheckException(op.getLocation(), "the schema of the " + portName + " port (input port " + port
                        + ") must have the field " + f + (inOrder ? " at position " + f.getIndex() : ""));
            }
        }
    }

    public static Logger getLogger(Operator op, Operator.LogLevel level) {
        Logger logger = LoggerFactory.getLogger(op.getClass().getName() + "." + op.getName());
        if (level != null) {
            org.apache.log4j.Logger.getLogger(logger.getName()).setLevel(Level.toLevel(level.name()));
        }
        return logger;
    }
}
