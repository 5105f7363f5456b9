package com.beldetia.io;

/**
 * A stream that wraps another one.
 */
public abstract class StreamProxy implements IStreamable {
    protected IStreamable mStream;

    public StreamProxy(IStreamable stream) {
        mStream = stream;
    }

    public IStreamable getStream() {
        return mStream;
    }
}
