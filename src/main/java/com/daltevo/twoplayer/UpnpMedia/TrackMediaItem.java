/*
 * Represents one playable track, built from a content directory's DIDL item, from a provider
 * alone, as a copy of another track, or from a saved bundle. Its state round-trips through
 * saveInstanceState and restoreInstanceState, which RemotePlayList uses to write and read
 * playlists, with resources stored as indexed nested bundles. When online status or playing state
 * flips, observers are notified through FireChanged. onUpdateMetadata fills empty fields from
 * newer metadata.
 */
package com.daltevo.twoplayer.UpnpMedia;

import android.content.Context;
import android.os.Bundle;

import com.daltevo.twoplayer.didl.DidlAlbumArtURI;
import com.daltevo.twoplayer.didl.DidlItem;
import com.daltevo.twoplayer.didl.DidlObject;
import com.daltevo.twoplayer.didl.DidlResource;

import java.util.List;
import java.util.Set;
import java.util.Vector;

public class TrackMediaItem extends MediaItem {
	String originalDeviceName;
    String fileName;
    
    /**
     * The bundle must hold deviceUniqueName, because the local-device check calls equals on it.
     * Tracks on uri:LocalDevice start online; all others start offline until setIsOnline or
     * updateOnlineStatus changes that.
     */
    public TrackMediaItem(Context context, Bundle bundle) {
    	restoreInstanceState(bundle);
    	isOnline = false;
    	if (deviceUniqueName.equals("uri:LocalDevice"))
        {
            isOnline = true;
        }
    }
    
    private boolean isOnline;
    /**
     * Copies identity and tag fields but not artwork, track number, parent ID, duration or file
     * name. The resources vector is shared with the original, not duplicated.
     */
    public TrackMediaItem(Context context, TrackMediaItem original) {
    	isOnline = false;
    	originalDeviceName = original.originalDeviceName;
    	deviceUniqueName = original.getDeviceUniqueName();
    	resources = original.resources;
    	if (deviceUniqueName.equals("uri:LocalDevice"))
        {
            isOnline = true;
        }
    	provider = null;
    	setID(original.getID());
    	album = original.getAlbum();
    	setTitle(original.getTitle());
    	setMediaClass(original.getMediaClass());
    	artist = original.artist; 
    	albumArtist = original.getAlbumArtist();
    	date = original.getDate();
    	genre = original.getGenre();
    }
    
    /**
     * A bare track tied to a live provider, so it starts online with no metadata set.
     */
    public TrackMediaItem(IContentDirectory provider) {
    	isOnline = true;
    	deviceUniqueName = provider.getDeviceUniqueName();
    	originalDeviceName = provider.getDeviceFriendlyName();
    	this.provider = provider;
    }
    
    String deviceUniqueName;
    IContentDirectory provider;
	public IContentDirectory getProvider() { return provider; }
	
	
	
	
	public boolean getIsOnline() {
    	return isOnline;
    }
    
    /**
     * Notifies observers only when the value actually changes.
     */
    public void setIsOnline(boolean value) {
		if (value != isOnline) {
			isOnline = value;
			FireChanged();
		}
    }
    
    /**
     * When present, the source device ID replaces the provider's name, and a refID replaces the
     * item's own ID.
     */
    public TrackMediaItem(IContentDirectory provider, DidlItem item) {
    	deviceUniqueName = provider.getDeviceUniqueName();
    	originalDeviceName = provider.getDeviceFriendlyName();
        if (item.getSourceDeviceID() != null)
        {
            deviceUniqueName = item.getSourceDeviceID();
        }
        
        isOnline = (provider != null);
        if (deviceUniqueName.equals("uri:LocalDevice"))
        {
            isOnline = true;
        }
        
        this.provider = provider;
        albumArtURIs = item.getAlbumArtURIs();
        resources = item.getResources();
        setID(item.getID());
        if (item.getRefID() != null)
            setID(item.getRefID());
        parentID = item.getParentID();
        album = item.getAlbum();
        setTitle(item.getTitle());
        setMediaClass(item.getDidlClass());
        artist = item.getCreator();
        originalTrackNumber = item.getOriginalTrackNumber();
        albumArtist = item.getAlbumArtist();
        date = item.getDate();
        genre = item.getGenre();
        
        // Both artwork fields come from the same URI list and differ only in the profile names
        // passed. Each cache key is made from the URI chosen just before it.
        albumIconURI = getArtworkURI(item.getAlbumArtURIs(),"PNG_SM_ICO","JPEG_SM_ICO","PNG_LRG_ICO","JPEG_LRG_ICO","JPEG_TN","JPEG_SM");
        albumIconCacheKey = item.makeCacheKey(albumIconURI);
        largeAlbumArtwork = getArtworkURI(item.getAlbumArtURIs(),"JPEG_SM","","JPEG_LRG","PNG_LRG","JPEG_TN");
        largeAlbumArtworkCacheKey = item.makeCacheKey(largeAlbumArtwork);
    }
    
