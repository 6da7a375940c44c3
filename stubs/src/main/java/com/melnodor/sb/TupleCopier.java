// Stand-in for the server API's tuple copier: copies the fields of one schema into the
// same-named (or, by index, same-position) fields of another.
package com.melnodor.sb;

public class TupleCopier {

    public enum Options {
        CopyByIndex, IgnoreTimestampFields
    }

    private final int[] from;

    public TupleCopier(Schema fromSchema, Schema toSchema, boolean copyByIndex) throws TupleException {
        from = new int[toSchema.getFieldCount()];
        for (int i = 0; i < from.length; i++) {
            Schema.Field to = toSchema.getField(i);
            from[i] = copyByIndex ? (i < fromSchema.getFieldCount() ? i : -1) : fromSchema.getFieldIndex(to.getName());
            if (from[i] >= 0 && !fromSchema.getField(from[i]).getCompleteDataType().equals(to.getCompleteDataType())) {
                throw new TupleException("field " + to.getName() + " is " + fromSchema.getField(from[i]).getCompleteDataType()
                        + " in the source and " + to.getCompleteDataType() + " in the target");
            }
        }
    }

    /** Fields of the target that the source lacks are set to null. */
    public void copyTuple(Tuple source, Tuple target) throws TupleException {
        for (int i = 0; i < from.length; i++) {
            target.setValue(i, from[i] < 0 ? null : source.getValue(from[i]));
        }
    }
}
