/*
 * Signals that an SMB operation needs credentials, carrying the server UUID and SmbPath that
 * SmbLoginActivity's launch methods take as arguments.
 */
package com.daltevo.smb;

import com.daltevo.common.LocalizedIoException;

import java.util.UUID;

public class AuthenticationRequiredException extends LocalizedIoException {

    public AuthenticationRequiredException(String message, UUID serverUid, SmbPath smbPath) {
        super(message);
        this.serverUid = serverUid;
        this.path = smbPath;
    }

    /**
     * The cause-taking form keeps the underlying failure while exposing the same path and UUID.
     */
    public AuthenticationRequiredException(String message, UUID serverUid, SmbPath smbPath, Throwable cause) {
        super(message, cause);
        this.path = smbPath;
        this.serverUid = serverUid;
    }

    public SmbPath getPath() { return path;}
    private final SmbPath path;
    private final UUID serverUid;

    public UUID getServerUid() {
        return serverUid;
    }
}
