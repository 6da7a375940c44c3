// Stand-in for the server API's tuple comparison helper.
package com.melnodor.sb;

import java.util.EnumSet;
import java.util.Objects;

public class TupleUtil {

    /**
     * Null when the two tuples hold equal values, else a description of the first difference.
     * Fields are paired by position with CopyByIndex, else by name; IgnoreTimestampFields skips
     * timestamp fields.
     */
    public static String tupleEquals(Tuple a, Tuple b, EnumSet<TupleCopier.Options> options) throws TupleException {
        boolean byIndex = options.contains(TupleCopier.Options.CopyByIndex);
        if (byIndex && a.getSchema().getFieldCount() != b.getSchema().getFieldCount()) {
            return "the tuples have different field counts";
        }
        for (Schema.Field f : a.getSchema().getFields()) {
            if (f.getDataType() == DataType.TIMESTAMP && options.contains(TupleCopier.Options.IgnoreTimestampFields)) {
                continue;
            }
            if (!byIndex && !b.getSchema().hasField(f.getName())) {
                return "field " + f.getName() + " is missing from the second tuple";
            }
            Object other = byIndex ? b.getField(f.getIndex()) : b.getField(f.getName());
            if (!Objects.equals(a.getField(f.getIndex()), other)) {
                return "field " + f.getName() + " differs: " + a.getField(f.getIndex()) + " != " + other;
            }
        }
        return null;
    }
}
