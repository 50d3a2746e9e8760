/*
 * Pulls all subtitle cues out of a media file or stream by running an ExoPlayer extractor and
 * subtitle decoders directly, with no player. prepare() reads until the extractor has reported its
 * tracks, a seek map and each track's format, then builds the track groups; text samples go to
 * real sample queues, other tracks to a sink that drops them. readSubtitles() gives each supported
 * track a decoder, selects the text tracks, rewinds to zero, then loops: drain decoder output into
 * timed cues, feed queued samples to decoders, and read the extractor only when neither step made
 * progress. Track selection and seeking need prepare() to have built the tracks first.
 */
package com.daltevo.media;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.SampleQueue;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.SubtitleDecoder;
import com.google.android.exoplayer2.text.SubtitleDecoderException;
import com.google.android.exoplayer2.text.SubtitleDecoderFactory;
import com.google.android.exoplayer2.text.SubtitleInputBuffer;
import com.google.android.exoplayer2.text.SubtitleOutputBuffer;
import com.google.android.exoplayer2.text.cea.Cea608Decoder;
import com.google.android.exoplayer2.text.dvb.DvbDecoder;
import com.google.android.exoplayer2.text.pgs.PgsDecoder;
import com.google.android.exoplayer2.text.ssa.SsaDecoder;
import com.google.android.exoplayer2.text.subrip.SubripDecoder;
import com.google.android.exoplayer2.text.ttml.TtmlDecoder;
import com.google.android.exoplayer2.text.tx3g.Tx3gDecoder;
import com.google.android.exoplayer2.text.webvtt.Mp4WebvttDecoder;
import com.google.android.exoplayer2.text.webvtt.WebvttDecoder;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionUtil;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DataReader;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.ConditionVariable;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.Util;
import com.daltevo.common.SpinWaiter;
import com.daltevo.exoplayer.SmbDataSourceFactory;
import com.daltevo.netcaster.R;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds one data source and one extractor for one URI; close() closes the source and release()
 * frees the extractor, and the two are separate calls.
 */
public class ExoSubtitleExtractor implements Closeable
{
	private static final String TAG = "SubtitleExtractor";

	/**
	 * Per-track decoding state for readSubtitles: the decoder, the cues collected so far, the
	 * input buffer held between passes and the flags that mark input and output as finished.
	 */
	private static class SubtitleTrackInfo
	{
		private int trackIndex;
		private SubtitleDecoder decoder;
		private ArrayList<SubtitleReader.TimedCue> cues;
		/**
		 * Set once the decoder has emitted its end-of-stream output; a complete track is no longer
		 * drained.
		 */
		private boolean isComplete;
		/**
		 * Input buffer taken from the decoder but not yet filled; it is kept across passes, so a
		 * buffer dequeued while no sample was ready is reused instead of dequeuing another.
		 */
		SubtitleInputBuffer decoderInputBuffer;
		/**
		 * Checked before feeding; a track with this set gets no more input.
		 */
		private boolean inputComplete;
		private boolean decoderInputComplete;
		private long lastReadPositionUs;
		/**
		 * Last cue built for this track, whose end time the next decoded event sets; it is swapped
		 * in and out of the outer previousCue around each addSubtitle call.
		 */
		private SubtitleReader.TimedCue previousCue;

		SubtitleTrackInfo(int trackIndex, SubtitleDecoder decoder)
		{
			this.trackIndex = trackIndex;
			this.decoder = decoder;
			cues = new ArrayList<>();
			isComplete = false;
		}

		public SubtitleDecoder getDecoder()
			{ return decoder; }

		public ArrayList<SubtitleReader.TimedCue> getCues()
			{ return this.cues; }

		public boolean isComplete()
			{ return isComplete; }

		public SubtitleInputBuffer getDecoderInputBuffer()
			{ return decoderInputBuffer; }

		public void setDecoderInputBuffer(SubtitleInputBuffer decoderInputBuffer)
			{ this.decoderInputBuffer = decoderInputBuffer; }

		public void setComplete(boolean complete)
			{ isComplete = complete; }

		public boolean isInputComplete()
			{ return inputComplete; }

		public void setInputComplete(boolean inputComplete)
			{ this.inputComplete = inputComplete; }

		public void setDecoderInputComplete(boolean decoderInputComplete)
			{ this.decoderInputComplete = decoderInputComplete; }

		public boolean getDecoderInputComplete()
			{ return this.decoderInputComplete; }

		public void setLastReadPositionUs(long lastReadPositionUs)
			{ this.lastReadPositionUs = lastReadPositionUs; }

		public long getLastReadPositionUs()
			{ return this.lastReadPositionUs; }
	}

	/**
	 * Picks the first extractor that recognises the stream and keeps it, so later calls reuse it
	 * without sniffing again.
	 */
	private static final class ExtractorHolder
	{
		private final Extractor[] extractors;
		private final ExtractorOutput extractorOutput;
		private Extractor extractor;

		public ExtractorHolder(Extractor[] extractors, ExtractorOutput extractorOutput)
		{
			this.extractors = extractors;
			this.extractorOutput = extractorOutput;
		}

		public Extractor selectExtractor(ExtractorInput input, Uri uri) throws IOException, InterruptedException
		{
			// Cached after the first success; init() has already run on it.
			if (extractor != null)
				return extractor;
			Extractor[] extractors = this.extractors;
			for (Extractor e : extractors)
			{
				try
				{
					// Candidates are tried in array order, and the first whose sniff returns true
					// wins.
					if (e.sniff(input))
					{
						extractor = e;
						break;
					}
				}
				catch (EOFException eof)
				{
				}
				finally
				{
					// Runs after every attempt, matching or not, so the next candidate sniffs from
					// the same starting point; a stream too short for a sniff ends in
					// EOFException, which counts as no match.
					input.resetPeekPosition();
				}
			}

			// No candidate matched: the exception names every extractor tried along with the URI.
			if (extractor == null)
			{
				throw new UnrecognizedInputFormatException("None of the available extractors ("
						+ Util.getCommaDelimitedSimpleClassNames(extractors) + ") could read the stream.",
						uri);
			}
			// init happens once, on the chosen extractor only, wiring it to this class's
			// ExtractorOutput so its track, seekMap and endTracks calls land here.
			extractor.init(extractorOutput);
			return extractor;
		}

