package com.beldetia.sdk;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * The hardware the SDK drives. UNKNOWN (0) is also "not set" on channel 12001.
 */
public enum DeviceVersion {
    UNKNOWN(0),
    AUTO(1),
    DEVELOPMENT_KIT_3(2),
    DEVELOPMENT_KIT_4(3),
    DEVELOPMENT_KIT_4_DIS01(4),
    XIM_RD06(5),
    CONSUMER_VERSION_1(6),
    DAYDREAM_STYLE(7);

    /** Vendor id of the XHawk camera. */
    private static final int XHAWK_VENDOR_ID = 0x1F3B;

    private final int value;

    DeviceVersion(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * UNKNOWN for an unknown code.
     */
    public static DeviceVersion valueOf(int value) {
        for (DeviceVersion version : values()) {
            if (version.value == value) {
                return version;
            }
        }
        return UNKNOWN;
    }

    /**
     * The version of the hardware present: CONSUMER_VERSION_1 when an XHawk camera is attached by
     * USB, else DAYDREAM_STYLE (controllers only).
     */
    public static DeviceVersion current(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager != null) {
            for (UsbDevice device : manager.getDeviceList().values()) {
                if (device.getVendorId() == XHAWK_VENDOR_ID) {
                    return CONSUMER_VERSION_1;
                }
            }
        }
        return DAYDREAM_STYLE;
    }
}
