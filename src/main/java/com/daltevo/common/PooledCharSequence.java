package com.daltevo.common;

import android.text.GetChars;

import com.daltevo.upnp.FastXmlReader;

/**
 * This class provides hash/fixed length instances of char sequences that may be pooled to save memory.
 */
public class PooledCharSequence implements GetChars {
  private int mOffset; // Offset to this segment in the buffer.
  private int mLength; // Length of this segment.
  private int mHash; // Hash code for the sequence.
  private char[] mBuffer; // Text of this sequence.

  // Element description
  private FastXmlReader.ElementDescription mParent;

  /** Creates a new fixed-value char sequence.
   * @param buffer    The character buffer of the sequence.
   * @param offset    The offset of this sequence in the buffer.
   * @param length    The length of this sequence.
   */
  public PooledCharSequence(char[] buffer, int offset, int length) {
    mOffset = offset;
    mLength = length;
    mBuffer = buffer;
  }

  /**
   * Update this buffer to reference at the new buffer.  This may be needed if the buffer backing
   * the char sequences is reallocated.
   * @param newBuffer   The new buffer to use.
   */
  void updateBuffer(char[] newBuffer) {
    // Offset and length are kept, so the new buffer must hold the same text at the same positions.
    mBuffer = newBuffer;
  }

  /**
   * Copies the characters into a buffer of its own, so later changes to the source don't show
   * through.
   */
  private PooledCharSequence(CharSequence chars) {
    mLength = chars.length();
    mBuffer = new char[mLength];
    for (int i = 0; i < mLength; i++) {
      mBuffer[i] = chars.charAt(i);
    }
    mOffset = 0;
  }

  public static PooledCharSequence getFixedCopy(CharSequence chars) {
    return new PooledCharSequence(chars);
  }

  /**
   * Get a hash code for this char sequence.
   */
  @Override
  public int hashCode() {
    // A hash of 0 means "not yet computed", and set() resets it to 0 so the next call recomputes.
    if (mHash == 0) {
      makeHash();
    }

    return mHash;
  }

  /**
   * Gives the same value as String.hashCode. It walks from the last char with multipliers 1, 31,
   * 31², and so on. For "ab" that is 98*1 + 97*31 = 3105.
   */
  private void makeHash() {
    int hash = 0;
    int offset = mOffset + mLength - 1;
    int m = 1;
    for (int i = 0; i < mLength; i++, offset--, m *= 31) {
      hash += mBuffer[offset] * m;
    }

    mHash = hash;
  }

  /**
   * Returns true if the passed-in char sequence is equal to this PooledCharSequence instance,
   * i.e. char for char.
   * @param obj   The other char sequence for testing.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof PooledCharSequence) {
      PooledCharSequence o = (PooledCharSequence) obj;
      // Comparing the cached hashes first rejects most unequal sequences before any char loop.
      if (hashCode() != o.hashCode()) {
        return false;
      }

      if (mLength != o.mLength) {
        return false;
      }

      int offset = mOffset;
      int oOffset = o.mOffset;
      char[] oBuffer = o.mBuffer;
      for (int i = 0; i < mLength; i++) {
        if (mBuffer[offset] != oBuffer[oOffset]) {
          return false;
        }
        offset++;
        oOffset++;
      }

      return true;
    }
    else if (obj instanceof CharSequence) {
      // Against any other CharSequence the comparison is char for char only, and no hash is
      // compared.
      CharSequence seq = (CharSequence) obj;
      if (mLength != seq.length()) {
        return false;
      }
      int offset = mOffset;
      for (int i = 0; i < mLength; i++) {
        if (mBuffer[offset] != seq.charAt(i)) {
          return false;
        }
        offset++;
      }

      return true;
    }
    else {
      return false;
    }
  }

  @Override
  public char charAt(int index) {
    return mBuffer[mOffset + index];
  }

  @Override
  public int length() {
    return mLength;
  }

  @Override
  public CharSequence subSequence(int start, int end) {
    // Uses the same buffer, but a different offset.
    return new PooledCharSequence(mBuffer, mOffset + start, end - start);
  }

  @Override
  public String toString() {
    return new String(mBuffer, mOffset, mLength);
  }

  @Override
  public void getChars(int start, int end, char[] dest, int destOffset) {
    // Copies chars [start, end) of this sequence into dest at destOffset. Bounds are checked only
    // by the arrays themselves.
    int len = end - start;
    int srcOffset = mOffset + start;
    char[] buffer = mBuffer;
    for (int i = 0; i < len; i++, srcOffset++, destOffset++) {
      dest[destOffset] = buffer[srcOffset];
    }
  }

  /**
   * Repoints this instance at another slice so one object can be reused. The cached hash is
   * cleared because the text changed.
   */
  public void set(char[] buffer, int offset, int length) {
    mBuffer = buffer;
    mOffset = offset;
    mLength = length;
    mHash = 0;
  }

  /**
   * Index one past the last char of this slice in the buffer.
   */
  int getEndIndex() {
    return mOffset + mLength;
  }
}
