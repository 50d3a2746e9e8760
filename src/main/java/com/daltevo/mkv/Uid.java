/*
 * Wraps a byte array as an identifier with hex text output and with equality and hashing based on
 * the array's contents.
 */
package com.daltevo.mkv;

import com.hierynomus.protocol.commons.ByteArrayUtils;

public class Uid
{
    private final byte [] data;

    public Uid(byte[] p_data)
    {
        data = p_data;
    }

    public byte[] getData()
    {
        return data;
    }

    @Override
    public String toString()
    {
        return ByteArrayUtils.toHex(data);
    }

    @Override
    public int hashCode()
    {
        long code = 0;
        for (int i = 0; i < data.length; ++i)
        {
            // Bytes are signed, so 0xFF adds -1; for {1, 2} code becomes 1 then 39, and 39 is
            // returned because the upper half is 0.
            code = code * 37 + data[i];
        }
        // Folds the high 32 bits into the low ones before narrowing, so equal arrays always hash
        // alike.
        return (int)(code ^(code>>32));
    }

    @Override
    public boolean equals(Object p_obj)
    {
        if (!(p_obj instanceof Uid))
        {
            return false;
        }
        return equals((Uid)p_obj);
    }

    public boolean equals(Uid p_other)
    {
        // Arrays of different length never match; otherwise every byte must be equal.
        if (p_other == null || p_other.data.length != data.length)
        {
            return false;
        }
        for (int i = 0; i < data.length; ++i)
        {
            if (data[i] != p_other.data[i])
            {
                return false;
            }
        }
        return true;
    }
}
