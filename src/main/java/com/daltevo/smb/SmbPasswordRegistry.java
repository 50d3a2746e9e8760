/*
 * Keeps an in-memory list of credential entries keyed by a lowercased device-UUID-plus-path id,
 * loads them from an app-private file when an instance is constructed, and writes the entries
 * flagged for saving back to that file on a background task shortly after each change. Lookups
 * either require an exact id or pick the longest stored id that is a path-prefix of the requested
 * one. Unsaved entries expire thirty minutes after their last use and are pruned during lookups at
 * most once per five minutes. The list itself is the lock for every read, change, prune and write.
 */
package com.daltevo.smb;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class SmbPasswordRegistry
{
    private static final String TAG = "SmbPwd";
    private static final String PASSWORD_FILE_NAME = "passwords";
    private static final int VERSION = 1;

    /**
     * Thirty minutes, 1,800,000 ms, of uptime after the last touch before an unsaved entry may be
     * pruned.
     */
    private static final long PASSWORD_TIMEOUT_MS = 30 * 60 * 1000;
    /**
     * Five minutes, 300,000 ms; the shortest gap between two pruning passes.
     */
    private static final long SCAVENGE_TIMEOUT = 5 * 60 * 1000;

    /**
     * Held weakly so the registry can be collected once no caller keeps it; getInstance then
     * builds a fresh one, which rereads the file.
     */
    private static WeakReference<SmbPasswordRegistry> instance;
    private static final Object SLOCK = new Object();

    /**
     * Written first in the file and compared on read; on a mismatch the whole file is ignored and
     * the list starts empty.
     */
    private long MAGIC = -7628121489869250398L;

    private final Context context;
    private final List<PasswordEntry> passwords = new ArrayList<>();
    private long nextScavengeTime;
    /**
     * Created without a looper argument, so it uses the looper of the thread that constructs the
     * registry, and the delayed write callback runs there.
     */
    private Handler handler = new Handler();
    /**
     * True while a write is scheduled but not yet started, so several changes within the delay
     * share one write.
     */
    private boolean dirty;


    public static SmbPasswordRegistry getInstance(Context context)
    {
        // Locking here keeps two threads from each building their own registry when none is alive.
        synchronized(SLOCK)
        {
            SmbPasswordRegistry result = instance != null ? instance.get() : null;
            if(result == null)
            {
                result = new SmbPasswordRegistry(context);
                instance = new WeakReference<>(result);
            }

            return result;
        }
    }

    private SmbPasswordRegistry(Context context)
    {
        // Only the application context is kept, so the registry does not hold an activity alive.
        this.context = context.getApplicationContext();
        readPasswords(context);
    }

    private void readPasswords(Context context)
    {
        // The file holds a long header, an int version, an int count, then that many entries in
        // PasswordEntry.write order.
        try(DataInputStream dis = new DataInputStream(new BufferedInputStream(context.openFileInput(PASSWORD_FILE_NAME))))
        {
            long magic = dis.readLong();
            int version = dis.readInt();

            if(magic == MAGIC && version == VERSION)
            {
                int count = dis.readInt();
                for(int i = 0; i < count; i++)
                {
                    PasswordEntry entry = new PasswordEntry(dis);
                    if(entry.nodeId != null)
                    {
                        // Entries are added one by one, so if an IOException cuts the read short,
                        // the entries already read stay in the list.
                        passwords.add(entry);
                    }
                }
            }
        }
        catch(FileNotFoundException e)
        {
            // No passwords have been saved yet.
        }
        catch(IOException e)
        {
            Log.e(TAG, "Failed to read password registry.");
        }
    }

    public int getNumberOfPasswords()
    {
        int count = 0;
        synchronized(passwords)
        {
            for(PasswordEntry entry : passwords)
            {
                // Session-only entries are not counted, matching what would be written to the
                // file.
                if(entry.isSavePassword())
                {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * An entry with the same id replaces the old one in place, otherwise it is appended; a write
     * is scheduled either way, so replacing a saved entry with an unsaved one removes it from the
     * file on the next write.
     */
    public void addPassword(PasswordEntry entry)
    {
        synchronized(passwords)
        {
            boolean replaced = false;
            for(int i = 0; i < passwords.size(); i++)
            {
                if(passwords.get(i).getNodeId().equals(entry.getNodeId()))
                {
                    passwords.set(i, entry);
                    replaced = true;
                    break;
                }
            }

            if(!replaced)
            {
                passwords.add(entry);
            }

            requestWrite();
        }
    }

    private void requestWrite()
    {
        if(!dirty)
        {
            dirty = true;
            // The 250 ms delay lets a burst of changes be written once.
            handler.postDelayed(() -> doWriteFg(), 250);
        }
    }

    private void doWriteFg()
    {
        // Moves the file I/O off the handler's thread onto an AsyncTask background thread.
        new AsyncTask<Void, Void, Void>()
        {
            @Override protected Void doInBackground(Void... params)
            {
                doWriteBg();
                return null;
            }
        }
        .execute();
    }

    private void doWriteBg()
    {
        synchronized(passwords)
        {
            // Cleared under the lock before the snapshot, so any change made after this point
            // schedules a new write rather than being lost.
            dirty = false;

            List<PasswordEntry> saved = new ArrayList<>(passwords.size());
            for(PasswordEntry entry : passwords)
            {
                if(entry.isSavePassword())
                {
                    saved.add(entry);
                }
            }

            // MODE_PRIVATE replaces the previous file contents, so only the entries flagged for
            // saving survive.
            try(DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(PASSWORD_FILE_NAME, Context.MODE_PRIVATE))))
            {
                dos.writeLong(MAGIC);
                dos.writeInt(VERSION);
                dos.writeInt(saved.size());
                for(int i = 0; i < saved.size(); i++)
                {
                    PasswordEntry entry = saved.get(i);
                    entry.write(dos);
                }

                dos.flush();
            }
            catch (IOException e)
            {
                Log.e(TAG, "Password file write failed.", e);
            }
        }
    }

    public PasswordEntry getPassword(UUID deviceUUID, SmbPath path, boolean userEntered)
    {
        return getPassword(getDocumentId(deviceUUID, path), userEntered);
    }

    private static String getDocumentId(UUID deviceUUID, SmbPath path)
    {
        // Lowercasing makes ids case-insensitive in the path part; for example a path \\Srv\Docs
        // becomes "<uuid>:\\srv\docs".
        return deviceUUID.toString() + ":" + path.toString().toLowerCase(Locale.US);
    }

    /**
     * With best set, returns the longest stored id that matches docId as a path prefix; otherwise
     * the first entry whose id equals docId. The returned entry is touched so its expiry moves
     * forward.
     */
    private PasswordEntry getPassword(String docId, boolean best)
    {
        synchronized(passwords)
        {
            long now = SystemClock.uptimeMillis();
            // nextScavengeTime starts at 0, so the first lookup always prunes.
            if(now > nextScavengeTime)
            {
                nextScavengeTime = now + SCAVENGE_TIMEOUT;
                scavengePasswords(now);
            }

            PasswordEntry bestMatch = null;

            for(int i = 0; i < passwords.size(); i++)
            {
                PasswordEntry entry = passwords.get(i);
                if(best)
                {
                    if(entry.matches(docId))
                    {
                        // A longer id is a deeper path, so more specific credentials win; for
                        // entries "u:\\srv" and "u:\\srv\share", a lookup of "u:\\srv\share\dir"
                        // matches both and picks the share one.
                        if(bestMatch == null || bestMatch.getNodeId().length() < entry.getNodeId().length())
                        {
                            bestMatch = entry;
                        }
                    }
                }
                else if(entry.getNodeId().equals(docId))
                {
                    entry.touch();
                    return entry;
                }
            }

            if(bestMatch != null)
            {
                bestMatch.touch();
            }

            return bestMatch;
        }
    }


    /**
     * Called only from getPassword, which already holds the list lock; i-- rechecks the element
     * that shifted into slot i after a removal.
     */
    private void scavengePasswords(long now)
    {
        for(int i = 0; i < passwords.size(); i++)
        {
            PasswordEntry entry = passwords.get(i);
            if(!entry.isSavePassword() && entry.expiryTime < now)
            {
                passwords.remove(i);
                i--;
            }
        }
    }

    public void clearPasswords()
    {
        synchronized(passwords)
        {
            // A write is scheduled only when something was removed; that write leaves a file with
            // a count of zero.
            if(passwords.size() != 0)
            {
                passwords.clear();
                requestWrite();
            }
        }
    }

    /**
     *  Stores remembered server credentials.
     */
    public static class PasswordEntry
    {
        private String userId;
        private String password;
        private String domain;
        private String nodeId;
        private boolean savePassword;
        /**
         * Uptime deadline in ms, meaningful only for unsaved entries; package-private so the
         * registry can prune by it.
         */
        long expiryTime;

        public PasswordEntry(UUID deviceUUID, SmbPath path, String userId, String password, String domain, boolean savePassword)
        {
            this.nodeId = SmbPasswordRegistry.getDocumentId(deviceUUID, path);
            this.userId = userId;
            this.password = password;
            this.domain = domain;
            this.savePassword = savePassword;

            touch();
        }

        /**
         * Reads the fields in the same order write emits them; a null nodeId read here makes
         * readPasswords drop the entry.
         */
        public PasswordEntry(DataInputStream dis) throws IOException
        {
            this.nodeId = readString(dis);
            this.userId = readString(dis);
            this.password = readString(dis);
            this.domain = readString(dis);
            this.savePassword = dis.readBoolean();
        }

        public void write(DataOutputStream dos) throws IOException
        {
            writeString(dos, nodeId);
            writeString(dos, userId);
            writeString(dos, password);
            writeString(dos, domain);
            dos.writeBoolean(savePassword);
        }

        /**
         * A presence flag precedes each string so null fields round-trip; writeUTF throws if the
         * encoded string exceeds 65535 bytes.
         */
        private void writeString(DataOutputStream dos, String s) throws IOException
        {
            if(s != null)
            {
                dos.writeBoolean(true);
                dos.writeUTF(s);
            }
            else
            {
                dos.writeBoolean(false);
            }
        }

        private static String readString(DataInputStream dis) throws IOException
        {
            return dis.readBoolean() ? dis.readUTF() : null;
        }


        public String getNodeId()
        {
            return nodeId;
        }

        public String getUserId()
        {
            return userId;
        }

        public String getPassword()
        {
            return password;
        }

        public String getDomain()
        {
            return domain;
        }

        public boolean isSavePassword()
        {
            return savePassword;
        }

        /**
         * Matches when nodeId is a prefix of path that ends at the end of path or at a backslash;
         * with nodeId "u:\\srv\share", "u:\\srv\share\a" matches but "u:\\srv\share2" does not.
         */
        public boolean matches(String path)
        {
            if(nodeId == null)
            {
                return path == null;
            }

            if (path.startsWith(nodeId))
            {
                return path.length() == nodeId.length() || path.charAt(nodeId.length()) == '\\';
            }
            else
            {
                return false;
            }
        }

        boolean isStale(long now)
        {
            return !savePassword && expiryTime < now;
        }

        /**
         * Saved entries never receive a deadline, so they are never pruned.
         */
        void touch()
        {
            if(!savePassword)
            {
                expiryTime = SystemClock.uptimeMillis() + PASSWORD_TIMEOUT_MS;
            }
        }
    }

}
