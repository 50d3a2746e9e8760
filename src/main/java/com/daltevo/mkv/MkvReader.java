/*
 * Parses a Matroska (EBML) file's segment headers, track list and cue index, then demultiplexes
 * the blocks of chosen tracks into one DataQueue per track, mainly to pull out embedded text
 * subtitles. prepareFile reads the top-level children of the Segment until it has the seek head
 * and tracks or reaches the first Cluster, then uses seek-head offsets to load any missing Tracks
 * and the Cues. readSubtitles selects every subtitle track and then either reads every cluster in
 * file order or jumps only to the clusters and blocks that subtitle cue points name. Its finally
 * block puts an end-of-data marker in each selected queue. writeSubtitleTrack then drains one
 * queue through a codec-specific decoder into a Writer. All methods share one EbmlReader, so its
 * file position and element stack are common state: nested reads push their element and pop it in
 * a finally block, and every seek resets the stack to the segment.
 */
package com.daltevo.mkv;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import com.daltevo.common.IntegerArrayList;
import com.daltevo.common.LocalizedIoException;
import com.daltevo.common.Utility;
import com.daltevo.media.SubtitleTrack;
import com.daltevo.media.SubtitleTrackProvider;
import com.daltevo.mkv.codecs.CodecToMimeType;
import com.daltevo.mkv.codecs.SsaCodec;
import com.daltevo.mkv.codecs.SubtitleDecoder;
import com.daltevo.mkv.codecs.Utf8Codec;
import com.daltevo.mkv.codecs.VttCodec;
import com.daltevo.mkv.io.BlockMore;
import com.daltevo.mkv.io.DataBlock;
import com.daltevo.mkv.io.DataQueue;
import com.daltevo.mkv.io.EbmlHeader;
import com.daltevo.mkv.io.EbmlReader;
import com.daltevo.mkv.io.MkvNodeId;
import com.daltevo.mkv.io.MkvVariant;
import com.daltevo.netcaster.R;
import com.daltevo.readers.ByteStreamReader;
import com.daltevo.readers.InvalidFileFormatException;
import com.daltevo.twoplayerservice.SubtitleTrackType;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * All parsing methods share this reader's position and element stack, so each one pops exactly
 * what it pushed before returning or throwing.
 */
@SuppressWarnings("ConstantConditions")
public class MkvReader implements Closeable
{
    /**
     * Sentinel for "no value". It is compared with a cue's reference time to decide whether the
     * cluster Timestamp must be read, and it is passed as the next start time when no further
     * block is queued.
     */
    public static long UNSET_VALUE = Long.MIN_VALUE;
    private static final long MS_TO_NS = 1000000L;
    private static final boolean TRACE_DATA = false;
    private static final String DATA_TAG = "MKV_DATA";
    /**
     * Matroska codec IDs for the four text subtitle formats. hasCodec accepts exactly these, and
     * getSubtrackDecoder maps each one to a decoder.
     */
    private static final String SUBRIP_CODEC = "S_TEXT/UTF8";
    private static final String VTT_CODEC = "S_TEXT/WEBVTT";
    private static final String ASS_CODEC = "S_TEXT/ASS";
    private static final String SSA_CODEC = "S_TEXT/SSA";
    private static final String SUBRIP_TIMECODE_FORMAT = "%02d:%02d:%02d,%03d";

    private long currentTime;
    private EbmlReader reader;
    private EbmlHeader ebmlHeader;
    /**
     * One entry per Info element met while scanning the segment header.
     */
    private List<SegmentInfo> segmentInfos = new ArrayList<>();
    /**
     * Seek-head entries. Their positions are offsets from documentStart, not file positions.
     */
    private List<SeekPosition> metaSeekInformation;
    /**
     * Stays null until a Tracks element is parsed; readTracks() treats null as "still has to seek
     * for it".
     */
    private List<Track> tracks;
    /**
     * Set to an empty list when the seek head has no Cues entry, so later code can iterate without
     * a null check.
     */
    private List<CuePoint> cues;
    /**
     * File position just after the Segment element header, which is where the segment's data
     * starts; seek-head and cue cluster positions are added to it.
     */
    private long documentStart;
    /**
     * Kept so that a seek can reset the reader's element stack to just the segment.
     */
    private MkvVariant segmentMasterElement;
    /**
     * Absolute file position of the first Cluster header, used by seekToTime when no cue applies.
     */
    private long firstClusterPosition;
    /**
     * Set whenever the reader has moved past the first cluster or to the Cues section, so
     * demuxData must seek back before reading clusters.
     */
    private boolean seekRequired;
    /**
     * Parallel to tracks: entry i is the queue for tracks.get(i), or null when that track is not
     * selected. The array is null until selectTracks runs.
     */
    private DataQueue[] dataQueues;
    private ProgressListener progressListener;
    /**
     * Makes readCues do its work at most once per reader.
     */
    private boolean cuesRead;
    /**
     * When false, readSubtitles always reads every cluster in order instead of following cues;
     * only TestIntstrumentation changes it.
     */
    private boolean subtitleSeekingEnabled = true;
    /**
     * Set to true before subtitle cues are gathered. getSubtitleTrackPositions clears it when a
     * cue point lists both subtitle and non-subtitle track positions.
     */
    private boolean subtitleCuesArePure;
    private final Context context;
    /**
     * Uptime in milliseconds at the start of readSubtitles; it is passed to every progress
     * callback.
     */
    private long startTime;
    /**
     * Becomes true only after prepareFile has read the header, tracks and cues without throwing.
     */
    private boolean prepared;

    /**
     * Receives each direct child while parseElement has the parent pushed on the reader's stack.
     */
    private interface ParseCallback
    {
        void onChild(MkvVariant variant) throws LocalizedIoException, InterruptedException;
    }

