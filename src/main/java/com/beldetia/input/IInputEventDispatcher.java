package com.beldetia.input;

/**
 * Receives the input events of a device, registered with XDeviceApi.addInputEventDispatcher.
 */
public interface IInputEventDispatcher {
    /**
     * @param action 0 = key down, 1 = key up
     */
    void dispatchKeyEvent(int inputDeviceHandle, int keyCode, int action);

    void dispatchAxisEvent(int inputDeviceHandle, int axis, float value);

    void dispatchPositionEvent(int inputDeviceHandle, int source, float x, float y, float z);

    void dispatchRotationEvent(int inputDeviceHandle, int source, float x, float y, float z, float w);
}
