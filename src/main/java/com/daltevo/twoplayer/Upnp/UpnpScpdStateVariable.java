/*
 * Parses the stateVariable entries of a UPnP service description into plain objects, using a stack
 * of nested SAX handlers. SaxArrayParser pushes one SaxParser for each stateVariable element and
 * collects each finished object. When its own element ends, it turns that collection into an
 * array. SaxParser reads the sendEvents and multiCast attributes in its constructor, then hands
 * the name, dataType, defaultValue, allowedValueList and allowedValueRange children to text,
 * string-array or range parsers, storing the value each child reports when it ends. The dataType
 * text is mapped to an enum through a static lookup table built once when the class loads.
 */
package com.daltevo.twoplayer.Upnp;

import com.daltevo.twoplayer.saxhelpers.StructuredSaxParser;
import com.daltevo.twoplayer.saxhelpers.StructuredSaxStringArrayParser;
import com.daltevo.twoplayer.saxhelpers.StructuredSaxTextParser;

import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UpnpScpdStateVariable
{
    /**
     * Filled once during class initialisation and only read afterwards. Keys must match the
     * dataType text exactly and case-sensitively, so "UI4" or "Int" is not found and becomes
     * UnknownType.
     */
    private static Hashtable<String, UpnpScpdDataType> nameToDataType = CreateDataTypeLookup();

    /**
     * Holds the raw text of minimum, maximum and step without parsing any of them as numbers; a
     * field stays null when its element is absent.
     */
    public static class AllowedValueRange
    {
        public String minimum;
        public String maximum;
        public String step;
    }

    /**
     * A name missing from this table is not an error; SaxParser maps it to UnknownType.
     */
    private static Hashtable<String, UpnpScpdDataType> CreateDataTypeLookup()
    {
        Hashtable<String, UpnpScpdDataType> result = new Hashtable<String, UpnpScpdDataType>();
        result.put("string", UpnpScpdDataType.StringType);
        result.put("ui1", UpnpScpdDataType.UI1Type);
        result.put("ui2", UpnpScpdDataType.UI2Type);
        result.put("ui4", UpnpScpdDataType.UI4Type);
        result.put("i1", UpnpScpdDataType.I1Type);
        result.put("i2", UpnpScpdDataType.I2Type);
        result.put("i4", UpnpScpdDataType.I4Type);
        result.put("int", UpnpScpdDataType.IntType);
        result.put("r4", UpnpScpdDataType.R4Type);
        result.put("r8", UpnpScpdDataType.R8Type);
        result.put("number", UpnpScpdDataType.NumberType);
        result.put("fixed.14.4", UpnpScpdDataType.Fixed14_4Type);
        result.put("float", UpnpScpdDataType.FloatType);
        result.put("char", UpnpScpdDataType.CharType);
        result.put("date", UpnpScpdDataType.DateType);
        result.put("dateTime", UpnpScpdDataType.DateTimeType);
        result.put("dateTime.tz", UpnpScpdDataType.DateTimeTzType);
        result.put("time", UpnpScpdDataType.TimeType);
        result.put("time.tz", UpnpScpdDataType.TimeTzType);
        result.put("boolean", UpnpScpdDataType.BooleanType);
        result.put("bin.base64", UpnpScpdDataType.BinBase64Type);
        result.put("bin.hex", UpnpScpdDataType.BinHexType);
        result.put("uri", UpnpScpdDataType.UriType);
        result.put("uuid", UpnpScpdDataType.UuidType);
        return result;
    }

    public static class SaxArrayParser extends StructuredSaxParser
    {
        /**
         * Filled in document order; the capacity of 20 only sizes the first allocation.
         */
        Vector<UpnpScpdStateVariable> listResult = new Vector<UpnpScpdStateVariable>(20);

        /**
         * Only stateVariable children get a parser; any other element returns false, leaving it to
         * the base class.
         */
        @Override
        public boolean startChildElement(String uri, String localName, String name, Attributes attributes) throws SAXException
        {
            boolean handled = true;
            if (localName.equals("stateVariable")) push(new SaxParser(attributes));
            else handled = false;

            return handled;
        }

        @Override
        public void endChildElement(String uri, String localName, String name, Object value) throws SAXException
        {
            // The cast relies on the SaxParser pushed above having registered an
            // UpnpScpdStateVariable as its result.
            if (localName.equals("stateVariable")) listResult.add((UpnpScpdStateVariable) value);
        }

        /**
         * Runs when the enclosing list element ends; a list with no stateVariable children yields
         * a zero-length array rather than null.
         */
        public void endElement()
        {
            UpnpScpdStateVariable[] result = new UpnpScpdStateVariable[listResult.size()];
            result = listResult.toArray(result);
            setResult(result);
        }
    }

    public static class SaxParser extends StructuredSaxParser
    {
        /**
         * Registered as the result at once, so the fields that child elements fill in later land
         * on the object that is eventually returned.
         */
        UpnpScpdStateVariable myResult = new UpnpScpdStateVariable();

        public SaxParser(Attributes attributes)
        {
            setResult(myResult);
            // Both attributes are read by namespace URI and local name; "multiCast" must match the
            // document's spelling exactly.
            myResult.sendEvents = XmlHelpers.StringToBoolean(attributes.getValue(
                    "urn:schemas-upnp-org:service-1-0", "sendEvents"));
            myResult.multicast = XmlHelpers
                    .StringToBoolean(attributes.getValue(
                            "urn:schemas-upnp-org:service-1-0", "multiCast"));
        }

        @Override
        public boolean startChildElement(String uri, String localName,
                                         String name, Attributes attributes) throws SAXException
        {
            boolean handled = true;

            // name, dataType and defaultValue are plain text and share one parser type;
            // endChildElement tells their values apart by element name.
            if (localName.equals("name") || localName.equals("dataType") || localName.equals("defaultValue"))
                push(new StructuredSaxTextParser());
            else if (localName.equals("allowedValueList"))  push(new StructuredSaxStringArrayParser("allowedValue"));
            else if (localName.equals("allowedValueRange")) push(new AllowedValueRangeSaxParser());
            else handled = false;

            return handled;
        }

        @Override
        public void endChildElement(String uri, String localName, String name, Object value) throws SAXException
        {
            if (localName.equals("name")) myResult.name = (String) value;
            else if (localName.equals("dataType"))
            {
                // saves the dataType as an enum. Unknown data types are saved as UnknownType.
                try
                {
                    // For example, "ui4" gives UI4Type, while "foo" gets null from the table and
                    // is replaced by UnknownType below.
                    myResult.dataType = nameToDataType.get((String) value);
                    if (myResult.dataType == null)
                        myResult.dataType = UpnpScpdDataType.UnknownType;
                } catch (Exception e)
                {
                    // A null value makes Hashtable.get throw NullPointerException, and a
                    // non-string value fails the cast; both end here and also give UnknownType.
                    myResult.dataType = UpnpScpdDataType.UnknownType;
                }
            }
            else if (localName.equals("defaultValue")) myResult.defaultValue = (String) value;
            else if (localName.equals("allowedValueList")) myResult.allowedValueList = (String[]) value;
            else if (localName.equals("allowedValueRange")) myResult.allowedValueRange = (AllowedValueRange) value;
        }
    }

    private static class AllowedValueRangeSaxParser extends StructuredSaxParser
    {
        AllowedValueRange myResult = new AllowedValueRange();

        public AllowedValueRangeSaxParser()
        {
            // Registering the range object at once is what lets SaxParser receive it as the value
            // for allowedValueRange.
            setResult(myResult);
        }

        @Override
        public boolean startChildElement(String uri, String localName,
                                         String name, Attributes attributes) throws SAXException
        {
            boolean handled = true;
            if (localName.equals("minimum") || localName.equals("maximum") || localName.equals("step"))
                push(new StructuredSaxTextParser());
            else handled = false;
            return handled;
        }

        @Override
        public void endChildElement(String uri, String localName, String name, Object value) throws SAXException
        {
            // A repeated element overwrites the value from the earlier one.
            if (localName.equals("minimum")) myResult.minimum = (String) value;
            else if (localName.equals("maximum")) myResult.maximum = (String) value;
            else if (localName.equals("step")) myResult.step = (String) value;
        }
    }

    /**
     * A field whose child element never appears stays null, while sendEvents and multicast are
     * always set from attributes in the SaxParser constructor.
     */
    public String name;
    public boolean sendEvents;
    public boolean multicast;
    public UpnpScpdDataType dataType;
    public AllowedValueRange allowedValueRange;
    public String[] allowedValueList;
    public String defaultValue;
}
