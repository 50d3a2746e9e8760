/*
 * Gives an Android app read access to SMB file servers. It finds servers by NetBIOS browsing,
 * lists shares over the server-service RPC pipe, lists directories through SMB sessions, and
 * streams file contents through a buffered, seekable reader. That reader also backs a
 * MediaDataSource that is used to pull track tags. The NetBIOS name-service context and the SMB
 * client are built lazily under one lock and shared by every operation. After close() each lazy
 * getter throws IllegalStateException. Errors from the SMB, RPC and socket layers are turned into
 * localized SmbException types, or into AuthenticationRequiredException carrying the server GUID
 * so the caller can ask for credentials.
 */
package com.daltevo.smb;

import android.content.Context;
import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.util.Log;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileAllInformation;
import com.hierynomus.msfscc.fileinformation.FileFullDirectoryInformation;
import com.hierynomus.mssmb.SMB1NotSupportedException;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.protocol.transport.TransportException;
import com.hierynomus.security.bc.BCSecurityProvider;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.common.SMBRuntimeException;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.rapid7.client.dcerpc.mssrvs.ServerService;
import com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo1;
import com.rapid7.client.dcerpc.transport.RPCTransport;
import com.rapid7.client.dcerpc.transport.SMBTransportFactories;
import com.solmezo.nbns.NetBiosClient;
import com.solmezo.nbns.NetbiosAddress;
import com.solmezo.nbns.NetbiosContext;
import com.solmezo.nbns.NetbiosName;
import com.solmezo.nbns.NetbiosNameType;
import com.daltevo.common.LocalizedIoException;
import com.daltevo.common.ThreadHelper;
import com.daltevo.common.Utility;
import com.daltevo.media.MediaResource;
import com.daltevo.media.TrackMetadata;
import com.daltevo.netcaster.R;
import com.daltevo.readers.IoInterrupedException;
import com.daltevo.readers.WrappedInputStream;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Owns one NetBIOS context and one SMB client, both created on first use and released together by
 * close(). Callers usually share a single provider through getCurrentInstance rather than
 * constructing their own.
 */
public class SmbProvider implements Closeable
{
    private static final String TAG = "SmbProvider";

    /**
     * Size in bytes for two things: the SMB client's negotiated buffer and each reader's
     * read-ahead buffer, until setBufferSize changes the latter.
     */
    private static final int DEFAULT_BUFFER_SIZE = 65536;


    /**
     * Repeats the name-service callbacks under this provider's own type, so callers register
     * through addDeviceObserver and removeDeviceObserver without handling the name client
     * directly.
     */
    public interface DeviceObserver extends NetBiosClient.NamesChangedListener
    {
        @Override
        void onNameAdded(NetbiosName name, InetAddress address);
        @Override
        void onNameRemoved(NetbiosName name);
    }

    /**
     * Guards closed, netbiosContext and client, so lazy creation and close() cannot interleave and
     * leave a half-built or leaked object.
     */
    private final Object LOCK = new Object();


    private final Context context;
    /**
     * Keeps the application context rather than the caller's, because the provider can outlive the
     * calling component through the static cache. The password registry is bound here once and
     * reused for every credential lookup.
     */
    public SmbProvider(Context context)
    {
        this.context = context.getApplicationContext();
        this.passwordRegistry = SmbPasswordRegistry.getInstance(getContext());
    }

    /**
     * Held weakly, so a provider that no caller references can be collected; its finalize then
     * closes the client and the name context.
     */
    private static WeakReference<SmbProvider> instance = null;
    private static final Object INSTANCE_LOCK = new Object();
    /**
     * Returns the cached provider while it is still reachable, otherwise builds a new one and
     * caches it weakly. The whole check-and-create runs under INSTANCE_LOCK, so two threads
     * calling at once receive the same provider.
     */
    public static SmbProvider getCurrentInstance(Context context)
    {
        synchronized (INSTANCE_LOCK)
        {
            SmbProvider provider = null;
            if (instance != null)
            {
                provider = instance.get();
            }
            if (provider == null)
            {
                provider = new SmbProvider(context);
                instance = new WeakReference<SmbProvider>(provider);
            }
            return provider;
        }
    }

    // Drops the cached instance so that the next caller gets a new provider.
    public static void onNetworkConnected()
    {
        synchronized (INSTANCE_LOCK)
        {
            // The previous provider is only forgotten here, not closed. Callers that still hold it
            // keep using its client until they close it or it is finalized.
            instance = null;
        }
    }

    /**
     * Resolves the host through NetBIOS, connects without authenticating, and reads the GUID the
     * server reported during protocol negotiation. An IOException from connect reaches the caller
     * as is, not wrapped as it is in getConnection.
     */
    public UUID getServerGuid(SmbPath path) throws IOException
    {
        String hostName = path.getServerName();
        String serverName = resolveServerName(hostName);
        SMBClient client = getSmbClient();
        Connection connection = client.connect(serverName);
        return connection.getConnectionContext().getServerGuid();
    }

    /**
     * Same as the path form, but connects to an already known address and skips name resolution.
     */
    public UUID getServerGuid(InetAddress inetAddress) throws IOException
    {
        SMBClient client = getSmbClient();
        Connection connection = client.connect(inetAddress.getHostAddress());
        return connection.getConnectionContext().getServerGuid();
    }

    /**
     * Succeeds only if listing the path with the given credentials succeeds. Otherwise the
     * listing's AuthenticationRequiredException or SmbException propagates. On success it returns
     * the server GUID, which is the key the password registry uses for saved credentials. For a
     * root path the listing is a NetBIOS browse, and the credentials are not used.
     */
    public UUID verifyPassword(AuthenticationContext authenticationContext, SmbPath path) throws IOException
    {
        list(authenticationContext, path);
        getSmbClient();

        Connection connection = getConnection(resolveServerName(path.getServerName()));
        list(authenticationContext, path);
        return connection.getConnectionContext().getServerGuid();
    }

    /**
     * Registers with the shared name client, creating the NetBIOS context on first use. It throws
     * IllegalStateException once the provider is closed.
     */
    public void addDeviceObserver(DeviceObserver observer)
    {
        getNetbiosContext().getNetbiosClient().addNamesChangedListener(observer);
    }


