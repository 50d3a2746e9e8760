/*
 * Runs one fixed sequence of AndroidFile calls against a real picked folder and stops at the first
 * mismatch. Each step uses the results of the steps before it: what createFile and the two write
 * streams produce is read back through getExistingChild, length and listFiles, and is then renamed
 * and deleted. The finally block removes the test folder even when a check throws. The last check,
 * that the folder is gone, runs only when every earlier step passed.
 */
package com.daltevo.common;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * On-device check of AndroidFile on a folder picked with a document tree picker (started from
 * TestActivity). It works in a new sub-folder: creates, writes, appends, reads back, lists, renames
 * and deletes, and throws with a message at the first step that does not behave.
 */
public class AndroidFileTest
{
	public static void execute(Context context, Intent intent) throws Exception
	{
		// saveUri is false, so the access grant to the picked tree is not kept after the test.
		AndroidFile root = AndroidFile.fromIntent(context, intent, false);
		check(root.isDirectory(), "The picked location is not a folder.");

		// The timestamp suffix keeps each run's folder name apart from folders left over by
		// earlier runs.
		String dirName = "AndroidFileTest" + System.currentTimeMillis();
		AndroidFile dir = root.mkDir(dirName);
		check(dir.isDirectory(), "mkDir did not make a folder.");
		check(root.childExists(dirName), "childExists does not see the new folder.");
		try
		{
			byte[] first = "first line\n".getBytes("UTF-8");
			byte[] second = "second line\n".getBytes("UTF-8");

			AndroidFile file = dir.createFile("test.txt", "text/plain");
			try (OutputStream out = file.openOutputStream())
			{
				out.write(first);
			}
			// Appending must keep the first write: if appendOutputStream truncated the file, it
			// would read back as only the second line and the comparison below would fail.
			try (OutputStream out = file.appendOutputStream())
			{
				out.write(second);
			}

			// With these two lines, expected is 11 + 12 = 23 bytes: the first line followed by the
			// second.
			byte[] expected = new byte[first.length + second.length];
			System.arraycopy(first, 0, expected, 0, first.length);
			System.arraycopy(second, 0, expected, first.length, second.length);

			// A fresh handle is looked up by name, so the read-back goes through lookup rather
			// than through the object that was written to.
			AndroidFile written = dir.getExistingChild("test.txt");
			check(written != null, "getExistingChild does not find the new file.");
			check(Arrays.equals(readAll(written), expected), "The file does not read back as written.");
			check(written.length() == expected.length, "length() is " + written.length() + ", expected " + expected.length + ".");

			List<AndroidFile> children = dir.listFiles();
			check(children.size() == 1 && "test.txt".equals(children.get(0).getDisplayName()), "listFiles does not list exactly the new file.");

			// The renamed file is looked up again by its new name below instead of reusing
			// written.
			written.rename("renamed.txt");
			check(dir.childExists("renamed.txt") && !dir.childExists("test.txt"), "rename did not rename the file.");

			AndroidFile renamed = dir.getExistingChild("renamed.txt");
			check(renamed.delete(), "delete failed on the file.");
			check(!dir.childExists("renamed.txt"), "The deleted file still exists.");
		}
		finally
		{
			// The result of delete is ignored here so that a failed cleanup does not hide an
			// exception from the try block.
			dir.delete();
		}
		check(!root.childExists(dirName), "The test folder was not deleted.");
	}

	/**
	 * Reads the stream in 4096-byte chunks until read returns -1 and returns every byte read.
	 */
	private static byte[] readAll(AndroidFile file) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = file.openInputStream())
		{
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1)
				bytes.write(buffer, 0, read);
		}
		return bytes.toByteArray();
	}

	private static void check(boolean condition, String message) throws Exception
	{
		if (!condition)
			throw new Exception(message);
	}
}
