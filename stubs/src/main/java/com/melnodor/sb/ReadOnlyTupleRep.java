// Stand-in for the server API's read-only tuple over serialized bytes: it reads back, from an
// array and offset, the binary form that Tuple.serialize writes.
package com.melnodor.sb;

import com.melnodor.sb.util.ByteArrayUtils;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ReadOnlyTupleRep extends Tuple {
    private final Object[] decoded;
    private int position;

    public ReadOnlyTupleRep(Schema schema, byte[] bytes, int offset, ByteArrayUtils bau) throws TupleException {
        super(schema);
        decoded = new Object[schema.getFieldCount()];
        reset(schema, bytes, offset, bau);
    }

    public ReadOnlyTupleRep(Schema schema, byte[] bytes, int offset, ByteOrder order) {
        super(schema);
        decoded = new Object[schema.getFieldCount()];
        try {
            reset(schema, bytes, offset, ByteArrayUtils.get(order));
        } catch (TupleException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** Points this tuple at other bytes of the same schema. */
    public void reset(Schema schema, byte[] bytes, int offset, ByteArrayUtils bau) throws TupleException {
        position = offset;
        try {
            for (int i = 0; i < decoded.length; i++) {
                decoded[i] = readValue(schema.getField(i).getCompleteDataType(), bytes, bau);
            }
        } catch (IndexOutOfBoundsException e) {
            throw new TupleException("serialized tuple is truncated");
        }
    }

    private Object readValue(CompleteDataType type, byte[] b, ByteArrayUtils bau) throws TupleException {
        if (b[position++] == 0) {
            return null;
        }
        switch (type.getDataType()) {
            case BOOL: return b[position++] != 0;
            case INT: position += 4; return bau.getInt(b, position - 4);
            case LONG: position += 8; return bau.getLong(b, position - 8);
            case DOUBLE: position += 8; return Double.longBitsToDouble(bau.getLong(b, position - 8));
            case TIMESTAMP: position += 8; return new Timestamp(bau.getLong(b, position - 8));
            case STRING: return new String(readBytes(b, bau), StandardCharsets.UTF_8);
            case BLOB: return ByteArrayView.makeView(readBytes(b, bau));
            case TUPLE:
                Tuple t = type.getSchema().createTuple();
                for (int i = 0; i < t.getSchema().getFieldCount(); i++) {
                    t.setValue(i, readValue(t.getSchema().getField(i).getCompleteDataType(), b, bau));
                }
                return t;
            case LIST:
                int n = bau.getInt(b, position);
                position += 4;
                List<Object> list = new ArrayList<Object>(n);
                for (int i = 0; i < n; i++) {
                    list.add(readValue(type.getElementCompleteType(), b, bau));
                }
                return list;
            default: throw new TupleException("cannot read a " + type + " field");
        }
    }

    private byte[] readBytes(byte[] b, ByteArrayUtils bau) {
        int n = bau.getInt(b, position);
        byte[] out = new byte[n];
        System.arraycopy(b, position + 4, out, 0, n);
        position += 4 + n;
        return out;
    }

    @Override
    protected Object getValue(int index) {
        return decoded[index];
    }

    @Override
    protected void setValue(int index, Object value) throws TupleException {
        throw new TupleException("tuple is read-only");
    }
}
