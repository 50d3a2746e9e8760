package com.daltevo.didl;

import com.daltevo.common.Utility;
import com.daltevo.saxhelpers.StructuredSaxParser;
import com.daltevo.saxhelpers.StructuredSaxTextParser;
import com.daltevo.upnp.FastXmlReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A DIDL item and its metadata. It can be filled by the static parse method from a FastXmlReader
 * or by SaxParser, and both set the same fields.
 */
public class DidlItem extends DidlObject
{
	private String id;
	private String title;
	private String creator;
	// dc
	private String date;
	
	// upnp
	private String album;
	private int originalTrackNumber;
	String genre;
	/**
	 * The authors and artists lists stay null until the first author or artist element is seen, so
	 * their getters can return null.
	 */
	ArrayList<DidlArtist> authors;
	ArrayList<DidlArtist> artists;
	ArrayList<DidlAlbumArtURI> albumArtURIs;

	// didl
	private String parentID;
	//
	private String sourceDeviceID;
	String refID;

	ArrayList<DidlResource> resources;
	
	public DidlItem()
	{
		// The resources and albumArtURIs lists are created here and are never null, unlike the
		// authors and artists lists.
		resources = new ArrayList<DidlResource>();
		albumArtURIs = new ArrayList<DidlAlbumArtURI>();
	}

	public String getID()
	{
		return id;
	}

