/*
 * Represents an SMB location as up to three parts: server, share, and a backslash-joined path
 * inside the share. A null server means the root above all servers, a null share means a server,
 * and a null path means a share. Instances come from parse, which takes the "\\server\share\path"
 * form with either slash; from fromUri, which strips an "smb:" prefix first; or from a parent plus
 * a child name. toString rebuilds the backslash form and toUri prefixes "smb:". Equality and
 * hashing use only the three parts and ignore userEntered.
 */
package com.daltevo.smb;

import android.net.Uri;

import com.daltevo.common.Utility;

import java.util.ArrayList;
import java.util.List;

public class SmbPath
{
    public static final char PATH_SEPARATOR = '\\';
    /**
     * All parts null; its toString is the empty string.
     */
    public static final SmbPath ROOT = new SmbPath();

    private String serverName;
    private String shareName;
    private String path;
    /**
     * Lazily computed hash; 0 means not yet computed.
     */
    private transient int hash;
    private boolean userEntered;

    /**
     * child must be non-null. It is normalized by turning forward slashes into backslashes and
     * trimming separators at both ends, then stored at the level below the parent; for parent
     * \\srv\share\a and child "/b/", path becomes "a\b".
     */
    public SmbPath(SmbPath parent, String child)
    {
        child = child.replace('/', '\\');

        while(child.startsWith("\\"))
        {
            child = child.substring(1);
        }

        while(child.endsWith("\\"))
        {
            child = child.substring(0, child.length() - 1);
        }

        if(!isValidName(child))
        {
            throw new IllegalArgumentException("Illegal path name: " + child);
        }

        if(parent == null || parent.isRoot())
        {
            serverName = child;
        }
        else if(parent.isServer())
        {
            this.serverName = parent.getServerName();
            this.shareName = child;
        }
        else
        {
            if(parent.isShare())
            {
                this.serverName = parent.getServerName();
                this.shareName = parent.getShareName();
                this.path = child;
            }
            else
            {
                this.serverName = parent.getServerName();
                this.shareName = parent.getShareName();
                // A parent path that is empty rather than null is joined without a leading
                // separator.
                if (parent.getPath() == null || parent.getPath().length() == 0)
                {
                    this.path = child;
                }
                else
                {
                    this.path = parent.getPath() + SmbPath.PATH_SEPARATOR + child;
                }
            }
        }
    }

    // A name is valid if it is non-empty and not made up only of dots.
    private static boolean isValidName(String name)
    {
        if(name == null || name.isEmpty())
        {
            return false;
        }

        // Set by any non-dot character, so ".." is rejected while ".a" is accepted.
        boolean validLen = false;
        for(int i = 0; i < name.length(); i++)
        {
            if(name.charAt(i) != '.')
            {
                validLen = true;
            }
        }

        return validLen;
    }

    SmbPath()
    {
        this(null, null, null, false);
    }

    public SmbPath(String serverName)
    {
        this(serverName, null, null, false);
    }

    SmbPath(String serverName, boolean userEntered)
    {
        this(serverName, null, null, userEntered);
    }

    public SmbPath(String serverName, String shareName)
    {
        this(serverName, shareName, null);
    }

    public SmbPath(String serverName, String shareName, String path)
    {
        this(serverName, shareName, path, false);
    }

    private SmbPath(String serverName, String shareName, String path, boolean userEntered)
    {
        this.serverName = serverName;
        this.shareName = shareName;
        this.path = path;
        this.userEntered = userEntered;
    }

    /**
     * Returns the lowercased text after the last dot, or "" if the last dot comes before the last
     * backslash; "a\b.TXT" gives "txt", and "dir.v2\file" gives "".
     */
    public static String getExtension(String filePath)
    {
        if(filePath == null)
            return "";

        int extensionStartPos = filePath.lastIndexOf('.');

        int filenameStartPos = filePath.lastIndexOf('\\');
        if(filenameStartPos != -1 && filenameStartPos > extensionStartPos)
            extensionStartPos = -1;

        return extensionStartPos != -1 ? filePath.substring(extensionStartPos+1).toLowerCase() : "";
    }

    public static SmbPath fromUri(Uri uri)
    {
        // For example "smb:\\srv\share" is parsed as "\\srv\share".
        String s = uri.toString();
        if (!s.startsWith("smb:"))
        {
            throw new IllegalArgumentException("Not an smb: uri");
        }

        s = s.substring(4);
        return parse(s);
    }

    public Uri toUri()
    {
        return Uri.parse("smb:" + this.toString());
    }

    public String getExtension()
    {
        return getExtension(path);
    }

    public String getServerName()
    {
        return serverName;
    }

    public String getShareName()
    {
        return shareName;
    }

    public String getPath()
    {
        return path;
    }

    public boolean isRoot()
    {
        return serverName == null;
    }

