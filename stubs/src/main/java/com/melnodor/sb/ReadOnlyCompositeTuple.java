// Stand-in for the server API's read-only composite tuple: each field of its schema is read, by
// name, from the first of its part tuples whose schema has that field.
package com.melnodor.sb;

public class ReadOnlyCompositeTuple extends Tuple {
    private final int[] part;
    private final int[] partIndex;
    private Tuple[] parts;

    public ReadOnlyCompositeTuple(Schema schema, Schema[] partSchemas) throws TupleException {
        super(schema);
        part = new int[schema.getFieldCount()];
        partIndex = new int[schema.getFieldCount()];
        for (int i = 0; i < part.length; i++) {
            String name = schema.getField(i).getName();
            part[i] = -1;
            for (int p = 0; p < partSchemas.length && part[i] < 0; p++) {
                if (partSchemas[p].hasField(name)) {
                    part[i] = p;
                    partIndex[i] = partSchemas[p].getFieldIndex(name);
                }
            }
            if (part[i] < 0) {
                throw new TupleException("field " + name + " is in none of the composite's parts");
            }
        }
    }

    public void reset(Tuple[] parts) {
        this.parts = parts;
    }

    @Override
    protected Object getValue(int index) {
        return parts[part[index]].getValue(partIndex[index]);
    }

    @Override
    protected void setValue(int index, Object value) throws TupleException {
        throw new TupleException("tuple is read-only");
    }
}
