/*
 * Holds one icon entry, filled in by the nested SaxParser. For every child element it pushes a
 * text parser, and when the child ends it stores that child's text, trimmed, in the field matched
 * by local name. Children with other names are parsed and dropped.
 */
package com.daltevo.upnp;

import com.daltevo.saxhelpers.StructuredSaxParser;
import com.daltevo.saxhelpers.StructuredSaxTextParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * An icon entry of a device description's iconList. The URL is as written in the description,
 * usually relative to the device's URL base. A missing or unreadable size is 0.
 */
public class UpnpDeviceIcon {
	/**
	 * mimeType starts as "", so getMimeType gives an empty string rather than null when the
	 * element is absent; url stays null instead.
	 */
	String mimeType = "", url;
	int width, height, depth;

	public String getMimeType() {
		return mimeType;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getDepth() {
		return depth;
	}

	public String getURL() {
		return url;
	}

	/**
	 * Any failure gives 0: null text (trim throws), a non-String, or non-numeric text such as
	 * "32px". For example, " 48 " parses to 48.
	 */
	private static int parseInt(Object text) {
		try {
			return Integer.parseInt(((String) text).trim());
		}
		catch (Exception e) {
			return 0;
		}
	}

	public static class SaxParser extends StructuredSaxParser {
		UpnpDeviceIcon result;

		public SaxParser() {
			// endChildElement writes into this same object as each child ends, so the result is
			// complete only after the last child.
			result = new UpnpDeviceIcon();
			setResult(result);
		}

		@Override
		public boolean startChildElement(String uri, String localName,
				String qName, Attributes attributes) throws SAXException {
			// Every child gets a text parser, known or not, so childResult in endChildElement is
			// always that child's text or null.
			push(new StructuredSaxTextParser());
			return true;
		}

		@Override
		public void endChildElement(String uri, String localName, String qName,
				Object childResult) throws SAXException {
			// Names are matched exactly and case-sensitively, so "MimeType" is ignored. A repeated
			// element overwrites the earlier value.
			if (localName.equals("mimetype"))
				result.mimeType = childResult == null ? "" : ((String) childResult).trim();
			else if (localName.equals("width"))
				result.width = parseInt(childResult);
			else if (localName.equals("height"))
				result.height = parseInt(childResult);
			else if (localName.equals("depth"))
				result.depth = parseInt(childResult);
			else if (localName.equals("url"))
				result.url = childResult == null ? null : ((String) childResult).trim();
		}
	}
}
