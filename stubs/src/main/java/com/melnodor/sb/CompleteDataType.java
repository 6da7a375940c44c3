// Stand-in for the server API's complete field type: a DataType, plus the schema of a tuple field
// or the element type of a list field.
package com.melnodor.sb;

import java.util.Objects;

public class CompleteDataType implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private final DataType type;
    private final Schema schema;
    private final CompleteDataType element;

    private CompleteDataType(DataType type, Schema schema, CompleteDataType element) {
        this.type = type;
        this.schema = schema;
        this.element = element;
    }

    public static CompleteDataType forSimpleType(DataType type) {
        return new CompleteDataType(type, null, null);
    }

    public static CompleteDataType forInt() {
        return forSimpleType(DataType.INT);
    }

    public static CompleteDataType forString() {
        return forSimpleType(DataType.STRING);
    }

    public static CompleteDataType forBoolean() {
        return forSimpleType(DataType.BOOL);
    }

    public static CompleteDataType forTimestamp() {
        return forSimpleType(DataType.TIMESTAMP);
    }

    public static CompleteDataType forTuple(Schema schema) {
        return new CompleteDataType(DataType.TUPLE, schema, null);
    }

    public static CompleteDataType forList(CompleteDataType element) {
        return new CompleteDataType(DataType.LIST, null, element);
    }

    public DataType getDataType() {
        return type;
    }

    public Schema getSchema() {
        return schema;
    }

    public CompleteDataType getElementCompleteType() {
        return element;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CompleteDataType)) {
            return false;
        }
        CompleteDataType c = (CompleteDataType) o;
        return type == c.type && Objects.equals(schema, c.schema) && Objects.equals(element, c.element);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, schema, element);
    }

    @Override
    public String toString() {
        if (type == DataType.TUPLE) {
            return "tuple(" + schema + ")";
        }
        return type == DataType.LIST ? "list(" + element + ")" : type.toString();
    }
}
