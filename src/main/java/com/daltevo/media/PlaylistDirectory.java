package com.daltevo.media;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.daltevo.common.Utility;
import com.daltevo.netcaster.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

class PlaylistDirectory {

	/** Log tag. */
	private static String TAG = "Playlist";

	/** Directory list. */
	private List<PlaylistEntry> directory;

	/** Internal playlist id. */
	private long nextId = 1;

	/** Object sync lock. */
	private static final Object syncLock = new Object();
	
	/** Singleton instance. */
	private static PlaylistDirectory instance;

	/** Playlist event listeners. */
	private List<PlaylistMediaProvider.Listener> listeners = new CopyOnWriteArrayList<>();

	/** Flag indicating the directory is dirty. */
	private boolean directoryDirty;
	
	/** 
	 * Get's the playlist directory instance.
	 * 
	 * @param context	Android execution context.
	 * @return	The specified PlaylistDirectory instance.
	 */
	static PlaylistDirectory getInstance(Context context){
		synchronized (syncLock){
			// The first caller creates and loads the directory under the lock. If loading throws,
			// the error is only logged. directory has already been assigned at that point, so
			// later calls do not try to load again.
			if (instance == null){
				instance = new PlaylistDirectory(context);
				try {
					instance.loadDirectory();
				} catch (IOException e) {
					Log.e(TAG, "Failed to open playlist directory.", e);
				}
			}
		}
		return instance;
	}

	/**
	 * Adds a PlaylistMediaProvider.Listener event listener.<br/>
	 * 
	 * Parameters:
	 *		listener	The new listener.
	 */	
	void addListener(PlaylistMediaProvider.Listener listener){
		listeners.add(listener);
	}
	
	/**
	 * Removes a PlaylistMediaProvider.Listener event listener.<br/>
	 * 
	 * Parameters:
	 *		listener	The listener to remove.
	 */		
	void removeListener(PlaylistMediaProvider.Listener listener){
		listeners.remove(listener);
	}
	
	/** Next favorite location node id. */
	private static long nextFavoritesId = 1;
	
	/** Get's the file object for the favorite locations file. */
	private File getFavoritesFile(){
		return new File(playlistDirectoryPath, FAVORITE_LOCATIONS_FILENAME);		
	}
	
