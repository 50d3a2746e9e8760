/*
 * Represents one entry in a browsable media hierarchy: a track, video, image, album, container,
 * device or status message, with its device and node IDs, title, artwork and music metadata. The
 * content type string is matched by prefix to derive an integer item type whenever it is set, and
 * most is* queries test that prefix or type. Items travel in three formats: a DataOutputStream
 * layout, an Android Parcel, and an XML element written by save and read back by load through the
 * nested SAX parser. Each writer and its reader must agree on field order or element names.
 * Runtime ids come from a shared counter guarded by a lock, and setNowPlaying notifies registered
 * play-state listeners.
 */
package com.daltevo.media;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.daltevo.common.Utility;
import com.daltevo.media.providers.SmbMediaItemProvider;
import com.daltevo.media.providers.UpnpMediaProvider;
import com.daltevo.netcaster.R;
import com.daltevo.saxhelpers.StructuredSaxDocumentParser;
import com.daltevo.saxhelpers.StructuredSaxParser;
import com.daltevo.saxhelpers.StructuredSaxParserDriver;
import com.daltevo.saxhelpers.StructuredSaxTextParser;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.twoplayerservice.PlayerMetadata;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Stores data for a single media item in the hierarchy.
 * 
 */
public class MediaItem implements Parcelable, Serializable {

	private static final long serialVersionUID = -4493091900431746406L;

	/**
	 * Content types form a dotted hierarchy that is tested with startsWith, so a longer type also
	 * matches every shorter type it begins with; for example the audio playlist type matches
	 * PLAYLIST_CONTENT_TYPE and CONTAINER_CONTENT_TYPE too.
	 */
	public static final String UNKNOWN_ITEM_CONTENT_TYPE = "object.item";
	public static final String AUDIO_ITEM_CONTENT_TYPE = "object.item.audioItem";
	public static final String VIDEO_ITEM_CONTENT_TYPE = "object.item.videoItem";
	public static final String IMAGE_ITEM_CONTENT_TYPE = "object.item.imageItem";
	public static final String IMAGE_METADATA_ITEM_CONTENT_TYPE = "object.item.imageItem.metadata";
	public static final String AUDIO_PLAYLIST_CONTENT_TYPE = "object.container.playlistContainer.audio";
	public static final String VIDEO_PLAYLIST_CONTENT_TYPE = "object.container.playlistContainer.video";
	public static final String IMAGE_PLAYLIST_CONTENT_TYPE = "object.container.playlistContainer.image";
	public static final String RECENT_PLAYLIST_CONTENT_TYPE = "object.container.playlistContainer.recents";
	public static final String FAVORITES_PLAYLIST_CONTENT_TYPE = "object.container.playlistContainer.favorites";
	/**
	 * The message types begin with "." rather than "object", so none of them match the container
	 * or item prefixes; both status and error types start with MESSAGE_CONTENT_TYPE and so map to
	 * MESSAGE_ITEM_TYPE.
	 */
	public static final String STATUS_MESSAGE_CONTENT_TYPE = ".message.status";
	public static final String ERROR_CONTENT_TYPE = ".message.error";
	public static final String MESSAGE_CONTENT_TYPE = ".message";
	public static final String PHOTO_ALBUM_CONTENT_TYPE = "object.container.album.photoAlbum";
	public static final String MUSIC_ALBUM_CONTENT_TYPE = "object.container.album.musicAlbum";
	public static final String CONTAINER_CONTENT_TYPE = "object.container";
	/**
	 * These "$playlists$" types are a separate branch from the "playlistContainer" types above, so
	 * isPlaylistContainer and isPlaylist never both match the same content type.
	 */
	public static final String PLAYLIST_CONTAINER_CONTENT_TYPE = "object.container.$playlists$";
	public static final String AUDIO_PLAYLIST_CONTAINER_CONTENT_TYPE = "object.container.$playlists$.audio";
	public static final String VIDEO_PLAYLIST_CONTAINER_CONTENT_TYPE = "object.container.$playlists$.video";
	public static final String IMAGE_PLAYLIST_CONTAINER_CONTENT_TYPE = "object.container.$playlists$.image";
	public static final String RECENT_PLAYLIST_CONTAINER_CONTENT_TYPE = "object.container.$playlists$.recent";
	/**
	 * This holds the same string as FAVORITES_PLAYLIST_CONTENT_TYPE, so
	 * isFavoriteLocationContainer and the favorites playlist type match the same items.
	 */
	public static final String FAVORITE_LOCATION_CONTAINER_CONTENT_TYPE = "object.container.playlistContainer.favorites";
	public static final String FAVORITE_LOCATION_CONTENT_TYPE = "object.container.$favoriteLocation$";
	public static final String DEVICE_CONTENT_TYPE = "object.container.$device$";
	public static final String NOW_PLAYING_LIST_CONTENT_TYPE = "object.container.$nowPlaying";
	public static final String PLAYLIST_ROOT_CONTENT_TYPE = "object.container.$playlistRoot$";
	public static final String STATIC_SMB_CONTAINER_CONTENT_TYPE = "object.container.$smbStaticDevice$";
	public static final String PLAYLIST_CONTENT_TYPE = "object.container.playlistContainer";
	/**
	 * makeSearchItem appends this suffix to a copied item's content type, and isSearch detects it
	 * with endsWith.
	 */
	public static final String CONTENT_TYPE_SEARCH_SUFFIX = "$search$";
	
	/**
	 * Single-bit flags stored in contentTypeFlags; this class only stores and serializes that
	 * value and never tests these bits itself.
	 */
	public static final int UNKNOWN_CONTENT_TYPE_FLAG = -1;
	public static final int AUDIO_ITEM_TYPE_FLAG = 0x2;
	public static final int VIDEO_ITEM_TYPE_FLAG = 0x4;
	public static final int IMAGE_ITEM_TYPE_FLAG = 0x8;
	public static final int UNKNOWN_DOCUMENT_ITEM_TYPE_FLAG = 0x20;
	public static final int CONTAINER_ITEM_TYPE_FLAG = 0x40;
	public static final int AUDIO_ALBUM_ITEM_TYPE_FLAG = 0x80;
	/**
	 * Combines the audio, video, image and audio album bits: 0x2 | 0x4 | 0x8 | 0x80 = 0x8E, which
	 * leaves out the document (0x20) and container (0x40) bits.
	 */
	public static final int CONTENT_ITEM_TYPE_FLAG_MASK = AUDIO_ITEM_TYPE_FLAG |
			VIDEO_ITEM_TYPE_FLAG |
			IMAGE_ITEM_TYPE_FLAG | 
			AUDIO_ALBUM_ITEM_TYPE_FLAG; 
	