    /**
     * Only fields that are still empty are filled: artwork when no album-art URIs are held,
     * resources when none are held, and date and genre when null. Observers are notified at most
     * once, and only when artwork, resources or date were filled.
     */
    @Override
    protected void onUpdateMetadata(DidlObject didlObject) {
    	if (didlObject instanceof DidlItem) {
    		DidlItem didlItem = (DidlItem)didlObject;
        	boolean changed = false;
        	
        	if (albumArtURIs.size() == 0 && didlItem.getAlbumArtURIs().size() != 0) {
        		albumArtURIs = didlItem.getAlbumArtURIs();
        		 albumIconURI = getArtworkURI(didlItem.getAlbumArtURIs(),"PNG_SM_ICO","JPEG_SM_ICO","PNG_LRG_ICO","JPEG_LRG_ICO","JPEG_TN","JPEG_SM");
        	     largeAlbumArtwork = getArtworkURI(didlItem.getAlbumArtURIs(),"JPEG_SM","","JPEG_LRG","PNG_LRG","JPEG_TN");
                changed = true;
        	}
        	if (resources.size() == 0 && didlItem.getResources().size() != 0) {
        		resources = didlItem.getResources();
        		changed = true;
        	}
        	
        	if (date == null && didlItem.getDate() != null) {
        		date = didlItem.getDate();
        		changed = true;
        	}
        	
        	if (getGenre() == null && didlItem.getGenre() != null) {
        		genre = didlItem.getGenre();
        	}
        	
        	if (changed) {
        		FireChanged();
        	}
    	}
    }

	/**
	 * The single notification path, used by the online status, playing state and metadata updates.
	 */
	private void FireChanged() {setChanged(); notifyObservers();}

    /**
     * RemotePlayList turns these keys into item attributes. The track number is stored as an int
     * and the folder flag as a boolean. Resources go under "resources" as one nested bundle per
     * entry, keyed by its index.
     */
    @Override
    public void saveInstanceState(Bundle savedInstanceState) {
        super.saveInstanceState(savedInstanceState);
        savedInstanceState.putString("deviceUniqueName",deviceUniqueName);
        savedInstanceState.putString("originalDeviceName",originalDeviceName);
        savedInstanceState.putString("trackID", getID());
        savedInstanceState.putString("artist", artist);
        savedInstanceState.putString("album", album);
        savedInstanceState.putString("duration",duration);
        savedInstanceState.putString("albumArtist", albumArtist);
        savedInstanceState.putString("albumIconURI", albumIconURI);
        savedInstanceState.putString("albumIconCacheKey", albumIconCacheKey);
        savedInstanceState.putString("largeAlbumArtwork", largeAlbumArtwork);
        savedInstanceState.putString("largeAlbumArtworkCacheKey", largeAlbumArtworkCacheKey);
        savedInstanceState.putInt("originalTrackNumber",originalTrackNumber);
        savedInstanceState.putString("fileName", getFileName());
        savedInstanceState.putBoolean("isTrackInFolder",getIsTrackInFolder());

        if (getResources() != null)
        {
            Bundle b = new Bundle();
            savedInstanceState.putBundle("resources",b);

            for(int i = 0; i < getResources().size(); i++)
            {
                b.putBundle(Integer.toString(i), makeResourceBundle(getResources().get(i)));
            }
        }
    }
    
    private Bundle makeResourceBundle(DidlResource didlResource) {
		Bundle b = new Bundle();
		b.putString("url", didlResource.getURL());
		b.putString("protocolInfo",didlResource.getProtocolInfo());
		b.putString("duration",didlResource.getDuration());
		return b;
	}
    
    /**
     * Reverses makeResourceBundle, reading the same three keys.
     */
    private DidlResource makeResource(Bundle bundle) {
		DidlResource res = new DidlResource();
		res.setURL(bundle.getString("url"));
		res.setProtocolInfo(bundle.getString("protocolInfo"));
		res.setDuration(bundle.getString("duration"));
		return res;
	}

    /**
     * Missing keys restore as null, except the track number, which defaults to 0, and the folder
     * flag, which defaults to false.
     */
    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
    	super.restoreInstanceState(savedInstanceState);
    	deviceUniqueName = savedInstanceState.getString("deviceUniqueName");
    	originalDeviceName = savedInstanceState.getString("originalDeviceName");
    	setID(savedInstanceState.getString("trackID"));
    	artist = savedInstanceState.getString("artist");
    	album = savedInstanceState.getString("album");
    	albumArtist = savedInstanceState.getString("albumArtist");
    	duration = savedInstanceState.getString("duration");
    	originalTrackNumber = savedInstanceState.getInt("originalTrackNumber", 0);
    	