	/**
	 * Reads favorite location information items.<br/>
	 * 
	 * Remarks: This is async thread safe.<br/>
	 * 
	 * Returns:
	 *		List of favorite location items.
	 */	
	private ArrayList<FavoriteLocationInfo> readFavoriteLocationInfos(){
		synchronized (syncLock){
			ArrayList<FavoriteLocationInfo> ret = new ArrayList<>();
			File file = getFavoritesFile();
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))){
				long magic = in.readLong();
				// A wrong magic value means the file is not a favorites file, so it is deleted and
				// numbering restarts at 1. A missing file instead lands in the catch below and
				// returns an empty list without touching nextFavoritesId.
				if (magic != FAVORITE_LOCATION_MAGIC){
					in.close();
					file.delete();
					nextFavoritesId = 1;
					return ret;
				}
				nextFavoritesId = in.readLong();
				// Records are read until the stream ends. Any other read error also ends the loop,
				// and the entries read so far are returned.
				for (;;){
					ret.add(new FavoriteLocationInfo(in));
				}
			} catch (EOFException ex){
			} catch (Exception ex){
			}		
			return ret;
		}
	}
	
	/**
	 * Writes favorite location objects to the (internal) storage.<br/>
	 * 
	 * Parameters:
	 *		list	List of locations to write.
	 *
	 * Remarks: This is async thread safe.<br/>
	 */	
	private void writeFavoriteLocations(List<FavoriteLocationInfo> list) throws IOException{
		synchronized (syncLock){
			File file = getFavoritesFile();			
			File tempFile = new File(file.toString() + ".$$$");
			tempFile.delete();
			// The list is written to a side file first, and the real file is replaced only after
			// the whole write has succeeded. A failure part way through leaves the old favorites
			// file as it was.
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)))){
				out.writeLong(FAVORITE_LOCATION_MAGIC);
				// The next node id is stored in the header so that ids keep counting up across
				// restarts. readFavoriteLocationInfos reloads it into the static field.
				out.writeLong(nextFavoritesId);
				for (FavoriteLocationInfo entry : list){
					entry.write(out);										
				}
				out.flush();
				out.close();
				// Replace old favorites file with new file.
				file.delete();
				tempFile.renameTo(file);
			} catch (IOException ex){
				tempFile.delete();
				throw ex;
			}
		}	
	}
	
	/**
	 * Converts a Favorite location media item to a regular media item.</br>
	 * 
	 * Parameters:
	 *		nodeId	The Favorites node Id to search for.
	 *	
	 * Returns:
	 *		A MediaItem representation, or null if the item doesn't exist.
	 */
	public MediaItem getFavoriteLocationTargetItem(long nodeId){
		List<FavoriteLocationInfo> list = readFavoriteLocationInfos();
		for (FavoriteLocationInfo entry : list){
			if (entry.getNodeId() == nodeId){
				return entry.getTargetItem();
			}
		}
		return null;
	}
	
	/**
	 * Finds the favorite location information for a node.<br/>
	 * 
	 * Parameters:
	 *		nodeId	The Favorites node Id to search for.
	 *	
	 * Returns:
	 *		A FavoriteLocationInfo representation, or null if the item doesn't exist.
	 */	
	public FavoriteLocationInfo getFavoriteLocationInfo(long nodeId){
		List<FavoriteLocationInfo> list = readFavoriteLocationInfos();
		for (FavoriteLocationInfo entry : list){
			if (entry.getNodeId() == nodeId){
				return entry;
			}
		}
		return null;
		
	}
	
	/**
	 * Reads all the favorite location items as container media items.<br/>
	 *
	 * Returns:
	 *		List of media items representing the favorite location items.
	 *
	 * Remarks:
	 *		This is async safe.<br/>
	 */	
	public MediaItemList readFavoriteLocationMediaItems(){
		List<FavoriteLocationInfo> items = readFavoriteLocationInfos();		
		MediaItem parentItem = PlaylistMediaProvider.getFixedMediaItem(PlaylistType.FavoriteLocations);
		MediaItemList ret = new MediaItemList(parentItem);
		for (FavoriteLocationInfo i : items){
			ret.add(i.getContainerMediaItem());
		}
		return ret;
	}

	
	/**
	 * Replaces a modified playlist.<br/>
	 * 
	 * Parameters:
	 *		type	The type of playlist to modify.<br/>
	 *		name	Name of the playlist to modify.
	 *
	 * Remarks:
	 *		This is async safe.<br/>
	 *		When the meta-data of a playlist is modified, the old meta-data is discarded.<br/>
	 */
	void setModifiedPlaylist(PlaylistType type, String name, List<MediaItem> items) throws IOException{
		synchronized (syncLock){
			PlaylistEntry entry = getPlaylistEntry(type, name);
			if (entry == null){
				throw new FileNotFoundException("Playlist not found.");
			}
			// This overload does not call loadDirectory. It relies on the directory already loaded
			// through getInstance.
			setModifiedPlaylist(type, entry.getId(), items);
		}
	}
	
	/**
	 * Replaces a modified playlist.<br/>
	 * 
	 * Parameters:
	 *		type	The type of playlist to modify.<br/>
	 *		playlistId The internal id of the playlist to modify.
	 *
	 * Remarks:
	 *		This is async safe.<br/>
	 */		
	void setModifiedPlaylist(PlaylistType type, long playlistId, List<MediaItem> items) throws IOException{
		writeModifiedPlaylist(type, playlistId, items);
		onPlaylistItemsModified(type, playlistId);
	}
	
	/**
	 * Adds an item to the favorites list.<br/>
	 * 
	 * Parameters:
	 *		fli	Item to add.
	 */
	public void addToFavorites(FavoriteLocationInfo fli) throws IOException{
		synchronized (syncLock){
			loadDirectory();
			// The file must be read before the id is taken. The read refreshes nextFavoritesId
			// from the header, so the new entry gets the next unused id, and the bumped counter is
			// then saved by the write below.
			ArrayList<FavoriteLocationInfo> list = readFavoriteLocationInfos();
			fli.setNodeId(nextFavoritesId++);
			list.add(fli);				
			writeFavoriteLocations(list);
			onFavoritesModified();
		}		
	}
	
	/**
	 * Adds items to a playlist.<br/>
	 * 
	 * Parameters:
	 *		type	PlaylistType to add items to.<br/>
	 *		name 	Playlist name.<br/>
	 *		list	The media items to add.
	 *
	 * Remarks:
	 *		This is async safe.<br/>
	 */
	void addToPlaylist(PlaylistType type, String name, List<MediaItem> list) throws IOException{
		synchronized (syncLock){
			loadDirectory();
			PlaylistEntry entry = getPlaylistEntry(type, name);
			if (entry == null){
				throw new FileNotFoundException("Playlist not found.");
			}
			addToPlaylist(entry, list);
		}		
	}

	/**
	 * Creates a new playlist.
	 *
	 * Parameters:
	 *		ctx	The Android execution context.<br/>
	 *		info	PlaylistInfo describing the playlist to create.
	 *
	 * Remarks:
	 *		This is async safe.<br/>
	 */
	void createPlaylist(Context ctx, PlaylistInfo info) throws IOException{
		synchronized (syncLock){
			loadDirectory();
			if (getPlaylistEntry(info.getPlaylistTYpe(), info.getName()) != null){
				throw new IOException(ctx.getString(R.string.error_playlist_already_exists));
			}
			createPlaylistInnner(info);
		}
	}

	private void createPlaylistInnner(PlaylistInfo info) throws IOException {
		long id = createPlaylistFile();
		writeEmptyPlaylist(getFileNameFromId(id));
		PlaylistEntry entry = new PlaylistEntry(id, info);
		directory.add(entry);
		onPlaylistAdded(entry);
		lazyWrite();
	}
	
	/**
	 * Indicates a playlist has been created.<br/>
	 * 
	 * Parameters:
	 *		entry	PlaylistEntry object used to create the playlist.
	 */
	private void onPlaylistAdded(PlaylistEntry entry){
		for (PlaylistMediaProvider.Listener ml : listeners){
			ml.onPlaylistAdded(entry.getPlaylistType(), entry.getId());
		}
	}
	
	/**
	 * Finds a playlist entry representing the specified playlist.<br/>
	 * 
	 * Parameters:
	 *		type	The PlaylistType of the playlist to find.<br/>
	 *		displayName	Playlist display name.
	 *	
	 * Returns:
	 *		The specified PlaylistEntry or null if the playlist doesn't exist.
	 */	
	private PlaylistEntry getPlaylistEntry(PlaylistType type, String displayName){
		if (type == PlaylistType.FavoriteLocations){
			// FavoriteLocations has a single playlist, so the caller's name is ignored and the
			// fixed default name is matched instead.
			displayName = "#Favorites";
		}
		for (PlaylistEntry entry : directory){
			if (entry.getPlaylistType() == type && entry.getDisplayName().equals(displayName)){
				return entry;
			}
		}
		return null;
	}

	/**
	 * Adds items to a playlist.<br/>
	 * 
	 * Parameters:
	 *		entry	The playlist to add to.<br/>
	 *		list	List of media items to add.
	 *
	 * Remarks:
	 *		This is async safe.<br/>
	 */
	private void addToPlaylist(PlaylistEntry entry, List<MediaItem> list) throws IOException{
		synchronized (syncLock){
			File fileName = getFileNameFromId(entry.getId());
			// The file is opened in append mode because it already holds the magic and version
			// header. New records go after the existing items.
			try (FileOutputStream stream = new FileOutputStream(fileName, true)){
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
				for (MediaItem item : list){
					// Appended items get fresh ids from nextId. nextId is stored in the directory
					// file, so the directory is scheduled for a write below as well.
					writeMediaItem(out, nextId++, item);
				}
				out.close();
			}
		}
		lazyWrite();
		onPlaylistItemsModified(entry.getPlaylistType(), entry.getId());
	}
	
	/**
	 * Indicates a playlist has been modified.<br/>
	 * 
	 * Parameters:
	 *		type	Type of playlist that was modified.<br/>
	 * 		playlistId	The internal id of the playlist or special playlist.
	 */
	private void onPlaylistItemsModified(PlaylistType type, long playlistId){
		for (PlaylistMediaProvider.Listener ml : listeners){
			ml.onPlaylistItemsModified(type, playlistId);						
		}
	}
	
	/**
	 * Get's all the playlist items in the specified playlist.<br/>
	 * 
	 * Parameters:
	 *		playlistId	The playlist id of the playlist to load.<br/>
	 *		type	The type of playlist to load.
	 *	
	 * Returns:
	 *		List of MediaItems found in the playlist.
	 */	
	MediaItemList getPlaylist(long playlistId, PlaylistType type) throws IOException{
		synchronized (syncLock){
			MediaItem containerItem = PlaylistMediaProvider.getFixedMediaItem(type);
			MediaItemList ret = new MediaItemList(containerItem);
			File fileName = getFileNameFromId(playlistId);
			try (FileInputStream stream = new FileInputStream(fileName)){
				DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
				// Files whose magic value does not match are rejected instead of being parsed.
				if (in.readLong() != PLAYLIST_MAGIC){
					throw new IOException("Invalid file format.");
				}
				// Skip the playlist version.
				in.readInt();
				try {
					// Items are read until end of stream, so an empty playlist (header only)
					// returns an empty list.
					for (;;){
						MediaItem item = readMediaItem(in);
						ret.add(item);
					}
				} catch (EOFException ex){
				}
			}
			return ret;
		}
	}
	
	/**
	 * Create a empty playlist file.<br/>
	 * 
	 * Parameters:
	 *		fileName	The name of the file to create.
	 */
	private void writeEmptyPlaylist(File fileName) throws IOException {
		try (FileOutputStream stream = new FileOutputStream(fileName, false)){
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
			out.writeLong(PLAYLIST_MAGIC);
			out.writeInt(PLAYLIST_VERSION);
			out.close();
		}
	}
	
	/**
	 * Replaces a modified playlist.<br/>
	 * 
	 * Parameters:
	 *		type	The type of playlist to modify.<br/>
	 *		playlistId	The id of the playlist to modify.<br/>
	 *		items	The new list of items that represent the modified playlist.
	 *
	 * Remarks:
	 *		This is async safe.<br/>
	 *		When the meta-data of a playlist is modified, the old meta-data is discarded.<br/>
	 */
	private void writeModifiedPlaylist(PlaylistType type, long playlistId, List<MediaItem> items) throws IOException{
		File fileName = getFileNameFromId(playlistId);
		File newFileName = new File(fileName.toString() + ".$$$");
		newFileName.delete();
		FileOutputStream stream = new FileOutputStream(newFileName, false);
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
			out.writeLong(PLAYLIST_MAGIC);
			out.writeInt(PLAYLIST_VERSION);
			// Each item keeps its own id here, unlike appending, which takes new ids from nextId.
			// Ids that removeItemFromPlaylist matches on therefore survive a rewrite.
			for (int i = 0; i < items.size(); ++i){
				MediaItem item = items.get(i);
				writeMediaItem(out, item.getID(), item);
			}
			out.flush();
			out.close();
			stream.close();
			// Replace the old playlist file with the new file.
			fileName.delete();
			newFileName.renameTo(fileName);
		} catch (Exception ex){
			try {
				stream.close();
				newFileName.delete();
			} catch (IOException closeEx){
			}
			throw ex;
		}
	}

	/**
	 * Writes a media item to a playlist file.<br/>
	 * 
	 * Parameters:
	 *		out	The output stream to write to.<br/>
	 *		id	The id of the media item.<br/>
	 *		item	The item to write.
	 */
	private void writeMediaItem(DataOutputStream out, long id, MediaItem item) throws IOException {
		// The type is fixed before anything is written, so an unsupported item throws without
		// leaving a partial record in the stream.
		PlaylistType type;
		if (item.isFavoriteLocation()){
			type = PlaylistType.FavoriteLocations;
		} else if (item.isAudioTrack()){
			type = PlaylistType.Audio;
		} else if (item.isVideo()){
			type = PlaylistType.Video;
		} else if (item.isImage()){
			type = PlaylistType.Picture;
		} else {
			throw new RuntimeException("Invalid media type.");
		}

		// The field order here must match readMediaItem exactly. Changing one side without the
		// other breaks every existing playlist file.
		out.writeInt(type.toInt());
		out.writeLong(id);
		out.writeUTF(item.getDeviceID());
		out.writeUTF(item.getNodeID());
		out.writeUTF(item.getTitle());
		Utility.writeNullableUTF8(out, item.getAlbum());
		Utility.writeNullableUTF8(out, item.getAlbumNodeID());
		Utility.writeNullableUTF8(out, item.getTrackArtist());
		ArtworkResource.write(out, item.getIconResource());
		ArtworkResource.write(out, item.getArtworkResource());
		out.writeLong(item.getDuration());
		Utility.writeNullableUTF8(out, item.getDate());
		// Only favorite location records carry this extra field. readMediaItem reads it at the
		// same point, before the searchable flag.
		if (type == PlaylistType.FavoriteLocations){
			out.writeUTF(convertFavoriteLocationContentType(item.getContentType()));
		}
		out.writeBoolean(item.getSearchable());
	}
	
	/**
	 * Removes the $favoriteLocation$ container prefix from a favorite location content type.<br/>
	 * 
	 * Parameters:
	 *		contentType	Original content type string.
	 *
	 * Returns:
	 *		The converted content type string.
	 *
	 */
	static String convertFavoriteLocationContentType(String contentType){
		// The 36 skips the 35-character prefix plus the dot that follows it. For example,
		// "object.container.$favoriteLocation$.object.container" becomes "object.container".
		// readMediaItem puts the prefix and dot back.
		if (contentType.startsWith("object.container.$favoriteLocation$")){
			return contentType.substring(36);
		}
		return contentType;
	}
	
	/**
	 * Reads a MediaItem from the playlist file.<br/>
	 * 
	 * Parameters:
	 *		in	The stream to use to read the item from.<br/>
	 * 
	 * Returns:
	 *		The MediaItem representation.
	 */	
	private static MediaItem readMediaItem(DataInputStream in) throws IOException {
		PlaylistType type = PlaylistType.fromInt(in.readInt());
		long id = in.readLong();
		String deviceID = in.readUTF();
		String nodeID = in.readUTF();
		String title = in.readUTF();
		String album = Utility.readNullableUTF(in);
		String albumNodeId = Utility.readNullableUTF(in);
		String trackArtist = Utility.readNullableUTF(in);
		ArtworkResource iconResource = ArtworkResource.read(in);
		ArtworkResource artResource = ArtworkResource.read(in);
		long duration = in.readLong();
		String date = Utility.readNullableUTF(in);
		// Items stored without artwork fall back to their icon.
		if (artResource == null){
			artResource = iconResource;
		}
		String itemClass;
		String favoriteLocationType = null;
		if (type == PlaylistType.FavoriteLocations){
			favoriteLocationType = in.readUTF();
		}
		boolean isSearchable = in.readBoolean();
		switch (type){
		// Any type other than the four written by writeMediaItem is treated as an invalid record.
		default:
			throw new IllegalStateException("Invalid playlist type.");
		case Audio:
			itemClass = "object.item.audioItem";
			break;
		case Video:
			itemClass = "object.item.videoItem";
			break;
		case Picture:
			itemClass = "object.item.imageItem";
			break;
		case FavoriteLocations:
			itemClass = "object.container.$favoriteLocation$." + favoriteLocationType;
			break;
		}
		MediaItem ret = new MediaItem(33554431, deviceID, title, iconResource, nodeID, itemClass);
		ret.setArtworkResource(artResource);
		ret.setAlbum(album);
		ret.setAlbumNodeID(albumNodeId);
		ret.setTrackArtist(trackArtist);
		ret.setValidMetadataFlags(6);
		ret.setDuration(duration);
		ret.setDate(date);
		ret.setID(id);
		ret.setSearchable(isSearchable);
		return ret;
	}

	/**
	 * Removes a playlist.<br/>
	 * 
	 * Parameters:
	 *		playlistId	The playlist id of the playlist to remove.
	 */	
	void removePlaylist(long playlistId){
		synchronized (syncLock){
			for (int i = 0; i < directory.size(); ++i){
				PlaylistEntry entry = directory.get(i);
				if (entry.getId() == playlistId){
					directory.remove(i);
					File fileName = getFileNameFromId(entry.getId());
					fileName.delete();
					onPlaylistDeleted(entry.getPlaylistType(), entry.getId(), entry.getDisplayName());
					lazyWrite();
					return;
				}
			}
		}
	}
	
	/**
	 * Indicates favorite locations has changed.
	 */
	private void onFavoritesModified(){
		for (PlaylistMediaProvider.Listener ml : listeners){
			ml.onFavoritesModified();
		}
	}
	
	/**
	 * Indicates a playlist has been removed.<br/>
	 * 
	 * Parameters:
	 *		type	Type of playlist that was removed.<br/>
	 *		playlistId	The id of the removed playlist.<br/>
	 *		displayName	The name of the removed playlist.
	 */
	private void onPlaylistDeleted(PlaylistType type, long playlistId, String displayName){
		for (PlaylistMediaProvider.Listener ml : listeners){
			ml.onPlaylistDeleted(type, playlistId);
		}
	}

	/** Get's the file name from the playlist id. */
	private File getFileNameFromId(long id){
		// Negative ids are valid. Long.toHexString gives their two's-complement form, so id 255
		// maps to "ff.pl" and id -1 maps to "ffffffffffffffff.pl".
		return new File(playlistDirectoryPath, Long.toHexString(id) + PLAYLIST_EXTENSION);
	}

	/** Get's the icon file name from the playlist id. */
	private File getIconFileNameFromId(long id){
		return new File(playlistDirectoryPath, Long.toHexString(id) + PLAYLIST_EXTENSION);
	}

	/** Get's a temporary cached icon file name. */
	public File getCachedIconFile() throws IOException{
		// The returned file has already been created, empty, in the playlist directory with a
		// playlist name. This uses up one random id.
		long id = createPlaylistFile();
		return getFileNameFromId(id);
	}

	/** The directory where this object stores all files. */
	private final File playlistDirectoryPath;
	
	/** The directory where icons are stored. */
	private final File playlistIconDirectoryPath;
	
	private Random random = new Random();
	
	/** Default playlist name. */
	private final String defaultListName;
	
	/** Media file extension. */
	private static final String PLAYLIST_EXTENSION = ".pl";

	/** New empty playlist file. */
	private long createPlaylistFile() throws IOException {
		playlistDirectoryPath.mkdirs();
		// Ids are random 64-bit values, and createNewFile claims a name only if no file has it
		// yet, so an existing playlist is never reused. The loop gives up after 1001 tries.
		for (int i = 0;; ++i){
			long id = random.nextLong();
			if (getFileNameFromId(id).createNewFile()){
				return id;
			}
			if (i >= 1000){
				throw new FileNotFoundException("Can't create playlist file.");
			}
		}
	}

	/** Playlist directory file name. */
	private static final String DIRECTORY_FILENAME = "index.dir";

	/** Favorite locations file name. */
	private static final String FAVORITE_LOCATIONS_FILENAME = "favorite_locations.fav";

	/** Playlist file magic value. */
	private static final long PLAYLIST_MAGIC = 5346437423702470672L;

	/** Favorite locations file magic value. */
	private static final long FAVORITE_LOCATION_MAGIC = -7335699126972846064L;

	/** Playlist directory magic value. */
	private static final long DIRECTORY_MAGIC_VALUE = 7576325478314811053L;

	/** Minimum upgradeable directory version. */
	private static final int MINIMUM_UPGRADABLE_DIRECTORY_VERSION = 1;

	/** Current directory version. */
	private static final int DIRECTORY_VERSION = 1;

	/** Current playlist version number. */
	private static final int PLAYLIST_VERSION = 14;

	/** The quiet time before the directory is written. */
	private static final long LAZY_WRITE_DELAY = 1000L;

	private Thread lazyWriterThread;
	private long lastModifiedTime;
	private Runnable lazyWriteRunnable = new Runnable(){
		
		@Override
		public void run() {
			// The thread polls every 100 ms and saves only after LAZY_WRITE_DELAY has passed
			// without a further lazyWrite call. A burst of edits therefore produces a single save.
			for (;;){
				synchronized (syncLock){
					long elapsedTime = SystemClock.uptimeMillis() - lastModifiedTime;
					if (elapsedTime >= LAZY_WRITE_DELAY){
						// The field is cleared under the lock before saving, so a lazyWrite that
						// arrives after this point starts a new writer thread instead of relying
						// on this one.
						lazyWriterThread = null;
						try {
							saveDirectory();
						} catch (IOException ex) {
							Log.e(TAG, "Directory write failed.", ex);
						}
						// The dirty flag is cleared even when the save failed, and the failure is
						// only logged.
						directoryDirty = false;
						return;
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
		
	};

	private PlaylistDirectory(Context context){

		defaultListName = context.getString(R.string.favorites_playlist_name);

		playlistDirectoryPath = new File(context.getFilesDir(), "playlists");
		playlistIconDirectoryPath = new File(playlistDirectoryPath, "icons");
	}

	/** Lazy writes the directory to disk. */
	private void lazyWrite(){
		synchronized (syncLock){
			// Each call pushes the save back by restarting the quiet period. Only one writer
			// thread exists at a time.
			lastModifiedTime = SystemClock.uptimeMillis();
			if (lazyWriterThread == null){
				lazyWriterThread = new Thread(lazyWriteRunnable, "LazyWriter");
				lazyWriterThread.setPriority(3);
				lazyWriterThread.start();
			}
		}
	}

	/**
	 * Returns true, if the specified playlist exists.
	 *
	 * @param type The playlist type.
	 * @param name The name of the playlist to find.
	 * @return true, if the playlist exists.
	 */
	private boolean playlistExists(PlaylistType type, String name) throws IOException{

		loadDirectory();

		if (type == PlaylistType.FavoriteLocations){
			name = "#Favorites";
		}
		for (int i = 0; i < directory.size(); ++i){
			PlaylistEntry entry = directory.get(i);
			if (entry.getPlaylistType() == type && entry.getDisplayName().equals(name)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Get's a media item representing the specified playlist.
	 *
	 * @param type The playlist type.
	 * @param playlistId The id of the playlist to find.
	 * @return The item that represents the specified playlist.
	 */
	MediaItem getPlaylistItem(PlaylistType type, long playlistId){
		synchronized (syncLock){
			PlaylistEntry entry = getPlaylistEntry(playlistId);
			if (entry != null){
				return createMediaItem(entry.getPlaylistType(), entry);
			}
			return null;
		}
	}

	private PlaylistEntry getPlaylistEntry(long playlistId){
		for (int i = 0; i < directory.size(); ++i){
			if (directory.get(i).getId() == playlistId){
				return directory.get(i);
			}
		}
		return null;
	}

	/**
	 * Get's all playlist items.<br/>
	 *
	 * Parameters:
	 *		type	The playlist type.
	 * Returns:
	 *		List of playlist items contained in the specified path.
	 */
	MediaItemList getPlaylistItems(Context ctx, PlaylistType type){

		MediaItem parentItem = createPlaylistItem(ctx, type);
		MediaItemList ret = new MediaItemList(parentItem);
		synchronized (syncLock){
			try {
				loadDirectory();
			} catch (IOException e) {
				Log.e(TAG, "Failed to load playlist directory.", e);
			}
			for (PlaylistEntry entry : directory){
				if (entry.getPlaylistType() == type){
					ret.add(createMediaItem(type, entry));
				}
			}
		}

		return ret;
	}

	private MediaItem createMediaItem(PlaylistType type, PlaylistEntry entry){
		return PlaylistMediaProvider.createPlaylistItem(type, entry.getId(), entry.getDisplayName(), entry.getIconResource());
	}

	/**
	 * Get's a MediaItem representing the specified playlist type.
	 *
	 * @param ctx	The Android SDK context.
	 * @param type	The playlist type.
	 * @return MediaItem representing the specified playlist type.
	 */
	private MediaItem createPlaylistItem(Context ctx, PlaylistType type){
		return PlaylistMediaProvider.getFixedMediaItem(type);
	}

	/**
	 * Deletes the specified playlist.
	 *
	 * This does not delete the favorites playlist.
	 *
	 * @param type PlaylistType of the playlist.
	 * @param playlistName Name of the playlist to delete.
	 */
	void deletePlaylist(PlaylistType type, String playlistName){
		synchronized (syncLock){
			if (type == PlaylistType.FavoriteLocations){
				// can't delete the favorites list
				return;
			}
			PlaylistEntry entry = getPlaylistEntry(type, playlistName);
			if (entry != null){
				directory.remove(entry);
				File fileName = getFileNameFromId(entry.getId());
				fileName.delete();
				onPlaylistDeleted(entry.getPlaylistType(), entry.getId(), entry.getDisplayName());
				lazyWrite();
			}
		}
	}

	/**
	 * Changes the information associated with the specified playlist.
	 *
	 * @param ctx	The Android execution context.<br/>
	 * @param type	The playlist type.<br/>
	 * @param oldName	The old name of the playlist.<br/>
	 * @param newInfo	The new playlist information to associate with the playlist.
	 */
	void renamePlaylist(Context ctx, PlaylistType type, String oldName, PlaylistInfo newInfo) throws Exception {
		synchronized (syncLock){
			if (type == PlaylistType.FavoriteLocations){
				throw new IllegalArgumentException("Can't rename FavoritesLocation.");
			}
			if (type != newInfo.getPlaylistTYpe()){
				throw new IllegalArgumentException("Wrong PlaylistType.");
			}
			String name = newInfo.getName();
			// The name is checked only when it changes, so the icon can be updated while keeping
			// the same name.
			if (!oldName.equals(name)){
				// This is a name change so make sure the new name is available.
				if (getPlaylistEntry(type, name) != null){
					throw new Exception(ctx.getString(R.string.error_playlist_already_exists));
				}
			}
			// We're good now, make the change.
			PlaylistEntry entry = getPlaylistEntry(type, oldName);
			if (entry != null){
				entry.setDisplayName(name);
				entry.setIconResource(newInfo.getIconResource());
				lazyWrite();
				onPlaylistRenamed(type, entry.getId());
			}
		}
	}

	private void onPlaylistRenamed(PlaylistType type, long id){
		for (PlaylistMediaProvider.Listener ml : listeners){
			ml.onPlaylistRenamed(type, id);
		}
	}

	/**
	 * Removes a single item from the playlist.<br/>
	 *
	 * @param type PlaylistType.<br/>
	 * @param playlistId Playlist id.<br/>
	 * @param item	MediaItem representing the item to remove.
	 */
	void removeItemFromPlaylist(PlaylistType type, long playlistId, MediaItem item) throws IOException {
		synchronized (syncLock){
			List<MediaItem> list = getPlaylist(playlistId, type);
			// All items with a matching id are removed. Stepping i back re-examines the element that
			// moved into the freed slot.
			for (int i = 0; i < list.size(); ++i){
				if (list.get(i).getID() == item.getID()){
					list.remove(i);
					--i;
				}
			}
			setModifiedPlaylist(type, playlistId, list);
		}
	}

	/**
	 * Returns true, if the specified playlist exists.<br/>
	 * @param type PlaylistType.<br/>
	 * @param name	Playlist name.
	 * @return true, if the playlist exists.
	 */
	public boolean doesPlaylistExist(PlaylistType type, String name){
		synchronized (syncLock){
			PlaylistEntry entry = getPlaylistEntry(type, name);
			return entry != null;
		}
	}

	/** Get's the playlist information for the specified playlist. */
	public PlaylistInfo getPlaylistInfo(PlaylistType type, String name){
		synchronized (syncLock){
			try {
				loadDirectory();
			} catch (IOException ex) {
			}
			PlaylistEntry entry = getPlaylistEntry(type, name);
			if (entry != null){
				return new PlaylistInfo(type, entry.getIconResource(), name);
			}
		}
		return null;
	}

	public void renameFavoriteLocation(FavoriteLocationInfo newInfo) throws IOException{
		synchronized (syncLock){
			ArrayList<FavoriteLocationInfo> list = readFavoriteLocationInfos();
			for (int i = 0; i < list.size(); ++i){
				if (list.get(i).getNodeId() == newInfo.getNodeId()){
					list.set(i, newInfo);
					writeFavoriteLocations(list);
					onPlaylistItemsModified(PlaylistType.FavoriteLocations, newInfo.getNodeId());
					return;
				}
			}
		}
	}

	public void removeFavoriteLocation(long playlistId) throws IOException{
		synchronized (syncLock){
			ArrayList<FavoriteLocationInfo> list = readFavoriteLocationInfos();
			for (int i = 0; i < list.size(); ++i){
				if (list.get(i).getNodeId() == playlistId){
					list.remove(i);
					writeFavoriteLocations(list);
					onFavoritesModified();
				}
			}
		}
	}


	/**
	 * Updates the playlist directory.
	 *
	 * Current favorite locations is compared against the newly retrieved list of favorite locations.
	 * If a favorite location is missing from the list, then the information entry is removed.
	 *
	 * When this occurs, listener events are also generated.
	 *
	 * @param newFavorites New list of favorite locations, represented as a MediaItemList container object.
	 */
	public void updateFavorites(MediaItemList newFavorites) throws IOException{
		synchronized (syncLock){
			// Node ids from the current file are keyed so that each incoming item can be matched
			// to its stored entry.
			ArrayList<FavoriteLocationInfo> currentList = readFavoriteLocationInfos();
			HashMap<Long, FavoriteLocationInfo> map = new HashMap<>();
			ArrayList<FavoriteLocationInfo> newList = new ArrayList<>();
			for (FavoriteLocationInfo entry : currentList){
				map.put(entry.getNodeId(), entry);
			}
			
			ArrayList<FavoriteLocationInfo> updatedLocations = new ArrayList<>();
			for (int i = 0; i < newFavorites.size(); ++i){
				MediaItem item = newFavorites.get(i);
				// Only stored entries that still appear in newFavorites are kept, in newFavorites
				// order. Whatever remains in the map afterwards has been dropped.
				FavoriteLocationInfo entry = map.get(PlaylistMediaProvider.parseNodeId(item.getNodeID()).getPlaylistId()); 
				if (entry != null){
					updatedLocations.add(entry);
					map.remove(entry.getNodeId());					
				}
			}
			// Update the new locations.
			writeFavoriteLocations(updatedLocations);
			onFavoritesModified();
			
			// Delete the old icons.
			for (FavoriteLocationInfo fli : map.values()){
				ArtworkResource art = fli.getOriginalIconResource();
				if (art != null){
					Uri uri = Uri.parse(art.getUrl());
					if (uri.getScheme().equals("file")){
						// File uri, is a playlist icon.
						String path = uri.getPath();
						File file = new File(path);
						file.delete();
					}					
				}
			}
		}
	}

	List<String> getPlaylists(PlaylistType type) throws IOException {
		synchronized (syncLock){
			loadDirectory();
			List<String> ret = new ArrayList<>();
			for (int i = 0; i < directory.size(); ++i){
				PlaylistEntry entry = directory.get(i);
				if (entry.getPlaylistType() == type){
					ret.add(entry.getDisplayName());
				}
			}
			return ret;
		}
	}

	/**
	 * Loads the playlist directory file.<br/>
	 * If the directory can't be read, the default playlists are created.
	 */
	private void loadDirectory() throws IOException {
		// The directory is loaded only once per instance. Later calls return immediately. Callers
		// are expected to hold syncLock.
		if (directory == null){
			directory = new ArrayList<>();
			File fileName = new File(playlistDirectoryPath, DIRECTORY_FILENAME);
			if (fileName.exists()){
				try (FileInputStream stream = new FileInputStream(fileName)){
					DataInputStream in = new DataInputStream(stream);
					// The version is read only when the magic value matches. Any version at or
					// above the minimum is accepted.
					if (in.readLong() == DIRECTORY_MAGIC_VALUE && in.readInt() >= MINIMUM_UPGRADABLE_DIRECTORY_VERSION){
						nextId = in.readLong();
						int count = in.readInt();
						// A truncated file keeps the entries read before the end. The count stored
						// in the header only sets the upper bound.
						try {
							for (int i = 0; i < count; ++i){
								directory.add(new PlaylistEntry(in));
							}
						} catch (EOFException ex){
							// The directory is shorter than expected; keep the entries read so far.
						}
						return;
					}
				} catch (Exception ex){
					Log.e(TAG, "Playlist directory is corrupt.", ex);
				}
				// An unreadable or foreign directory file is deleted and replaced by fresh default
				// playlists. Existing playlist files are left on disk but are no longer listed.
				fileName.delete();
			}
			new MediaItemList();
			// Create the default playlists.
			createDefaultPlaylist(PlaylistType.Audio, defaultListName);
			createDefaultPlaylist(PlaylistType.Video, defaultListName);
			createDefaultPlaylist(PlaylistType.Picture, defaultListName);
			// The favorites playlist is always stored under this fixed name. getPlaylistEntry and
			// playlistExists substitute the same name for FavoriteLocations lookups.
			createDefaultPlaylist(PlaylistType.FavoriteLocations, "#Favorites");

			lazyWrite();
		}
	}

	/** Creates a new empty default playlist. */
	private void createDefaultPlaylist(PlaylistType type, String name) throws IOException {
		PlaylistInfo info = new PlaylistInfo(type, name);
		createPlaylistInnner(info);
	}

	/** Saves the directory file. */
	private void saveDirectory() throws IOException {
		playlistDirectoryPath.mkdirs();
		File file = new File(playlistDirectoryPath, DIRECTORY_FILENAME);
		File temp = new File(playlistDirectoryPath, DIRECTORY_FILENAME+".$$$");
		// The directory is written to a side file and swapped in only after a complete write. A
		// failed write leaves the previous index in place.
		FileOutputStream fstream = new FileOutputStream(temp, false);
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(fstream));
			out.writeLong(DIRECTORY_MAGIC_VALUE);
			out.writeInt(DIRECTORY_VERSION);
			out.writeLong(nextId);
			// The entry count comes before the entries. loadDirectory uses it as its loop bound.
			out.writeInt(directory.size());
			for (PlaylistEntry entry : directory){
				entry.write(out);
			}
			out.flush();
			fstream.close();
		} catch (IOException ex){
			fstream.close();
			temp.delete();
			throw ex;
		}
		file.delete();
		temp.renameTo(file);
	}

	/** A playlist directory entry. */
	private static class PlaylistEntry {

		long id;
		String displayName;
		PlaylistType playlistType;
		ArtworkResource iconResource;
		boolean isSearchable;

		/**
		 * The field order must match write below, and write's must match this.
		 */
		PlaylistEntry(DataInputStream in) throws IOException {
			id = in.readLong();
			displayName = in.readUTF();
			playlistType = PlaylistType.fromInt(in.readInt());
			iconResource = ArtworkResource.read(in);
			isSearchable = in.readBoolean();
		}

		/**
		 * New entries start as not searchable, and get the stock playlist icon when none is given.
		 */
		public PlaylistEntry(long id, PlaylistInfo info){
			this.id = id;
			this.displayName = info.getName();
			this.playlistType = info.getPlaylistTYpe();
			this.iconResource = info.getIconResource();
			this.isSearchable = false;
			if (this.iconResource == null){
				this.iconResource = ResourceIconUrls.PLAYLIST_ICON_URL;
			}
		}

		void write(DataOutputStream out) throws IOException {
			out.writeLong(id);
			out.writeUTF(displayName);
			out.writeInt(playlistType.toInt());
			ArtworkResource.write(out, iconResource);
			out.writeBoolean(isSearchable);
		}

		long getId(){
			return id;
		}

		String getDisplayName(){
			return displayName;
		}

		PlaylistType getPlaylistType(){
			return playlistType;
		}

		void setDisplayName(String newName){
			displayName = newName;
		}

		public void setIconResource(ArtworkResource iconResource) {
			this.iconResource = iconResource;
		}

		public ArtworkResource getIconResource() {
			return iconResource;
		}
		public boolean isSearchable() {
			return isSearchable;
		}
	}
}
