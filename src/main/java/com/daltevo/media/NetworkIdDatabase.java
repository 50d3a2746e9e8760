/*
 * A SQLite store that maps device ids to network UUIDs and keeps a list of static SMB servers,
 * each with a path, a server UUID and a local UUID. The database is opened writable once, in the
 * constructor, from a raw script resource at version 2, and is held for the object's lifetime.
 * Every UUID is stored as its canonical string and parsed back with UUID.fromString. The
 * static-server methods and updateNetworkIds wrap their work in a transaction marked successful
 * only after the statement runs, so an exception before that point rolls the work back.
 */
package com.daltevo.media;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.daltevo.common.ScriptDatabaseOpenHelper;
import com.daltevo.netcaster.R;
import com.daltevo.smb.SmbPath;
import com.daltevo.twoplayerservice.StaticSmbServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class NetworkIdDatabase {

    private static final int DATABASE_VERSION = 2;

    private final SQLiteDatabase db;

    public NetworkIdDatabase(Context context) throws IOException {
        db = new ScriptDatabaseOpenHelper(
                context, "NetworkIds.db", R.raw.db_network_ids, DATABASE_VERSION
        ).getWritableDatabase();
    }

    /**
     * Returns the network UUID of the first matching row, or null if the device has none. With
     * several rows for one device, the query has no order, so which one is returned is
     * unspecified. Stored text that is not a UUID makes fromString throw. The cursor is closed by
     * try-with-resources.
     */
    public UUID getNetworkId(String deviceId) {
        try (Cursor cursor = db.query(
                NetworkIds.TABLE_NAME,
                new String[] { NetworkIds.NETWORK_ID },
                "DeviceId = ?",
                new String [] { deviceId },
                null, null, null
        )) {
            if (cursor.moveToNext())
                return UUID.fromString(cursor.getString(0));
            return null;
        }
    }

    /**
     * Inserts a new row without first checking for an existing mapping for the device.
     */
    public void setNetworkId(String deviceId, UUID networkId) {
        ContentValues values = new ContentValues(2);
        values.put(NetworkIds.DEVICE_ID, deviceId);
        values.put(NetworkIds.NETWORK_ID, networkId.toString());
        db.insert(NetworkIds.TABLE_NAME, null, values);
    }

    /**
     * Moves every device mapped to the old network id onto the new one in a single UPDATE; zero
     * matching rows is not an error.
     */
    public void updateNetworkIds(UUID oldNetworkId, UUID newNetworkId) {
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues(1);
            values.put(NetworkIds.NETWORK_ID, newNetworkId.toString());
            db.update(NetworkIds.TABLE_NAME, values, "NetworkId = ?", new String[] { oldNetworkId.toString() });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Reads every server row into a new list, which is empty for an empty table, in no defined
     * order. A malformed path or UUID throws before setTransactionSuccessful, so the transaction
     * ends unsuccessful.
     */
    public List<StaticSmbServer> getStaticSmbServers() {
        db.beginTransaction();
        try {
            try (Cursor cursor = db.query(
                    StaticSmbServers.TABLE_NAME,
                    new String[] { StaticSmbServers.SmbPath, StaticSmbServers.ServerUuid, StaticSmbServers.LocalUuid },
                    null, null, null, null, null)
            ) {
                ArrayList<StaticSmbServer> servers = new ArrayList<>();
                while (cursor.moveToNext()) {
                    SmbPath path = SmbPath.parse(cursor.getString(0));
                    UUID serverUuid = UUID.fromString(cursor.getString(1));
                    UUID localUuid = UUID.fromString(cursor.getString(2));
                    servers.add(new StaticSmbServer(path, serverUuid, localUuid));
                }
                db.setTransactionSuccessful();
                return servers;
            }
        } finally {
            db.endTransaction();
        }
    }

    public void addStaticSmbServer(StaticSmbServer server) {
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            // The path is stored as its toString form, and getStaticSmbServers reads it back with
            // SmbPath.parse, so the two must round-trip.
            values.put(StaticSmbServers.SmbPath, server.getPath().toString());
            values.put(StaticSmbServers.ServerUuid, server.getServerUuid().toString());
            values.put(StaticSmbServers.LocalUuid, server.getLocalUuid().toString());
            db.insert(StaticSmbServers.TABLE_NAME, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void removeStaticSmbServer(UUID localUuid) {
        db.beginTransaction();
        try {
            // Deletes every row with this local UUID, whether there are none or several.
            db.delete(StaticSmbServers.TABLE_NAME, StaticSmbServers.LocalUuid + " = ?", new String[] { localUuid.toString() });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * These column names must match the literal "DeviceId" and "NetworkId" used in the selection
     * strings above.
     */
    private static class NetworkIds {
        final static String TABLE_NAME = "t_network_ids";
        final static String DEVICE_ID = "DeviceId";
        final static String NETWORK_ID = "NetworkId";
    }

    private static class StaticSmbServers {
        final static String TABLE_NAME = "t_static_smb_servers";
        final static String SmbPath = "SmbPath";
        final static String ServerUuid = "ServerUuid";
        final static String LocalUuid = "LocalUuid";
    }
}
