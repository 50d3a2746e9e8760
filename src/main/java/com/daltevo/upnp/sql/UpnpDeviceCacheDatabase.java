/*
 * Keeps the UPnP devices seen on each network in an SQLite table. getCachedDevices must be called
 * first: it loads one network's rows into an in-memory list, deleting those over seven days old,
 * and repeat calls for that network return the same list. updateCacheEntry then matches device
 * reports against the list, rewriting or inserting rows so list and table stay in step. close,
 * getCachedDevices and updateCacheEntry hold syncLock, and DatabaseOpenHelper builds the schema
 * from a raw SQL resource.
 */
package com.daltevo.upnp.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.daltevo.common.Directories;
import com.daltevo.common.Utility;
import com.daltevo.netcaster.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class UpnpDeviceCacheDatabase {
	/**
	 * One day is 86,400,000 ms; entries expire after 7 days (604,800,000 ms) and are refreshed
	 * after 1 day.
	 */
	private static final long DAYS_IN_MS = 86400 * 1000L;
	private static final long CACHE_EXPIRY_MS = 7 * DAYS_IN_MS;
	private static final long CACHE_UPDATE_MS = 1 * DAYS_IN_MS;
	private static final String DATABASE_NAME = "upnpDeviceCacheDatabase";
	private SQLiteDatabase db;
	private Object syncLock = new Object();
	
	/**
	 * Network whose rows cacheEntries holds; it stays null until getCachedDevices runs, which
	 * updateCacheEntry checks.
	 */
	private String networkName;
	private List<CacheEntry> cacheEntries;
	
	private static class Table {
		public static final String NAME = "t_device_cache";
		
		// Columns
		public static final String ID = "ID";
		public static final String NETWORK_NAME = "NETWORK_NAME";
		public static final String DEVICE_ID = "DEVICE_ID";
		public static final String BOOT_ID = "BOOT_ID";		
		public static final String DEVICE_TYPE = "DEVICE_TYPE";
		public static final String LOCATION = "LOCATION";
		public static final String LAST_SEEN = "LAST_SEEN";
	}
	
	public static class CacheEntry {
		/**
		 * The order here must match the indexes the Cursor constructor reads, 0 for ID through 6
		 * for LAST_SEEN.
		 */
		private static final String DB_COLUMNS[] = {
			Table.ID, Table.NETWORK_NAME, Table.DEVICE_ID, Table.BOOT_ID, Table.DEVICE_TYPE, Table.LOCATION, Table.LAST_SEEN
		};
		long id;
		String networkName;
		String deviceId;
		String bootId;
		String deviceType;
		String location;
		long lastSeen;
		
		private CacheEntry(Cursor c) {
			id = c.getInt(0);
			networkName = c.getString(1);
			deviceId = c.getString(2);
			bootId = c.getString(3);
			deviceType = c.getString(4);
			location = c.getString(5);
			lastSeen = c.getLong(6);
		}
		
		private CacheEntry(String networkName, String deviceId, String bootId, String deviceType, String location, long lastSeen) {
			this.id = -1;
			this.networkName = networkName;
			this.deviceId = deviceId;
			this.bootId = bootId;
			this.deviceType = deviceType;
			this.location = location;
			this.lastSeen = lastSeen;
		}
		
		/**
		 * The delete and insert share one transaction, so if insertDb throws, the transaction is
		 * not marked successful and the delete is rolled back.
		 */
		private void updateDb(SQLiteDatabase db) throws IOException {
			db.beginTransaction();
			try {
				db.delete(Table.NAME, Table.NETWORK_NAME + " = ? AND " + Table.DEVICE_ID + " = ? AND " + Table.DEVICE_TYPE + " = ?",
						new String[] { networkName, deviceId, deviceType });
				insertDb(db);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		
		private void insertDb(SQLiteDatabase db) throws IOException {
			ContentValues values = new ContentValues();
			values.put(Table.NETWORK_NAME, networkName);
			values.put(Table.DEVICE_ID, deviceId);
			values.put(Table.BOOT_ID, bootId);
			values.put(Table.DEVICE_TYPE, deviceType);
			values.put(Table.LOCATION, location);
			values.put(Table.LAST_SEEN, lastSeen);
			long id = db.insert(Table.NAME, null, values);
			if (id == -1)
				throw new IOException("Failed to update UPNP Cache DB");
			this.id = id;
		}

		public long getId() {
			return id;
		}

		public String getNetworkName() {
			return networkName;
		}

		public String getDeviceId() {
			return deviceId;
		}

		public String getBootId() {
			return bootId;
		}

		public String getDeviceType() {
			return deviceType;
		}

		public String getLocation() {
			return location;
		}

		public long getLastSeen() {
			return lastSeen;
		}
		
		public boolean isMatch(String networkName, String deviceId, String deviceType) {
			return this.networkName.equals(networkName) && this.deviceId.equals(deviceId);
		}
		
		/**
		 * Unchanged location and bootId with lastSeen 25 hours ago give true, while 2 hours ago
		 * gives false.
		 */
		public boolean needsUpdate(long now, String bootId, String location) {
			if (!this.location.equals(location))
				return true;
			if (!this.bootId.equals(bootId))
				return true;
			long age = now - getLastSeen();
			// A negative age means lastSeen lies after now, and it forces a refresh just like an
			// age of a day or more.
			if (age < 0 || age >= CACHE_UPDATE_MS)
				return true;
			return false;
		}
		
		public boolean isStale(long now) {
			long age = now - getLastSeen();
			// Unlike needsUpdate this uses >, so an entry exactly 604,800,000 ms old is still
			// kept; negative ages count as stale.
			if (age < 0 || age > CACHE_EXPIRY_MS)
				return true;
			return false;
		}
	}
	
	/**
	 * Calling getWritableDatabase or getReadableDatabase opens the database at once, running
	 * DatabaseOpenHelper.onCreate when it must be created, so open errors surface from the
	 * constructor.
	 */
	public UpnpDeviceCacheDatabase(Context context, String name, boolean writable) throws IOException {
		DatabaseOpenHelper openHelper = new DatabaseOpenHelper(context, name);
		File file = new File(name);
		boolean exists = file.exists();
		if (writable)
			db = openHelper.getWritableDatabase();
		else
			db = openHelper.getReadableDatabase();
	}
	
	public UpnpDeviceCacheDatabase(Context context, boolean writable) throws IOException {
		this(context, UpnpDeviceCacheDatabase.getDatabaseName(context), writable);
	}
	
	public static File getStorageDirectory(Context context) {
		return Directories.getInternalStorageDirectory(context, "sync");
	}
	
	/**
	 * Absolute path of the database file inside the internal "sync" directory, used by the
	 * two-argument constructor.
	 */
	public static String getDatabaseName(Context context) throws IOException {
		File dir = getStorageDirectory(context);
		File file = new File(dir, DATABASE_NAME);
		return file.getAbsolutePath();
	}
	
	public static UpnpDeviceCacheDatabase create(Context context) throws IOException {
		return new UpnpDeviceCacheDatabase(context, true);
	}
	
	public void close() {
		synchronized(syncLock) {
			if (db != null) {
				db.close();
				db = null;
			}
		}
	}
	
	private void ensureDb() throws RuntimeException {
		if (db == null)
			throw new RuntimeException("Invalid state: database not open.");		
	}
	
	public List<CacheEntry> getCachedDevices(String networkName) {
		synchronized(syncLock) {
			// The same list object is returned, so callers see later changes made by
			// updateCacheEntry.
			if (Utility.compareStrings(networkName, this.networkName))
				return cacheEntries;
			
			this.networkName = networkName;
			cacheEntries = new ArrayList<CacheEntry>();
			ensureDb();
			// The query and the stale deletions share one transaction, so the deletions are
			// committed together.
			db.beginTransaction();
			try {
				Cursor c = db.query(Table.NAME, CacheEntry.DB_COLUMNS,
						Table.NETWORK_NAME + " = ?", new String[] { networkName },
						null, null, null);
				try {
					while (c.moveToNext()) {
						cacheEntries.add(new CacheEntry(c));
					}
				} finally {
					c.close();
				}
				deleteStaleEntries(cacheEntries);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			return cacheEntries;
		}
	}
	
	/**
	 * Removes each stale entry from both table and list; i-- revisits the index the next element
	 * shifted into, so stale entries at 0 and 1 are both deleted instead of the second being
	 * skipped.
	 */
	private void deleteStaleEntries(List<CacheEntry> entries) {
		long now = System.currentTimeMillis();
		for (int i = 0; i < entries.size(); i++) {
			CacheEntry e = entries.get(i);
			if (e.isStale(now)) {
				db.delete(Table.NAME, Table.ID + " = ?", new String[] { Long.toString(e.id) });
				entries.remove(i);
				i--;
			}
		}
	}
	
	public void updateCacheEntry(String deviceId, String bootId, String deviceType, String location) throws IOException {
		// Null bootId and deviceType become "" so stored values and the equals calls in
		// needsUpdate never meet null; a null location means nothing is cached.
		if (bootId == null) {
			bootId = "";
		}
		if (deviceType == null) {
			deviceType = "";
		}
		if (location == null)
			return;
		
		synchronized(syncLock) {
			if (networkName == null)
				throw new RuntimeException("Must call getCachedDevices(networkName) first.");
			
			long now = System.currentTimeMillis();
			for (int i = 0; i < cacheEntries.size(); i++) {
				CacheEntry e = cacheEntries.get(i);
				if (e.isMatch(networkName, deviceId, deviceType)) {
					// The entry is written only when needsUpdate gives true, but any match ends
					// the search, so no duplicate entry is added.
					if (e.needsUpdate(now, bootId, location)) {
						// update
						CacheEntry newEntry = new CacheEntry(networkName, deviceId, bootId, deviceType, location, now);
						cacheEntries.set(i, newEntry);					
						newEntry.updateDb(db);
					}
					return;
				}
			}
			// No entry matched, so the device is new to this network: it is appended to the list
			// and inserted as a new row.
			CacheEntry newEntry = new CacheEntry(networkName, deviceId, bootId, deviceType, location, now);
			cacheEntries.add(newEntry);
			newEntry.insertDb(db);
		}
	}
	
	/**
	 * Creates the schema by running the raw resource db_upnp_device_cache; onUpgrade runs the same
	 * script again.
	 */
	public static class DatabaseOpenHelper extends SQLiteOpenHelper
	{
		private Context context;
		private static final int DATABASE_VERSION = 1;

		public DatabaseOpenHelper(Context context, String name) throws IOException {
			super(context, name, null, DATABASE_VERSION);
			this.context = context;
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			executeCreationScript(db);
		}
		
		private void executeCreationScript(SQLiteDatabase db) {
			InputStream inputStream = context.getResources().openRawResource(R.raw.db_upnp_device_cache);
			try {
				executeStream(db, inputStream);
			} catch (Exception ex) {
				throw new RuntimeException("Failed to create database.", ex);
			} finally {
				try { inputStream.close(); } catch (Exception ex) { }
			}
		}
		
		// Runs a SQL script; a "delimiter '<text>'" line changes the statement terminator.
		private void executeStream(SQLiteDatabase db, InputStream inputStream) throws IOException {
			// Statements run in one transaction that is committed only if the whole script
			// executes without error.
			db.beginTransaction();
			try {
				BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8192);
				StringBuilder sb = new StringBuilder();
				String delimeter = ";";
				boolean eof = false;
				while (!eof) {
					String statement = null;
					String line = r.readLine();
					// At end of input, text left without a final terminator is still executed as
					// the last statement.
					if (line == null) {
						eof = true;
						if (sb.length() != 0)
							statement = sb.toString();
					} else {
						line = line.trim();
						// A line such as delimiter '$$' sets the terminator to the text between
						// its first two single quotes; the line itself joins no statement.
						if (line.startsWith("delimiter")) {
							int i = 0;
							while (line.charAt(i) != '\'') i++;
							i++;
							int i2 = i;
							while (line.charAt(i2) != '\'') i2++;
							delimeter = line.substring(i, i2);
						} else if (line.endsWith(delimeter)) {
							if (sb.length() != 0)
								sb.append(' ');
							line = line.substring(0, line.length() - delimeter.length());
							sb.append(line);
							statement = sb.toString();
						} else {
							if (sb.length() != 0)
								sb.append(' ');
							sb.append(line);
						}
					}
					if (statement != null) {
						String sql = sb.toString();
						// Empty text, as from a line holding only the terminator, is skipped; sb
						// is cleared for the next statement either way.
						if (sql.length() != 0)
							db.execSQL(sql);
						sb.setLength(0);
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			executeCreationScript(db);
		}
	}	
}
