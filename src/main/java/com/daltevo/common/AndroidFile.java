package com.daltevo.common;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * A file or directory the app can read and write: either a plain file system file
 * (FileAndroidFile) or a Storage Access Framework document (StorageAccessFile).
 */
public abstract class AndroidFile
{
	/**
	 * A file: URI gives a file system file; any other URI is opened as a document.
	 */
	public static AndroidFile fromUri(Context context, Uri uri) throws IOException
	{
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
			return new FileAndroidFile(new File(uri.getPath()));
		return new StorageAccessFile(context, uri);
	}

	/**
	 * The document picked with a document picker intent; with saveUri the access grant is kept.
	 */
	public static AndroidFile fromIntent(Context context, Intent data, boolean saveUri) throws IOException
	{
		return new StorageAccessFile(context, data, saveUri);
	}

	public static AndroidFile fromFile(Context context, File file)
	{
		return new FileAndroidFile(file);
	}

	public abstract boolean isDirectory();

	/**
	 * DownloadTask hands only regular files to the media scanner.
	 */
	public boolean isFile()
	{
		return !isDirectory();
	}

	public abstract List<AndroidFile> listFiles();

	public abstract boolean childExists(String childName);

	public abstract AndroidFile getExistingChild(String childName);

	public abstract AndroidFile createFile(String fileName, String mimeType) throws IOException;

	public abstract AndroidFile mkDir(String name) throws IOException;

	public abstract InputStream openInputStream() throws IOException;

	public abstract OutputStream openOutputStream() throws IOException;

	public abstract OutputStream appendOutputStream() throws FileNotFoundException;

	public abstract boolean delete();

	public abstract void rename(String newName) throws IOException;

	public abstract Uri getUri();

	public abstract String getDisplayName();

	public abstract String getDisplayPathName();

	public abstract String getMimeType();

	public abstract long length();

	public abstract long getDriveSpace(Context context);

	public abstract DocumentsContract.Path findPath() throws FileNotFoundException;

	public abstract boolean canWrite();

	public abstract boolean canCopy();

	public abstract boolean canDelete();

	public abstract boolean canRename();

	public abstract boolean canMove();

	public abstract boolean canRemove();

	public abstract boolean canCreateFiles();

	public abstract boolean hasThumbnails();

	public abstract boolean supportsVirtualDocument();

	public abstract boolean isWebLinkable();
}