    public MkvReader(Context context)
    {
        this.context = context;
    }

    /**
     * Opens the URI as a byte stream and parses the file's headers. It throws
     * InvalidFileFormatException when the first element after the EBML header is not a Segment, or
     * when no seek head is found.
     */
    public void prepareFile(Uri fileName) throws LocalizedIoException, InterruptedException
    {
        prepareFile(ByteStreamReader.open(context, fileName, null));
    }

    private void prepareFile(ByteStreamReader reader) throws LocalizedIoException, InterruptedException
    {
        prepareFile(new EbmlReader(context, reader));
    }

    private void prepareFile(EbmlReader reader) throws LocalizedIoException, InterruptedException
    {
        this.reader = reader;
        // readHeader consumes the EBML header, so the next read returns the top-level Segment
        // element.
        this.ebmlHeader = reader.readHeader();
        MkvVariant segment = reader.read();
        if (segment.getId() != MkvNodeId.Segment)
            throwInvalidFormatException();

        // Taken after the Segment header is read, so it points at the segment's first child, the
        // origin for all seek-head offsets.
        this.documentStart = reader.tell();
        this.segmentMasterElement = segment;

        // With the segment pushed, read() returns the segment's children and returns null at its
        // end.
        reader.pushElement(segment);

        boolean done = false;
        try
        {
            // Scans top-level children in file order. It stops at the first Cluster, which holds
            // media data, or once the seek head and tracks are both known.
            while (!done)
            {
                long elementStart = reader.tell();
                if (!done)
                    firstClusterPosition = elementStart;
                MkvVariant element = reader.read();
                switch (element.getId())
                {
                    case SeekHead:
                        this.metaSeekInformation = readMetaSeekInformation(element);
                        break;
                    case Info:
                        this.segmentInfos.add(SegmentInfo.read(this.context, reader, element));
                        break;
                    case Tracks:
                        this.tracks = readTracks(element);
                        break;
                    // Skipping the cluster leaves the reader past media data, so a later demux has
                    // to seek back.
                    case Cluster:
                        done = true;
                        firstClusterPosition = elementStart;
                        reader.skip(element);
                        this.seekRequired = true;
                        break;
                    default:
                        reader.skip(element);
                        break;
                }
                if (this.metaSeekInformation != null && this.segmentInfos != null && this.tracks != null )
                    break;
            }

            // The seek head is required because readTracks and readCues locate their sections only
            // through it.
            if (this.metaSeekInformation == null)
                throwInvalidFormatException();

            // This does nothing when Tracks was met during the scan; otherwise it jumps there
            // through the seek head.
            readTracks();
            readCues();

            prepared = true;
        } finally
        {
            // Pops the segment pushed above, also when parsing throws.
            reader.popElement();
        }
    }

    /**
     * Collects a SeekPosition for each Seek child of the SeekHead; other children are skipped.
     */
    private List<SeekPosition> readMetaSeekInformation(MkvVariant element) throws LocalizedIoException, InterruptedException
    {
        reader.pushElement(element);
        List<SeekPosition> sections = new ArrayList<>();
        try
        {
            while (true)
            {
                MkvVariant child = reader.read();
                if (child == null)
                    break;
                switch (child.getId())
                {
                    case Seek:
                        sections.add(readSeek(child));
                        break;
                    default:
                        reader.skip(child);
                        break;
                }
            }
        } finally
        {
            reader.popElement();
        }
        return sections;
    }

    /**
     * A Seek entry needs both a SeekID and a SeekPosition, or InvalidFileFormatException is
     * thrown. For example, SeekID Cues with SeekPosition 4096 later sends the reader to
     * documentStart + 4096.
     */
    private SeekPosition readSeek(MkvVariant element) throws LocalizedIoException, InterruptedException
    {
        MkvNodeId metaid = null;
        long position = -1;
        this.reader.pushElement(element);
        try
        {
            while (true)
            {
                MkvVariant child = this.reader.read();
                if (child == null)
                    break;
                switch (child.getId())
                {
                    case SeekID:
                        metaid = child.getTargetNodeId();
                        break;
                    case SeekPosition:
                        position = child.getUnsignedInteger();
                        break;
                }
            }

            if (metaid == null || position == -1)
                throw new InvalidFileFormatException(this.context);

            return new SeekPosition(metaid, position);
        } finally
        {
            reader.popElement();
        }
    }

    /**
     * Requires the seek head from prepareFile, otherwise it throws IllegalStateException. When
     * tracks is still null it seeks to the Tracks section, and the element found there must be
     * Tracks.
     */
    public void readTracks() throws LocalizedIoException, InterruptedException
    {
        if (this.metaSeekInformation == null)
            throw new IllegalStateException("No seek information..");

        if (this.tracks == null)
        {
            this.tracks = new ArrayList<>();

            seekToSection(MkvNodeId.Tracks);

            MkvVariant section = this.reader.read();
            if (section.getNodeId() != MkvNodeId.Tracks)
                throwInvalidFormatException();
            this.tracks = readTracks(section);
        }
    }

    /**
     * Builds one Track for each TrackEntry child in file order; other children are skipped.
     */
    private List<Track> readTracks(MkvVariant section) throws LocalizedIoException, InterruptedException
    {
        List<Track> ret = new ArrayList<>();
        reader.pushElement(section);
        try
        {
            while (true)
            {
                MkvVariant child = reader.read();
                if (child == null)
                    break;
                switch (child.getNodeId())
                {
                    case TrackEntry:
                        ret.add(Track.read(this.context, this.reader, child));
                        break;
                    default:
                        reader.skip(child);
                        break;
                }
            }
        } finally
        {
            reader.popElement();
        }
        return ret;
    }

