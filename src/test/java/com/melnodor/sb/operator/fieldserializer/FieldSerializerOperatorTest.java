/*
 * Tests the FieldSerializer operator end to end, by running the serialize app and feeding its
 * output to the deserialize app, and on its own, by setting input schema, direction, serialized
 * schema and field name on a bare operator and reading the message of the TypecheckException that
 * typecheck throws.
 */
package com.melnodor.sb.operator.fieldserializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.Schema;
import com.melnodor.sb.sbd.AppRunner;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.operator.TypecheckException;


import org.junit.Test;

public class FieldSerializerOperatorTest {

    /**
     * Requires exit code 0, so an app that fails typecheck fails the test here.
     */
    static String runApp(String appFile, String input) throws Exception {
        AppRunner runner = new AppRunner();
        String out = runner.run(AppRunner.app(appFile), input);
        assertEquals(0, runner.exitCode);
        return out;
    }

    @Test
    public void serializesAndDeserializesThroughTheHost() throws Exception {
        String serialized = runApp("apps/fieldserializer.properties", "1,\"widget\",2.5\n2,null,10\n");
        String[] lines = serialized.split("\n");
        assertEquals(2, lines.length);
        // Each line keeps field 1 and carries the rest as one text of Base64 alphabet characters.
        assertTrue(lines[0], lines[0].matches("0: 1,[A-Za-z0-9+/=]+"));
        String back = runApp("apps/fieldserializer-deserialize.properties", serialized);
        // The whole serialized output, stream prefixes included, is the deserializer's input; the
        // third field comes back as 10.0, a double, where 10 went in.
        assertEquals("0: 1,\"widget\",2.5\n0: 2,null,10.0\n", back);
    }

    private static String typecheckError(String input, String type, String serialized, String fieldName) throws Exception {
        FieldSerializerOperator op = new FieldSerializerOperator();
        op.setInputSchemas(new Schema[] { StreamBaseServer.parseSchema(input) });
        op.setOutputType(FieldSerializerOperator.ProcessorType.valueOf(type));
        // A null serialized schema stays null, the case the third rule checks.
        op.setSerializedSchema(serialized == null ? null : StreamBaseServer.parseSchema(serialized));
        op.setSerializedFieldName(fieldName);
        try {
            op.typecheck();
        } catch (TypecheckException e) {
            return e.getMessage();
        }
        fail("typecheck passed");
        return null;
    }

    @Test
    public void typecheckRules() throws Exception {
        assertTrue(typecheckError("a int, b string", "SERIALIZE", "b string, c int", "blob")
                .endsWith("field c is not contained in the input schema"));
        assertTrue(typecheckError("a int, b string", "SERIALIZE", "b int", "blob")
                .endsWith("field b, expected type string, got int"));
        // Serializing with no serialized schema at all is refused.
        assertTrue(typecheckError("a int", "SERIALIZE", null, "blob").contains("empty schema or has not been set"));
        assertEquals("The FieldSerializer operator does not support capture fields",
                typecheckError("a int, c capture", "SERIALIZE", "a int", "blob"));
        assertTrue(typecheckError("a int, b blob", "DESERIALIZE", "x int", "packed")
                .endsWith("Input schema does not have serialized field: packed"));
    }

    @Test
    public void deserializeRejectsABlobOfAnotherSchema() throws Exception {
        String serialized = runApp("apps/fieldserializer.properties", "1,\"widget\",2.5\n");
        // A serialized schema other than the blob's gives no output at all, while run still
        // returns normally.
        assertEquals("", new AppRunner().run(AppRunner.app("apps/fieldserializer-deserialize.properties",
                "property.SerializedSchema=name string, price double, extra int"), serialized));
    }
}
