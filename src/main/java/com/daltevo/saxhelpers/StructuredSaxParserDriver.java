/*
 * Keeps a stack of StructuredSaxParser nodes during one SAX parse, with the document parser at the
 * bottom. On each start tag the top parser is asked for a child, and push leaves that child in the
 * pushed field. The handler then moves the child onto the stack, or, when none was given, counts
 * skipped depth until the matching end tag. End tags pop the child, finish it and hand its result
 * to the new top. The atoms table lives as long as the driver, so strings stay shared across
 * parses.
 */
package com.daltevo.saxhelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Runs a namespace-aware SAX parse with a StructuredSaxParser as the document-level handler and
 * returns that parser's result.
 */
public class StructuredSaxParserDriver
{
	private final ArrayList<StructuredSaxParser> stack = new ArrayList<StructuredSaxParser>();
	private final HashMap<String, String> atoms = new HashMap<String, String>();
	/**
	 * Set by pushParser during a startChildElement call and read right after it; cleared before
	 * and after, so a push left from an earlier element is never taken.
	 */
	private StructuredSaxParser pushed;
	/** Depth of elements being skipped because the current parser pushed no child for them. */
	private int skipDepth;

	public StructuredSaxParserDriver()
	{
	}

	public Object parse(InputStream stream, StructuredSaxParser documentParser) throws SAXException
	{
		return parse(new InputSource(stream), documentParser);
	}

	public Object parse(Reader reader, StructuredSaxParser documentParser) throws SAXException
	{
		return parse(new InputSource(reader), documentParser);
	}

	public Object parse(String xml, StructuredSaxParser documentParser) throws SAXException
	{
		return parse(new InputSource(new StringReader(xml)), documentParser);
	}

	private Object parse(InputSource source, StructuredSaxParser documentParser) throws SAXException
	{
		stack.clear();
		skipDepth = 0;
		pushed = null;
		// Lets push and getAtom find the driver by walking up the parent chain from any child;
		// cleared in the finally block, so a push after the parse throws IllegalStateException.
		documentParser.setDriver(this);
		stack.add(documentParser);
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			Handler handler = new Handler();
			reader.setContentHandler(handler);
			reader.setErrorHandler(handler);
			reader.parse(source);
		}
		catch (ParserConfigurationException e)
		{
			throw new SAXException(e);
		}
		catch (IOException e)
		{
			throw new SAXException(e);
		}
		finally
		{
			stack.clear();
			documentParser.setDriver(null);
		}
		return documentParser.getResult();
	}

	void pushParser(StructuredSaxParser parser)
	{
		pushed = parser;
	}

	String getAtom(String value)
	{
		String atom = atoms.get(value);
		if (atom == null)
		{
			atom = value.intern();
			atoms.put(atom, atom);
		}
		return atom;
	}

	private StructuredSaxParser top()
	{
		return stack.get(stack.size() - 1);
	}

	private class Handler extends DefaultHandler
	{
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			// Elements nested inside a skipped one only move the counter, and their tags never
			// reach a parser. Example: a skipped a holding b gives depth 1, then 2 at b, back to 1
			// at the end of b and 0 at the end of a.
			if (skipDepth > 0)
			{
				skipDepth++;
				return;
			}
			if (localName == null || localName.length() == 0)
				localName = qName;
			pushed = null;
			boolean accepted = top().startChildElement(uri == null ? "" : uri, localName, qName, attributes);
			StructuredSaxParser child = pushed;
			pushed = null;
			// Both are needed: returning true without pushing, or pushing and returning false,
			// still skips the element.
			if (accepted && child != null)
				stack.add(child);
			else
				skipDepth = 1;
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			if (skipDepth > 0)
			{
				skipDepth--;
				return;
			}
			if (localName == null || localName.length() == 0)
				localName = qName;
			StructuredSaxParser child = stack.remove(stack.size() - 1);
			child.endElement();
			top().endChildElement(uri == null ? "" : uri, localName, qName, child.getResult());
		}

		@Override
		public void characters(char[] ch, int start, int length)
		{
			// Text directly under the document parser is dropped, as is text inside skipped
			// elements.
			if (skipDepth == 0 && stack.size() > 1)
				top().characters(ch, start, length);
		}

		@Override
		public void error(org.xml.sax.SAXParseException e) throws SAXException
		{
			throw e;
		}
	}
}