    /**
     * Removes from the same shared name client. It also creates the context if none exists yet,
     * and throws after close.
     */
    public void removeDeviceObserver(DeviceObserver observer)
    {
        getNetbiosContext().getNetbiosClient().removeNamesChangedListener(observer);
    }



    private Context getContext()
    {
        return context;
    }

    /**
     * Set once by close() and never cleared. getNetbiosContext and getSmbClient check it before
     * handing out anything.
     */
    private boolean closed = false;
    private String mimeType;
    private NetbiosContext netbiosContext = null;

    /**
     * Builds the context on first call and links it back to this provider. The closed check comes
     * first, so after close() it throws even though the context field is already null.
     */
    private NetbiosContext getNetbiosContext()
    {
        synchronized (LOCK)
        {
            if (closed) {
                throw new IllegalStateException("Closed.");
            }
            if (netbiosContext == null)
            {
                netbiosContext = MyNetbiosContext.build();
                netbiosContext.setParentReference(this);
            }
            return netbiosContext;
        }
    }

    /**
     * Only paths below share level touch the network. A null or root path yields a synthetic
     * server entry (null server name for a null path), and a share-level path yields a synthetic
     * share entry.
     */
    public SmbFileInfo getFileInfo(SmbPath path) throws SmbException, AuthenticationRequiredException {
        if (path == null || path.isRoot())
        {
            return SmbFileInfo.makeServerInfo(path == null ? null : path.getServerName());
        } else if (path.isShare())
        {
            return SmbFileInfo.makeShareInfo(path.getShareName());
        } else {
            return getSmbFileInfo(path);
        }

    }

    /**
     * Runs resolve, connect, credential lookup (saved or anonymous), authenticate, connect share
     * and query, in that order. Session and share are both closed by try-with-resources before the
     * result is returned. resolveServerName and getConnection run outside the try, so their
     * SmbException propagates directly. Failures inside the try all go through handleException.
     */
    private SmbFileInfo getSmbFileInfo(SmbPath path) throws SmbException, AuthenticationRequiredException {
        String serverName = resolveServerName(path.getServerName());

        Connection connection = getConnection(serverName);
        AuthenticationContext ac = getAuthenticationContext(connection, path);
        try (Session session = connection.authenticate(ac)) {
            try (DiskShare share = (DiskShare) session.connectShare(path.getShareName())) {
                // A share the session could not attach is reported as a missing file;
                // handleException maps this to SmbFileNotFoundException for the path.
                if (!share.isConnected()) {
                    throw new FileNotFoundException();
                }
                String filePath = path.getPath();
                // A path with no part below the share stands for the share's root directory, which
                // the query addresses as the empty string.
                if (filePath == null) filePath = "";
                FileAllInformation information = share.getFileInformation(filePath);
                return new SmbFileInfo(information);
            }
        }
        catch (Exception error)
        {
            throw handleException(error, path);
        }
    }

    /**
     * True only for an IOException whose direct cause is an ErrnoException with EPERM. Deeper
     * causes in the chain are not examined, and any non-IOException returns false.
     */
    private boolean isNetworkPermissionDeniedException(Exception error)
    {
        if (!(error instanceof IOException))
        {
            return false;
        }
        Throwable cause = error.getCause();
        if (cause instanceof ErrnoException)
        {
            ErrnoException errnoException = (ErrnoException)cause;
            // network permission denied.
            return errnoException.errno == OsConstants.EPERM;
        } else
        {
            return false;
        }
    }

    /**
     * Walks the cause chain until an SMB1NotSupportedException is found (true) or the chain ends,
     * either with a null cause or a cause equal to the current exception (false).
     */
    private boolean isSmb1Exception(Throwable error)
    {
        for (;;)
        {
            if (error instanceof SMB1NotSupportedException)
            {
                return true;
            }
            if ((error.getCause() == null || error.getCause() == error))
            {
                return false;
            }
            error = error.getCause();
        }
    }

    /**
     * Never returns normally: every branch throws. The RuntimeException return type lets callers
     * write throw handleException(...), so the compiler treats the catch block as ending there.
     * The EPERM and SMB1 checks come before the type checks. Because the SMB1 check searches the
     * whole cause chain, an SMB1 refusal is reported as such even when it is wrapped in a type a
     * later branch would match, such as TransportException.
     */
    private RuntimeException handleException(Exception error, SmbPath path) throws SmbException, AuthenticationRequiredException {
        if (isNetworkPermissionDeniedException(error))
        {
            throw new NetworkPermissionException(context, error);
        }
        if (isSmb1Exception(error))
        {
            throw new SmbException(context,R.string.smb1_not_supported ,error);
        }
        // Transport failures are shown with the protocol-not-supported text, filled in with the
        // exception's message.
        if (error instanceof com.hierynomus.protocol.transport.TransportException)
        {
            TransportException te = (TransportException)error;
            throw new SmbException(String.format(getContext().getString(R.string.protocol_not_supported_1cause), Utility.getExceptionMessage(error)), te);
        } else if (error instanceof java.net.UnknownHostException)
        {
            throw new SmbException(getContext().getString(R.string.host_not_found_1host,error.getMessage()));
        } else if (error instanceof FileNotFoundException)
        {
            throw new SmbFileNotFoundException(context, path);
        } else if (error instanceof SMBRuntimeException)
        {
            throw new SmbException(String.format(getContext().getString(R.string.unexpected_error_1cause),
                    Utility.getExceptionMessage(error)));
        }
        else if (error instanceof AuthenticationRequiredException)
        {
            throw (AuthenticationRequiredException)error;
        } else if (error instanceof RuntimeException)
        {
            throw (RuntimeException)error;
        }
        else {
            throw new SmbException(String.format(getContext().getString(R.string.unexpected_error_1cause), Utility.getExceptionMessage(error)),
                    error);
        }
    }