	/**
	 * Item type codes derived from the content type by getMediaItemTypeFromUpnpClass; the is*
	 * checks further down compare itemType against these.
	 */
	public static final int AUDIO_ITEM_TYPE = 1;
	public static final int VIDEO_ITEM_TYPE = 2;
	public static final int IMAGE_ITEM_TYPE = 3;
	public static final int MESSAGE_ITEM_TYPE = 4;
	public static final int UNKNOWN_DOCUMENT_ITEM_TYPE = 5;
	public static final int CONTAINER_ITEM_TYPE = 6;
	public static final int AUDIO_ALBUM_ITEM_TYPE = 7;
	public static final int DEVICE_ITEM_TYPE = 8;
	public static final int SWIPE_PLACEHOLDER_ITEM_TYPE = 9;
	/**
	 * Evaluates to 9 - 2 = 7.
	 */
	public static final int INCLUDE_NEW_ITEMS_ITEM_TYPE = SWIPE_PLACEHOLDER_ITEM_TYPE - 2;
	/**
	 * Evaluates to 8, the device type.
	 */
	public static final int MAX_ITEM_TYPE = DEVICE_ITEM_TYPE;

	/**
	 * Bits for validMetadataFlags; hasMetadata and copyMetadata treat them as a mask of the fields
	 * that are already filled in.
	 */
	public static final int METADATA_REQUEST_NONE = 0;
	public static final int METADATA_REQUEST_TRACK_NUMBER = 0x1;
	public static final int METADATA_REQUEST_TRACK_ARTIST = 0x2;
	/**
	 * Has the same bit (0x2) as the track artist request, so a request for either one makes
	 * copyMetadata copy both artist fields.
	 */
	public static final int METADATA_REQUEST_ALBUM_ARTIST = 0x2;
	public static final int METADATA_REQUEST_ALBUM = 0x4;
	public static final int METADATA_REQUEST_DATE = 0x8;
	public static final int METADATA_REQUEST_DURATION = 0x10;
	public static final int METADATA_REQUEST_RES = 0x20;
	public static final int METADATA_FLAGS_ARTWORK = 0x40;
	/**
	 * Covers the low 24 bits, so the playlist-item (0x1000000) and device-offline (0x2000000) bits
	 * below are not included in it.
	 */
	public static final int METADATA_REQUEST_ALL = 0xFFFFFF;
	public static final int METADATA_REQUEST_PLAYLIST_ITEM = 0x1000000;
	public static final int METADATA_REQUEST_DEVICE_OFFLINE = 0x2000000;

	/**
	 * Process-wide id counter; every read and increment happens inside synchronized(syncObject),
	 * so items created on different threads get distinct values.
	 */
	private static long nextID = 0;
	private static Object syncObject = new Object();
		
	private String deviceID;
	private int titleResourceID;
	private String title;
	private String nodeID;
	private String contentType;
	/**
	 * Derived from contentType by getMediaItemTypeFromUpnpClass in every path that sets the
	 * content type, except the protected constructor that takes the type directly.
	 */
	private int itemType;
	private ArtworkResource iconResource;
	
	private String albumArtist;		// May differ from the track artist.
	private String trackArtist;
	private String album;
	private String composer;
	private int trackNumber;
	private long duration;
	private String mimeType;
	private String albumNodeID;
	private String date;
	/**
	 * Starts at -1; save writes it whenever it is nonzero, so the -1 default is written out as
	 * well.
	 */
	private long fileSize = -1;
	private long lastModifiedDate;
	
	private ArtworkResource artworkResource;		// If null, fall back to iconResource
	private boolean nowPlaying;
	private boolean isPaused = true;
	private ArrayList<OnPlayStateChangedListener> playStateChangedListeners;
	
	/**
	 * Transient UI state: left out of Java serialization, and also not written by write,
	 * writeToParcel or save.
	 */
	private transient boolean selected;
	private transient boolean isEnabled = true;
	private transient long progress = -1;
	/**
	 * Runtime identity used by getID; the copy constructor and the Parcel path keep an existing
	 * id, while the stream and XML paths draw a new one from the counter.
	 */
	private transient long id;
	
	/**
	 * Bitmask of METADATA_REQUEST_* bits whose fields are present; the private constructor starts
	 * it at METADATA_REQUEST_ALL and copyMetadata ORs in each request.
	 */
	private int validMetadataFlags; 
	
	private boolean searchable;
	private boolean sortable;

	/**
	 * Opaque flags value that is stored and carried through every serialization format without
	 * being interpreted in this class.
	 */
	private int contentTypeFlags;

	/**
	 * Base constructor for most other constructors and for the SAX parser: draws a fresh id under
	 * the lock and marks all metadata as present.
	 */
	private MediaItem() {
		isPaused = true;
		synchronized (syncObject) {
			id = nextID++;
		}
		
		validMetadataFlags = METADATA_REQUEST_ALL;
	}
	
	/**
	 * Copies persistent fields plus progress and id, so the copy compares equal by getID to the
	 * source; listeners, selection, enabled state and now-playing state are not copied and start
	 * at their defaults.
	 */
	public MediaItem(MediaItem other) {
		progress = -1;
		isPaused = true;
		validMetadataFlags = other.validMetadataFlags; 
		progress = other.progress;
		// Because the id is shared here, makeSearchItem returns an item that carries the same id
		// as the item it was built from.
		id = other.id;
		deviceID = other.deviceID;
		titleResourceID = other.titleResourceID;
		title = other.title;
		iconResource = other.iconResource;
		artworkResource = other.artworkResource;
		nodeID = other.nodeID;
		contentType = other.contentType;
		itemType = other.itemType;
		album = other.album;
		albumArtist = other.albumArtist;
		trackArtist = other.trackArtist;
		composer = other.composer;
		trackNumber = other.trackNumber;
		albumNodeID = other.albumNodeID;
		duration = other.duration;
		mimeType = other.mimeType;
		date = other.date;
		lastModifiedDate = other.lastModifiedDate;
		fileSize = other.fileSize;
		contentTypeFlags = other.contentTypeFlags;
		searchable = other.searchable;
		sortable = other.sortable;
	}
	
