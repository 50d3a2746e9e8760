/*
 * The kinds of storage a drive entry can refer to, with a parser from their exact names.
 */
package com.daltevo.common;

public enum DriveType {
    Internal,
    External,
    StorageAccessFramework,
    NoStorageAvailable;

    /**
     * Matching is exact and case-sensitive. "External" returns External, while "external" or null
     * throws IllegalArgumentException.
     */
    public static DriveType parseDriveType(String str) {
        for(DriveType type:DriveType.values()) {
            if(type.name().equals(str))
                return type;
        }
        throw new IllegalArgumentException("Invalid DriveType.");
    }
}
