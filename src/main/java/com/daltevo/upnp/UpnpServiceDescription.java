/*
 * Holds the identifiers and URLs that describe one service of a UPnP device. An instance is built
 * in one of two ways. From a DOM element, each field is read by its child element name. From SAX
 * events, SaxArrayParser pushes a SaxParser for each service child and gathers the results into an
 * array when its own element closes. On the SAX path the nested parsers use the private
 * constructor and write the package fields directly, so a field absent from the XML stays null.
 */
package com.daltevo.upnp;

import com.daltevo.saxhelpers.StructuredSaxParser;
import com.daltevo.saxhelpers.StructuredSaxTextParser;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UpnpServiceDescription {
	String serviceType, serviceId, controlURL, eventSubURL, scpdURL;

	private UpnpServiceDescription() {
	}
	
	public UpnpServiceDescription(Element record) {
		serviceType = XmlHelpers.GetElementText(record, "serviceType");
		serviceId = XmlHelpers.GetElementText(record, "serviceId");
		controlURL = XmlHelpers.GetElementText(record, "controlURL");
		eventSubURL = XmlHelpers.GetElementText(record, "eventSubURL");
		scpdURL = XmlHelpers.GetElementText(record, "SCPDURL");
		
	}

	public String getServiceType() {
		return serviceType;
	}

	public String getServiceId() {
		return serviceId;
	}

	public String getControlURL() {
		return controlURL;
	}

	public String getEventSubURL() {
		return eventSubURL;
	}

	public String getScpdURL() {
		return scpdURL;
	}

	public static class SaxArrayParser extends StructuredSaxParser {
		ArrayList<UpnpServiceDescription> result;

		public SaxArrayParser() {
			result = new ArrayList<UpnpServiceDescription>();
		}

		/**
		 * Clears the collected services before the base reset, so a reused parser starts from an
		 * empty list.
		 */
		@Override
		public void reset() {
			result.clear();
			super.reset();
		}

		@Override
		public boolean startChildElement(String uri, String localName,
				String qName, Attributes attributes) throws SAXException {

			if (localName.equals("service")) {
				push(new UpnpServiceDescription.SaxParser());
				return true;
			}
			return false;
		}

		@Override
		public void endChildElement(String uri, String localName, String qName,
				Object childResult) throws SAXException {
			// A child result that is not an UpnpServiceDescription fails the cast and is reported
			// as a SAXException rather than a ClassCastException.
			try {
				if (localName.equals("service")) {
					result.add((UpnpServiceDescription) childResult);
				}
			}
			catch (Exception e) {
				throw new SAXException("Invalid document structure.");
			}
		}

		/**
		 * The array keeps document order and is empty when there were no service children.
		 */
		@Override
		public void endElement() throws SAXException {
			UpnpServiceDescription[] arrayResult;

			arrayResult = new UpnpServiceDescription[result.size()];
			arrayResult = result.toArray(arrayResult);
			setResult(arrayResult);
		}
	}

	public static class SaxParser extends StructuredSaxParser {
		UpnpServiceDescription result;

		/**
		 * The result is registered at once and filled in place as child elements close.
		 */
		public SaxParser() {
			result = new UpnpServiceDescription();
			setResult(result);
		}


		@Override
		public boolean startChildElement(String uri, String localName,
				String qName, Attributes attributes) throws SAXException {
			// Every child element gets a text parser; endChildElement keeps only the five known
			// names, and the text of any other child is read and dropped.
			push(new StructuredSaxTextParser());
			return true;
		}

		@Override
		public void endChildElement(String uri, String localName, String qName,
				Object childResult) throws SAXException {
			try {
				if (localName.equals("serviceType")) {
					result.serviceType = (String) childResult;
				}
				else if (localName.equals("serviceId")) {
					result.serviceId = (String) childResult;
				}
				else if (localName.equals("controlURL")) {
					result.controlURL = (String) childResult;
				}
				else if (localName.equals("eventSubURL")) {
					result.eventSubURL = (String) childResult;
				}
				else if (localName.equals("SCPDURL")) {
					result.scpdURL = (String) childResult;
				}
			}
			catch (Exception e) {
				throw new SAXException("Invalid document structure.");
			}
		}
	}

}
