/*
 * An immutable holder pairing a drive type with its path and display name, all set once in the
 * constructor with no setters.
 */
package com.daltevo.common;

public class DriveEntry {
    private DriveType driveType;
    private String path;
    private String displayName;

    public DriveEntry(DriveType driveType,String path,String displayName)
    {
        this.driveType=driveType;
        this.path=path;
        this.displayName=displayName;
    }


    public DriveType getDriveType() {
        return driveType;
    }

    public String getPath() {
        return path;
    }

    public String getDisplayName() {
        return displayName;
    }

}
