/*
 * Holds one album art link: its text is the URI and its dlna:profileID attribute is the profile
 * ID. The static parse method fills it from a FastXmlReader, with the attribute interned and the
 * element text read. SaxParser fills it from SAX events, taking the attribute in its constructor
 * and the text when the element ends.
 */
package com.daltevo.didl;

import com.daltevo.saxhelpers.StructuredSaxParser;
import com.daltevo.upnp.FastXmlReader;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * An upnp:albumArtURI element: the URI of an album art image and its DLNA profile ID
 * (the dlna:profileID attribute, for example "JPEG_TN"), which tells its format and size.
 */
public class DidlAlbumArtURI
{
	static final String DLNA_METADATA_NAMESPACE = "urn:schemas-dlna-org:metadata-1-0/";

	String uri;
	String profileID;

	public String getURI()
	{
		return uri;
	}

	public String getProfileID()
	{
		return profileID;
	}

	public static DidlAlbumArtURI parse(FastXmlReader reader, FastXmlReader.ElementDescription element)
	throws IOException
	{
		DidlAlbumArtURI result = new DidlAlbumArtURI();
		CharSequence profileID = element.getAttributeValue("profileID");
		result.profileID = profileID == null ? null : reader.intern(profileID);
		result.uri = reader.readTextString();
		return result;
	}

	public static class SaxParser extends StructuredSaxParser
	{
		DidlAlbumArtURI myResult = new DidlAlbumArtURI();

		public SaxParser(StructuredSaxParser parent, Attributes attributes)
		{
			super(parent);
			setResult(myResult);
			// The SAX path looks up profileID in the DLNA metadata namespace, whereas the fast
			// path above asks only for the attribute name.
			myResult.profileID = getAtom(getStringAttribute(attributes, DLNA_METADATA_NAMESPACE, "profileID"));
		}

		@Override
		public void endElement() throws SAXException
		{
			String text = getText();
			// An element with no text gets an empty URI rather than null.
			myResult.uri = text == null ? "" : text;
		}
	}
}
