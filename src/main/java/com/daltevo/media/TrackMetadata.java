/*
 * Holds everything the player screens need about one track: where it comes from, its tags, its
 * artwork, the resources it can be played from and its place in the playlist. Most fields are
 * plain properties. The is* methods work things out from deviceID and upnpClass instead of storing
 * flags. writeToParcel and CREATOR copy every field through a Parcel in one fixed order, so the
 * two must always change together.
 */
package com.daltevo.media;

import android.os.Parcel;
import android.os.Parcelable;

import com.daltevo.media.providers.SmbMediaItemProvider;
import com.daltevo.media.providers.UpnpMediaProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The metadata of the track being played: where it comes from (device and node), its tags,
 * artwork, the resources it can be played from and its place in the playlist. It travels to
 * the player screens through IDatasourceListener, so it is Parcelable.
 */
public class TrackMetadata implements Parcelable
{
	/**
	 * Compared against the "$localDevice$" marker in isLocalDevice, and passed to the UPnP and SMB
	 * providers for the other device checks.
	 */
	private String deviceID;
	private String nodeID;
	private String albumID;
	/**
	 * The four media-kind checks (isAudioTrack, isAudioAlbum, isVideo, isImage) each map this
	 * value through MediaItem.getMediaItemTypeFromUpnpClass and compare the result with one type
	 * constant.
	 */
	private String upnpClass;
	private String title;
	private String album;
	private String albumArtist;
	private String trackArtist;
	private String composer;
	private String genre;
	private String date;
	/**
	 * Defaults to 0 until it is set, and is carried through the parcel as a plain int.
	 */
	private int originalTrackNumber;
	private ArtworkResource iconResource;
	private ArtworkResource artworkResource;
	private long artworkCacheID;
	private long mediaItemID;
	private long playlistItemID;
	private int playlistPosition;
	private int playlistCount;
	/**
	 * Only stored and parcelled in this class. Nothing here checks it against the size of
	 * resources.
	 */
	private int preferredResource;
	private boolean isRemoteControl;
	/**
	 * Package-private and created with the object, so createFromParcel can fill this existing list
	 * in place.
	 */
	List<MediaResource> resources = new ArrayList<MediaResource>();

	public TrackMetadata()
	{
	}

	public String getDeviceID()
	{
		return deviceID;
	}

	public void setDeviceID(String deviceID)
	{
		this.deviceID = deviceID;
	}

	public String getNodeID()
	{
		return nodeID;
	}

	public void setNodeID(String nodeID)
	{
		this.nodeID = nodeID;
	}

	public String getAlbumID()
	{
		return albumID;
	}

	public void setAlbumID(String albumID)
	{
		this.albumID = albumID;
	}

	public String getUpnpClass()
	{
		return upnpClass;
	}

