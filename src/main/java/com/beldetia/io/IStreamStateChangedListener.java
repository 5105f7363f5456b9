package com.beldetia.io;

public interface IStreamStateChangedListener {
    /**
     * States: 1 connecting, 2 connected, 3 open, 4 already open, -1 open failed, -2 closed.
     */
    void onStreamStateChanged(IStreamable stream, int state);
}
