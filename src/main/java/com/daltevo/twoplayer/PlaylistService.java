/*
 * Keeps named track playlists on external storage and serves them to bound clients. At creation,
 * the names of the playlist files found on disk are gathered into the playlists list.
 * getPlaylistRecord creates a PlaylistControlRecord for a name on first use, either loading its
 * file or starting an empty list, and caches it in playlistControlRecords. The public add and
 * remove methods change a record's list, mark it dirty and flush it at once through a temporary
 * file, and onDestroy flushes whatever is still dirty. Registered observers hear of single-track
 * additions, track removals, and playlists being created, deleted or renamed.
 */
package com.daltevo.twoplayer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import com.daltevo.twoplayer.UpnpMedia.MediaList;
import com.daltevo.twoplayer.UpnpMedia.MediaObject;
import com.daltevo.twoplayer.UpnpMedia.RemotePlayList;
import com.daltevo.twoplayer.UpnpMedia.TrackMediaItem;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class PlaylistService extends Service {

	/**
	 * Appended to the encoded playlist name to form its file name; onCreate also uses it to pick
	 * out and strip playlist files when listing the directory.
	 */
	public static final String PLAYLIST_FILE_EXTENSION = ".2playlist";

	/**
	 * Callbacks run on the calling thread right after the matching change, in registration order;
	 * a rename arrives as onPlaylistRemoved for the old name followed by onPlaylistAdded for the
	 * new one.
	 */
	public interface PlaylistObserver {
		void onItemAdded(String listName, int index, TrackMediaItem trackMediaItem); 
		void onItemRemoved(String listName, int index, TrackMediaItem trackMediaItem);
		void onPlaylistAdded(String listName);
		void onPlaylistRemoved(String oldName);
	};
	
	/**
	 * Listeners registered through observe; every Fire method iterates this vector.
	 */
	Vector<PlaylistObserver> observers = new Vector<PlaylistObserver>();	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system will not recreate the service by itself after killing it; clients are
		// expected to reach it by binding.
		return Service.START_NOT_STICKY;
	}
	
	/**
	 * Only used by encodeFilename to decide which characters to escape; both encode and decode
	 * write and match a literal '-', so they must stay in step with this value.
	 */
	public static char ESCAPE_CHARACTER = '-'; 
	/**
	 * Characters that encodeFilename always escapes, together with control characters below 32 and
	 * the escape character itself.
	 */
	public static String RESERVED_CHARACTERS = "`\'\"\\/&:!@#.|<>=[]{}";
	
	/**
	 * Reverses encodeFilename: each '-' plus four hex digits becomes one char, so "a-002Fb"
	 * decodes to "a/b". A '-' followed by fewer than four characters is dropped and the characters
	 * after it are kept as they are. Digits outside uppercase 0-9A-F count as zero, and an escape
	 * that decodes to 0 produces no character.
	 */
	public static String decodeFilename(String fn) 
	{
		StringBuilder result = new StringBuilder();
		
		int ix = 0;
		while(ix < fn.length()) {
			char c = fn.charAt(ix++);
			if(c == '-') {
				if(ix > fn.length() - 4)
					continue;
				
				int ordinal = 0;
				for(int iStr=0; iStr < 4; iStr++)
				{
					char digit = fn.charAt(ix++);
					int digitValue = "0123456789ABCDEF".indexOf(digit);
					if(digitValue == -1)
						digitValue = 0;
					ordinal *= 16;
					ordinal += digitValue;
				}
				
				//suppress 0's, they're invalid in strings
				if(ordinal !=0)
					result.append((char)ordinal);
				
			} else {
				result.append(c);
			}
		}
		
		return result.toString();
	}
	
	/**
	 * Turns a playlist name into a file-system-safe name by writing each reserved, control or
	 * escape character as '-' plus four uppercase hex digits of its char value, which is enough
	 * for any char. For example, "Rock/Pop" becomes "Rock-002FPop" and "a-b" becomes "a-002Db".
	 */
	public static String encodeFilename(String fn) 
	{
		StringBuilder result = new StringBuilder();
		
		for(int ix=0;ix < fn.length();ix++) {
			int c = (int)fn.charAt(ix);
			
			//if invalid char, encode it as 4 hex digits.  
			//		Preceded by an ESCAPE_CHARACTER (when we get when we decode, it means the next four chars are hex ordinal value
			if(c < 32 || c == ESCAPE_CHARACTER || RESERVED_CHARACTERS.indexOf(c) != -1) 
			{				
				result.append("-");
				for(int iStr=0; iStr < 4; iStr++)
				{
					// Takes one nibble at a time, most significant first: for '/' (0x2F) the
					// shifts 12, 8, 4 and 0 yield 0, 0, 2 and F.
					int digit = (c >> ((3-iStr)*4)) & 0xF;
					result.append("0123456789ABCDEF".charAt(digit));
				}
			} 
			else 
			{
				result.append((char)c);
			}
		}
		return result.toString();
	}
		
	/**
	 * In-memory state for one open playlist: its display name, its loaded RemotePlayList and
	 * whether it still has to be written. The name is also what the file name is derived from, so
	 * it must be kept equal to the key used in playlistControlRecords.
	 */
	public class PlaylistControlRecord 
	{
		/**
		 * Uptime in milliseconds set three seconds ahead each time the record goes from clean to
		 * dirty.
		 */
		long flushTime;//msec
		boolean isDirty;
		public String name;
		RemotePlayList playlist;

		/**
		 * When no file exists, or no storage is available, this starts an empty list marked dirty
		 * so the first flush creates the file. Otherwise it loads the file, and load's exceptions
		 * for a bad file propagate to the caller.
		 */
		public PlaylistControlRecord(Context context, String name) throws Exception 
		{
			this.name = name;
			File file = getPlaylistFile(this.name);

			if (file == null || !file.exists()) 
			{
				setIsDirty(true);
				//newly created
				playlist = new RemotePlayList(context, 0, name);
				playlist.setControlList(this);
			} else {
				load();
				setIsDirty(false);
			}
		}
		
		/**
		 * Writes only when dirty, so calling it on a clean record costs nothing.
		 */
		public void flush() throws Exception 
		{
			if(getIsDirty()) 
			{
				writeFile();
			}
		}
		private void load() throws Exception 
		{
			File file = getPlaylistFile(name);
			if (null == file) {
				throw new Exception("No SDCard found.");
			}

			// A null result signals an unreadable file; the title is then overwritten with the
			// record name so the list shows the name decoded from the file name.
			playlist = RemotePlayList.load(
					PlaylistService.this,
					file.toString());
			if (playlist == null) 
			{
				throw new Exception(
						"Bad file format. The file appears to have been damaged.");
			}
			playlist.setControlList(this);
			playlist.setTitle(this.name);
			setIsDirty(false);
		}

		/**
		 * Saves to a ".$$$" sibling first, then replaces the real file. If saving fails, the
		 * temporary file is removed, the exception is rethrown and the old file stays intact with
		 * the record still dirty.
		 */
		private void writeFile() throws Exception 
		{
			File file = getPlaylistFile(this.name);

			if (null == file) 
			{
				throw new Exception("No SDCard found.");
			}

			File newFile = new File(file.toString() + ".$$$");
			// we must write to a different file, just in case we crash during
			// the write. (eg: out of space)
			try {
				// This rewrites the file.... the assumption being that
				// typically this isn't going to be very large.
				playlist.save(newFile.toString());
			} catch (Exception e) {
				try {
					if (newFile.exists())
						newFile.delete();
				} catch (Exception e2) {
				}
				throw e; // re throw
			}

			// Only after a complete save is the old file deleted and the new one moved into its
			// place; the dirty flag is cleared afterwards.
			if (file.exists())
				file.delete();
			newFile.renameTo(file);
			setIsDirty(false);
		}

		public boolean getIsDirty() {
			return isDirty;
		}

		/**
		 * Only a clean-to-dirty transition moves flushTime; repeated true calls keep the first
		 * deadline.
		 */
		public void setIsDirty(boolean value) {
			if (isDirty == value)
				return;
			isDirty = value;
			if (isDirty) {
				flushTime = SystemClock.uptimeMillis() + 3 * 1000;	//flush after 3 seconds;
			}
		}

		public String getName() {
			return name;
		}

		public void setName(String value) {
			this.name = value;
		}

		public RemotePlayList getPlaylist() {
			return playlist;
		}

		public void add(int index, TrackMediaItem rmi) {
			playlist.add(index, rmi);
			setIsDirty(true);
		}

		public void add(TrackMediaItem trackMediaItem) {
			this.playlist.add(trackMediaItem);
			setIsDirty(true);
		}
		
		/**
		 * Appends only the TrackMediaItem entries of the list, skipping other media objects, and
		 * raises one data-set-changed notice for the whole batch. It does not mark the record
		 * dirty; addToPlaylist does that right after.
		 */
		public void add(MediaList trackList) {
			for(int ix = 0; ix < trackList.size(); ix++) {
				MediaObject mi = trackList.get(ix);
				if(mi instanceof TrackMediaItem) {
					TrackMediaItem trackMediaItem = (TrackMediaItem) mi;
					this.playlist.add(trackMediaItem);
				}
			}
			this.playlist.FireDataSetChanged();
		}

		/**
		 * Changes only the in-memory name and title; moving the file on disk is done by
		 * renamePlayList.
		 */
		public void rename(String newName) {
			this.name = newName;
			this.playlist.setTitle(name);
		}

		/**
		 * Matches on device unique name plus ID rather than object identity, removes the first hit
		 * only, and reports the index it had before removal. Every entry is cast to
		 * TrackMediaItem, so the list is expected to hold only tracks. Returns null, with no event
		 * and no dirty change, when nothing matches.
		 */
		public TrackMediaItem remove(TrackMediaItem item)
		{
			int index = 0;
			TrackMediaItem toRemove = null;
			for(int iItem=0; iItem < this.playlist.size(); iItem++)
			{
				MediaObject mediaObject = this.playlist.get(iItem);
				TrackMediaItem trackMediaItem = (TrackMediaItem)mediaObject;
				if(trackMediaItem.getDeviceUniqueName().equals(item.getDeviceUniqueName())
						&& trackMediaItem.getID().equals(item.getID())) {
					toRemove = trackMediaItem;
					index = iItem;
					break;
				}
			}
			if(toRemove != null) {
				this.playlist.remove(index);
				this.setIsDirty(true);
				
				FireItemRemoved(this.name, index, toRemove);
				
			}
			return toRemove;
		}

	}
	
	private void onOpen() {

	}

	private void onClose() {
	}
	
	@Override
	public void onCreate() {
		
		try {
			// Any failure while scanning is swallowed, leaving the name list empty or partial.
			File directory = this.getPlaylistDirectory();
			
			if(directory != null) {
				
				int dirLength = directory.toString().length();

				String[] files = directory.list();
				if(files != null) {
					for(String file : files) {
						if(!file.endsWith(PLAYLIST_FILE_EXTENSION))
							continue;
						// For example, "Rock-002FPop.2playlist" is stripped to "Rock-002FPop" and
						// listed as "Rock/Pop".
						String strippedName = file.substring(0, file.length() - PLAYLIST_FILE_EXTENSION.length());
						String prettyName = PlaylistService.decodeFilename(strippedName);
						this.playlists.add(prettyName);
					}
				}
			}
		} catch(Exception ex) {}
	}
	
	Vector<PlaylistControlRecord> playlistControlRecords = new Vector<PlaylistControlRecord>();
	
	@Override
	public void onDestroy() {
		
		//flush any dirty lists to disk.
		for(PlaylistControlRecord list : playlistControlRecords) {
			try {
				list.flush();
			} catch(Exception ex) {
				Log.error("Failed to write playlist.", ex);
			}
		}
	}

	/**
	 * Returns null when there is no external data directory. Otherwise it ensures that the
	 * "playlists" subdirectory exists on every call.
	 */
	private File getPlaylistDirectory() throws IOException 
	{
		File dataDirectory = Directories.getExternalDataDirectory();
		
		if(dataDirectory == null)
			return null;
		
		File playlistDirectory = new File (dataDirectory, "playlists");
		playlistDirectory.mkdirs();
		return playlistDirectory;
	}
	
	/**
	 * Maps a display name to its file, e.g. "Rock/Pop" to playlists/Rock-002FPop.2playlist, or
	 * returns null when storage is missing or the directory lookup throws.
	 */
	private File getPlaylistFile(String name)
	{
		File playlistDirectory = null;
		try {
			playlistDirectory = getPlaylistDirectory();
		}
		catch (IOException e) {}
		
		if(playlistDirectory == null)
			return null;
		
		name = PlaylistService.encodeFilename(name);
		
		name = new StringBuilder(name).append(PlaylistService.PLAYLIST_FILE_EXTENSION).toString();
		return new File(playlistDirectory, name);
	}
	
	public void observe(PlaylistObserver observer) 
	{
		observers.add(observer);
	}
	public void unobserve(PlaylistObserver observer) 
	{
		try {
			observers.remove(observer);
		} catch(Exception ex) {
			
		}
	}
	private void FireItemRemoved(String name, int index, TrackMediaItem item)
	{
		for(PlaylistObserver observer : observers) 
		{
			observer.onItemRemoved(name, index, item);
		}
	}
	private void FireItemAdded(String name, int index, TrackMediaItem item)
	{
		for(PlaylistObserver observer : observers) 
		{
			observer.onItemAdded(name, index, item);
		}
	}
	private void FirePlaylistRemoved(String name)
	{
		for(PlaylistObserver observer : observers) 
		{
			observer.onPlaylistRemoved(name);
		}
	}	
	private void FirePlaylistAdded(String name)
	{
		for(PlaylistObserver observer : observers) 
		{
			observer.onPlaylistAdded(name);
		}
	}
	@Override
	public IBinder onBind(Intent intent) {
		onOpen();
		// Clients get a binder wrapping this instance and call the public methods on it directly.
		return new LocalBinder<PlaylistService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		onClose();
		super.onUnbind(intent);
		// Returning true makes the system call onRebind when clients bind again later.
		return true;
	}

	@Override
	public void onRebind(Intent intent) {
		onOpen();
	}
	
	/**
	 * Display names of all known playlists, filled from disk in onCreate and kept up to date by
	 * getPlaylistRecord, deletePlaylist and renamePlayList.
	 */
	Vector<String> playlists = new Vector<String>();
	
	public String[] getPlaylists() 
	{
		String[] result = new String[playlists.size()];
		return playlists.toArray(result);
	}
	
	/**
	 * Returns the cached record for the name, or builds one when its file exists or create is
	 * true. Returns null only when create is false and no cached record or file exists. The cache
	 * search and insertion are done under the cache lock, while the name-list update and the added
	 * event happen afterwards, and only for a newly built record whose name was not already
	 * listed.
	 */
	private PlaylistControlRecord getPlaylistRecord(String name, boolean create) throws Exception
	{
		boolean created = false;
		PlaylistControlRecord result = null;
		synchronized(playlistControlRecords)
		{
			for (PlaylistControlRecord item : playlistControlRecords) {
				if (name.equals(item.name)) {
					result = item;
					break;
				}
			}
			if (result == null) {
				File file = getPlaylistFile(name);
				if ((file != null && file.exists()) || create) {
					// this constructor may throw an exception if it can't
					// access the SDCard.
					result = new PlaylistControlRecord(this, name);
					playlistControlRecords.add(result);
					created = true;
				}
			}
		}
		if(created) {
			if(!playlists.contains(name)) {
				playlists.add(name);
				FirePlaylistAdded(name);
			}
		}

		return result;
	}

	/**
	 * Because create is true, naming an unknown playlist creates an empty one, which is then
	 * flushed to disk.
	 */
	public void removeFromPlaylist(String name, TrackMediaItem trackMediaItem) throws Exception {
		File directory = Directories.getExternalDataDirectory();
		if (null == directory) {
			throw new Exception("No SDCard. ");
		}

		PlaylistControlRecord playlist = getPlaylistRecord(name, true);

		playlist.remove(trackMediaItem);
		playlist.flush();
	}

	public void addToPlaylist(String name, MediaList chosenTracks) throws Exception 
	{
		lastPlaylist = name;
		File directory = Directories.getExternalDataDirectory();
		if (null == directory) {
			throw new Exception("No SDCard. ");
		}

		PlaylistControlRecord playlist = getPlaylistRecord(name, true);
		playlist.add(chosenTracks);
		// Assigned directly, so flushTime is not moved, but the flush on the next line writes the
		// file immediately anyway.
		playlist.isDirty = true;
		playlist.flush();
	}

	public void addToPlaylist(String name, int index, TrackMediaItem trackMediaItem) throws Exception 
	{
		lastPlaylist = name;
		File directory = Directories.getExternalDataDirectory();
		if (null == directory) {
			throw new Exception("No SDCard. ");
		}

		PlaylistControlRecord playlist = getPlaylistRecord(name, true);
		// An index of -1 means append; the resolved index is also the one reported to observers.
		if(index == -1)
			index = playlist.playlist.size();
		//add the item - specifying the last index should do the trick...
		playlist.add(index, trackMediaItem);
		playlist.isDirty = true;
		playlist.flush();
		
		
		// Raised only after a successful flush, so a failed write throws before observers hear of
		// the item.
		FireItemAdded(name, index, trackMediaItem);
	}
	public void addToPlaylist(String name, TrackMediaItem trackMediaItem) throws Exception 
	{
		addToPlaylist(name, -1, trackMediaItem);
	}

	public void addToPlaylist(String name, Bundle bundle) throws Exception
	{
		TrackMediaItem trackMediaItem = new TrackMediaItem(this, bundle);
		addToPlaylist(name, trackMediaItem);
	}
	
	
	/**
	 * Looks up without creating, so an unknown name throws instead of making an empty list.
	 */
	public MediaList getPlaylist(String name) throws Exception 
	{
		PlaylistControlRecord playlistControlRecord = getPlaylistRecord(name, false);
		if (playlistControlRecord == null)
			throw new Exception("Playlist not found.");
		return playlistControlRecord.getPlaylist();
	}

	// we keep track of the last active playlist....
	String lastPlaylist;

	public void deletePlaylist(String name) {

		// The file, the name entry and the cached record are each removed only if present, and
		// onPlaylistRemoved fires even when the name was unknown.
		if (Utility.compareStrings(lastPlaylist, name)) {
			lastPlaylist = null;
		}
		
		File file = getPlaylistFile(name);

		if (file != null && file.exists()) 
			file.delete();
		
		if(playlists.contains(name)) 
		{
			playlists.remove(name);
		}

		PlaylistControlRecord thisRecord = null;
		
		synchronized (playlistControlRecords) 
		{
			for (PlaylistControlRecord item : playlistControlRecords) 
			{
				// No break, so if several records share the name, the last one found is removed.
				if (name.equals(item.name))
					thisRecord = item;
			}
		}
		if (thisRecord != null) 
			playlistControlRecords.remove(thisRecord);

		FirePlaylistRemoved(name);
	}

	/**
	 * Refuses a name that is already listed. The file is moved when it exists, and then the name
	 * list, any cached records and lastPlaylist are switched to the new name. A cached record
	 * keeps its list, so later flushes write under the new file name.
	 */
	public void renamePlayList(String oldName, String newName) throws Exception {
		if (oldName.equals(newName)) 
		{
			//hmmmm. Nothing to do here.
			return;
		}
		
		if(playlists.contains(newName)) {
			throw new Exception("A playlist with that name already exists.");
		}
		
		
		File oldFile = getPlaylistFile(oldName);
		File newFile = getPlaylistFile(newName);
		if(oldFile.exists()) 
			oldFile.renameTo(newFile);
	

		//Ok now rename the playlist
		//we really do need to ensure that the old name does not persist
		
		playlists.remove(oldName);
		playlists.add(newName);
		
		synchronized(this.playlistControlRecords) 
		{
			for(PlaylistControlRecord item : this.playlistControlRecords)
			{
				if(oldName.equals(item.name)) 
				{
					item.rename(newName);
				}
			}
		}
		
		this.lastPlaylist = newName;
		
		this.FirePlaylistRemoved(oldName);
		this.FirePlaylistAdded(newName);
	}
	/**
	 * Name of the playlist last added to or renamed to, or null if none or if that playlist was
	 * deleted.
	 */
	public String getLastPlaylist() {
		return lastPlaylist;
	}
}
