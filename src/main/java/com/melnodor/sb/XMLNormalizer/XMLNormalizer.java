package com.melnodor.sb.XMLNormalizer;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * SAX handler that turns each element named parentNode into one output tuple, filled from mapped
 * child element text and attributes plus fields copied from the input tuple.
 */
public class XMLNormalizer extends DefaultHandler implements ContentHandler, ErrorHandler {
  static final String DEF_PARSER = "javax.xml.parsers.SAXParser";
  //namesapce feature
  static final String NS_FID = "http://xml.org/sax/features/namespaces";
  //validation feature
  static final String VAL_FID = "http://xml.org/sax/features/validation";
  //Validation by schema feature
  static final String SCMA_VAL_FID = "http://apache.org/xml/features/validation/schema";
  //Include full schema constraint checking
  static final String SCMA_CHECK_FID = "http://apache.org/xml/features/validation/schema-full-checking";

  /**
   * Shared by all instances; a change takes effect only at the next init, when the features are
   * applied to the parser.
   */
  static boolean validation = false;
  static boolean namespaces = false;
  static boolean schemaValidation = false;
  static boolean schemaFullChecking = false;

  // main parser
  XMLReader parser = null;

  //StreamBase data
  //the schema of the output stream
  private Schema outSchema;
  //the full list of tuples from the parse
  private List<Tuple> tupleArray = new ArrayList< Tuple >();
  //current tuple for processing
  private Tuple workingTuple;
  //the current input tuple
  private Tuple inputTuple;
  //the list of mapped fields to pass from input tuple to output tuple
  private List<Schema.Field> passInputArray;
  // the list of corresponding mapped fields to pass to from input tuple
  private List<Schema.Field> passOutputArray;
  //hold any error string that might have occurred
  private String parseErrorString;
  //hold the field that will show the error messages, disabled if <null>
  private Schema.Field errorMessageField = null;

  //State
  //did we find some fields that we requested
  private boolean fieldsFound;
  //are we inside the parent node
  private boolean inParentNode;
  //should we add the field to the tuple
  private boolean addFieldToTuple;
  //has a chunk of the current text been stored, so later chunks are appended
  private boolean textStarted;

  //Configuration
  //hold our list elements that have attr's
  private final Set<String> elementsWithAttributes = new HashSet<String>();
  //Map for XML<->fieldname
  protected final Map<String, Schema.Field> elementToFieldMap = new HashMap<String, Schema.Field>();
  //the current element path below the parent node
  protected String curEleName;
  //the parent element that delimits each output tuple
  protected String parentNode;

  //temporary storage vars
  private StringBuffer XPath;
  private final List<String> ourAttributes = new ArrayList<String>();