    /**
     * Linear search of ntStatusMessageids; the first entry with the same status wins. A matching
     * entry with a string id gives the localized text, and one with id 0 gives status.toString().
     * A status missing from the table gives smb_unknown_error. Example: STATUS_ACCESS_DENIED
     * yields the smb_access_denied string, while STATUS_TIMEOUT, listed without an id, yields its
     * toString.
     */
    static String getSmbErrorMessage(Context context, com.hierynomus.mserref.NtStatus status)
    {
        for (SmbErrorMessage msg: ntStatusMessageids)
        {
            if (msg.getStatus() == status)
            {
                int messageId = msg.getMessageId();
                if (messageId == 0)
                {
                    return status.toString();
                }
                return context.getString(messageId);
            }
        }
        return context.getString(R.string.smb_unknown_error);
    }

    /**
     * Always throws. Disabled account, access denied and logon failure become
     * AuthenticationRequiredException, tagged with the server GUID and path so the caller can
     * prompt and save credentials for that server. STATUS_NO_SUCH_FILE becomes
     * SmbFileNotFoundException. Every other status becomes SmbException with the table message. In
     * listFiles and listShares the thrown exception then passes through the outer catch into
     * handleException.
     */
    private  RuntimeException handleSmbAuthenticationException(com.hierynomus.mssmb2.SMBApiException error, Connection connection, SmbPath path) throws AuthenticationRequiredException, SmbException {
        String errorMessage = getSmbErrorMessage(context, error.getStatus());
        switch (error.getStatus())
        {
            case STATUS_ACCOUNT_DISABLED:
            case STATUS_ACCESS_DENIED:
            case STATUS_LOGON_FAILURE:
                throw new AuthenticationRequiredException(errorMessage, connection.getConnectionContext().getServerGuid(), path);
            case STATUS_NO_SUCH_FILE:
                throw new SmbFileNotFoundException(context, path);
            default:
                throw new SmbException(errorMessage);
        }

    }

    /**
     * Uses saved credentials from the password registry, or an anonymous session when none are
     * saved.
     */
    public List<SmbFileInfo> list(SmbPath path) throws SmbException, AuthenticationRequiredException
    {
        return list(null, path);
    }
    /**
     * Dispatches on path depth: null or root lists NetBIOS file servers, server level lists
     * shares, and anything deeper lists a directory. A non-null authenticationContext replaces the
     * registry lookup for shares and files and is ignored for the server browse.
     */
    public List<SmbFileInfo> list(AuthenticationContext authenticationContext, SmbPath path) throws SmbException, AuthenticationRequiredException {
        if (path == null || path.isRoot())
        {
            return listServers();
        } else if (path.isServer())
        {
            return listShares(authenticationContext, path);
        } else {
            return listFiles(authenticationContext, path);
        }
    }

    /**
     * Resolves and connects before the try, so a host-not-found or connect failure surfaces as the
     * SmbException those methods throw. The inner catch sends SMB status errors from authenticate,
     * connectShare and list to the status mapping. The outer catch sends everything else,
     * including what the inner one threw, through handleException.
     */
    private List<SmbFileInfo> listFiles(AuthenticationContext authenticationContext, SmbPath path) throws SmbException, AuthenticationRequiredException {
        Connection connection = getConnection(resolveServerName(path.getServerName()));
        if (authenticationContext == null)
        {
            authenticationContext = getAuthenticationContext(connection, path);
        }
        try
        {
            try (Session session = connection.authenticate(authenticationContext))
            {
                try (DiskShare share = (DiskShare) session.connectShare(path.getShareName()))
                {
                    if (!share.isConnected())
                    {
                        throw new java.io.FileNotFoundException();
                    }
                    String filePath = path.getPath();
                    if (filePath == null) filePath = "";
                    List<FileFullDirectoryInformation> information = share.list(filePath,FileFullDirectoryInformation.class);
                    // Sized for every returned entry; the filtered result can be smaller.
                    List<SmbFileInfo> result = new ArrayList<>(information.size());
                    for (FileFullDirectoryInformation item: information)
                    {
                        // Drops every name starting with a dot. For entries ".", "..", ".hidden"
                        // and "Music", only "Music" is kept.
                        if (!item.getFileName().startsWith("."))
                        {
                            result.add(new SmbFileInfo(item));
                        }
                    }
                    return result;
                }
            } catch (SMBApiException error)
            {
                throw handleSmbAuthenticationException(error, connection, path);
            }
        }
        catch (Exception error)
        {
            throw handleException(error, path);
        }
    }

    /**
     * Resolution goes through the NetBIOS context, so a closed provider throws
     * IllegalStateException instead of SmbHostNotFoundException.
     */
    public InetAddress getInetAddress(String serverName) throws SmbHostNotFoundException
    {
        // return Server IP address.
        try {
            return getNetbiosContext().getHostAddress(serverName);
        } catch (java.net.UnknownHostException error)
        {
            throw new SmbHostNotFoundException(context, serverName);
        }
    }

    /**
     * Returns the dotted address text rather than the name, and that text is what getConnection
     * hands to the SMB client's connect. An unresolvable name becomes SmbHostNotFoundException.
     */
    private String resolveServerName(String serverName) throws SmbException {
        // return Server IP address.
        try {
            return getNetbiosContext().getHostAddress(serverName).getHostAddress();
        } catch (java.net.UnknownHostException error)
        {
            throw new SmbHostNotFoundException(context, serverName);
        }
    }


    /**
     * Parses the Uri without the scheme check that open(Uri) performs. Nothing is opened on the
     * network until the data source is first read or sized.
     */
    public MediaDataSource createMediaDataSource(Uri uri) throws AuthenticationRequiredException, SmbException {
        return createMediaDataSource(SmbPath.fromUri(uri));

    }

    /**
     * SMB client that keeps a reference to the owning provider and drops it when closed.
     */
    private static class MySMBClient extends SMBClient {

        private SmbProvider smbProvider;

        MySMBClient( SmbConfig config) {
            super(config);
        }

        public void setParent(SmbProvider provider)
        {
            this.smbProvider = provider;
        }

        @Override
        public void close()
        {
            super.close();
            smbProvider = null;
        }

    };

    /**
     * Created lazily by getSmbClient and nulled by close(), so after close the closed check in
     * getSmbClient always runs.
     */
    private MySMBClient client = null;

