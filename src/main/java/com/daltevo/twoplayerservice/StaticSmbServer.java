/*
 * Holds one configured SMB server: its path, the GUID the server must report to be accepted, a
 * local UUID used as its device id, and whether the last probe matched.
 */
package com.daltevo.twoplayerservice;

import com.daltevo.smb.SmbPath;

import java.util.UUID;

public class StaticSmbServer {
	private boolean isConnected;
	private final SmbPath path;
	private final UUID serverUuid;
	private final UUID localUuid;

	/**
	 * Generates a random local UUID, while the three-argument form restores a stored one.
	 */
	public StaticSmbServer(SmbPath path, UUID uuid)
	{
		this.path = path;
		this.serverUuid = uuid;
		this.localUuid = UUID.randomUUID();
	}

	public StaticSmbServer(SmbPath path, UUID uuid, UUID localUuid)
	{
		this.path = path;
		this.serverUuid = uuid;
		this.localUuid = localUuid;
	}
	public SmbPath getPath() {
		return this.path;
	}

	public UUID getServerUuid() { return serverUuid; }
	public UUID getLocalUuid() { return localUuid; }
	public boolean isConnected() { return this.isConnected; }

	public void setConnected(boolean connected) {
		this.isConnected = connected;
	}
}