	/**
	 * Reads fields in exactly the order write emits them; any change to one method must be
	 * mirrored in the other or later fields will be read from the wrong bytes.
	 */
	public MediaItem (DataInputStream in) throws IOException {
		deviceID = in.readUTF();
		titleResourceID = in.readInt();
		// The literal title is present in the stream only when there is no resource id, matching
		// the same condition in write; otherwise title stays null until getTitle(Context) resolves
		// it.
		if (titleResourceID == 0)
			title = in.readUTF();
		
		// Two artwork records follow in order, icon then artwork, each read by
		// ArtworkResource.read.
		iconResource = ArtworkResource.read(in); 
		artworkResource = ArtworkResource.read(in); 
		
		nodeID = in.readUTF();
		contentType = in.readUTF();
		album = Utility.readNullableUTF(in);
		albumArtist = Utility.readNullableUTF(in);
		trackArtist = Utility.readNullableUTF(in);
		composer = Utility.readNullableUTF(in);
		trackNumber = in.readInt();
		albumNodeID = Utility.readNullableUTF(in);
		duration = in.readLong();
		mimeType = Utility.readNullableUTF(in);
		date = Utility.readNullableUTF(in);
		lastModifiedDate = in.readLong();
		fileSize = in.readLong();
		contentTypeFlags = in.readInt();
		searchable = in.readBoolean();
		sortable = in.readBoolean();

		// The stream carries no id, so a new one is drawn; init then interns the IDs, replaces a
		// null nodeID with "" and derives itemType from the content type just read.
		assignNewId();
		init();
	}

	
	/**
	 * Copies all fields of the specified metadata
	 * @param metadata
	 */
	public MediaItem(PlayerMetadata metadata) {
		// The delegated constructor already interns the IDs and derives itemType from
		// getUpnpClass; the assignments below store the same values again without interning.
		this(metadata.getDeviceID(), metadata.getTitle(), metadata.getIconResource(), metadata.getNodeID(), metadata.getUpnpClass());
		// Only one artist is available from PlayerMetadata, so the album and track artist fields
		// receive the same value.
		artworkResource = metadata.getArtworkResource();
		deviceID = metadata.getDeviceID();
		nodeID = metadata.getNodeID();
		contentType = metadata.getUpnpClass();
		albumArtist = metadata.getArtist();		// PlayerMetadata doesn't make this distinction
		trackArtist = metadata.getArtist();
		album = metadata.getAlbum();
	}
	
	/**
	 * Copies all fields of the specified metadata
	 * @param metadata
	 */
	public MediaItem(TrackMetadata metadata) {
		// As with the PlayerMetadata constructor, itemType comes from getUpnpClass through the
		// delegated constructor before the fields below are copied.
		this(metadata.getDeviceID(), metadata.getTitle(), metadata.getIconResource(), metadata.getNodeID(), metadata.getUpnpClass());
		artworkResource = metadata.getArtworkResource();
		deviceID = metadata.getDeviceID();
		nodeID = metadata.getNodeID();
		date = metadata.getDate();
		contentType = metadata.getUpnpClass();
		albumArtist = metadata.getAlbumArtist();
		trackArtist = metadata.getTrackArtist();
		trackNumber = metadata.getOriginalTrackNumber();
		album = metadata.getAlbum();
		
		// Copy the resource details from the first media resource
		if (metadata.getResources() != null && metadata.getResources().size() > 0) {
			MediaResource res = metadata.getResources().get(0);
			duration = res.getDuration();
			mimeType = res.getMimeType();
			lastModifiedDate = res.getLastModifiedDate();
		}
	}
	
	/**
	 * Builds a device entry: nodeID "0" addresses the device root, title holds getFriendlyName and
	 * album holds getDeviceFriendlyName, and itemType is set to DEVICE_ITEM_TYPE without parsing
	 * the content type.
	 */
	public MediaItem(ClientDeviceInfo deviceInfo) {
		this();
		deviceID = deviceInfo.getDeviceId();
		// Device entries always use "0" as the node ID.
		nodeID = "0";
		title = deviceInfo.getFriendlyName();
		album = deviceInfo.getDeviceFriendlyName();
		contentType = MediaItem.DEVICE_CONTENT_TYPE;
		iconResource = deviceInfo.getIconResource();
		itemType = DEVICE_ITEM_TYPE;
	}

	/**
	 * The title is stored as a resource id and only becomes text when getTitle(Context) runs; the
	 * ".message.status" type makes isMessage and isStatusMessage return true.
	 */
	public static MediaItem createStatusMessage(int resourceID) {
		return new MediaItem(null, resourceID, null, null, MediaItem.STATUS_MESSAGE_CONTENT_TYPE);
	}

	public static MediaItem createStatusMessage(String text) {
		// Literal-text variant: titleResourceID stays 0, so the text itself is what write and
		// writeToParcel emit as the title.
		return new MediaItem(METADATA_REQUEST_ALL, null, text, null, null, STATUS_MESSAGE_CONTENT_TYPE);
	}

	public boolean isMessage() {
		return this.itemType == MESSAGE_ITEM_TYPE;
	}

	public boolean isErrorMessage() {
		// Throws NullPointerException when contentType is null, which can happen when a
		// constructor receives a null content type.
		return this.contentType.startsWith(ERROR_CONTENT_TYPE);
	}

	public boolean isStatusMessage() {
		return this.contentType.startsWith(STATUS_MESSAGE_CONTENT_TYPE);
	}
	
	/**
	 * Used by subclasses that fix the item type themselves; the content type is "" and is never
	 * parsed here, so itemType keeps whatever value was passed, and the placeholder strings keep
	 * write and the startsWith checks from meeting null.
	 */
	protected MediaItem(int itemType) {
		this();
		this.itemType = itemType;
		
		// Non-null placeholder values
		mimeType = "";
		nodeID = "#none";
		deviceID = "#none";
		contentType = "";
	}
	
	public MediaItem(String deviceID, String title, ArtworkResource iconResource, String nodeID, String contentType) {
		this();
		init(deviceID, title, iconResource, nodeID, contentType);
	}

	public MediaItem(int validMetadataFlags, String deviceID, String title, ArtworkResource iconResource, String nodeID, String contentType) {
		this();
		this.validMetadataFlags = validMetadataFlags; 
		init(deviceID, title, iconResource, nodeID, contentType);
	}
	
