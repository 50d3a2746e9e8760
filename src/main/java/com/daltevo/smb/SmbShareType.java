/*
 * Maps a share's name and its numeric share-type word to an enum value. The low 31 bits choose
 * disk, printer, communication device or IPC; either the top bit or a name ending in "$" chooses
 * the matching Admin value, and any other type gives Unknown.
 */
package com.daltevo.smb;

public enum SmbShareType
{
    Share,
    Printer,
    CommunicationDevice,
    Ipc,
    AdminShare,
    AdminCommunicationDevice,
    AdminPrinter,
    AdminIpc,
    Unknown;
    
    /**
     * Removes the top bit so the type can be compared with the small base values.
     */
    private static final int STYPE_MASK = 0x7FFFFFFF;
    private static final int STYPE_SPECIAL = 0x80000000;
    
    private static final int STYPE_DISKTREE =   0;
    private static final int STYPE_PRINTER =    1;
    private static final int STYPE_COMMUNICATION_DEVICE = 2;
    private static final int STYPE_IPC = 3;

    /**
     * For example "C$" with type 0 gives AdminShare, "IPC$" with 0x80000003 gives AdminIpc, and
     * type 5 gives Unknown.
     */
    public static SmbShareType fromStype(String name, int stype)
    {
        int type = stype & STYPE_MASK;
        boolean special = name.endsWith("$") || (stype & STYPE_SPECIAL) != 0;
        if(!special)
        {
            switch(type)
            {
                case STYPE_DISKTREE:
                    return Share;
                    
                case STYPE_PRINTER:
                    return Printer;
                
                case STYPE_COMMUNICATION_DEVICE:
                    return CommunicationDevice;
                
                case STYPE_IPC:
                    return Ipc;
                
                default:
                    return Unknown;
            }
        }
        else
        {
            switch(type)
            {
                case STYPE_DISKTREE:
                    return AdminShare;
                    
                case STYPE_PRINTER:
                    return AdminPrinter;
                
                case STYPE_COMMUNICATION_DEVICE:
                    return AdminCommunicationDevice;
                
                case STYPE_IPC:
                    return AdminIpc;
                
                default:
                    return Unknown;
            }
        }
    }
}
