/*
 * Holds the attributes and child elements of one DIDL container. The static parse method reads the
 * id, parentID, childCount and searchable attributes, then walks the children by local name until
 * readStartElement returns null. SaxParser takes the same attributes in its constructor and the
 * children through startChildElement and endChildElement, matching namespace and name. Both paths
 * fill the same fields, and getAlbumArtist and makeCacheKey then derive values from them.
 */
package com.daltevo.didl;

import com.daltevo.saxhelpers.StructuredSaxParser;
import com.daltevo.saxhelpers.StructuredSaxTextParser;
import com.daltevo.upnp.FastXmlReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A DIDL container (folder, album, playlist...) and its metadata. Like DidlItem it can be filled
 * by the static parse method from a FastXmlReader or by SaxParser.
 */
public class DidlContainer extends DidlObject
{
	private String id;
	private String parentID;
	private String title;
	private String creator;
	/**
	 * Stays -1 unless a childCount attribute is present; both parse paths use -1 as the default.
	 */
	private int childCount = -1;
	private boolean searchable;
	/**
	 * Stays null until the first artist element; searchClasses works the same way, while
	 * albumArtURIs starts as an empty list.
	 */
	ArrayList<DidlArtist> artists;
	ArrayList<DidlAlbumArtURI> albumArtURIs = new ArrayList<DidlAlbumArtURI>();
	ArrayList<DidlSearchClass> searchClasses;

	public String getID()
	{
		return id;
	}

	public String getParentID()
	{
		return parentID;
	}

	public String getTitle()
	{
		return title;
	}

	public String getCreator()
	{
		return creator;
	}

	/**
	 * The childCount attribute, or -1 when the container has none.
	 */
	public int getChildCount()
	{
		return childCount;
	}

	public boolean getSearchable()
	{
		return searchable;
	}

	/**
	 * The upnp:searchClass elements, or null when the container lists none.
	 */
	public ArrayList<DidlSearchClass> getSearchClasses()
	{
		return searchClasses;
	}

	public List<DidlArtist> getArtists()
	{
		return artists;
	}

	public List<DidlAlbumArtURI> getAlbumArtURIs()
	{
		return albumArtURIs;
	}

	/**
	 * The artist with role "AlbumArtist", else the creator, else the first artist.
	 */
	public String getAlbumArtist()
	{
		// The loop stops at the first artist with role "AlbumArtist". For example, with artists
		// [Performer "A", AlbumArtist "B"] it returns "B".
		if (artists != null)
		{
			for (DidlArtist artist : artists)
			{
				if ("AlbumArtist".equals(artist.getRole()))
					return artist.getName();
			}
		}
		// An empty creator string is skipped. So with creator "" and artists [Performer "A"], the
		// result is "A".
		if (creator != null && creator.length() != 0)
			return creator;
		if (artists != null && artists.size() != 0)
			return artists.get(0).getName();
		return null;
	}

	/**
	 * baseURI is not used. When there is no album artist, string concatenation writes null as
	 * "null": a title "Hits" gives "Hits#null".
	 */
	@Override
	public String makeCacheKey(String baseURI)
	{
		// Same form as DidlItem's key: the title stands for the album, then the album artist.
		return title + "#" + getAlbumArtist();
	}

	private static boolean parseBoolean(String value)
	{
		// "1", "true" and "TRUE" give true; "0", "yes" and null give false.
		return value != null && (value.equals("1") || value.equalsIgnoreCase("true"));
	}