	/**
	 * Common setup for the string-title constructors and the Parcel constructor: interns deviceID
	 * and nodeID so equal IDs share one String instance, maps a null nodeID to "", and derives
	 * itemType.
	 */
	private void init(String deviceID, String title, ArtworkResource iconResource, String nodeID, String contentType) {
		this.deviceID = internIfNotNull(deviceID);
		this.title = title;
		this.iconResource = iconResource;
		if (nodeID == null)
			nodeID = "";
		
		this.nodeID = nodeID.intern();
		this.contentType = contentType;
		this.itemType = getMediaItemTypeFromUpnpClass(this.contentType);
	}

	/**
	 * Same normalization as the five-argument init, applied to fields that have already been read
	 * from a stream.
	 */
	private void init() {
		this.deviceID = internIfNotNull(deviceID);
		if (nodeID == null)
			nodeID = "";
		this.nodeID = nodeID.intern();
		
		this.itemType = getMediaItemTypeFromUpnpClass(this.contentType);
	}
	
	/**
	 * Resource-title variant; the string is loaded later by getTitle(Context), and nodeID is
	 * defaulted to "" when null but not interned on this path.
	 */
	public MediaItem(String deviceID, int titleResourceID, ArtworkResource iconResource, String nodeID, String contentType) {
		this();
		this.validMetadataFlags = METADATA_REQUEST_ALL; 
		this.deviceID = internIfNotNull(deviceID);
		this.titleResourceID = titleResourceID;
		this.iconResource = iconResource;
		this.nodeID = nodeID == null ? "" : nodeID;
		this.contentType = contentType;
		this.itemType = getMediaItemTypeFromUpnpClass(this.contentType);
	}

	public int getTitleResourceID() {
		return titleResourceID;
	}

	public boolean isRemoteDevice(){
	    return isUpnpDevice() || isSmbDevice();
	}

	/**
	 * Resolves lazily and caches: once title is non-null the resource is never read again, and a
	 * zero resource id yields "" instead of a lookup; context is used only on the first call for a
	 * resource title.
	 */
	public String getTitle(Context context) {
		if(this.title != null)
			return this.title;
		else if (titleResourceID == 0)
			this.title = "";
		else
			this.title = context.getResources().getString(titleResourceID);
		return this.title;
	}

	public void setTitle(String value) {
		this.title = value;
	}

	public int getTrackNumber() {
		return trackNumber;
	}