	public void setUpnpClass(String upnpClass)
	{
		this.upnpClass = upnpClass;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getAlbum()
	{
		return album;
	}

	public void setAlbum(String album)
	{
		this.album = album;
	}

	public String getAlbumArtist()
	{
		return albumArtist;
	}

	public void setAlbumArtist(String albumArtist)
	{
		this.albumArtist = albumArtist;
	}

	public String getTrackArtist()
	{
		return trackArtist;
	}

	public void setTrackArtist(String trackArtist)
	{
		this.trackArtist = trackArtist;
	}

	public String getComposer()
	{
		return composer;
	}

	public void setComposer(String composer)
	{
		this.composer = composer;
	}

	public String getGenre()
	{
		return genre;
	}

	public void setGenre(String genre)
	{
		this.genre = genre;
	}

	public String getDate()
	{
		return date;
	}

	public void setDate(String date)
	{
		this.date = date;
	}

	public int getOriginalTrackNumber()
	{
		return originalTrackNumber;
	}

	public void setOriginalTrackNumber(int originalTrackNumber)
	{
		this.originalTrackNumber = originalTrackNumber;
	}

	public ArtworkResource getIconResource()
	{
		return iconResource;
	}

	public void setIconResource(ArtworkResource iconResource)
	{
		this.iconResource = iconResource;
	}

	public ArtworkResource getArtworkResource()
	{
		return artworkResource;
	}

	public void setArtworkResource(ArtworkResource artworkResource)
	{
		this.artworkResource = artworkResource;
	}

	public long getArtworkCacheID()
	{
		return artworkCacheID;
	}

	public void setArtworkCacheID(long artworkCacheID)
	{
		this.artworkCacheID = artworkCacheID;
	}

	public long getMediaItemID()
	{
		return mediaItemID;
	}

	public void setMediaItemId(long mediaItemID)
	{
		this.mediaItemID = mediaItemID;
	}

	/**
	 * The playlist item ID, the position of the track in the playlist and the playlist length.
	 */
	public void setPlaylistPosition(long playlistItemID, int playlistPosition, int playlistCount)
	{
		// The three playlist values are set together and have no separate setters, so a caller
		// always supplies all of them at once.
		this.playlistItemID = playlistItemID;
		this.playlistPosition = playlistPosition;
		this.playlistCount = playlistCount;
	}

	public long getPlaylistItemID()
	{
		return playlistItemID;
	}

	public int getPlaylistPosition()
	{
		return playlistPosition;
	}

	public int getPlaylistCount()
	{
		return playlistCount;
	}

	public int getPreferredResource()
	{
		return preferredResource;
	}

	public void setPreferredResource(int preferredResource)
	{
		this.preferredResource = preferredResource;
	}

	public boolean getIsRemoteControl()
	{
		return isRemoteControl;
	}

	public void setIsRemoteControl(boolean isRemoteControl)
	{
		this.isRemoteControl = isRemoteControl;
	}

	public List<MediaResource> getResources()
	{
		// Hands back the list field itself, so anything a caller adds to or removes from it
		// changes this object and what is parcelled later.
		return resources;
	}

	public void addResource(MediaResource resource)
	{
		// Appends in call order and keeps duplicates, so the resource order is the order of the
		// addResource calls.
		resources.add(resource);
	}

	public boolean isLocalDevice()
	{
		// The literal is the receiver of equals, so a null deviceID gives false rather than an
		// exception.
		return "$localDevice$".equals(deviceID);
	}

	public boolean isUpnpDevice()
	{
		return UpnpMediaProvider.isUpnpDevice(deviceID);
	}

	public boolean isSmbDevice()
	{
		return SmbMediaItemProvider.isSmbDeviceId(deviceID);
	}

	public boolean isAudioTrack()
	{
		return MediaItem.getMediaItemTypeFromUpnpClass(upnpClass) == MediaItem.AUDIO_ITEM_TYPE;
	}

	public boolean isAudioAlbum()
	{
		return MediaItem.getMediaItemTypeFromUpnpClass(upnpClass) == MediaItem.AUDIO_ALBUM_ITEM_TYPE;
	}

	public boolean isVideo()
	{
		return MediaItem.getMediaItemTypeFromUpnpClass(upnpClass) == MediaItem.VIDEO_ITEM_TYPE;
	}

	public boolean isImage()
	{
		return MediaItem.getMediaItemTypeFromUpnpClass(upnpClass) == MediaItem.IMAGE_ITEM_TYPE;
	}

	@Override
	public int describeContents()
	{
		// 0 because no field holds a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Each write here must match a read in createFromParcel, in the same position and with the
		// same type. Inserting a field in only one of the two shifts every value after it.
		dest.writeString(deviceID);
		dest.writeString(nodeID);
		dest.writeString(albumID);
		dest.writeString(upnpClass);
		dest.writeString(title);
		dest.writeString(album);
		dest.writeString(albumArtist);
		dest.writeString(trackArtist);
		dest.writeString(composer);
		dest.writeString(genre);
		dest.writeString(date);
		dest.writeInt(originalTrackNumber);
		// writeParcelable also writes the class name and accepts null, so a track with no icon or
		// artwork round-trips as null.
		dest.writeParcelable(iconResource, flags);
		dest.writeParcelable(artworkResource, flags);
		dest.writeLong(artworkCacheID);
		dest.writeLong(mediaItemID);
		dest.writeLong(playlistItemID);
		dest.writeInt(playlistPosition);
		dest.writeInt(playlistCount);
		dest.writeInt(preferredResource);
		// The boolean is written as 1 or 0 and read back as "not 0".
		dest.writeInt(isRemoteControl ? 1 : 0);
		// Written last: the element count, then each MediaResource through its own writeToParcel.
		dest.writeTypedList(resources);
	}

	public static final Parcelable.Creator<TrackMetadata> CREATOR = new Parcelable.Creator<TrackMetadata>()
	{
		@Override
		public TrackMetadata createFromParcel(Parcel source)
		{
			// The no-argument constructor is used so that the resources list already exists when
			// readTypedList fills it at the end.
			TrackMetadata m = new TrackMetadata();
			m.deviceID = source.readString();
			m.nodeID = source.readString();
			m.albumID = source.readString();
			m.upnpClass = source.readString();
			m.title = source.readString();
			m.album = source.readString();
			m.albumArtist = source.readString();
			m.trackArtist = source.readString();
			m.composer = source.readString();
			m.genre = source.readString();
			m.date = source.readString();
			m.originalTrackNumber = source.readInt();
			// ArtworkResource's class loader is the one used to find the class named in the parcel
			// for both artwork fields.
			m.iconResource = source.readParcelable(ArtworkResource.class.getClassLoader());
			m.artworkResource = source.readParcelable(ArtworkResource.class.getClassLoader());
			m.artworkCacheID = source.readLong();
			m.mediaItemID = source.readLong();
			m.playlistItemID = source.readLong();
			m.playlistPosition = source.readInt();
			m.playlistCount = source.readInt();
			m.preferredResource = source.readInt();
			m.isRemoteControl = source.readInt() != 0;
			// Fills the fresh, empty list with the parcelled count of items, each built by
			// MediaResource.CREATOR.
			source.readTypedList(m.resources, MediaResource.CREATOR);
			return m;
		}

		@Override
		public TrackMetadata[] newArray(int size)
		{
			return new TrackMetadata[size];
		}
	};
}
