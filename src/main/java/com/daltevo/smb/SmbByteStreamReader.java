/*
 * Marker type for SMB stream readers; it declares no members beyond ByteStreamReader.
 */
package com.daltevo.smb;

import com.daltevo.readers.ByteStreamReader;

public interface SmbByteStreamReader extends ByteStreamReader {
}