	public void setTrackNumber(int value) {
		this.trackNumber = value;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public long getID() {
		return this.id;
	}
	
	public void setID(long id) {
		this.id = id;
	}

	public String getNodeID() {
		return nodeID;
	}

	public void setNodeID(String nodeID) {
		this.nodeID = nodeID;
	}
	
	public String getContentType() {
		return contentType;
	}
	
	/**
	 * Keeps itemType in step with the new content type; assigning contentType any other way skips
	 * this derivation.
	 */
	public void setContentType(String value) {
		this.contentType = value;
		itemType = getMediaItemTypeFromUpnpClass(this.contentType);
	}
	
	public boolean isContainer() {
		// Note that PlaylistContainer also gets tagged as a "CONTAINER_CONTENT_TYPE".
		return getContentType().startsWith(CONTAINER_CONTENT_TYPE);
	}

	public boolean isPlaylist() {
		// Prefix match, so audio, video, image, recents and favorites playlists all count as
		// playlists here.
		return getContentType().startsWith(PLAYLIST_CONTENT_TYPE);
	}

	/**
	 * Tests the "$playlists$" branch, which is separate from the "playlistContainer" types checked
	 * by isPlaylist.
	 */
	public boolean isPlaylistContainer(){
	    return getContentType().startsWith(PLAYLIST_CONTAINER_CONTENT_TYPE);
    }
	public boolean isDevice() {
		return getContentType().startsWith(DEVICE_CONTENT_TYPE);
	}

	public boolean isAudioPlaylist() {
		return getContentType().startsWith(AUDIO_PLAYLIST_CONTENT_TYPE);
	}
	
	public boolean isVideoPlaylist() {
		return getContentType().startsWith(VIDEO_PLAYLIST_CONTENT_TYPE);
	}
	
	public boolean isRecentPlaylist() {
		return getContentType().startsWith(RECENT_PLAYLIST_CONTENT_TYPE);
	}

	public boolean isSlideshow() {
		return getContentType().startsWith(IMAGE_PLAYLIST_CONTENT_TYPE);
	}

	public String getAlbumNodeID() {
		return albumNodeID;
	}

	public void setAlbumNodeID(String albumNodeID) {
		this.albumNodeID = albumNodeID;
	}

	/**
	 * Binary layout read back by the DataInputStream constructor; deviceID, nodeID and contentType
	 * go through writeUTF, which rejects null, while the optional strings use the nullable
	 * helpers.
	 */
	public void write(DataOutputStream out) throws IOException {
		out.writeUTF(deviceID);
		out.writeInt(titleResourceID);
		// The title is written only when there is no resource id, and the reader uses the same
		// test to decide whether to read it; the runtime id is never written.
		if (titleResourceID == 0)
			out.writeUTF(title);
		
		ArtworkResource.write(out, iconResource);
		ArtworkResource.write(out, artworkResource);
		out.writeUTF(nodeID);
		out.writeUTF(contentType);
		Utility.writeNullableUTF8(out, album);
		Utility.writeNullableUTF8(out, albumArtist);
		Utility.writeNullableUTF8(out, trackArtist);
		Utility.writeNullableUTF8(out, composer);
		out.writeInt(trackNumber);
		Utility.writeNullableUTF8(out, albumNodeID);
		out.writeLong(duration);
		Utility.writeNullableUTF8(out, mimeType);
		Utility.writeNullableUTF8(out,  date);
		out.writeLong(lastModifiedDate);
		out.writeLong(fileSize);
		out.writeInt(contentTypeFlags);
		out.writeBoolean(searchable);
		out.writeBoolean(sortable);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order must match the Parcel constructor exactly; booleans are sent as ints, and
	 * selection, progress and now-playing state are not included.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(deviceID);
		out.writeInt(titleResourceID);
		if (titleResourceID == 0)
			out.writeString(title);
		
		out.writeParcelable(iconResource, 0);
		out.writeParcelable(artworkResource, 0);
		out.writeString(nodeID);
		out.writeString(contentType);
		out.writeString(album);
		out.writeString(albumArtist);
		out.writeString(trackArtist);
		out.writeString(composer);
		out.writeInt(trackNumber);
		out.writeString(albumNodeID);
		out.writeLong(duration);
		out.writeString(mimeType);
		out.writeString(date);
		out.writeLong(lastModifiedDate);
		out.writeLong(fileSize);
		out.writeInt(contentTypeFlags);
		out.writeInt(searchable ? 1 : 0);
		out.writeInt(sortable ? 1 : 0);
		
		// The id goes last so the receiving side keeps the same identity instead of drawing a new
		// one.
		out.writeLong(id);
	}
	
	public static Parcelable.Creator<MediaItem> CREATOR = new Parcelable.Creator<MediaItem>() {
		public MediaItem createFromParcel(Parcel in) {
			return new MediaItem(in);
		}

		public MediaItem[] newArray(int size) {
			return new MediaItem[size];
		}
	};
	
	/**
	 * Used to construct the object from the Parcel members
	 * @param in
	 */
	protected MediaItem(Parcel in) {
		// Each field is read into a local first because init overwrites deviceID, title,
		// iconResource, nodeID and contentType; the rest are assigned after init runs.
		String deviceId = in.readString();
		int resourceId = in.readInt();
		String title = null;
		// Mirrors writeToParcel: a title string follows only when the resource id is 0.
		if (resourceId == 0)
			title = in.readString();
		
		ArtworkResource iconResource = (ArtworkResource)in.readParcelable(ArtworkResource.class.getClassLoader());
		ArtworkResource artworkResource = (ArtworkResource)in.readParcelable(ArtworkResource.class.getClassLoader());
		
		String nodeID = in.readString();
		String contentType = in.readString();
		String album = in.readString();
		String albumArtist = in.readString();
		String trackArtist = in.readString();
		String composer = in.readString();
		int trackNumber = in.readInt();
		String albumNodeID = in.readString();
		long duration = in.readLong();
		String mimeType = in.readString();
		String date = in.readString();
		long lastModifiedDate = in.readLong();
		long fileSize = in.readLong();
		int contentTypeFlags = in.readInt();
		
		boolean searchable = in.readInt() != 0;
		boolean sortable = in.readInt() != 0;
		this.id = in.readLong();
		
		// init interns the IDs and derives itemType; this constructor does not call the private
		// one, so the id read from the parcel is kept.
		init(deviceId, title, iconResource, nodeID, contentType);

		// Set the remaining values read from the parcel
		this.titleResourceID = resourceId;
		this.album = album;
		this.albumArtist = albumArtist;
		this.trackArtist = trackArtist;
		this.composer = composer;
		this.trackNumber = trackNumber;
		this.albumNodeID = albumNodeID;
		this.duration = duration;
		this.mimeType = mimeType;
		this.date = date; 
		this.lastModifiedDate = lastModifiedDate;
		this.fileSize = fileSize;
		this.contentTypeFlags = contentTypeFlags;
		this.searchable = searchable;
		this.sortable = sortable;
		this.artworkResource = artworkResource;
	}
	
	/**
	 * Worker function to call String.intern() if the given string is not null. Otherwise returns null.
	 */
	private static String internIfNotNull(String src) {
		if (src == null)
			return null;
		return src.intern();
	}

	public int getItemType() {
		return itemType;
	}

	/**
	 * Returns the first prefix that matches, so order matters: "object.container.$device$" and
	 * "object.container.album.musicAlbum" must be tested before the generic "object.container".
	 * For example "object.container.album.photoAlbum" falls through to CONTAINER_ITEM_TYPE,
	 * "object.item.imageItem.metadata" gives IMAGE_ITEM_TYPE, and plain "object.item" gives
	 * UNKNOWN_DOCUMENT_ITEM_TYPE.
	 */
	public static int getMediaItemTypeFromUpnpClass(String upnpClass) {
		if (upnpClass == null)
			return UNKNOWN_DOCUMENT_ITEM_TYPE;
		
		// Specific container types must be checked before the generic CONTAINER_CONTENT_TYPE
		if (upnpClass.startsWith(MediaItem.DEVICE_CONTENT_TYPE))
			return DEVICE_ITEM_TYPE;
		if (upnpClass.startsWith(MediaItem.AUDIO_ITEM_CONTENT_TYPE))
			return AUDIO_ITEM_TYPE;
		if (upnpClass.startsWith(MediaItem.MUSIC_ALBUM_CONTENT_TYPE))
			return AUDIO_ALBUM_ITEM_TYPE;
		if(upnpClass.startsWith(MediaItem.IMAGE_ITEM_CONTENT_TYPE))
			return IMAGE_ITEM_TYPE;
		if (upnpClass.startsWith(MediaItem.VIDEO_ITEM_CONTENT_TYPE))
			return VIDEO_ITEM_TYPE;
		// Both ".message.status" and ".message.error" start with ".message", so status and error
		// items share MESSAGE_ITEM_TYPE.
		if (upnpClass.startsWith(MediaItem.MESSAGE_CONTENT_TYPE))
			return MESSAGE_ITEM_TYPE;
		if (upnpClass.startsWith(MediaItem.CONTAINER_CONTENT_TYPE))
			return CONTAINER_ITEM_TYPE;
		
		// Anything else...
		return UNKNOWN_DOCUMENT_ITEM_TYPE;
	}
	
	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = internIfNotNull(album);
	}

	public String getTrackArtist() {
		return trackArtist;
	}
	
	public void setTrackArtist(String trackArtist) {
		this.trackArtist = trackArtist;
	}

	public String getAlbumArtist() {
		return albumArtist;
	}

	public void setAlbumArtist(String albumArtist) {
		this.albumArtist = internIfNotNull(albumArtist);
	}

	public String getComposer() {
		return composer;
	}
	
	public void setComposer(String composer) {
		this.composer = internIfNotNull(composer);
	}

	public String getDeviceID() {
		return deviceID;
	}

	public boolean isNowPlaying() {
		return nowPlaying;
	}

	public boolean isPaused() {
		return isPaused;
	}