  /**
   * The parser is built once and reused on later calls, but its features, handlers and mappings
   * are set on every call.
   */
  public void init(
    Schema outputSchema,
    String [] elementsAndAttributes,
    String [] fieldNames,
    String parentNode,
    String errorMessageField,
    List<Schema.Field> passInputArray,
    List<Schema.Field> passOutputArray) throws TypecheckException {
    XPath = new StringBuffer();
    tupleArray = new ArrayList< Tuple >();

    Exception initParserException = null;

    //Create our XML parser, if we don't have one yet
    if (parser == null) {
      try {
        //Create a JAXP SAXParserFactory and configure it
        final SAXParserFactory factory = SAXParserFactory.newInstance();
        //XXX look at configurability of this
        factory.setNamespaceAware(false);

        //Create the parser from the factory
        SAXParser jaxpParser;
        jaxpParser = factory.newSAXParser();
        //Get the encapsulated SAX XMLReader
        parser = jaxpParser.getXMLReader();
      } catch (ParserConfigurationException pce) {
        //Exception will be checked later on
        initParserException = pce;
      } catch (FactoryConfigurationError fce) {
        //Exception will be checked later on
        initParserException = fce.getException();
      } catch (NoSuchMethodError nsme) {
        //Error will be checked later on
        initParserException = new Exception(nsme);
      } catch (AbstractMethodError ame) {
        //Error will be checked later on
        initParserException = new Exception(ame);
      } catch (Exception e) {
        //Exception will be checked later on
        initParserException = e;
      }

      //Unable to create a SAX parser through JAXP, so fall back to
      //XMLReaderFactory
      if (parser == null) {
        try {
          // XMLReaderFactory picks the class named by the org.xml.sax.driver system property, or
          // the platform default.
          parser = XMLReaderFactory.createXMLReader();
          // The fallback parser works, so the first attempt's error no longer applies.
          initParserException = null;
        } catch (Exception e) {
          initParserException = e;
        }
      }
    }
    if (initParserException != null) {
      throw new TypecheckException("Error creating XML parser",
        initParserException);
    }

    //set parser features
    setParserFeature(NS_FID, namespaces);
    setParserFeature(VAL_FID, validation);
    setParserFeature(SCMA_VAL_FID, schemaValidation);
    setParserFeature(SCMA_CHECK_FID, schemaFullChecking);
    //do not resolve external entities or load external DTDs
    setParserFeature("http://xml.org/sax/features/external-general-entities", false);
    setParserFeature("http://xml.org/sax/features/external-parameter-entities", false);
    setParserFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

    //Set error handler
    parser.setErrorHandler(this);
    //Set content hanlder
    parser.setContentHandler(this);

    // Must be set before setExtractElementsAndFieldNames, which resolves field names against this
    // schema.
    this.outSchema = outputSchema;
    workingTuple = this.outSchema.createTuple();
    this.passInputArray = passInputArray;
    this.passOutputArray = passOutputArray;
    try {
      // A name not in the output schema leaves errorMessageField null, so error strings are never
      // written into tuples.
      this.errorMessageField = outSchema.getField(errorMessageField);
    } catch (TupleException exc) {
      // error message field stays disabled
    }
    // Load the mapping of elements and attributes to field names
    setExtractElementsAndFieldNames(elementsAndAttributes, fieldNames);
    this.parentNode = parentNode;
  }

  /**
   * Turning off a feature the parser does not know or support is ignored; only a failure to turn
   * one on is fatal.
   */
  private void setParserFeature(String featureURI, boolean isEnable) throws TypecheckException {
    try {
      // set parsing features of our SAX parser
      parser.setFeature(featureURI, isEnable);
    }
    catch (SAXNotRecognizedException e) {
      if (isEnable) {
        throw new TypecheckException("Feature not recognized: " + featureURI, e);
      }
    }
    catch (SAXNotSupportedException e) {
      if (isEnable) {
        throw new TypecheckException("Feature not supported: " + featureURI, e);
      }
    }
  }

  /*Set the mapping of elements and attributes to field names
  Scheme:
    Element -> field
    Element/Element -> field
    Element@attribute -> field
    Element[@attribute="value"] -> field
  */
  public void setExtractElementsAndFieldNames(String[] eleAndAttrib,
    String[] fieldNames) throws TypecheckException {
    // fieldNames[i] pairs with eleAndAttrib[i], so fieldNames must be at least as long. If either
    // array is null, nothing is mapped. The map is never cleared, so repeated calls add to it.
    if (eleAndAttrib != null && fieldNames != null) {
      for (int i = 0; i < eleAndAttrib.length; i++) {
        try {
          elementToFieldMap.put(eleAndAttrib[i], outSchema.getField(fieldNames[i]));
        } catch (TupleException e) {
          throw new TypecheckException("Error in output schema: " + e.getMessage());
        }
        // Check if element has attributes and add to the list of elements with
        //  attributes
        int atPosition = eleAndAttrib[i].indexOf('[');
        // '[' is checked before '@'; "item[@type=\"a\"]", "item@id" and "a/b@c" link back to
        // "item", "item" and "a/b".
        if (atPosition == -1) {
          atPosition = eleAndAttrib[i].indexOf('@');
        }
        if (atPosition != -1) {
          //got an attribute, so link back
          elementsWithAttributes.add(eleAndAttrib[i].substring(0, atPosition));
        }
      }
    }
  }

  /**
   * The message stays until resetErrorString is called or it is written into an emitted tuple.
   */
  public String getErrorString() {
    return (this.parseErrorString);
  }

  public void resetErrorString() {
    this.parseErrorString = null;
  }

  /**
   * This is the live working tuple, which the next parent element clears and refills.
   */
  public Tuple getTuple() {
    return workingTuple;
  }

