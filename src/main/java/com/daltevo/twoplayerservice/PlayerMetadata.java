/*
 * Holds the display and playback metadata of the current track and passes it between components as
 * a Parcelable. setMetadata fills the fields from a TrackMetadata, choosing subtitle, artist,
 * album and artwork by the UPnP class prefix (audio, image or video), and sets the changed flag.
 * The flag is read and reset by callers through getChanged/setChanged. writeToParcel and CREATOR
 * must read and write the same fields in the same order. makeMediaItem turns the stored fields
 * back into a MediaItem.
 */
package com.daltevo.twoplayerservice;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.daltevo.common.Utility;
import com.daltevo.media.ArtworkResource;
import com.daltevo.media.LocalMediaItemProvider;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaResource;
import com.daltevo.media.ResourceIconUrls;
import com.daltevo.media.TrackMetadata;
import com.daltevo.netcaster.R;

import java.util.List;

public class PlayerMetadata implements Parcelable {

	private String title = "";
	private String artist = "";
	private String album = "";
    private String subTitle = "";
	private String year = "";
	private String deviceID = "";
	private String nodeID = "";
	private ArtworkResource iconResource = ResourceIconUrls.EMPTY_ICON;
    private ArtworkResource artworkResource = ResourceIconUrls.EMPTY_ICON;

	private long artworkCacheID;
	private String upnpClass = "";
	private String currentTrackURI = "";
	private int playlistPosition;
	private long playlistItemId;
	private boolean isRemoteControl;
	/**
	 * Dirty flag set by setMetadata and some setters; it is not parcelled and not copied, so
	 * parcelled or copied instances start with false.
	 */
	private boolean changed;

	public PlayerMetadata() {
	}

	/**
	 * Copies every field except changed, so the copy reports no pending change.
	 */
	public PlayerMetadata(PlayerMetadata metadata) {
		this.title = metadata.title;
        this.subTitle = metadata.subTitle;
		this.year = metadata.year;
        this.artist = metadata.artist;
        this.album = metadata.album;
        this.deviceID = metadata.deviceID;
        this.nodeID = metadata.nodeID;
        this.iconResource = metadata.iconResource;
        this.artworkResource = metadata.artworkResource;
        this.playlistPosition = metadata.playlistPosition;
        this.playlistItemId = metadata.playlistItemId;
        this.isRemoteControl = metadata.isRemoteControl;
        this.artworkCacheID = metadata.artworkCacheID;
        this.upnpClass = metadata.upnpClass;
        this.currentTrackURI = metadata.currentTrackURI;
    }

    public boolean getChanged() {
	    return changed;
    }

    public void setChanged(boolean flag) {
	    changed = flag;
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flag) {
		dest.writeString(title);
        dest.writeString(subTitle);
		dest.writeString(year);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(deviceID);
		dest.writeString(nodeID);
		dest.writeParcelable(iconResource, 0);
        dest.writeParcelable(artworkResource, 0);
		dest.writeLong(artworkCacheID);
		dest.writeString(upnpClass);
		dest.writeString(currentTrackURI);
        dest.writeInt(playlistPosition);
        dest.writeLong(playlistItemId);
		dest.writeInt(isRemoteControl ? 1: 0);
	}

    /**
     * Resets artist, album and both artworks first, so values from the previous track do not leak
     * into a track of a different class. For classes that match none of the three prefixes,
     * subTitle and year keep their previous values. The parameter's class is read into a local
     * variable that shadows the field; the field is assigned near the end.
     */
    public void setMetadata(Context context, TrackMetadata metadata) {
	    title = metadata.getTitle();
        String upnpClass = metadata.getUpnpClass();

        playlistPosition = metadata.getPlaylistPosition();
        playlistItemId = metadata.getMediaItemID();
        isRemoteControl = metadata.getIsRemoteControl();


		artist = null;
		album = null;

        iconResource = ResourceIconUrls.EMPTY_ICON;
        artworkResource = ResourceIconUrls.EMPTY_ICON;

	    if (upnpClass.startsWith("object.item.audioItem")) {
            album = metadata.getAlbum();
            // An unknown album is replaced with a localized label. An unknown artist falls back
            // from track artist to album artist and then to null.
            if (LocalMediaItemProvider.isUnknown(album))
                album = context.getString(R.string.unknown_album_label);
            artist = metadata.getTrackArtist();
            if (LocalMediaItemProvider.isUnknown(artist))
                artist = metadata.getAlbumArtist();
            if (LocalMediaItemProvider.isUnknown(artist))
                artist = null;
            // Built from the raw album and track artist, not from the fallbacks chosen above.
            subTitle = LocalMediaItemProvider.makeSubTitle(context, metadata.getAlbum(), metadata.getTrackArtist());
            year = Utility.upnpDateToYear(metadata.getDate());

            iconResource = metadata.getIconResource();

            artworkResource = metadata.getArtworkResource();
        } else if (upnpClass.startsWith("object.item.imageItem")) {
            subTitle = null;
            if (metadata.getDate() != null)
                subTitle = Utility.upnpDateToLocaleDate(context, metadata.getDate());

	    	// Without explicit artwork, the image itself is used as large artwork. The preferred
	    	// resource index is clamped to 0 when out of range, e.g. index 5 with 3 resources uses
	    	// resource 0.
	    	if (metadata.getArtworkResource() != null) {
                artworkResource = metadata.getArtworkResource();
            } else {
			    int position = metadata.getPreferredResource();
			    List<MediaResource> resources = metadata.getResources();
			    if (resources != null && resources.size() != 0) {
			        if (position < 0 || position >= resources.size()) {
			            position = 0;
                    }

				    MediaResource mediaResource = metadata.getResources().get(position);
				    artworkResource = new ArtworkResource(mediaResource.getUrl(), mediaResource.getMimeType(), -1, ArtworkResource.Type.Large);
                }
            }
        } else if (upnpClass.startsWith("object.item.videoItem")) {
            title = metadata.getTitle();
            subTitle = null;
            if (metadata.getDate() != null)
                subTitle = Utility.upnpDateToLocaleDate(context, metadata.getDate());
            artworkResource = metadata.getArtworkResource();
            iconResource = metadata.getIconResource();
        }

	    deviceID = metadata.getDeviceID();
        nodeID = metadata.getNodeID();

        // Runs for every class, so the icon chosen in a branch or the EMPTY_ICON reset is replaced
        // by the metadata's icon.
        iconResource = metadata.getIconResource();
        artworkCacheID = metadata.getArtworkCacheID();
        this.upnpClass = metadata.getUpnpClass();

        // The track URI is always the first resource, not the preferred one used for images; with
        // no resources it becomes the empty string.
        List<MediaResource> resources = metadata.getResources();
        if (resources != null && resources.size() > 0)
            currentTrackURI = resources.get(0).getUrl();
        else
            currentTrackURI = "";

        changed = true;
    }

