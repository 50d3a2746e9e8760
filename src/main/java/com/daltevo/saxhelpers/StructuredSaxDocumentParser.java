package com.daltevo.saxhelpers;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Document-level parser that hands the root element, whatever its name, to the given parser;
 * the parse result is that parser's result.
 */
public class StructuredSaxDocumentParser extends StructuredSaxParser
{
	private final StructuredSaxParser rootElementParser;

	public StructuredSaxDocumentParser(StructuredSaxParser rootElementParser)
	{
		this.rootElementParser = rootElementParser;
	}

	@Override
	public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		push(rootElementParser);
		return true;
	}

	@Override
	public void endChildElement(String uri, String localName, String qName, Object childResult) throws SAXException
	{
		setResult(childResult);
	}
}
