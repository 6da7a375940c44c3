// Stand-in for the server API's schema helpers called by the plug-ins.
package com.melnodor.sb;

public class SchemaUtil {

    public static boolean hasCapture(Schema schema) {
        for (Schema.Field f : schema.getFields()) {
            if (f.getDataType() == DataType.CAPTURE
                    || (f.getDataType() == DataType.TUPLE && hasCapture(f.getCompleteDataType().getSchema()))) {
                return true;
            }
        }
        return false;
    }

    /** A guess of a serialized tuple's size: 8 bytes a field plus 32 for each variable-length one. */
    public static int getApproximateSize(Schema schema) {
        int size = 0;
        for (Schema.Field f : schema.getFields()) {
            DataType t = f.getDataType();
            size += 9 + (t == DataType.STRING || t == DataType.BLOB || t == DataType.LIST ? 32 : 0);
        }
        return size;
    }
}
