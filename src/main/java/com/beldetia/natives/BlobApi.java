/*
 * Bridges a UsbStream to the native xdevice library. preInit stores the stream, turns its reading
 * off, picks the data directory, starts the message thread through init2 and then opens the
 * stream. That thread runs native init and then polls revMsg about every 10 ms. While the stream
 * is open, the device is awake and XDeviceApi.sCustomerID is not 2, it calls syncTime and
 * processBlob, and an insert event sets sInit and turns reading back on. Data arrives through
 * pushStream2, which reaches native pushStream only once sInit is set.
 */
package com.beldetia.natives;

import android.os.Environment;

import com.beldetia.io.usb.UsbStream;
import com.beldetia.os.LogCatHelper;
import com.beldetia.sdk.XDeviceApi;
import com.beldetia.utils.StringUtil;

public class BlobApi {
    static {
        // Loaded when the class is first used, so the native methods resolve before any of them is
        // called.
        System.loadLibrary("xdevice");
    }

    protected static final String TAG = BlobApi.class.getSimpleName();
    protected static UsbStream stream = null;
    protected static String sPath = null;
    /**
     * True while the message thread loops. init2 sets it as it starts the thread, and deinit2
     * clears it.
     */
    protected static volatile boolean sLOOP = false;
    /**
     * Set on the message thread after an insert event and read by pushStream2 on the data path;
     * volatile so the change is seen across threads.
     */
    protected static volatile boolean sInit = false;
    /**
     * While true, the message loop skips syncTime and processBlob; a sleep event sets it, and a
     * wake-up or insert event clears it.
     */
    protected static volatile boolean sSleep = false;

    public static class ProductAttribute {
        int vid;
        int pid;
        int packetSize;
        int reportSize;
    }

    /**
     * One instance reused by every getHardwareReadSize call; each call overwrites it before
     * packetSize is read.
     */
    protected static ProductAttribute attribute = new ProductAttribute();

    /**
     * Does nothing until preInit has stored a stream; sends message 2 with 1 to sleep and 0 to
     * wake.
     */
    public static void SetCameraSleep(boolean on) {
        if (stream == null) {
            return;
        }
        // The engine answers with kEvent_DeviceSleep or kEvent_DeviceWakeUp.
        sendMsg(2, on ? 1 : 0);
    }

    /**
     * Event codes returned by revMsg; the message loop acts only on insert, sleep and wake-up, and
     * every other code falls to its default branch.
     */
    public static final int kEvent_DeviceInsert = 0;
    public static final int kEvent_DeviceRemove = 1;
    public static final int kEvent_DeviceSleep = 2;
    public static final int kEvent_DeviceWakeUp = 3;

    public static final int kEvent_CameraConnect = 4;
    public static final int kEvent_Controller0Connect = 5;
    public static final int kEvent_Controller1Connect = 6;
    public static final int kEvent_DeviceError = 7;
    public static final int kEvent_DecoderError = 8;

    public static boolean deinit2() {
        // The message thread sees this at its next loop check and ends after the current pass;
        // init2 can then start a new thread.
        sLOOP = false;
        return true;
    }

    /**
     * Formats at most 10 whole groups of four bytes, joined directly; with count 10 it prints two
     * groups and drops the last two bytes. A byte of -1 prints as 0xff because the formatter
     * treats a Byte as unsigned.
     */
    public static String dumpBuffer(byte[] buffer, int offset, int count) {
        String str = "";
        for (int i = 0; i < 10 && i * 4 + 3 < count; i++) {
            str += String.format("0x%x,0x%x,0x%x,0x%x",
                    buffer[offset + i * 4 + 0],
                    buffer[offset + i * 4 + 1],
                    buffer[offset + i * 4 + 2],
                    buffer[offset + i * 4 + 3]);
        }
        return str;
    }

    public static int getHardwareReadSize(int vid) {
        // A negative native result is reported as -1; otherwise the size is packetSize plus one,
        // so 64 gives 65.
        if (getProductAttribute(vid, attribute) < 0) {
            LogCatHelper.LOGE(TAG, "get Product Attribute Fail");
            return -1;
        } else {
            return attribute.packetSize + 1;
        }
    }

    public static native int getProductAttribute(int vid, ProductAttribute attribute);

    private static native int init(Object stream, String filePath);

    /**
     * Starts the message thread unless one is already looping. The guard is sLOOP, which is set
     * here, before the new thread runs native init.
     */
    public static synchronized void init2() {
        if (sLOOP) { return; }
        sLOOP = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                LogCatHelper.LOGI(TAG, "init2.....");
                BlobApi.init(BlobApi.stream, BlobApi.sPath);
                while (sLOOP) {
                    // Takes one event per pass. Processing runs before the switch, so a sleep or
                    // wake-up event changes the gating only from the next pass.
                    int event = BlobApi.revMsg();
                    if (BlobApi.stream.isOpen() && XDeviceApi.sCustomerID != 2 && !sSleep) {
                        BlobApi.syncTime();
                        BlobApi.processBlob();
                    }
                    switch (event) {
                        case kEvent_DeviceInsert:
                            LogCatHelper.LOGI(TAG, "kEvent_DeviceInsert");
                            // Reading was disabled in preInit and pushStream2. It is turned back
                            // on only here, after sInit is set, so data flows only after an
                            // insert event and its first packet is not dropped.
                            sInit = true;
                            sSleep = false;
                            BlobApi.stream.enableReadThread(true);
                            break;
                        case kEvent_DeviceSleep:
                            LogCatHelper.LOGI(TAG, "device sleep");
                            sSleep = true;
                            break;
                        case kEvent_DeviceWakeUp:
                            LogCatHelper.LOGI(TAG, "device WakeUp");
                            sSleep = false;
                            break;
                        default:
                            break;
                    }
                    // An interrupt is only printed, and the loop goes on.
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.setName("Message handle");

        thread.start();
    }

    public static void preInit(UsbStream usbStream) {
        stream = usbStream;

        LogCatHelper.LOGD(TAG, "preInit...");
        if (BlobApi.stream == null) {
            LogCatHelper.LOGD(TAG, "usb stream is null ");
        } else {
            BlobApi.stream.enableReadThread(false);
            sPath = Environment.getExternalStorageDirectory().getPath() + "/Beldetia/Common/";
            if (StringUtil.isNullOrEmpty(sPath)) {
                LogCatHelper.LOGI(TAG, "BlOB fail sPath is null");
            } else {
                // The message thread is started before the stream is opened; init2 returns at once
                // if a loop is already running.
                init2();
                BlobApi.stream.open();
            }
        }
    }

    public static native void processBlob();

    public static native int pushStream(byte[] buffer, int offset, int count);

    public static int pushStream2(byte[] buffer, int offset, int count) {
        // A null buffer stops reading and returns -1 without reaching native code.
        if (buffer == null) {
            stream.enableReadThread(false);
            LogCatHelper.LOGE(TAG, "pushStream2 buffer is null");
            return -1;
        }
        // Before the first insert event no data reaches native code: reading is stopped, init2 is
        // called (a no-op while sLOOP is set), and -1 is returned.
        if (sInit) {
            return BlobApi.pushStream(buffer, offset, count);
        } else {
            LogCatHelper.LOGE(TAG, "sInit = false sLOOP=" + sLOOP);
            stream.enableReadThread(false);
            BlobApi.init2();
        }
        return -1;
    }

    public static native int revMsg();

    public static native boolean sendMsg(int msgID, int param);

    public static native void syncTime();
}
