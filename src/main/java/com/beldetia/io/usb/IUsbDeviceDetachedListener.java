/*
 * Callback for a USB device being detached, given the device that left.
 */
package com.beldetia.io.usb;

import android.hardware.usb.UsbDevice;

public interface IUsbDeviceDetachedListener {
    void onUsbDeviceDetached(UsbDevice device);
}
