/*
 * Parses one track entry: the constructor pushes the element on the reader, reads children until
 * read returns null, maps each recognised node id to a field and skips the rest, then pops in a
 * finally block so the push is undone even on failure. Numeric ids and the track type are narrowed
 * to int, flags come from the lowest bit, and fields never set keep their initial values.
 * Instances come only from the static read method.
 */
package com.daltevo.mkv;

import android.content.Context;

import com.daltevo.common.LocalizedIoException;
import com.daltevo.mkv.io.EbmlReader;
import com.daltevo.mkv.io.MkvVariant;

public class Track
{
    private int             trackNumber;
    private Uid             trackUid;
    private String          codecId;
    /**
     * Raw bytes from getBinaryData, stored and handed out by getCodecPrivate without any copy made
     * in this class; null when absent.
     */
    private byte []         codecPrivate;
    /**
     * Stays null when no TrackType child appears; a numeric code not in the enum becomes
     * TrackType.Unknown via fromInt.
     */
    private TrackType       trackType;
    /**
     * enabled and isDefault start true, so only a flag whose lowest bit is 0 clears them; isForced
     * and isLacing start false.
     */
    private boolean         enabled                 = true;
    private boolean         isDefault               = true;
    private boolean         isForced;
    private boolean         isLacing;
    private String          name;
    private String          language;
    private String          languageIetf;
    /**
     * MkvReader.UNSET_VALUE remains unless a DefaultDuration child is read.
     */
    private long            defaultDuration         = MkvReader.UNSET_VALUE;

    private Track(Context p_context, EbmlReader p_reader, MkvVariant p_element)
            throws LocalizedIoException, InterruptedException
    {
        p_reader.pushElement(p_element);
        try
        {
            // A repeated child overwrites its field, so the last occurrence wins.
            while ((p_element = p_reader.read()) != null)
            {
                switch (p_element.getNodeId())
                {
                    case TrackNumber:
                        trackNumber = (int)p_element.getUnsignedInteger();
                        break;
                    case TrackUID:
                        trackUid = p_element.getUid();
                        break;
                    case CodecID:
                        codecId = p_element.getString();
                        break;
                    case CodecPrivate:
                        codecPrivate = p_element.getBinaryData();
                        break;
                    case TrackType:
                        // For example, a stored 2 maps to Audio, 0x11 to Subtitle and 5 to
                        // Unknown.
                        trackType = TrackType.fromInt((int)p_element.getUnsignedInteger());
                        break;
                    case FlagEnabled:
                        // Only bit 0 counts: a stored 1 or 3 gives true, 0 or 2 gives false; the
                        // other flags below work the same way.
                        enabled = (p_element.getUnsignedInteger() & 1) != 0;
                        break;
                    case FlagDefault:
                        isDefault = (p_element.getUnsignedInteger() & 1) != 0;
                        break;
                    case FlagForced:
                        isForced = (p_element.getUnsignedInteger() & 1) != 0;
                        break;
                    case FlagLacing:
                        isLacing = (p_element.getUnsignedInteger() & 1) != 0;
                        break;
                    case Name:
                        name = p_element.getString();
                        break;
                    case Language:
                        language = p_element.getString();
                        break;
                    case LanguageIETF:
                        languageIetf = p_element.getString();
                        break;
                    case DefaultDuration:
                        defaultDuration = p_element.getUnsignedInteger();
                        break;
                    default:
                        p_reader.skip(p_element);
                }
            }
        }
        finally
        {
            // Runs even when a child read throws, so the reader's push is always undone.
            p_reader.popElement();
        }
    }

    public static Track read(Context p_context, EbmlReader p_reader, MkvVariant p_element)
            throws LocalizedIoException, InterruptedException
    {
        return new Track(p_context, p_reader, p_element);
    }

    public String getLanguage()
    {
        return language;
    }

    public String getLanguageIetf()
    {
        return languageIetf;
    }

    public String getName()
    {
        return name;
    }

    public boolean isLacing()
    {
        return isLacing;
    }

    public boolean isForced()
    {
        return isForced;
    }

    public boolean isDefault()
    {
        return isDefault;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public TrackType getTrackType()
    {
        return trackType;
    }

    public Uid getTrackUid()
    {
        return trackUid;
    }

    public int getTrackNumber()
    {
        return trackNumber;
    }

    public byte [] getCodecPrivate()
    {
        return codecPrivate;
    }

    public String getCodecId()
    {
        return codecId;
    }

    public long getDefaultDuration()
    {
        return defaultDuration;
    }
}
