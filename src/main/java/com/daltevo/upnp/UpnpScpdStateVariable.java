/*
 * Models one state variable from a UPnP service description (SCPD) and builds it from SAX events.
 * SaxArrayParser handles the list element. It pushes a SaxParser for each stateVariable child and
 * gathers the finished objects into an array when the list closes. Each SaxParser reads the
 * sendEvents and multiCast attributes in its constructor, then fills fields as child elements
 * close. It hands plain text to a text parser, allowed values to a string-array parser and the
 * range to AllowedValueRangeSaxParser. Data type names become enum values through one shared
 * static table built when the class loads.
 */
package com.daltevo.upnp;

import com.daltevo.saxhelpers.StructuredSaxParser;
import com.daltevo.saxhelpers.StructuredSaxStringArrayParser;
import com.daltevo.saxhelpers.StructuredSaxTextParser;

import java.util.ArrayList;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UpnpScpdStateVariable {
	/**
	 * Lookups are case-sensitive, so "String" does not match "string" and ends up as UnknownType.
	 */
	private static Hashtable<String, UpnpScpdDataType> nameToDataType = CreateDataTypeLookup();
	public String name;
	public UpnpScpdDataType dataType;
	public String defaultValue;
	public String[] allowedValueList;
	public AllowedValueRange allowedValueRange;
	public boolean sendEvents, multicast;

	/**
	 * Keys are the data type names exactly as written in the XML; a name not listed here looks up
	 * to null, which the parser turns into UnknownType.
	 */
	private static Hashtable<String, UpnpScpdDataType> CreateDataTypeLookup() {
		Hashtable<String, UpnpScpdDataType> lookup;
		lookup = new Hashtable<String, UpnpScpdDataType>();
		lookup.put("string", UpnpScpdDataType.StringType);
		lookup.put("ui1", UpnpScpdDataType.UI1Type);
		lookup.put("ui2", UpnpScpdDataType.UI2Type);
		lookup.put("ui4", UpnpScpdDataType.UI4Type);
		lookup.put("i1", UpnpScpdDataType.I1Type);
		lookup.put("i2", UpnpScpdDataType.I2Type);
		lookup.put("i4", UpnpScpdDataType.I4Type);
		lookup.put("int", UpnpScpdDataType.IntType);
		lookup.put("r4", UpnpScpdDataType.R4Type);
		lookup.put("r8", UpnpScpdDataType.R8Type);
		lookup.put("number", UpnpScpdDataType.NumberType);
		lookup.put("fixed.14.4", UpnpScpdDataType.Fixed14_4Type);
		lookup.put("float", UpnpScpdDataType.FloatType);
		lookup.put("char", UpnpScpdDataType.CharType);
		lookup.put("date", UpnpScpdDataType.DateType);
		lookup.put("dateTime", UpnpScpdDataType.DateTimeType);
		lookup.put("dateTime.tz", UpnpScpdDataType.DateTimeTzType);
		lookup.put("time", UpnpScpdDataType.TimeType);
		lookup.put("time.tz", UpnpScpdDataType.TimeTzType);
		lookup.put("boolean", UpnpScpdDataType.BooleanType);
		lookup.put("bin.base64", UpnpScpdDataType.BinBase64Type);
		lookup.put("bin.hex", UpnpScpdDataType.BinHexType);
		lookup.put("uri", UpnpScpdDataType.UriType);
		lookup.put("uuid", UpnpScpdDataType.UuidType);

		return lookup;
	}

	/**
	 * Keeps minimum, maximum and step as raw text, so their numeric meaning depends on the
	 * variable's dataType. The result object is registered in the constructor and filled in place,
	 * so a child that never appears leaves its field null.
	 */
	private static class AllowedValueRangeSaxParser extends StructuredSaxParser {
		AllowedValueRange myResult;

		public AllowedValueRangeSaxParser() {
			super();
			myResult = new AllowedValueRange();
			setResult(myResult);
		}

		@Override
		public boolean startChildElement(String uri, String localName,
				String qName, Attributes attributes) throws SAXException {
			// Only these three children get a text parser; any other child returns false and gets
			// no parser here.
			if (localName.equals("minimum") || localName.equals("maximum") || localName.equals("step")) {
				push(new StructuredSaxTextParser());
				return true;
			}
			return false;
		}

		@Override
		public void endChildElement(String uri, String localName, String qName,
				Object childResult) throws SAXException {
			if (localName.equals("minimum")) {
				myResult.minimum = (String) childResult;
			}
			else if (localName.equals("maximum")) {
				myResult.maximum = (String) childResult;
			}
			else if (localName.equals("step")) {
				myResult.step = (String) childResult;
			}
		}

	}

	public static class AllowedValueRange {
		public String minimum;
		public String maximum;
		public String step;
	}

	/**
	 * Builds one UpnpScpdStateVariable; the object is registered with setResult at once, so every
	 * later field assignment is visible in the result.
	 */
	public static class SaxParser extends StructuredSaxParser {
		UpnpScpdStateVariable myResult;

		public SaxParser(Attributes attr) {
			super();
			myResult = new UpnpScpdStateVariable();
			setResult(myResult);
			// Both attributes are read in the empty namespace. A sendEventsAttribute child element
			// can later overwrite sendEvents.
			myResult.sendEvents = XmlHelpers.StringToBoolean(attr.getValue("", "sendEvents"));
			myResult.multicast = XmlHelpers.StringToBoolean(attr.getValue("", "multiCast"));
		}

		@Override
		public boolean startChildElement(String uri, String localName,
				String qName, Attributes attributes) throws SAXException {
			if (localName.equals("name") || localName.equals("dataType") || localName.equals("defaultValue")) {
				push(new StructuredSaxTextParser());
				return true;
			}
			if (localName.equals("allowedValueList")) {
				push(new StructuredSaxStringArrayParser("allowedValue"));
				return true;
			}
			if (localName.equals("allowedValueRange")) {
				push(new AllowedValueRangeSaxParser());
				return true;
			}
			if (localName.equals("sendEventsAttribute")) {
				push(new StructuredSaxTextParser());
				return true;
			}
			return false;
		}

		@Override
		public void endChildElement(String uri, String localName, String qName,
				Object childResult) throws SAXException {
			if (localName.equals("name")) {
				myResult.name = (String) childResult;
			}
			else if (localName.equals("dataType")) {
				try {
					// Null text makes Hashtable.get throw NullPointerException, and a non-string
					// result fails the cast; both land in the catch, so dataType is set to some
					// enum value once a dataType element closes.
					myResult.dataType = nameToDataType.get((String) childResult);
					if (myResult.dataType == null) myResult.dataType = UpnpScpdDataType.UnknownType;
				}
				catch (Exception e) {
					myResult.dataType = UpnpScpdDataType.UnknownType;
				}
			}
			else if (localName.equals("defaultValue")) {
				myResult.defaultValue = (String) childResult;
			}
			else if (localName.equals("allowedValueList")) {
				myResult.allowedValueList = (String[]) childResult;
			}
			else if (localName.equals("allowedValueRange")) {
				myResult.allowedValueRange = (AllowedValueRange) childResult;
			}
			else if (localName.equals("sendEventsAttribute")) {
				// Only the exact text "yes" gives true, while "Yes" or "1" give false. This runs
				// after the constructor, so it replaces the value taken from the sendEvents
				// attribute.
				myResult.sendEvents = childResult.equals("yes");
			}
		}
	}
	public static class SaxArrayParser extends StructuredSaxParser {
		/**
		 * The capacity of 20 is only a starting size; the list grows past it as needed.
		 */
		ArrayList<UpnpScpdStateVariable> listResult = new ArrayList<UpnpScpdStateVariable>(20);

		@Override
		public boolean startChildElement(String uri, String localName,
				String qName, Attributes attributes) throws SAXException {
			if (localName.equals("stateVariable")) {
				push(new SaxParser(attributes));
				return true;
			}
			return false;
		}

		@Override
		public void endChildElement(String uri, String localName, String qName,
				Object childResult) throws SAXException {
			if (localName.equals("stateVariable")) {
				listResult.add((UpnpScpdStateVariable) childResult);
			}

		}

		/**
		 * Runs when the enclosing list element closes. Callers get a typed array in document
		 * order, or an empty array if there were no stateVariable children.
		 */
		@Override
		public void endElement() {
			UpnpScpdStateVariable[] result;
			result = new UpnpScpdStateVariable[listResult.size()];
			result = listResult.toArray(result);
			setResult(result);
		}
	}

}
