package com.daltevo.saxhelpers;

import org.xml.sax.SAXException;

/**
 * Collects the text of an element; its result is that text (null for an empty element).
 * Child elements are skipped.
 */
public class StructuredSaxTextParser extends StructuredSaxParser
{
	public StructuredSaxTextParser()
	{
	}

	@Override
	public void endElement() throws SAXException
	{
		setResult(getText());
	}
}
