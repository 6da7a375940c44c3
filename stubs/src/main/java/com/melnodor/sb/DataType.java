// Stand-in for the server API's field types; the lower-case name is the type's name in a schema text.
package com.melnodor.sb;

public enum DataType {
    BOOL, INT, LONG, DOUBLE, STRING, TIMESTAMP, BLOB, TUPLE, LIST, CAPTURE;

    public String getName() {
        return name().toLowerCase();
    }

    @Override
    public String toString() {
        return getName();
    }
}
