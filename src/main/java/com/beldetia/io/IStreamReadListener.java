package com.beldetia.io;

public interface IStreamReadListener {
    /**
     * New data is in the stream's read buffer.
     */
    void onStreamRead(IStreamable stream);

    /**
     * New data of the sub channel dataId is in the stream's read buffer.
     */
    void onStreamRead(int dataId, IStreamable stream);
}
