/*
 * Stores a float's raw IEEE 754 bits as four bytes in either byte order.
 */
package com.beldetia.utils;

public class BitConverter {
    /**
     * Writes the 4 bytes of value at offset.
     */
    public static void write(byte[] buffer, int offset, float value, boolean littleEndian) {
        int bits = Float.floatToIntBits(value);
        for (int i = 0; i < 4; i++) {
            // Little-endian writes bits 0-7 first; big-endian writes bits 24-31 first.
            int shift = littleEndian ? i * 8 : (3 - i) * 8;
            buffer[offset + i] = (byte) (bits >> shift);
        }
    }
}