	public String getTitle() {
		return title;
	}

    public String getSubTitle() {
		return subTitle;
	}

    public String getArtist() {
		return artist;
	}

	public String getYear() {
		return year;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getDeviceID() {
		return deviceID;
	}

    public String getNodeID() {
		return nodeID;
	}

    public ArtworkResource getIconResource() {
		return iconResource;
	}

	public ArtworkResource getArtworkResource() {
		return artworkResource;
	}

	public long getArtworkCacheID() {
		return artworkCacheID;
	}

	/**
	 * Marks the object changed only when the id actually differs, unlike setUpnpClass and
	 * setCurrentTrackURI, which always mark it.
	 */
	public void setArtworkCacheID(long artworkCacheID) {
		if (this.artworkCacheID != artworkCacheID) {
			this.artworkCacheID = artworkCacheID;
			changed = true;
		}
	}

    public String getUpnpClass() {
		return upnpClass;
	}

    public void setUpnpClass(String s) {
		upnpClass = s;
		changed = true;
	}

    public void setCurrentTrackURI(String s) {
		currentTrackURI = s;
		changed = true;
	}

    public String getCurrentTrackURI() {
		return currentTrackURI;
	}

	public int getPlaylistPosition() {
		return playlistPosition;
	}

	public boolean isRemoteControl() {
		return isRemoteControl;
	}

    public void setRemoteControl(boolean remoteControl) {
        isRemoteControl = remoteControl;
    }

    /**
     * The artist goes to the album artist for container items and to the track artist otherwise.
     */
    public MediaItem makeMediaItem() {
        MediaItem mediaItem = new MediaItem(6, getDeviceID(), getTitle(), getIconResource(), getNodeID(), getUpnpClass());
        mediaItem.setAlbum(getAlbum());
        if (mediaItem.isContainer())
            mediaItem.setAlbumArtist(getArtist());
        else
            mediaItem.setTrackArtist(getArtist());
        mediaItem.setArtworkResource(getArtworkResource());
        return mediaItem;
    }

	public boolean isMediaRouterDevice() {
	    // Media router devices are recognised only by the "mediaRouter:" prefix of the device id;
	    // a null id counts as not a router.
	    if (deviceID == null)
	        return false;
	    return deviceID.startsWith("mediaRouter:");
	}

	// 2 is the video media item type
	public boolean isVideo() {
        return MediaItem.getMediaItemTypeFromUpnpClass(getUpnpClass()) == MediaItem.VIDEO_ITEM_TYPE;
	}

    // 3 is the image media item type
    public boolean isImage() {
        return MediaItem.getMediaItemTypeFromUpnpClass(getUpnpClass()) == MediaItem.IMAGE_ITEM_TYPE;
    }

    public long getPlaylistItemId() {
		return playlistItemId;
	}

	/**
	 * Reads fields in the order writeToParcel wrote them. The nested artwork resources are
	 * unparcelled with ArtworkResource's class loader.
	 */
	public static Parcelable.Creator<PlayerMetadata> CREATOR = new Parcelable.Creator<PlayerMetadata>() {

		@Override
		public PlayerMetadata createFromParcel(Parcel in) {
			PlayerMetadata metadata = new PlayerMetadata();

			metadata.title = in.readString();
            metadata.subTitle = in.readString();
			metadata.year = in.readString();
            metadata.artist = in.readString();
            metadata.album = in.readString();
            metadata.deviceID = in.readString();
            metadata.nodeID = in.readString();
            metadata.iconResource = in.readParcelable(ArtworkResource.class.getClassLoader());
			metadata.artworkResource = in.readParcelable(ArtworkResource.class.getClassLoader());
			metadata.artworkCacheID = in.readLong();
			metadata.upnpClass = in.readString();
			metadata.currentTrackURI = in.readString();
 			metadata.playlistPosition = in.readInt();
			metadata.playlistItemId = in.readLong();
			metadata.isRemoteControl = in.readInt() != 0;

			return metadata;
		}

		@Override
		public PlayerMetadata[] newArray(int size) {
			return new PlayerMetadata[size];
		}

	};

}
