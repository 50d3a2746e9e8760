/*
 * Builds Matroska test data in memory. id writes an element ID in as few big-endian bytes as it
 * needs. el wraps an ID and its concatenated payloads with a fixed-width size. uint, flt and str
 * are el over an 8-byte big-endian integer, an 8-byte double or UTF-8 text, and header is el over
 * such children.
 */
package com.daltevo.mkv;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Test helper: writes the EBML elements of a Matroska file. */
public final class Ebml {
    private Ebml() {
    }

    /** The EBML header of a Matroska file. */
    public static byte[] header() {
        return el(0x1A45DFA3, uint(0x4286, 1), uint(0x42F7, 1), uint(0x42F2, 4), uint(0x42F3, 8),
                str(0x4282, "matroska"), uint(0x4287, 4), uint(0x4285, 2));
    }

    public static byte[] id(int id) {
        // For example 0xAE takes one byte and 0x1A45DFA3 takes four.
        int n = id > 0xFFFFFF ? 4 : id > 0xFFFF ? 3 : id > 0xFF ? 2 : 1;
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (id >>> (8 * (n - 1 - i)));
        return b;
    }

    /** An element with an 8-byte size, so positions do not change the layout. */
    public static byte[] el(int id, byte[]... parts) {
        byte[] payload = concat(parts);
        byte[] size = new byte[8];
        // 0x01 as the first size byte marks an eight-byte length. The other seven bytes hold the
        // payload length big-endian, so i = 7 writes the lowest byte.
        size[0] = 0x01;
        for (int i = 1; i < 8; i++) size[i] = (byte) ((long) payload.length >>> (8 * (7 - i)));
        return concat(id(id), size, payload);
    }

    public static byte[] uint(int id, long value) {
        return el(id, ByteBuffer.allocate(8).putLong(value).array());
    }

    public static byte[] flt(int id, double value) {
        return el(id, ByteBuffer.allocate(8).putDouble(value).array());
    }

    public static byte[] str(int id, String value) {
        return el(id, value.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }
}
