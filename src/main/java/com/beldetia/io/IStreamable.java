package com.beldetia.io;

import android.content.Context;

/**
 * A data pipe to a device, such as a BLE connection or a USB interface.
 */
public interface IStreamable {
    void open();

    void close();

    void setEnabled(boolean enable);

    boolean isEnabled();

    String getAddress();

    void setAddress(String address);

    void setOnStreamStateChangedListener(IStreamStateChangedListener listener);

    boolean isOpen();

    int read(byte[] buffer, int offset, int count);

    void setOnStreamReadListener(IStreamReadListener listener);

    /**
     * Points the given pointer at the data of the last read.
     */
    void getReadBuffer(BufferPointer buffer);

    int write(byte[] buffer, int offset, int count);

    int writeChannel(int channel, byte[] buffer, int offset, int count);

    Context getContext();
}
