/*
 * Caches byte blobs in a SQLite file under an external cache directory, keyed by device and URI.
 * The nested helper creates the file from a raw SQL script when it is missing, then opens it
 * read-write or read-only, and the outer object keeps that handle until close. Devices are found
 * by unique name in t_device and added when absent, and their date is refreshed once it is more
 * than a day old. Cache writes insert into t_cache and fall back to updating the matching row;
 * reads return the first matching blob or null.
 */
package com.daltevo.twoplayer.mediadb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.daltevo.twoplayer.Directories;
import com.daltevo.twoplayer.R;
import com.daltevo.media.MediaDbException;
import com.daltevo.upnp.UpnpDevice;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.GregorianCalendar;
import java.util.Locale;

public class MediaCacheDatabase {


	/**
	 * 36,000 seconds (ten hours), used when putCacheItem gets no lifetime.
	 */
	public static final long DEFAULT_CACHE_LIFE_IN_SECONDS = 10 * 60 * 60;
	/**
	 * 86,400,000; getDeviceID refreshes a device's date once it is older than this.
	 */
	final private long MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000;

    private final static String DATABASE_NAME = "mediacache";
	
    
    /*--------------------------------------------------------------------------
	 * class MediaCacheDatabaseOpenHelper
	 *--------------------------------------------------------------------------                 
	 */
	
    public static class MediaCacheDatabaseOpenHelper {

        private static final int DATABASE_VERSION = 2;
        private String databaseName;                
        private Context context;
        
        
        /**
         * Only stores the arguments; no file is touched until a get method runs.
         */
        public MediaCacheDatabaseOpenHelper(Context context, String name) throws IOException {
        	databaseName = name;
        	this.context = context;
        }
        
        public SQLiteDatabase getWritableDatabase() {
        	File f = new File(databaseName);
        	if (!f.exists())
        		CreateDatabase(f);
        	
        	return SQLiteDatabase.openOrCreateDatabase(f, null);
        }
    	
        public SQLiteDatabase getReadableDatabase() {
        	File f = new File(databaseName);
           	// A read-only open needs an existing file, so a missing one is first created and
           	// filled by the schema script.
           	if (!f.exists()) {
           		CreateDatabase(f);
           	} 
           	
           	return SQLiteDatabase.openDatabase(f.getAbsolutePath(), 
            		null, 
            		SQLiteDatabase.OPEN_READONLY);
        }    	
        
        private void CreateDatabase(File f) {
        	// A separate handle is used for the script and always closed, even when the script
        	// throws.
        	SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        	try {
        		onCreate(db);
        	} finally {
        		db.close();
        	}
        	
        }

    	/**
    	 * Runs the raw dbcreate script; any failure becomes a RuntimeException, and errors while
    	 * closing the resource stream are ignored.
    	 */
    	public void onCreate(SQLiteDatabase db) {

        	//load the schema script
		    InputStream is = context.getResources().openRawResource(R.raw.dbcreate);
		    try  {
		    	executeStream(db, is);        	
		    } catch(Exception x) {
		    	throw new RuntimeException("Failed to create database.", x);
		    } finally {
		    	try {
		    		is.close();
		    	} catch(Exception x) {
		    		
		    	}
		    }    	
    	}
    	
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	//nothing yet
        }
        
        // Executes the ';'-terminated statements of the stream in one transaction.
        private void executeStream(SQLiteDatabase db, InputStream is) throws IOException {
        	// If any statement throws, setTransactionSuccessful is skipped and endTransaction
        	// rolls the whole script back.
        	db.beginTransaction();
        	try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8192);
				boolean done = false;
				StringBuilder b = new StringBuilder();
				while (!done) {
					String statement;
					boolean executeThisStatement;
		        	String line = reader.readLine();
		        	if (line == null) {
		        		done = true;
		        		// Text left at the end of input without a closing ';' is still executed.
		        		executeThisStatement = b.length() != 0;
		        	} else {
		        		// Only a ';'-terminated line gets a space before it; for example, "CREATE
		        		// TABLE t (" then "id INTEGER);" gives "CREATE TABLE t ( id INTEGER)".
		        		line = line.trim();
		        		if (line.endsWith(";")) {
		        			executeThisStatement = true;
		        			if (b.length() != 0)
		        				b.append(' ');
		        			line = line.substring(0, line.length() - 1);
		        		} else {
		        			executeThisStatement = false;
		        		}
		        		
		        		b.append(line);
		        	}
		        	
		        	if (executeThisStatement) {
		        		statement = b.toString();            		
		        		// A lone ';' gives an empty statement, which is skipped.
		        		if (statement.length() != 0)
		        			db.execSQL(statement);
		        		b.setLength(0);
		        	} 
				}
				
