/*
 * Supplies ExoPlayer with data sources that stream media bytes from SMB shares. Each
 * createDataSource call yields a new source that resolves the URI to an SMB path, opens it through
 * the provider current for the context, and seeks to the requested position. The source reports
 * start, progress and end events to an optional transfer listener. open must come before read, and
 * close can be called repeatedly but fires the end event at most once after a successful open.
 */
package com.daltevo.exoplayer;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;
import com.daltevo.smb.SmbByteStreamReader;
import com.daltevo.smb.SmbPath;
import com.daltevo.smb.SmbProvider;

import java.io.IOException;

public class SmbDataSourceFactory implements DataSource.Factory {
    public static final String NET_PLAYER_USER_AGENT = "com.daltevo.NetPlayer";
    private final DataSource.Factory baseDatasourceFactory;
    private final Context context;
    private TransferListener listener;

    public Context getContext() {
        return context;
    }

    public SmbDataSourceFactory(Context context) {
        this(context, null);
    }

    public SmbDataSourceFactory(Context context, TransferListener listener) {
        this.context = context;
        this.listener = listener;
        baseDatasourceFactory = new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), NET_PLAYER_USER_AGENT), listener);
    }

    @Override
    public DataSource createDataSource() {
        // The new source starts with the listener given to this factory; the source's own
        // addTransferListener later replaces it.
        return new MyDataSource(context, listener);
    }

    /**
     * Reads files from SMB shares through the current SmbProvider.
     */
    private static class MyDataSource implements DataSource {

        private DataSpec dataSpec;
        private boolean opened;
        /**
         * Absolute file position of the next byte to read, advanced by each successful read.
         */
        private long fileOffset = 0;
        private Uri uri;
        /**
         * Absolute end offset in the file, not a byte count: the start position plus the requested
         * or remaining length.
         */
        private long length;
        private SmbByteStreamReader smbReader;
        boolean closed;
        private TransferListener listener;
        private SmbProvider provider;

        MyDataSource(Context context, TransferListener listener) {
            this.listener = listener;
            // The provider is fetched once, so this source keeps using the provider that was
            // current when it was created.
            provider = SmbProvider.getCurrentInstance(context);
        }

        @Override
        public void addTransferListener(TransferListener transferListener) {
            // Replaces, rather than adds to, the single listener.
            listener = transferListener;
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            // Reopening without a close releases the previous reader first, so only one SMB handle
            // is held per source.
            if (smbReader != null) {
                smbReader.close();
                smbReader = null;
            }
            this.dataSpec = dataSpec;
            uri = dataSpec.uri;
            SmbPath smbPath = SmbPath.fromUri(uri);
            smbReader = provider.open(smbPath, null);
            opened = true;
            closed = false;
            // C.LENGTH_UNSET falls back to the file size remaining after the start position.
            long dataLength = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : smbReader.size() - dataSpec.absoluteStreamPosition;
            // Example: start position 1000, unset length, 5000-byte file gives dataLength 4000 and
            // an end offset of 5000.
            length = dataSpec.absoluteStreamPosition + dataLength;

            fileOffset = dataSpec.absoluteStreamPosition;
            smbReader.seek(fileOffset);
            if (listener != null)
                listener.onTransferStart(this, dataSpec, true);
            // Returns the byte count to be read, not the end offset.
            return dataLength;
        }

        @Override
        public int read(byte[] target, int offset, int length) throws IOException {
            // A zero-byte request returns 0 before the end-of-input check.
            if (length == 0)
                return 0;
            // End of input is reached when the offset meets the absolute end offset, not the file
            // size.
            if (fileOffset == this.length)
                return C.RESULT_END_OF_INPUT;
            // adjust length so we don't attempt to read more than requested.
            if (fileOffset + length > this.length)
                length = (int)(this.length - fileOffset);

            // Seeking before every read keeps the reader aligned with fileOffset.
            smbReader.seek(fileOffset);
            int bytesRead = smbReader.read(target, offset, length);
            // A -1 from the reader maps to ExoPlayer's end-of-input result.
            if (bytesRead == -1)
                return C.RESULT_END_OF_INPUT;

            fileOffset += bytesRead;

            if (listener != null)
                listener.onBytesTransferred(this, dataSpec, true, bytesRead);
            return bytesRead;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public void close() throws IOException {
            // The closed flag makes repeated close calls do nothing.
            if (!closed) {
                closed = true;
                try {
                    if (smbReader != null) {
                        smbReader.close();
                        smbReader = null;
                    }
                }
                finally {
                    // Runs even if closing the reader throws, so the end event still fires for an
                    // opened source.
                    if (opened) {
                        opened = false;
                        if (listener != null)
                            listener.onTransferEnd(this, dataSpec, true);
                    }
                }
            }
        }
    }
}