    /**
     * The first seek-head entry with this ID wins. When there is none, InvalidFileFormatException
     * is thrown before any seek happens.
     */
    private void seekToSection(MkvNodeId id) throws InvalidFileFormatException
    {
        SeekPosition seek = null;
        for (SeekPosition o : this.metaSeekInformation)
        {
            if (o.getNodeId() == id)
            {
                seek = o;
                break;
            }
        }
        if (seek == null)
            throwInvalidFormatException();
        seekToFilePosition(seek.getSeekPosition());
    }

    // Positions are relative to the start of the segment's data.
    private void seekToFilePosition(long position)
    {
        // The stack is reset first so that reads after the jump are bounded by the segment, not by
        // whatever element was open before.
        reader.setElementStack(this.segmentMasterElement);
        reader.seek(this.documentStart + position);
    }

    private void throwInvalidFormatException() throws InvalidFileFormatException
    {
        throw new InvalidFileFormatException(this.context);
    }

    public EbmlHeader getEbmlHeader()
    {
        return this.ebmlHeader;
    }

    public List<SegmentInfo> getSegmentInfos()
    {
        return this.segmentInfos;
    }


    @Override
    public void close()
    {
        Utility.safeClose(this.reader);
    }

    /**
     * Builds one SubtitleTrack per subtitle track, keyed by its Matroska track number. The whole
     * result is null as soon as any subtitle track uses a codec outside the four supported IDs.
     */
    public SubtitleTrack[] getSubtitleTracks()
    {
        int[] indexes = getSubtitleTrackIds();

        SubtitleTrack[] ret = new SubtitleTrack[indexes.length];
        for (int i = 0; i < indexes.length; i++ )
        {
            Track track=getTrackInfo(indexes[i]);
            // 2 = forced, 1 = default
            int flags = track.isForced() ? 2 : 0;
            // A track that is both forced and default gets flags 2 | 1 = 3.
            flags |= track.isDefault() ? 1 : 0;

            String mimeType;
            String codecId = track.getCodecId();
            // One unsupported codec makes the whole array null, not just that entry.
            if (!hasCodec(codecId))
                return null;

            mimeType = CodecToMimeType.codecToMimeType(codecId);

            ret[i] = new SubtitleTrack(
                    SubtitleTrackType.Embedded,
                    indexes[i],
                    track.getLanguage(),
                    mimeType,
                    flags, -1L);
        }
        return ret;
    }

    /**
     * Returns track numbers, not list indexes, in Tracks order. For example, tracks 1 video, 2
     * audio, 3 and 4 subtitle give [3, 4].
     */
    public int[] getSubtitleTrackIds()
    {
        IntegerArrayList indexes = new IntegerArrayList();

        for (int i = 0; i < this.tracks.size(); i++)
        {
            Track track = this.tracks.get(i);
            if (track.getTrackType() == TrackType.Subtitle)
                indexes.add(track.getTrackNumber());
        }
        return indexes.toArray();
    }

    /**
     * Unchecked, so it can leave ProgressListener.onProgress, which declares no exceptions.
     * readSubtitles catches it to stop demuxing quietly.
     */
    private static class SubtitlesCancelledException extends RuntimeException
    {
    }

    /**
     * Fills the queue of every subtitle track with its blocks. It either follows the subtitle cue
     * points or reads every cluster, and it always ends each queue with END_OF_DATA.
     */
    public void readSubtitles(SubtitleTrackProvider.SubtitleProgressCallback progressCallback) throws LocalizedIoException, InterruptedException
    {
        startTime = SystemClock.uptimeMillis();
        if (progressCallback != null)
            progressCallback.onStartSubtitleConversion();
        // The listener forwards progress and throws SubtitlesCancelledException once the callback
        // reports cancellation, which unwinds out of whatever logProgress call is running.
        if (progressCallback != null)
            this.setProgressListener((position, length) ->
            {
                if (progressCallback != null)
                {
                    progressCallback.onSubtitleProgress(startTime, position, length);
                    if (progressCallback.isCancelled())
                    {
                        throw new SubtitlesCancelledException();
                    }
                }
            });

        try
        {
            // Loads the cues if they are not loaded yet; after prepareFile this does nothing.
            readCues();
            int[] subttileTrackIds = getSubtitleTrackIds();
            // Reset before getSubtitleCues so that only this pass's cues decide the flag.
            this.subtitleCuesArePure = true;
            List<CuePoint> subtitleCues = getSubtitleCues(subttileTrackIds);
            // Only subtitle tracks get queues, so blocks of other tracks are skipped instead of
            // copied.
            this.selectTracks(subttileTrackIds);

            // With no usable subtitle cues it falls back to reading every cluster from the first
            // one.
            if (!subtitleSeekingEnabled||subtitleCues == null || subtitleCues.size() == 0)
            {
                seekToTime(0);
                this.demuxData();
            } else
            {
                try
                {
                    this.reader.setElementStack(this.segmentMasterElement);

                    // Puts tell() at the first cue's cluster, so the tell() comparison below
                    // starts from there.
                    seekToTime(0);

                    for (int i = 0; i < subtitleCues.size(); ++i)
                    {
                        CuePoint cue = subtitleCues.get(i);
                        for (CueTrackPosition pbs : cue.getCueTrackPositions())
                        {
                            long clusterOffset = pbs.getClusterPosition();
                            long relativePosition = pbs.getRelativePosition();

                            // A cue with a relative position pinpoints one block inside its
                            // cluster, so only that block is read instead of the whole cluster.
                            if (relativePosition != Long.MIN_VALUE)
                            {
                                readSubtitleDirectly(cue.getCueTime(), pbs);
                                logProgress();
                            }
                            // Cluster positions are relative to the segment data, tell() is a file
                            // position; a cluster already demuxed lies behind tell().
                            else if (this.documentStart + clusterOffset >= this.reader.tell())
                            {
                                // Seeks by the segment-relative offset. For example, documentStart
                                // 100 and offset 5000 reach file position 5100, and if tell() were
                                // already past 5100 this branch would not be entered.
                                this.seekToFilePosition(clusterOffset);

                                readOneCluster();
                                logProgress();
                            }
                        }
                    }
                } catch (IOException e)
                {
                    throw e;
                }
            }
        }
        catch (SubtitlesCancelledException ignored)
        {
        }
        finally
        {
            // Signal end of data to every selected track's queue.
            for (int i = 0; i < dataQueues.length; i++)
            {
                // Entries for unselected tracks are null and get no marker.
                if (dataQueues[i] != null)
                    dataQueues[i].writeData(DataBlock.END_OF_DATA);
            }
            if (progressCallback != null)
                progressCallback.onStopSubtitleConversion();
        }
    }