    	albumIconURI = savedInstanceState.getString("albumIconURI");
    	albumIconCacheKey = savedInstanceState.getString("albumIconCacheKey");
    	    	
    	largeAlbumArtwork = savedInstanceState.getString("largeAlbumArtwork");
    	largeAlbumArtworkCacheKey = savedInstanceState.getString("largeAlbumArtworkCacheKey");
    	
    	setFileName(savedInstanceState.getString("fileName"));
    	setIsTrackInFolder(savedInstanceState.getBoolean("isTrackInFolder",false));
    	
    	// Resources are read from the keys "0", "1", ... until the first gap, so a bundle with
    	// keys 0, 1 and 3 restores two resources. When there is no resources entry, the field
    	// keeps its earlier value.
    	Bundle b = savedInstanceState.getBundle("resources");
    	if (b != null) {
    		resources = new Vector<DidlResource>();
    		Bundle r;
    		for(int i = 0; (r = b.getBundle(Integer.toString(i++))) != null;) {
    			resources.add(makeResource(r));
    		}
    	}
    }
       
    private Vector<DidlAlbumArtURI> albumArtURIs;
	public List<DidlAlbumArtURI> getAlbumArtURIs() {
		return albumArtURIs;
	}
	
	String albumArtist; 
	public String getAlbumArtist() {
		return albumArtist;
	}

	String parentID;
	
	public String getDeviceUniqueName() {
		return deviceUniqueName;
	}
	
	public String getParentID() {
		return parentID;
	}
	
	String artist;
	public String getArtist() {
        return artist;
    }
    public void setArtist(String value) {
    	artist = value;
    }

    String album;
    public String getAlbum() {
        return album;
    }
    public void setAlbum(String value) {
    	album = value;
    }

    String albumIconURI;
    public String getAlbumIconURI() {
		return albumIconURI;
	}
	
    String largeAlbumArtwork;
	public String getLargeAlbumArtwork() {
		return largeAlbumArtwork;
	}

	/**
	 * Uses one URI for both the icon and the large artwork; the cache keys are left as they were.
	 */
	public void setAlbumArtUri(String art) {
		largeAlbumArtwork = art; 
		albumIconURI = art;
	}

	int originalTrackNumber = 0;
	public int getOriginalTrackNumber() {
		return originalTrackNumber;
	}
	public void setOriginalTrackNumber(int value) {
		originalTrackNumber = value;
	}
	
    Vector<DidlResource> resources;
	public List<DidlResource> getResources() {
		return resources;
	}
	
	String genre;
	String date;
	public String getGenre() {
		return genre;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String value) {
		date = value;
	}

	boolean isPlaying;
	public boolean getIsPlaying() {
		return isPlaying;
	}
	public void setIsPlaying(boolean value) {
		if (isPlaying != value) {
			isPlaying = value;
			FireChanged();
		}
	}
	/**
	 * Matches only when both the item ID and the device name equal the given ones. Returns true
	 * only when the playing flag flipped. Both arguments must be non-null, because equals is
	 * called on them.
	 */
	public boolean updateCurrentlyPlayingItem(String deviceID, String itemID) {
		boolean isMatch = !(!itemID.equals(getID()) || !deviceID.equals(getDeviceUniqueName()));
		boolean changed = false;
	    if (getIsPlaying()  != isMatch)
	    {
	        setIsPlaying(isMatch);
	        changed = true;
	    }
	    return changed;
	}
	
	String duration;
	public void setDuration(String value) {duration = value;}
	/**
	 * Prefers an explicitly set duration, then the first resource's duration, else null. With no
	 * set value and resources [a, b], a's duration is returned.
	 */
	public String getDuration() {
		return duration != null ? duration :
		(resources == null || resources.size() == 0) ? null : 
			resources.get(0).getDuration(); 
	}

	String albumIconCacheKey;
	public String getAlbumIconCacheKey() {
		return albumIconCacheKey;
	}
	
	String largeAlbumArtworkCacheKey;
	public String getLargeAlbumArtworkCacheKey() {
		return largeAlbumArtworkCacheKey;
	}
	
	public String getOriginalFriendlyDeviceName() { return originalDeviceName; }
	public void setOriginalFriendlyDeviceName(String name) { originalDeviceName = name; }
	
	/**
	 * The track is online exactly when its device name is in the active set; observers are told
	 * only when that flips.
	 */
	@Override
	public void updateOnlineStatus(Set<String> activeDeviceNames) {
		setIsOnline(activeDeviceNames.contains(deviceUniqueName));
	}
	
	boolean isTrackInFolder;
    public void setFileName(String value) { fileName = value; }
    public String getFileName() { return fileName; }
    public void setIsTrackInFolder(boolean value) { isTrackInFolder = value; }
    public boolean getIsTrackInFolder() { return isTrackInFolder; }
}
