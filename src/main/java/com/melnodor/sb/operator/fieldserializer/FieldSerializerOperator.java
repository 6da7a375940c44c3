/*
 * Packs a configured subset of an input tuple's fields into one blob field, or unpacks such a blob
 * back into separate fields, on one input and one output port. Typecheck picks a
 * SerializeProcessor or DeSerializeProcessor from the output type and lets it check the schemas
 * and build the output schema. It also prepares the byte-order helper, the reusable buffer and the
 * 4-byte protocol version that both directions share. Init must follow typecheck, because the
 * processor it calls is created there, and each processTuple call is then handed to that
 * processor. Every blob starts with a preamble holding the serialized schema's hash and the
 * protocol version; serialize writes it and deserialize checks it.
 */
package com.melnodor.sb.operator.fieldserializer;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.DataType;
import com.melnodor.sb.ReadOnlyCompositeTuple;
import com.melnodor.sb.ReadOnlyTupleRep;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.packet.Protocol;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.ByteArrayUtils;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FieldSerializerOperator extends Operator implements Parameterizable {

    /**
     * Direction chosen by the outputType parameter: SERIALIZE builds the blob, DESERIALIZE expands
     * it back into fields.
     */
    enum ProcessorType {
        SERIALIZE, DESERIALIZE
    }

    /**
     * Name of the blob field; serialize writes it and deserialize reads it.
     */
    private String serializedFieldName = "serializedFields";
    private Schema serializedSchema;
    private ProcessorType outputType;
    private Schema inputSchema;
    /**
     * One buffer is reused for every serialized tuple; each call rewinds it to 0, so its contents
     * describe only the latest tuple.
     */
    private ByteOrderedDataOutput buffer;
    private Processor processor;
    /**
     * Protocol version as 4 bytes in the serialized schema's byte order; it is filled in
     * typecheck, then written into or compared against each preamble.
     */
    private final byte[] currentProtocol = new byte[4];
    /**
     * Byte-order helper matching the serialized schema, set in typecheck and passed to each
     * deserialized tuple view.
     */
    private ByteArrayUtils bau;

    /**
     * The operator calls typecheck, then getOutputSchema, then init, then processTuple once per
     * tuple.
     */
    private interface Processor {

        void typecheck() throws TypecheckException;

        void processTuple(int inputPort, Tuple inputTuple) throws StreamBaseException;

        Schema getOutputSchema();

        void init() throws TupleException;
    }

    private class SerializeProcessor implements Processor {

        SerializeProcessor() {
            // Needs serializedSchema to be set; the operator's typecheck rejects a null or
            // field-less schema before constructing this.
            this.serializedTuple = serializedSchema.createTuple();
        }

        private final Tuple serializedTuple;
        private ReadOnlyCompositeTuple outputTuple;
        private Tuple outputBlobTuple;
        private Schema outputSchema;
        private Schema.Field serializedField;
        private TupleCopier input2serialized;

        public Schema getOutputSchema() {
            return this.outputSchema;
        }

        public void init() throws TupleException {
            // Output is read as the input tuple joined with the one-field blob tuple; it is built
            // once and reset for each tuple.
            this.outputTuple = new ReadOnlyCompositeTuple(getRuntimeOutputSchema(0), new Schema[] { getRuntimeInputSchema(0), outputBlobTuple.getSchema() });
        }

        public void processTuple(int port, Tuple inputTuple) throws StreamBaseException {
            // Copies only the fields named in the serialized schema out of the input tuple.
            this.input2serialized.copyTuple(inputTuple, this.serializedTuple);
            // Rewinds the buffer and writes the hash and protocol bytes, so the tuple bytes follow
            // the preamble.
            generateBlobPreamble();
            this.serializedTuple.serialize(buffer);
            // The blob spans the buffer from 0 to the current position, covering the preamble plus
            // the tuple bytes.
            outputBlobTuple.setBlobBuffer(this.serializedField, ByteArrayView.makeView(buffer.getBuffer(),  0, buffer.getPosition()));
            // Fields that are not serialized come from inputTuple; the blob comes from
            // outputBlobTuple.
            this.outputTuple.reset(new Tuple[] { inputTuple, this.outputBlobTuple });
            sendOutput(0, this.outputTuple);
        }

        /* (non-Javadoc)
         * @see com.melnodor.sb.operator.fieldserializer.FieldSerializerOperator.Processor#typecheck()
         */
        @Override
        public void typecheck() throws  TypecheckException {

            // First pass: every serialized field must exist by name in the input schema.
            for (Schema.Field f:serializedSchema.getFields())
                try {
                    inputSchema.getField(f.getName());
                } catch (TupleException e) {
                    throw new PropertyTypecheckException(FieldSerializerOperator.this, "SerializedSchema", Msg.format("{0}: field {1} is not contained in the input schema", getName(), f.getName()));
                }

            List<Schema.Field> preservedFieldList = new ArrayList<Schema.Field>();
            // Second pass: an input field that is also in the serialized schema must have an
            // identical complete type; if getField throws, the field is not serialized and is kept
            // in the output.
            for (Schema.Field f:inputSchema.getFields()) {
                try {
                    Schema.Field ssField = serializedSchema.getField(f.getName());
                    if ( !f.getCompleteDataType().equals(ssField.getCompleteDataType())) {
                        // The message reports the input's type as expected and the serialized
                        // schema's type as got.
                        throw new PropertyTypecheckException(
                                FieldSerializerOperator.this,
                                "SerializedSchema",
                                Msg.format("{0}: field {1}, expected type {2}, got {3}",
                                        getName(), f.getName(), f.getCompleteDataType(), ssField.getCompleteDataType()));
                    }
                } catch (TupleException e) {
                    preservedFieldList.add(f);
                }
            }
            Schema preservedSchema = new Schema(null, preservedFieldList);
            Schema outputBlobSchema = new Schema(null, new Schema.Field[] { Schema.createField(DataType.BLOB, serializedFieldName) });
            // Output keeps the preserved input fields in input order, followed by the blob field;
            // for input a,b,c with b serialized, the output is a,c,serializedFields.
            Schema combinedSchema = new Schema(null,
                    Util.addManyArrays(preservedSchema.getFields(),
                            outputBlobSchema.getFields()));
            this.outputBlobTuple = outputBlobSchema.createTuple();
            try {
                // Failures here are reported against the SerializedFieldName property.
                this.input2serialized = new TupleCopier(inputSchema, serializedSchema, false);
                outputSchema = combinedSchema;
                serializedField = outputBlobSchema.getField(serializedFieldName);
            } catch (TupleException e) {
                throw new PropertyTypecheckException(FieldSerializerOperator.this, "SerializedFieldName", e);
            }
        }
    }

    private class DeSerializeProcessor implements Processor {

        private ReadOnlyTupleRep serializedTuple;
        private ReadOnlyCompositeTuple outputTuple;
        private Schema outputSchema;
        private Schema.Field serializedField;

        public Schema getOutputSchema() {
            return this.outputSchema;
        }

        public void processTuple(int port, Tuple inputTuple) throws StreamBaseException {

            // Uses the blob field that init looked up in the runtime input schema.
            ByteArrayView serializedBytes = inputTuple.getBlobBuffer(serializedField);

            // Check blob header
            validateBlobPreamble(serializedBytes.array(), serializedBytes.offset());

            // create or reset serialized tuple
            // tuple header data includes the preface to the blob (see the blob preamble discussion below).
            // Add the size of this to the tuple's position in the buffer.
            if (this.serializedTuple == null) {
                // Tuple bytes start after the 16-byte hash and the 4-byte version; a blob at
                // offset 10 has its hash at 10..25, its version at 26..29 and its tuple at 30. The
                // view is created on the first tuple and reset for later ones.
                this.serializedTuple = new ReadOnlyTupleRep(serializedSchema,
                        serializedBytes.array(),
                        currentProtocol.length + 16 + serializedBytes.offset(),
                        bau);
            }
            else {
                this.serializedTuple.reset(serializedSchema,  serializedBytes.array(),
                        currentProtocol.length + 16 + serializedBytes.offset(),
                        bau);
            }
            // Input fields come from inputTuple; the serialized fields come from the decoded view.
            this.outputTuple.reset(new Tuple[] { inputTuple, this.serializedTuple });
            sendOutput(0, outputTuple);
        }

        public void init() throws TupleException {
            // The sources are the full runtime input, which still holds the blob field, and the
            // serialized schema.
            this.outputTuple = new ReadOnlyCompositeTuple(getRuntimeOutputSchema(0), new Schema[] { getRuntimeInputSchema(0), serializedSchema } );
            this.serializedField = getRuntimeInputSchema(0).getField(serializedFieldName);
        }

        /* (non-Javadoc)
         * @see com.melnodor.sb.operator.fieldserializer.FieldSerializerOperator.Processor#typecheck()
         */
        @Override
        public void typecheck() throws TypecheckException  {
            // An index of -1 means the input has no field of that name.
            int serialFieldIndex = inputSchema.getFieldIndex(serializedFieldName);
            if (-1 == serialFieldIndex) {
                throw new PropertyTypecheckException(FieldSerializerOperator.this, "SerializedFieldName", Msg.format("{0}: Input schema does not have serialized field: {1}", getName(), serializedFieldName));
            }

            List<Schema.Field> outputFields = new ArrayList<Schema.Field>( Arrays.asList(inputSchema.getFields()) );
            // Passing an int selects List.remove(int), which drops the blob field by position.
            outputFields.remove(serialFieldIndex);
            Schema schemaWithOutSerializedField = new Schema(null, outputFields);
            // Output is the input fields without the blob, then all serialized fields; input
            // a,serializedFields with b,c serialized gives a,b,c.
            Schema serialFields = new Schema(null, Util.addManyArrays(schemaWithOutSerializedField.getFields(), serializedSchema.getFields()));
            outputSchema = serialFields;
        }
    }

    public FieldSerializerOperator() {
        setPortHints(1, 1);
        setDisplayName("Field Serializer");
        setShortDisplayName("TIBCO StreamBase Field Serializer Operator");
        setReuseTuple(true);
    }

    @Override
    public void typecheck() throws TypecheckException {
        requireInputPortCount(1);
        // Both processors and the preamble hash depend on the serialized schema, so a null or
        // field-less one fails here.
        if (this.serializedSchema == null || this.serializedSchema.getFieldCount() == 0) {
            throw new TypecheckException(getLocation(), Msg.format("Parameter \"{0}\" results in an empty schema or has not been set", "SerializedSchema"));
        }
        this.inputSchema = getTypecheckInputSchema(0);

        switch (this.outputType) {
            case SERIALIZE:
                this.processor = new SerializeProcessor();
                break;
            case DESERIALIZE:
                this.processor = new DeSerializeProcessor();
                break;
            default:
                throw new TypecheckException("Invalid outputType: " + this.outputType);
        }

        // Must run before getOutputSchema, which returns the schema this step computes.
        this.processor.typecheck();
        setOutputSchema(0, this.processor.getOutputSchema() );
        // A capture field in either the input or the output schema fails typecheck; the
        // serialization setup below runs only when neither has one.
        if ( ! SchemaUtil.hasCapture(getTypecheckInputSchema(0)) && ! SchemaUtil.hasCapture(getTypecheckOutputSchema(0)))
        {
            this.bau = ByteArrayUtils.get(this.serializedSchema.getByteOrder());
            this.buffer = new ByteOrderedDataOutput(SchemaUtil.getApproximateSize(this.serializedSchema), this.serializedSchema.getByteOrder());
            // Encodes PROTOCOL_VERSION in the schema's byte order, so the byte-wise check in
            // validateBlobPreamble matches what serialize wrote.
            this.bau.putInt(this.currentProtocol, 0, Protocol.PROTOCOL_VERSION);
        }
        else {
            throw new TypecheckException("The FieldSerializer operator does not support capture fields");
        }
    }

    @Override
    public void init() throws StreamBaseException {
        // The processor exists only once typecheck has run.
        this.processor.init();
    }


    //
    // Blob Preamble
    // In order to be able to deserialize a blob a FieldSerializer operator must
    // be able to verify a few things about its contents.
    // 1) The schema of the blob should match that of the specified serialize field schema.
    // 2) Its protocol version should match that which is to be deserialized.
    //
    // To this end the preamble consists of the 16-byte hash of the serialized schema,
    // placed immediately before the bytes of the blob that contain the actual tuple representation.
    // After the hash comes the protocol version, which is a 4-byte int.
    //
    // That's the driver for the following methods.
    //
    private void generateBlobPreamble() {
        // Rewinding makes each blob start at index 0; bytes beyond the new end are left outside
        // the blob view.
        buffer.setPosition(0);
        byte[] hash = serializedSchema.getHash();
        buffer.write(hash);
        buffer.write(currentProtocol);
    }

    private void validateBlobPreamble(byte[] serializedTuple, int offset) throws StreamBaseException {
        byte[] sourceHash = serializedSchema.getHash();
        // A single differing hash byte rejects the tuple.
        for (int i=0; i<sourceHash.length; ++i) {
            if (sourceHash[i] != serializedTuple[offset+i]) {
                throw new StreamBaseException(Msg.format("{0}: serialized field schema does not match schema defined in this operator", getName()));
            }
        }

        for (int i=0; i<currentProtocol.length;++i) {
            if (currentProtocol[i] != serializedTuple[offset+sourceHash.length+i]) {
                // On a mismatch, the 4 stored bytes are decoded as an int in the schema's byte
                // order for the error message.
                ByteArrayUtils bau = ByteArrayUtils.get(this.serializedSchema.getByteOrder());
                int  badProtocol = bau.getInt(serializedTuple, offset+sourceHash.length);
                throw new StreamBaseException(Msg.format("{0}: serialized field has invalid protocol.  Expected {1}, got {2}", getName(), Protocol.PROTOCOL_VERSION, badProtocol));
            }
        }
    }

    @Override
    public void processTuple(int port, Tuple inputTuple) throws StreamBaseException {
        this.processor.processTuple(port, inputTuple);
    }

    @Override
    public URL getIconResource(IconKind iconType) {
        switch (iconType) {
            case CANVAS_OVERLAY_ICON:
                return getClass().getResource("48x48.png");
            case PALETTE_ICON_LARGE:
                return getClass().getResource("32x32.png");
            case PALETTE_ICON_SMALL:
                return getClass().getResource("16x16.png");
        }
        // Any other icon kind has no image.
        return null;
    }

    public String getSerializedFieldName() {
        return this.serializedFieldName;
    }

    public void setSerializedFieldName(String serializedFieldName) {
        this.serializedFieldName = serializedFieldName;
    }

    public ProcessorType getOutputType() {
        return this.outputType;
    }

    public void setOutputType(ProcessorType outputType) {
        this.outputType = outputType;
    }

    /**
     * @return the serializedSchema
     */
    public Schema getSerializedSchema() {
        return this.serializedSchema;
    }

    /**
     * @param serializedSchema the serializedSchema to set
     */
    public void setSerializedSchema(Schema serializedSchema) {
        // Used at the next typecheck, where it is checked for fields and supplies the hash and
        // byte order.
        this.serializedSchema = serializedSchema;
    }

}
