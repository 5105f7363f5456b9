package com.beldetia.io;

/**
 * A view into a byte array: the array, where the data starts and how many bytes it holds.
 */
public class BufferPointer {
    public byte[] buffer;
    public int offset;
    public int count;
}