    /**
     * Reads the single block a cue names, at the given cue time. The cluster sits at the cue's
     * segment offset and the block at CueRelativePosition bytes into the cluster's data.
     */
    private void readSubtitleDirectly(long cueTime, CueTrackPosition pbs) throws LocalizedIoException, InterruptedException
    {
        long clusterOffset = pbs.getClusterPosition();
        long relativePosition = pbs.getRelativePosition();
        long duration = pbs.getDuration();
        this.seekToFilePosition(clusterOffset);
        // When the block start plus 500 bytes is under 2048, a single pre-buffer covers the
        // cluster header through the block. For example, relative position 1200 buffers 1700
        // bytes, while 3000 buffers 1024 bytes here and 500 more at the block.
        long maxDataLength = relativePosition + 500;
        boolean preBuffered;
        if (maxDataLength < 2048L)
        {
            preBuffered = true;
            this.reader.preBufferData(clusterOffset, (int) maxDataLength);
        }
        else
        {
            preBuffered=false;
            this.reader.preBufferData(clusterOffset, 1024);
        }

        MkvVariant elem = this.reader.read();
        if (elem.getNodeId() != MkvNodeId.Cluster)
            throwInvalidFormatException();
        this.reader.pushElement(elem);

        // The relative position counts from the cluster's data, which starts where tell() is after
        // the Cluster header has been read.
        long endTag = this.reader.tell() + relativePosition;

        ClusterInfo clusterInfo = new ClusterInfo();
        // Block times are relative to the cluster timestamp. Without a cue reference time, the
        // cluster's children are scanned for Timestamp, and a cluster without one is rejected.
        if (pbs.getCueRefTime() == UNSET_VALUE)
        {

            for (; ; )
            {
                elem = this.reader.read();
                if (elem == null)
                    throwInvalidFormatException();
                if (elem.getNodeId() == MkvNodeId.Timestamp)
                {
                    clusterInfo.timeStamp = elem.getUnsignedInteger();
                    break;
                }
                this.reader.skip(elem);
            }
        } else
            clusterInfo.timeStamp = pbs.getCueRefTime();

        try
        {
            // Jumps inside the pushed cluster straight to the cued block.
            this.reader.seek(endTag);
            if (!preBuffered)
                this.reader.preBufferData(this.reader.tell(), 500);
            elem = this.reader.read();
            // BlockGroup and SimpleBlock write to their queues themselves, and a bare Block takes
            // its duration from the cue. Any other element at that spot is left unread.
            if (elem.getNodeId() == MkvNodeId.BlockGroup)
            {
                demuxBlockGroup(elem, clusterInfo);
            } else if (elem.getNodeId() == MkvNodeId.SimpleBlock)
            {
                demuxSimpleBlock(elem, clusterInfo);
            } else if (elem.getNodeId() == MkvNodeId.Block)
            {
                BlockGroupInfo groupInfo = new BlockGroupInfo(clusterInfo);
                groupInfo.duration = pbs.getDuration();
                DataBlock data = demuxBlock(elem, groupInfo);
                this.writeQueueData(data);
            }
        } finally
        {
            // Pops the cluster pushed before the timestamp scan.
            reader.popElement();
        }
    }

    /**
     * Hands a block to its track's queue; a block whose track has no queue is dropped.
     */
    private void writeQueueData(DataBlock data)
    {
        DataQueue dq = getDataQueue(data.getTrack());
        if (dq != null)
        {
            Track t = getTrackInfo(data.getTrack());
            dq.writeData(data);
        }
    }

    /**
     * The reader must be positioned at a Cluster header, or InvalidFileFormatException is thrown.
     */
    private void readOneCluster() throws LocalizedIoException, InterruptedException
    {
        MkvVariant elem = this.reader.read();
        if (elem.getNodeId() != MkvNodeId.Cluster)
            throwInvalidFormatException();
        demuxCluster(elem);
    }

    private void seekToCuePoint(CuePoint cuePoint)
    {
        seekToTime(cuePoint.getCueTime());
    }

    /**
     * Builds a reduced cue list holding only the positions of the given tracks and dropping cue
     * points that have none. It returns null when no track IDs are given. For example, a cue with
     * positions for tracks 1 and 3 becomes a cue with only track 3 when the IDs are [3].
     */
    private List<CuePoint> getSubtitleCues(int[] subttileTrackIds)
    {
        if (subttileTrackIds.length == 0)
            return null;
        List<CuePoint> ret = new ArrayList<>();
        for (CuePoint cue : this.cues)
        {
            List<CueTrackPosition> tracks = getSubtitleTrackPositions(cue, subttileTrackIds);
            if (tracks == null || tracks.size() == 0)
                continue;
            ret.add(new CuePoint(cue.getCueTime(), tracks));
        }
        return ret;
    }

