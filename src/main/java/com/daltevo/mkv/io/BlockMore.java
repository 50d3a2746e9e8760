/*
 * Pairs a numeric addition id with its raw byte payload, returning the same array it was given.
 */
package com.daltevo.mkv.io;

public class BlockMore {

    private long id;
    private byte[] addtionalData;

    public BlockMore(long id, byte[] addtionalData) {
        this.id = id;
        this.addtionalData = addtionalData;
    }

    public long getId() {
        return id;
    }

    public byte[] getAddtionalData() {
        return addtionalData;
    }
}
