/*
 * Lists the EBML and Matroska element ids this reader knows, each with the NodeType that tells
 * EbmlReader.read how to decode its payload. Ids are the full id bytes as an int, marker bits
 * included, exactly as readNodeId returns them. fromInteger builds a lookup table on first use and
 * maps any id it does not know to Unknown, so it never returns null.
 */
package com.daltevo.mkv.io;

import android.util.SparseArray;

public enum MkvNodeId
{
    /**
     * Returned by fromInteger for unmatched ids. Its own -1 id cannot come from readNodeId, which
     * builds ids from non-negative bytes.
     */
    Unknown(-1, NodeType.Unknown),
    /**
     * The 4-byte root id. readHeader requires the first node of a document to have this id.
     */
    EBML(440786851, NodeType.MasterElement),
    EBMLVersion(17030, NodeType.UnsignedInteger),
    EBMLReadVersion(17143, NodeType.UnsignedInteger),
    EBMLMaxIDLength(17138, NodeType.UnsignedInteger),
    EBMLMaxSizeElement(17139, NodeType.UnsignedInteger),
    EBMLDocType(17026, NodeType.String),
    DocTypeVersion(17031, NodeType.UnsignedInteger),
    DocTypeReadVersion(17029, NodeType.UnsignedInteger),
    DocTypeExtension(17025, NodeType.MasterElement),
    /**
     * Skip-typed nodes are consumed inside read(), which loops on to the next node, so callers
     * never see Crc32 or Void.
     */
    Crc32(191, NodeType.Skip),
    Void(236, NodeType.Skip),
    Segment(408125543, NodeType.MasterElement),
    SeekHead(290298740, NodeType.MasterElement),
    Seek(19899, NodeType.MasterElement),
    /**
     * Id-typed, so read() decodes the payload with readNodeId, and the value can be resolved back
     * to an MkvNodeId.
     */
    SeekID(21419, NodeType.Id),
    SeekPosition(21420, NodeType.UnsignedInteger),
    Info(357149030, NodeType.MasterElement),
    /**
     * Uid-typed payloads are read as binary and wrapped in a Uid.
     */
    SegmentUID(29604, NodeType.Uid),
    SegmentFileName(29572, NodeType.String),
    PrevUID(3979555, NodeType.Uid),
    PrevFileName(3965867, NodeType.String),
    NextUid(4110627, NodeType.Uid),
    NextFileName(4096955, NodeType.String),
    SegmentFamily(17476, NodeType.Uid),
    ChapterTranslate(26916, NodeType.MasterElement),
    ChapterTranslateEditionUID(27132, NodeType.UnsignedInteger),
    ChapterTranslateCodec(27071, NodeType.UnsignedInteger),
    ChapterTranslateId(27045, NodeType.Binary),
    TimestampScale(2807729, NodeType.UnsignedInteger),
    /**
     * Float payloads must be 0, 4 or 8 bytes long, or read() rejects the file.
     */
    Duration(17545, NodeType.Float),
    /**
     * Date payloads are decoded the same way as unsigned integers.
     */
    DateUTC(17505, NodeType.Date),
    Title(31657, NodeType.String),
    MuxingApp(19840, NodeType.String),
    WritingApp(22337, NodeType.String),
    Cluster(524531317, NodeType.MasterElement),
    /**
     * One-byte id 0xE7. The marker bit is in the top position, so readNodeId reads no further
     * bytes.
     */
    Timestamp(231, NodeType.UnsignedInteger),
    SilentTracks(22612, NodeType.MasterElement),
    SilentTrackNumber(22743, NodeType.UnsignedInteger),
    Position(167, NodeType.UnsignedInteger),
    PrevSize(171, NodeType.UnsignedInteger),
    /**
     * Block-typed nodes come back from read() holding the offset where their payload starts. The
     * caller parses the block bytes itself.
     */
    SimpleBlock(163, NodeType.Block),
    EncryptedBlock(175, NodeType.Block),
    BlockGroup(160, NodeType.MasterElement),
    Block(161, NodeType.Block),
    BlockVirtual(162, NodeType.Block),
    BlockAdditions(30113, NodeType.MasterElement),
    BlockAddId(238, NodeType.UnsignedInteger),
    BlockAdditional(165, NodeType.Binary),
    /**
     * Unlike BlockMore the class, this element is Block-typed, so its contents are not decoded by
     * read().
     */
    BlockMore(166, NodeType.Block),
    BlockDuration(155, NodeType.UnsignedInteger),
    ReferencePriority(250, NodeType.UnsignedInteger),
    /**
     * Signed, so read() uses sign extension on its payload.
     */
    ReferenceBlock(251, NodeType.Integer),
    CodecState(164, NodeType.Binary),
    DiscardPadding(30114, NodeType.UnsignedInteger),
    Slices(142, NodeType.MasterElement),
    /**
     * Top-level master elements carry 4-byte ids. Their children are read by pushing the returned
     * node.
     */
    Tracks(374648427, NodeType.MasterElement),
    TrackEntry(174, NodeType.MasterElement),
    TrackNumber(215, NodeType.UnsignedInteger),
    TrackUID(29637, NodeType.Uid),
    TrackType(131, NodeType.UnsignedInteger),
    FlagEnabled(185, NodeType.UnsignedInteger),
    FlagDefault(136, NodeType.UnsignedInteger),
    FlagForced(21930, NodeType.UnsignedInteger),
    FlagLacing(156, NodeType.UnsignedInteger),
    MinCache(28135, NodeType.UnsignedInteger),
    MaxCache(28152, NodeType.UnsignedInteger),
    DefaultDuration(2352003, NodeType.UnsignedInteger),
    Name(21358, NodeType.String),
    Language(2274716, NodeType.String),
    LanguageIETF(2274717, NodeType.String),
    CodecID(134, NodeType.String),
    CodecPrivate(25506, NodeType.Binary),
    CodecName(2459272, NodeType.String),
    TrackOverlay(28587, NodeType.UnsignedInteger),
    CodecDelay(22186, NodeType.UnsignedInteger),