	public static DidlObject parse(FastXmlReader reader, FastXmlReader.ElementDescription element)
	throws IOException, FastXmlReader.FastXmlException
	{
		DidlContainer container = new DidlContainer();
		container.id = element.getStringAttributeValue("id");
		container.parentID = element.getStringAttributeValue("parentID");
		container.childCount = element.getIntAttributeValue("childCount", -1);
		CharSequence searchable = element.getAttributeValue("searchable");
		container.searchable = parseBoolean(searchable == null ? null : searchable.toString());

		// element is reused for each child in turn; the container's own attributes are already
		// read.
		while ((element = reader.readStartElement()) != null)
		{
			String elementName = element.getElementName();
			// Names are matched without namespace, so dc:title and upnp:class are found by their
			// local names alone.
			if (elementName.equals("title"))
				container.title = reader.readTextString();
			else if (elementName.equals("creator"))
				container.creator = reader.readInternedText();
			else if (elementName.equals("class"))
				container.setDidlClass(reader.readInternedText());
			else if (elementName.equals("albumArtURI"))
				container.albumArtURIs.add(DidlAlbumArtURI.parse(reader, element));
			else if (elementName.equals("artist"))
			{
				if (container.artists == null)
					container.artists = new ArrayList<DidlArtist>();
				container.artists.add(DidlArtist.parse(reader, element));
			}
			else if (elementName.equals("searchClass"))
			{
				if (container.searchClasses == null)
					container.searchClasses = new ArrayList<DidlSearchClass>();
				container.searchClasses.add(DidlSearchClass.parse(reader, element));
			}
			// Every child is closed here, including names not handled above.
			reader.readEndElement();
		}
		return container;
	}

	public static class SaxParser extends StructuredSaxParser
	{
		DidlContainer myResult = new DidlContainer();

		public SaxParser(Attributes attributes)
		{
			setResult(myResult);
			// The container's attributes are looked up with an empty namespace.
			myResult.id = getStringAttribute(attributes, "", "id");
			myResult.parentID = getStringAttribute(attributes, "", "parentID");
			myResult.childCount = getIntAttribute(attributes, "", "childCount", -1);
			myResult.searchable = parseBoolean(getStringAttribute(attributes, "", "searchable"));
		}

		@Override
		public boolean startChildElement(String namespace, String localName, String qname, Attributes attributes) throws SAXException
		{
			// Children are pushed only for the Dublin Core and UPnP namespaces; others return
			// false and are not pushed.
			if (namespace.equals("http://purl.org/dc/elements/1.1/"))
			{
				if (localName.equals("title") || localName.equals("creator"))
				{
					push(new StructuredSaxTextParser());
					return true;
				}
			}
			else if (namespace.equals("urn:schemas-upnp-org:metadata-1-0/upnp/"))
			{
				if (localName.equals("class"))
				{
					push(new StructuredSaxTextParser());
					return true;
				}
				else if (localName.equals("albumArtURI"))
				{
					push(new DidlAlbumArtURI.SaxParser(this, attributes));
					return true;
				}
				else if (localName.equals("artist"))
				{
					push(new DidlArtist.SaxParser(this, attributes));
					return true;
				}
				else if (localName.equals("searchClass"))
				{
					push(new DidlSearchClass.SaxParser(this, attributes));
					return true;
				}
			}
			return false;
		}

		@Override
		public void endChildElement(String namespace, String localName, String qname, Object result) throws SAXException
		{
			if (namespace.equals("http://purl.org/dc/elements/1.1/"))
			{
				// The title keeps its own string, while creator and class go through getAtom.
				if (localName.equals("title"))
					myResult.title = (String)result;
				else if (localName.equals("creator"))
					myResult.creator = getAtom((String)result);
			}
			else if (namespace.equals("urn:schemas-upnp-org:metadata-1-0/upnp/"))
			{
				if (localName.equals("class"))
					myResult.setDidlClass(getAtom((String)result));
				else if (localName.equals("albumArtURI"))
					myResult.albumArtURIs.add((DidlAlbumArtURI)result);
				else if (localName.equals("artist"))
				{
					// The artist list is created on the first artist, as in the fast path.
					if (myResult.artists == null)
						myResult.artists = new ArrayList<DidlArtist>();
					myResult.artists.add((DidlArtist)result);
				}
				else if (localName.equals("searchClass"))
				{
					if (myResult.searchClasses == null)
						myResult.searchClasses = new ArrayList<DidlSearchClass>();
					myResult.searchClasses.add((DidlSearchClass)result);
				}
			}
		}
	}
}
