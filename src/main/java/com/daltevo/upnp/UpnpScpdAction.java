/*
 * Holds one action from a UPnP service description and builds it during SAX parsing.
 * SaxArrayParser, pushed for an actionList element, pushes a SaxParser for each action element and
 * appends its result. SaxParser in turn pushes a text parser for name and an
 * UpnpScpdActionArgument array parser for argumentList, and stores what each returns in
 * endChildElement. The collected list becomes an array when the list element ends.
 */
package com.daltevo.upnp;

import com.daltevo.saxhelpers.StructuredSaxParser;
import com.daltevo.saxhelpers.StructuredSaxTextParser;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UpnpScpdAction
{
	public String name;
	public UpnpScpdActionArgument[] arguments;

	public UpnpScpdActionArgument getArgument(String name)
	{
		// Returns the first argument whose name matches exactly, or null when none does.
		for (UpnpScpdActionArgument argument : arguments)
		{
			if (argument.name.equals(name))
				return argument;
		}

		return null;
	}

	public static class SaxParser extends StructuredSaxParser
	{
		private UpnpScpdAction myResult = new UpnpScpdAction();

		public SaxParser()
		{
			setResult(myResult);
		}

		@Override
		public boolean startChildElement(String uri, String localName, String name, Attributes attributes) throws SAXException
		{
			if (localName.equals("name"))
			{
				push(new StructuredSaxTextParser());
			}
			else if (localName.equals("argumentList"))
			{
				push(new UpnpScpdActionArgument.SaxArrayParser());
			}
			else
			{
				// Other child elements are declined by returning false.
				return false;
			}

			return true;
		}

		@Override
		public void endChildElement(String uri, String localName, String name, Object result) throws SAXException
		{
			if (localName.equals("name"))
			{
				myResult.name = (String)result;
			}
			else if (localName.equals("argumentList"))
			{
				myResult.arguments = (UpnpScpdActionArgument[])result;
			}
		}
	}


	public static class SaxArrayParser extends StructuredSaxParser
	{
		/**
		 * This is only an initial capacity; any number of actions is accepted.
		 */
		ArrayList<UpnpScpdAction> arrayList = new ArrayList<UpnpScpdAction>(40);

		@Override
		public boolean startChildElement(String uri, String localName, String name, Attributes attributes) throws SAXException
		{
			if (localName.equals("action"))
			{
				push(new SaxParser());
			}
			else
			{
				return false;
			}

			return true;
		}

		@Override
		public void endChildElement(String uri, String localName, String name, Object result) throws SAXException
		{
			if (localName.equals("action"))
			{
				arrayList.add((UpnpScpdAction)result);
			}
		}

		@Override
		public void endElement()
		{
			UpnpScpdAction[] array = new UpnpScpdAction[arrayList.size()];
			setResult(arrayList.toArray(array));
		}

	};

}
