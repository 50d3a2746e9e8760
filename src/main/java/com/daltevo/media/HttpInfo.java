/*
 * Immutable result of HttpHelper's header parsing: the MIME type, the size in bytes or -1 when
 * unknown, the last-modified time in epoch milliseconds or 0, and whether byte ranges are
 * accepted.
 */
package com.daltevo.media;

/**
 * An HTTP resource information object.
 */

public class HttpInfo
{
  private final String mimeType;
  private final long size;
  private final long lastModified;
  private final boolean canSeek;

  HttpInfo(String mimeType, long size, long lastModified, boolean canSeek)
  {
    this.mimeType = mimeType;
    this.size = size;
    this.lastModified = lastModified;
    this.canSeek = canSeek;
  }

  public String getMimeType()
  {
    return mimeType;
  }

  public long getSize()
  {
    return size;
  }

  public long getLastModified()
  {
    return lastModified;
  }

  public boolean canSeek()
  {
    return canSeek;
  }

}
