/*
 * Reads a DIDL-Lite document into a flat list of DidlObject entries in document order. Either of
 * two paths fills the list. parse runs a StructuredSaxParserDriver with DocumentParser at the top;
 * DocumentParser pushes SaxParser for the DIDL-Lite element, which pushes the DidlItem or
 * DidlContainer parser for each child. parseFast reads elements by local name with FastXmlReader
 * and hands each item or container element to the static parse method of its class. The SAX path
 * checks namespaces and the fast path does not.
 */
package com.daltevo.didl;

import com.daltevo.saxhelpers.StructuredSaxParser;
import com.daltevo.saxhelpers.StructuredSaxParserDriver;
import com.daltevo.upnp.FastXmlReader;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A DIDL-Lite document: the items and containers it lists, in document order. parse reads it
 * with the namespace-aware SAX parsers; parseFast reads it with FastXmlReader, as a SOAP response
 * reader hands it over.
 */
public class Didl
{
	public static final String DIDL_LITE_NAMESPACE = "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/";

	private final ArrayList<DidlObject> items = new ArrayList<DidlObject>();

	public ArrayList<DidlObject> getItems()
	{
		return items;
	}

	/**
	 * True for the DIDL-Lite namespace, with or without its trailing slash.
	 */
	public static boolean isDidlNamespace(String namespace)
	{
		// The second test accepts a value one character shorter that is a prefix of the constant,
		// so "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite" matches as well; null never matches.
		return DIDL_LITE_NAMESPACE.equals(namespace)
			|| (namespace != null && namespace.length() == DIDL_LITE_NAMESPACE.length() - 1 && DIDL_LITE_NAMESPACE.startsWith(namespace));
	}

	public static Didl parse(String xml) throws SAXException
	{
		StructuredSaxParserDriver driver = new StructuredSaxParserDriver();
		// The result stays null unless DocumentParser met a DIDL-Lite element in that namespace,
		// because only its endChildElement sets a result.
		Object result = driver.parse(xml, new DocumentParser());
		if (result == null)
			throw new SAXException("DIDL-Lite element not found.");
		return (Didl)result;
	}

	public static Didl parseFast(Reader reader) throws IOException, FastXmlReader.FastXmlException
	{
		FastXmlReader xmlReader = new FastXmlReader(reader);
		Didl didl = new Didl();
		FastXmlReader.ElementDescription root = xmlReader.readStartElement();
		// Only the local name is compared: a DIDL-Lite root in any namespace is accepted here.
		if (root == null || !root.getElementName().equals("DIDL-Lite"))
			throw new FastXmlReader.FastXmlException("DIDL-Lite element not found.", null);

		FastXmlReader.ElementDescription element;
		// Each child must be closed with readEndElement, whatever its name, before the next
		// readStartElement call.
		while ((element = xmlReader.readStartElement()) != null)
		{
			String elementName = element.getElementName();
			if (elementName.equals("item"))
				didl.items.add(DidlItem.parse(xmlReader, element));
			else if (elementName.equals("container"))
				didl.items.add(DidlContainer.parse(xmlReader, element));
			xmlReader.readEndElement();
		}
		// Consumes the end of the DIDL-Lite root after its last child.
		xmlReader.readEndElement();
		return didl;
	}

	private static class DocumentParser extends StructuredSaxParser
	{
		@Override
		public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			// Any other top-level element is refused, and the result then stays null.
			if (localName.equals("DIDL-Lite") && isDidlNamespace(uri))
			{
				push(new SaxParser());
				return true;
			}
			return false;
		}

		@Override
		public void endChildElement(String uri, String localName, String qName, Object childResult) throws SAXException
		{
			setResult(childResult);
		}
	}

	/**
	 * The DIDL-Lite element: item and container children become DidlItem and DidlContainer.
	 */
	public static class SaxParser extends StructuredSaxParser
	{
		private final Didl myResult = new Didl();

		public SaxParser()
		{
			setResult(myResult);
		}

		@Override
		public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			// Children outside the DIDL-Lite namespace, and names other than item and container,
			// are not pushed.
			if (isDidlNamespace(uri))
			{
				if (localName.equals("item"))
				{
					push(new DidlItem.SaxParser(attributes));
					return true;
				}
				if (localName.equals("container"))
				{
					push(new DidlContainer.SaxParser(attributes));
					return true;
				}
			}
			return false;
		}

		@Override
		public void endChildElement(String uri, String localName, String qName, Object childResult) throws SAXException
		{
			// Only DidlObject results are added, so results from refused children are skipped.
			if (childResult instanceof DidlObject)
				myResult.items.add((DidlObject)childResult);
		}
	}
}
