// Stand-in for the server API's tuple copier: copies into each field of a target schema the
// same-named (or, by index, same-position) field of a source schema.
package com.melnodor.sb;

import java.util.EnumSet;

public class TupleCopier {

    public enum Options {
        CopyByIndex, CopyByName, Strict, IgnoreTimestampFields
    }

    private final int[] from;

    public TupleCopier(Schema fromSchema, Schema toSchema, boolean copyByIndex) throws TupleException {
        this(fromSchema, toSchema, EnumSet.of(copyByIndex ? Options.CopyByIndex : Options.CopyByName));
    }

    /**
     * Every target field needs a source field of the same type; with Strict the two schemas must
     * also have the same number of fields.
     */
    public TupleCopier(Schema fromSchema, Schema toSchema, EnumSet<Options> options) throws TupleException {
        boolean byIndex = options.contains(Options.CopyByIndex);
        if (options.contains(Options.Strict) && fromSchema.getFieldCount() != toSchema.getFieldCount()) {
            throw new TupleException("schema (" + fromSchema + ") does not match (" + toSchema + ")");
        }
        from = new int[toSchema.getFieldCount()];
        for (int i = 0; i < from.length; i++) {
            Schema.Field to = toSchema.getField(i);
            from[i] = byIndex ? (i < fromSchema.getFieldCount() ? i : -1) : fromSchema.getFieldIndex(to.getName());
            if (from[i] < 0) {
                throw new TupleException("field " + to.getName() + " is not in the source schema (" + fromSchema + ")");
            }
            if (!fromSchema.getField(from[i]).getCompleteDataType().equals(to.getCompleteDataType())) {
                throw new TupleException("field " + to.getName() + " is " + fromSchema.getField(from[i]).getCompleteDataType()
                        + " in the source and " + to.getCompleteDataType() + " in the target");
            }
        }
    }

    public void copyTuple(Tuple source, Tuple target) throws TupleException {
        for (int i = 0; i < from.length; i++) {
            target.setValue(i, source.getValue(from[i]));
        }
    }
}