				db.setTransactionSuccessful();
        	} finally {
        		db.endTransaction();
        	}
        }
    }

	/*--------------------------------------------------------------------------
	 * class MediaCacheDatabase
	 *--------------------------------------------------------------------------                 
	 */
    
	SQLiteDatabase db;
		
	public MediaCacheDatabase(Context context, boolean writeable) throws IOException 
	{
		// Uses the shared cache path rather than a per-device one.
		this(context, getDatabaseName(context), writeable);	
	}

	public MediaCacheDatabase(Context context, String databaseName, boolean writeable) throws IOException 
	{
		MediaCacheDatabaseOpenHelper helper = new MediaCacheDatabaseOpenHelper(context, databaseName);
		
		// The mode is fixed for the object's lifetime; writes need an instance opened as
		// writeable.
		if (writeable)
			db = helper.getWritableDatabase();
		else
			db = helper.getReadableDatabase();		
	}
	
	public static String getDatabaseName(Context context) throws IOException
	{
		File dir = Directories.getExternalCacheDirectory(context);
		return new File(dir, DATABASE_NAME).getAbsolutePath();
	}
	
	public static String getDatabaseName(Context context, String udn) throws IOException
	{
		// Same file name, but inside the directory Directories returns for the given udn.
		File dir = Directories.getExternalCacheDirectory(context, udn);
		return new File(dir, DATABASE_NAME).getAbsolutePath();
	}
	
	public void close()
	{
		// Safe to call twice; afterwards the methods that call EnsureDB throw MediaDbException.
		if (db != null) 
		{
			db.close();
			db = null;
		}
	}
	
	public long addDevice(UpnpDevice device)
	{
		return addDevice(device.getDeviceUniqueName());
	}
	
	private static long getCurrentTimeInMilliseconds()
	{
		GregorianCalendar g = new GregorianCalendar();
		return g.getTimeInMillis();
	}
	
	public long addDevice(String udn)
	{
		EnsureDB();	
		ContentValues cv = new  ContentValues();
		cv.put("deviceID", udn);
		// The current time in milliseconds becomes the row's date, which getDeviceID compares with
		// a one-day window.
		cv.put("date",  getCurrentTimeInMilliseconds());
		
		long result = db.insert("t_device", null, cv);
		
		if (result == -1)
			throw new MediaDbException("Insert into t_device table failed.");
		
		return result;
	}

	public long getDeviceID(UpnpDevice device)
	{
		return getDeviceID(device.getDeviceUniqueName());
	}
	
	/**
	 * Synchronized so that concurrent lookups of a new udn take turns on the check and the insert.
	 * With date 0 and now 100,000,000, 0 + 86,400,000 < now, so the date is rewritten; the first
	 * matching row's id is returned.
	 */
	public synchronized long getDeviceID(String udn)
	{		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("t_device");
		Cursor result = qb.query(
				db,	    // The database to query
				new String[]{"id", "date"},  // The columns to return from the query
				"deviceID=?",     			// The columns for the where clause
				new String[] { udn }, 		// The values for the where clause
				null,     					// don't group the rows
				null,      					// don't filter by row groups
				null 						// The sort order
			);	
				
		try
		{
			if (result.getCount() == 0)
				return addDevice(udn);
			
			int ixId = result.getColumnIndex("id");	
			int ixDate = result.getColumnIndex("date");	
			result.moveToFirst();
			long id = result.getLong(ixId);
			long date = result.getLong(ixDate);
			long now = getCurrentTimeInMilliseconds();
			if (date + MILLISECONDS_PER_DAY < now)
				updateDeviceTime(id, now);
			
			return id;			
		}
		finally
		{
			result.close();
		}
	}

	
	private void updateDeviceTime(long id, long date)
	{
		ContentValues cv = new  ContentValues();
		cv.put("date",  date);
		
		
		int rows = db.update(
				"t_device", 
				cv, 
				String.format(Locale.US, "id=%d", id), 
				null);
		
		// Exactly one row must change; otherwise a MediaDbException is thrown.
		if (rows != 1)
			throw new MediaDbException("updateDeviceTime failed.");
	}

	private void EnsureDB() throws MediaDbException
	{
		if (db == null)
			throw new MediaDbException("Invalid state: database not open.");
	}
	
	public void putCacheItem(String udn, String uri, byte[] data)
	{
		long deviceID = getDeviceID(udn);
		putCacheItem(deviceID, uri, data);
	}
	
	public void putCacheItem(UpnpDevice device, String uri, byte[] data, long cacheLifeInSeconds)
	{
		long deviceID = getDeviceID(device);
		putCacheItem(deviceID, uri, data, cacheLifeInSeconds);
	}


	public void putCacheItem(long deviceID, String uri, byte[] data)
	{
		putCacheItem(deviceID, uri, data, DEFAULT_CACHE_LIFE_IN_SECONDS);
	}
	
	public void putCacheItem(long deviceID, String uri, byte[] data, long cacheLifeInSeconds)
	{
		EnsureDB();
		
		ContentValues cv = new  ContentValues();
		cv.put("idDevice", deviceID);
		cv.put("uri", uri);	
		// For example, the default 36,000 seconds gives an expiry 36,000,000 ms after now.
		long expiryDate = getCurrentTimeInMilliseconds() + cacheLifeInSeconds * 1000;
		cv.put("expiryDate", expiryDate);
		cv.put("data", data);

		// Note: might need to make this a synchronization block
		long result = db.insert("t_cache", null, cv);		
		// When the insert fails, the row for this device and uri gets the new data and a fresh
		// expiry; if no row matches either, the write is reported as failed.
		if (result == -1)
		{			
			ContentValues cvUpdate = new  ContentValues();
			cvUpdate.put("expiryDate", getCurrentTimeInMilliseconds() + (cacheLifeInSeconds * 1000));
			cvUpdate.put("data", data);
			String where = String.format(Locale.US, "idDevice=%d AND uri=?", deviceID);
			result = db.update("t_cache", cvUpdate, where, new String[] { uri });			
			if (result == 0)
				throw new MediaDbException("Failed to insert into t_cache");
		}
	}
	
	public byte[] getCacheItem(String udn, String cacheKey)
	{
		long deviceID = getDeviceID(udn);
		return getCacheItem(deviceID, cacheKey);
	}
	
	public byte[] getCacheItem(long deviceID, String uri)
	{
		EnsureDB();
		
		// The numeric id is formatted into the SQL, while uri is bound as a parameter.
		String where = String.format(Locale.US, "idDevice=%d AND uri=?", deviceID);

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("t_cache");
		Cursor result = qb.query(
				db,	    				// The database to query
				new String[]{"data"},  	// The columns to return from the query
				where,     				// The columns for the where clause
				new String[] { uri }, 	// The values for the where clause
				null,     				// don't group the rows
				null,      				// don't filter by row groups
				null 					// The sort order
			);		
		
		// No matching row gives null, and the cursor is closed before returning.
		if (result.getCount() == 0)
		{
			result.close();
			return null;
		}
		else
		{			
			try
			{
				int ix = result.getColumnIndex("data");
				result.moveToFirst();
				// Only the first row's blob is returned, even if several rows match.
				return result.getBlob(ix);
			}
			finally
			{
				result.close();
			}
		}
	}
		
}