    /**
     * Builds one client for the provider's lifetime: Bouncy Castle as the crypto provider,
     * multi-protocol negotiation enabled, and a 64 KiB buffer. The closed test sits inside the
     * null branch, which is enough because close() nulls the client.
     */
    private SMBClient getSmbClient()
    {
        synchronized (LOCK)
        {
            if (client == null) {
                if (closed) throw new IllegalStateException("Closed");
                SmbConfig config = SmbConfig.builder()
                        .withSecurityProvider(new BCSecurityProvider())
                        .withMultiProtocolNegotiate(true)
                        .withBufferSize(DEFAULT_BUFFER_SIZE)
                        .build();
                client = new MySMBClient(config);
                client.setParent(this);
            }
            return client;
        }
    }

    /**
     * Connects through the shared client. Any IOException from connect becomes SmbException with
     * the unable-to-connect text, with the original kept as the cause.
     */
    private Connection getConnection(String serverName) throws SmbException {
        try {
            SMBClient client = getSmbClient();
            return client.connect(serverName);
        } catch (IOException error)
        {
            throw new SmbException(context.getString(R.string.unable_to_connect),error);
        }
    }

    /**
     * Credential store looked up by server GUID and path. Each reader fetches its own instance
     * through the same getInstance call.
     */
    private final SmbPasswordRegistry passwordRegistry;

    /**
     * Looks up credentials by the GUID the server reported when connecting, so saved passwords are
     * found by server identity rather than by name or address. No entry means an anonymous
     * session.
     */
    private AuthenticationContext getAuthenticationContext(Connection connection, SmbPath path)
    {
        UUID serverGuid = connection.getConnectionContext().getServerGuid();
        SmbPasswordRegistry.PasswordEntry entry = passwordRegistry.getPassword(serverGuid,path,true);
        if (entry != null)
        {
            return new AuthenticationContext(entry.getUserId(),entry.getPassword().toCharArray(), entry.getDomain());
        } else {
            return AuthenticationContext.anonymous();
        }
    }

    /**
     * Opens the server-service RPC pipe over an authenticated session and enumerates shares at
     * info level 1. Only entries that SmbShareType classifies as Share are kept. Unlike listFiles,
     * name resolution and connecting run inside the outer try, so their failures also pass through
     * handleException.
     */
    private List<SmbFileInfo> listShares(AuthenticationContext authenticationContext, SmbPath path) throws SmbException, AuthenticationRequiredException {
        try
        {
            Connection connection = getConnection(resolveServerName(path.getServerName()));
            if (authenticationContext == null)
            {
                authenticationContext = getAuthenticationContext(connection, path);
            }
            try (Session session = connection.authenticate(authenticationContext))
            {
                List<SmbFileInfo> result = new ArrayList<SmbFileInfo>();

                RPCTransport transport = SMBTransportFactories.SRVSVC.getTransport(session);
                ServerService serverService = new ServerService(transport);

                List<NetShareInfo1> shares = serverService.getShares1();

                for (NetShareInfo1 share : shares) {
                    if (SmbShareType.fromStype(share.getNetName(),share.getType()) == SmbShareType.Share) {
                        result.add(SmbFileInfo.makeShareInfo(share.getNetName()));
                    }
                }

                return result;
            } catch (SMBApiException error)
            {
                throw handleSmbAuthenticationException(error, connection, path);
            }
        }
        catch (Exception error)
        {
            throw handleException(error, path);
        }
    }


    /**
     * Browses for names of the file-server type. An EPERM IOException becomes
     * NetworkPermissionException; any other IOException is swallowed and gives an empty list,
     * because browseByType is the only call that can throw it. A closed provider throws
     * IllegalStateException from getNetbiosContext, which is not caught here.
     */
    public List<SmbFileInfo> listServers() throws NetworkPermissionException {
        List<SmbFileInfo> result = new ArrayList<>();
        try {
            NetbiosAddress[] addresses = getNetbiosContext().getNetbiosClient().browseByType(NetbiosNameType.FileServer,false);
            for (int i = 0; i < addresses.length; ++i )
            {
                result.add(SmbFileInfo.makeServerInfo(addresses[i].getName().getTrimmedName()));
            }
        } catch (IOException error)
        {
            if (isNetworkPermissionDeniedException(error))
            {
                throw new NetworkPermissionException(context, error);
            }
        }
        return result;
    }


    /**
     * Idempotent under LOCK. closed is set before anything is released, so concurrent lazy getters
     * refuse to rebuild what is being closed. The NetBIOS context closes first, then the SMB
     * client.
     */
    @Override
    public void close()
    {
        synchronized (LOCK)
        {
            if (!closed)
            {
                closed = true;
                if (this.netbiosContext != null)
                {
                    netbiosContext.close();
                    netbiosContext = null;
                }
                if (this.client != null)
                {
                    this.client.close();
                    this.client = null;
                }
            }
        }
    }

    /**
     * Releases the client and name context when a provider dropped from the weak cache is
     * collected without an explicit close.
     */
    @Override
    protected void finalize() throws Throwable
    {
        close();
        super.finalize();
    }

    public SmbByteStreamReader open(Uri uri) throws AuthenticationRequiredException, SmbException {
        return open(uri, null);
    }
    /**
     * Accepts only Uris whose scheme is exactly "smb", compared case-sensitively. A null mimeType
     * makes the reader derive one from the file extension.
     */
    public SmbByteStreamReader open(Uri uri, String mimeType) throws AuthenticationRequiredException, SmbException {
        if (!"smb".equals(uri.getScheme()))
        {
            throw new IllegalArgumentException("Not an smb Uri.");
        }
        return open(SmbPath.fromUri(uri),mimeType);
    }

    public SmbByteStreamReader open(SmbPath path, String mimeType) throws AuthenticationRequiredException,  SmbException {
        return open(path,null,mimeType);
    }
    /**
     * The reader owns its session, share and file handle. If opening fails partway it is closed
     * here, releasing whatever was acquired, and the error is rethrown. Catching Throwable and
     * rethrowing compiles under the declared exceptions because Java's precise rethrow only lets
     * through what the try body can throw.
     */
    public SmbByteStreamReader open(SmbPath path, AuthenticationContext authenticationContext, String mimeType) throws AuthenticationRequiredException,  SmbException {
        SmbByteStreamReaderImplementation reader  = new SmbByteStreamReaderImplementation(this);
        this.mimeType = mimeType;
        try {
            reader.open(path,authenticationContext,mimeType);
        } catch (Throwable error)
        {
            reader.close();
            throw error;
        }
        return reader;

    }

