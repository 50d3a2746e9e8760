/*
 * Holds an SmbPath as a Glide model and derives its cache key from the path's string form, so
 * equal paths share cache entries.
 */
package com.daltevo.glide;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.ObjectKey;
import com.daltevo.smb.SmbPath;

public class SmbImage
{
	private SmbPath smbPath;

	public SmbImage(SmbPath smbPath)
	{
		this.smbPath = smbPath;
	}

	public Key getKey()
	{
		return new ObjectKey(smbPath.toString());
	}

	public SmbPath getSmbPath()
	{
		return smbPath;
	}
}