	/**
	 * Listeners fire only when the playing flag or the paused flag actually changes; repeating the
	 * same pair of values is silent.
	 */
	public void setNowPlaying(boolean value, boolean isPaused) {
		if (this.nowPlaying != value || this.isPaused != isPaused) {
			this.nowPlaying = value;
			this.isPaused = isPaused;
			if (playStateChangedListeners != null) {
				// Listeners are called in the order they were added, on the calling thread.
				for (int i=0; i<playStateChangedListeners.size(); i++) {
					playStateChangedListeners.get(i).onMediaItemPlayStateChanged(nowPlaying, this.isPaused);
				}
			}
		}
	}
	
	public ArtworkResource getArtworkResource() {
		// Falls back to the icon whenever no separate artwork has been set.
		return artworkResource == null ? iconResource : artworkResource;
	}

	public void setArtworkResource(ArtworkResource value) {
		artworkResource = value;
	}

	public ArtworkResource getIconResource() {
		return iconResource;
	}

	public void setIconResource(ArtworkResource resource) {
		iconResource = resource;
	}
	
	public void setValidMetadataFlags(int flags) {
		validMetadataFlags = flags;
	}
	
	/**
	 * Every requested bit must be present; with flags 0x5 stored, asking for 0x4 returns true and
	 * asking for 0x6 returns false.
	 */
	public boolean hasMetadata(int flags) {
		return (validMetadataFlags & flags) == flags;
	}
	
	/**
	 * Copies fields specified in the flags from the given item. Side-effect:
	 * sets validMetadataFlags.
	 * 
	 * @param other
	 * @param requestFlags
	 */
	public void copyMetadata(MediaItem other, int requestFlags) {
		// Marks the requested bits as valid before copying, so any bit without a branch below is
		// marked valid even though no field is copied for it.
		validMetadataFlags |= requestFlags;
		
		if (Utility.hasFlag(requestFlags, METADATA_REQUEST_ALBUM)) {
			setAlbum(other.getAlbum());
			setAlbumNodeID(other.getAlbumNodeID());
		}

		// The album artist and track artist requests share bit 0x2, so either request reaches both
		// of these branches.
		if (Utility.hasFlag(requestFlags, METADATA_REQUEST_ALBUM_ARTIST))
			setAlbumArtist(other.getAlbumArtist());
		
		if (Utility.hasFlag(requestFlags, METADATA_REQUEST_TRACK_ARTIST))
			setTrackArtist(other.getTrackArtist());
		
		if (Utility.hasFlag(requestFlags, METADATA_REQUEST_DATE))
			setDate(other.getDate());
		
		if (Utility.hasFlag(requestFlags, METADATA_REQUEST_TRACK_NUMBER))
			setTrackNumber(other.getTrackNumber());
		
		if (Utility.hasFlag(requestFlags, METADATA_REQUEST_DURATION))
			setDuration(other.getDuration());
	}
	
	/**
	 * Looks up the provider for this item's deviceID and turns a null result into an
	 * IllegalArgumentException carrying the localized device-not-available message.
	 */
	public IMediaItemProvider getItemProvider(Context context, ClientDeviceInfo currentTarget) 
			throws Exception {
		IMediaItemProvider result = MediaProvider.getMediaProvider(context, this.deviceID, currentTarget);
		if (result == null)
			throw new IllegalArgumentException(context.getString(R.string.device_not_available_error));
		
		return result;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean value) {
		selected = value;
	}

	public boolean isFavoriteLocation() {
		return contentType.startsWith(FAVORITE_LOCATION_CONTENT_TYPE);
	}
	
	public boolean isFavoriteLocationContainer() {
		return contentType.startsWith(FAVORITE_LOCATION_CONTAINER_CONTENT_TYPE);
	}

	public boolean isPlaylistRoot() {
		return contentType.startsWith(PLAYLIST_ROOT_CONTENT_TYPE);
	}

	public void resolveResourceStrings(Context context) {
		getTitle(context);	// Side-effect: causes the title resource string to be loaded into this.title
	}

	/**
	 * Checks the content type returned by PlaylistMediaProvider.getTargetContentType for this
	 * item, not contentType itself, against the music album prefix.
	 */
	public boolean isAudioAlbumOrFavoritesAudioAlbum() {
		String type = PlaylistMediaProvider.getTargetContentType(contentType);
		return type.startsWith(MediaItem.MUSIC_ALBUM_CONTENT_TYPE);
	}
	
	/**
	 * Used after reading an item from a stream, which carries no id, so that it gets a value of
	 * its own from the shared counter.
	 */
	public void assignNewId() {
		synchronized (syncObject) {
			id = nextID++;
		}
	}

	public long getProgress() {
		return progress;
	}
	
	public void setProgress(long value) {
		progress = value;
	}
	
	public interface OnPlayStateChangedListener {
		void onMediaItemPlayStateChanged(boolean nowPlaying, boolean isPaused);
	}
	
	public void removeOnPlayStateChangedListener(OnPlayStateChangedListener listener) {
		if (playStateChangedListeners != null) {
			playStateChangedListeners.remove(listener);
		}
	}
	
	public void addOnPlayStateChangedListener(OnPlayStateChangedListener listener) {
		if (playStateChangedListeners == null) {
			playStateChangedListeners = new ArrayList<OnPlayStateChangedListener>();
		}
		playStateChangedListeners.add(listener);
	}

	/**
	 * Returns true if the item type indicates this item is an audio album.
	 */
	public boolean isAudioAlbum() {
		return itemType == AUDIO_ALBUM_ITEM_TYPE;
	}

	public boolean isAudioTrack() {
		return itemType == AUDIO_ITEM_TYPE;
	}
	
	/**
	 * True for every type other than CONTAINER_ITEM_TYPE, including device, album and message
	 * items.
	 */
	public boolean isItem() {
		return itemType != CONTAINER_ITEM_TYPE;
	}

	public boolean isVideo() {
		return itemType == VIDEO_ITEM_TYPE;
	}
	
	public boolean isImage() {
		return itemType == IMAGE_ITEM_TYPE;
	}
	
	/**
	 * Returns true if the content type carries the search suffix.
	 */
	public boolean isSearch() {
		return contentType != null && contentType.endsWith(CONTENT_TYPE_SEARCH_SUFFIX);
	}

	public boolean isLocalDevice() {
		// Compares against a fixed ID string and throws NullPointerException if deviceID is null.
		return deviceID.equals("$localDevice$");
	}

	public boolean isUpnpDevice(){
		return UpnpMediaProvider.isUpnpDevice(this.getDeviceID());
	}

