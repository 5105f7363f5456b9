/*
 * Declares static native decoders that turn a raw packet slice, given as array, offset and count,
 * into controller state.
 */
package com.beldetia.natives;

import com.beldetia.input.ControllerInput;

/**
 * Controller packet decoders of the native "xdevice" library. Each decode returns 0 on success.
 */
public class XDeviceDecoder {
    static {
        // Runs once when the class is first used, so the library is loaded before any native
        // method here is called.
        System.loadLibrary("xdevice");
    }

    public static native int decodeControllerState_01(byte[] out, byte[] buffer, int offset, int count);

    public static native int decodeControllerState_02Auto(int deviceId, byte[] out, byte[] buffer, int offset, int count);

    public static native int decodeControllerState_03Daydream(int deviceId, byte[] out, byte[] buffer, int offset, int count);

    /**
     * Fills a ControllerInput.State object in place of the output byte array that the numbered
     * variants take.
     */
    public static native int decodeControllerState(ControllerInput.State state, int deviceId, int type, byte[] buffer, int offset, int count);
}
