/*
 * Wraps Android's UsbManager as a process-wide singleton that follows USB attach, detach and
 * permission broadcasts. init creates the shared instance once, and that instance registers one
 * receiver for all three actions. exit unregisters the receiver and drops the instance, so a later
 * init can build a new one. requestPermission stores a JavaUsbStream under the device name; when a
 * grant arrives, the receiver opens that stream, forgets it and reports the device to the attach
 * listeners. handlePluggedDevice parses a vendor/product address, scans the connected devices and
 * reports each match through the same listeners.
 */
package com.beldetia.io.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.beldetia.os.LogCatHelper;
import com.beldetia.sdk.XDeviceApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsbManager2 {
    static final String TAG = "UsbManager2";
    public static UsbManager2 main;
    /**
     * The same string is both the filter action and the action of the broadcast behind
     * mPermissionIntent, which is how permission results come back to this receiver.
     */
    protected final static String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Callers change these public lists directly. Every dispatch below iterates a copy, so a
     * listener may add or remove itself during its callback.
     */
    public List<IUsbDeviceAttachedListener> onUsbDeviceAttached = new ArrayList<>();
    public List<IUsbDeviceDetachedListener> onUsbDeviceDetached = new ArrayList<>();
    public UsbManager nativeManager;
    protected Context mContext;
    protected PendingIntent mPermissionIntent;
    /**
     * Holds pending permission requests keyed by device name. An entry lives from
     * requestPermission until a granted result for that name arrives, and a repeated request for
     * the same name replaces the stored stream.
     */
    protected Map<String, JavaUsbStream> mPermissionCallback;
    protected List<UsbDevice> mDeviceList;
    protected boolean bUsbReceiverRegister = false;

    protected UsbManager2(Context context) {
        // With a null context the constructor returns before any field below is set, so the
        // manager, intent and maps stay null.
        if (context == null)
            return;
        mContext = context;
        nativeManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        IntentFilter usbFilter = new IntentFilter(ACTION_USB_PERMISSION);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // A failed registration is swallowed and leaves bUsbReceiverRegister false, so close later
        // skips unregisterReceiver.
        try {
            if (!bUsbReceiverRegister) {
                context.registerReceiver(mUsbPermissionActionReceiver, usbFilter);
                bUsbReceiverRegister = true;
            }
        } catch (Exception ex) {

        }
        mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        mPermissionCallback = new HashMap<String, JavaUsbStream>();
        mDeviceList = new ArrayList<UsbDevice>();
    }

    public static void init(Context context) {
        if (main == null) {
            main = new UsbManager2(context);
        }
    }

    public static void exit() {
        if (main != null)
            main.close();
        // Clearing main after close lets a later init build a fresh instance with a new receiver.
        main = null;
    }

    protected void close() {
        Log.d(TAG,TAG+" close");
        if (bUsbReceiverRegister) {
            mContext.unregisterReceiver(mUsbPermissionActionReceiver);
        }
        onUsbDeviceAttached.clear();
        onUsbDeviceDetached.clear();
        bUsbReceiverRegister = false;
    }

    public List<UsbDevice> getDeviceList() {
        // The same list object is refilled on every call, so a list returned earlier changes when
        // getDeviceList runs again.
        mDeviceList.clear();
        for (UsbDevice device : nativeManager.getDeviceList().values()) {
            mDeviceList.add(device);
        }
        return mDeviceList;
    }


    protected BroadcastReceiver mUsbPermissionActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // A denied or absent grant result drops the broadcast without touching
                // mPermissionCallback. The stored stream stays pending until a later grant for
                // that name.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if (device != null) {
                        String deviceName = device.getDeviceName();
                        if (mPermissionCallback.containsKey(deviceName)) {
                            JavaUsbStream stream = mPermissionCallback.get(deviceName);
                            stream.openDevice(device);
                            mPermissionCallback.remove(deviceName);

                            // Listeners hear about the device only after its stream has been
                            // opened and its pending entry removed.
                            int size = onUsbDeviceAttached.size();
                            if (size > 0) {
                                List<IUsbDeviceAttachedListener> listeners = new ArrayList<>(onUsbDeviceAttached);
                                for (int i = 0; i < size; i++) {
                                    listeners.get(i).onUsbDeviceAttached(device);
                                }
                            }
                        }
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                Log.i(TAG, "ReceiveProductId=" + device.getProductId() +
                        ",ReceiveVendorId=" + device.getVendorId());
                // Attach broadcasts reach listeners only when XDeviceApi.sCustomerID is not 2.
                // Otherwise listeners learn of the device only through a permission grant or
                // handlePluggedDevice.
                if (XDeviceApi.sCustomerID != 2) {
                    int size = onUsbDeviceAttached.size();
                    if (size > 0) {
                        List<IUsbDeviceAttachedListener> listeners = new ArrayList<>(onUsbDeviceAttached);
                        for (int i = 0; i < size; i++) {
                            listeners.get(i).onUsbDeviceAttached(device);
                        }
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                int size = onUsbDeviceDetached.size();
                if (size > 0) {
                    List<IUsbDeviceDetachedListener> listeners = new ArrayList<>(onUsbDeviceDetached);
                    for (int i = 0; i < size; i++) {
                        listeners.get(i).onUsbDeviceDetached(device);
                    }
                }
            }
        }
    };

    public void handlePluggedDevice(String address) {
        if (address == null) {
            LogCatHelper.LOGI(TAG, "handlePluggedDevice  Invalid argument");
            return;
        }
        int vid = 0;
        int pid = 0;
        // For "vid=0x1234,pid=0x5678,did=1", replacing "=" with "," and splitting gives [vid,
        // 0x1234, pid, 0x5678, did, 1]. Tokens 1 and 3 are then parsed as hex, giving vid 4660 and
        // pid 22136. An address not starting with 'v' leaves both at 0.
        if (address.toLowerCase().charAt(0) == 'v') {
            vid = Integer.parseInt(address.replaceAll("=", ",").split(",")[1].replace("0x", ""), 16);
            pid = Integer.parseInt(address.replaceAll("=", ",").split(",")[3].replace("0x", ""), 16);
        } else {
            LogCatHelper.LOGI(TAG, "address" + address);
        }
        List<UsbDevice> deviceList = getDeviceList();
        for (int i = 0, size = deviceList.size(); i < size; i++) {
            UsbDevice device = deviceList.get(i);
            // Every device with the matching vendor and product IDs is reported; a product ID of 0
            // matches any, as in JavaUsbStream's addresses.
            if (device.getVendorId() == vid && (pid == 0 || device.getProductId() == pid)) {
                Log.i(TAG, "getProductId=" + device.getProductId() +
                        ",getVendorId=" + device.getVendorId());
                handlerDevice(device);
            }
        }
    }

    /**
     * Sends one device to every attach listener, the same way the receiver does for an attach
     * broadcast.
     */
    public void handlerDevice(UsbDevice device) {
        int size = onUsbDeviceAttached.size();
        if (size > 0) {
            List<IUsbDeviceAttachedListener> listeners = new ArrayList<>(onUsbDeviceAttached);
            for (int j = 0; j < size; j++) {
                listeners.get(j).onUsbDeviceAttached(device);
            }
        }
    }

    public void requestPermission(UsbDevice device, JavaUsbStream callback) {
        if (device == null || callback == null) {
            return;
        }
        String deviceName = device.getDeviceName();
        // The entry must be stored before the request, because the grant broadcast looks the
        // stream up by device name.
        mPermissionCallback.put(deviceName, callback);
        nativeManager.requestPermission(device, mPermissionIntent);
    }
}
