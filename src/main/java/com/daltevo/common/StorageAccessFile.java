/*
 * Presents a document or directory reached through the Android Storage Access Framework as an
 * AndroidFile. Metadata comes from a query on the document URI in init or, for listed children,
 * straight from the parent's listing row with no further query. A directory lists its children
 * once and keeps them in fileList, and createFile, mkDir and delete update that list for changes
 * made through these objects. Changes made elsewhere are not seen. Capability checks read bits of
 * flags, and the stream and space methods open file descriptors on the URI through the content
 * resolver.
 */
package com.daltevo.common;

import static android.provider.DocumentsContract.buildChildDocumentsUriUsingTree;
import static android.provider.DocumentsContract.buildDocumentUriUsingTree;
import static android.provider.DocumentsContract.createDocument;
import static android.provider.DocumentsContract.findDocumentPath;
import static android.provider.DocumentsContract.getDocumentId;
import static android.provider.DocumentsContract.getTreeDocumentId;
import static android.provider.DocumentsContract.renameDocument;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Path;
import android.system.Os;
import android.system.StructStatVfs;

import com.daltevo.netcaster.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class StorageAccessFile extends AndroidFile {
    private final static String MIMETYPE_APPLICATION_OCTET_STREAM = "application/octet-stream";
    /**
     * Set for listed and created children, and it is the object whose fileList delete updates.
     */
    private StorageAccessFile parent;
    private final Context context;

    private static final String PATH_TREE = "tree";

    /**
     * The column order fixes the indices listFiles reads: 0 id, 1 name, 2 MIME type, 3 size, 4
     * flags.
     */
    private static String[] LIST_FILES_PROJECTION = new String[] {
            "document_id",
            "_display_name",
            "mime_type",
            "_size",
            "flags",
    };

    private Uri uri;
    private String displayName;
    private String mimeType;
    private int flags;
    private long size;

    /**
     * Null until the first listFiles call. After that it is returned as is and changed in place.
     */
    private List<AndroidFile> fileList;

    StorageAccessFile(Context context, Intent data) throws IOException {
        this(context, data, true);
    }
    /**
     * flags first holds the intent's flags, but init overwrites them with the document's own. Only
     * the read and write grant bits are passed to takePersistableUriPermission, which keeps access
     * to the URI after a restart. Passing saveUri as false skips that step.
     */
    StorageAccessFile(Context context, Intent data, boolean saveUri) throws IOException {
        this.context = context;
        uri = data.getData();
        flags = data.getFlags();

        final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (saveUri) {
            context.getContentResolver().takePersistableUriPermission(uri, takeFlags);
        }
        init();
    }

    /**
     * Gives an object with a name but no URI, and mkDirs asks the parent to create a directory of
     * that name before anything is created inside it.
     */
    private StorageAccessFile(StorageAccessFile parent, String displayName) {
        this.context = parent.context;
        this.parent = parent;
        this.displayName = displayName;
    }

    private void init() throws IOException {
        // A bare tree URI names the picked folder but not a document, so it is rebuilt as the
        // document URI of the tree's root before the query.
        if (isTreeUri(uri) && !isDocumentUri(uri)) {
            uri = buildDocumentUriUsingTree(uri, getTreeDocumentId(uri));
        }
        // Reads only the first row, and a null cursor or an empty result becomes
        // FileNotFoundException. Missing MIME type, flags or size columns default to
        // application/octet-stream, 0 and -1.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor == null)
                throw new FileNotFoundException();
            if (!cursor.moveToNext())
                throw new FileNotFoundException();
            displayName = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
            final int mimeTypeIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE);
            if (mimeTypeIndex != -1)
                mimeType = cursor.getString(mimeTypeIndex);
            else
                mimeType = MIMETYPE_APPLICATION_OCTET_STREAM;
            final int flagsIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_FLAGS);
            if (flagsIndex != -1)
                flags = cursor.getInt(flagsIndex);
            else
                flags = 0;
            final int sizeIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE);
            if (sizeIndex != -1)
                size = cursor.getLong(sizeIndex);
            else
                size = -1;
        }
    }

    private boolean isDocumentUri(Uri documentUri) {
        return DocumentsContract.isDocumentUri(context, documentUri);
    }

    private boolean isTreeUri(Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return DocumentsContract.isTreeUri(uri);
        }
        // Before Android N, a tree URI is recognized by its path: at least two segments with tree
        // as the first.
        final List<String> paths = uri.getPathSegments();
        return (paths.size() >= 2 && PATH_TREE.equals(paths.get(0)));
    }

    public StorageAccessFile(Context context, Uri uri) throws IOException {
        this.context = context;
        this.uri = uri;
        init();
    }

    public StorageAccessFile(StorageAccessFile parent, Uri uri, String displayName, String mimeType, long size, int flags) {
        this.parent = parent;
        this.context = parent.context;
        this.uri = uri;
        this.displayName = displayName;
        this.mimeType = mimeType;
        this.size = size;
        this.flags = flags;
    }

    private static StorageAccessFile findChild(List<AndroidFile> children, String displayName)
    {
        if (children == null)
            return null;

        for (int i = 0; i < children.size(); i++) {
            final AndroidFile rezFile = children.get(i);
            String child = rezFile.getDisplayName();
            if (child.equalsIgnoreCase(displayName))
                return (StorageAccessFile) rezFile;
        }
        return null;
    }

    public boolean isDirectory() {
        return Document.MIME_TYPE_DIR.equals(mimeType);
    }
    /**
     * Each child's URI is built inside this tree from the document ID in its row, so children fall
     * under the tree's granted access. A null cursor yields an empty list, which is cached like
     * any other.
     */
    public List<AndroidFile> listFiles()
    {
        if (fileList != null)
            return fileList;

        ContentResolver contentResolver = context.getContentResolver();
        Uri childrenUri = buildChildDocumentsUriUsingTree(uri, getDocumentId(uri));
        try (Cursor cursor = contentResolver.query(childrenUri, LIST_FILES_PROJECTION, null, null, null)) {
            List<AndroidFile> rez = new ArrayList<>();
            while (cursor != null && cursor.moveToNext()) {
                String documentId = cursor.getString(0);
                String documentName = cursor.getString(1);
                String documentMimeType = cursor.getString(2);
                long size = cursor.getLong(3);
                int flags = cursor.getInt(4);
                Uri documentUri = buildDocumentUriUsingTree(uri, documentId);
                rez.add(new StorageAccessFile(this, documentUri, documentName, documentMimeType, size, flags));
            }
            fileList = rez;
            return rez;
        }
    }

    public boolean childExists(String childName) {
        return getExistingChild(childName) != null;
    }

    // Matches the exact name, or the name with the extension the provider may have appended.
    public AndroidFile getExistingChild(String childName) {
        List<AndroidFile> children = listFiles();
        for (int i = 0; i < children.size(); i++) {
            AndroidFile child = children.get(i);
            String displayName = child.getDisplayName();
            if (displayName.startsWith(childName)) {
                if (displayName.equals(childName))
                    return child;
                // For childName song, the names song and song.mp3 match. song.x.mp3 does not,
                // since only the last extension is removed, and neither does songs.mp3. The first
                // match in listing order wins.
                int index = displayName.lastIndexOf('.');
                if (index != -1) {
                    String rootName = displayName.substring(0, index);
                    if (rootName.equals(childName)) {
                        return child;
                    }
                }
            }
        }
        return null;
    }

    public Path findPath() throws FileNotFoundException {
        ContentResolver contentResolver = context.getContentResolver();
        return findDocumentPath(contentResolver, uri);
    }

    public String getDisplayPathName() {
        // Returns the provider's document ID for this URI, not a resolved filesystem path.
        return getDocumentId(uri);
    }

    public void rename(String newName) throws FileNotFoundException {
        if (uri == null)
            throw new FileNotFoundException();
        ContentResolver contentResolver = context.getContentResolver();
        // The provider may return a different URI after a rename, so the stored one is replaced.
        uri = renameDocument(contentResolver, uri, newName);
        displayName = newName;
    }

    /**
     * mkDirs runs first so that a directory not yet created exists before the lookup. An existing
     * file with this name, or with this name plus an extension, is returned instead of a new one.
     * An existing directory with that name is an error.
     */
    public AndroidFile createFile(String fileName, String mimeType) throws IOException {
        mkDirs();
        AndroidFile childFile = getExistingChild(fileName);
        if (childFile != null) {
            if (childFile.isDirectory()) {
                throw new IOException(String.format(context.getString(R.string.cant_create_file_error), this.uri.toString(), fileName));
            }
            return childFile;
        }
        ContentResolver contentResolver = context.getContentResolver();
        Uri newUri = DocumentsContract.createDocument(contentResolver, uri, mimeType, fileName);
        if (newUri == null)
            throw new IOException(String.format(context.getString(R.string.cant_create_file_error), this.uri.toString(), fileName));
        // The new file gets size 0 and this directory's flags rather than queried values.
        // getExistingChild has just called listFiles, so fileList is set here.
        StorageAccessFile newFile = new StorageAccessFile(this, newUri, fileName, mimeType, 0, this.flags);
        fileList.add(newFile);
        return newFile;
    }

    public AndroidFile mkDir(String name) throws IOException {
        mkDirs();
        AndroidFile child = getExistingChild(name);
        if (child != null) {
            if (!child.isDirectory()) {
                throw new IOException(String.format(context.getString(R.string.cant_create_directory_error), this.uri.toString(), name));
            }
            return child;
        }
        if (uri == null) {
            throw new FileNotFoundException();
        }
        ContentResolver contentResolver = context.getContentResolver();
        Uri newUri = createDocument(contentResolver,
                uri,
                Document.MIME_TYPE_DIR,
                name);
        // Unlike createFile, a null URI from the provider yields null here rather than an
        // exception.
        if (newUri == null)
            return null;
        StorageAccessFile newDirectory = new StorageAccessFile(this, newUri, name, Document.MIME_TYPE_DIR, 0, this.flags);
        fileList.add(newDirectory);
        return newDirectory;
    }

    private void mkDirs() throws IOException {
        if (uri == null) {
            if (parent != null) {
                parent.mkDir(displayName);
            }
        }
    }

    /**
     * Each stream owns its descriptor and closes it when the stream is closed. The modes are r for
     * reading, w for writing and wa for appending.
     */
    public InputStream openInputStream() throws IOException {
        ContentResolver contentResolver = context.getContentResolver();
        ParcelFileDescriptor fileDescriptor = contentResolver.openFileDescriptor(uri, "r");
        return new ParcelFileDescriptor.AutoCloseInputStream(fileDescriptor);
     }

    public OutputStream openOutputStream() throws IOException {
        ContentResolver contentResolver = context.getContentResolver();
        ParcelFileDescriptor fileDescriptor = contentResolver.openFileDescriptor(uri, "w");
        return new ParcelFileDescriptor.AutoCloseOutputStream(fileDescriptor);
    }

    public OutputStream appendOutputStream() throws FileNotFoundException {
        ContentResolver contentResolver = context.getContentResolver();
        ParcelFileDescriptor fileDescriptor = contentResolver.openFileDescriptor(uri, "wa");
        return new ParcelFileDescriptor.AutoCloseOutputStream(fileDescriptor);
    }

    @Override
    public long getDriveSpace(Context context) {
        // Measures free space on the tree's root document as f_bavail, the free blocks open to
        // unprivileged use, times f_bsize. So 1000 blocks of 4096 bytes give 4,096,000. Any
        // failure to open or stat returns -1, and once opened the descriptor is closed in every
        // case.
        Uri rootUri = buildDocumentUriUsingTree(uri, getTreeDocumentId(uri));
        try {
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(rootUri, "r");
            if (pfd == null)
                return -1;
            try {
                StructStatVfs stats = Os.fstatvfs(pfd.getFileDescriptor());
                return stats.f_bavail * stats.f_bsize;
            } catch (Exception e) {
                return -1;
            } finally {
                try {
                    pfd.close();
                } catch (IOException e) {
                }
            }
        } catch (FileNotFoundException e) {
        }
        return -1;
    }

    public boolean delete() {
        try {
            // The parent's cached entry is removed whenever deleteDocument returns without
            // throwing, whatever it reported. An exception leaves the cache alone and returns
            // false.
            boolean rez = DocumentsContract.deleteDocument(context.getContentResolver(), uri);
            if (parent != null)
                parent.removeChild(this);
            return rez;
        } catch (Exception e) {
        }
        return false;
    }

    private void removeChild(StorageAccessFile storageAccessFile) {
        if (fileList != null)
            fileList.remove(storageAccessFile);
    }

    public Uri getUri() {
        return uri;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long length() {
        return size;
    }

    /**
     * Each capability check tests one bit of flags, which comes from the document query or the
     * listing. Files made by createFile or mkDir carry their parent's flags instead.
     */
    public boolean canWrite() {
        return (flags & Document.FLAG_SUPPORTS_WRITE) != 0;
    }

    public boolean canCreateFiles()
    {
        return (flags & Document.FLAG_DIR_SUPPORTS_CREATE) != 0;
    }

    public boolean hasThumbnails()
    {
        return (flags & DocumentsContract.Document.FLAG_SUPPORTS_THUMBNAIL) != 0;
    }

    public boolean canCopy()
    {
        return (flags & Document.FLAG_SUPPORTS_COPY) != 0;
    }

    public boolean canDelete()
    {
        return (flags & Document.FLAG_SUPPORTS_DELETE) != 0;
    }

    public boolean canMove()
    {
        return (flags & Document.FLAG_SUPPORTS_MOVE) != 0;
    }

    public boolean canRemove()
    {
        return (flags & Document.FLAG_SUPPORTS_REMOVE) != 0;
    }

    public boolean canRename()
    {
        return (flags & Document.FLAG_SUPPORTS_RENAME) != 0;
    }

    public boolean supportsVirtualDocument()
    {
        return (flags & Document.FLAG_VIRTUAL_DOCUMENT) != 0;
    }

    public boolean isWebLinkable() {
        return (flags & Document.FLAG_WEB_LINKABLE) != 0;
    }

}