    Cues(475249515, NodeType.MasterElement),
    CuePoint(187, NodeType.MasterElement),
    CueTime(179, NodeType.UnsignedInteger),
    CueTrackPosition(183, NodeType.MasterElement),
    CueTrack(247, NodeType.UnsignedInteger),
    CueClusterPosition(241, NodeType.UnsignedInteger),
    CueRelativePosition(240, NodeType.UnsignedInteger),
    CueDuration(178, NodeType.UnsignedInteger),
    CueBlockNumber(21368, NodeType.UnsignedInteger),
    CueCodecState(234, NodeType.UnsignedInteger),
    CueReference(219, NodeType.MasterElement),
    CueRefCluster(151, NodeType.UnsignedInteger),
    CueRefNumber(21343, NodeType.UnsignedInteger),
    CueRefCodecState(235, NodeType.UnsignedInteger),
    CueRefTime(150, NodeType.UnsignedInteger),

    Attachments(423732329, NodeType.MasterElement),
    Chapters(272869232, NodeType.MasterElement),
    Tags(307544935, NodeType.MasterElement),
    ;

    public int getId() {
        return id;
    }

    public NodeType getType() {
        return type;
    }

    private final int id;
    private final NodeType type;

    MkvNodeId(int id, NodeType type)
    {
        this.id = id;
        this.type = type;
    }

    /**
     * Filled by the first fromInteger call and reused afterward.
     */
    private static SparseArray<MkvNodeId> byIdMap;
    
    public static MkvNodeId fromInteger(int id)
    {
        if(byIdMap == null) {
            SparseArray<MkvNodeId> map = new SparseArray<>();

            // Each constant is stored under its numeric id. Nothing can be found until this table
            // has been built.
            for (int i = 0; i < MkvNodeId.values().length; i++) {
                MkvNodeId nodeId = MkvNodeId.values()[i];
                map.put(nodeId.getId(), nodeId);
            }

            byIdMap = map;
        }

        // SparseArray.get returns null for an absent key. That null is mapped to Unknown.
        MkvNodeId result = byIdMap.get(id);
        if(result == null)
            result = Unknown;
        return result;
    }

}
