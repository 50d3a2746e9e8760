/*
 * Holds the major and minor numbers of a UPnP spec version and reads them from SAX events. A text
 * parser is pushed for each major or minor child, and its text is parsed as a decimal integer. A
 * child that never appears leaves its number at 0.
 */
package com.daltevo.upnp;

import com.daltevo.saxhelpers.StructuredSaxParser;
import com.daltevo.saxhelpers.StructuredSaxTextParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UpnpSpecVersion {
	int major, minor;
	
	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}
	
	public static class SaxParser extends StructuredSaxParser {
		UpnpSpecVersion result;

		public SaxParser() {
			result = new UpnpSpecVersion();
		}

		@Override
		public boolean startChildElement(String uri, String localName,
				String qName, Attributes attributes) throws SAXException {
			if (localName.equals("major")) {
				push(new StructuredSaxTextParser());
				return true;
			}
			if (localName.equals("minor")) {
				push(new StructuredSaxTextParser());
				return true;
			}
			return false;
		}

		@Override
		public void endChildElement(String uri, String localName, String qName,
				Object childResult) throws SAXException {
			if (localName.equals("major")) {
				// Text that is not a decimal integer throws NumberFormatException out of this
				// method; for example, "1.0" fails while "1" gives 1.
				result.major = Integer.parseInt((String)childResult);
			}
			else if (localName.equals("minor")) {
				result.minor = Integer.parseInt((String)childResult);
			}
		}

		/**
		 * Unlike the parsers that register their result in the constructor, this one sets it only
		 * here, when the enclosing element closes after both children have been read.
		 */
		@Override
		public void endElement() throws SAXException {
			setResult(result);
		}

		
	}
	
}