	public boolean isSmbDevice() {
		return SmbMediaItemProvider.isSmbDeviceId(deviceID);
	}

	public boolean isPlaylistDevice() {
		return deviceID.equals(PlaylistMediaProvider.PLAYLIST_PROVIDER_DEVICE_ID);
	}
	
	public boolean isUpnpRootContainer() {
		return LocalMediaItemProvider.isUpnpRootContainer(this);  
	}

	/**
	 * Albums show the album artist, tracks show the album plus an artist, and images show the date
	 * formatted for the locale; every other type returns null.
	 */
	public CharSequence getSubTitle(Context context) {
		if (isAudioAlbum())
			return getAlbumArtist();
		else if (isAudioTrack()) {
			// Falls back to the album artist when the track artist is null or empty.
			String artist = trackArtist;
			if (Utility.isNullOrEmpty(artist))
				artist = albumArtist;
			return LocalMediaItemProvider.makeSubTitle(context, album, artist);
		}
		else if (isImage())
			return Utility.upnpDateToLocaleDate(context, getDate());
		else
			return null;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public long getDuration() {
		return duration;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = internIfNotNull(mimeType);
	}
	
	public String getMimeType() {
		return mimeType;
	}

	public String getDate() {
		return this.date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public long getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(long value) {
		this.lastModifiedDate = value;
	}

	public long getFileSize() {
		return fileSize;
	}
	
	public void setFileSize(long value) {
		fileSize = value;
	}

	public static MediaItem makeSearchItem(MediaItem browseFocus) {
		MediaItem result = new MediaItem(browseFocus);
		result.setContentType(result.getContentType() + CONTENT_TYPE_SEARCH_SUFFIX);
		
		return result;
	}

	/**
	 * Values of 1000 or more are read as disc and track, giving "disc/track."; for example 2005
	 * gives "2/5.", 7 gives "7.", and 0 gives "".
	 */
	public String getTrackNumberText(Context context) {
		if (trackNumber == 0)
			return "";
		
		if (trackNumber >= 1000)
			return Integer.toString(trackNumber / 1000) + "/" + Integer.toString(trackNumber % 1000) + ".";
		else
			return Integer.toString(trackNumber % 1000) + ".";
	}

    /**
     * Parses an XML document written by save; the document parser hands the root element to a
     * MediaItemSaxParser, and its result is cast back to MediaItem.
     */
    public static MediaItem load(File file) throws FileNotFoundException, SAXException {
	    StructuredSaxParserDriver driver = new StructuredSaxParserDriver();
	    return (MediaItem)driver.parse(new FileInputStream(file), new StructuredSaxDocumentParser(new MediaItemSaxParser()));
    }

    /**
     * Fills one MediaItem from the children of a mediaItem element: artwork elements get their own
     * sub-parser and every other child is read as text, and the value is stored by element name
     * when that child ends.
     */
    static class MediaItemSaxParser extends StructuredSaxParser {
	    MediaItem result;
	    
	    public MediaItemSaxParser() {
	        // The private constructor gives the parsed item a new id and marks all metadata as
	        // present; fields absent from the XML keep their defaults, and init is not run.
	        result = new MediaItem();
	        setResult(result);
        }

        @Override
        public boolean startChildElement(String uri, String localName, String qName,
                Attributes attributes)
                throws SAXException {
        	// Each child element must push exactly one sub-parser, and its result comes back
        	// through endChildElement.
        	if (qName.equals("iconResource") || qName.equals("artworkResource")) 
            	push(new ArtworkResource.ArtworkResourceSaxParser());
        	else
        		push(new StructuredSaxTextParser());
            
            return true;
        }
        
        @Override
        public void endChildElement(String uri, String localName, String qName, Object result) throws SAXException {
        	// Artwork results are matched by element name; an ArtworkResource under any other name
        	// is dropped.
        	if (result instanceof ArtworkResource) {
        		ArtworkResource resource = (ArtworkResource)result;
        		if (localName.equals("iconResource"))
        			this.result.iconResource = resource; 
        		else if (localName.equals("artworkResource"))
        			this.result.artworkResource = resource;
        	}
        	
        	if (result instanceof String) {
	        	// Text values are interned like the IDs set elsewhere; element names that match no
	        	// branch below are ignored.
	        	String value = ((String)result).intern();
	            if (localName.equals("deviceID")) {
	            	this.result.deviceID = value;
	            }
	            else if (localName.equals("title")) {
	            	this.result.title = value;
	            }
	            else if (localName.equals("nodeID")) {
	            	this.result.nodeID = value;
	            }
	            else if (localName.equals("contentType")) {
	            	this.result.contentType = value;
	            	// The item type is derived here as it is in setContentType, since the field is
	            	// assigned directly.
	            	this.result.itemType = getMediaItemTypeFromUpnpClass(value);
	            }
	            else if (localName.equals("album")) {
	            	this.result.album = value;
	            }
	            else if (localName.equals("albumArtist")) {
	            	this.result.albumArtist = value;
	            }
	            else if (localName.equals("trackArtist")) {
	            	this.result.trackArtist = value;
	            }
	            else if (localName.equals("composer")) {
	            	this.result.composer = value;
	            }
	            else if (localName.equals("trackNumber")) {
	            	// A non-integer track number aborts the whole parse with a SAXException rather
	            	// than leaving a default.
	            	try {
	            		this.result.trackNumber = Integer.parseInt(value);
	            	}
	            	catch (NumberFormatException ignored) {
	            		throw new SAXException("Expecting an integer value.");
	            	}
	            }
	            else if (localName.equals("albumNodeID")) {
	            	this.result.albumNodeID = value;
	            }
	            else if (localName.equals("duration")) {
	            	try {
	            		this.result.duration = Long.parseLong(value);
	            	}
	            	catch (Exception ignored) {
	            		throw new SAXException("Expecting a numeric value.");
	            	}
	            }
	            else if (localName.equals("mimeType")) {
	            	this.result.mimeType = value;
	            }
	            else if (localName.equals("date")) {
	            	this.result.date = value;
	            }
	            else if (localName.equals("lastModifiedDate")) {
	            	try {
	            		this.result.lastModifiedDate = Long.parseLong(value);
	            	}
	            	catch (NumberFormatException ignored) {
	            		throw new SAXException("Expecting a long value.");
	            	}
	            }
				else if(localName.equals("fileSize")) {
					try {
						this.result.fileSize = Long.parseLong(value);
					}
					catch (Exception ignored) {
						throw new SAXException("Expecting a numeric value");
					}
				}
				else if(localName.equals("contentTypeFlags")) {
					try {
						this.result.contentTypeFlags = Integer.parseInt(value);
					}
					catch (Exception ignored) {
						throw new SAXException("Expecting a numeric value");
					}
				}
	            else if(localName.equals("searchable")) {
	            	try {
	            		  // Any nonzero integer reads as true, matching save, which writes 1 only
	            		  // for true and omits the element otherwise.
	            		  this.result.searchable = (Integer.parseInt(value) == 0) ? false : true;
	               	}
	            	catch (Exception ignored) {
	            		throw new SAXException("Expecting a numeric value");
	            	}
	            }else if (localName.equals("sortable")){
					try {
						this.result.sortable = (Integer.parseInt(value) == 0) ? false : true;
					} catch (Exception ignored) {
						throw new SAXException("Expecting a numeric value");
					}
            	}
        	}
        }
    }	
    
    /**
     * A null value produces no element at all, so on load that field keeps its default.
     */
    private static void writeElement(XmlSerializer serializer, String namespace, String name, String value) throws IOException {
    	if (value != null) {
	        serializer.startTag(namespace, name);
	        serializer.text(value);
	        serializer.endTag(namespace, name);
    	}
    }

    private static void writeElement(XmlSerializer serializer, String namespace, String name, long value) throws IOException {
        writeElement(serializer, namespace, name, Long.toString(value));
    }
    
    /**
     * Writes one mediaItem element whose child names match the branches of
     * MediaItemSaxParser.endChildElement; an element added here needs a matching branch there to
     * be read back.
     */
    private void save(Context context, XmlSerializer serializer, String namespace) throws IOException {
        serializer.startTag("", "mediaItem");
        // The public save passes null, so no xmlns attribute is written on that path.
        if (namespace != null) {
        	serializer.attribute("", "xmlns", namespace);
        }
        
        writeElement(serializer, "", "deviceID", deviceID);
        // Writes the resolved title text instead of the resource id, so an item loaded from XML
        // has a literal title and titleResourceID 0.
        writeElement(serializer, "", "title", getTitle(context));
        
        if (iconResource != null) {
        	iconResource.save(context, serializer, null, "iconResource");
        }

        if (artworkResource != null) {
        	artworkResource.save(context, serializer, null, "artworkResource");
        }
        
        writeElement(serializer, "", "nodeID", nodeID);
        writeElement(serializer, "", "contentType", contentType);
        writeElement(serializer, "", "album", album);
        writeElement(serializer, "", "albumArtist", albumArtist);
        writeElement(serializer, "", "trackArtist", trackArtist);
        writeElement(serializer, "", "composer", composer);
        writeElement(serializer, "", "trackNumber", trackNumber);
        writeElement(serializer, "", "albumNodeID", albumNodeID);
        // Numeric fields are skipped when zero, and the parser then leaves them at their defaults.
        if (duration != 0)
        	writeElement(serializer, "", "duration", duration);
        writeElement(serializer, "", "mimeType", mimeType);
        writeElement(serializer, "", "date", date);
        if(lastModifiedDate != 0)
        	writeElement(serializer, "", "lastModifiedDate", lastModifiedDate);
        if(fileSize != 0)
        	writeElement(serializer, "", "fileSize", fileSize);
        if(contentTypeFlags != 0)
        	writeElement(serializer, "", "contentTypeFlags", contentTypeFlags);
        // Booleans are written as 1 only when true; an absent element reads back as false.
        if(searchable)
         	writeElement(serializer, "", "searchable", 	1);
        if(sortable)
			writeElement(serializer, "", "sortable", 	1);


        serializer.endTag("", "mediaItem");
    }
    
    public void save(Context context, XmlSerializer serializer) throws IOException {
    	save(context, serializer, null);
    }

	public void setContentTypeFlags(int value) {
		contentTypeFlags = value; 
	}
	
	public int getContentTypeFlags() {
		return contentTypeFlags; 
	}
	
	public boolean getSearchable() {
		return searchable;
	}
	
	public void setSearchable(boolean value) {
		searchable = value;
	}
	
	public boolean isNowPlayingContainer() {
		return this.contentType.startsWith(MediaItem.NOW_PLAYING_LIST_CONTENT_TYPE);
	}

	/**
	 * Local device only: containers count only for the album, genre, person and storage folder
	 * prefixes, while items count when their content type has no '$'. For example
	 * "object.item.audioItem" is true, while "object.container.$playlists$" is false because that
	 * container prefix is not in the list.
	 */
	public boolean isLocalContent() {
		if (!this.isLocalDevice())
			return false;
		
		if (this.isContainer()) {
			// Album, Genre, Person, Folder
			if (this.contentType.startsWith("object.container.album."))
				return true;
			if (this.contentType.startsWith("object.container.genre"))
				return true;
			if (this.contentType.startsWith("object.container.person"))
				return true;
			if (this.contentType.startsWith("object.container.storageFolder."))
				return true;
			
			return false;
		}
		
		// Items with no '$' in the content type
		return this.contentType.indexOf('$') == -1;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setEnabled(boolean value) {
		isEnabled = value;
	}
	
	/**
	 * Each call builds its own Collator for the default locale, and the returned comparator keeps
	 * using that instance.
	 */
	public static Comparator<MediaItem> getComparator() {
		final Collator collator = Collator.getInstance();
		// Primary strength compares base letters only, so "apple" and "Apple" compare as equal
		// titles.
		collator.setStrength(Collator.PRIMARY);

		return new Comparator<MediaItem>() {
			@Override
			public int compare(MediaItem o1, MediaItem o2) {
				// Sort so that containers always appear before items:
				int sortResult = -Boolean.compare(o1.isContainer(), o2.isContainer());
				// A container sorts ahead of an item whatever the titles are; for example a
				// container "Zed" comes before an item "Apple", and titles are compared only when
				// both are containers or both are items.
				if (sortResult != 0)
					return sortResult;
				return collator.compare(o1.getTitle(), o2.getTitle());
			}
		};
	}

	

	public boolean isSortable() {
		return sortable;
	}

	/**
	 * Returns this so the call can be chained onto construction.
	 */
	public MediaItem setSortable(boolean sortable) {
		this.sortable = sortable;
		return this;
	}
}
