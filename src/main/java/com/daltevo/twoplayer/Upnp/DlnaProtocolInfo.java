/*
 * Parses a UPnP protocolInfo string of colon-separated fields into its protocol, MIME type and
 * DLNA properties. The constructor splits the string, keeps the first and third fields, and passes
 * the fourth to parseDlnaProperties. That method reads semicolon-separated name=value pairs for
 * the profile name, conversion indicator, operations and flags. A malformed single property is
 * swallowed, so its field keeps its default and the getters return whatever was read.
 */
package com.daltevo.twoplayer.Upnp;

public class DlnaProtocolInfo
{
    public static final int FLAGS_senderPaced = 0x80000000;
    public static final int FLAGS_lsopTimeBasedSeekSupported = 0x40000000;
    public static final int FLAGS_lsopByteBasedSeekSupported = 0x20000000;
    public static final int FLAGS_playcontainerSupported = 0x10000000;
    public static final int FLAGS_s0IncreasingSupported = 0x08000000;
    public static final int FLAGS_sNIncreasingSupported = 0x04000000;
    public static final int FLAGS_rtspPauseSupported = 0x02000000;
    public static final int FLAGS_streamingTransferModeSupported = 0x01000000;
    public static final int FLAGS_interactiveTransferModeSupported = 0x00800000;
    public static final int FLAGS_backgroundTransferModeSupported = 0x00400000;
    public static final int FLAGS_connectionStallingSupported = 0x00200000;
    public static final int FLAGS_dlnaVersion15Supported = 0x00100000;

    public static final int DLNA_ORG_OPERATION_NONE = 0;
    public static final int DLNA_ORG_OPERATION_RANGE = 1;
    public static final int DLNA_ORG_OPERATION_TIMESEEK = 2;

    String mimeType;
    String profileName;
    String protocol;
    int flags;
    /**
     * Conversion indicator; -1 means absent or unparseable, and only 1 counts as transcoded.
     */
    int ci = -1;
    int op = 0;

    public DlnaProtocolInfo(String protocolInfo)
    {
        // For "http-get:*:video/mp4:DLNA.ORG_OP=01" the parts are protocol "http-get", "*", MIME
        // type "video/mp4" and the DLNA field; any field past the fourth is ignored.
        String[] parts = protocolInfo.split(":");
        if (parts != null)
        {
            if (parts.length >= 3)
            {
                protocol = parts[0];
                mimeType = parts[2];
            }

            if (parts.length >= 4)
                parseDlnaProperties(parts[3]);
        }
    }

    private void parseDlnaProperties(String string)
    {
        String[] properties = string.split(";");

        for (String property : properties)
        {
            // Entries without '=' are skipped, and unknown names fall through every branch unused.
            int nPos = property.indexOf('=');
            if (nPos == -1)
                continue;

            String name = property.substring(0, nPos);
            String value = property.substring(nPos+1);

            if (name.equals("DLNA.ORG_PN"))
                profileName = value;
            else
            if (name.equals("DLNA.ORG_CI"))
            {
                try
                {
                    ci = Integer.parseInt(value);
                }
                catch(Exception ex)
                {
                    // ignore bad ci value.
                }
            }
            else
            if (name.equals("DLNA.ORG_OP"))
            {
                try
                {
                    // The first character is the time-seek flag and the second the range flag, so
                    // "01" yields RANGE (1) and "10" yields TIMESEEK (2). With a one-character
                    // value, the first bit is set before the second charAt throws, so "1" still
                    // leaves TIMESEEK.
                    op = 0;
                    if (value.charAt(0) == '1')
                        op |= DLNA_ORG_OPERATION_TIMESEEK;
                    if (value.charAt(1) == '1')
                        op |= DLNA_ORG_OPERATION_RANGE;
                }
                catch(Throwable t)
                {
                    // ignore bad op value.
                }
            }
            else
            if (name.equals("DLNA.ORG_FLAGS"))
            {
                try
                {
                    // Reads the first eight hex digits, most significant first, as a 32-bit value:
                    // "01700000..." gives 0x01700000, which is streaming transfer, background
                    // transfer, connection stalling and DLNA 1.5. Bits are ORed in, so a value
                    // shorter than eight digits keeps the digits read before the exception.
                    for (int i=0; i<8; i++)
                    {
                        // get the flags
                        int v = fromHex(value.charAt(i));
                        // fill in a 32 bit number
                        flags |= v << ((7-i) * 4);
                    }
                }
                catch (Throwable t)
                {
                    // ignore bad flags value.
                }
            }
        }
    }

    /**
     * Non-hex characters count as zero instead of failing.
     */
    private static int fromHex(char c)
    {
        if (c >= '0' && c <= '9')
            return c - '0';
        if (c >= 'a' && c <= 'f')
            return c - 'a' + 10;
        if (c >= 'A' && c <= 'F')
            return c - 'A' + 10;
        return 0;
    }

    public String getProtocol()
    {
        return protocol;
    }

    public String getMimeType()
    {
        return mimeType;
    }

    public String getProfileName()
    {
        return profileName;
    }

    public boolean getIsTranscoded()
    {
        return ci == 1;
    }

    public long getFlags()
    {
        return flags;
    }

    public int getOP()
    {
        return op;
    }
}