  /**
   * The returned list is the same instance every time and is cleared by the next call, so callers
   * must copy it first. Errors are stored in the error string, not thrown.
   */
  public List<Tuple> parse(InputSource in, Tuple inputTuple) {
    this.inputTuple = inputTuple;
    tupleArray.clear();
    try {
      // have the XMLReader parse the input
      parser.parse(in);
    } catch (SAXParseException spe) {
      // Error generated by the parser
      parseErrorString = "Sax ParsingError: " + spe.getMessage();
    } catch (SAXException se){
      Exception e = se.getException();
      parseErrorString = "SAX exception: " + e.getMessage();
    } catch (Exception e) {
      parseErrorString = "Parse error: " + e.getMessage();
    }
    return tupleArray;
  }

  @Override
  public void startDocument() throws SAXException {
    //no-op
  }

  /**
   * Paths are relative to the parent: under <order>, <item><sku> gives "item/sku". Names are
   * compared as qualified names because the parser is not namespace aware.
   */
  @Override
  public void startElement(String uri, String localName, String qname, Attributes attributes) throws SAXException {
    textStarted = false;
    //check if this is the current parent element
    if (qname.compareTo(this.parentNode) == 0) {
      try {
        workingTuple.clear();
        // passInputToOutput from the inputTuple to workingTuple
        if (!passInputArray.isEmpty()) {
          // A successful copy returns null, which also replaces any earlier error string.
          parseErrorString = passInputToOutput(passInputArray, passOutputArray, inputTuple, workingTuple);
        }
      } finally {
        // internal state
        fieldsFound = false;
        inParentNode = true;
        // Kept in finally so the path and flags reset even if clearing or copying throws.
        XPath.setLength(0);
      }
    } else if (inParentNode) {
      // Maintain state of our XPath
      if (XPath.length() > 0) {
        XPath.append('/');
      }
      XPath.append(qname);
      curEleName = XPath.toString();
      if (elementToFieldMap.containsKey(curEleName)) {
        addFieldToTuple = true;
      }

      // Remember to clear the list of attributes for this new ele.
      ourAttributes.clear();

      // Do we care about this element and does it have any attribs?
      if (attributes != null && elementsWithAttributes.contains(curEleName)) {
        //iterate through each attribute that this ele contains
        for (int index = 0; index < attributes.getLength(); index++) {
          try {
            //do we have this field/attr
            if (elementToFieldMap.containsKey(curEleName + "@" + attributes.getQName(index))) {
              // "item@id" mappings take the attribute value directly and count as a found field.
              workingTuple.setString(elementToFieldMap.get(curEleName + "@" + attributes.getQName(index)), attributes.getValue(index));
              fieldsFound = true;
            }
            //Add the attribute match path to our list
            //record the foo[@bar=baz] mapping
            String attributeMatchPath = curEleName + "[@" + attributes.getQName(index) + "=\"" + attributes.getValue(index) + "\"]";
            this.ourAttributes.add(attributeMatchPath);

            //If we don't already want to add the field but we should add this
            //attribute, set it now
            if (!addFieldToTuple && elementToFieldMap.containsKey(attributeMatchPath)) {
              addFieldToTuple = true;
            }
          } catch (TupleException e) {
            parseErrorString = e.getMessage();
          }
        }
      }
    }
  }

  @Override
  public void characters(char [] ch, int start, int length) throws SAXException {
    // The parser may split one text into several chunks (at an entity reference, say). The flag
    // stays set until the next tag, and each later chunk is appended to the text stored so far.
    if (addFieldToTuple) {
      try {
        //set the element text if we are collecting this field
        if (elementToFieldMap.get(curEleName) != null) {
          storeText(elementToFieldMap.get(curEleName), String.valueOf(ch, start, length));
        }

        //If so, fire out values for attr's
        if (!ourAttributes.isEmpty() && elementsWithAttributes.contains(curEleName)) {
          //iterate our our valid attr's list and slam out attr values if we are writing this field
          for (String ourAttribute : this.ourAttributes) {
            if (elementToFieldMap.containsKey(ourAttribute)) {
              storeText(elementToFieldMap.get(ourAttribute), String.valueOf(ch, start, length));
            }
          }
        }
      } catch (TupleException e) {
        parseErrorString = "Error writing field to tuple, field: " + String.valueOf(ch, start, length) + ", error: " + e.getMessage();
      }
      //remember we found the requested field
      textStarted = true;
      fieldsFound = true;
    }
  }