    /**
     * Only stores the provider and path; the first readAt or getSize opens the reader.
     */
    public MediaDataSource createMediaDataSource(SmbPath path) throws AuthenticationRequiredException, SmbException {
        return new SmbMediaDataSource(this,path);
    }

    /**
     * Returns null when the path has no parent, so the album fallback then stays empty.
     */
    private static String getParentDirectoryName(SmbPath path)
    {
        SmbPath parent = path.getParent();
        if (parent != null)
        {
            return parent.getName();
        }
        return null;
    }

    /**
     * Builds metadata from the path alone, enriched with tags when the file is audio and tag
     * extraction is available. The mime type comes from the extension. Album falls back to the
     * parent folder name, and album ID is the parent path string, so every track in one folder
     * shares an album ID. Duration stays -1 unless the retriever reports one.
     */
    public TrackMetadata getTrackMetadata(String deviceId, SmbPath path) throws AuthenticationRequiredException, SmbException
    {
        String mimeType = SmbFileInfo.getMimeTypeFromExtension(path.getPath());
        TrackMetadata metadata = new TrackMetadata();
        metadata.setDeviceID(deviceId);
        long duration = -1;
        if (mimeType.startsWith("audio/"))
        {
            // MediaDataSource and setDataSource(MediaDataSource) require API 23, so older devices
            // skip tag reading and keep only the fallbacks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                MediaDataSource dataSource = new SmbMediaDataSource(this, path);
                try {
                    retriever.setDataSource(dataSource);
                    metadata.setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
                    metadata.setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
                    metadata.setAlbumArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST));
                    metadata.setTrackArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
                    String trackNumber = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
                    // Non-numeric values such as "3/12" make parseInt throw; that is ignored, and
                    // the track number is left unset.
                    if (trackNumber != null)
                    {
                        try {
                            metadata.setOriginalTrackNumber(Integer.parseInt(trackNumber));
                        } catch (Exception ignored)
                        {
                        }
                    }
                    // The retriever reports duration in milliseconds. A parse failure here lands
                    // in the outer catch, which logs it but keeps the tags already set above.
                    String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (durationText != null)
                    {
                        duration = Long.parseLong(durationText);
                    }
                } catch (Exception error)
                {
                    Log.w(TAG, "MediaMetadataRetriever failed: " + path.toString(), error);
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception ignored)
                    {
                    }
                    try {
                        dataSource.close();
                    } catch (IOException ignored)
                    {
                    }
                }
            }
            if (Utility.isNullOrEmpty(metadata.getAlbum()))
            {
                metadata.setAlbum(getParentDirectoryName(path));
            }
            metadata.setAlbumID(path.getParent().toString());
        }
        if (Utility.isNullOrEmpty(metadata.getTitle()))
        {
            String filePath = path.getPath();
            int lastSeparator = filePath.lastIndexOf('\\');
            // Falls back to the last backslash-separated component. For example
            // "Music\\Album\\01.mp3" gives "01.mp3", and a path with no backslash is used whole.
            metadata.setTitle(lastSeparator != -1 ? filePath.substring(lastSeparator + 1) : filePath);
        }
        // Forms the resource URL from the path text with backslashes turned into forward slashes.
        String url = "smb:" + path.toString().replace('\\', '/');
        metadata.addResource(new MediaResource(url, mimeType, duration, 0L));
        metadata.setUpnpClass(getUpnpClassFromMimeType(mimeType));
        metadata.setNodeID(path.toString());
        return metadata;
    }

    /**
     * Maps by prefix, checked in order. "audio/mpeg" gives object.item.audioItem, and the Android
     * directory type gives object.container. Anything else is logged and gets object.item.
     */
    private static String getUpnpClassFromMimeType(String mimeType)
    {
        if (mimeType.startsWith("audio/"))
        {
            return "object.item.audioItem";
        }
        if (mimeType.startsWith("video/"))
        {
            return "object.item.videoItem";
        }
        if (mimeType.startsWith("image/"))
        {
            return "object.item.imageItem";
        }
        if (mimeType.startsWith("vnd.android.document/directory"))
        {
            return "object.container";
        }
        Log.w(TAG, "Unknown item type: " + mimeType);
        return "object.item";
    }


    /**
     * MediaDataSource over an SMB file. The reader is opened on the first readAt or getSize call
     * rather than in the constructor.
     */
    private static class SmbMediaDataSource extends android.media.MediaDataSource
    {
        /**
         * Set once by close(). It stops a reader from being opened after close, but does not
         * affect a reader opened earlier.
         */
        private boolean closed;
        /**
         * Guards reader and closed, so two first calls racing to open the reader produce a single
         * reader.
         */
        private final Object CLOSE_LOCK = new Object();

        private SmbByteStreamReader reader;
        private final SmbPath path;
        private SmbProvider smbProvider;

        /**
         * Stores the provider and path only; no network work happens until the first readAt or
         * getSize.
         */
        public SmbMediaDataSource(SmbProvider smbProvider, SmbPath path)
        {
            this.smbProvider = smbProvider;
            this.path = path;
            this.reader = reader;
        }

        /**
         * The lock covers only fetching or lazily opening the reader. seek and read then run on
         * the captured reference without holding it. seek clamps positions past the end to the
         * file size, so a read there returns -1, the MediaDataSource end-of-stream value.
         */
        @Override
        public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
            try {
                SmbByteStreamReader currentReader;
                synchronized (CLOSE_LOCK) {
                    if (this.reader == null) {
                        if (closed) {
                            throw new IOException("Closed.");
                        }
                        this.reader = smbProvider.open(path, null);
                    }
                    currentReader = this.reader;
                }
                currentReader.seek(position);
                return currentReader.read(buffer, offset, size);
            } catch (IOException error)
            {
                throw error;
            }
        }

        /**
         * Opens the reader if needed. The size is the end-of-file value read when the reader was
         * opened.
         */
        @Override
        public long getSize() throws IOException {
            return getOpenReader().size();
        }

        /**
         * Opens the reader on first use, with the mime type derived from the extension. Once
         * closed, an unopened source throws IOException instead of opening.
         */
        private SmbByteStreamReader getOpenReader() throws IOException {
            synchronized (CLOSE_LOCK) {
                if (this.reader == null) {
                    if (closed) {
                        throw new IOException("Closed.");
                    }
                    this.reader = smbProvider.open(path, null);
                }
                return this.reader;
            }
        }

        /**
         * The reader's SMB close runs on a background thread, so this returns without waiting on
         * the server. The provider reference is dropped so the source does not keep it reachable.
         */
        @Override
        public void close() throws IOException {
            synchronized (CLOSE_LOCK)
            {
                if (!closed)
                {
                    closed = true;
                    if (reader != null)
                    {
                        ThreadHelper.executeOnBackgroundThread(() ->{
                            try {
                                reader.close();
                            } catch (IOException e) {

                            }
                        });
                    }
                    smbProvider = null;
                }
            }
        }
    }

    /**
     * One open file: an authenticated session, a share and a read-only file handle, plus a read
     * position (fileOffset) and a read-ahead window of available bytes starting at file offset
     * bufferPosition. Only open and close synchronize on CLOSE_LOCK; seek and the read methods do
     * not lock.
     */
    private static class SmbByteStreamReaderImplementation implements SmbByteStreamReader
    {
        private SmbProvider provider;
        private final Context context;
        SmbByteStreamReaderImplementation(SmbProvider provider)
        {
            this.provider = provider;
            this.context = provider.context;
        }

        /**
         * Logs and closes readers that were collected while still open, so their session, share
         * and handle are still released.
         */
        @Override
        protected void finalize() throws Throwable
        {
            if (open)
            {
                Log.e("SmbByteStreamReader","SmbByteStreamReader leaked into GC without close: " + path.toString());
                close();
            }
            super.finalize();
        }

        /**
         * Releases in reverse order of acquisition: file, then share, then session. Each failure
         * is ignored so the later ones still close. It may run repeatedly. Afterwards
         * read(byte[],int,int) throws IoInterrupedException, and open throws
         * IllegalStateException.
         */
        @Override
        public void close() {
            synchronized (CLOSE_LOCK)
            {
                closed = true;
                open = false;
                if (file != null)
                {
                    try {
                        file.close();
                    } catch (Exception ignored)
                    {
                    }
                    file = null;
                }
                if (this.share != null)
                {
                    try {
                        share.close();
                    } catch (Exception ignored)
                    {
                    }
                    share = null;
                }
                if (this.session != null)
                {
                    try {
                        session.close();
                    } catch (Exception ignored)
                    {
                    }
                    session = null;
                }
                provider = null;
            }
        }

        private Object CLOSE_LOCK = new Object();

        private String mimeType;
        private SmbPath path;
        /**
         * Null until open succeeds and again after close; fillBuffer and preBufferData throw
         * IllegalStateException while it is null.
         */
        private com.hierynomus.smbj.share.File file;
        private com.hierynomus.smbj.share.DiskShare share;
        private com.hierynomus.smbj.session.Session session;
        private boolean opened;

        /**
         * Meant to be called once on a new reader. It resolves the host, connects, authenticates
         * with the given or saved credentials, attaches the share, reads size and modification
         * time, then opens the file. handleException is called in the catch before finally runs
         * close(), so it still has the provider; close() nulls provider afterwards.
         */
        void open(SmbPath path, AuthenticationContext authenticationContext, String mimeType) throws SmbException, AuthenticationRequiredException {
            this.path = path;
            if (mimeType == null)
            {
                mimeType = SmbFileInfo.getMimeTypeFromExtension(path.getPath());
            }
            this.mimeType = mimeType;
            synchronized (CLOSE_LOCK) {
                if (closed) {
                    throw new IllegalStateException("Closed.");
                }
                try {

                    String serverName = provider.resolveServerName(path.getServerName());


                    Connection connection = provider.getConnection(serverName);

                    AuthenticationContext ac;
                    if (authenticationContext == null) ac = getAuthenticationContext(connection, path);
                    else ac = authenticationContext;

                    try {
                        // A credential rejection here becomes AuthenticationRequiredException. The
                        // catch below passes it through handleException, which rethrows it
                        // unchanged.
                        session = connection.authenticate(ac);
                    } catch (com.hierynomus.mssmb2.SMBApiException error) {
                        throw provider.handleSmbAuthenticationException(error, connection, path);
                    }
                    share = (com.hierynomus.smbj.share.DiskShare) session.connectShare(path.getShareName());
                    if (!share.isConnected()) {
                        throw new java.io.FileNotFoundException();
                    }

                    Set<AccessMask> accessMask = new HashSet<>();
                    Set<FileAttributes> fileAttributes = new HashSet<>();
                    Set<SMB2ShareAccess> shareAccesses = new HashSet<>();
                    Set<SMB2CreateOptions> createOptions = new HashSet<>();

                    // Read-only open: data read access, other clients may also read, and FILE_OPEN
                    // fails when the file does not exist instead of creating it.
                    accessMask.add(AccessMask.FILE_READ_DATA);
                    shareAccesses.add(SMB2ShareAccess.FILE_SHARE_READ);
                    fileAttributes.add(FileAttributes.FILE_ATTRIBUTE_NORMAL);
                    SMB2CreateDisposition createDisposition = SMB2CreateDisposition.FILE_OPEN;

                    // Size and modification time come from a separate query made before the handle
                    // is opened. Size is the end-of-file value in bytes, and the time is converted
                    // to epoch milliseconds.
                    FileAllInformation information = share.getFileInformation(path.getPath());
                    this.size = information.getStandardInformation().getEndOfFile();
                    this.lastModified = information.getBasicInformation().getLastWriteTime().toEpochMillis();

                    this.file = share.openFile(
                            path.getPath(),
                            accessMask,
                            fileAttributes,
                            shareAccesses,
                            createDisposition,
                            createOptions.size() == 0 ? null : createOptions);

                    // Set only after every step succeeded. Any earlier throw leaves it false, and
                    // the finally block then releases the partial session and share.
                    open = true;
                } catch (Exception error) {
                    throw provider.handleException(error, path);
                } finally {
                    if (!open) {
                        close();
                    }
                }
            }
        }


        /**
         * True only between a successful open and close; finalize uses it to detect a reader that
         * was never closed.
         */
        private boolean open;
        private boolean closed;
        /**
         * Same lookup as the provider's: credentials saved for this server GUID and path, or an
         * anonymous session when none exist.
         */
        private AuthenticationContext getAuthenticationContext(Connection connection, SmbPath path)
        {
            UUID serverGuid = connection.getConnectionContext().getServerGuid();
            SmbPasswordRegistry.PasswordEntry entry = SmbPasswordRegistry.getInstance(context).getPassword(serverGuid,path,true);
            if (entry != null)
            {
                return new AuthenticationContext(entry.getUserId(),entry.getPassword().toCharArray(), entry.getDomain());
            } else {
                return AuthenticationContext.anonymous();
            }
        }


        /**
         * Position of the next byte to return. bufferPosition is the file offset of buffer[0], and
         * available is how many bytes of buffer are valid, so the window is [bufferPosition,
         * bufferPosition + available).
         */
        private long fileOffset = 0;
        private long size;
        private long lastModified;
        private long bufferPosition = 0;

        /**
         * Moves only the position; the buffer is kept and reused if the new position falls inside
         * it. Positions past a known size are clamped, e.g. size 1000 and seek(1500) gives 1000,
         * and the next read returns -1. A negative offset throws IllegalArgumentException.
         */
        @Override
        public long seek(long offset) {
            if (offset == fileOffset)
            {
                return offset;
            }
            if (this.size != -1 && offset > size)
            {
                offset = size;
            }

            if (offset < 0)
            {
                throw new IllegalArgumentException();
            }
            this.fileOffset = offset;
            return fileOffset;
        }

        @Override
        public long tell() {
            return fileOffset;
        }



        @Override
        public String getMimeType() {
            return this.mimeType;
        }

        private byte[] buffer;
        private int available = 0;


        /**
         * Serves from the window when fileOffset is inside it; otherwise refills at fileOffset and
         * tries again. Masking with 0xFF returns 0 to 255, so a stored byte of -1 reads as 255. It
         * returns -1 once a refill reports end of file.
         */
        @Override
        public int read()  {

            do {
                if (fileOffset >= bufferPosition && fileOffset < (bufferPosition + available)) {

                    int result = ((int) buffer[(int) (fileOffset - bufferPosition)]) & 0xFF;
                    ++fileOffset;
                    return result;
                }
            } while (fillBuffer());
            return -1; // end of file.
        }

        /**
         * Copies as much as possible from the window, then either refills the buffer or, for large
         * requests, reads straight into the caller's array. Example with a 65536-byte window at 0,
         * fileOffset 65530 and length 100: 6 bytes come from the buffer, a refill at 65536
         * supplies the other 94, and 100 is returned. It returns -1 only if end of file is hit
         * before any byte was copied.
         */
        @Override
        public int read(byte[] buffer, int offset, int length) throws LocalizedIoException
        {
            if (closed) {
                throw new IoInterrupedException(context);
            }
            if (length == 0) return 0; // according to InputStream spec.
            if (offset < 0 || (offset + length) > buffer.length)
            {
                throw new IllegalArgumentException();
            }


            int totalBytesRead = 0;
            // Fixed from the original length: a request longer than the buffer bypasses it for
            // every remaining chunk, even after the remaining length shrinks below the buffer
            // size.
            boolean largeRequest = length > this.bufferSize;
            int bytesRead;
            while (length != 0)
            {
                if (fileOffset >= bufferPosition && fileOffset < (bufferPosition + available)) {
                    // read from buffer.
                    int bufferOffset = (int)(fileOffset - bufferPosition);

                    int bytesToRead = available - bufferOffset;
                    if (bytesToRead > length) bytesToRead = length;

                    if (bytesToRead < 8)
                    {
                        for (int i = 0; i < bytesToRead; ++i)
                        {
                            buffer[offset + i] = this.buffer[i + bufferOffset];
                        }
                    } else {
                        System.arraycopy(this.buffer,bufferOffset,buffer,offset,bytesToRead);
                    }
                    totalBytesRead += bytesToRead;
                    offset += bytesToRead;
                    length -= bytesToRead;
                    fileOffset += bytesToRead;
                } else {
                    if (largeRequest)
                    {
                            // Direct read at fileOffset into the caller's array. A short result
                            // leaves length above zero, so the loop issues another read for the
                            // rest.
                            bytesRead = file.read(buffer, fileOffset, offset, length);
                            if (bytesRead == -1) {
                                if (totalBytesRead == 0) {
                                    return -1;
                                } else {
                                    return totalBytesRead;
                                }
                            }
                            totalBytesRead += bytesRead;
                            offset += bytesRead;
                            length -= bytesRead;
                            fileOffset += bytesRead;
                    } else {
                        if (!fillBuffer()) {
                            if (totalBytesRead == 0) {
                                return -1;
                            } else {
                                return totalBytesRead;
                            }
                        }
                    }
                }
            }
            return totalBytesRead;
        }

        /**
         * Loads up to bytesToRead bytes from the reader's current position into the buffer.
         * available is cleared first, so a failing read leaves no stale window, and end of file
         * leaves an empty window.
         */
        @Override
        public void preBufferData(long fileOffset, int bytesToRead) throws LocalizedIoException {
            available = 0;
            if (buffer == null)
            {
                buffer = new byte[bufferSize];
            }
            if (file == null) throw new IllegalStateException("File not open.");
            int bytesRead = file.read(buffer,this.fileOffset,0,bytesToRead);
            if (bytesRead == -1)
            {
                bytesRead = 0; // end of file
            }
            bufferPosition = this.fileOffset;
            available = bytesRead;
        }

        /**
         * Reads a full buffer at fileOffset and moves the window there. On end of file it returns
         * false and leaves the previous window unchanged. The buffer is allocated here on first
         * use and again after setBufferSize drops it.
         */
        private boolean fillBuffer()
        {
            if (this.buffer == null)
            {
                this.buffer = new byte[this.bufferSize];
            }
            if (file == null) throw new IllegalStateException("File not open.");
            int bytesRead = file.read(buffer,fileOffset,0,buffer.length);
            if (bytesRead == -1)
            {
                return false;
            }
            bufferPosition = fileOffset;
            available = bytesRead;
            return true;
        }

        /**
         * Drops the buffer and empties the window so the next fill allocates the new size. The
         * read position is unchanged.
         */
        @Override
        public void setBufferSize(int bytes) {
            this.bufferSize = bytes;
            this.buffer = null;
            this.available = 0;

        }

        private int bufferSize = DEFAULT_BUFFER_SIZE;
        @Override
        public int getBufferSize() {
            return this.bufferSize;
        }

        @Override
        public long size() {
            return this.size;
        }

        /**
         * Stream over the whole file, from offset 0 for size bytes, reading through this reader.
         */
        @Override
        public InputStream getWrappedInputStream() {
            return new WrappedInputStream(this,0,size);
        }

        @Override
        public InputStream getWrappedInputStream(long start, long length)
        {
            return new WrappedInputStream(this,start,length);
        }

        @Override
        public long getLastModifiedTime()
        {
            return lastModified;
        }

        /**
         * Always true: reads are addressed by offset, so any position within the file can be
         * reached through seek.
         */
        @Override
        public boolean canSeek()
        {
            return true;
        }
    }


    /**
     * Pairs an NT status with a string resource id. Id 0 marks a status with no localized text,
     * for which getSmbErrorMessage falls back to the status's toString.
     */
    private static class SmbErrorMessage
    {
        private com.hierynomus.mserref.NtStatus status;
        private int messageId;
        SmbErrorMessage(com.hierynomus.mserref.NtStatus status, int messageId)
        {
            this.status = status;
            this.messageId = messageId;
        }
        SmbErrorMessage(com.hierynomus.mserref.NtStatus status)
        {
            this.status = status;
            this.messageId = 0;
        }
        public com.hierynomus.mserref.NtStatus getStatus()
        {
            return status;
        }

        int getMessageId()
        {
            return messageId;
        }
    }


    /**
     * Lookup table for getSmbErrorMessage, searched in order with the first match winning.
     * Statuses absent from it get the generic unknown-error text. To localize another status, add
     * an entry with its string id; an entry without an id gets the status's toString instead of
     * the unknown-error text.
     */
    private static SmbErrorMessage[] ntStatusMessageids = new SmbErrorMessage[]
            {
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_SUCCESS) ,
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_TIMEOUT),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_PENDING),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_NOTIFY_CLEANUP),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_NOTIFY_ENUM_DIR),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_BUFFER_OVERFLOW),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_NO_MORE_FILES),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_STOPPED_ON_SYMLINK),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_NOT_IMPLEMENTED),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_INVALID_INFO_CLASS),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_INFO_LENGTH_MISMATCH),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_NO_SUCH_FILE, R.string.smb_no_such_file),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_INVALID_PARAMETER),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_END_OF_FILE),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_MORE_PROCESSING_REQUIRED),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_ACCESS_DENIED,R.string.smb_access_denied),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_BUFFER_TOO_SMALL),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_OBJECT_NAME_INVALID),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_OBJECT_NAME_NOT_FOUND),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_OBJECT_NAME_COLLISION),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_OBJECT_PATH_NOT_FOUND),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_SHARING_VIOLATION, R.string.smb_sharing_violation),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_DELETE_PENDING),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_LOGON_FAILURE,R.string.smb_logon_failure),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_PASSWORD_EXPIRED,R.string.smb_password_expired),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_ACCOUNT_DISABLED,R.string.smb_account_disabled),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_DISK_FULL,R.string.smb_disk_full),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_INSUFFICIENT_RESOURCES),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_PIPE_NOT_AVAILABLE),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_INVALID_PIPE_STATE),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_PIPE_BUSY),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_IO_TIMEOUT),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_FILE_IS_A_DIRECTORY),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_NOT_SUPPORTED),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_BAD_NETWORK_PATH, R.string.smb_bad_network_path),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_NETWORK_NAME_DELETED),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_BAD_NETWORK_NAME, R.string.smb_bad_network_name),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_REQUEST_NOT_ACCEPTED),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_NET_WRITE_FAULT),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_NOT_SAME_DEVICE),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_FILE_RENAMED),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_OPLOCK_NOT_GRANTED),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_INTERNAL_ERROR),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_UNEXPECTED_IO_ERROR),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_DIRECTORY_NOT_EMPTY,R.string.smb_directory_not_empty),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_NOT_A_DIRECTORY,R.string.smb_not_a_directory),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_NAME_TOO_LONG,R.string.smb_name_too_long),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_FILES_OPEN),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_CONNECTION_IN_USE),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_TOO_MANY_OPENED_FILES,R.string.smb_too_many_open_files),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_CANNOT_DELETE,R.string.smb_cannot_delete),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_FILE_DELETED,R.string.smb_file_deleted),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_FILE_CLOSED),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_OPEN_FAILED),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_LOGON_TYPE_NOT_GRANTED,R.string.smb_logon_type_not_granted),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_TOO_MANY_SIDS),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_USER_SESSION_DELETED),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_CONNECTION_DISCONNECTED,R.string.smb_connection_disconnected),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_CONNECTION_RESET,R.string.smb_connection_reset),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_NOT_FOUND,R.string.smb_not_found),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_RETRY),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_PATH_NOT_COVERED),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_DFS_UNAVAILABLE, R.string.smb_dfs_unavailable),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_VOLUME_DISMOUNTED,R.string.smb_volume_dismounted),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_FILE_ENCRYPTED,R.string.smb_file_encrypted),
                    new SmbErrorMessage(com.hierynomus.mserref.NtStatus.STATUS_NETWORK_SESSION_EXPIRED,R.string.smb_session_expired),
            };
}
