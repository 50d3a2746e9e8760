// NetworkIds.db (NetworkIdDatabase). Runs whole on create and again on every upgrade,
// so each statement must be safe to repeat.
CREATE TABLE IF NOT EXISTS t_network_ids (
    DeviceId TEXT NOT NULL,
    NetworkId TEXT NOT NULL
);
CREATE INDEX IF NOT EXISTS ix_network_ids_device ON t_network_ids (DeviceId);
CREATE INDEX IF NOT EXISTS ix_network_ids_network ON t_network_ids (NetworkId);

// Version 2: SMB servers added by address.
CREATE TABLE IF NOT EXISTS t_static_smb_servers (
    SmbPath TEXT NOT NULL,
    ServerUuid TEXT NOT NULL,
    LocalUuid TEXT NOT NULL
);
