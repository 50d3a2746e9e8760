/*
 * Reads an Android raw resource fully into memory and exposes its bytes as a byte-array entity.
 */
package com.daltevo.httpserver;

import android.content.Context;

import com.daltevo.common.Utility;
import com.daltevo.upnp.ByteArrayEntity;

import java.io.IOException;
import java.io.InputStream;

public class RawResourceEntity extends ByteArrayEntity {

	public RawResourceEntity(Context context, int resourceId) throws IOException {
		super(makeArray(context,resourceId));
	}
	
	private static byte[] makeArray(Context context, int resourceId) throws IOException {
		byte[] a = new byte[4096];
		int offset = 0;
		InputStream inputStream = context.getResources().openRawResource(resourceId);
		try {
			while (true) {
				int count = inputStream.read(a, offset, a.length - offset);
				if (count == -1) break;
				offset += count;
				// The buffer doubles whenever it fills, and the result is trimmed to the bytes
				// actually read; a 5000-byte resource grows the buffer from 4096 to 8192, then
				// 5000 bytes are copied out.
				if (offset == a.length) {
					byte[] newArray = new byte[a.length * 2];
					System.arraycopy(a, 0, newArray, 0, offset);
					a=newArray;
				}
			}
			byte[] newArray = new byte[offset];
			System.arraycopy(a, 0, newArray, 0, offset);
			return newArray;
		} finally {
			// The stream is closed even when a read fails.
			Utility.safeClose(inputStream);
		}
	}

}
