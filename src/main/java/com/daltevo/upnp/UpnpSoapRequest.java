/*
 * Parses a SOAP control request into input argument values for an action the caller has already
 * prepared. parse hands the XML to a chain of parsers that go down through Envelope, then Body,
 * then the action element, then its argument elements. Each level pushes the next parser and
 * passes that parser's result back up unchanged. Arguments are matched to the action's argument
 * list by position, converted with each argument's FromString, and their total is checked against
 * the number of In arguments. Wrong element names are only logged. Too many arguments, a failed
 * conversion or a wrong count stop the parse with a SAXException.
 */
package com.daltevo.upnp;

import com.daltevo.common.Log;
import com.daltevo.saxhelpers.StructuredSaxParser;
import com.daltevo.saxhelpers.StructuredSaxParserDriver;
import com.daltevo.saxhelpers.StructuredSaxTextParser;

import java.text.ParseException;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UpnpSoapRequest {
	private PreparedScpdAction action;
	private String soapAction;
	Object[] arguments;

	private UpnpSoapRequest(PreparedScpdAction action) {
		this.action = action;
	}
	
	public String getSoapAction() {
		return soapAction;
	}

	public Object[] getInputArguments() {
		return arguments;
	}
	
	/**
	 * The XML is read against this action's argument list; the action element's name in the
	 * request is not used to choose the action.
	 */
	public static UpnpSoapRequest parse(PreparedScpdAction action, String requestXml) throws SAXException {
		StructuredSaxParserDriver driver;

		driver = new StructuredSaxParserDriver();
		return (UpnpSoapRequest) driver.parse(requestXml, new UpnpSoapRequest.SoapRequestParser(action));
	}

	private static class SoapArgumentParser extends StructuredSaxParser {
		private PreparedScpdAction action;
		/**
		 * Position in action.arguments. It moves forward once per closed argument element and
		 * counts every argument, whatever its direction.
		 */
		int ixArgument;
		ArrayList<Object> arguments;

		public SoapArgumentParser(PreparedScpdAction action) {
			this.action = action;
			arguments = new ArrayList<Object>();
		}
		@Override
		public void endElement() {
			setResult(arguments.toArray());
		}

		@Override
		public void endChildElement(String uri, String localName, String qName,
				Object childResult) throws SAXException {
			Object value;

			// Each closed element takes the next argument definition in order, whatever its
			// element name was.
			PreparedScpdArgument argument = action.arguments[ixArgument++];
			try {
				// An empty element (no text, so a null result) is an empty string.
				value = argument.FromString(childResult == null ? "" : (String) childResult);
			} catch (ParseException e) {
				throw new SAXException("Can't convert SOAP argument " + localName);
			}
			arguments.add(value);
		}

		@Override
		public boolean startChildElement(String uri, String localName,
				String qName, Attributes attributes) throws SAXException {
			// The index is checked when the element starts, so an extra element fails there,
			// before endChildElement would read past the array.
			if (ixArgument >= action.arguments.length) {
				throw new SAXException(String.format("Too many SOAP arguments. Action: %s", action.name));
			}
			// A wrong name is allowed and only logged; the value is still converted with the
			// argument definition at this position.
			if (!(action.arguments[ixArgument].name.equals(localName))) {
				Log.debug("Invalid SOAP argument name: %s; expecting %s.", localName, action.arguments[ixArgument].name);
			}
			push(new StructuredSaxTextParser());
			return true;
		}
		
	}
	private static class SoapActionParser extends StructuredSaxParser {
		private PreparedScpdAction action;
		UpnpSoapRequest result;

		public SoapActionParser(PreparedScpdAction action) {
			this.action = action;
			this.result = new UpnpSoapRequest(action);
		}

		@Override
		public void endChildElement(String uri, String localName, String qName,
				Object childResult) throws SAXException {
			// For an action whose arguments are [A In, B In, C Out], two argument elements pass. A
			// third element is accepted by the argument parser as C, but it then fails here
			// because 3 differs from the 2 In arguments.
			Object[] arrayResult = (Object[]) childResult;
			int inCount = 0;
			
			for (int i = 0; i < action.arguments.length; i++) {
				if (action.arguments[i].direction == UpnpScpdActionArgumentDirection.In) inCount++;
			}
			
			if (inCount != arrayResult.length) {
				throw new SAXException("Incorrect number of SOAP input arguments");
			}

			result.arguments = arrayResult;
			setResult(result);
		}

		@Override
		public boolean startChildElement(String uri, String localName,
				String qName, Attributes attributes) throws SAXException {
			// Stores the element name the request actually sent, which can differ from action.name
			// because a mismatch is only logged.
			result.soapAction = localName;
			if (!(localName.equals(action.name))) {
				Log.debug("Incorrect SOAP action name: %s; expecting %s.", localName, action.name);
			}
			push(new SoapArgumentParser(action));
			return true;
		}
	}
	private static class SoapBodyParser extends StructuredSaxParser {
		private PreparedScpdAction action;

		public SoapBodyParser(PreparedScpdAction action) {
			this.action = action;
		}

		@Override
		public void endChildElement(String uri, String localName, String qName,
				Object childResult) throws SAXException {
			// Passes the UpnpSoapRequest built by the action parser up unchanged.
			if (localName.equals("Body")) {
				setResult(childResult);
			}
		}

		@Override
		public boolean startChildElement(String uri, String localName,
				String qName, Attributes attributes) throws SAXException {
			// Only Body gets a parser; other children of the envelope, such as a header, return
			// false here.
			if (localName.equals("Body")) {
				push(new SoapActionParser(action));
				return true;
			}
			return false;
		}

	}
	private static class SoapRequestParser extends StructuredSaxParser {
		private PreparedScpdAction action;

		public SoapRequestParser(PreparedScpdAction action) {
			this.action = action;
		}

		@Override
		public void endChildElement(String uri, String localName, String qName,
				Object childResult) throws SAXException {
			// The Envelope's result, taken from the Body, becomes what the driver returns from
			// parse.
			if (localName.equals("Envelope")) {
				setResult(childResult);
			}
		}

		@Override
		public boolean startChildElement(String uri, String localName,
				String qName, Attributes attributes) throws SAXException {
			if (localName.equals("Envelope")) {
				push(new SoapBodyParser(action));
				return true;
			}
			return false;
		}
	}
}
