// Stand-in for the server API's tuple: the values of one schema's fields, read and written by
// field, name or index, with type checks, nulls, clone, a text form and a binary form
// (serialize) that ReadOnlyTupleRep reads back.
package com.melnodor.sb;

import com.melnodor.sb.util.ByteOrderedDataOutput;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

public class Tuple implements java.io.Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    protected final Schema schema;
    private final Object[] values;

    public Tuple(Schema schema) {
        this.schema = schema;
        this.values = new Object[schema.getFieldCount()];
    }

    public Schema getSchema() {
        return schema;
    }

    protected Object getValue(int index) {
        return values[index];
    }

    protected void setValue(int index, Object value) throws TupleException {
        values[index] = value;
    }

    private int index(Schema.Field f) throws TupleException {
        int i = f.getIndex();
        if (i >= 0 && i < schema.getFieldCount() && schema.getField(i).getName().equals(f.getName())) {
            return i;
        }
        return schema.getField(f.getName()).getIndex();
    }

    private int index(String name) throws TupleException {
        return schema.getField(name).getIndex();
    }

    private int index(int i) throws TupleException {
        if (i < 0 || i >= schema.getFieldCount()) {
            throw new TupleException("no field at index " + i);
        }
        return i;
    }

    private Object get(int i, DataType type) throws TupleException {
        Schema.Field f = schema.getField(i);
        if (f.getDataType() != type) {
            throw new TupleException("field " + f.getName() + " is of type " + f.getDataType() + ", not " + type);
        }
        Object v = getValue(i);
        if (v == null) {
            throw new TupleException("field " + f.getName() + " is null");
        }
        return v;
    }

    private void set(int i, DataType type, Object value) throws TupleException {
        Schema.Field f = schema.getField(i);
        if (f.getDataType() != type) {
            throw new TupleException("field " + f.getName() + " is of type " + f.getDataType() + ", not " + type);
        }
        setValue(i, value);
    }

    public boolean isNull(Schema.Field f) { return nullAt(f); }
    public boolean isNull(String name) { return nullAt(name); }
    public boolean isNull(int i) { return nullAt(i); }

    /** Whether the field (a Field, name or index) is null; IllegalArgumentException when there is no such field. */
    private boolean nullAt(Object field) {
        try {
            int i = field instanceof Schema.Field ? index((Schema.Field) field) : field instanceof String ? index((String) field) : index((int) field);
            return getValue(i) == null;
        } catch (TupleException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
    public void setNull(Schema.Field f) throws TupleException { setValue(index(f), null); }
    public void setNull(String name) throws TupleException { setValue(index(name), null); }
    public void setNull(int i) throws TupleException { setValue(index(i), null); }

    public int getInt(Schema.Field f) throws TupleException { return (Integer) get(index(f), DataType.INT); }
    public int getInt(String name) throws TupleException { return (Integer) get(index(name), DataType.INT); }
    public int getInt(int i) throws TupleException { return (Integer) get(index(i), DataType.INT); }
    public void setInt(Schema.Field f, int v) throws TupleException { set(index(f), DataType.INT, v); }
    public void setInt(String name, int v) throws TupleException { set(index(name), DataType.INT, v); }
    public void setInt(int i, int v) throws TupleException { set(index(i), DataType.INT, v); }

    public long getLong(Schema.Field f) throws TupleException { return (Long) get(index(f), DataType.LONG); }
    public long getLong(String name) throws TupleException { return (Long) get(index(name), DataType.LONG); }
    public long getLong(int i) throws TupleException { return (Long) get(index(i), DataType.LONG); }
    public void setLong(Schema.Field f, long v) throws TupleException { set(index(f), DataType.LONG, v); }
    public void setLong(String name, long v) throws TupleException { set(index(name), DataType.LONG, v); }
    public void setLong(int i, long v) throws TupleException { set(index(i), DataType.LONG, v); }

    public double getDouble(Schema.Field f) throws TupleException { return (Double) get(index(f), DataType.DOUBLE); }
    public double getDouble(String name) throws TupleException { return (Double) get(index(name), DataType.DOUBLE); }
    public double getDouble(int i) throws TupleException { return (Double) get(index(i), DataType.DOUBLE); }
    public void setDouble(Schema.Field f, double v) throws TupleException { set(index(f), DataType.DOUBLE, v); }
    public void setDouble(String name, double v) throws TupleException { set(index(name), DataType.DOUBLE, v); }
    public void setDouble(int i, double v) throws TupleException { set(index(i), DataType.DOUBLE, v); }

    public boolean getBoolean(Schema.Field f) throws TupleException { return (Boolean) get(index(f), DataType.BOOL); }
    public boolean getBoolean(String name) throws TupleException { return (Boolean) get(index(name), DataType.BOOL); }
    public boolean getBoolean(int i) throws TupleException { return (Boolean) get(index(i), DataType.BOOL); }
    public void setBoolean(Schema.Field f, boolean v) throws TupleException { set(index(f), DataType.BOOL, v); }
    public void setBoolean(String name, boolean v) throws TupleException { set(index(name), DataType.BOOL, v); }
    public void setBoolean(int i, boolean v) throws TupleException { set(index(i), DataType.BOOL, v); }

    public String getString(Schema.Field f) throws TupleException { return (String) get(index(f), DataType.STRING); }
    public String getString(String name) throws TupleException { return (String) get(index(name), DataType.STRING); }
    public String getString(int i) throws TupleException { return (String) get(index(i), DataType.STRING); }
    public void setString(Schema.Field f, String v) throws TupleException { set(index(f), DataType.STRING, v); }
    public void setString(String name, String v) throws TupleException { set(index(name), DataType.STRING, v); }
    public void setString(int i, String v) throws TupleException { set(index(i), DataType.STRING, v); }

    public Timestamp getTimestamp(Schema.Field f) throws TupleException { return (Timestamp) get(index(f), DataType.TIMESTAMP); }
    public Timestamp getTimestamp(String name) throws TupleException { return (Timestamp) get(index(name), DataType.TIMESTAMP); }
    public Timestamp getTimestamp(int i) throws TupleException { return (Timestamp) get(index(i), DataType.TIMESTAMP); }
    public void setTimestamp(Schema.Field f, Timestamp v) throws TupleException { set(index(f), DataType.TIMESTAMP, v); }
    public void setTimestamp(String name, Timestamp v) throws TupleException { set(index(name), DataType.TIMESTAMP, v); }
    public void setTimestamp(int i, Timestamp v) throws TupleException { set(index(i), DataType.TIMESTAMP, v); }

    public ByteArrayView getBlobBuffer(Schema.Field f) throws TupleException { return (ByteArrayView) get(index(f), DataType.BLOB); }
    public ByteArrayView getBlobBuffer(String name) throws TupleException { return (ByteArrayView) get(index(name), DataType.BLOB); }
    public ByteArrayView getBlobBuffer(int i) throws TupleException { return (ByteArrayView) get(index(i), DataType.BLOB); }
    public void setBlobBuffer(Schema.Field f, ByteArrayView v) throws TupleException { set(index(f), DataType.BLOB, v); }
    public void setBlobBuffer(String name, ByteArrayView v) throws TupleException { set(index(name), DataType.BLOB, v); }
    public void setBlobBuffer(int i, ByteArrayView v) throws TupleException { set(index(i), DataType.BLOB, v); }

    public Tuple getTuple(Schema.Field f) throws TupleException { return (Tuple) get(index(f), DataType.TUPLE); }
    public Tuple getTuple(String name) throws TupleException { return (Tuple) get(index(name), DataType.TUPLE); }
    public void setTuple(Schema.Field f, Tuple v) throws TupleException { set(index(f), DataType.TUPLE, v); }
    public void setTuple(String name, Tuple v) throws TupleException { set(index(name), DataType.TUPLE, v); }

    public void setList(Schema.Field f, List<?> v) throws TupleException { set(index(f), DataType.LIST, v); }
    public void setList(String name, List<?> v) throws TupleException { set(index(name), DataType.LIST, v); }
    public void setList(int i, List<?> v) throws TupleException { set(index(i), DataType.LIST, v); }

    /** The value of any field as its Java object (Integer, String, Timestamp, ByteArrayView, Tuple, List), or null. */
    public Object getField(Schema.Field f) throws TupleException { return getValue(index(f)); }
    public Object getField(String name) throws TupleException { return getValue(index(name)); }
    public Object getField(int i) throws TupleException { return getValue(index(i)); }

    public void setField(Schema.Field f, Object v) throws TupleException { setField(index(f), v); }
    public void setField(String name, Object v) throws TupleException { setField(index(name), v); }

    public void setField(int i, Object v) throws TupleException {
        Class<?> expected = javaType(schema.getField(index(i)).getDataType());
        if (v != null && !expected.isInstance(v)) {
            throw new TupleException("field " + schema.getField(i).getName() + " of type "
                    + schema.getField(i).getDataType() + " cannot hold a " + v.getClass().getSimpleName());
        }
        setValue(i, v);
    }

    static Class<?> javaType(DataType type) {
        switch (type) {
            case BOOL: return Boolean.class;
            case INT: return Integer.class;
            case LONG: return Long.class;
            case DOUBLE: return Double.class;
            case STRING: return String.class;
            case TIMESTAMP: return Timestamp.class;
            case BLOB: return ByteArrayView.class;
            case TUPLE: return Tuple.class;
            case LIST: return List.class;
            default: return Object.class;
        }
    }

    /** Turns a field's value into text. */
    public interface TupleFormatter {
        String format(Object value);
    }

    /** The formatter of the tuple text form: strings quoted, lists in brackets, tuples in parentheses. */
    public static TupleFormatter getTupleFormatter() {
        return v -> value(v, ',', '"', false, true, "null", BASE64, false);
    }

    public String getFieldAsString(Schema.Field f, TupleFormatter formatter) throws TupleException {
        return formatter.format(getValue(index(f)));
    }

    /** Sets every field to null. */
    public void clear() {
        Arrays.fill(values, null);
    }

    /** A writable copy holding the same values. */
    @Override
    public Tuple clone() throws CloneNotSupportedException {
        Tuple t = new Tuple(schema);
        for (int i = 0; i < values.length; i++) {
            t.values[i] = getValue(i);
        }
        return t;
    }

    /** Writes each field as a presence byte followed, when not null, by its value. */
    public void serialize(ByteOrderedDataOutput out) {
        for (int i = 0; i < schema.getFieldCount(); i++) {
            writeValue(out, schema.getField(i).getCompleteDataType(), getValue(i));
        }
    }

    private static void writeValue(ByteOrderedDataOutput out, CompleteDataType type, Object v) {
        out.writeByte(v == null ? 0 : 1);
        if (v == null) {
            return;
        }
        switch (type.getDataType()) {
            case BOOL: out.writeByte((Boolean) v ? 1 : 0); break;
            case INT: out.writeInt((Integer) v); break;
            case LONG: out.writeLong((Long) v); break;
            case DOUBLE: out.writeLong(Double.doubleToLongBits((Double) v)); break;
            case TIMESTAMP: out.writeLong(((Timestamp) v).toMsecs()); break;
            case STRING: writeBytes(out, ((String) v).getBytes(StandardCharsets.UTF_8)); break;
            case BLOB: writeBytes(out, ((ByteArrayView) v).copyBytes()); break;
            case TUPLE: ((Tuple) v).serialize(out); break;
            case LIST:
                out.writeInt(((List<?>) v).size());
                for (Object e : (List<?>) v) {
                    writeValue(out, type.getElementCompleteType(), e);
                }
                break;
            default: throw new IllegalArgumentException("cannot serialize a " + type + " field");
        }
    }

    private static void writeBytes(ByteOrderedDataOutput out, byte[] bytes) {
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /** The values in field order, comma separated: strings quoted, blobs in base64, null as null. */
    @Override
    public String toString() {
        return text(',', '"', false, true, "null", BASE64, false);
    }

    /** With field names ("name=value") when includeFieldNames; strings quoted, blobs as text. */
    public String toString(boolean includeFieldNames) {
        return text(',', '"', includeFieldNames, true, "null", STRING, false);
    }

    public String toString(boolean includeFieldNames, boolean quoteNullStrings) {
        return text(',', '"', includeFieldNames, includeFieldNames, "null", STRING, quoteNullStrings);
    }

    /**
     * The values separated by delimiter; strings in quote characters when quoteStrings (a null
     * string too when quoteNullStrings); blobs in hex when hexBlobs, else as text.
     */
    public String toString(char delimiter, char quote, boolean includeFieldNames, boolean quoteStrings,
            String nullValue, boolean hexBlobs, boolean quoteNullStrings) {
        return text(delimiter, quote, includeFieldNames, quoteStrings, nullValue, hexBlobs ? HEX : STRING, quoteNullStrings);
    }

    private static final int BASE64 = 0, HEX = 1, STRING = 2;

    private String text(char delimiter, char quote, boolean names, boolean quoteStrings, String nullValue, int blobs,
            boolean quoteNullStrings) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < schema.getFieldCount(); i++) {
            Schema.Field f = schema.getField(i);
            sb.append(i == 0 ? "" : String.valueOf(delimiter)).append(names ? f.getName() + "=" : "");
            boolean quoteNull = quoteNullStrings && quoteStrings && f.getDataType() == DataType.STRING;
            sb.append(getValue(i) == null && quoteNull ? quote + nullValue + quote
                    : value(getValue(i), delimiter, quote, names, quoteStrings, nullValue, blobs, quoteNullStrings));
        }
        return sb.toString();
    }

    private static String value(Object v, char delimiter, char quote, boolean names, boolean quoteStrings, String nullValue,
            int blobs, boolean quoteNullStrings) {
        if (v == null) {
            return nullValue;
        }
        if (v instanceof String) {
            String q = String.valueOf(quote);
            return quoteStrings ? q + ((String) v).replace(q, q + q) + q : (String) v;
        }
        if (v instanceof ByteArrayView) {
            byte[] b = ((ByteArrayView) v).copyBytes();
            return blobs == BASE64 ? Base64.getEncoder().encodeToString(b)
                    : blobs == HEX ? HexFormat.of().formatHex(b) : new String(b, StandardCharsets.UTF_8);
        }
        if (v instanceof Tuple) {
            return "(" + ((Tuple) v).text(delimiter, quote, names, quoteStrings, nullValue, blobs, quoteNullStrings) + ")";
        }
        if (v instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object e : (List<?>) v) {
                sb.append(sb.length() == 1 ? "" : String.valueOf(delimiter))
                        .append(value(e, delimiter, quote, names, quoteStrings, nullValue, blobs, quoteNullStrings));
            }
            return sb.append("]").toString();
        }
        return String.valueOf(v);
    }
}
