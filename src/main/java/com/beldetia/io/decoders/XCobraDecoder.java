/*
 * Decodes BLE controller packets in one of two ways: native routines chosen by id fill the
 * inherited 44-byte buffer, or, with sDispatchInputEventInJava set, a ControllerInput.State is
 * filled and dispatchInputEvent turns it into axis, key, pose and update events. setDecodeArgs
 * should run first, because slot 1 supplies the device id for every native and API call. An id of
 * -1 is replaced by the BLE stream's UUID id on the first decode. mPrevButtons carries button
 * state between calls, so only changes become key events.
 */
package com.beldetia.io.decoders;

import com.beldetia.input.ControllerInput;
import com.beldetia.io.BufferPointer;
import com.beldetia.io.IStreamDecoder;
import com.beldetia.io.IStreamable;
import com.beldetia.io.ble.BleStream;
import com.beldetia.natives.XDeviceDecoder;
import com.beldetia.sdk.XDeviceApi;

public class XCobraDecoder extends StreamDecoder
{
	private static final String TAG = XCobraDecoder.class.getSimpleName();

	static public IStreamDecoder obtain(IStreamable stream)
	{
		return new XCobraDecoder();
	}
	static public boolean sDispatchInputEventInJava = false;
	/**
	 * Paired by index with s_ControllerState_ToButtonMasks: a change in the bits of From entry n
	 * is sent as a key event carrying To entry n, and entries of 0 are skipped.
	 */
	static protected int[] s_ControllerState_FromButtonMasks = new int[]{
			79,	16,	32,	0,	256,	512,	
			16 << 12,
	};
	static protected int[] s_ControllerState_ToButtonMasks = new int[]{
			64,	16,	32,	0,	256,	512,	
			16 << 12,
	};
	protected ControllerInput.State mState;
	protected int mButtons;
	protected int mPrevButtons;
	public XCobraDecoder() {
		super(44);
	}

	@Override
	public boolean decodeStream(IStreamable stream) {
		// Locking on mDecodeBuffer keeps decodes on one instance from overlapping, which relies on
		// the constructor having allocated the 44-byte buffer.
		synchronized (mDecodeBuffer) {
			boolean result = true;
			if(mDecodeArgs[0] == -1 && stream instanceof BleStream)
			{
				mDecodeArgs[0] = ((BleStream)stream).getUUIDsId();
			}

			BufferPointer data = new BufferPointer();
			stream.getReadBuffer(data);

			if (data.count == 1) {
				// A single-byte packet is stored as value 2005 of the device.
				XDeviceApi.setInt(mDecodeArgs[1], 2005, data.buffer[0]);
				result = false;
			}else if(sDispatchInputEventInJava){
				if(mState == null)
					mState = new ControllerInput.State();

				// The native call gets id + 1, so id 0 is passed as 1.
				XDeviceDecoder.decodeControllerState(mState, mDecodeArgs[1], mDecodeArgs[0] + 1, data.buffer, data.offset, data.count);
				dispatchInputEvent();
				result = false;
			}else{
				// An id outside 0 to 2 leaves nError at -1, so decodeStream returns false.
				int nError = -1;
				switch (mDecodeArgs[0]) {
				case 0:
					nError = XDeviceDecoder.decodeControllerState_01( mDecodeBuffer, data.buffer, data.offset, data.count);
					break;
				case 1:
					nError = XDeviceDecoder.decodeControllerState_02Auto( mDecodeArgs[1], mDecodeBuffer, data.buffer, data.offset, data.count);
					break;
				case 2:
					nError = XDeviceDecoder.decodeControllerState_03Daydream( mDecodeArgs[1], mDecodeBuffer, data.buffer, data.offset, data.count);
					break;
				}
				result = (nError ==0);
			}
			return result;
		}
	}

	public void dispatchInputEvent()
	{
        int deviceId = mDecodeArgs[1];
		// Axes 0 to 5 are sent by index, so mState.axes must hold at least six values.
		for (int n = 0; n < 6; n++) {
			XDeviceApi.dispatchAxisEvent(deviceId, n, mState.axes[n]);
		}
		mButtons = mState.buttons;
        int count = s_ControllerState_FromButtonMasks.length;
        {
			boolean isDown_pre = false;
			boolean isDown_cur = false;
			for (int n = 0; n < count; n++) {
				if (s_ControllerState_FromButtonMasks[n] == 0)
					continue;

				// An event fires only when a mask's bits differ from the previous call; with mask
				// 16, previous buttons 0 and current 16 give a key-down.
				isDown_pre = ((mPrevButtons & s_ControllerState_FromButtonMasks[n]) != 0);
				isDown_cur = ((mButtons     & s_ControllerState_FromButtonMasks[n]) != 0);
				if (isDown_cur != isDown_pre)       {
					// 0 = key down, 1 = key up
					int action = (isDown_cur) ? 0 : 1;
					XDeviceApi.dispatchKeyEvent(deviceId, s_ControllerState_ToButtonMasks[n], action);
				}
			}
			// Saved after the loop, so the next call compares against this frame.
			mPrevButtons = mButtons;
		}
		// Source 1 carries accelerometer and gyroscope, with 0 as the fourth rotation value;
		// source 0 carries position and the four-part rotation.
		XDeviceApi.dispatchPositionEvent(deviceId, 1, mState.accelerometer[0], mState.accelerometer[1],mState.accelerometer[2] );
		XDeviceApi.dispatchRotationEvent(deviceId, 1, mState.gyroscope[0], mState.gyroscope[1], mState.gyroscope[2], 0 );

		XDeviceApi.dispatchPositionEvent(deviceId, 0, mState.position[0], mState.position[1],mState.position[2] );
		XDeviceApi.dispatchRotationEvent(deviceId, 0, mState.rotation[0], mState.rotation[1], mState.rotation[2], mState.rotation[3] );

    	XDeviceApi.dispatchUpdateStateEvent(deviceId);
	
    }

}