    /**
     * Returns null rather than an empty list when no position matches.
     */
    private List<CueTrackPosition> getSubtitleTrackPositions(CuePoint cue, int[] subttileTrackIds)
    {
        List<CueTrackPosition> ret = null;
        for (CueTrackPosition bs : cue.getCueTrackPositions())
        {
            int track = bs.getTrack();
            boolean found = false;
            for (int i = 0; i < subttileTrackIds.length; ++i)
            {
                if (track == subttileTrackIds[i])
                {
                    found = true;
                    break;
                }
            }
            if (found)
            {
                if (ret == null)
                    ret = new ArrayList<>();
                ret.add(bs);
            }
        }
        // Only a cue that has both subtitle and other positions clears the flag. A cue with only
        // other tracks returns null and leaves it unchanged.
        if (ret != null && ret.size() != cue.getCueTrackPositions().size())
            this.subtitleCuesArePure = false;
        return ret;
    }

    /**
     * Loads cues through the seek head on first call. Because the flag is set before reading, a
     * failed read leaves cues null and later calls do not retry.
     */
    private void readCues() throws LocalizedIoException, InterruptedException
    {
        if (!this.cuesRead)
        {
            this.cuesRead = true;
            // Cues are optional; without them demuxing starts at the first cluster.
            if (!hasSection(MkvNodeId.Cues))
            {
                this.cues = new ArrayList<>();
                return;
            }
            seekToSection(MkvNodeId.Cues);

            MkvVariant cuesEl = this.reader.read();
            if (cuesEl == null)
                throwInvalidFormatException();

            if (cuesEl.getNodeId() == MkvNodeId.Cues)
                this.cues = readCues(cuesEl);
            else
                throwInvalidFormatException();
            // The reader now sits after the Cues section, away from the clusters.
            this.seekRequired = true;
        }
    }

    /**
     * Reports whether the seek head lists the given section.
     */
    private boolean hasSection(MkvNodeId id)
    {
        for (SeekPosition o : this.metaSeekInformation)
        {
            if (o.getNodeId() == id)
                return true;
        }
        return false;
    }

    /**
     * Parses each CuePoint child of Cues in file order; other children are skipped.
     */
    private List<CuePoint> readCues(MkvVariant cuesEl) throws LocalizedIoException, InterruptedException
    {
        List<CuePoint> ret = new ArrayList<>();
        this.reader.pushElement(cuesEl);
        try
        {
            while (true)
            {
                MkvVariant child = this.reader.read();
                if (child == null)
                    break;
                switch (child.getNodeId())
                {
                    case CuePoint:
                        ret.add(CuePoint.read(this.context, this.reader, child));
                        break;
                    default:
                        this.reader.skip(child);
                        break;
                }
            }
        } finally
        {
            this.reader.popElement();
        }
        return ret;
    }

    /**
     * Replaces every queue. The argument holds track numbers: for tracks [1, 2, 3] and a selection
     * of [3], the result is [null, null, queue]. Numbers that match no track are ignored.
     */
    public void selectTracks(int[] tracks)
    {
        this.dataQueues = new DataQueue[this.tracks.size()];
        for (int i = 0; i < this.tracks.size(); ++i)
        {
            Track track = this.tracks.get(i);
            int trackIndex = indexOf(track.getTrackNumber(), tracks);
            if (trackIndex != -1)
            {
                this.dataQueues[i] = new DataQueue(track);
                // Codec private data goes into the queue as metadata before any block.
                if (track.getCodecPrivate() != null)
                    this.dataQueues[i].writeMetadata(track.getCodecPrivate());
            }
        }
    }

    /**
     * Linear search; it returns -1 when the value is absent.
     */
    private static int indexOf(int value, int[] array)
    {
        for (int i = 0; i < array.length; i++)
        {
            if (array[i] == value)
                return i;
        }
        return -1;
    }

    /**
     * Positions the reader for demuxing from the given time, measured in the same units as cue
     * times. With no cues, or a cue without positions, it goes to the first cluster.
     */
    public void seekToTime(long startingTime)
    {
        // Cleared here because every branch below performs a seek.
        this.seekRequired = false;
        if (this.cues != null && this.cues.size() > 0)
        {
            // Last cue point at or before the requested time.
            CuePoint previousCue = this.cues.get(0);
            for (int i = 0; i < this.cues.size(); i++)
            {
                CuePoint cue = this.cues.get(i);
                if (cue.getCueTime() <= startingTime)
                    previousCue = cue;
                else
                    break;
            }
            // Takes the smallest cluster offset among the cue's track positions, so no listed
            // track's cluster is missed.
            long minPosition = Long.MAX_VALUE;
            for (CueTrackPosition trackPosition : previousCue.getCueTrackPositions())
            {
                if (trackPosition.getClusterPosition() < minPosition)
                    minPosition = trackPosition.getClusterPosition();
            }
            if (minPosition != Long.MAX_VALUE)
            {
                seekToFilePosition(minPosition);
                return;
            }
        }
        // firstClusterPosition is a file position, while seekToFilePosition takes segment offsets.
        seekToFilePosition(this.firstClusterPosition - this.documentStart);
    }

