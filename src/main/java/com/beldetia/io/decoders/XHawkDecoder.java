/*
 * Forwards each USB read, unchanged, to the native blob API and always returns false. The buffer
 * the constructor sizes is never written by this class.
 */
package com.beldetia.io.decoders;

import com.beldetia.io.BufferPointer;
import com.beldetia.io.IStreamDecoder;
import com.beldetia.io.IStreamable;
import com.beldetia.natives.BlobApi;

public class XHawkDecoder extends StreamDecoder
{
	private static final String TAG = XHawkDecoder.class.getSimpleName();

	static public IStreamDecoder obtain(IStreamable stream)
	{
		return new XHawkDecoder(stream, 4);
	}

	protected int[] mCount = new int[1];
	protected int[] mId;
	protected float[] mPos;

	public XHawkDecoder(IStreamable stream, int maxTransform)
	{
		// With maxTransform 4 the size is 4 * (1 + 3) * 4 + 4 = 68 bytes.
		super(maxTransform * (1 + 3) * 4 + 4);
		mId = new int[maxTransform];
		mPos = new float[maxTransform * 3];
	}

	@Override
	public boolean decodeStream(IStreamable stream) {
		BufferPointer data = new BufferPointer();
		stream.getReadBuffer(data);
		BlobApi.pushStream2(data.buffer, data.offset, data.count);
		return false;
	}

	@Override
	public void recycle() {
		
	}
}