    public boolean isServer()
    {
        return shareName == null;
    }

    public boolean isShare()
    {
        return path == null;
    }

    @Override
    public String toString()
    {
        if(serverName == null)
        {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("\\\\");
        sb.append(serverName);

        if(shareName != null)
        {
            sb.append("\\");
            sb.append(shareName);
        }

        if(path != null)
        {
            sb.append("\\");
            sb.append(path);
        }

        return sb.toString();
    }

    /**
     * Empty input gives the root and a single character is rejected; otherwise the input must
     * start with two separators. "//srv/share/a/b" gives server "srv", share "share" and path
     * "a\b", and "\\srv\" gives just the server because the share would start at the end.
     */
    public static SmbPath parse(String path) throws IllegalArgumentException
    {
        if(path.length() == 0)
        {
            return new SmbPath();
        }

        if(path.length() < 2)
        {
            throwBadName();
        }

        path = path.replace('/', '\\');
        if(path.charAt(0) != SmbPath.PATH_SEPARATOR)
        {
            throwBadName();
        }

        if(path.charAt(1) != SmbPath.PATH_SEPARATOR)
        {
            throwBadName();
        }
        int serverEnd = path.indexOf(SmbPath.PATH_SEPARATOR, 2);

        String server;
        int shareStart;
        if(serverEnd == -1)
        {
            server = path.substring(2);
            shareStart = path.length();
        }
        else
        {
            server = path.substring(2, serverEnd);
            shareStart = serverEnd + 1;
        }

        if(shareStart == path.length())
        {
            return new SmbPath(server);
        }

        int shareEnd = path.indexOf(SmbPath.PATH_SEPARATOR, shareStart);

        String share;
        int pathStart;
        if(shareEnd == -1)
        {
            share = path.substring(shareStart);
            pathStart = path.length();
        }
        else
        {
            share = path.substring(shareStart, shareEnd);
            pathStart = shareEnd + 1;
        }

        if(pathStart == path.length())
        {
            return new SmbPath(server, share);
        }

        return new SmbPath(server, share, path.substring(pathStart));
    }

    private static void throwBadName()
    {
        throw new IllegalArgumentException("Invalid SMB path.");
    }

    boolean isUserEntered()
    {
        return userEntered;
    }

    /**
     * Returns the last path segment if there is a path, else the share name, else the server in
     * "\\server\" form, and null for the root.
     */
    public String getName()
    {
        if(path != null)
        {
            int p = path.lastIndexOf(PATH_SEPARATOR);
            if(p != -1)
            {
                return path.substring(p + 1);
            }

            return path;
        }

        if(shareName != null)
        {
            return shareName;
        }
        else if(serverName != null)
        {
            return "\\\\" + serverName + "\\";
        }

        return null;
    }

    /**
     * Steps up one level; the root has no parent and returns null. The result never carries the
     * userEntered flag.
     */
    public SmbPath getParent()
    {
        if(path != null)
        {
            int p = path.lastIndexOf(SmbPath.PATH_SEPARATOR);
            if(p != -1)
            {
                return new SmbPath(serverName, shareName, path.substring(0, p));
            }

            return new SmbPath(serverName, shareName);
        }

        if(shareName != null)
        {
            return new SmbPath(serverName);
        }

        if(serverName != null)
        {
            return new SmbPath();
        }

        return null;
    }

    public String[] getPathSegments()
    {
        List<String> result = new ArrayList<>();
        if(path == null || path.length() == 0)
        {
            return new String[0];
        }

        // Splits on either slash and skips empty runs, so "a\\b" gives ["a", "b"]; setting i to j
        // lets the loop's i++ step past the separator.
        for(int i = 0; i < path.length(); i++)
        {
            int j;

            for(j = i; j < path.length(); j++)
            {
                char c = path.charAt(j);
                if(c == '/' || c == '\\')
                {
                    break;
                }
            }

            if(i != j)
            {
                result.add(path.substring(i, j));
            }

            i = j;
        }

        return result.toArray(new String[result.size()]);
    }

    @Override
    public boolean equals(Object o)
    {
        if(!(o instanceof SmbPath))
        {
            return false;
        }

        SmbPath other = (SmbPath)o;
        return Utility.compareStrings(serverName, other.serverName)
                && Utility.compareStrings(shareName, other.shareName)
                && Utility.compareStrings(path, other.path);
    }

    @Override
    public int hashCode()
    {
        // Weighted sum of the part hashes; a total that comes out as 0 is simply recomputed on
        // each call.
        if(hash == 0)
        {
            this.hash = 11;
            hash += serverName == null ? 0 : serverName.hashCode();
            hash += shareName == null ? 0 : 11 * shareName.hashCode();
            hash += path == null ? 0 : 13 * path.hashCode();
        }

        return hash;
    }
}
