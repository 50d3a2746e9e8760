/*
 * Holds a playlist of tracks and moves it to and from an XML file in its own namespace. save
 * writes each track's saved-state bundle as the attributes of an item element, with the track's
 * resources as res children. load and parse run a chain of SAX handlers: the document handler
 * pushes a playlist handler on Playlist, which builds a TrackMediaItem for each item and pushes an
 * item handler that adds the res entries. The document handler then turns the collected items into
 * a new RemotePlayList, and flush persists the list through an attached control record.
 */
package com.daltevo.twoplayer.UpnpMedia;

import android.content.Context;
import android.os.Bundle;

import com.daltevo.twoplayer.Log;
import com.daltevo.twoplayer.PlaylistService;
import com.daltevo.twoplayer.XmlHelpers;
import com.daltevo.twoplayer.didl.DidlResource;
import com.daltevo.twoplayer.saxhelpers.StructuredSaxParser;
import com.daltevo.twoplayer.saxhelpers.StructuredSaxParserDriver;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RemotePlayList extends MediaList {
	public static final String PLAYLIST_NAMESPACE = "uri://two-play.com/twoPlayer/playlist";
	
	/**
	 * Marked ready at once; this class runs no later loading step.
	 */
	public RemotePlayList(Context context, int mediaType, String title) {
		super(context, mediaType, null);
		setTitle(title);
		setMediaClass("object.container.remotePlayList");
		setIsReady(true);
	}
	
    /**
     * Stores a copy, not the given item. The copy has no provider and no context, shares the
     * original's resources vector, and is online only for the local device.
     */
    public void add(TrackMediaItem item){
		super.add(new TrackMediaItem(null, item));
	}
    
	public static class ItemParser extends StructuredSaxParser {
		TrackMediaItem item;
		public ItemParser(TrackMediaItem item) {
			this.item = item;
			setResult(item);
		}
		@Override
		public void endChildElement(String uri, String localName, String name,
				Object value) throws SAXException {
		}

		/**
		 * Each res element becomes a DidlResource appended to the item. The vector is created on
		 * first use because an item restored from attributes alone has none. Returning false
		 * pushes no nested handler.
		 */
		@Override
		public boolean startChildElement(String uri, String localName,
				String name, Attributes attributes) throws SAXException {
	        
	        if ("res".equals(localName))
	        {
	            DidlResource res = new DidlResource();

	            res.setURL(attributes.getValue("", "url"));
	            res.setDuration(attributes.getValue("", "duration"));
	            res.setProtocolInfo(attributes.getValue("protocolInfo"));
	            
	            if (item.resources == null)
	            {
	                item.resources = new Vector<DidlResource>();
	            }

	            item.resources.add(res);
	        }
			return false;
		}
	}
	
	private static class PlaylistParser extends StructuredSaxParser {
		Vector<MediaObject> items = new Vector<MediaObject>();
		Context context;
		public PlaylistParser(Context context) {
			this.context = context;
			setResult(items);
		}

		@Override
		public void endChildElement(String uri, String localName, String name,
				Object value) throws SAXException {
		}

		@Override
		public boolean startChildElement(String uri, String localName,
				String name, Attributes attributes) throws SAXException {
			// Every attribute of an item element goes into the bundle as a string, which
			// TrackMediaItem restores from. The item is added to the list before its res children
			// are read, so the ItemParser fills that same object.
			if (localName.equals("item") && uri.equals(PLAYLIST_NAMESPACE)) {
				Bundle bundle = new Bundle();
				for(int i = 0; i < attributes.getLength(); i++) {
					String attributeName = attributes.getLocalName(i);
					String value = attributes.getValue(i);
					bundle.putString(attributeName,value);
				}
		    	TrackMediaItem item = new TrackMediaItem(context, bundle);
		    	items.add(item);
		    	push(new ItemParser(item));
				return true;
			}
			return false;
		}
		
	}
	
	private static class RemotePlaylistDocumentParser extends StructuredSaxParser {
		Context context;
		public RemotePlaylistDocumentParser(Context context) {
			this.context = context;
		}
		
		@Override
		public void endChildElement(String uri, String localName, String name,
				Object value) throws SAXException {
			// On closing Playlist, value is cast to the vector that PlaylistParser registered as
			// its result. It becomes the items of a new playlist with type 0 and an empty title,
			// and that playlist is the document's result.
			if (localName.equals("Playlist") && uri.equals(PLAYLIST_NAMESPACE)) {
				Vector<MediaObject> items = (Vector<MediaObject>)value;
				RemotePlayList result = new RemotePlayList(context,0,"");
				result.setItems(items);
				setResult(result); 
			}
		}

		@Override
		public boolean startChildElement(String uri, String localName,
				String name, Attributes attributes) throws SAXException {
			if (localName.equals("Playlist") && uri.equals(PLAYLIST_NAMESPACE)) {
				push(new PlaylistParser(context));
				return true;
			}
			else {
				return false;
			}
		}
        	
    }
	/**
	 * Opens the file, parses it and closes the stream even when parsing throws; an encoding
	 * exception is rethrown unchecked.
	 */
	public static RemotePlayList load(Context context, String filename) throws IOException,SAXException
    {
		try { 
			FileInputStream fs = new FileInputStream(filename);
			try {
				return parse(context, fs);
			} 
	        finally 
	        {
	        	fs.close();
            }
        }
        catch (UnsupportedEncodingException e) { throw new RuntimeException(e); }
    }
    
    /**
     * The cast result comes from the document handler, which sets one only when it meets a
     * Playlist element in the playlist namespace.
     */
    public static RemotePlayList parse(Context context,InputStream stream) throws SAXException
    {
    	StructuredSaxParserDriver driver = new StructuredSaxParserDriver();
		RemotePlaylistDocumentParser browseParser = new RemotePlaylistDocumentParser(context);
		Object result = driver.parse(stream, browseParser);
		return (RemotePlayList)result;
	}
    
    /**
     * Every element of the list must be a TrackMediaItem, because each one is cast before its
     * state is saved.
     */
    public void save(String filename) throws IOException
    {
        try {
			new File(filename);
			FileOutputStream fs = new FileOutputStream(filename); 
	        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(fs,"UTF8"));
	        try
	        {
	        	out.append("<Playlist xmlns=\"uri://two-play.com/twoPlayer/playlist\">\r\n");
	            for (int i = 0; i < size(); i++)
	            {
	            	out.append("  <item");
	            	TrackMediaItem item = (TrackMediaItem)get(i);
	            	Bundle bundle = new Bundle();
	            	item.saveInstanceState(bundle);
	            	
	            	// Null values are skipped. Strings and integers go through the attribute
	            	// encoder, and booleans are written as "1" or "0". Nested bundles wait for the
	            	// res pass below, and any other value type throws a RuntimeException.
	            	for (String key : bundle.keySet())
	                {
	                    Object o = bundle.get(key); 
	                    if (o == null)
	                    {

	                    }
	                    else if (o instanceof String){
                            out.append(" ");
                            out.append(key);
                            out.append("=");
                            out.append(XmlHelpers.encodeXmlAttribute((String)o));
                        }
                        else if (o instanceof Integer){
                            out.append(" ");
                            out.append(key);
                            out.append("=");
                            out.append(XmlHelpers.encodeXmlAttribute(o.toString()));
                        }
                        else if (o instanceof Boolean) {
	                        out.append(" ");
	                        out.append(key);
	                        out.append("=");
	                        out.append(((Boolean)o).booleanValue() ? "\"1\"":"\"0\"");
	                    }
	                    else if (o instanceof Bundle) {
	                        // nested bundles (resources) are written as child elements below
	                    }
		                else
		                {
		                    throw new RuntimeException("Unsupported type.");
		                }
	                }
	            	
	            	out.append(">\r\n");
	            	
	            	// Resources are stored under the keys "0", "1", ... and read until the first
	            	// missing index. With two resources, keys 0 and 1 are written and the lookup
	            	// of 2 ends the loop.
	            	Bundle resources = bundle.getBundle("resources");
	            	if (resources != null) {
	            		int ix = 0;
	            		while(true) {
	            			Bundle resourceItem = resources.getBundle(Integer.toString(ix++));
	            			if (resourceItem == null)
	            				break;
	            			out.append("  <res ");
	            			// duration and protocolInfo are left out when null, while url is
	            			// always written.
	            			if (resourceItem.getString("duration") != null) {
	            				out.append("duration=");
		            			out.append(XmlHelpers.encodeXmlAttribute(resourceItem.getString("duration")));
	            			}
	            			if (resourceItem.getString("protocolInfo") != null) {
	            				out.append(" protocolInfo=");
		            			out.append(XmlHelpers.encodeXmlAttribute(resourceItem.getString("protocolInfo")));
	            			}
	            			out.append(" url=");
	            			out.append(XmlHelpers.encodeXmlAttribute(resourceItem.getString("url")));
	            			out.append("/>\r\n");
	            		}
	            	}

	            	out.append("</item>\r\n");
	            }
	        	out.append("</Playlist>\r\n");
	        	out.flush();
	
	        }
	        finally 
	        {
	            if (out != null) try {out.close();} catch (Exception e) {}
	        }
        } catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
    }

	/**
	 * Without a record, flush does nothing.
	 */
	PlaylistService.PlaylistControlRecord controlRecord;
	public void setControlList(PlaylistService.PlaylistControlRecord controlRecord) {
		this.controlRecord = controlRecord;
	}
	/**
	 * Marks the record dirty before flushing it, and logs any failure instead of throwing it.
	 */
	public void flush() {
		if (controlRecord != null) {
    		try { 
    			controlRecord.setIsDirty(true);
    			controlRecord.flush(); 
			}
			catch(Exception e) { Log.error("Can't write playlist.", e);}
    	}
	}
}
