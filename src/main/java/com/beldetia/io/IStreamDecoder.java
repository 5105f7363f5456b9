package com.beldetia.io;

public interface IStreamDecoder {
    IStreamDecoder setDecodeArgs(int id, int deviceId);

    /**
     * Decodes the stream's read buffer; true when a decoded buffer is ready.
     */
    boolean decodeStream(IStreamable stream);

    void recycle();

    void getDecodedBuffer(BufferPointer result);
}
