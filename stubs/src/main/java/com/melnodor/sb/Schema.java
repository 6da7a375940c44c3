// Stand-in for the server API's schema: an ordered list of named, typed fields. Tuples of a schema
// are made with createTuple; the hash is the MD5 digest of the schema's text.
package com.melnodor.sb;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Schema implements java.io.Serializable, Iterable<Schema.Field> {
    private static final long serialVersionUID = 1L;


    public static class Field implements java.io.Serializable {
        private static final long serialVersionUID = 1L;

        private final String name;
        private final CompleteDataType type;
        private final int index;

        public Field(String name, CompleteDataType type) {
            this(name, type, -1);
        }

        private Field(String name, CompleteDataType type, int index) {
            this.name = name;
            this.type = type;
            this.index = index;
        }

        public String getName() {
            return name;
        }

        public DataType getDataType() {
            return type.getDataType();
        }

        public CompleteDataType getCompleteDataType() {
            return type;
        }

        /** The fields of a tuple field's schema. */
        public Field[] getNestedFields() throws TupleException {
            if (type.getSchema() == null) {
                throw new TupleException("field " + name + " is not a tuple");
            }
            return type.getSchema().getFields();
        }

        /** The complete type of a list field's elements. */
        public CompleteDataType getElementType() {
            return type.getElementCompleteType();
        }

        public int getIndex() {
            return index;
        }

        @Override
        public String toString() {
            return name + " " + type;
        }
    }

    private final String name;
    private final Field[] fields;
    private final Map<String, Integer> indexes = new HashMap<String, Integer>();

    public Schema(String name, List<Field> fields) {
        this(name, fields.toArray(new Field[0]));
    }

    public Schema(String name, Field[] fields) {
        this.name = name;
        this.fields = new Field[fields.length];
        for (int i = 0; i < fields.length; i++) {
            this.fields[i] = new Field(fields[i].getName(), fields[i].getCompleteDataType(), i);
            indexes.put(fields[i].getName(), i);
        }
    }

    public static Field createField(DataType type, String name) {
        return new Field(name, CompleteDataType.forSimpleType(type));
    }

    public static Field createListField(String name, CompleteDataType elementType) {
        return new Field(name, CompleteDataType.forList(elementType));
    }

    public static Field createTupleField(String name, Schema schema) {
        return new Field(name, CompleteDataType.forTuple(schema));
    }

    public String getName() {
        return name;
    }

    public List<Field> fields() {
        return Arrays.asList(fields.clone());
    }

    @Override
    public Iterator<Field> iterator() {
        return fields().iterator();
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public Field getField(String fieldName) throws TupleException {
        int i = getFieldIndex(fieldName);
        if (i < 0) {
            throw new TupleException("field " + fieldName + " does not exist in schema (" + this + ")");
        }
        return fields[i];
    }

    public boolean hasField(String fieldName) {
        return indexes.containsKey(fieldName);
    }

    /** The field's position, or -1 when the schema has no such field. */
    public int getFieldIndex(String fieldName) {
        Integer i = indexes.get(fieldName);
        return i == null ? -1 : i;
    }

    /** Whether the two schemas have fields of the same types in the same order. */
    public boolean sameFieldTypes(Schema other) {
        if (other.getFieldCount() != fields.length) {
            return false;
        }
        for (int i = 0; i < fields.length; i++) {
            if (!fields[i].getCompleteDataType().equals(other.getField(i).getCompleteDataType())) {
                return false;
            }
        }
        return true;
    }

    public String toHumanString() {
        return "(" + this + ")";
    }

    public Tuple createTuple() {
        return new Tuple(this);
    }

    public ByteOrder getByteOrder() {
        return ByteOrder.BIG_ENDIAN;
    }

    public byte[] getHash() {
        try {
            return MessageDigest.getInstance("MD5").digest(toString().getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Schema && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        String s = Arrays.toString(fields);
        return s.substring(1, s.length() - 1);
    }
}
