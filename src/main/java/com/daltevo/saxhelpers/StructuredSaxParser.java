package com.daltevo.saxhelpers;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * One node of a stack of SAX handlers. StructuredSaxParserDriver hands each start tag to the
 * parser on top of the stack, which may push a child parser for that element; when the element
 * ends, the child's endElement runs, the child is popped and its result is passed to the
 * parent's endChildElement. Elements for which no child is pushed are skipped with their
 * content.
 */
public abstract class StructuredSaxParser
{
	private StructuredSaxParser parent;
	private StructuredSaxParserDriver driver;
	private Object result;
	private StringBuilder text;

	protected StructuredSaxParser()
	{
	}

	protected StructuredSaxParser(StructuredSaxParser parent)
	{
		this.parent = parent;
	}

	/**
	 * Called for each child element start. Returns true when a child parser was pushed for it.
	 */
	public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		return false;
	}

	/**
	 * Called when a child element for which a parser was pushed ends, with that parser's result.
	 */
	public void endChildElement(String uri, String localName, String qName, Object childResult) throws SAXException
	{
	}

	/**
	 * Called when the element this parser handles ends.
	 */
	public void endElement() throws SAXException
	{
	}

	/**
	 * The character data collected directly inside this element, or null if there was none.
	 */
	public String getText()
	{
		return text == null ? null : text.toString();
	}

	void characters(char[] ch, int start, int length)
	{
		if (text == null)
			text = new StringBuilder(length);
		text.append(ch, start, length);
	}

	/**
	 * Makes the child the handler of the element being started.
	 */
	public void push(StructuredSaxParser child)
	{
		if (child.parent == null)
			child.parent = this;
		StructuredSaxParserDriver driver = getDriver();
		if (driver == null)
			throw new IllegalStateException("push outside of a parse");
		driver.pushParser(child);
	}

	public void setResult(Object result)
	{
		this.result = result;
	}

	public Object getResult()
	{
		return result;
	}

	public StructuredSaxParser getParent()
	{
		return parent;
	}

	/**
	 * Clears the collected text and the result so the parser can be used again.
	 */
	public void reset()
	{
		text = null;
		result = null;
	}

	void setDriver(StructuredSaxParserDriver driver)
	{
		this.driver = driver;
	}

	StructuredSaxParserDriver getDriver()
	{
		for (StructuredSaxParser p = this; p != null; p = p.parent)
		{
			if (p.driver != null)
				return p.driver;
		}
		return null;
	}

	/**
	 * Returns the shared instance of a string, so that repeated values (classes, protocol infos,
	 * album names) are held only once.
	 */
	public String getAtom(String value)
	{
		if (value == null)
			return null;
		StructuredSaxParserDriver driver = getDriver();
		if (driver != null)
			return driver.getAtom(value);
		return value.intern();
	}

	public String getStringAttribute(Attributes attributes, String uri, String name)
	{
		if (attributes == null)
			return null;
		String value = attributes.getValue(uri, name);
		if (value == null && (uri == null || uri.length() == 0))
			value = attributes.getValue(name);
		return value;
	}

	public int getIntAttribute(Attributes attributes, String uri, String name, int defaultValue)
	{
		String value = getStringAttribute(attributes, uri, name);
		if (value == null)
			return defaultValue;
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public long getLongAttribute(Attributes attributes, String uri, String name, long defaultValue)
	{
		String value = getStringAttribute(attributes, uri, name);
		if (value == null)
			return defaultValue;
		try
		{
			return Long.parseLong(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}
}
