/*
 * Declares the static entry points of the native "xdevice" library, which is loaded when the class
 * is first used. The calls fall into groups: library start and exit, typed get and set by handle
 * and channel, and feeding raw input buffers. Others read controller state into holder objects,
 * send messages and callbacks, or serve head and tracking work through arrays the caller owns.
 */
package com.beldetia.sdk;

import com.beldetia.input.CalibrationEvent;
import com.beldetia.input.ControllerInput;
import com.beldetia.input.DecoderEvent;
import com.beldetia.input.PositionalTracking;

/**
 * The native methods of the "xdevice" library that XDeviceApi calls.
 */
public class NativeXDeviceApi {
    static {
        // In the static initializer, so the library is in place before any native method of this
        // class runs; if it cannot be found, the first use of the class fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("xdevice");
    }

    public static native int internalInit();

    public static native int internalExit();

    public static native int internalGetContext(boolean create);

    /**
     * Takes an input device address and returns an int, the kind of handle the per-device calls
     * below take as their first argument.
     */
    public static native int internalGetInputDeviceHandle(String inputDeviceAddress);

    /**
     * Values are addressed by a handle and an integer channel; each getter takes the value to fall
     * back on as its last argument.
     */
    public static native int internalGetInt(int handle, int channel, int defaultValue);

    public static native void internalSetInt(int handle, int channel, int value);

    public static native boolean internalGetBool(int handle, int channel, boolean defaultValue);

    public static native void internalSetBool(int handle, int channel, boolean value);

    public static native float internalGetFloat(int handle, int channel, float defaultValue);

    public static native void internalSetFloat(int handle, int channel, float value);

    public static native String internalGetString(int handle, int channel, String defaultValue);

    public static native void internalSetString(int handle, int channel, String value);

    /**
     * Writes into the caller's ControllerInput.State, whose fields the native library fills.
     */
    public static native int internalGetInputState(int handle, ControllerInput.State state);

    /**
     * Despite the name, the PositionalTracking.State passed here is one the native library reads.
     */
    public static native int internalGetInputState1(int handle, PositionalTracking.State state);

    public static native int internalResetInputState(int handle);

    public static native int internalUpdateInputState(int handle);

    /**
     * Raw bytes go in as array, offset and length, the same view a BufferPointer holds; the
     * channel variant below adds a sub channel number.
     */
    public static native int internalUpdateInputBuffer(int handle, byte[] data, int offset, int len);

    public static native int internalUpdateChannelInputBuffer(int handle, int subChannel, byte[] data, int offset, int len);

    public static native int internalSendMessage(int handle, int msg, int wParam, int lParam);

    public static native int internalSendRecenterMessage(int handle, float yaw, int flags);

    public static native void internalUserCallback(int handle, int type, int value);

    public static native boolean internalProcessDfu(int handle, int type, String path);

    public static native long internalGetTickCount1us();

    public static native float internalGetHmdYaw(float[] rotation);

    public static native float internalGetHmdYaw0(float[] rotation, float yaw);

    public static native int internalGetHmdPredictionPosition(float[] position);

    public static native int internalGetNodePosition(int handle, int curve, int nodeType, float[] position);

    /**
     * The caller allocates both the position array and the int array for its time.
     */
    public static native int internalGetNodePositionAndTime(int handle, int curve, int nodeType, float[] position, int[] time);

    public static native boolean internalGetPredictionEvent(int handle, long timeStamp, DecoderEvent.PredictionEvent event);

    public static native boolean internalGetRecenterEvent(DecoderEvent.RecenterParam param, DecoderEvent.RecenterEvent event);

    public static native boolean internalGetCalibrationResult(int handle, CalibrationEvent.IMUCalibrationResult result);

    public static native int internalSetTrackerPose(int handle, float x, float y, float z);

    public static native boolean internalSetHeadRotation(float[] data);

    public static native boolean internalSetHmdRotationRawData(DecoderEvent.IMUFrameDouble frame);

    public static native boolean internalSetDecoderFeature(int flag);

    public static native boolean internalUnSetDecoderFeature(int flag);

    public static native void internalStartDataUpdateNotification();

    public static native String internalSyncGetUpdateInfo();
}
