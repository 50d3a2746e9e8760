/*
 * Wraps a java.io.File so the AndroidFile abstraction can browse, create, read, write, rename and
 * delete plain filesystem entries. A child is found by joining a name onto the wrapped path, and
 * each child or listed entry comes back as a new wrapper around that path. The wrapped File is the
 * only state, and rename replaces it on success, so later calls act on the new path. The
 * capability queries return fixed answers: copy, write, delete, rename, move, remove and file
 * creation report true, while thumbnails, virtual documents and web links report false.
 */
package com.daltevo.common;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

class FileAndroidFile extends com.daltevo.common.AndroidFile
{
    /**
     * The path every method acts on. It is not final because a successful rename points it at the
     * new location.
     */
    private java.io.File file;

    public FileAndroidFile(java.io.File file)
    {
        this.file = file;
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public List<com.daltevo.common.AndroidFile> listFiles()
    {
        java.io.File [] files = file.listFiles();
        // File.listFiles returns null when the path is not a directory or cannot be read, so in
        // that case callers get an empty list rather than null.
        if (files == null) {
            return new ArrayList<com.daltevo.common.AndroidFile>();
        }
        ArrayList<com.daltevo.common.AndroidFile> androidFiles = new ArrayList<com.daltevo.common.AndroidFile>(files.length);
        int count = files.length;
        for (int i = 0; i < count; i++) {
            androidFiles.add(new FileAndroidFile(files[i]));
        }
        return androidFiles;
    }

    @Override
    public boolean childExists(String childToLookFor) {
        // Resolves the name against this directory without creating anything. Both files and
        // directories count as existing.
        File result = new File(file, childToLookFor);
        return result.exists();
    }

    @Override
    public com.daltevo.common.AndroidFile getExistingChild(String childToLookFor) {
        File result = new File(file, childToLookFor);
        if (result.exists()) {
            return new FileAndroidFile(result);
        }
        else {
            // Absent children give null, so callers must check the result before using it.
            return null;
        }
    }

    private java.io.File getChildFile(String fileName)
    {
        return new java.io.File(file, fileName);
    }

    @Override
    public com.daltevo.common.AndroidFile createFile(String fileName, String mimetype)
            throws IOException{

        java.io.File child = getChildFile(fileName);
        // If a file of that name already exists, createNewFile leaves it as it is, and the
        // returned wrapper still points at it.
        child.createNewFile();
        return new FileAndroidFile(child);
    }

    @Override
    public com.daltevo.common.AndroidFile mkDir(String dir)
            throws FileNotFoundException {

        java.io.File result = getChildFile(dir);
        // mkdir creates only this single level and does not create missing parents. The wrapper is
        // returned either way, so isDirectory on it shows whether the directory is really there.
        result.mkdir();
        return new FileAndroidFile(result);
    }

    @Override
    public InputStream openInputStream() throws IOException
    {
        return new FileInputStream(file);
    }

    @Override
    public OutputStream openOutputStream() throws IOException
    {
        // Without the append flag, an existing file is cut to zero length. appendOutputStream is
        // the variant that keeps the existing content.
        return new FileOutputStream(file);
    }

    @Override
    public boolean delete() {
        return file.delete();
    }

    @Override
    public boolean canCopy() {
        return true;
    }

    @Override
    public boolean canWrite()
    {
        return true;
    }

    @Override
    public Uri getUri()
    {
        // Builds a file-scheme Uri from the wrapped path.
        return Uri.fromFile(file);
    }

    @Override
    public String getDisplayName()
    {
        return file.getName();
    }

    @Override
    public String getMimeType()
    {
        String extension = Utility.getFileExtension(file);
        // Returns null when MimeTypeMap knows no type for the extension.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    @Override
    public long length()
    {
        return file.length();
    }

    @Override
    public boolean canDelete() {
        return true;
    }

    @Override
    public boolean canRename() {
        return true;
    }

    @Override
    public boolean canMove() {
        return true;
    }

    @Override
    public boolean canRemove() {
        return true;
    }


    @Override
    public String getDisplayPathName() {
        // Gives the path as it was built, which is relative if the wrapped File was relative.
        return file.toString();
    }

    @Override
    public void rename(String newName) throws IOException
    {
        // The new name is placed in the same parent directory. On failure the wrapper keeps its
        // old path and the IOException names the target path.
        File newPath = new File(file.getParentFile(), newName);
        if (file.renameTo(newPath)) {
            file = newPath;
        }
        else {
            throw new IOException("Rename failed: " + newPath.toString());
        }
    }

    @Override
    public OutputStream appendOutputStream() throws FileNotFoundException {
        // The true flag opens the file for appending, so writes go after the existing bytes.
        return new FileOutputStream(file, true);
    }

    @Override
    public long getDriveSpace(Context context) {
        try {
            // Reports the space available to this app on the partition holding the parent
            // directory. Returns -1 if the security manager denies the query.
            File filesDir = new File(file.getParent());
            return filesDir.getUsableSpace();
        }
        catch (SecurityException ex) {
            return -1;
        }
    }

    @Override
    public boolean canCreateFiles() {
        return true;
    }

    @Override
    public boolean hasThumbnails() {
        return false;
    }

    @Override
    public boolean supportsVirtualDocument() {
        return false;
    }

    @Override
    public boolean isWebLinkable() {
        return false;
    }

    @Override
    public DocumentsContract.Path findPath() throws FileNotFoundException {
        // Returns null, so callers must cope with having no DocumentsContract path for a plain
        // file.
        return null;
    }
}
