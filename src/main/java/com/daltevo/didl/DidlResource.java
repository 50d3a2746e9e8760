/*
 * Holds one DIDL res element: its URL plus the attributes that describe it, such as size,
 * protocolInfo, duration, resolution and audio properties. There are two ways to build one.
 * parse() pulls the attributes from a FastXmlReader element and then reads the element text as the
 * URL. SaxParser fills the attributes in its constructor and sets the URL in endElement, once the
 * text is complete. Both paths use 0 as the size default and -1 for the four audio integers.
 */
package com.daltevo.didl;

import com.daltevo.saxhelpers.StructuredSaxParser;
import com.daltevo.upnp.FastXmlReader;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class represents a resource item from a DIDL document.  A resource
 * represents a URL along with associated information listed in the DIDL item
 * that tells us information about that URL, like its format, bit rate, etc.
 * 
 */
public class DidlResource
{
	public long size;

	/**
	 * Both parse paths pass -1 as the default for these four attributes, so callers can tell a
	 * missing value from a real one.
	 */
	int bitRate = -1;
	int sampleFrequency = -1;
	int bitsPerSample = -1;
	int numberOfAudioChannels = -1;
	public String protocolInfo;
	
	String duration;
	String resolution;
	/**
	 * Taken from the element's text content, not from an attribute.
	 */
	String url;
	
	public DidlResource()
	{
	}
	
	public long getSize()
	{
		return size;
	}

	public String getProtocolInfo()
	{
		return protocolInfo;
	}

	public String getDuration()
	{
		return duration;
	}
	
	public void setDuration(String duration)
	{
		this.duration = duration;
	}
	
	public String getResolution()
	{
		return resolution;
	}

	public void setResolution(String resolution)
	{
		this.resolution = resolution;
	}
	public String getURL()
	{
		return url;
	}

	/**
	 * Set the URL field.
	 * 
	 * @param url
	 */
	public void setURL(String url)
	{
		this.url = url;
	}

	public boolean isNativeFormat()
	{
		// A resource with no protocolInfo is never treated as native.
		if(protocolInfo == null)
			return false;
		
		// This is a plain substring test: "...;DLNA.ORG_CI=1;..." gives true, while
		// "DLNA.ORG_CI=0" or a string without the flag gives false.
		return protocolInfo.contains("DLNA.ORG_CI=1");
	}
	
/**
 * Set the protocolInfo for the resource.
 * 
 * @param protocolInfo
 */
	public void setProtocolInfo(String protocolInfo)
	{
		this.protocolInfo = protocolInfo;
	}

/**
 * Factory function for turning a <res> element into a Didl Resource object.
 * 
 * @param reader
 * @param element
 * @return
 * @throws IOException
 */
	public static DidlResource parse(FastXmlReader reader, FastXmlReader.ElementDescription element)
	throws IOException
	{
		DidlResource resource = new DidlResource();
		
		resource.size = element.getLongAttribute("size", 0);
		resource.protocolInfo = element.getInternedAttributeValue("protocolInfo");
		resource.duration = element.getStringAttributeValue("duration");
		resource.resolution = element.getStringAttributeValue("resolution");
		// The XML attribute names differ from the field names: "bitrate" fills bitRate and
		// "nrAudioChannels" fills numberOfAudioChannels.
		resource.bitRate = element.getIntAttributeValue("bitrate", -1);
		resource.sampleFrequency = element.getIntAttributeValue("sampleFrequency", -1);
		resource.numberOfAudioChannels = element.getIntAttributeValue("nrAudioChannels", -1);
		resource.bitsPerSample = element.getIntAttributeValue("bitsPerSample", -1);
		// The text is read only after every attribute has been taken from the element.
		// DidlItem.parse then calls readEndElement to close the res element.
		resource.url = reader.readTextString();
		
		return resource;
	}

	public int getBitrate()
	{
		return bitRate;
	}

	public int getSampleFrequency()
	{
		return sampleFrequency;
	}

	public int getNumberOfAudioChannels()
	{
		return numberOfAudioChannels;
	}

	public String getMimeType()
	{
		if(protocolInfo != null)
		{
			// For example, "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3" splits into four parts and
			// index 2 is "audio/mpeg". A string with fewer than three colon-separated fields
			// returns null.
			String[] parts = protocolInfo.split(":");
			if(parts.length > 2)
				return parts[2];
		}
		
		return null;
	}

	public int getBitsPerSample()
	{
		return bitsPerSample;
	}

	public static class SaxParser extends StructuredSaxParser
	{
		/**
		 * Created at field initialisation, so it already exists when the constructor hands it to
		 * setResult.
		 */
		DidlResource myResult = new DidlResource();

		public SaxParser(StructuredSaxParser parent, Attributes attributes)
		{
			super(parent);

			setResult(myResult);
			
			// The empty namespace selects unqualified attributes, matching the names used by
			// parse().
			myResult.size = getLongAttribute(attributes, "", "size", 0L);
			// Goes through getAtom, the same way DidlItem's SAX parser handles class, album and
			// genre.
			myResult.protocolInfo = getAtom(getStringAttribute(attributes,"","protocolInfo"));
			myResult.duration = getStringAttribute(attributes, "", "duration");
			myResult.resolution = getStringAttribute(attributes, "", "resolution");
			myResult.bitRate = getIntAttribute(attributes, "", "bitrate",-1);
			myResult.sampleFrequency = getIntAttribute(attributes, "", "sampleFrequency",-1);
			myResult.numberOfAudioChannels = getIntAttribute(attributes, "", "nrAudioChannels",-1);
			myResult.bitsPerSample = getIntAttribute(attributes, "", "bitsPerSample", -1);
		}

		@Override
		public void endElement() throws SAXException
		{
			// The URL can only be set here, once the base parser has gathered the element's full
			// text.
			myResult.url = getText();
		}
		
		@Override
		public void endChildElement(String namespace, String localName,String qname, Object result) throws SAXException
		{
		}
		
		@Override
		public boolean startChildElement(String namespace, String localName,String qname, Attributes attributes) throws SAXException
		{
			// Returning false turns down every child element, so only the res element's text is
			// kept.
			return false;
		}

	}
}
