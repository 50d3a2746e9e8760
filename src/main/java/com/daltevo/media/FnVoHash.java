/*
 * Computes a 64-bit FNV-1a hash over a string's chars, letting the multiplication overflow and
 * wrap.
 */
package com.daltevo.media;

public class FnVoHash
{
  private static final long FNV_OffsetBasis = 1469598103934665603L;
  private static final long FNV_Prime = 0x100000001b3L;

  public static long hash(String s)
  {
    return hash(FNV_OffsetBasis, s);
  }

  /**
   * Passing an earlier result as hash continues hashing over further text.
   */
  public static long hash(long hash, String s)
  {
    int i;
    int len = s.length();
    for (i = 0; i < len; i += 1)
    {
      hash = (hash ^ s.charAt(i)) * FNV_Prime;
    }
    return hash;
  }

}
