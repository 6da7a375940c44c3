// Stand-in for the server API's field types; the lower-case name is the type's name in a schema text.
package com.melnodor.sb;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public enum DataType {
    BOOL, INT, LONG, DOUBLE, STRING, TIMESTAMP, BLOB, TUPLE, LIST, CAPTURE, FUNCTION;

    /** A value for each data type, registered up front. */
    public static class Registry<V> {

        public static class Value<T> {
            public final T val;

            public Value(T val) {
                this.val = val;
            }
        }

        private final Map<DataType, V> values = new EnumMap<DataType, V>(DataType.class);
        private boolean finished;

        public Registry(V value, DataType... types) {
            for (DataType t : types) {
                values.put(t, value);
            }
        }

        public void register(EnumSet<DataType> types, V value) {
            if (finished) {
                throw new IllegalStateException("registry is closed");
            }
            for (DataType t : types) {
                values.put(t, value);
            }
        }

        public void finishedRegistering() {
            finished = true;
        }

        public V get(DataType type) {
            V v = values.get(type);
            if (v == null) {
                throw new IllegalArgumentException("no value registered for type " + type);
            }
            return v;
        }
    }

    public String getName() {
        return name().toLowerCase();
    }

    @Override
    public String toString() {
        return getName();
    }
}