	public void setID(String id)
	{
		this.id = id;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getCreator()
	{
		return creator;
	}

	public void setCreator(String creator)
	{
		this.creator = creator;
	}
	
	public String getAlbum()
	{
		return album;
	}
	
	public int getOriginalTrackNumber()
	{
		return originalTrackNumber;
	}
	
	public String getDate()
	{
		return date;
	}
	
	public String getGenre()
	{
		return genre;
	}

	public List<DidlArtist> getArtists()
	{
		return artists;
	}
	
	public List<DidlArtist> getAuthors()
	{
		return authors;
	}
	
	/**
	 * Returns the "Author" for the song.  The role parameter indicates the
	 * type of author, for example "Composer" or "Author" or "Contributor".
	 * 
	 * @param role
	 * @return
	 */
	public String getAuthor(String role)
	{
		// Returns the first author whose role matches exactly. The role argument must not be null,
		// since equals is called on it. Returns null when there is no match.
		List<DidlArtist> authors = getAuthors();
		if(authors != null)
		{
			for(DidlArtist artist : authors)
			{
				if(role.equals(artist.getRole()))
					return artist.getName();
			}
		}

		return null;
	}

	public String getComposer()
	{
		String author = getAuthor("Composer");
		// With no "Composer" role present, the first author of any role is used. This fallback
		// ignores that author's role.
		if(author == null)
		{
			if(authors != null && authors.size() > 0)
			{
				author = authors.get(0).getName();
			}
		}
		
		return author;
	}
	
	public String getArtist(String role)
	{
		List<DidlArtist> artists = getArtists();
		if(artists != null)
		{
			for(DidlArtist artist : artists)
			{
				if(role.equals(artist.getRole()))
					return artist.getName();
			}
		}

		return null;
	}

	/**
	 * This function returns the Performer of the track.  In the Didl document
	 * the Performer is listed as an "artist" element with role="Performer".
	 * Performer artists named "[Unknown Author]" are ignored.  If no such
	 * performer is listed, the first artist is returned, and if there are no
	 * artists at all we return the <dc:creator> value.
	 * 
	 * @return
	 */
	public String getPerformer()
	{
		// Order of fallbacks: a known-named "Performer", then the first artist (even one with an
		// empty or "[Unknown Author]" name), then the creator.
		List<DidlArtist> artists = getArtists();
		
// try to find explicit performer element
		if(artists != null)
		{
			for(DidlArtist artist : artists)
			{
				if(artist.getRole() != null && artist.getRole() != null && artist.getRole().equals("Performer"))
				{
					if(!isUnknownArtist(artist.getName()))
					{
						return artist.getName();
					}
				}
			}
		
// if none found, assume first artist is the performer
			if(artists.size() != 0)
				return artists.get(0).getName();
		}
		
// ok, we're totally lacking the performer so use the creator value
		return getCreator();
	}
	
	/**
	 * A null or empty name counts as unknown, just like the literal "[Unknown Author]".
	 */
	private static boolean isUnknownArtist(String artistName)
	{
		if(artistName == null || artistName.length() == 0)
			return true;
		
		if(artistName.equals("[Unknown Author]"))
			return true;
		
		return false;
	}
	
	/**
	 *  This function returns the "album artist" for the song.  It is explicitly
	 *  listed in the didl as a <upnp:artist role="AlbumArtist">...</artist>
	 *  element.  If no album artist is explicitly listed then we return the
	 *  creator element value, unless it is empty or "[Unknown Author]", in
	 *  which case the first artist is used.
	 *  
	 * @return
	 */
	public String getAlbumArtist()
	{
		List<DidlArtist> artists = getArtists();
		
		if(artists != null)
		{
			for(DidlArtist artist : artists)
			{
				// An explicit AlbumArtist is returned as is, even if its name is empty or unknown.
				// Performer lookup does not do this.
				if(artist.getRole() != null && artist.getRole() != null && artist.getRole().equals("AlbumArtist"))
				{
					return artist.getName();
				}
			}
		}
		
		String creator = getCreator();
		// The creator is used only when it is non-empty and not "[Unknown Author]". Otherwise the
		// first artist is used.
		if(!isUnknownArtist(creator))
		{
			return creator;
		}
		
		if(artists != null && artists.size() != 0)
			return artists.get(0).getName();
		
		return null;
	}

	public String getSourceDeviceID()
	{
		return sourceDeviceID;
	}
	
	public String getParentID()
	{
		return parentID;
	}

	public void setParentID(String parentID)
	{
		this.parentID = parentID;
	}
	
	public ArrayList<DidlResource> getResources()
	{
		return resources;
	}
	
	public ArrayList<DidlAlbumArtURI> getAlbumArtURIs()
	{
		return albumArtURIs;
	}

	/**
	 * Item attributes are read before the loop. The loop then handles each child element until
	 * readStartElement returns null.
	 */
	public static DidlObject parse(FastXmlReader reader, FastXmlReader.ElementDescription element)
	throws IOException, FastXmlReader.FastXmlException
	{
		DidlItem item = new DidlItem();
		item.setID(element.getStringAttributeValue("id"));
		item.setRefID(element.getStringAttributeValue("refID"));
		item.setParentID(element.getStringAttributeValue("parentID"));
		item.sourceDeviceID = element.getStringAttributeValue("X_sourceDeviceID");
		
		while((element = reader.readStartElement()) != null)
		{
			String elementName = element.getElementName();
			if(elementName.equals("title"))
			{
				item.setTitle(reader.readTextString());
			}
			else if(elementName.equals("creator"))
			{
				item.setCreator(reader.readInternedText());
			}
			else if(elementName.equals("date"))
			{
				item.date = reader.readTextString();
			}
			else if(elementName.equals("res"))
			{
				item.getResources().add(DidlResource.parse(reader, element));
			}
			else if(elementName.equals("class"))
			{
				item.setDidlClass(reader.readInternedText());
			}
			else if(elementName.equals("album"))
			{
				item.album = reader.readInternedText();
			}
			else if(elementName.equals("originalTrackNumber"))
			{
				// Left at 0 when the item has no originalTrackNumber element.
				item.originalTrackNumber = reader.readTextInt();
			}
			else if(elementName.equals("genre"))
			{
				item.genre = reader.readInternedText();
			}
			else if(elementName.equals("albumArtURI"))
			{
				item.albumArtURIs.add(DidlAlbumArtURI.parse(reader, element));
			}
			else if(elementName.equals("artist"))
			{
				if(item.artists == null)
					item.artists = new ArrayList<DidlArtist>();
				item.artists.add(DidlArtist.parse(reader, element));
			}
			else if (elementName.equals("author"))
			{
				if(item.authors == null)
					item.authors = new ArrayList<DidlArtist>();
				item.authors.add(DidlArtist.parse(reader, element));
			}
			// This is called for every child, including names with no branch above, before the
			// next child is read.
			reader.readEndElement();
		}
		
		return item;
	}

	/**
	 * This function is called to make a "cache key" that is useful for quickly
	 * indexing into an image cache.  This is used for finding already cached
	 * album art images on the device.
	 * 
	 * The key is built from the album and creator of the item.  The album art
	 * URIs frequently change because they can contain quite a lot of metadata.
	 * However, the same album art image is quite usually used for the same
	 * album/creator pairs.
	 * 
	 * We include the profile ID of the album art URI matching baseURI as part
	 * of this key.
	 */
	public String makeCacheKey(String baseURI)
	{
		StringBuilder sb = new StringBuilder();
		String album = getAlbum();
		String creator = getCreator();
		
		// StringBuilder writes a null field as "null". For example, album "Blue", no creator and
		// profile "TN" give "Blue#null#TN".
		sb.append(album);
		sb.append("#");
		sb.append(creator);

// append the profile ID if the album art uri contains one
		String profileID = null;
		if(getAlbumArtURIs() != null)
		{
			// There is no break, so the last URI equal to baseURI supplies the profile ID.
			for(DidlAlbumArtURI ai : getAlbumArtURIs())
			{
				if(ai.uri.equals(baseURI))
				{
					profileID = ai.getProfileID();
				}
			}
		}

		// The profile part is added only when it is non-empty. Without it the key is just
		// "album#creator".
		if(profileID != null && profileID.length() != 0)
		{
			sb.append("#");
			sb.append(profileID);
		}
		
		return sb.toString();
	}

	public String getBestAlbumArtURI(int sizeLimit)
	{
		return null;
	}

	public String getRefID()
	{
		return refID;
	}

	public void setRefID(String refID)
	{
		this.refID = refID;
	}
	
	public DidlResource getNativeResource()
	{
		// Returns the first resource whose protocolInfo is present and lacks "DLNA.ORG_CI=1".
		// Resources without protocolInfo are skipped here.
		for(DidlResource resource : resources)
		{
			String protocolInfo = resource.getProtocolInfo();
			if(protocolInfo != null && protocolInfo.contains("DLNA.ORG_CI=1") == false)
				return resource;
		}
		
		// A lone resource is returned whatever its protocolInfo. With several resources and none
		// matching, the result is null.
		if(resources.size() == 1)
			return resources.get(0);
		
		return null;
	}
	
/**
 * This function returns true if the item contains a resource element
 * that matches the URI passed.
 * 
 * @param uri
 * @return
 */
	public boolean hasResourceForUri(String uri)
	{
		if(resources != null)
		{
			for(DidlResource res : resources)
			{
				// Null entries in the resource list are skipped.
				if(res != null && Utility.compareStrings(uri, res.getURL()))
					return true;
			}
		}
		
		return false;
	}

	/**
	 * A namespace-aware SAX counterpart to parse. Each element accepted in startChildElement needs
	 * a matching branch in endChildElement. The cast there must fit the result of the parser that
	 * was pushed: a String for text parsers, or the Didl object for the others.
	 */
	public static class SaxParser extends StructuredSaxParser
	{
		DidlItem myResult = new DidlItem();

		public SaxParser(Attributes attributes)
		{
			setResult(myResult);
			
			myResult.setID(getStringAttribute(attributes, "", "id"));
			myResult.setRefID(getStringAttribute(attributes, "", "refID"));
			myResult.setParentID(getStringAttribute(attributes, "", "parentID"));
			
			// Unlike id, refID and parentID, which are read with an empty namespace, this
			// attribute is looked up only in the extension namespace.
			myResult.sourceDeviceID = getStringAttribute(attributes,"urn:com.two-play.twoplayer/DIDL-Extensions","X_sourceDeviceID");
		}
		
		@Override
		public void endChildElement(String namespace, String localName, String qname, Object result) throws SAXException
		{
			if(namespace.equals("http://purl.org/dc/elements/1.1/"))
			{
				if(localName.equals("title"))
					myResult.setTitle((String)result);
				else if(localName.equals("creator"))
					myResult.setCreator(getAtom((String)result));
				else if(localName.equals("date"))
					myResult.date = (String)result;
			}
			else if(Didl.isDidlNamespace(namespace))
			{
				if(localName.equals("res"))
					myResult.getResources().add((DidlResource)result);
			}
			else if(namespace.equals("urn:schemas-upnp-org:metadata-1-0/upnp/"))
			{
				if(localName.equals("class"))
					myResult.setDidlClass(getAtom((String)result));
				else if(localName.equals("album"))
					myResult.album = getAtom((String)result);
				else if (localName.equals("originalTrackNumber"))
				{
					// Text such as "07" gives 7. Non-numeric text like "7/12", or null, throws
					// inside parseInt and is stored as 0.
					try
					{
						myResult.originalTrackNumber = Integer.parseInt((String)result);
					}
					catch (Exception e)
					{
						myResult.originalTrackNumber = 0;
					}
				}
				else if(localName.equals("genre"))
					myResult.genre = getAtom((String)result);
				else if(localName.equals("albumArtURI"))
					myResult.albumArtURIs.add((DidlAlbumArtURI)result);
				else if(localName.equals("artist"))
				{
					if(myResult.artists == null)
						myResult.artists = new ArrayList<DidlArtist>();
					myResult.artists.add((DidlArtist)result);
				}
				else if(localName.equals("author"))
				{
					if(myResult.authors == null)
						myResult.authors = new ArrayList<DidlArtist>();
					myResult.authors.add((DidlArtist)result);
				}
			}
		}
		
		@Override
		public boolean startChildElement(String namespace, String localName, String qname, Attributes attributes) throws SAXException
		{
			if(namespace.equals("http://purl.org/dc/elements/1.1/"))
			{
				if(localName.equals("title") || localName.equals("creator") || localName.equals("date"))
				{
					push(new StructuredSaxTextParser());
					return true;
				}
			}
			else if(Didl.isDidlNamespace(namespace))
			{
				if(localName.equals("res"))
				{
					push(new DidlResource.SaxParser(this,attributes));
					return true;
				}
			}
			else if(namespace.equals("urn:schemas-upnp-org:metadata-1-0/upnp/"))
			{
				if(localName.equals("class") || localName.equals("album"))
				{
					push(new StructuredSaxTextParser());
					return true;
				}
				else if(localName.equals("genre"))
				{
					push(new StructuredSaxTextParser());
					return true;
				}
				else if(localName.equals("originalTrackNumber"))
				{
					push(new StructuredSaxTextParser());
					return true;
				}
				else if(localName.equals("albumArtURI"))
				{
					push(new DidlAlbumArtURI.SaxParser(this,attributes));
					return true;
				}
				else if(localName.equals("artist") || localName.equals("author"))
				{
					push(new DidlArtist.SaxParser(this,attributes));
					return true;
				}
			}
			
			// Returning false means no child parser was pushed for this element, so
			// endChildElement's branches do not cover it.
			return false;
		}
	}
}
