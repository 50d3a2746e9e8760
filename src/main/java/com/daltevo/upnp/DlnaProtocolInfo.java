/*
 * Parses a UPnP protocolInfo string of the form protocol:network:mimeType:additionalInfo, or just
 * the additional-info part, into protocol, MIME type and the DLNA.ORG_PN, CI, OP and FLAGS values.
 * Malformed values are skipped silently, leaving earlier results in place.
 */
package com.daltevo.upnp;

public class DlnaProtocolInfo {
  String protocol;
  String mimeType;
  String profileName;
  /**
   * -1 means no DLNA properties were parsed; parseDlnaProperties resets it to 0 before reading
   * DLNA.ORG_CI.
   */
  int ci = -1;
  public final static int DLNA_ORG_OPERATION_NONE = 0;
  public final static int DLNA_ORG_OPERATION_RANGE = 1;
  public final static int DLNA_ORG_OPERATION_TIMESEEK = 2;
  int flags;
  /**
   * Bit set of DLNA_ORG_OPERATION_* values; -1 after parsing when no DLNA.ORG_OP key was present.
   */
  int op = DLNA_ORG_OPERATION_NONE;

  /**
   * Masks for the 32-bit value parsed from DLNA.ORG_FLAGS, highest bit first.
   */
  public final static int FLAGS_senderPaced = 0x80000000;
  public final static int FLAGS_lsopTimeBasedSeekSupported = 0x40000000;
  public final static int FLAGS_lsopByteBasedSeekSupported = 0x20000000;
  public final static int FLAGS_playcontainerSupported = 0x10000000;
  public final static int FLAGS_s0IncreasingSupported = 0x08000000;
  public final static int FLAGS_sNIncreasingSupported = 0x04000000;
  public final static int FLAGS_rtspPauseSupported = 0x02000000;
  public final static int FLAGS_streamingTransferModeSupported = 0x01000000;
  public final static int FLAGS_interactiveTransferModeSupported = 0x00800000;
  public final static int FLAGS_backgroundTransferModeSupported = 0x00400000;
  public final static int FLAGS_connectionStallingSupported = 0x00200000;
  public final static int FLAGS_dlnaVersion15Supported = 0x00100000;

  public DlnaProtocolInfo() {
  }

  public DlnaProtocolInfo(String info) {
    if (info != null) {
      // e.g. http-get:*:audio/mpeg:DLNA.ORG_PN=MP3 gives protocol http-get, MIME type audio/mpeg
      // and properties DLNA.ORG_PN=MP3; with fewer than three parts both fields stay null.
      String[] parts = info.split(":");
      if (parts != null) {
        if (parts.length >= 3) {
          protocol = parts[0];
          mimeType = parts[2];
        }
        if (parts.length >= 4) {
          String properties = parts[3];
          parseDlnaProperties(properties);
        }
      }
    }
  }

  public DlnaProtocolInfo(String mimeType, String properties) {
    this.mimeType = mimeType;
    op = -1;
    parseDlnaProperties(properties);
  }

  public void parseDlnaProperties(String properties) {
    ci = 0;
    op = -1;
    if (properties == null) {
      return;
    }
    String[] props = properties.split(";");
    for (String prop : props) {
      int index = prop.indexOf('=');
      if (index == -1) {
        continue;
      }
      String key = prop.substring(0, index);
      String value = prop.substring(index + 1);
      if (key.equals("DLNA.ORG_PN")) {
        profileName = value;
      } else if (key.equals("DLNA.ORG_CI")) {
        try {
          ci = Integer.parseInt(value);
        } catch (Exception ex) {
        }
      } else if (key.equals("DLNA.ORG_OP")) {
        // The first character flags time seek and the second byte range, so 01 gives 1 and 11
        // gives 3; a one-character value throws at charAt(1) after applying the first bit.
        try {
          op = DLNA_ORG_OPERATION_NONE;
          if (value.charAt(0) == '1') {
            op |= DLNA_ORG_OPERATION_TIMESEEK;
          }
          if (value.charAt(1) == '1') {
            op |= DLNA_ORG_OPERATION_RANGE;
          }
        } catch (Throwable ex) {
        }
      } else if (key.equals("DLNA.ORG_FLAGS")) {
        // Reads eight hex digits, most significant first: 01700000 gives 0x01700000, the
        // streaming, background, connection stalling and DLNA 1.5 bits. A shorter value stops at
        // the exception, keeping the bits read so far.
        try {
          flags = 0;
          for (int i = 0; i < 8; i++) {
            int digit = fromHex(value.charAt(i));
            flags |= (digit << (7 - i) * 4);
          }
        } catch (Throwable ex) {
        }
      }
    }
  }

  public String getProtocol() {
    return protocol;
  }

  public String getMimeType() {
    return mimeType;
  }

  public String getProfileName() {
    return profileName;
  }

  public boolean getIsTranscoded() {
    return ci == 1;
  }

  public long getFlags() {
    return flags;
  }

  public int getOP() {
    return op;
  }

  /**
   * Non-hex characters count as 0 rather than failing.
   */
  private static int fromHex(char hex) {
    if (hex >= '0' && hex <= '9') {
      return hex - '0';
    } else if (hex >= 'a' && hex <= 'f') {
      return hex - 'a' + 10;
    } else if (hex >= 'A' && hex <= 'F') {
      return hex - 'A' + 10;
    } else {
      return 0;
    }
  }
}