		/**
		 * Releases the chosen extractor and clears it, so a later selectExtractor call would sniff
		 * again.
		 */
		public void release()
		{
			if (extractor != null)
			{
				extractor.release();
				extractor = null;
			}
		}
	}

	/**
	 * Sink for non-text tracks: it records the track's format, which preparation needs before it
	 * can finish, and consumes sample bytes without storing them so the extractor keeps advancing.
	 */
	private static class DummySampleQueue implements TrackOutput
	{
		private Format format;
		private SampleQueue.UpstreamFormatChangedListener listener;

		@Override
		public void format(Format format)
		{
			// An equal format is ignored, so the listener fires only when the format actually
			// changes.
			if (this.format != null && this.format.equals(format))
				return;

			this.format = format;
			// The listener ends in maybeFinishPrepare, which re-checks whether every track now has
			// a format.
			if (listener != null)
				listener.onUpstreamFormatChanged(this.format);
		}

		@Override
		public int sampleData(DataReader input, int length, boolean allowEndOfStream, int sampleDataPart)
			throws IOException
		{
			// Extractors hand over their ExtractorInput, which can skip; a plain reader is read
			// into a scratch buffer instead.
			int ret = input instanceof ExtractorInput
					? ((ExtractorInput) input).skip(length)
					: input.read(new byte[length], 0, length);
			// End of input mid-sample throws EOFException unless the extractor allowed the stream
			// to end here.
			if (ret == C.RESULT_END_OF_INPUT)
			{
				if (!allowEndOfStream)
					throw new EOFException();
				return C.RESULT_END_OF_INPUT;
			}
			return ret;
		}

		@Override
		public void sampleData(ParsableByteArray data, int length, int sampleDataPart)
		{
			// Bytes already in memory are just skipped past.
			data.skipBytes(length);
		}

		/**
		 * Timing and flags are dropped; no sample is kept.
		 */
		@Override
		public void sampleMetadata(
				long timeUs, int flags, int size, int offset, CryptoData cryptoData)
		{
		}

		Format getUpstreamFormat()
		{
			return format;
		}

		public void setUpstreamFormatChangeListener(SampleQueue.UpstreamFormatChangedListener listener)
		{
			this.listener = listener;
		}
	}

	/**
	 * Stream handle for one track group index; every call forwards to the outer class with that
	 * index, so the track, not the stream's array slot, decides which queue is read.
	 */
	private final class SampleStreamImpl implements SampleStream
	{
		private final int track;

		public SampleStreamImpl(int track)
			{ this.track = track; }

		@Override
		public boolean isReady()
			{ return ExoSubtitleExtractor.this.isReady(track); }

		@Override
		public void maybeThrowError()
				throws IOException
			{ ExoSubtitleExtractor.this.maybeThrowError(); }

		@Override
		public int readData(
				FormatHolder formatHolder,
				DecoderInputBuffer buffer,
				int readFlags)
		{
			// Only the require-format flag is passed on; other read flags are not.
			boolean requireFormat = (readFlags & SampleStream.FLAG_REQUIRE_FORMAT) != 0;
			return ExoSubtitleExtractor.this.readData(track, formatHolder, buffer, requireFormat);
		}

		@Override
		public int skipData(long positionUs)
		{
			return ExoSubtitleExtractor.this.skipData(track, positionUs);
		}
	}

	/**
	 * Adds up the bytes the data source reports; the total only grows, across every open of the
	 * source.
	 */
	private static class MyTransferListener implements TransferListener
	{
		private long bytesTransfered;

		public long getBytesTransfered()
			{ return bytesTransfered; }

		@Override
		public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork)
		{
		}

