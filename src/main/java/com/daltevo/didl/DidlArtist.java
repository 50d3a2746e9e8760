package com.daltevo.didl;

import com.daltevo.saxhelpers.StructuredSaxParser;
import com.daltevo.upnp.FastXmlReader;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * An upnp:artist or upnp:author element: a name and its optional role attribute
 * (for example "Performer", "AlbumArtist" or "Composer"); the role is null when absent.
 */
public class DidlArtist
{
	String name;
	String role;

	public String getName()
	{
		return name;
	}

	public String getRole()
	{
		return role;
	}

	public static DidlArtist parse(FastXmlReader reader, FastXmlReader.ElementDescription element)
	throws IOException
	{
		DidlArtist artist = new DidlArtist();
		CharSequence role = element.getAttributeValue("role");
		artist.role = role == null ? null : reader.intern(role);
		artist.name = reader.readInternedText();
		return artist;
	}

	public static class SaxParser extends StructuredSaxParser
	{
		DidlArtist myResult = new DidlArtist();

		public SaxParser(StructuredSaxParser parent, Attributes attributes)
		{
			super(parent);
			setResult(myResult);
			myResult.role = getAtom(getStringAttribute(attributes, "", "role"));
		}

		@Override
		public void endElement() throws SAXException
		{
			String text = getText();
			myResult.name = getAtom(text == null ? "" : text);
		}
	}
}
