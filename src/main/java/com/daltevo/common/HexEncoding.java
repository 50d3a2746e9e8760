/*
 * Converts between byte arrays and hexadecimal text, two characters per byte with the high nibble
 * first. Encoding always writes uppercase digits, and decoding accepts either case.
 */
package com.daltevo.common;

public class HexEncoding {

    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();


    public static byte[] hexToBytes(String hex)
    {
        // The length is halved with rounding down, so an odd trailing character is ignored: "ABC"
        // decodes to the single byte 0xAB.
        byte result[] = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++)
        {
            char ch1 = hex.charAt(i * 2);
            char ch2 = hex.charAt(i * 2 + 1);
            // For example "7f" gives 7*16+15 = 127, and "FF" gives 255, which the byte cast stores
            // as -1.
            int byteVal = hexNibble(ch1) * 16 + hexNibble(ch2);
            result[i] = (byte)byteVal;
        }
        return result;
    }

    private static int hexNibble(char ch)
    {
        int val = "0123456789ABCDEF".indexOf(ch);
        if (val == -1) {
            val = "abcdef".indexOf(ch);
            if (val == -1) {
                throw new IllegalArgumentException("Invalid character found in hex encoded data: '" + ch + "'");
            }
            else {
                val += 10;
            }
        }
        return val;
    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF undoes sign extension, so the byte -1 becomes 255 and encodes as
            // "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
