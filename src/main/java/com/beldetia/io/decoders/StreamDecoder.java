/*
 * Picks a decoder by the stream's concrete type and supplies the base decoder that subclasses
 * extend. obtain unwraps a StreamProxy and sends BLE streams to XCobraDecoder, USB streams to
 * XHawkDecoder and any other stream to a bufferless base decoder. The base decodeStream reports
 * success without reading, and getDecodedBuffer exposes the whole buffer from offset 0.
 */
package com.beldetia.io.decoders;

import com.beldetia.io.BufferPointer;
import com.beldetia.io.IStreamDecoder;
import com.beldetia.io.IStreamable;
import com.beldetia.io.StreamProxy;
import com.beldetia.io.ble.BleStream;
import com.beldetia.io.usb.UsbStream;

public class StreamDecoder implements IStreamDecoder
{
	/**
	 * Proxies are unwrapped recursively, so nested proxies resolve to the innermost stream before
	 * its type is tested.
	 */
	static public IStreamDecoder obtain(IStreamable stream)
	{
		return stream instanceof StreamProxy		?	obtain(((StreamProxy)stream).getStream())	:
				 stream instanceof BleStream 		? 	XCobraDecoder.obtain(stream) 				:
				 stream instanceof UsbStream 		? 	XHawkDecoder.obtain(stream) 				: new StreamDecoder(0);
	}

	protected byte[] mDecodeBuffer;
	protected int mDecodeBufferSize;
	protected int[] mDecodeArgs;
	/**
	 * A size of zero or less leaves mDecodeBuffer null and mDecodeBufferSize 0, so
	 * getDecodedBuffer then reports a null buffer with count 0.
	 */
	public StreamDecoder(int nBufferSize) {
		if(nBufferSize > 0)
		{
			mDecodeBufferSize = nBufferSize;
			mDecodeBuffer = new byte[nBufferSize];
		}
		mDecodeArgs = new int[2];
	}
	@Override
	public IStreamDecoder setDecodeArgs(int id, int deviceId) {
		mDecodeArgs[0] = id;
		mDecodeArgs[1] = deviceId;
		return this;
	}

	@Override
	public boolean decodeStream(IStreamable stream) {
		return true;
	}

	@Override
	public void recycle() {
		
	}

	@Override
	public void getDecodedBuffer(BufferPointer result) {
    	result.buffer = mDecodeBuffer;
    	result.offset = 0;
    	result.count = mDecodeBufferSize;
	}
}
