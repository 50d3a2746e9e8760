package com.daltevo.saxhelpers;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Collects the text of each child element with the given local name; its result is a String[]
 * in document order (empty when there is none). Other children are skipped.
 */
public class StructuredSaxStringArrayParser extends StructuredSaxParser
{
	private final String elementName;
	private final ArrayList<String> values = new ArrayList<String>();

	public StructuredSaxStringArrayParser(String elementName)
	{
		this.elementName = elementName;
	}

	@Override
	public void reset()
	{
		values.clear();
		super.reset();
	}

	@Override
	public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		if (localName.equals(elementName))
		{
			push(new StructuredSaxTextParser());
			return true;
		}
		return false;
	}

	@Override
	public void endChildElement(String uri, String localName, String qName, Object childResult) throws SAXException
	{
		if (localName.equals(elementName))
			values.add((String)childResult);
	}

	@Override
	public void endElement() throws SAXException
	{
		setResult(values.toArray(new String[values.size()]));
	}
}
