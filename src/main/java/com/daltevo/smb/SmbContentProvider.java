/*
 * Exposes SMB network servers, their shares and their files to the Android document picker as a
 * read-only tree of documents. Each document ID is one of a fixed root ID, a server, a share or a
 * path inside a share, and ParsedId turns it back into those parts. Query calls run off the main
 * thread, then dispatch on the ID kind. Servers are found by NetBIOS browsing, shares by a DCE/RPC
 * server-service call, and folder contents and file details through a fresh SMB client,
 * connection, session and share per request. Opening a file returns one end of a pipe that a
 * background task fills by reading the file. Failures become picker error cursors,
 * FileNotFoundException, or an authentication request that leads to a login screen.
 */
package com.daltevo.smb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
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
import com.hierynomus.smbj.share.File;
import com.rapid7.client.dcerpc.mssrvs.ServerService;
import com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo1;
import com.rapid7.client.dcerpc.transport.RPCTransport;
import com.rapid7.client.dcerpc.transport.SMBTransportFactories;
import com.solmezo.nbns.NetbiosAddress;
import com.solmezo.nbns.NetbiosContext;
import com.solmezo.nbns.NetbiosNameType;
import com.daltevo.common.AsyncIoTask;
import com.daltevo.common.Utility;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.FlavorConfiguration;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class SmbContentProvider extends DocumentsProvider {
    /**
     * Counts reader tasks that are streaming a file into a pipe. Each task increments it when it
     * starts and decrements it in its finally block, so the value returns to its earlier level
     * whether the copy ends normally, fails or is cancelled.
     */
    public static AtomicInteger ActiveReaderThreadCount = new AtomicInteger(0);

    private static final String TAG = "smb";

    /**
     * Put into the root's MIME types column. A null value there places no MIME restriction on the
     * root.
     */
    public static final String SUPPORTED_MIME_TYPES = null;

    /**
     * Separates the fixed parts of a document ID. SMB paths use the backslash PATH_SEPARATOR
     * instead, so a whole path inside a share stays in one ID element.
     */
    static final char DOCUMENT_ID_SEPARATOR = '/';
    private static final char PATH_SEPARATOR = '\\';

    /**
     * 128 KiB (131072 bytes). It sets the SMB client buffer size and is the upper bound of the
     * read buffer used when streaming a file.
     */
    private static final int FILE_BUFFER_SIZE = 128*1024;

    /**
     * First element of every server, share or path document ID. ParsedId uses it to tell these IDs
     * apart from the root ID.
     */
    private static final String SHARE_DOCUMENT_PREFIX = "share";

    /**
     * One document authority per build flavor. getAuthority chooses among them, and
     * notifyRootsChanged uses the result to build the roots URI.
     */
    private static final String TWOPLAYER_DOCUMENTS_AUTHORITY = "com.daltevo.twoplayer2.smb";
    private static final String TWOPLAYERTRIAL_DOCUMENTS_AUTHORITY = "com.daltevo.twoplayer.smb";
    private static final String NETCASTER_DOCUMENTS_AUTHORITY = "com.daltevo.netcaster.smb";


    /**
     * ROOT_NODE_ID names the single root that queryRootsInner reports. ROOT_DOCUMENT_ID is the
     * document at the top of that root, whose children are the servers found by browsing.
     */
    private static final String ROOT_NODE_ID = "smb";
    private static final String ROOT_DOCUMENT_ID = "shares";


    /**
     * Columns used when the caller passes a null projection to queryRoots.
     */
    private static final String[] DEFAULT_ROOT_PROJECTION =
            new String[]{
                    Root.COLUMN_ROOT_ID,
                    Root.COLUMN_MIME_TYPES,
                    Root.COLUMN_FLAGS,
                    Root.COLUMN_ICON,
                    Root.COLUMN_TITLE,
                    Root.COLUMN_DOCUMENT_ID,
            };

    /**
     * Columns used when the caller passes a null projection to a document query.
     */
    private static final String[] DEFAULT_DOCUMENT_PROJECTION =
            new String[]{
                    Document.COLUMN_DOCUMENT_ID,
                    Document.COLUMN_MIME_TYPE,
                    Document.COLUMN_DISPLAY_NAME,
                    Document.COLUMN_LAST_MODIFIED,
                    Document.COLUMN_FLAGS,
                    Document.COLUMN_ICON,
                    Document.COLUMN_SIZE,
            };


    /**
     * Set up once in onCreate and shared by all requests. The password registry supplies
     * credentials per server and path, the NetBIOS context resolves and browses server names, and
     * smbConfig is passed to each new SMBClient.
     */
    private SmbPasswordRegistry passwordRegistry;
    private NetbiosContext netbiosContext;
    private SmbConfig smbConfig;

    public SmbContentProvider() {
    }

    @Override
    public boolean onCreate() {
        // Prepares the shared helpers before any query arrives, then tells observers of the roots
        // URI to re-query, so the root's visibility from isEnabled is picked up.
        passwordRegistry  = SmbPasswordRegistry.getInstance(this.getContext());
        netbiosContext = MyNetbiosContext.build();
        // Uses a Bouncy Castle security provider for the client's cryptography, enables
        // multi-protocol negotiation, and sets the buffer size from FILE_BUFFER_SIZE.
        smbConfig = SmbConfig.builder()
                .withSecurityProvider(new BCSecurityProvider())
                .withMultiProtocolNegotiate(true)
                .withBufferSize(FILE_BUFFER_SIZE)
                .build();
        notifyRootsChanged();
        return true;
    }

    /**
     * Turns an SMB status raised while authenticating or opening into the exception the picker
     * expects. Every branch throws: the three credential statuses go to throwAuthenticationError,
     * a missing file becomes FileNotFoundException, and any other status is rethrown unchanged for
     * the caller to map.
     */
    private void handleAuthenticationException(SMBApiException smbApiException, Connection connection, SmbPath smbPath) throws FileNotFoundException, android.app.AuthenticationRequiredException, SecurityException {
        String message;
        switch (smbApiException.getStatus()) {
            case STATUS_ACCESS_DENIED:
            case STATUS_LOGON_FAILURE:
            case STATUS_ACCOUNT_DISABLED:
                message = SmbProvider.getSmbErrorMessage(this.getContext(), smbApiException.getStatus());
                // throwAuthenticationError throws on every branch, so the return after it is never
                // reached.
                throwAuthenticationError(smbApiException, connection,smbPath, message, this.getCallingPackage());
                return;
            case STATUS_NO_SUCH_FILE:
                throw new FileNotFoundException(this.getContext().getString(R.string.smb_no_such_file));
            default:
                throw smbApiException;
        }
    }

    /**
     * On API 26 and later this throws AuthenticationRequiredException carrying a PendingIntent for
     * the login activity. The intent is keyed by the server GUID from the negotiated connection,
     * the SMB path and the calling package, so the picker can prompt for credentials and retry.
     * Older releases get a SecurityException instead; an exception that already is a
     * SecurityException is rethrown as is.
     */
    private void throwAuthenticationError(Exception e, Connection connection, SmbPath smbPath, String message, String packageName) throws android.app.AuthenticationRequiredException, SecurityException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PendingIntent pendingIntent = SmbLoginActivity.getPendingIntent(
                    this.getContext(),
                    connection.getConnectionContext().getServerGuid(),
                    smbPath,
                    packageName);
            throw new android.app.AuthenticationRequiredException(e,pendingIntent);
        } else {
            // A SecurityException is passed through unchanged so its own message and stack are
            // kept. Anything else is wrapped with the given message.
            if (e instanceof SecurityException) {
                throw (SecurityException)e;
            } else {
                throw new SecurityException(message, e);
            }
        }
    }

    /**
     * Below API 23 a cursor cannot carry extras for the picker, so the message is thrown as
     * FileNotFoundException instead. From API 23 on, the message goes into EXTRA_ERROR, and the
     * picker shows it with the cursor's rows, which are none when called from makeErrorCursor.
     */
    private void setErrorResult(MatrixCursor cursor, String message) throws FileNotFoundException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new FileNotFoundException(message);
        } else {
            Bundle extras = new Bundle();
            extras.putString(DocumentsContract.EXTRA_ERROR, message);
            cursor.setExtras(extras);
        }
    }

    /**
     * Attaches an informational message as EXTRA_INFO from API 23 on. On older releases nothing is
     * attached.
     */
    private void setInfoResult(MatrixCursor cursor, String message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Bundle extras = new Bundle();
            extras.putString(DocumentsContract.EXTRA_INFO,message);
            cursor.setExtras(extras);
        }
    }


    /**
     * Reads the night-mode bits of the current configuration. Only UI_MODE_NIGHT_YES yields true;
     * "no" and an undefined mode both count as light, which decides the black or white icon
     * variants.
     */
    private boolean isDarkMode() {
        int nightMode = getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (nightMode == Configuration.UI_MODE_NIGHT_NO) return false;
        if (nightMode == Configuration.UI_MODE_NIGHT_YES) return true;

        return false;
    }



    /**
     * Builds the roots cursor with at most one row. The row appears only when isEnabled allows it,
     * so a disabled flavor publishes no SMB root at all.
     */
    public Cursor queryRootsInner(String[] projection) throws FileNotFoundException {
        projection = resolveRootProjection(projection);
        MatrixCursor cursor = new MatrixCursor(resolveRootProjection(projection), 1);
        // isUserLoggedIn returns true, so this early return with an empty cursor is not taken.
        if (!isUserLoggedIn()) {
            return cursor;
        }

        if (this.isEnabled()) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            row.add(Root.COLUMN_ROOT_ID, SmbContentProvider.ROOT_NODE_ID);
            // FLAG_SUPPORTS_IS_CHILD makes the framework call isChildDocument to check that a
            // requested document lies under this root.
            row.add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD);
            row.add(Root.COLUMN_TITLE, this.getContext().getString(R.string.smb_provider_name));
            row.add(Root.COLUMN_DOCUMENT_ID, SmbContentProvider.ROOT_DOCUMENT_ID);
            row.add(Root.COLUMN_MIME_TYPES, SUPPORTED_MIME_TYPES);
            row.add(Root.COLUMN_ICON, this.getRootIconId());

        }
        return cursor;
    }

    private int getRootIconId() {
        return this.isDarkMode() ? R.drawable.ic_folder_shared_white_24dp : R.drawable.ic_folder_shared_black_24dp;
    }

    /**
     * Substitutes the default column set when the caller passes null, so every cursor built from
     * it has named columns.
     */
    private String[] resolveRootProjection(String[] projection) {
        return projection == null ? DEFAULT_ROOT_PROJECTION : projection;
    }

    private String[] resolveDocumentProjection(String[] projection) {
        return projection == null ? DEFAULT_DOCUMENT_PROJECTION : projection;
    }



    /**
     * Roots queries may arrive on the main thread, where network I/O is not allowed, so the work
     * goes through executeOffMainThread.
     */
    @Override
    public Cursor queryRoots(String[] projection) throws FileNotFoundException {
        String[] finalProjection = projection;
       return executeOffMainThread(() -> queryRootsInner(finalProjection));
    }


    /**
     * Maps a failure from opening a file into the exceptions openDocument may throw. Transport
     * errors, missing files, unknown hosts and other SMB statuses all become FileNotFoundException
     * with a readable message. Security and authentication exceptions and other runtime exceptions
     * are rethrown, and any remaining checked exception is wrapped with the localized
     * unexpected-error text.
     */
    private void rethrowOpenException(Exception ex, ParsedId parsedId, String documentId) throws FileNotFoundException {
        if (ex instanceof TransportException) {
            TransportException transportException = (TransportException) ex;
            Log.e(TAG,"Open failed.", ex);
            // A server that only speaks SMB1 shows up as an SMB1NotSupportedException somewhere in
            // the cause chain, so it gets its own message instead of the raw transport text.
            if (this.isSmb1Exception(ex)) {
                throw new FileNotFoundException(this.getContext().getString(R.string.smb1_not_supported)); 
            } else {
                throw new FileNotFoundException(ex.getMessage());
            }

        } else if (ex instanceof SMBApiException) {
            SMBApiException smbException = (SMBApiException) ex;
            switch (smbException.getStatus()) {
                case STATUS_ACCOUNT_DISABLED:
                case STATUS_ACCESS_DENIED:
                case STATUS_LOGON_FAILURE:
                    // The credential statuses are expected to have been turned into authentication
                    // errors by handleAuthenticationException before this point, so reaching here
                    // raises a plain RuntimeException.
                    throw new RuntimeException("Should have been intercepted earlier.");
                case STATUS_NO_SUCH_FILE:
                    throw new FileNotFoundException(this.getContext().getString(R.string.smb_no_such_file));
                default:
                    Log.e(TAG,"Open failed.", ex);
                    throw new FileNotFoundException(
                            SmbProvider.getSmbErrorMessage(
                                    this.getContext(),
                                    smbException.getStatus()));
            }
        } else if (ex instanceof UnknownHostException) {
            Log.e(TAG,"No such host.", ex);

            throw new FileNotFoundException(ex.getMessage());
        } else if (ex instanceof FileNotFoundException) {
            throw (FileNotFoundException) ex;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ex instanceof android.app.AuthenticationRequiredException) {
            throw (android.app.AuthenticationRequiredException) ex;
        } else if (ex instanceof SecurityException) {
            throw (SecurityException) ex;
        } else if (ex instanceof RuntimeException){
            throw (RuntimeException) ex;
        } else {
            // Formats the localized unexpected-error template with a description built by
            // getExceptionMessage.
            throw new FileNotFoundException(String.format(getContext().getString(R.string.unexpected_error_1cause), getExceptionMessage(ex)));
        }
    }

    /**
     * Converts a failure during a query into what the picker should see. Most network and protocol
     * failures become an error cursor, so the picker shows the message in the folder view. A
     * missing file and the security exceptions are rethrown. Each case is tried in the order
     * written.
     */
    private Cursor handleException(Exception e, ParsedId parsedId, String[] projection, String packageName) throws FileNotFoundException {
        // An EPERM cause becomes the unchecked PermissionException. executeOffMainThread catches
        // it and retries the query on a background thread.
        if (isPermissionException(e)) {
            throw new PermissionException(e);
        }
        // Transport failures get an error cursor, with a specific text when the server only
        // supports SMB1.
        if (e instanceof TransportException) {
            if (isSmb1Exception((TransportException)e)) {
                return makeErrorCursor(R.string.smb1_not_supported, projection);
            } else {
                String message = String.format(this.getContext().getString(R.string.protocol_not_supported_1cause), getExceptionMessage(e));
                return makeErrorCursor(message, projection);
            }
        }
        // SMBApiException is checked before the general SMBRuntimeException branch, so status
        // codes get their own mapping in handleSmbException.
        if (e instanceof SMBApiException) {
            SMBApiException smbException = (SMBApiException) e;
            return this.handleSmbException(parsedId, projection, smbException, packageName);

        }
        // The host-not-found message is filled with the exception message.
        if (e instanceof UnknownHostException) {
            return makeErrorCursor(
                    getContext().getString(R.string.host_not_found_1host, e.getMessage()),
                    projection);
        } else if (e instanceof FileNotFoundException) {
            throw (FileNotFoundException) e;
        } else if (e instanceof SMBRuntimeException) {
            return makeErrorCursor(
                    String.format(getContext().getString(R.string.unexpected_error_1cause), getExceptionMessage(e)),
                    projection);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && e instanceof android.app.AuthenticationRequiredException) {
            throw (android.app.AuthenticationRequiredException) e;
        } else if (e instanceof SecurityException) {
            throw (SecurityException) e;
        } else if (e instanceof RuntimeException){
            throw (RuntimeException) e;
        } else {
            return makeErrorCursor(
                    String.format(getContext().getString(R.string.unexpected_error_1cause), getExceptionMessage(e)),
                    projection);
        }
    }

    /**
     * True only for an IOException whose direct cause is an ErrnoException with errno EPERM.
     * Deeper causes are not examined.
     */
    static boolean isPermissionException(Exception e) {
        if (e instanceof IOException) {
            Throwable t = e.getCause();
            if (t instanceof ErrnoException) {
                ErrnoException errnoException = (ErrnoException)t;
                if (errnoException.errno == OsConstants.EPERM) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Both overloads return an empty cursor with the message in its extras; below API 23,
     * setErrorResult throws FileNotFoundException instead of returning.
     */
    private Cursor makeErrorCursor(int resId, String[] projection) throws FileNotFoundException {
        return this.makeErrorCursor(
                    this.getContext().getString(resId),
                    projection);
    }

    private Cursor makeErrorCursor(String message, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection);
        setErrorResult(cursor,message);
        return cursor;
    }


    /**
     * The calling package is read here, on the incoming binder thread, because the query itself
     * may run on another thread. It is needed later to build the login intent.
     */
    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        String packageName = this.getCallingPackage();
        return executeOffMainThread(() -> queryDocumentInner(documentId, projection, packageName));
    }

    /**
     * Dispatches on the kind of ID. Root, server and share rows are built locally without
     * contacting any server, and only a path inside a share triggers an SMB request. Any exception
     * from the chosen branch goes through handleException.
     */
    public Cursor queryDocumentInner(String documentId, String[] projection, String packageName) throws FileNotFoundException {
        projection = resolveDocumentProjection(projection);
        ParsedId parsedId = new ParsedId(documentId);
        SmbPath smbPath = parsedId.getSmbPath();
        try {
            // The order matters: a server ID has both share and path null and so also passes
            // isShare, so isServer must be tested before isShare.
            if (parsedId.isRoot()) {
                return queryRootDocumentInner(parsedId, projection);
            } else if (parsedId.isServer()) {
                return querySmbServerDocumentInner(parsedId, projection);
            } else if (parsedId.isShare()) {
                return querySmbShareInner(parsedId, projection);
            } else {
                return querySmbDocumentInner(parsedId, projection);
            }

        } catch (Exception e) {
            return this.handleException(e, parsedId, projection, packageName);
        }
    }

    /**
     * Builds a one-row cursor for the share from its names alone; no connection is made.
     */
    private Cursor querySmbShareInner(ParsedId parsedId, String[] projection) {
        SmbPath smbPath = new SmbPath(parsedId.getServerName(),parsedId.getShareName() );
        return makeCursor(smbPath, projection);
    }

    private Cursor querySmbServerDocumentInner(ParsedId parsedId, String[] projection) {
        SmbPath smbPath = new SmbPath(parsedId.getServerName());
        return makeCursor(smbPath, projection);
    }

    /**
     * Credentials are looked up by the server GUID, which is known only after the connection has
     * negotiated, so this must run after connect and before authenticate. With no stored entry the
     * session is anonymous.
     */
    private AuthenticationContext getAuthenticationContext(Connection connection, ParsedId parsedId) {
        SmbPasswordRegistry.PasswordEntry passwordEntry = passwordRegistry.getPassword(connection.getConnectionContext().getServerGuid(),parsedId.getSmbPath(),true);
        if (passwordEntry != null) {
            return new AuthenticationContext(
                    passwordEntry.getUserId(),
                    passwordEntry.getPassword().toCharArray(),
                    passwordEntry.getDomain());
        } else {
            return AuthenticationContext.anonymous();
        }
    }

    /**
     * Fetches the details of one file or folder inside a share. It resolves the server name,
     * connects, authenticates, connects the share and reads all file information for the path. The
     * result is a one-row cursor. The client, connection and session are closed by
     * try-with-resources in reverse order of opening.
     */
    private Cursor querySmbDocumentInner(ParsedId parsedId, String[] projection) throws Exception {
        MatrixCursor cursor = new MatrixCursor(projection, 1);

        try (SMBClient client = new SMBClient(this.smbConfig)) {

            try (Connection connection = client.connect(resolveServerName(parsedId.getServerName()))) {

                AuthenticationContext authContext = getAuthenticationContext(connection, parsedId);

                // Credential failures raised by authenticate, connectShare or the information
                // request are caught here while the connection is still open, because the login
                // intent needs its server GUID.
                try (Session session = connection.authenticate(authContext)) {
                    // Connect to smb share.
                    DiskShare share = (DiskShare) session.connectShare(parsedId.shareName);
                    // A share that reports itself disconnected is treated as a missing document.
                    if (!share.isConnected()) {
                        throw new FileNotFoundException();
                    }
                    try {
                        final FileAllInformation fileInformation = share.getFileInformation(parsedId.getPathName(),FileAllInformation.class);
                        // An empty path names the share root. That row is marked as having
                        // children, which gives it the settings flag on API 26 and later.
                        this.addFileToCursor(cursor, parsedId, 
                            parsedId.getPathName(), 
                            parsedId.getDisplayName(),
                            fileInformation.getStandardInformation().isDirectory(),
                            fileInformation.getStandardInformation().getEndOfFile(),
                            fileInformation.getBasicInformation().getLastWriteTime().toEpochMillis(),
                            parsedId.getPathName().equals("")
                        );
                    } finally {
                        share.close();
                    }
                } catch (SMBApiException smbApiException) {
                    // handleAuthenticationException always throws, so the null return after it is
                    // never reached.
                    this.handleAuthenticationException(smbApiException, connection, parsedId.getSmbPath());
                    return null;
                }

            }
        }
        return cursor;


    }

    /**
     * Adds one row for a directory entry. Its document ID reuses the server and share from
     * parsedId with filePath as the path. Directories report size 0, modification time 0 and the
     * directory MIME type, and are flagged for settings only when hasChildren is set and the API
     * is 26 or later. Files get their real size, time and a MIME type derived from the display
     * name's extension.
     */
    private void addFileToCursor(MatrixCursor cursor, ParsedId parsedId, String filePath, String displayName, boolean isDirectory, long size, long lastModified, boolean hasChildren) {
        if (isDirectory) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, parsedId.getDocumentId(filePath));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                row.add(Document.COLUMN_FLAGS, hasChildren ? Document.FLAG_SUPPORTS_SETTINGS : 0);
            } else {
                row.add(Document.COLUMN_FLAGS, 0);

            }
            row.add(Document.COLUMN_DISPLAY_NAME, displayName);
            row.add(Document.COLUMN_LAST_MODIFIED, 0);
            row.add(Document.COLUMN_SIZE, 0);
            row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
        } else {
            MatrixCursor.RowBuilder row = cursor.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, parsedId.getDocumentId(filePath));
            row.add(Document.COLUMN_FLAGS, 0);
            row.add(Document.COLUMN_DISPLAY_NAME, displayName);
            row.add(Document.COLUMN_LAST_MODIFIED, lastModified);
            row.add(Document.COLUMN_SIZE, size);
            // The MIME type comes from the name only, so a file without a known extension gets
            // whatever SmbFileInfo returns for that case.
            row.add(Document.COLUMN_MIME_TYPE, SmbFileInfo.getMimeTypeFromExtension(displayName));
        }
    }


    /**
     * Builds the single row for the top document, whose children are the browsed servers. It uses
     * the shared root icon and advertises create support, plus settings on API 26 and later.
     */
    private Cursor queryRootDocumentInner(ParsedId parsedId, String[] projection) {
        projection = resolveDocumentProjection(projection);

        MatrixCursor cursor = new MatrixCursor(projection);
        if (!isUserLoggedIn()) {
            return cursor;
        }

        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, ROOT_DOCUMENT_ID);
        row.add(Document.COLUMN_DISPLAY_NAME, this.getContext().getString(R.string.smb_server_node_title));
        row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
        row.add(Document.COLUMN_ICON, this.getRootIconId());

        row.add(Document.COLUMN_SIZE, 0);
        row.add(Document.COLUMN_FLAGS,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Document.FLAG_SUPPORTS_SETTINGS : 0)
                        |  Document.FLAG_DIR_SUPPORTS_CREATE
                        |  Document.FLAG_DIR_SUPPORTS_CREATE
        );
        return cursor;
    }



    /**
     * Formats the UNC-style name used when a share root is shown as a document. For example,
     * server NAS and share Music give \\NAS\Music.
     */
    private static String shareDisplayName(String serverName, String shareName) {
        return "\\\\" + serverName + "\\" + shareName;
    }


    /**
     * Captures the calling package on the binder thread, then runs the listing through
     * executeOffMainThread like the other queries.
     */
    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
        String packageName = this.getCallingPackage();
        return executeOffMainThread(new Executor<Cursor>(){
            @Override
            public Cursor execute() throws FileNotFoundException
            {
                return queryChildDocumentsInner(parentDocumentId,projection, sortOrder, packageName);
            } 
        });

    }


    /**
     * Picks the listing by parent kind. The root lists browsed servers, a server lists its disk
     * shares, and a share or a path inside it lists directory entries. Any failure is turned into
     * a cursor or exception by handleException.
     */
    public Cursor queryChildDocumentsInner(String parentDocumentId, String[] projection, String sortOrder, String packageName) throws FileNotFoundException {
        projection = resolveDocumentProjection(projection);

        ParsedId parsedId = new ParsedId(parentDocumentId);
        try {
            if (parsedId.isRoot()) {
                return queryRootChildDocumentsInner(projection, sortOrder);
            } else if (parsedId.isServer()) {
                return queryServerChildDocumentsInner(parsedId, projection, sortOrder);
            } else {
                return querySmbFolderChildDocumentsInner(parsedId,projection,sortOrder);
            }

        } catch (Exception e) {
            return handleException(e, parsedId, projection, packageName);
        }
    }


    /**
     * Lists the disk shares of one server. The host name is resolved first, so an unknown name
     * fails before any SMB work. Then the server service is called over the authenticated session.
     * Shares are returned as SmbPath rows sorted by makeCursor.
     */
    public Cursor queryServerChildDocumentsInner(ParsedId parsedId, String[] projection, String sortOrder) throws Exception {
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        final String serverName = parsedId.getServerName();

        String hostName;
        try {
            hostName = resolveServerName(serverName);
        } catch (UnknownHostException e) {
            throw e;
        }

        SmbProvider.getCurrentInstance(this.getContext()).list(SmbPath.ROOT);

        try (SMBClient client = new SMBClient(this.smbConfig)) {

            try (Connection connection = client.connect(hostName)) {

                AuthenticationContext authContext = getAuthenticationContext(connection,parsedId);

                try (Session session = connection.authenticate(authContext)) {
                    ArrayList<SmbPath> servers = new ArrayList<>();
                    // Connect to the Server Service to list the shares
                    RPCTransport transport = SMBTransportFactories.SRVSVC.getTransport(session);
                    ServerService serverService = new ServerService(transport);
                    for (NetShareInfo1 shareInfo1 : serverService.getShares1()) {
                        // Only entries that SmbShareType classifies as a plain Share are listed;
                        // every other type reported by the server is left out.
                        if (SmbShareType.fromStype(shareInfo1.getNetName(),shareInfo1.getType()) == SmbShareType.Share) {
                            servers.add( new SmbPath(serverName, shareInfo1.getNetName()));
                        }
                    }
                    return makeCursor(servers, projection, sortOrder);
                } catch (SMBApiException smbApiException) {
                    // handleAuthenticationException always throws, so the null return after it is
                    // never reached.
                    this.handleAuthenticationException(smbApiException, connection, parsedId.getSmbPath());
                    return null;
                }
            }
        }
    }

    /**
     * Prefers a localized message that differs from the plain message. Throwable's default
     * getLocalizedMessage returns the same object as getMessage, so the reference comparison sends
     * such exceptions to the fallback form, the class name followed by the message.
     */
    private String getExceptionMessage(Exception e) {
        String message = e.getLocalizedMessage();
        if (message != null && message != e.getMessage()) {
            return message;
        }

        return e.getClass().getName() + ": " + e.getMessage();

    }

    /**
     * Walks the cause chain looking for SMB1NotSupportedException and stops at a null cause or an
     * exception that is its own cause.
     */
    private boolean isSmb1Exception(Throwable e) {
        while (true) {
            if (e instanceof SMB1NotSupportedException) {
                return true;
            }
            if (e.getCause() == null || e.getCause() == e) {
                return false;
            }
            e = e.getCause();
        }
    }

    /**
     * Resolves a NetBIOS or host name to an address and returns its textual form, so the SMB
     * client connects by address. An unresolvable name raises UnknownHostException.
     */
    private String resolveServerName(String serverName) throws UnknownHostException {
        InetAddress address = this.netbiosContext.getHostAddress(serverName);
        return address.getHostAddress();
    }

    /**
     * Lists the entries of a share root or of a folder inside a share. The listing is sorted when
     * a sort order is given and returned as one row per entry, files before directories under
     * sortFiles. Every row is marked as having no children.
     */
    public Cursor querySmbFolderChildDocumentsInner(ParsedId parsedId, String[] projection, String sortOrder) throws Exception {
        MatrixCursor cursor = new MatrixCursor(projection, 1);

        final String serverName = parsedId.getServerName();

        // Unlike the other query paths, this resolves through the NetBIOS context directly and
        // then connects to the textual form of the address.
        InetAddress address = this.netbiosContext.getHostAddress(serverName);

        try ( SMBClient client = new SMBClient(this.smbConfig)) {
            
            try (Connection connection = client.connect(address.getHostAddress())) {


                AuthenticationContext authContext = getAuthenticationContext(connection, parsedId);

                try (Session session = connection.authenticate(authContext)) {
                    // Connect to smb share.
                    try (DiskShare share = (DiskShare) session.connectShare(parsedId.shareName)) {
                        if (!share.isConnected()) {
                            throw new FileNotFoundException();
                        }
                        String pathName = parsedId.getPathName();
                        // A share-level ID has no path, and the empty string lists the share root.
                        if (pathName == null) {
                            pathName = "";
                        }
                        // Requests full directory information so that the name, size, times and
                        // attributes arrive with the listing and no per-entry request is needed.
                        List<FileFullDirectoryInformation> directoryEntries = share.list(pathName,FileFullDirectoryInformation.class);
                        List<SmbFileInfo> files = new ArrayList<>(directoryEntries.size());
                        for (Iterator<FileFullDirectoryInformation> iterator = directoryEntries.iterator(); iterator.hasNext(); ) {
                            FileFullDirectoryInformation file = iterator.next();
                            // The "." and ".." entries the server returns are skipped, so they
                            // never appear as children.
                            if (file.getFileName().equals(".") || file.getFileName().equals("..")) {
                                continue;
                            }
                            files.add(new SmbFileInfo(file));
                        }
                        // Without a sort order the entries keep the server's order.
                        if (sortOrder != null) {
                            sortFiles(sortOrder,files);
                        }
                        for ( SmbFileInfo file: files ) {
                            // makePath joins the parent path and the entry name with a backslash,
                            // for example Albums and a.mp3 give Albums\a.mp3. At the share root
                            // the name alone is used.
                            this.addFileToCursor(cursor, parsedId, makePath(parsedId.getPathName(),file.getName()),file.getName(),file.isDirectory(),file.getSize(),file.getLastModified(),false);
                            
                        }
                    }
                } catch (SMBApiException smbApiException) {
                    this.handleAuthenticationException(smbApiException, connection, parsedId.getSmbPath());
                    return null;
                }

            }
        } 
        return cursor;

    }

    /**
     * Maps an SMB status from a query to a result. A missing file throws FileNotFoundException.
     * Any other status gives an empty cursor carrying the localized message, or a
     * FileNotFoundException below API 23. The credential statuses are expected to be handled
     * before this point.
     */
    private MatrixCursor handleSmbException(ParsedId parsedId, String[] projection, SMBApiException exception, String packageName) throws FileNotFoundException {
        MatrixCursor result;
        switch (exception.getStatus()) {
            case STATUS_ACCESS_DENIED:
            case STATUS_LOGON_FAILURE:
            case STATUS_ACCOUNT_DISABLED:
                // Should have been intercepted earlier.
                throw new RuntimeException("Should have been intercepted earlier.");
            case STATUS_NO_SUCH_FILE:
                throw new FileNotFoundException(this.getContext().getString(R.string.smb_no_such_file));
            default:
                result = new MatrixCursor(projection, 0);
                String message = SmbProvider.getSmbErrorMessage(this.getContext(), exception.getStatus());
                setErrorResult(result, message);
        }
        return result;
    }

    /**
     * Sort modes the picker can request for a listing. parse turns a sort-order string into one of
     * them.
     */
    private enum SortOrder {
        NameAscending,
        NameDescending,
        ModifiedAscending,
        ModifiedDescending,
        TypeAscending,
        TypeDescending,
        SizeAscending,
        SizeDescending;

        /**
         * Parses "column [direction]": the first word is the column, the next word the direction,
         * and spaces around them are skipped. For example, the display-name column followed by
         * "desc" gives NameDescending. A missing direction means ASC, and any word other than ASC
         * after uppercasing means descending. An unrecognised column falls back to sorting by
         * name.
         */
        public static SortOrder parse(String sortOrder) {
            int separator = 0;
            while (separator < sortOrder.length() && sortOrder.charAt(separator) != ' ') {
                ++separator;
            }
            String columnName = sortOrder.substring(0, separator);
            // Skips the run of spaces between the column and the direction word. Any text after
            // the direction word is ignored.
            while (separator < sortOrder.length() && sortOrder.charAt(separator) == ' ') {
                ++separator;
            }
            int start = separator;
            while (separator < sortOrder.length() && sortOrder.charAt(separator) != ' ') {
                ++separator;
            }
            String direction = sortOrder.substring(start, separator).toUpperCase();
            // With no direction word the sort is ascending, matching the default of an ORDER BY
            // clause.
            if (direction.length() == 0) {
                direction = "ASC";
            }
            boolean ascending = direction.equals("ASC");
            if (ascending) {
                switch (columnName) {
                    case Document.COLUMN_DISPLAY_NAME:
                        return NameAscending;
                    case Document.COLUMN_LAST_MODIFIED:
                        return ModifiedAscending;
                    case Document.COLUMN_SIZE:
                        return SizeAscending;
                    case Document.COLUMN_MIME_TYPE:
                        return TypeAscending;

                }
                return NameAscending;
            } else {
                switch (columnName) {
                    case Document.COLUMN_DISPLAY_NAME:
                        return NameDescending;
                    case Document.COLUMN_LAST_MODIFIED:
                        return ModifiedDescending;
                    case Document.COLUMN_SIZE:
                        return SizeDescending;
                    case Document.COLUMN_MIME_TYPE:
                        return TypeDescending;

                }
                return NameDescending;

            }
        }
    }

    /**
     * Sorts the entries in place. A default branch falls through into name ascending. The outer
     * comparator always groups by the directory flag first: Boolean.compare ranks false before
     * true, so files come before directories, and the chosen key then orders entries within each
     * group. Name and type comparisons are case-sensitive String comparisons.
     */
    private void sortFiles(String sortOrder, List<SmbFileInfo> files) {
        if (sortOrder == null) return;
        SortOrder order = SortOrder.parse(sortOrder);
        Comparator<SmbFileInfo> comparator;

        switch (order) {
            default: 
            case NameAscending: comparator = (o1,o2) -> o1.getName().compareTo(o2.getName()); break;
            case NameDescending: comparator = (o1,o2) -> o2.getName().compareTo(o1.getName()); break;
            case ModifiedAscending: comparator = (o1,o2) -> Long.compare(o1.getLastModified(),o2.getLastModified()); break; 
            case ModifiedDescending: comparator = (o1,o2) -> Long.compare(o2.getLastModified(),o1.getLastModified()); break; 
            case SizeAscending: comparator = (o1,o2) -> Long.compare(o1.getSize(),o2.getSize()); break; 
            case SizeDescending: comparator = (o1,o2) -> Long.compare(o2.getSize(),o1.getSize()); break; 
            case TypeAscending:  comparator = (o1,o2) -> o1.getMimeType().compareTo(o2.getMimeType()); break;
            case TypeDescending:  comparator = (o1,o2) -> o2.getMimeType().compareTo(o1.getMimeType()); break;
        }
        // A file compared with a directory gives Boolean.compare(false, true) = -1, so the file
        // sorts first no matter which key was chosen.
        Comparator<SmbFileInfo> directoryComparator = ((Comparator<SmbFileInfo>) (o1, o2) -> {
            int result =  Boolean.compare(o1.isDirectory(),o2.isDirectory());
            return result == 0 ? comparator.compare(o1,o2) : result;
        });
        
        // List.sort exists only from API 24, so older releases use Collections.sort with the same
        // comparator.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            files.sort(directoryComparator);
        } else {
            Collections.sort(files,directoryComparator);
        }
    }
    /**
     * Shares and servers carry no size, time or type, so every sort mode other than NameDescending
     * orders ascending by the path's string form.
     */
    private void sortShares(String sortOrder, List<SmbPath> files) {
        if (sortOrder == null) return;
        SortOrder order = SortOrder.parse(sortOrder);
        Comparator<SmbPath> comparator;


        switch (order) {
            case NameAscending: comparator = (o1,o2)-> o1.toString().compareTo(o2.toString()); break;
            case NameDescending: comparator = (o1,o2)-> o2.toString().compareTo(o1.toString()); break;
            case ModifiedAscending:
            case ModifiedDescending:
            case  SizeAscending:
            case SizeDescending:
            case TypeAscending:   
            case TypeDescending:

            default:
                comparator = (o1,o2)-> o1.toString().compareTo(o2.toString()); break;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            files.sort(comparator);
        } else {
            Collections.sort(files,comparator);
        }
    }



    /**
     * A null or empty base path means the share root, so the bare name is returned.
     */
    private static String makePath(String basePath, String name) {
        if (Utility.isNullOrEmpty(basePath)) {
            return name;
        }
        return basePath + "\\" + name;
    }

    /**
     * The root's children are the servers found by NetBIOS browsing, sorted as requested.
     */
    private Cursor queryRootChildDocumentsInner(String[] projection, String sortOrder) {
        return makeCursor(getServers(),projection,sortOrder);
    }

    /**
     * Wraps one path in a list and builds its row unsorted, used for the single-document server
     * and share queries.
     */
    private Cursor makeCursor(SmbPath smbPath, String[] projection) {
        ArrayList<SmbPath> list = new ArrayList<>();
        list.add(smbPath);
        return makeCursor(list,projection,null);
    }

    /**
     * Builds one directory row per server or share. The given list is sorted in place before rows
     * are added. Servers show their string form and shares only their share name. User-entered
     * servers also get the remove flag and a distinct icon.
     */
    private Cursor makeCursor(List<SmbPath> smbPaths, String[] projection, String sortOrder) {
        if (sortOrder != null) {
            sortShares(sortOrder, smbPaths);
        }
        MatrixCursor cursor = new MatrixCursor(projection, smbPaths.size());
        // isUserLoggedIn returns true, so the rows are always built.
        if (!isUserLoggedIn()) {
            return cursor;
        }


        for ( SmbPath smbPath : smbPaths) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            int flags = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                flags |= Document.FLAG_SUPPORTS_SETTINGS;
            }
            // Only server rows can be user-entered and removable. Browsed servers and shares get
            // the black or white icon matching the night mode.
            if (smbPath.isServer()) {
                if (smbPath.isUserEntered()) {
                    flags |= Document.FLAG_SUPPORTS_REMOVE;
                    row.add(Document.COLUMN_ICON,R.drawable.ic_computer_user_edited_24dp);
                } else {
                    if (this.isDarkMode()) {
                        row.add(Document.COLUMN_ICON, R.drawable.ic_computer_white_24dp);
                    } else {
                        row.add(Document.COLUMN_ICON, R.drawable.ic_computer_black_24dp);
                    }
                }
                row.add(Document.COLUMN_FLAGS, flags);
                row.add(Document.COLUMN_DISPLAY_NAME,smbPath.toString());

            } else {
                row.add(Document.COLUMN_FLAGS, flags);

                row.add(Document.COLUMN_DISPLAY_NAME, smbPath.getShareName());
                if (this.isDarkMode()) {
                    row.add(Document.COLUMN_ICON, R.drawable.ic_folder_shared_white_24dp);
                } else {
                    row.add(Document.COLUMN_ICON, R.drawable.ic_folder_shared_black_24dp);
                }
            }
            // The document ID is built from the path parts, so a later query with this ID parses
            // back to the same server or share.
            row.add(Document.COLUMN_DOCUMENT_ID, ParsedId.getDocumentId(smbPath));
            row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
            row.add(Document.COLUMN_SIZE, 0);    
        }

        return cursor;
    }

   
    /**
     * Runs on a background thread in every case, even off the main thread, because opening
     * involves several network round trips before the pipe is returned.
     */
    @Override
    public ParcelFileDescriptor openDocument(final String documentId, final String mode, final CancellationSignal signal) throws FileNotFoundException {
        // The true argument forces the background thread instead of running inline on a binder
        // thread.
        return executeOffMainThread(new Executor<ParcelFileDescriptor>(){
            @Override
            public ParcelFileDescriptor execute() throws FileNotFoundException
            {
                return openDocumentInner(documentId,mode, signal);
            } 
        },true);
    }
    /**
     * Opens a file read-only and streams it through a pipe. The SMB client, connection, session,
     * share and file are gathered in a SharedFileState. If setup fails, everything is closed here.
     * Once the copy task is started, the task takes over and closes them when it ends. The caller
     * receives the read end at once while the task writes the file into the other end.
     */
    private ParcelFileDescriptor openDocumentInner(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {

        // Only plain read mode is accepted; any write or truncate mode fails with
        // UnsupportedOperationException.
        if (!mode.equals("r")) {
            throw new UnsupportedOperationException("Mode not supported.");
        }
        ParcelFileDescriptor result = null;

        // Holds every SMB resource opened below so that one close call can release them on any
        // failure or when the copy ends.
        final SharedFileState fileState = new SharedFileState();

        // Set just before the task starts. Until then the outer finally treats the attempt as
        // failed and closes the read end and all SMB resources.
        boolean completed = false;
        try {
            try {
                ParcelFileDescriptor[] parcelFileDescriptors;
                try {
                    // A reliable pipe lets the writer close with an error message that the reader
                    // then sees, instead of an apparently normal end of data.
                    parcelFileDescriptors = ParcelFileDescriptor.createReliablePipe();
                } catch (IOException e) {
                    Log.e(TAG, "Can't create pipe.", e);
                    throw new FileNotFoundException("Can't create pipe.");
                }
                // Element 0 is the read end handed to the caller; element 1 is the write end kept
                // for the copy task.
                result = parcelFileDescriptors[0];
                ParcelFileDescriptor sink = parcelFileDescriptors[1];                

                ParsedId parsedId = new ParsedId(documentId);
                // Only IDs that include a path inside a share can be opened; root, server and
                // share IDs are rejected.
                if (!parsedId.isPath()) {
                    throw new FileNotFoundException("Document not found: " + documentId);
                }

                String hostName;
                try {
                    hostName = this.resolveServerName(parsedId.getServerName());
                } catch (UnknownHostException e) {
                    throw new FileNotFoundException("Host not found.");
                }

                // Each resource is stored in fileState as soon as it exists, so a later failure
                // still closes everything opened so far.
                fileState.smbClient = new SMBClient(this.smbConfig);
                fileState.connection = fileState.smbClient.connect(hostName);

                // Needs the open connection because the password lookup uses the server GUID
                // learned during negotiation.
                AuthenticationContext authenticationContext = this.getAuthenticationContext(fileState.connection,parsedId);

                try {
                    fileState.session = fileState.connection.authenticate(authenticationContext);
                    fileState.share = (DiskShare)fileState.session.connectShare(parsedId.shareName);
                    if (!fileState.share.isConnected()) {
                        throw new FileNotFoundException();
                    }

                    // Requests read-data access, lets others keep reading the file, and opens only
                    // an existing file: FILE_OPEN fails if the file is absent. The empty
                    // create-options set is passed as null.
                    Set<AccessMask> accessMasks = new HashSet<>();
                    Set<FileAttributes> fileAttributes = new HashSet<>();
                    Set<SMB2ShareAccess> shareAccesses = new HashSet<>();
                    Set<SMB2CreateOptions> createOptions = new HashSet<>();

                    accessMasks.add(AccessMask.FILE_READ_DATA);
                    shareAccesses.add(SMB2ShareAccess.FILE_SHARE_READ);
                    fileAttributes.add(FileAttributes.FILE_ATTRIBUTE_NORMAL);
                    SMB2CreateDisposition createDisposition = SMB2CreateDisposition.FILE_OPEN;

                    fileState.file = fileState.share.openFile(
                            parsedId.getPathName(),
                            accessMasks,
                            fileAttributes,
                            shareAccesses,
                            createDisposition,
                            createOptions.size() == 0 ? null : createOptions);
                } catch (SMBApiException smbApiException) {
                    // Credential statuses become authentication errors and a missing file becomes
                    // FileNotFoundException. Any other status comes back out as SMBApiException
                    // and is mapped by rethrowOpenException. Every branch throws, so the code
                    // after this catch runs only when the open succeeded.
                    try {
                        this.handleAuthenticationException(smbApiException, fileState.connection, parsedId.getSmbPath());
                    } catch (SMBApiException otherStatusException) {
                        rethrowOpenException(otherStatusException, parsedId, documentId);
                    }
                } 
                // Final copies so the anonymous task can capture both pipe ends.
                final ParcelFileDescriptor finalResult = result;
                final ParcelFileDescriptor finalSink = sink;


                // Copies the file into the pipe on a background thread until end of file, a read
                // error or a closed reader, then releases every resource in its finally block.
                AsyncIoTask task = new AsyncIoTask()
                {
                    @Override
                    protected void doInBackground()
                    {
                        try {
                            ActiveReaderThreadCount.incrementAndGet();
                            // Reads are capped both by FILE_BUFFER_SIZE and by the maximum read
                            // size the server negotiated. For example, a server allowing 65536
                            // bytes gives a 64 KiB buffer, and one allowing 8 MiB gives 128 KiB.
                            byte[] buffer = new byte[Math.min(FILE_BUFFER_SIZE, fileState.connection.getNegotiatedProtocol().getMaxReadSize())];

                            ParcelFileDescriptor pfdInput = finalResult;
                            ParcelFileDescriptor pfdOutput = finalSink;

                            long position = 0;

                            ParcelFileDescriptor.AutoCloseOutputStream autoCloseOutputStream = new ParcelFileDescriptor.AutoCloseOutputStream(pfdOutput);
                            while (true) {

                                int bytesRead;
                                try {
                                    // Each read asks for a full buffer at the current file offset,
                                    // which advances by the count actually read.
                                    bytesRead = fileState.file.read(buffer,position, 0, buffer.length);
                                } catch (Exception e) {
                                    try {
                                        // A read failure closes the write end with the error text,
                                        // so the reader of the reliable pipe sees an error rather
                                        // than a short file.
                                        pfdOutput.closeWithError(getExceptionMessage(e));
                                    } catch (IOException closeException) {
                                        // ignore.
                                    }
                                    break;
                                }
                                // A negative count is taken as end of file; pending bytes are
                                // flushed before the loop ends.
                                if (bytesRead < 0) {
                                    try {
                                        autoCloseOutputStream.flush();
                                    } catch (Exception e) {
                                        // ignore.
                                    }
                                    break;
                                }
                                position += bytesRead;
                                // A zero-byte read writes nothing and the loop simply tries again
                                // at the same offset.
                                if (bytesRead != 0) {
                                    try {
                                        // A write failure usually means the reader closed its end,
                                        // so the copy stops quietly.
                                        autoCloseOutputStream.write(buffer, 0, bytesRead);
                                    } catch (IOException e) {
                                        break;
                                    }
                                }
                            }
                        } finally {

                            // The cancel listener is cleared first so a late cancellation does not
                            // act on a finished task.
                            if (signal != null) {
                                signal.setOnCancelListener(null);
                            }                                
                            try {
                                // Closing the write end lets the reader see end of data after the
                                // last bytes. Closing it again after closeWithError is harmless.
                                finalSink.close();
                            } catch (IOException e) {
                                // ignore.
                            }
                            // Releases the file, share, session, connection and client; close
                            // clears each field, so a second call from onCancelled does nothing.
                            fileState.close();                        
    
                            ActiveReaderThreadCount.decrementAndGet();

                        }

                    }

                    @Override
                    protected void onPostExecute()
                    {

                    }

                    @Override
                    protected void onPostExecuteException(Exception ex)
                    {

                    }

                    // Releases the SMB resources when the task is cancelled.
                    @Override
                    protected void onCancelled()
                    {
                        fileState.close();

                    }


                };

                // Cancelling the caller's signal cancels the copy task without interrupting its
                // thread.
                if (signal != null) {
                    signal.setOnCancelListener(()->{
                        task.cancel(false); 
                    });
                }

                // From here on the task owns the read end's partner and the SMB resources, so the
                // outer finally must no longer close them.
                completed = true;
                task.execute();

                return result;
            } catch (FileNotFoundException ex) {
                throw ex;
            } catch (IOException ex) {
                // Any other I/O failure during setup is reported as FileNotFoundException, the
                // only checked exception openDocument may throw.
                throw new FileNotFoundException("Unexpected error. " + ex.getMessage());
            }
        } finally {
            // Runs for every failure before the task starts: the read end is closed, so the caller
            // never receives a pipe that will not be fed, and the SMB resources are released.
            if (!completed) {
                if (result != null) {
                    try {
                        result.close();
                    } catch (IOException iex) {
                    }
                }
                fileState.close();
            } 
        }


    }

    /**
     * Holds the resources of one open file. close releases them from the innermost (streams, file)
     * to the outermost (client). Each field is cleared after closing, so calling close more than
     * once is harmless. Close errors are swallowed so that one failure does not keep later
     * resources open.
     */
    private static class SharedFileState implements Closeable {

        public File file;
        public OutputStream outputStream;
        public InputStream stream;
        public DiskShare share;
        public Session session;
        public Connection connection;
        public SMBClient smbClient;

        @Override
        public void close()
        {
            Utility.safeClose(this.stream);

            Utility.safeClose(this.outputStream);

            // The file handle is closed before its share, the share before the session, and so on
            // outward, matching the order in which they depend on each other.
            if (this.file != null)
            {
                Utility.safeClose(this.file);
                this.file = null;
            }
            if (this.share != null)
            {
                try { this.share.close(); } catch (Exception ex) {}
                this.share = null;
            }
            if (this.session  != null)
            {
                try { this.session.close(); } catch (Exception ex) {}
                this.session = null;
            }
            if (this.connection != null)
            {
                try { this.connection.close(); } catch (Exception ex) {}
                this.connection = null;
            }
            // The client is closed last, after everything that was created through it.
            if (this.smbClient != null)
            {
                this.smbClient.close();
                this.smbClient = null;
            }
        }
    };


    /**
     * Returns the document authority for the current build flavor. Any flavor not matched
     * explicitly uses the same authority as the TwoPlayer case.
     */
    public static String getAuthority(Context context) {
        switch (FlavorConfiguration.getBuildFlavor(context)) {
            case NetCaster:
                return NETCASTER_DOCUMENTS_AUTHORITY;
            case TwoPlayerTrial:
                return TWOPLAYERTRIAL_DOCUMENTS_AUTHORITY;
            case TwoPlayer:
            default:
                return TWOPLAYER_DOCUMENTS_AUTHORITY;
        }
    }
    /**
     * Decides whether the root is published. One flavor always publishes it. The other two stand
     * aside when certain other packages are installed, so that only one of them offers the root.
     * Any unlisted flavor publishes nothing.
     */
    public boolean isEnabled() {
        switch (FlavorConfiguration.getBuildFlavor(this.getContext())) {
            case NetCaster:
                return true;
            case TwoPlayerTrial:
                return !this.isPackageInstalled("com.daltevo.netcaster","com.daltevo.twoplayer2");
            case TwoPlayer:
                return !this.isPackageInstalled("com.daltevo.netcaster");
            default:            
                return false;
        }
    }

    /**
     * Returns true at the first listed package the package manager knows. A missing package only
     * moves on to the next one, and an empty list gives false.
     */
    private boolean isPackageInstalled(String... packages) {
        PackageManager mPm = this.getContext().getPackageManager();
        for (String packageName: packages) {
            try {
                mPm.getPackageInfo(packageName,0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // keep trying.
            }
        }
        return false;
    }

    /**
     * Notifies observers of this authority's roots URI so the picker re-runs queryRoots.
     */
    private void notifyRootsChanged() {
        Uri uri = DocumentsContract.buildRootsUri(SmbContentProvider.getAuthority(this.getContext()));
        this.getContext().getContentResolver().notifyChange(uri, null);
    }

    /**
     * Runs the work inline unless the current thread is the main thread, in which case a
     * background thread is used.
     */
    private <T> T executeOffMainThread (Executor<T> executor) throws FileNotFoundException {
        return executeOffMainThread(executor,false);
    }

    /**
     * Runs work where network I/O is allowed. When forced, or when called on the main thread, it
     * uses a background thread and waits for it. Otherwise it runs inline, and if that raises
     * PermissionException (an EPERM from a socket), it runs again on a background thread.
     */
    private <T> T executeOffMainThread (Executor<T> executor, boolean runOnBackgroundThread) throws FileNotFoundException {
        if (runOnBackgroundThread || this.isMainThread()) { 
            return executeOnBackgroundThread(executor);
        } else {
            // A PermissionException from the inline run leads to one retry on a background thread.
            try {
                return executor.execute();
            } catch (PermissionException ex) {
                return executeOnBackgroundThread(executor);

            }
        }
    }
    /**
     * Starts the work on an AsyncIoTask and blocks until it reports back. The result holder's
     * monitor is held while the task is started, and wait releases it, so the task cannot signal
     * before this thread is waiting. Exceptions from the task are rethrown on the calling thread:
     * FileNotFoundException and runtime exceptions as they are, other exceptions wrapped in a
     * RuntimeException.
     */
    private <T> T  executeOnBackgroundThread(Executor<T> executor) throws FileNotFoundException {
            ResultHolder<T> result = new ResultHolder<>();

            synchronized (result) {

                new AsyncIoTask() {
                    @Override
                    protected void doInBackground() {
                        try {
                            result.value = executor.execute();
                        } catch (PermissionException e) {
                            // A permission failure on the background thread is not retried again;
                            // it is reported as FileNotFoundException without a message.
                            result.exception = new FileNotFoundException();
                        } catch (Exception e) {
                            result.exception = e;
                        }
                        // Setting the flag under the holder's monitor, then notifying, is what
                        // wakes the waiting caller.
                        synchronized (result) {
                            result.hasResult = true;
            
                            result.notifyAll();
                        }
                    }
            
                    @Override
                    protected void onPostExecute() {
                        
                    }
            
                    @Override
                    protected void onPostExecuteException(Exception ex) {
                        
                    }
            
                }.execute();
            
                // Wait for the background task to deliver its result.
                try {
                    // The loop re-checks hasResult, so a spurious wakeup does not end the wait
                    // early.
                    while (!result.hasResult) {
                        result.wait();
                    }
                } catch (InterruptedException e) {
                    // The interrupt flag is restored. The method then goes on with whatever the
                    // holder contains, which may be a null value with no exception.
                    Thread.currentThread().interrupt();
                }
            }
    
            // Rethrows the task's exception on the calling thread, keeping FileNotFoundException
            // and runtime exceptions as they are.
            if (result.exception != null) {
                if (result.exception instanceof FileNotFoundException) {
                    throw (FileNotFoundException)result.exception;
                } else if (result.exception instanceof RuntimeException) {
                    throw (RuntimeException)result.exception;
                } else {
                    throw new RuntimeException("Unexpected error.",result.exception);
                }
            } 
            return result.value;
        }


    /**
     * Carries a result or an exception from the background task to the waiting caller. hasResult
     * marks that one of them was set. All three fields are written and read under the holder's
     * monitor.
     */
    private static class ResultHolder<T> {
        T value;
        boolean hasResult = false;
        Exception exception;
    }

    /**
     * A thread is the main thread when its looper is the application's main looper. Threads
     * without a looper are not.
     */
    private static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Work unit for executeOffMainThread. Only FileNotFoundException is declared, so the work must
     * map other checked exceptions itself; the query methods do this in handleException.
     */
    private static interface Executor<T> {
        T execute() throws FileNotFoundException;
    }

    /**
     * Unchecked marker for an EPERM failure. Being a RuntimeException, it passes through
     * Executor.execute to executeOffMainThread, which retries on a background thread.
     */
    @SuppressWarnings("serial")
    private static class PermissionException extends RuntimeException {
  
        public PermissionException(String message) {
            super(message);
        }
        public PermissionException(String message, Throwable cause) {
            super(message,cause);
        }
        PermissionException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Browses the local network over NetBIOS for machines that announce a file-server name and
     * returns one server path per trimmed name. An I/O failure is logged and gives an empty list,
     * except an EPERM cause, which becomes PermissionException so the caller can retry on a
     * background thread.
     */
    private List<SmbPath> getServers() throws PermissionException {
        List<SmbPath> result = new ArrayList<>();
        try {
            NetbiosAddress[] remoteAddresses = netbiosContext.getNetbiosClient().browseByType(NetbiosNameType.FileServer, false);
    
            for (int i = 0; i < remoteAddresses.length; ++i) {
                result.add(new SmbPath(remoteAddresses[i].getName().getTrimmedName()));
            }
        } catch (IOException ex) {
            // A failing browse call leaves the list empty, so the picker shows no servers rather
            // than an error.
            Log.e(TAG,"Eror enumerating servers.",ex);
            if (isPermissionException(ex)) {
                throw new PermissionException(ex);
            }
        }
        return result;
    }

    /**
     * Returns true, so none of the checks that call it stop early.
     */
    private boolean isUserLoggedIn() {
        return true;
    }

    /**
     * Throws for every call; no document is ever created through this provider.
     */
    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        throw new UnsupportedOperationException("Create not supported");
    }

    /**
     * Answers the framework's containment check by parsing both IDs and comparing their parts with
     * ParsedId.isChild. An ID that cannot be parsed is never a child.
     */
    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        try {
            ParsedId parentId = new ParsedId(parentDocumentId);
            ParsedId childId = new ParsedId(documentId);
            return childId.isChild(parentId);

        } catch (FileNotFoundException e) {
            // A malformed parent or child ID answers false instead of failing the call.
            return false;
        }
    }

    /**
     * Passes the request to the base DocumentsProvider behaviour; no thumbnail is produced here.
     */
    @Override
    public AssetFileDescriptor openDocumentThumbnail(String documentId, Point sizeHint, CancellationSignal signal) throws FileNotFoundException {
        return super.openDocumentThumbnail(documentId, sizeHint, signal);
    }

    /**
     * Splits a document ID into its parts. The root ID has all parts null. Other IDs start with
     * the share prefix, followed by server, share and path. Which parts are null decides whether
     * the ID names a server, a share or a path. It also rebuilds IDs and display names from those
     * parts.
     */
    private static class ParsedId {
        public boolean isRoot() {
            return isRoot;
        }

        private final boolean isRoot;
        private final String serverName;
        public String getServerName() {
            return serverName;
        }

        public String getShareName() {
            return shareName;
        }

        public String getPathName() {
            return pathName;
        }

        private final String shareName;
        private final String pathName;

        /**
         * Rebuilds the ID from its non-null parts, joining them with DOCUMENT_ID_SEPARATOR after
         * the share prefix. The root gives its fixed ID.
         */
        public String getDocumentId() {
            if (this.isRoot()) {
                return ROOT_DOCUMENT_ID;
            } else if (this.isServer()) {
                return Utility.join(DOCUMENT_ID_SEPARATOR,SHARE_DOCUMENT_PREFIX,this.serverName);
            } else if (this.isShare()) {
                return Utility.join(DOCUMENT_ID_SEPARATOR,SHARE_DOCUMENT_PREFIX,this.serverName,this.shareName);
            } else {
                return Utility.join(DOCUMENT_ID_SEPARATOR,SHARE_DOCUMENT_PREFIX,this.serverName,this.shareName,this.pathName);
            }

        }
        /**
         * Builds the ID of another path in the same share, for example a child entry found by
         * listing a folder.
         */
        public String getDocumentId(String otherPath) {
            return Utility.join(DOCUMENT_ID_SEPARATOR,SHARE_DOCUMENT_PREFIX,this.serverName,this.shareName, otherPath);

        }
        /**
         * Builds an ID from an SmbPath with the same layout the constructor parses, so a row's ID
         * maps back to the same server, share and path.
         */
        public static String getDocumentId(SmbPath smbPath) {
            if (smbPath.isServer()) {
                return Utility.join(DOCUMENT_ID_SEPARATOR, SHARE_DOCUMENT_PREFIX, smbPath.getServerName());
            } else if (smbPath.isShare()) {
                return Utility.join(DOCUMENT_ID_SEPARATOR,SHARE_DOCUMENT_PREFIX,smbPath.getServerName(),smbPath.getShareName());
            } else {
                return Utility.join(DOCUMENT_ID_SEPARATOR,SHARE_DOCUMENT_PREFIX,smbPath.getServerName(),smbPath.getShareName(),smbPath.getPath());
            }

        }

        /**
         * Parses a document ID using the split on DOCUMENT_ID_SEPARATOR. An empty split, an
         * unknown first element or a share-prefixed ID without a server throws
         * FileNotFoundException. For example, items share, SRV, Music and Albums\a.mp3 give server
         * SRV, share Music and path Albums\a.mp3; with only share and SRV, both share and path
         * stay null. Items after the fourth are ignored.
         */
        public ParsedId(String documentId) throws FileNotFoundException {
            List<String> items = Utility.split(documentId, DOCUMENT_ID_SEPARATOR);
            if (items.size() == 0) {
                throw new FileNotFoundException();
            }
            // Only the root ID and the share prefix are valid first elements.
            switch (items.get (0)) {
                case ROOT_DOCUMENT_ID: {
                    isRoot = true;
                    serverName = null;
                    shareName = null;
                    pathName = null;
                    break;
                }

                case SHARE_DOCUMENT_PREFIX:
                    isRoot = false;
                    int size = items.size();
                    if (size < 2 ) {
                        throw new FileNotFoundException();
                    }
                    serverName = items.get(1);
                    // The share and path are optional, so two items name a server, three a share
                    // and four a path.
                    shareName = size >= 3 ? items.get(2) : null;
                    pathName = size >= 4 ? items.get(3) : null;
                    break;
                default:
                    throw new FileNotFoundException();
            }
        }

        /**
         * A share root shows as \\server\share. A path shows only its last backslash-separated
         * segment: Albums\a.mp3 shows as a.mp3, and a path with no backslash is shown whole.
         */
        public String getDisplayName() {

            if (Utility.isNullOrEmpty(pathName)) {
                return shareDisplayName(serverName,shareName);
            }
            // Backslash is the separator inside SMB paths; the forward slash only separates ID
            // parts.
            int lastPos = pathName.lastIndexOf(PATH_SEPARATOR);
            if (lastPos == -1) {
                return  pathName;
            } else {
                return pathName.substring(lastPos+1);
            }
        }

        /**
         * Tests whether this ID lies under other. The root is never a parent or a child. A parent
         * that names only a server contains everything on that server, and a parent that names a
         * share contains all its paths. A path counts as its own child.
         */
        public boolean isChild(ParsedId other) {
            if (other.isRoot() || this.isRoot()) {
                return false;
            }
            if (!this.serverName.equals(other.serverName)) {
                return false;
            }
            // A parent with no share matches every document on the same server.
            if (other.shareName == null) {
                return true;
            }
            if (!other.shareName.equals(this.shareName)) {
                return false;
            }
            if (other.pathName == null) {
                return true;
            }
            // For a path parent the child path must start with it and continue with a backslash.
            // For example, Albums contains Albums\a.mp3 (index 6 holds a backslash) but not
            // AlbumsOld (index 6 holds O).
            if (this.pathName == null || this.pathName.length() < other.pathName.length()) {
                return false;
            }
            if (!this.pathName.startsWith(other.pathName)) {
                return false;
            }
            if (this.pathName.length() == other.pathName.length()) {
                return true;
            }
            // The character right after the parent's prefix must be the separator, so a sibling
            // that merely shares a prefix is not counted as a child.
            return this.pathName.charAt(other.pathName.length()) == PATH_SEPARATOR;
            
        }

        /**
         * True when no share is given, which covers IDs made of the prefix and a server name only.
         */
        public boolean isServer() {
            return !this.isRoot && this.shareName == null;
        }
        /**
         * Also true for server IDs, whose path is null too, so callers test isServer first.
         */
        public boolean isShare() {
            return !this.isRoot && this.pathName == null;
        }
        /**
         * True for any non-root ID that carries a path, the only kind openDocument accepts.
         */
        public boolean isPath() {
            return !this.isRoot && this.pathName != null;
        }
        /**
         * Copies the parts into an SmbPath; for a server or share ID the missing parts stay null.
         */
        public SmbPath getSmbPath() {
            return new SmbPath(serverName,shareName,pathName);

        }
        
    }

    /**
     * Throws for every call, so no web link is offered for any document.
     */
    @Override
    public IntentSender createWebLinkIntent(String documentId, Bundle options) throws FileNotFoundException {
        throw new FileNotFoundException();
    }
}