		@Override
		public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork)
		{
		}

		@Override
		public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred)
		{
			bytesTransfered += bytesTransferred;
		}

		@Override
		public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork)
		{
		}
	}

	/**
	 * Every open in prepare and readSubtitles goes through this one source, which is closed after
	 * each pass and reopened at positionHolder.position.
	 */
	private final DataSource dataSource;
	private final Allocator allocator;
	private final ConditionVariable loadCondition;
	/**
	 * Byte offset the next open starts at; the extractor writes a new offset here when it asks for
	 * a seek, and it is also set to the input position after each pass.
	 */
	private final PositionHolder positionHolder;
	private int extractedSamplesCountAtStartOfLoad;

	/**
	 * False until the first selectTracks call; it changes how selectTracks decides whether a seek
	 * is needed.
	 */
	private boolean seenFirstTrackSelection;
	/**
	 * While true, reads and skips return nothing; it starts true and is cleared by seekToUs.
	 */
	private boolean notifyDiscontinuity;
	/**
	 * Only consulted by maybeStartDeferredRetry, which does nothing unless this is true.
	 */
	private boolean pendingDeferredRetry;

	/**
	 * Set by release(); once set, maybeFinishPrepare no longer builds the track groups.
	 */
	private boolean released;
	/**
	 * True once the track groups and per-track arrays exist; set only in maybeFinishPrepare.
	 */
	private boolean prepared;
	private boolean sampleQueuesBuilt;
	/**
	 * Set when the extractor reports end of input, or when a reset lands at or past a known
	 * duration; sample queues use it to decide readiness and end of stream.
	 */
	private boolean loadingFinished;

	/**
	 * Set on entry to prepare(), so prepare runs once per instance even if that run threw or ended
	 * without tracks.
	 */
	private boolean isPrepared;

	private long durationUs;
	private long lastSeekPositionUs;

	/**
	 * Extractor track ids parallel to sampleQueues: entry i is the id whose output is
	 * sampleQueues[i], and that index i later becomes the track group index.
	 */
	private int[] sampleQueueTrackIds;
	private TrackOutput[] sampleQueues;
	private TrackGroupArray tracks;
	/**
	 * These three arrays are indexed by track group index, sized in maybeFinishPrepare and null
	 * before it.
	 */
	private boolean[] trackIsAudioVideoFlags;
	private boolean[] trackEnabledStates;
	private boolean[] trackFormatNotificationSent;

	private boolean haveAudioVideoTracks;
	/**
	 * Position in microseconds a pending reset will seek to; C.TIME_UNSET means none is pending,
	 * and any other value suppresses reads.
	 */
	private long pendingResetPositionUs;

	private int enabledTrackCount;
	private long length;
	private long bytesLoaded;
	private long seekTimeUs;
	private boolean pendingExtractorSeek;

	private SeekMap seekMap;
	Uri uri;
	private MyTransferListener transferListener;
	private ExtractorHolder extractorHolder;
	private DataSpec dataSpec;
	private ExtractorInput extractorInput;
	private Extractor extractor;
	private Context context;
	MediaSourceEventListener.EventDispatcher eventDispatcher;
	private MediaPeriod.Callback callback;
	/**
	 * Cue that addSubtitle extends; readSubtitles loads it from the current track before each call
	 * and stores it back after.
	 */
	private SubtitleReader.TimedCue previousCue;
	private SpinWaiter spinWaiter;
	private String customCacheKey;
	private int subtitleTrackNumber;
	private SampleStream[] streams;

	/**
	 * Result for one decoded track: its track description and its cues in the order they were
	 * decoded.
	 */
	public static class SubtitleCues
	{
		private List<SubtitleReader.TimedCue> subtitles;
		private SubtitleTrack subtitleTrack;
		private SubtitleCues(SubtitleTrack track, List<SubtitleReader.TimedCue> cues)
		{
			subtitles = cues;
			subtitleTrack = track;
		}

		public SubtitleTrack getSubtitleTrack()
			{ return subtitleTrack; }

		public List<SubtitleReader.TimedCue> getSubtitles()
			{ return subtitles; }
	}

	/**
	 * Receives format changes from both kinds of track output; each change may complete
	 * preparation.
	 */
	private SampleQueue.UpstreamFormatChangedListener upstreamFormatChangeListener =
			new SampleQueue.UpstreamFormatChangedListener()
	{
		@Override
		public void onUpstreamFormatChanged(Format format)
		{
			ExoSubtitleExtractor.this.onUpstreamFormatChanged(format);
		}
	};

	/**
	 * The URI must have a scheme, since getScheme() is compared directly; an smb URI uses the SMB
	 * data source factory, any other scheme the default factory, and both report transfers to
	 * transferListener.
	 */
	public ExoSubtitleExtractor(Context context, Uri soundUri)
	{
		this.uri = soundUri;
		this.context = context;
		this.spinWaiter = new SpinWaiter();
		this.transferListener = new MyTransferListener();
		DataSource.Factory dataSourceFactory = soundUri.getScheme().equals("smb")
				? new SmbDataSourceFactory(context, transferListener)
				: new DefaultDataSourceFactory(context, Util.getUserAgent(context, context.getPackageName()), transferListener);

		// All default extractors are offered to ExtractorHolder, which sniffs them in order on the
		// first open.
		Extractor[] extractors = new DefaultExtractorsFactory().createExtractors();
		positionHolder = new PositionHolder();
		DataSource ds = dataSourceFactory.createDataSource();
		// The factory's source is wrapped once, and that wrapper is the only source this instance
		// opens.
		dataSource = new PrereadingDatasource(ds);
		// Reads start suppressed until a seekToUs call clears this flag.
		notifyDiscontinuity = true;
		lastSeekPositionUs = 0;
		// No reset is pending until prepare schedules one at position zero.
		pendingResetPositionUs = C.TIME_UNSET;
		extractorHolder = new ExtractorHolder(extractors, extractorOutput);
		loadCondition = new ConditionVariable();
		// Sample memory for the text queues comes from this allocator in segments of
		// C.DEFAULT_BUFFER_SEGMENT_SIZE bytes.
		allocator = new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);
		sampleQueueTrackIds = new int[0];
		sampleQueues = new TrackOutput[0];
		length = C.LENGTH_UNSET;
		durationUs = C.TIME_UNSET;
	}

	private void onUpstreamFormatChanged(Format format)
		{ maybeFinishPrepare(); }

	/**
	 * Blocks further preparation and frees the extractor; the data source is closed separately by
	 * close().
	 */
	public void release()
	{
		released = true;
		extractorHolder.release();
	}

	private void maybeFinishPrepare()
	{
		// Returns unless all of these hold: not released, not yet prepared, a seek map given and
		// endTracks reported.
		if (released || prepared || seekMap == null || !sampleQueuesBuilt)
			return;

		// Every output, real or dummy, must have a format; the first without one stops preparation
		// until its format arrives.
		for (TrackOutput sampleQueue : sampleQueues)
		{
			if (getUpstreamFormat(sampleQueue) == null)
				return;
		}

		loadCondition.close();
		int trackCount = sampleQueues.length;
		TrackGroup[] trackArray = new TrackGroup[trackCount];
		trackIsAudioVideoFlags = new boolean[trackCount];
		trackEnabledStates = new boolean[trackCount];
		trackFormatNotificationSent = new boolean[trackCount];
		// Duration comes from the seek map and may be C.TIME_UNSET; startLoading compares against
		// it only when it is set.
		durationUs = seekMap.getDurationUs();
		for (int i = 0; i < trackCount; i++)
		{
			Format trackFormat = getUpstreamFormat(sampleQueues[i]);
			// Group i wraps the format of sampleQueues[i], so group index and queue index are the
			// same number everywhere else in the class.
			trackArray[i] = new TrackGroup(trackFormat);
			String mimeType = trackFormat.sampleMimeType;
			boolean isAudioVideo = MimeTypes.isVideo(mimeType) || MimeTypes.isAudio(mimeType);
			trackIsAudioVideoFlags[i] = isAudioVideo;
			// Any single audio or video track sets the class-wide flag.
			haveAudioVideoTracks = haveAudioVideoTracks | isAudioVideo;
		}
		tracks = new TrackGroupArray(trackArray);
		prepared = true;
	}

	/**
	 * Reads the format from either output type; any other TrackOutput gives null, which keeps
	 * preparation waiting.
	 */
	private Format getUpstreamFormat(TrackOutput sampleQueue)
	{
		if (sampleQueue instanceof SampleQueue)
			return ((SampleQueue)sampleQueue).getUpstreamFormat();
		else if (sampleQueue instanceof DummySampleQueue)
			return ((DummySampleQueue)sampleQueue).getUpstreamFormat();
		return null;
	}

	/**
	 * Uri.fromFile gives a file URI, so the default data source factory is used.
	 */
	public ExoSubtitleExtractor(Context context, File file)
	{
		this(context, Uri.fromFile(file));
	}

	@Override
	public void close()
	{
		// An IOException on close is swallowed, so close() does not throw it.
		if (dataSource != null)
		{
			try
				{ dataSource.close(); }
			catch (IOException e)
				{ }
		}
	}

	/**
	 * Null until preparation has built the groups.
	 */
	public TrackGroupArray getTrackGroups()
		{ return tracks; }

	/**
	 * Runs the extractor only until the tracks are known, then schedules a rewind to time zero.
	 * The outer loop reopens the source each time the extractor asks for a seek; the inner loop
	 * reads until the extractor stops continuing or preparation completes. If the stream ends
	 * first, the loop stops with tracks still null.
	 */
	public void prepare() throws IOException, InterruptedException
	{
		if (isPrepared)
			return;
		isPrepared = true;
		long position;
		long startTime = SystemClock.uptimeMillis();
		int result = Extractor.RESULT_CONTINUE;
		while (result == Extractor.RESULT_CONTINUE && !prepared)
		{
			try
			{
				extractorInput = null;
				// Each pass opens at the offset in positionHolder: zero at first, or the offset
				// the extractor chose when it last returned RESULT_SEEK.
				position = positionHolder.position;
				dataSpec = new DataSpec(uri,
						position,
						C.LENGTH_UNSET,
						customCacheKey);
				// open() returns the bytes remaining from the position, or C.LENGTH_UNSET; adding
				// the position gives the total stream length, e.g. a 200-byte remainder opened at
				// byte 800 gives 1000.
				length = dataSource.open(dataSpec);
				if (length != C.LENGTH_UNSET)
					length += position;
				extractorInput = new DefaultExtractorInput(dataSource,
						position,
						length);
				// Sniffs only on the first pass; later passes get the cached extractor.
				extractor = extractorHolder.selectExtractor(extractorInput, dataSource.getUri());
				if (pendingExtractorSeek)
				{
					extractor.seek(position, seekTimeUs);
					pendingExtractorSeek = false;
				}

				while (result == Extractor.RESULT_CONTINUE && !prepared)
					result = extractor.read(extractorInput, positionHolder);
			}
			finally
			{
				// A seek result becomes CONTINUE so the outer loop runs again from the offset the
				// extractor wrote into positionHolder; otherwise the offset reached is saved.
				if (result == Extractor.RESULT_SEEK)
				{
					result = Extractor.RESULT_CONTINUE;
				}
				else if (extractorInput != null)
				{
					positionHolder.position = extractorInput.getPosition();
					// bytesLoaded is counted from the position this pass opened at, not from the
					// start of the stream.
					bytesLoaded = positionHolder.position - dataSpec.absoluteStreamPosition;
				}
				// The source is closed after every pass, including when an exception escapes.
				Util.closeQuietly(dataSource);
			}
		}

		// Schedules a rewind to zero; startLoading performs it if preparation succeeded, otherwise
		// the reset stays pending.
		pendingResetPositionUs = 0;
		startLoading();
		long elapsed = SystemClock.uptimeMillis() - startTime;
	}

	/**
	 * Carries out a pending reset: seeks the extractor to the seek map's point for the reset time
	 * and sets the byte offset the next open uses. It must run only with a reset pending, which
	 * the assertion checks. Example: a reset to 5 s whose seek point is at byte 40000 sets
	 * positionHolder to 40000 and clears the reset.
	 */
	private void startLoading()
	{
		if (!prepared)
			return;
		Assertions.checkState(isPendingReset());
		// A reset at or beyond a known duration leaves nothing to load, so loading is marked
		// finished instead of seeking; with a duration of 0, a reset to 0 takes this path.
		if (durationUs != C.TIME_UNSET && pendingResetPositionUs >= durationUs)
		{
			loadingFinished = true;
			pendingResetPositionUs = C.TIME_UNSET;
			return;
		}
		// The first of the returned seek points is the one at or before the reset time.
		long position = seekMap.getSeekPoints(pendingResetPositionUs).first.position;
		extractor.seek(position, pendingResetPositionUs);
		positionHolder.position = position;
		pendingResetPositionUs = C.TIME_UNSET;
	}

	/**
	 * Schedules a reset to the given time and empties the text queues; the extractor is not moved
	 * until startLoading runs. It needs the seek map, so it works only after preparation. A
	 * non-seekable stream always resets to 0, and the returned value is the position actually
	 * used.
	 */
	public long seekToUs(long positionUs)
	{
		if (!seekMap.isSeekable())
			positionUs = 0;

		lastSeekPositionUs = positionUs;
		// Clearing this re-enables reads once the reset is carried out.
		notifyDiscontinuity = false;
		pendingDeferredRetry = false;
		pendingResetPositionUs = positionUs;
		loadingFinished = false;
		TrackOutput[] sampleQueues = this.sampleQueues;
		for (TrackOutput sampleQueue : sampleQueues)
		{
			if (sampleQueue instanceof SampleQueue)
			{
				SampleQueue sq = (SampleQueue) sampleQueue;
				sq.reset();
			}
		}
		return positionUs;
	}

	/**
	 * Only text tracks can be ready, since the dummy outputs are not SampleQueues; reads are also
	 * blocked while a reset is pending or before the first seekToUs.
	 */
	private boolean isReady(int track)
	{
		TrackOutput sampleQueue = sampleQueues[track];
		return sampleQueue instanceof SampleQueue
				&& !suppressRead()
				&& ((SampleQueue)sampleQueue).isReady(loadingFinished);
	}

	private boolean isPendingReset()
		{ return pendingResetPositionUs != C.TIME_UNSET; }

	private boolean suppressRead()
		{ return notifyDiscontinuity || isPendingReset(); }

	/**
	 * trackInfo needs at least tracks.length entries. Only groups whose first format has a text
	 * track MIME type get a selection. Streams are filled in selection order, so entry
	 * i need not be group i; SampleStreamImpl carries the group index.
	 */
	public void selectSubtitleTracks(SubtitleTrackInfo[] trackInfo)
	{
		long positionUs = 0;
		// All three arrays are sized by the group count, while the selection array below holds one
		// entry per text group; selectTracks loops over the selections, so it uses only that many
		// leading slots.
		boolean[] mayRetainStreamFlags = new boolean[tracks.length];
		SampleStream[] streams = new SampleStream[tracks.length];
		boolean[] streamResetFlags = new boolean[tracks.length];
		List<ExoTrackSelection.Definition> trackSelectDefinitions = new ArrayList<ExoTrackSelection.Definition>(tracks.length);
		for (int i = 0; i < tracks.length; i++)
		{
			// Each flag mirrors whether trackInfo has an entry at the same index.
			streamResetFlags[i] = mayRetainStreamFlags[i] = trackInfo[i] != null;
			TrackGroup trackGroup = tracks.get(i);
			Format format = trackGroup.getFormat(0);
			boolean isText = format.sampleMimeType != null
					&& MimeTypes.getTrackType(format.sampleMimeType) == C.TRACK_TYPE_TEXT;
			if (isText)
				trackSelectDefinitions.add(new ExoTrackSelection.Definition(trackGroup, new int[] {0}));
		}

		// Each definition names one track, so each becomes a fixed selection of it.
		TrackSelection[] trackSelection = TrackSelectionUtil.createTrackSelectionsForDefinitions(
				trackSelectDefinitions.toArray(new ExoTrackSelection.Definition[trackSelectDefinitions.size()]),
				definition -> new FixedTrackSelection(definition.group, definition.tracks[0]));

		// Streams go into a fresh array, so none exist yet and the first loop in selectTracks
		// finds nothing to disable.
		positionUs = selectTracks(trackSelection,
				mayRetainStreamFlags,
				streams,
				streamResetFlags,
				positionUs);

		this.streams = streams;
	}

	/**
	 * Disables streams whose selection went away or may not be kept, enables a stream for each new
	 * selection, and decides whether a seek is needed. Each selection must cover exactly track 0
	 * of its group, and a group can be enabled only once; the assertions throw otherwise.
	 */
	private long selectTracks(
			TrackSelection[] selections,
			boolean[] mayRetainStreamFlags,
			SampleStream[] streams,
			boolean[] streamResetFlags,
			long positionUs)
	{
		Assertions.checkState(prepared);
		int oldEnabledTrackCount = enabledTrackCount;

		for (int i = 0; i < selections.length; i++)
		{
			if (streams[i] != null
					&& (selections[i] == null || !mayRetainStreamFlags[i]))
			{
				int track = ((SampleStreamImpl) streams[i]).track;
				Assertions.checkState(trackEnabledStates[track]);
				enabledTrackCount--;
				trackEnabledStates[track] = false;
				streams[i] = null;
			}
		}

		// On the first call a seek is needed only for a non-zero start; on later calls, only if
		// nothing was enabled before.
		boolean seekRequired = seenFirstTrackSelection
				? oldEnabledTrackCount == 0 : positionUs != 0;
		for (int i = 0; i < selections.length; i++)
		{
			if (streams[i] == null && selections[i] != null)
			{
				TrackSelection selection = selections[i];
				Assertions.checkState(selection.length() == 1);
				Assertions.checkState(selection.getIndexInTrackGroup(0) == 0);
				int track = tracks.indexOf(selection.getTrackGroup());
				Assertions.checkState(!trackEnabledStates[track]);
				enabledTrackCount++;
				trackEnabledStates[track] = true;
				streams[i] = new SampleStreamImpl(track);
				streamResetFlags[i] = true;
				if (!seekRequired)
				{
					SampleQueue sampleQueue = getSampleQueue(track);
					if (sampleQueue != null)
					{
						// Rewinds the queue to its first held sample, then tries to position it at
						// positionUs; a full seek is needed only if that fails while some samples
						// have already been read.
						sampleQueue.seekTo(sampleQueue.getFirstIndex());
						seekRequired = !sampleQueue.seekTo(positionUs,
								true)
								&& sampleQueue.getReadIndex() != 0;
					}
				}
			}
		}

		// With nothing enabled, the queues are emptied and the pending discontinuity and retry
		// flags are cleared.
		if (enabledTrackCount == 0)
		{
			pendingDeferredRetry = false;
			notifyDiscontinuity = false;
			resetSampleQueues();
		}
		else if (seekRequired)
		{
			// seekToUs resets every text queue, so every active stream is flagged as reset.
			positionUs = seekToUs(positionUs);
			for (int i = 0; i < streams.length; i++)
			{
				if (streams[i] != null)
					streamResetFlags[i] = true;
			}
		}
		seenFirstTrackSelection = true;
		return positionUs;
	}

	private void resetSampleQueues()
	{
		for (TrackOutput sampleQueue : sampleQueues)
		{
			if (sampleQueue instanceof SampleQueue)
			{
				SampleQueue queue = (SampleQueue) sampleQueue;
				queue.reset();
			}
		}
	}

	/**
	 * Lists each group that has a format the default decoder factory supports, using the first
	 * such format; it runs prepare first, so this may read the stream. The list is empty when
	 * preparation found no tracks.
	 */
	public List<SubtitleTrack> getSubtitleTracks() throws IOException, InterruptedException
	{
		long startTime = SystemClock.uptimeMillis();
		prepare();
		ArrayList<SubtitleTrack> subtitleTracks = new ArrayList<SubtitleTrack>();
		if (tracks != null)
		{
			for (int i = 0; i < tracks.length; i++)
			{
				TrackGroup trackGroup = tracks.get(i);
				Format format = null;
				for (int t = 0; t < trackGroup.length; t++)
				{
					Format f = trackGroup.getFormat(t);
					SubtitleDecoderFactory factory = SubtitleDecoderFactory.DEFAULT;
					if (factory.supportsFormat(f))
					{
						format = f;
						break;
					}
				}
				if (format != null)
					subtitleTracks.add(new SubtitleTrack(i, format, -1L));
			}
		}

		return subtitleTracks;
	}

	/**
	 * Callers must pass a text track, since a dummy track has no queue here; isReady guarantees
	 * this in readSubtitles.
	 */
	private int readData(int track, FormatHolder formatHolder, DecoderInputBuffer buffer, boolean requireFormat)
	{
		if (suppressRead())
			return C.RESULT_NOTHING_READ;
		SampleQueue sampleQueue = getSampleQueue(track);
		// The last seek position becomes the queue's start time, so the queue treats earlier
		// samples as coming before the start.
		sampleQueue.setStartTimeUs(lastSeekPositionUs);
		int result = sampleQueue.read(formatHolder, buffer, requireFormat ? SampleStream.FLAG_REQUIRE_FORMAT : 0, loadingFinished);
		// A successful read sends the one-time format notice; an empty read may trigger a deferred
		// retry.
		if (result == C.RESULT_BUFFER_READ)
			maybeNotifyTrackFormat(track);
		else if (result == C.RESULT_NOTHING_READ)
			maybeStartDeferredRetry(track);
		return result;
	}

	private SampleQueue getSampleQueue(int track)
	{
		TrackOutput sampleQueue = sampleQueues[track];
		return sampleQueue instanceof SampleQueue ? (SampleQueue)sampleQueue : null;
	}

	/**
	 * Skips a track's queued samples up to positionUs and returns how many were skipped; the count
	 * is 0 while reads are suppressed or for a non-text track.
	 */
	private int skipData(int track, long positionUs)
	{
		int skipCount;
		if (suppressRead())
			skipCount = 0;
		else
		{
			SampleQueue sampleQueue = getSampleQueue(track);
			if (sampleQueue == null)
				skipCount = 0;
			else if (loadingFinished && positionUs > sampleQueue.getLargestQueuedTimestampUs())
			{
				// Only after loading has finished, and with the target past the newest sample, may
				// the skip run to the end of the queue.
				skipCount = sampleQueue.getSkipCount(positionUs, true);
				sampleQueue.skip(skipCount);
			}
			else
			{
				skipCount = sampleQueue.getSkipCount(positionUs, false);
				sampleQueue.skip(skipCount);
			}
			if (skipCount > 0)
				maybeNotifyTrackFormat(track);
			else
				maybeStartDeferredRetry(track);
		}
		return skipCount;
	}

	/**
	 * Sends the downstream format event at most once per track, and only when an event dispatcher
	 * is set; the sent flag is recorded either way.
	 */
	private void maybeNotifyTrackFormat(int track)
	{
		if (!trackFormatNotificationSent[track])
		{
			TrackGroup trackGroup = tracks.get(track);
			Format format = trackGroup.getFormat(0);
			if (eventDispatcher != null)
			{
				int trackType = MimeTypes.getTrackType(format.sampleMimeType);
				eventDispatcher.downstreamFormatChanged(trackType, format,
						C.SELECTION_REASON_UNKNOWN, null, lastSeekPositionUs);
			}
			trackFormatNotificationSent[track] = true;
		}
	}

	/**
	 * Acts only for a track with a sample queue whose format is audio or video, and only while a
	 * deferred retry is pending: it schedules a reset to zero, blocks reads and empties all
	 * queues.
	 */
	private void maybeStartDeferredRetry(int track)
	{
		SampleQueue queue = getSampleQueue(track);
		if (queue == null)
			return;
		if (!pendingDeferredRetry || !trackIsAudioVideoFlags[track])
			return;
		pendingResetPositionUs = 0;
		pendingDeferredRetry = false;
		notifyDiscontinuity = true;
		lastSeekPositionUs = 0;
		extractedSamplesCountAtStartOfLoad = 0;
		resetSampleQueues();
	}

	/**
	 * Maps a sample MIME type to a decoder. Callers pass only formats
	 * SubtitleDecoderFactory.DEFAULT supports; types not listed are created by that factory, and
	 * any it does not support throws.
	 */
	private static SubtitleDecoder createDecoder(Format format)
	{
		String sampleMimeType = format.sampleMimeType;
		switch (sampleMimeType)
		{
			case MimeTypes.TEXT_VTT:
				return new WebvttDecoder();
			case MimeTypes.TEXT_SSA:
				return new SsaDecoder(format.initializationData);
			case MimeTypes.APPLICATION_TTML:
				return new TtmlDecoder();
			case MimeTypes.APPLICATION_MP4VTT:
				return new Mp4WebvttDecoder();
			case MimeTypes.APPLICATION_SUBRIP:
				return new SubripDecoder();
			case MimeTypes.APPLICATION_TX3G:
				return new Tx3gDecoder(format.initializationData);
			// Both CEA-608 MIME types share one decoder, which is given the MIME type and the
			// format's accessibility channel.
			case MimeTypes.APPLICATION_CEA608:
			case MimeTypes.APPLICATION_MP4CEA608:
				return new Cea608Decoder(format.sampleMimeType, format.accessibilityChannel,
						Cea608Decoder.MIN_DATA_CHANNEL_TIMEOUT_MS);
			case MimeTypes.APPLICATION_DVBSUBS:
				return new DvbDecoder(format.initializationData);
			case MimeTypes.APPLICATION_PGS:
				return new PgsDecoder();
			// Remaining types fall back to the default factory; a type it does not support reaches
			// the exception below.
			default:
				if (SubtitleDecoderFactory.DEFAULT.supportsFormat(format))
					return SubtitleDecoderFactory.DEFAULT.createDecoder(format);
				break;
		}
		throw new IllegalArgumentException("Attempted to create decoder for unsupported format");
	}

	/**
	 * Decodes every track that has a supported format and returns one SubtitleCues per such track,
	 * in track order. It returns an empty array if preparation found no tracks, and null if the
	 * callback cancels or an Exception is thrown; an Error is rethrown after the source is closed.
	 * Decoders are released and the thread priority restored on every exit.
	 */
	public SubtitleCues[] readSubtitles(SubtitleTrackProvider.SubtitleProgressCallback callback)
			throws IOException, InterruptedException, SubtitleDecoderException
	{
		SubtitleTrackInfo activeTracks[] = null;

		int oldPriority = Thread.currentThread().getPriority();
		long startTime = SystemClock.uptimeMillis();
		// The thread runs at low priority (MIN_PRIORITY + 2) for the whole conversion; the finally
		// block restores the old value.
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY+2);
		try
		{
			long conversionTime = SystemClock.uptimeMillis();
			callback.onStartSubtitleConversion();
			prepare();
			if (tracks == null)
				return new SubtitleCues[0];

			// activeTracks is indexed by track group index, which is also the sample queue index,
			// so t below addresses both.
			activeTracks = new SubtitleTrackInfo[tracks.length];
			int activeTrackCount = 0;
			for (int i = 0; i < tracks.length; i++)
			{
				TrackGroup trackGroup = tracks.get(i);
				SubtitleDecoder decoder = null;
				for (int t = 0; t < trackGroup.length; t++)
				{
					Format f = trackGroup.getFormat(t);
					SubtitleDecoderFactory factory = SubtitleDecoderFactory.DEFAULT;
					// The first supported format in the group picks the decoder; groups with none
					// stay null and are skipped everywhere after.
					if (factory.supportsFormat(f))
					{
						decoder = createDecoder(f);
						break;
					}
				}
				if (decoder != null)
				{
					activeTracks[i] = new SubtitleTrackInfo(i, decoder);
					activeTrackCount++;
				}
			}
			selectSubtitleTracks(activeTracks);
			FormatHolder formatHolder = new FormatHolder();
			// Clears the initial read block and schedules a rewind to zero; the loop's
			// startLoading call carries it out before the first open.
			seekToUs(0);

			int result = Extractor.RESULT_CONTINUE;

			// Each pass of this loop opens the source once at positionHolder.position; it repeats
			// after every extractor seek until all tracks complete.
			while (result == Extractor.RESULT_CONTINUE && activeTrackCount != 0)
			{
				long position = 0;
				if (isPendingReset())
					startLoading();

				position = positionHolder.position;
				dataSpec = new DataSpec(uri,
						position,
						C.LENGTH_UNSET,
						customCacheKey);
				length = dataSource.open(dataSpec);
				if (length != C.LENGTH_UNSET)
					length += position;
				extractorInput = new DefaultExtractorInput(dataSource,
						position,
						length);
				while (activeTrackCount != 0)
				{
					try
					{
						boolean notifiedUpdate = false;
						// Samples of tracks that nothing decodes are skipped so their queues do
						// not grow; dummy tracks skip nothing.
						for (int t = 0; t < sampleQueues.length; t++)
						{
							if (!trackEnabledStates[t])
								skipData(t, Integer.MAX_VALUE);
							else if (trackIsAudioVideoFlags[t] && isReady(t))
								skipData(t, Integer.MAX_VALUE);
						}

						boolean notifiedLoad = false;
						// Drains output repeatedly until one full pass over the tracks yields
						// nothing, so cues from every decoder are collected before more input is
						// fed.
						do
						{
							notifiedUpdate = false;
							for (int t = 0; t < activeTracks.length; t++)
							{
								SubtitleTrackInfo activeTrack = activeTracks[t];
								if (activeTrack != null && !activeTrack.isComplete())
								{
									for (;;)
									{
										SubtitleOutputBuffer subtitleOutputBuffer = activeTrack.getDecoder().dequeueOutputBuffer();
										if (subtitleOutputBuffer == null)
											break;
										// The decoder's end-of-stream output marks the track done
										// and lowers the count that ends both loops.
										if (subtitleOutputBuffer.isEndOfStream())
										{
											activeTrack.setComplete(true);
											activeTrackCount--;
											break;
										}
										// addSubtitle works on the shared previousCue field, so
										// this track's own last cue is swapped in before the call
										// and saved after it.
										previousCue = activeTrack.previousCue;
										addSubtitle(activeTrack.getCues(), subtitleOutputBuffer);
										activeTrack.previousCue = previousCue;
										subtitleOutputBuffer.release();
										notifiedUpdate = true;
										notifiedLoad = true;
									}
								}
							}
						} while (notifiedUpdate);

						long lastBufferPositionUs = Long.MAX_VALUE;
						for (int t = 0; t < activeTracks.length; t++)
						{
							SubtitleTrackInfo activeTrack = activeTracks[t];
							if (activeTrack == null || activeTrack.isInputComplete())
							    continue;

							final SubtitleDecoder decoder = activeTrack.getDecoder();

							// A buffer is held until a sample fills it; dequeueInputBuffer returns
							// null when the decoder has no free buffer, and then this track is not
							// fed this pass.
							if (activeTrack.getDecoderInputBuffer() == null)
							{
								activeTrack.setDecoderInputBuffer(decoder.dequeueInputBuffer());
								notifiedLoad = true;
							}

							if (activeTrack.getDecoderInputBuffer() != null)
							{
								SubtitleInputBuffer inputBuffer = activeTrack.getDecoderInputBuffer();
								// isReady rules out dummy tracks and suppressed reads, so readData
								// sees only a real queue.
								if (isReady(t))
								{
									int rdResult = readData(t, formatHolder, inputBuffer, false);
									if (rdResult == C.RESULT_BUFFER_READ)
									{
										// Once loading has finished, an exhausted queue can hand
										// back an end-of-stream buffer here; queued like any
										// sample, it later yields the end-of-stream output that
										// completes the track.
										activeTrack.setLastReadPositionUs(inputBuffer.timeUs);
										inputBuffer.flip();
										decoder.queueInputBuffer(inputBuffer);
										activeTrack.setDecoderInputBuffer(null);
										notifiedLoad = true;
									}
									else if (rdResult == C.RESULT_END_OF_INPUT)
									{
										activeTrack.setLastReadPositionUs(inputBuffer.timeUs);
										lastBufferPositionUs = inputBuffer.timeUs;
										inputBuffer.flip();
										decoder.queueInputBuffer(inputBuffer);
										activeTrack.setDecoderInputBuffer(null);
										activeTrack.setDecoderInputComplete(true);
										notifiedLoad = true;
									}
								}
							}
						}

						// When a track has taken its last input, every text queue drops samples
						// older than that time.
						if (lastBufferPositionUs != Long.MAX_VALUE)
							discardBuffers(lastBufferPositionUs);

						// The extractor is read only when no decoder work was done, so samples are
						// pulled one read at a time as decoding catches up.
						if (!notifiedLoad)
						{
							// Nothing left to extract; wait for the decoders to catch up.
							if (loadingFinished)
							{
								spinWaiter.spinWait(10);
								continue;
							}

							result = extractor.read(extractorInput, positionHolder);
							if (result == Extractor.RESULT_END_OF_INPUT)
							{
								// End of input marks loading finished, so the queues can report
								// end of stream to readData; the loop keeps going until the
								// decoders emit their end-of-stream outputs.
								loadingFinished = true;
								result = Extractor.RESULT_CONTINUE;
								continue;
							}

							// A seek result leaves the inner loop so the source is reopened at
							// the offset the extractor put in positionHolder.
							if (result == Extractor.RESULT_SEEK)
								break;

                            if (callback != null)
							{
								// A cancel saves the byte position, closes the source, tells the
								// callback conversion stopped and returns null without building
								// results.
								if (callback.isCancelled())
								{
									if (result != Extractor.RESULT_SEEK && extractorInput != null)
									{
										positionHolder.position = extractorInput.getPosition();
										bytesLoaded = positionHolder.position - dataSpec.absoluteStreamPosition;
									}
									Util.closeQuietly(dataSource);
									callback.onStopSubtitleConversion();
									return null;
								}
								// Progress is the byte position against the total length, which is
								// C.LENGTH_UNSET when the source did not report one.
								callback.onSubtitleProgress(startTime, extractorInput.getPosition(), length);
                            }
                        }
						else
                            spinWaiter.reset();
					}
					catch (Exception e)
					{
						// Any Exception, including decoder and I/O failures, is reported through
						// the callback with a localized message and ends the conversion with null.
						callback.onSubtitleConversionError(context.getString(R.string.subtitle_conversion_failed));
						if (result != Extractor.RESULT_SEEK && extractorInput != null)
						{
							positionHolder.position = extractorInput.getPosition();
							bytesLoaded = positionHolder.position - dataSpec.absoluteStreamPosition;
						}
						Util.closeQuietly(dataSource);
						callback.onStopSubtitleConversion();
						return null;
					}
					catch (Error e)
                    {
						if (result != Extractor.RESULT_SEEK && extractorInput != null)
						{
							positionHolder.position = extractorInput.getPosition();
							bytesLoaded = positionHolder.position - dataSpec.absoluteStreamPosition;
						}
						Util.closeQuietly(dataSource);
						callback.onStopSubtitleConversion();
						// Errors get the same cleanup but are rethrown, not reported.
						throw e;
                    }
				}

				// Leaving the inner loop after a seek keeps the offset the extractor chose;
				// otherwise the position reached is saved before the source is closed.
				if (result == Extractor.RESULT_SEEK)
				{
					result = Extractor.RESULT_CONTINUE;
				}
				else if (extractorInput != null)
				{
					positionHolder.position = extractorInput.getPosition();
					bytesLoaded = positionHolder.position - dataSpec.absoluteStreamPosition;
				}
				Util.closeQuietly(dataSource);
				// When the last track completes, the callback hears that conversion stopped; after
				// a seek the outer loop reopens the source instead.
				if (activeTrackCount == 0)
					callback.onStopSubtitleConversion();
			}

            long now = SystemClock.uptimeMillis();
			// Logs the conversion time in seconds, e.g. 2500 ms prints 2.5.
			Log.e(TAG, "Get Subtitles: " + (now - conversionTime) * .001);

			ArrayList<SubtitleCues> subtitleCues = new ArrayList<>();
			for (int i = 0; i < activeTracks.length; i++)
			{
				if (activeTracks[i] == null)
					continue;
				SubtitleTrackInfo tinfo = activeTracks[i];
				String language = tracks.get(i).getFormat(0).language;
				// Each result describes its track with the group's first format, even when a later
				// format picked the decoder.
				SubtitleTrack trackInfo = new SubtitleTrack(i, tracks.get(i).getFormat(0), -1L);
				subtitleCues.add(new SubtitleCues(trackInfo, tinfo.getCues()));
			}
			return subtitleCues.toArray(new SubtitleCues[subtitleCues.size()]);
		}
		finally
		{
			if (activeTracks != null)
			{
				for (SubtitleTrackInfo activeTrack : activeTracks)
				{
					if (activeTrack != null)
						activeTrack.getDecoder().release();
				}
			}
			Thread.currentThread().setPriority(oldPriority);
		}
	}

	/**
	 * Drops samples before positionUs from every text queue; non-text outputs hold nothing to
	 * discard.
	 */
	private void discardBuffers(long positionUs)
	{
		for (int i = 0; i < sampleQueues.length; i++)
		{
			SampleQueue sampleQueue = getSampleQueue(i);
			if (sampleQueue != null)
				sampleQueue.discardTo(positionUs, false, true);
		}
	}

	/**
	 * Turns each event time of a decoded buffer into a TimedCue at buffer time plus the event
	 * offset, and ends the cue before it at that same time. An event with no cues still ends the
	 * previous cue but is not added itself; e.g. events at 1 s (one cue) and 4 s (empty) give one
	 * cue from 1 s to 4 s.
	 */
	private void addSubtitle(ArrayList<SubtitleReader.TimedCue> cues, SubtitleOutputBuffer buffer)
	{
		// Add in each cue event
		for (int i = 0; i < buffer.getEventTimeCount(); i++)
		{
			long offsetUs = buffer.getEventTime(i);
			// previousCue holds the last cue of the track being decoded, so the next event of
			// that track sets its end time.
			if (previousCue != null)
				previousCue.setEndTime(buffer.timeUs + offsetUs);
			List<Cue> cueList = buffer.getCues(offsetUs);
			previousCue = new SubtitleReader.TimedCue(buffer.timeUs + offsetUs, cueList);
			if (cueList.size() == 0)
				continue;

			cues.add(previousCue);
		}
	}

	private void maybeThrowError() throws IOException
	{
	}

	/**
	 * Callback target the chosen extractor reports tracks, the end of tracks and the seek map to;
	 * the last two each retry finishing preparation.
	 */
	private ExtractorOutput extractorOutput = new ExtractorOutput()
	{
		@Override
		public TrackOutput track(int id, int type)
		{
			int trackCount = sampleQueues.length;
			for (int i = 0; i < trackCount; i++)
			{
				// A repeated id returns the output created for it the first time.
				if (sampleQueueTrackIds[i] == id)
					return sampleQueues[i];
			}

			TrackOutput trackOutput;
			// Only text tracks get a real queue; any other type gets a DummySampleQueue, so its
			// bytes are consumed and dropped.
			if (type == C.TRACK_TYPE_TEXT)
			{
				SampleQueue queue = SampleQueue.createWithoutDrm(allocator);
				queue.setUpstreamFormatChangeListener(upstreamFormatChangeListener);
				trackOutput = queue;
			}
			else
			{
				DummySampleQueue dummy = new DummySampleQueue();
				dummy.setUpstreamFormatChangeListener(upstreamFormatChangeListener);
				trackOutput = dummy;
			}

			// Both arrays grow by one in step, keeping id and output at the same index.
			sampleQueueTrackIds = Arrays.copyOf(sampleQueueTrackIds, trackCount + 1);
			sampleQueueTrackIds[trackCount] = id;
			sampleQueues = Arrays.copyOf(sampleQueues, trackCount + 1);
			sampleQueues[trackCount] = trackOutput;
			return trackOutput;
		}

		@Override
		public void endTracks()
		{
			// Marks the track list complete; without this, preparation cannot finish even when
			// every format is known.
			sampleQueuesBuilt = true;
			maybeFinishPrepare();
		}

		@Override
		public void seekMap(SeekMap seekMap)
		{
			ExoSubtitleExtractor.this.seekMap = seekMap;
			maybeFinishPrepare();
		}
	};
}
