package com.daltevo.media;

/**
 * A MediaDbException reports an error in the media database.
 */
public class MediaDbException extends RuntimeException
{
  private static final long serialVersionUID = -8348141478645634554L;

  /**
   * Unchecked, so callers need not declare or catch database errors.
   */
  public MediaDbException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public MediaDbException(String message)
  {
    super(message);
  }

}
