/*
 * Describes one entry in an SMB browse tree (server, share, folder or file) with its name, size,
 * modification time in epoch milliseconds, MIME type and Windows attribute bits. Entries come from
 * an smbj FileAllInformation, from a FileFullDirectoryInformation listing row, or from the server
 * and share factories, which use zero size and time and the directory MIME type. Files get a MIME
 * type from their extension through Android's MimeTypeMap, with application/octet-stream as the
 * fallback. Attribute queries mask the stored attribute word.
 */
package com.daltevo.smb;

import android.webkit.MimeTypeMap;

import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileAllInformation;
import com.hierynomus.msfscc.fileinformation.FileFullDirectoryInformation;

public class SmbFileInfo {

    public enum FileType {
        Server,
        Share,
        Folder,
        File
    }

    /**
     * Attributes are not read here, so fileAttributes stays 0 and every is* attribute query
     * returns false for objects built this way.
     */
    public SmbFileInfo(FileAllInformation fileAllInformation)
    {
        String name = fileAllInformation.getNameInformation();

        boolean isDirectory = fileAllInformation.getStandardInformation().isDirectory();
        if (isDirectory)
        {
            mimeType = SmbFileInfo.MIME_TYPE_DIR;
        } else {
            mimeType = getMimeTypeFromExtension(name);
        }
        this.name = name;
        // End-of-file is the logical byte length, which is used as the size.
        this.size = fileAllInformation.getStandardInformation().getEndOfFile();
        // The write time is a Windows FILETIME; toEpochMillis converts it to Unix milliseconds for
        // getLastModified.
        this.lastModified = fileAllInformation.getBasicInformation().getLastWriteTime().toEpochMillis();
        this.fileType = isDirectory ? FileType.Folder: FileType.File;

    }
    /**
     * Directory detection tests the FILE_ATTRIBUTE_DIRECTORY bit (0x10) in the attribute word. For
     * example, attributes 0x12 (directory plus hidden) give a hidden Folder with the directory
     * MIME type.
     */
    SmbFileInfo(FileFullDirectoryInformation fileFullDirectoryInformation)
    {
        this.name = fileFullDirectoryInformation.getFileName();
        this.size = fileFullDirectoryInformation.getEndOfFile();
        this.lastModified = fileFullDirectoryInformation.getLastWriteTime().toEpochMillis();
        this.fileAttributes = fileFullDirectoryInformation.getFileAttributes();
        boolean isDirectory = (fileFullDirectoryInformation.getFileAttributes() & FileAttributes.FILE_ATTRIBUTE_DIRECTORY.getValue() ) != 0;

        if (isDirectory)
        {
            this.mimeType = MIME_TYPE_DIR;
            this.fileType = FileType.Folder;
        } else {
            this.mimeType = getMimeTypeFromExtension(fileFullDirectoryInformation.getFileName());
            this.fileType = FileType.File;
        }
    }
    /**
     * Leaves fileAttributes at 0, so server and share entries report no attribute flags.
     */
    SmbFileInfo(String name, long size, long lastModified, String mimeType, FileType fileType) {
        this.name = name;
        this.size = size;
        this.lastModified = lastModified;
        this.mimeType = mimeType;
        this.fileType = fileType;
    }

    static final public String UNKNOWN_MIME_TYPE = "application/octet-stream";
    public static final String MIME_TYPE_DIR = "vnd.android.document/directory";
    /**
     * Windows file attribute bit masks that the is* accessors test against fileAttributes.
     */
    private final long FILE_ATTRIBUTE_HIDDEN = 0x02;
    private final long FILE_ATTRIBUTE_SYSTEM = 0x04;
    private final long FILE_ATTRIBUTE_ARCHIVE = 0x20;
    private final long FILE_ATRIBUTE_COMPRESSED = 0x0800;
    private final long FILE_ATRIBUTE_DIRECTORY = 0x0010;
    private final long FILE_ATTRIBUTE_ENCRYPTED = 0x4000;
    private final long FILE_ATTRIBUTE_NOT_CONTENT_INDEX = 0x2000;
    private final long FILE_ATTRIBUTE_READONLY = 0x0001;
    private final long FILE_ATTRIBUTE_REPARSE_POINT = 0x0400;

    private String name;
    private long size;
    private long lastModified;
    private String mimeType;
    private FileType fileType;
    private long fileAttributes;


    /**
     * True if any bit of the mask is set in fileAttributes.
     */
    private boolean hasAttribute(long mask) {
        return (fileAttributes & mask) != 0;
    }

    static SmbFileInfo makeServerInfo(String serverName) {
        return new SmbFileInfo(serverName, 0,0, MIME_TYPE_DIR,FileType.Server);
    }
    static SmbFileInfo makeShareInfo(String shareName) {
        return new SmbFileInfo(shareName, 0,0,  MIME_TYPE_DIR,FileType.Share);
    }

    /**
     * Takes the extension from SmbPath.getExtension. A null or empty extension skips the lookup,
     * and an extension MimeTypeMap does not know also falls back to application/octet-stream. For
     * example, "README" gets the fallback.
     */
    public static String getMimeTypeFromExtension(String fileName) {
        String extension = SmbPath.getExtension(fileName);
        String mimeType = null;
        if (extension != null && extension.length() != 0)
        {
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
        }
        if (mimeType == null) mimeType = UNKNOWN_MIME_TYPE;
        return mimeType;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getMimeType() {
        return mimeType;
    }

    public FileType getFileType() { return fileType; }
    /**
     * Servers, shares and folders all count as directories; only File does not.
     */
    public boolean isDirectory() { return !(this.getFileType() == FileType.File);}

    public long getFileAttributes() { return fileAttributes;}
    public boolean isHidden() { return hasAttribute(FILE_ATTRIBUTE_HIDDEN);}
    public boolean isSystem() { return hasAttribute(FILE_ATTRIBUTE_SYSTEM);}
    public boolean isArchive() { return hasAttribute(FILE_ATTRIBUTE_ARCHIVE);}
    public boolean isReadOnly() { return hasAttribute(FILE_ATTRIBUTE_READONLY);}
    public boolean isReparsePoint() { return hasAttribute(FILE_ATTRIBUTE_REPARSE_POINT);}
    /**
     * An entry is visible only when neither the hidden bit (0x02) nor the system bit (0x04) is
     * set. Attributes 0x06 or 0x04 both make it invisible, and 0x20 (archive only) leaves it
     * visible.
     */
    public boolean isVisible() { return !isHidden() && !isSystem();}
    public boolean isCompressed() { return hasAttribute(FILE_ATRIBUTE_COMPRESSED);}

}