    /**
     * Reads top-level elements from the current position until read() returns null at the
     * segment's end, demuxing each Cluster and skipping everything else.
     */
    private void demuxData() throws LocalizedIoException, InterruptedException
    {
        if (this.seekRequired)
        {
            seekToTime(0);
        }
        for (; ; )
        {
            MkvVariant element = this.reader.read();
            if (element == null)
                break;
            switch (element.getNodeId())
            {
                case Cluster:
                    this.logProgress();
                    demuxCluster(element);
                    break;
                default:
                    this.reader.skip(element);
                    break;
            }
        }
    }

    public void setProgressListener(ProgressListener listener)
    {
        this.progressListener = listener;
    }

    /**
     * Reports the reader's file position and the file length to the listener, which may throw to
     * cancel.
     */
    private void logProgress()
    {
        if (this.progressListener != null)
        {
            this.progressListener.onProgress(this.reader.tell(), this.reader.getFileLength());
        }
    }

    /**
     * Reads the cluster's children in order. Timestamp and Position go into ClusterInfo, and
     * blocks are demuxed using the timestamp read so far.
     */
    private void demuxCluster(MkvVariant cluster) throws LocalizedIoException, InterruptedException
    {
        logProgress();
        this.reader.pushElement(cluster);

        ClusterInfo clusterInfo = new ClusterInfo();
        boolean sawAllTracks = false;
        try
        {
            long clusterEnd = cluster.getEndOfElement();
            long bufferPosition = this.reader.tell();
            // The loop normally ends when read() returns null at the end of the cluster.
            while (!sawAllTracks)
            {
                MkvVariant element = this.reader.read();
                if (element == null)
                    break;
                switch (element.getNodeId())
                {
                    case Timestamp:
                        clusterInfo.timeStamp = element.getUnsignedInteger();
                        break;
                    case Position:
                        clusterInfo.position = element.getUnsignedInteger();
                        break;
                    case SilentTracks:
                        clusterInfo.silentTracks = getSilentTracks(element);
                        if (allSelectedTracksAreSilent(clusterInfo.silentTracks))
                            sawAllTracks = true;
                        break;
                    case SimpleBlock:
                        demuxSimpleBlock(element, clusterInfo);
                        break;
                    case BlockGroup:
                        demuxBlockGroup(element, clusterInfo);
                        break;
                    // An encrypted block aborts the whole demux with a localized error after it is
                    // skipped.
                    case EncryptedBlock:
                        this.reader.skip(element);
                        throw new LocalizedIoException(this.context.getString(R.string.error_encrypted));
                    default:
                        this.reader.skip(element);
                        break;
                }
            }
        } finally
        {
            this.reader.popElement();
        }
    }

    /**
     * Calls the callback for every direct child of the element while the element is pushed on the
     * reader's stack.
     */
    private void parseElement(MkvVariant element, ParseCallback callback) throws LocalizedIoException, InterruptedException
    {
        this.reader.pushElement(element);
        try
        {
            for (; ; )
            {
                MkvVariant child = this.reader.read();
                if (child == null)
                    break;
                callback.onChild(child);
            }
        } finally
        {
            this.reader.popElement();
        }
    }

    private boolean allSelectedTracksAreSilent(int[] silentTracks)
    {
        return false;
    }

    private void traceBlockData(String prefix, MkvVariant element)
    {
    }

    private void writeVtt(Writer writer, long startingTime, List<CuePoint> cues)
    {
    }

    /**
     * Collects the group's Blocks and writes them only after every child is read, so that a
     * BlockDuration or BlockAdditions appearing after the Block still reaches it.
     */
    private void demuxBlockGroup(MkvVariant blockGroup, ClusterInfo clusterInfo) throws LocalizedIoException, InterruptedException
    {
        BlockGroupInfo groupInfo = new BlockGroupInfo(clusterInfo);
        List<DataBlock> groupBlocks = new ArrayList<>();

        groupInfo.clusterInfo = clusterInfo;
        this.reader.pushElement(blockGroup);
        try
        {
            List<BlockMore> bm = null;
            for (; ; )
            {
                MkvVariant child = this.reader.read();
                if (child == null)
                    break;

                switch (child.getNodeId())
                {
                    case BlockVirtual:
                        reader.skip(child);
                        break;
                    case BlockAdditions:
                        bm = demuxBlockAdditional(child);
                        break;
                    case Block:
                        DataBlock block = demuxBlock(child, groupInfo);
                        if (block != null)
                            groupBlocks.add(block);
                        break;
                    case BlockDuration:
                        groupInfo.duration = child.getUnsignedInteger();
                        // Updates blocks already read, because BlockDuration may follow the Block
                        // within the group.
                        for (DataBlock block1 : groupBlocks)
                        {
                            block1.setDurationMs(groupInfo.duration);
                        }
                        break;
                    case ReferencePriority:
                        groupInfo.referencePriority = child.getUnsignedInteger();
                        break;
                    case ReferenceBlock:
                        long relative = child.getSignedInteger();
                        groupInfo.addReferenceBlock(relative);
                        break;
                    case CodecState:
                        groupInfo.codecState = child.getBinaryData();
                        break;
                    case DiscardPadding:
                        groupInfo.discardPadding = child.getSignedInteger();
                        break;
                    default:
                        reader.skip(child);
                        break;
                }
            }

            // Every block of the group shares the same additions list.
            if (bm != null)
            {
                for (int i = 0; i < groupBlocks.size(); i++)
                {
                    groupBlocks.get(i).setAdditional(bm);
                }
            }

            for (int i = 0; i < groupBlocks.size(); ++i)
            {
                DataBlock block = groupBlocks.get(i);
                writeQueueData(block);
            }

        } finally
        {
            this.reader.popElement();
        }
    }

