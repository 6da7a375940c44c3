/*
 * Checks XMLNormalizer end to end. Each test initializes it with an output schema, index-paired
 * arrays of paths and output field names, the name of the parent element, an error field, and
 * input-to-output passthrough field lists. It then parses XML strings and compares the resulting
 * tuples' string forms. The tests cover one tuple per parent element, copied input fields,
 * attribute and predicate paths, entity decoding, and errors that are reported instead of thrown.
 */
package com.melnodor.sb.XMLNormalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.sbd.StreamBaseServer;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.xml.sax.InputSource;

public class XMLNormalizerTest {

    /**
     * Paired by index with FIELDS. "price@cur" reads the cur attribute of price into currency. The
     * predicate path fills english only from a note whose lang is en.
     */
    private static final String[] PATHS = { "sku", "price", "price@cur", "note[@lang=\"en\"]" };
    private static final String[] FIELDS = { "sku", "price", "currency", "english" };

    @Test
    public void oneTuplePerParentElementWithPassedInputFields() throws Exception {
        Schema out = StreamBaseServer.parseSchema("order int, sku string, price string, currency string, english string, error string");
        Schema in = StreamBaseServer.parseSchema("id int");
        XMLNormalizer n = new XMLNormalizer();
        // The two trailing lists copy input field id into output field order, so every tuple
        // starts with 42.
        n.init(out, PATHS, FIELDS, "item", "error",
                Arrays.asList(in.getField("id")), Arrays.asList(out.getField("order")));
        Tuple input = StreamBaseServer.parseTuple(in, "42");
        List<Tuple> tuples = n.parse(new InputSource(new StringReader(
                "<order><item><sku>A1</sku><price cur=\"USD\">2.50</price><note lang=\"en\">fragile</note></item>"
                        + "<item><sku>B2</sku><note lang=\"de\">zerbrechlich</note></item><item/></order>")), input);
        // There are three item elements but only two tuples, so the empty item yields none. In the
        // second tuple price and currency are null because there is no price element, and english
        // is null because its note has lang de.
        assertEquals(2, tuples.size());
        assertEquals("42,\"A1\",\"2.50\",\"USD\",\"fragile\",null", tuples.get(0).toString());
        assertEquals("42,\"B2\",null,null,null,null", tuples.get(1).toString());
        // A second parse on the same instance shows that entities are decoded in both element text
        // and predicate-matched text.
        tuples = n.parse(new InputSource(new StringReader("<r><item><sku>A&amp;B</sku><note lang=\"en\">x &lt; y</note></item></r>")), input);
        assertEquals("42,\"A&B\",null,null,\"x < y\",null", tuples.get(0).toString());
    }

    @Test
    public void errorsAreReportedNotThrown() throws Exception {
        Schema out = StreamBaseServer.parseSchema("sku string, count int, error string");
        XMLNormalizer n = new XMLNormalizer();
        try {
            // Output field "nope" is not in the schema, so init rejects it with a
            // TypecheckException instead of failing later during parsing.
            n.init(out, new String[] { "sku" }, new String[] { "nope" }, "item", "error", Collections.emptyList(), Collections.emptyList());
            fail("unknown field accepted");
        } catch (TypecheckException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Error in output schema: "));
        }
        n = new XMLNormalizer();
        n.init(out, new String[] { "sku", "count" }, new String[] { "sku", "count" }, "item", "error", Collections.emptyList(), Collections.emptyList());
        // No passthrough fields are configured, so a null input tuple is accepted here.
        List<Tuple> tuples = n.parse(new InputSource(new StringReader("<r><item><count>7</count><sku>C</sku></item></r>")), null);
        assertEquals(1, tuples.size());
        // The field failure does not drop the tuple; it is still emitted, with the message in its
        // error field.
        assertTrue(tuples.get(0).getString("error").startsWith("Error writing field to tuple, field: 7"));
        // Truncated XML yields an empty list. The parse failure is kept for getErrorString instead
        // of being thrown.
        assertEquals(0, n.parse(new InputSource(new StringReader("<r><item><sku>D</sku>")), null).size());
        assertTrue(n.getErrorString(), n.getErrorString().startsWith("Sax ParsingError: "));
    }
}
