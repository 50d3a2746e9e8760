/*
 * Describes one argument of a UPnP action and fills it from SCPD XML. SaxArrayParser, pushed for
 * an argumentList, pushes a SaxParser for each argument element and gathers the results into an
 * array when the list ends. SaxParser reads name, direction and relatedStateVariable through text
 * sub-parsers.
 */
package com.daltevo.upnp;

import com.daltevo.saxhelpers.StructuredSaxParser;
import com.daltevo.saxhelpers.StructuredSaxTextParser;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UpnpScpdActionArgument
{
	public String name;
	public UpnpScpdActionArgumentDirection direction;
	public String relatedStateVariable;
	public boolean isDidl;
	
	public static class SaxParser extends StructuredSaxParser
	{
		private UpnpScpdActionArgument myResult = new UpnpScpdActionArgument();
		public SaxParser()
		{
			setResult(myResult);
		}
		
		
		@Override
		public boolean startChildElement(String uri, String localName, String name, Attributes attributes) throws SAXException
		{
			if (localName.equals("name") 
					|| localName.equals("direction") 
					|| localName.equals("relatedStateVariable") 
					|| localName.equals("relatedStateVariable"))
			{
				push(new StructuredSaxTextParser());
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
			if (localName.equals("name"))
			{
				myResult.name = (String)result;
			}
			else if (localName.equals("direction"))
			{
				// Only the exact text "out" yields Out; anything else, such as "in", "OUT" or
				// "out" with padding around it, becomes In.
				myResult.direction = ((String)result).equals("out") ? UpnpScpdActionArgumentDirection.Out : UpnpScpdActionArgumentDirection.In;
			}
			else if (localName.equals("relatedStateVariable"))
			{
				// relatedStateVariable is trimmed here, while name is stored exactly as the text
				// parser returns it.
				myResult.relatedStateVariable = ((String)result).trim();
			}
		}
	}
	
	public static class SaxArrayParser extends StructuredSaxParser
	{
		ArrayList<UpnpScpdActionArgument> arrayList = new ArrayList<UpnpScpdActionArgument>(10);
		
		@Override
		public boolean startChildElement(String uri, String localName, String name, Attributes attributes) throws SAXException
		{
			if (localName.equals("argument"))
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
			if (localName.equals("argument"))
			{
				arrayList.add((UpnpScpdActionArgument)result);
			}
		}

		@Override
		public void endElement()
		{
			// An argumentList with no argument elements produces an empty array, not null.
			UpnpScpdActionArgument[] array = new UpnpScpdActionArgument[arrayList.size()];
			setResult(arrayList.toArray(array));
		}

	};

}
