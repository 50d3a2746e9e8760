/*
 * Models a DIDL searchClass element: the UPnP class name comes from the element text and
 * includeDerived from an integer attribute. It can be built with parse() through FastXmlReader or
 * with SaxParser. In both paths, any nonzero value means true.
 */
package com.daltevo.didl;

import com.daltevo.saxhelpers.StructuredSaxParser;
import com.daltevo.upnp.FastXmlReader;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DidlSearchClass
{
	private boolean includeDerived;
	private String upnpClass;

	public boolean includeDerived()
	{
		return includeDerived;
	}

	public String getUpnpClass()
	{
		return upnpClass;
	}

/**
 * Create a Didl searchClass element from the current reader position.
 * 
 * @param reader
 * @param element
 * @return
 * @throws IOException
 */
	public static DidlSearchClass parse(FastXmlReader reader, FastXmlReader.ElementDescription element)
	throws IOException
	{
		DidlSearchClass dsc = new DidlSearchClass();
		
		// If the attribute is absent, value is null and includeDerived stays false.
		String value = reader.intern(element.getAttributeValue("includeDerived"));
		if(value != null)
		{
			// "1" or "2" gives true and "0" gives false. A non-numeric value such as "true" makes
			// parseInt throw NumberFormatException out of parse.
			dsc.includeDerived = Integer.parseInt(value) != 0;
		}
		
		// The text is read after the attribute, as in DidlResource.parse.
		dsc.upnpClass = reader.readInternedText();
		return dsc;
	}

	/**
	 * A SAX parser for the didl searchClass element.
	 * 
	 */
	public static class SaxParser extends StructuredSaxParser
	{
		DidlSearchClass myResult = new DidlSearchClass();
		public SaxParser(StructuredSaxParser parent, Attributes attributes)
		{
			super(parent);
			// On this path a missing attribute defaults to 0, which gives false, matching parse().
			myResult.includeDerived = getIntAttribute(attributes,"","includeDerived",0) != 0;

			setResult(myResult);
		}

		@Override
		public void endElement() throws SAXException
		{
			// The class name is complete only once the element closes.
			myResult.upnpClass = getAtom(getText());
		}
		
		@Override
		public void endChildElement(String namespace, String localName,String qname, Object result) throws SAXException
		{
		}
		
		@Override
		public boolean startChildElement(String namespace, String localName,String qname, Attributes attributes) throws SAXException
		{
			// No child elements are accepted.
			return false;
		}
	}
}
