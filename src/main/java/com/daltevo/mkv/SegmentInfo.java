/*
 * Parses a segment information element into descriptive fields: after pushing the element onto the
 * reader it reads children until read returns null, stores each recognised value by its node id
 * and skips the rest, then pops in a finally block so the push is undone even when a read throws.
 * Only the static read method creates instances, and getters return the stored values, with the
 * field defaults for any element that never appeared.
 */
package com.daltevo.mkv;

import android.content.Context;

import com.daltevo.common.LocalizedIoException;
import com.daltevo.mkv.io.EbmlReader;
import com.daltevo.mkv.io.MkvVariant;

public class SegmentInfo
{
    /**
     * The Uid fields come from getUid on the matching child and stay null when that child is
     * absent.
     */
    private Uid             segmentUid;
    private String          segmentFileName;
    private Uid             prevUid;
    private String          previousFilename;
    private Uid             nextUid;
    private String          nextFilename;
    /**
     * Used as-is when no TimestampScale child appears; a child value replaces it.
     */
    private long            timeStampScale = 1000000;
    /**
     * Read through getFloat and kept as a double; stays 0 when absent.
     */
    private double          duration;
    /**
     * Holds whatever getDate returns for DateUTC; stays 0 if the element is absent.
     */
    private long            date;
    private String          title;
    private String          muxingApp;
    private String          writingApp;

    private SegmentInfo(Context p_context, EbmlReader p_reader, MkvVariant p_element)
            throws LocalizedIoException, InterruptedException
    {
        p_reader.pushElement(p_element);
        try
        {
            // A repeated child overwrites its field, so its last occurrence wins.
            while ((p_element = p_reader.read()) != null)
            {
                switch (p_element.getNodeId())
                {
                    case NextUid:
                        nextUid = p_element.getUid();
                        break;
                    case NextFileName:
                        nextFilename = p_element.getString();
                        break;
                    case PrevUID:
                        prevUid = p_element.getUid();
                        break;
                    case PrevFileName:
                        previousFilename = p_element.getString();
                        break;
                    case SegmentFamily:
                        // Skipped explicitly, the same treatment the default branch gives
                        // unrecognised children.
                        p_reader.skip(p_element);
                        break;
                    case TimestampScale:
                        timeStampScale = p_element.getUnsignedInteger();
                        break;
                    case Duration:
                        duration = p_element.getFloat();
                        break;
                    case DateUTC:
                        date = p_element.getDate();
                        break;
                    case Title:
                        title = p_element.getString();
                        break;
                    case MuxingApp:
                        muxingApp = p_element.getString();
                        break;
                    case WritingApp:
                        writingApp = p_element.getString();
                        break;
                    case SegmentUID:
                        segmentUid = p_element.getUid();
                        break;
                    case SegmentFileName:
                        segmentFileName = p_element.getString();
                        break;
                    default:
                        p_reader.skip(p_element);
                }
            }
        }
        finally
        {
            // Popped in finally so the reader is restored for the caller whether parsing ends
            // normally or by exception.
            p_reader.popElement();
        }
    }

    /**
     * Package-private: only code in com.daltevo.mkv builds a SegmentInfo.
     */
    static SegmentInfo read(Context p_context, EbmlReader p_reader, MkvVariant p_element)
            throws LocalizedIoException, InterruptedException
    {
        return new SegmentInfo(p_context, p_reader, p_element);
    }

    public String getWritingApp()
    {
        return writingApp;
    }

    public String getMuxingApp()
    {
        return muxingApp;
    }

    public String getTitle()
    {
        return title;
    }

    public long getDate()
    {
        return date;
    }

    public double getDuration()
    {
        return duration;
    }

    public long getTimeStampScale()
    {
        return timeStampScale;
    }

    public String getNextFilename()
    {
        return nextFilename;
    }

    public Uid getNextUid()
    {
        return nextUid;
    }

    public Uid getSegmentUid()
    {
        return segmentUid;
    }

    public String getSegmentFileName()
    {
        return segmentFileName;
    }

    public Uid getPrevUid()
    {
        return prevUid;
    }

    public String getPreviousFilename()
    {
        return previousFilename;
    }
}