    /**
     * Gathers each BlockMore child of BlockAdditions in order.
     */
    private List<BlockMore> demuxBlockAdditional(MkvVariant additional) throws LocalizedIoException, InterruptedException
    {
        List<BlockMore> ret = new ArrayList<>();

        this.reader.pushElement(additional);
        try
        {
            for (; ; )
            {
                MkvVariant child = this.reader.read();
                if (child == null)
                    break;
                switch (child.getNodeId())
                {
                    case BlockMore:
                        ret.add(demuxBlockMore(child));
                        break;
                    default:
                        reader.skip(child);
                        break;
                }
            }
        } finally
        {
            reader.popElement();
        }
        return ret;
    }

    private BlockMore demuxBlockMore(MkvVariant more) throws LocalizedIoException, InterruptedException
    {
        // BlockAddId defaults to 1 when the element is absent; the additional data stays null when
        // there is none.
        long id = 1;
        byte[] additional = null;
        this.reader.pushElement(more);
        try
        {
            for (; ; )
            {
                MkvVariant child = this.reader.read();
                if (child == null)
                    break;
                switch (child.getNodeId())
                {
                    case BlockAddId:
                        id = child.getUnsignedInteger();
                        break;
                    case BlockAdditional:
                        additional = child.getBinaryData();
                        break;
                    default:
                        reader.skip(child);
                        break;
                }
            }
        } finally
        {
            reader.popElement();
        }
        return new BlockMore(id, additional);
    }

    /**
     * A Block holds the track number as an EBML variable-length integer, a signed 16-bit timecode
     * relative to the cluster, a flags byte, and then the payload up to the element's end. For
     * example, a cluster at 10000 with timecode -20 gives time 9980.
     */
    private DataBlock demuxBlock(MkvVariant block, BlockGroupInfo groupInfo) throws LocalizedIoException, InterruptedException
    {
        traceBlockData("Block", block);

        long clusterTime = groupInfo.clusterInfo.timeStamp;

        long trackNumber = this.reader.readEbmlLength();
        int timecode = readSignedInt16(this.reader);
        int lflags = this.reader.readByte();

        int key = lflags & 0x80;
        boolean enabled = isTrackEnabeld((int) trackNumber);

        // Blocks of unselected tracks are skipped and return null, which demuxBlockGroup leaves
        // out.
        if (!enabled)
        {
            this.reader.skip(block);
            return null;
        }

        int remainingSize = getRemainingBlockSize(block);
        byte[] buf = new byte[remainingSize];
        this.reader.read(buf, 0, remainingSize);

        DataBlock data = new DataBlock((int) trackNumber, clusterTime + timecode, timecode, lflags, -1, buf);
        // Only a positive group duration is copied to the block.
        if (groupInfo.duration > 0)
            data.setDurationMs(groupInfo.duration);

        return data;
    }

    private boolean isTrackEnabeld(int track)
    {
        return getDataQueue(track) != null;
    }

    /**
     * Bytes from the current position to the element's end. Negative sizes, sizes over
     * Integer.MAX_VALUE, or sizes past the end of the file (when the length is known, that is not
     * negative) are rejected. For example, an end at 5000 with the position at 4200 gives 800.
     */
    private int getRemainingBlockSize(MkvVariant block) throws InvalidFileFormatException
    {
        long position = this.reader.tell();
        long remaining = block.getEndOfElement() - position;
        long fileLength = this.reader.getFileLength();
        if (remaining < 0 || remaining > Integer.MAX_VALUE
                || (fileLength >= 0 && remaining > fileLength - position))
            throwInvalidFormatException();
        return (int) remaining;
    }

    private void processFrame()
    {
    }

    /**
     * Same header as a Block. In the flags byte, 0x80 marks a keyframe, bits 1 and 2 give the
     * lacing and bit 0 marks a discardable block. Laced blocks of selected tracks are rejected.
     */
    private void demuxSimpleBlock(MkvVariant block, ClusterInfo clusterInfo) throws LocalizedIoException, InterruptedException
    {
        traceBlockData("SimpleBlock", block);

        long trackNumber = this.reader.readEbmlLength();
        int timecode = readSignedInt16(this.reader);
        int lflags = this.reader.readByte();

        int key = lflags & 0x80;
        // For example, flags 0x86 give (0x86 >> 1) & 3 = 3, which means laced, so
        // InvalidFileFormatException is thrown.
        int lacing = (lflags >> 1) & 3;
        int discardable = lflags & 1;
        DataQueue dq = getDataQueue((int) trackNumber);
        boolean enabled = isTrackEnabeld((int) trackNumber);

        if (!enabled)
        {
            this.reader.skip(block);
        } else if (lacing != 0)
        {
            throwLacingException();
        } else
        {
            if (dq!=null)
            {
                int remainingSize = getRemainingBlockSize(block);
                byte[] buf = new byte[remainingSize];
                this.reader.read(buf, 0, remainingSize);

                long time = clusterInfo.timeStamp + timecode;
                DataBlock data = new DataBlock((int) trackNumber, time, timecode, lflags, -1, buf);
                writeQueueData(data);
            }
        }
    }

    private void throwLacingException() throws InvalidFileFormatException
    {
        throw new InvalidFileFormatException(this.context, R.string.error_laced_video);
    }

    /**
     * Returns null for an unknown track number. For a known track it throws IllegalStateException
     * until selectTracks has built the queue array.
     */
    private DataQueue getDataQueue(int trackNumber)
    {
        for (int i = 0; i < tracks.size(); ++i)
        {
            if (tracks.get(i).getTrackNumber() == trackNumber)
            {
                if (this.dataQueues == null)
                    throw new IllegalStateException("selectTracks not called..");
                return this.dataQueues[i];
            }
        }
        return null;
    }

