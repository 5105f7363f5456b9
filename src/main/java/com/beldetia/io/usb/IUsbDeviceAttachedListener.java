/*
 * Callback for a USB device being attached, given the device that arrived.
 */
package com.beldetia.io.usb;

import android.hardware.usb.UsbDevice;

public interface IUsbDeviceAttachedListener {
    void onUsbDeviceAttached(UsbDevice device);
}