  /**
   * The first chunk of a text replaces the field's value; a later chunk of the same text is
   * appended to it.
   */
  private void storeText(Schema.Field field, String text) throws TupleException {
    workingTuple.setString(field, (textStarted ? workingTuple.getString(field) : "") + text);
  }

  @Override
  public void endElement(String uri, String localName, String qname) throws SAXException {
    textStarted = false;
    //Looks like we don't care anymore...
    addFieldToTuple = false;
    ourAttributes.clear();
    // update XPath, remove the end element from the path
    if (XPath.length() > qname.length()) {
      XPath.setLength(XPath.length()-1-qname.length());
    } else {
      XPath.setLength(0);
    }
    curEleName = XPath.toString();

    // Re-arms collection so text after a child's end tag goes to the enclosing mapped element.
    if (elementToFieldMap.containsKey(curEleName)) {
      addFieldToTuple = true;
    }

    // A parent with no mapped fields is dropped unless there is an error to report in
    // errorMessageField.
    if (qname.compareTo(parentNode) == 0) {
      //All done with the end parent so fire the tuple
      inParentNode = false;
      // Only bother if we found fields in this tuple or
      //    if we need to send an error message and we have one
      if (fieldsFound || (errorMessageField != null &&
                 parseErrorString != null && parseErrorString.length() > 0)) {
        try {
          // add error messge and clear the error string
          try {
            if (errorMessageField != null) {
              if (parseErrorString != null && parseErrorString.length() != 0) {
                workingTuple.setString(errorMessageField, parseErrorString);
                // Cleared once written so the message is attached to only one tuple.
                resetErrorString();
              }
              else
                workingTuple.setNull(errorMessageField);
            }
          } catch (TupleException exc) {
            parseErrorString = "Error writing error string: " + exc.getMessage();
          }

          // dont' reuse tuple
          Tuple newEntry = workingTuple.clone();
          // A clone is stored because workingTuple is cleared and reused at the next parent
          // element.
          tupleArray.add(newEntry);

        } catch (CloneNotSupportedException e) {
          parseErrorString = "Internal error cloning tuple: " + e.getMessage();
        }
      }
    }
  }

  @Override
  public void endDocument() throws SAXException {
    //no-op
  }

  @Override
  public void warning(SAXParseException e) throws SAXException {
    // Only the last message is kept; each handler call overwrites the one before.
    parseErrorString = "Warning: " + e.getMessage();
  }

  @Override
  public void error(SAXParseException e) throws SAXException {
    parseErrorString = "SAX Parse Error: " + e.getMessage();
  }

  @Override
  public void fatalError(SAXParseException e) throws SAXException {
    parseErrorString = "Fatal SAX Error: " + e.getMessage();
  }

  /**
   * The two lists are paired by index. The first TupleException stops the copy and returns its
   * message, leaving earlier fields already copied. Types not listed here are not copied. Returns
   * null on success.
   */
  public String passInputToOutput(List<Schema.Field> passInputArray,
      List<Schema.Field> passOutputArray, Tuple inputTuple, Tuple outputTuple) {
    for (int index = 0; index < passInputArray.size(); index++) {
      try {
        Schema.Field inField = passInputArray.get(index);
        DataType inputDataType = inField.getDataType();
        Schema.Field outField = passOutputArray.get(index);

        if (inputTuple.isNull(inField)) {
          outputTuple.setNull(outField);

        } else if (inputDataType == DataType.INT) {
          outputTuple.setInt(outField, inputTuple.getInt(inField));

        } else if (inputDataType == DataType.LONG) {
          outputTuple.setLong(outField, inputTuple.getLong(inField));

        } else if (inputDataType == DataType.DOUBLE) {
          outputTuple.setDouble(outField, inputTuple.getDouble(inField));

        } else if (inputDataType == DataType.BOOL) {
          outputTuple.setBoolean(outField, inputTuple.getBoolean(inField));

        } else if (inputDataType == DataType.STRING) {
          outputTuple.setString(outField, inputTuple.getString(inField));

        } else if (inputDataType == DataType.TIMESTAMP) {
          outputTuple.setTimestamp(outField, inputTuple.getTimestamp(inField));

        } else if (inputDataType == DataType.BLOB) {
          outputTuple.setBlobBuffer(outField, inputTuple.getBlobBuffer(inField));

        }
      } catch (TupleException e) {
        return "Error passing input data: " + e.getMessage();
      }
    }
    return null;
  }
}