    /**
     * Big-endian two's-complement 16-bit value. A second byte of -1 is treated as end of data. For
     * example, bytes 0xFF and 0xEC give -256 + 236 = -20.
     */
    private int readSignedInt16(EbmlReader reader) throws LocalizedIoException, InterruptedException
    {
        int firstByte = reader.readByte();
        int secondByte = reader.readByte();

        if (secondByte == -1)
            throwInvalidFormatException();

        if (firstByte >= 0x80)
            firstByte = firstByte - 0x100;
        return (firstByte << 8) + secondByte;
    }

    /**
     * Collects the SilentTrackNumber values of a SilentTracks element; other children are skipped.
     */
    private int[] getSilentTracks(MkvVariant silentTracks) throws LocalizedIoException, InterruptedException
    {
        IntegerArrayList list = new IntegerArrayList();
        this.reader.pushElement(silentTracks);
        try
        {
            for (; ; )
            {
                MkvVariant element = this.reader.read();
                if (element == null)
                    break;
                if (element.getNodeId() == MkvNodeId.SilentTrackNumber)
                    list.add((int) element.getUnsignedInteger());
                else
                    this.reader.skip(element);
            }
        } finally
        {
            this.reader.popElement();
        }
        return list.toArray();
    }

    /**
     * Writes the decoder's preamble and a blank line, then one cue per queued block. Each cue gets
     * the start time of the next queued block, or UNSET_VALUE when none is queued. It stops at
     * null or at the END_OF_DATA marker that readSubtitles writes in its finally block.
     */
    public void writeSubtitleTrack(int track, Writer writer) throws IOException, InterruptedException
    {
        Track info = getTrackInfo(track);
        SubtitleDecoder decoder = getSubtrackDecoder(info.getCodecId(), info.getCodecPrivate());
        DataQueue dq = getDataQueue(track);
        writer.write(decoder.getPreamble(info.getCodecPrivate()));
        writer.write("\n\n");
        for (; ; )
        {
            DataBlock data = dq.take();

            if (data == null || data.isEndOfData())
                break;
            DataBlock next = dq.peek();
            long nextStart = next != null ? next.getTimeMs() : UNSET_VALUE;
            decoder.writeVttCue(writer, data, nextStart);
        }
    }

    /**
     * Null-safe check against the four supported subtitle codec IDs.
     */
    private boolean hasCodec(String codec)
    {
        return codec != null && (codec.equals(SUBRIP_CODEC) || codec.equals(VTT_CODEC) || codec.equals(ASS_CODEC) || codec.equals(SSA_CODEC));
    }

    /**
     * ASS and SSA share SsaCodec; any other codec ID returns null.
     */
    private SubtitleDecoder getSubtrackDecoder(String codecId, byte[] codecPrivate)
    {
        List<byte[]> init;
        if (codecPrivate != null)
            init = Collections.singletonList(codecPrivate);

        switch (codecId)
        {
            case SUBRIP_CODEC:
                return new Utf8Codec(this.context);
            case VTT_CODEC:
                return new VttCodec(this.context);
            case ASS_CODEC:
                return new SsaCodec(this.context);
            case SSA_CODEC:
                return new SsaCodec(this.context);
            default:
                return null;

        }
    }

    /**
     * Looks up by Matroska track number, not by list index; returns null when no track matches.
     */
    private Track getTrackInfo(int track)
    {
        for (Track info : tracks)
        {
            if (info.getTrackNumber() == track)
                return info;
        }
        return null;
    }


    public List<Track> getTracks()
    {
        return tracks;
    }

    /**
     * Has the side effect of updating subtitleCuesArePure through getSubtitleTrackPositions.
     */
    public boolean hasSubtitleCues()
    {
        int[] ids = getSubtitleTrackIds();
        List<CuePoint> cues = this.getSubtitleCues(ids);
        return cues != null && cues.size() != 0;
    }

    /**
     * Per-cluster state shared by all of the cluster's blocks. timeStamp stays 0 for blocks read
     * before any Timestamp element.
     */
    private static class ClusterInfo
    {
        long timeStamp;
        public long position;
        public int[] silentTracks;
    }

    /**
     * Per-BlockGroup fields gathered while its children are read, plus the cluster the group
     * belongs to.
     */
    public static class BlockGroupInfo
    {
        ClusterInfo clusterInfo;
        long duration;
        long referencePriority;
        IntegerArrayList referenceBlocks;
        byte[] codecState;
        long discardPadding;

        BlockGroupInfo(ClusterInfo clusterInfo)
        {
            this.clusterInfo = clusterInfo;
        }


        /**
         * References are signed offsets stored narrowed to int in a list created on first use.
         */
        void addReferenceBlock(long block)
        {
            if (this.referenceBlocks == null)
                this.referenceBlocks = new IntegerArrayList();
            referenceBlocks.add((int) block);
        }

        public long getDuration()
        {
            return duration;
        }

        public long getReferencePriority()
        {
            return referencePriority;
        }

        public byte[] getCodecState()
        {
            return codecState;
        }

        public long getDiscardPadding()
        {
            return discardPadding;
        }

        public ClusterInfo getClusterInfo()
        {
            return clusterInfo;
        }

        public IntegerArrayList getReferenceBlocks()
        {
            return referenceBlocks;
        }
    }

    /**
     * Called with the reader's file position and the file length.
     */
    public interface ProgressListener
    {
        void onProgress(long position, long length);
    }

    /**
     * Lets tests force readSubtitles to read every cluster in order instead of following cues.
     */
    public static class TestIntstrumentation
    {
        public static void setSubtitleSeekingEnabled(MkvReader mkvReader,boolean isEnabled)
        {
            mkvReader.subtitleSeekingEnabled=isEnabled;
        }
    }
}
