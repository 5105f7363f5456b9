/*
 * Tests the USB camera path under Robolectric. Fake devices are built with one configuration,
 * plugged into the shadow UsbManager and announced by broadcast, then the SDK is initialised and
 * the stream at device index 3 is checked as it opens, passes received bytes to the engine and
 * reports camera data through the listener. The helpers share one application and its UsbManager.
 * detach removes a device, and when that closes the stream it also frees and joins the stream's
 * read thread. Each SDK test ends with XDeviceApi.exit and waits until no "Message handle" thread
 * is alive, so the next test starts without a loop.
 */
package com.beldetia.io.usb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.*;
import android.os.HandlerThread;
import android.os.Looper;

import com.beldetia.SdkTestBase;
import com.beldetia.natives.BlobApi;
import com.beldetia.os.LogCatHelper;
import com.beldetia.sdk.DeviceVersion;
import com.beldetia.sdk.LaunchMode;
import com.beldetia.sdk.XDeviceApi;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

public class UsbCameraTest extends SdkTestBase {
    static final Application app = RuntimeEnvironment.getApplication();
    static final String CAMERA = "/dev/bus/usb/001/002";

    static UsbManager usb() {
        return (UsbManager) app.getSystemService(Context.USB_SERVICE);
    }

    /**
     * permitted sets whether the shadow reports permission for the device; plugging the same
     * device again only updates that flag, which is how a later grant is played.
     */
    static void plug(UsbDevice device, boolean permitted) {
        shadowOf(usb()).addOrUpdateUsbDevice(device, permitted);
    }

    /**
     * Interface 0 with class cls, subclass 1 and protocol 2, holding one IN endpoint (address
     * 0x81) of the given transfer type and 512-byte packets; findInterface below matches against
     * such {class, subclass, protocol} triples.
     */
    static UsbInterface hid(int cls, int type) {
        UsbInterface itf = new UsbInterface(0, 0, "hid", cls, 1, 2);
        itf.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, type, 512, 1)});
        return itf;
    }

    /** By default one HID interface with an interrupt-IN endpoint of 512 bytes. */
    static UsbDevice device(String name, int vid, UsbInterface... interfaces) {
        UsbConfiguration config = new UsbConfiguration(1, "c", 0, 100);
        // With no interfaces given, the default single HID interrupt interface is used.
        config.setInterfaces(interfaces.length > 0 ? interfaces : new UsbInterface[]{hid(3, UsbConstants.USB_ENDPOINT_XFER_INT)});
        return new UsbDevice.Builder(name, vid, 0, 0, 0, 0, "Beldetia", "XHawk", "1.0", new UsbConfiguration[]{config}, "SN", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() { public String getSerial(String p) { return "SN"; } });
    }

    static void broadcast(String action, UsbDevice device) {
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Idling the main looper runs the receivers registered there, so the broadcast's effects
        // are visible when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls up to 5 s for real threads (a pipe of Robolectric's UsbRequest wakes its reader within 1 s). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds of 5 ms bound the wait to about 5 s; the final assert turns a timeout into a
        // failure instead of silently continuing.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) Thread.sleep(5);
        assertTrue(condition.getAsBoolean());
    }

    static boolean loopRunning() {
        // The SDK's message loop is recognised only by its thread name.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.isAlive() && t.getName().equals("Message handle")) return true;
        return false;
    }

    /**
     * Detaches the device. Robolectric's UsbRequest can't be cancelled: closing it frees the read
     * thread waiting in queue, which must then end.
     */
    static void detach(UsbDevice device, JavaUsbStream stream) throws InterruptedException {
        // Both are read before the detach so the test still holds the request and thread that
        // served the attached device.
        UsbRequest request = stream.mRequestIn;
        HandlerThread reader = stream.mReadThread;
        shadowOf(usb()).removeUsbDevice(device);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
        // A detach of some other device leaves the stream open, and then its reader must keep
        // running, so only a closed stream's reader is released and joined.
        if (!stream.isOpen() && reader != null) {
            request.close();
            reader.join(5000);
            assertFalse(reader.isAlive());
        }
    }

    static JavaUsbStream camera() {
        // In the layouts these tests use, entry 3 of the device manager holds the camera's stream.
        return (JavaUsbStream) XDeviceApi.sDeviceManager.getDevices()[3].stream;
    }

    @Test
    public void cameraOpensStreamsAndReportsThroughTheEngine() throws Exception {
        LogCatHelper.setLevel(LogCatHelper.INFO);
        UsbDevice camera = device(CAMERA, 0x1F3B);
        // A second device with another vendor id is attached first, so the stream has to pick the
        // camera out of two devices.
        plug(device("/dev/bus/usb/001/003", 0x1234), true);
        plug(camera, true);
        // Synchronized because reports are added on the read thread while the test thread polls
        // the size.
        List<long[]> reports = Collections.synchronizedList(new ArrayList<>());
        XDeviceApi.setDataEventListener(new XDeviceApi.DataEventListener() {
            public void onCameraData(int which, int data) { }
            // Only the callback that carries a timestamp is recorded.
            public void onCameraData(int which, int data, long time) { reports.add(new long[]{which, data, time}); }
            public void onControllerData(int which) { }
        });

        assertEquals(0, XDeviceApi.init(app, DeviceVersion.CONSUMER_VERSION_1, LaunchMode.ANDROID_DEFAULT));
        JavaUsbStream stream = camera();
        assertTrue(stream.isOpen());
        assertEquals(CAMERA, stream.getAddress());
        // While the camera is open, getInt(3, 2004) answers 3; after the detach it answers 0.
        assertEquals(3, XDeviceApi.getInt(3, 2004, -1));
        assertEquals(-1, XDeviceApi.sendMessage(3, 12, 0, -1)); // notification messages are for BLE streams

        // An empty push adds nothing and returns the running total, so two 512-byte packets must
        // raise it by exactly 1024.
        int bytes = BlobApi.pushStream(new byte[0], 0, 0); // the engine's count of bytes received
        long start = System.nanoTime();
        // Each write is one packet of the endpoint's 512 bytes and yields one report.
        shadowOf(stream.mConnection).writeIncomingData(new byte[512]);
        shadowOf(stream.mConnection).writeIncomingData(new byte[512]);
        waitFor(() -> reports.size() == 2);
        assertEquals(bytes + 1024, BlobApi.pushStream(new byte[0], 0, 0));
        long[] report = reports.get(1);
        // The second report names stream 3 with data 6, and its time lies between the nanoTime
        // taken before the writes and now.
        assertTrue(report[0] == 3 && report[1] == 6 && report[2] >= start && report[2] <= System.nanoTime());

        // Cleared so the first DeviceConnection entry checked below is the one caused by the
        // detach.
        ShadowLog.clear();
        detach(camera, stream);
        assertFalse(stream.isOpen());
        assertEquals(0, XDeviceApi.getInt(3, 2004, -1));
        assertEquals("sendMsg cmd=1 param=0", ShadowLog.getLogsForTag("DeviceConnection").get(0).msg);

        assertTrue(loopRunning());
        XDeviceApi.exit();
        waitFor(() -> !loopRunning());
    }

    @Test
    public void otherUsbLayoutsHandTheCameraToTheEngine() throws Exception {
        UsbDevice camera = device(CAMERA, 0x1F3B);
        // Both layouts run in one test; each pass plugs the camera again because the previous
        // detach removed it, and exits so the next init starts fresh.
        for (DeviceVersion version : new DeviceVersion[]{DeviceVersion.DEVELOPMENT_KIT_4_DIS01, DeviceVersion.XIM_RD06}) {
            plug(camera, true);
            XDeviceApi.init(app, version, LaunchMode.ANDROID_DEFAULT);
            JavaUsbStream stream = camera();
            assertTrue(version.name(), stream.isOpen());
            waitFor(() -> stream.mReadThreadId >= 0); // the engine's insert event started the read thread
            detach(camera, stream);
            XDeviceApi.exit();
            waitFor(() -> !loopRunning());
        }
    }

    @Test
    public void usbManagerHandsAttachPermissionAndDetachToTheStream() throws Exception {
        // Android opens a device only with the user's permission; Robolectric's openDevice doesn't check it.
        UsbManager2.init(app);
        // Built on the same service as the shadowed manager, so the plugged devices stay visible
        // while openDevice now refuses devices without permission.
        UsbManager2.main.nativeManager = new UsbManager(app, ReflectionHelpers.getField(usb(), "mService")) {
            @Override
            public UsbDeviceConnection openDevice(UsbDevice device) {
                return hasPermission(device) ? super.openDevice(device) : null;
            }
        };
        UsbDevice camera = device(CAMERA, 0x1F3B);
        UsbDevice other = device("/dev/bus/usb/001/003", 0x1234);
        // With customer 2 the stream is opened only through handlePluggedDevice, fed here with
        // vid/pid strings.
        XDeviceApi.setCustomerID(2);
        XDeviceApi.init(app, DeviceVersion.CONSUMER_VERSION_1, LaunchMode.ANDROID_DEFAULT);
        JavaUsbStream stream = camera();
        // Nothing is plugged at init, so the stream stays closed.
        assertFalse(stream.isOpen());

        plug(other, true);
        plug(camera, true);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, camera);
        assertFalse(stream.isOpen()); // customer 2: attach broadcasts reach no listener
        // A vendor id that isn't the camera's leaves the stream closed; the camera's id then opens
        // it.
        UsbManager2.main.handlePluggedDevice("vid=0x1234,pid=0x0");
        assertFalse(stream.isOpen());
        UsbManager2.main.handlePluggedDevice("vid=0x1F3B,pid=0x0");
        assertTrue(stream.isOpen());
        waitFor(() -> stream.mReadThreadId >= 0);
        // Detaching the other device must not touch the camera stream; only the camera's own
        // detach closes it.
        detach(other, stream);
        assertTrue(stream.isOpen());
        detach(camera, stream);
        assertFalse(stream.isOpen());

        XDeviceApi.setCustomerID(0);
        plug(camera, false);
        // With customer 0 the attach broadcast is handled, but without permission the device can't
        // open and the stream waits in mPermissionCallback under the device name.
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, camera);
        assertFalse(stream.isOpen());
        assertSame(stream, UsbManager2.main.mPermissionCallback.get(CAMERA));
        plug(camera, true); // the user grants it; the system answers the request
        // The granted-permission answer is sent through the stream's own pending intent, as the
        // system would, and idling runs its receiver.
        UsbManager2.main.mPermissionIntent.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, camera)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stream.isOpen());
        // The waiting entry is removed once the request is answered.
        assertFalse(UsbManager2.main.mPermissionCallback.containsKey(CAMERA));
        // The grant opens the device in the receiver; the stream, already open, ignores the attach
        // that follows. A sleep event queued after the insert event shows when the loop has answered.
        BlobApi.SetCameraSleep(true);
        waitFor(() -> ReflectionHelpers.<Boolean>getStaticField(BlobApi.class, "sSleep"));
        detach(camera, stream);
    }

    @Test
    public void addressesInterfacesAndFeatureReports() {
        UsbStream stream = UsbStream.newInstance(app);
        // The vid and pid values are read as hex, and getAddress returns the address with
        // upper-case keys.
        stream.setAddress("vid=0x1234,pid=0x5678,did=2");
        assertEquals(0x1234, stream.getVendorId());
        assertEquals(0x5678, stream.getProductId());
        assertEquals("VID=0x1234,PID=0x5678,DID=2", stream.getAddress());

        byte[] report = {5, 0, 0, 0};
        // Before open, both feature report calls return -9.
        assertEquals(-9, stream.readFeatureReport(report, 0, 4));
        assertEquals(-9, stream.writeFeatureReport(report, 0, 4));
        plug(device(CAMERA, 0x1F3B), true);
        plug(device("/dev/bus/usb/001/009", 0x2222), true);
        // The ids 0x1234/0x5678 left from before match neither plugged device; the path alone
        // selects device 009.
        stream.setAddress("/dev/bus/usb/001/009"); // the address wins over the ids
        stream.open();
        assertTrue(stream.isOpen());
        assertEquals("/dev/bus/usb/001/009", stream.getAddress());
        // Robolectric's controlTransfer only returns the length; the request itself can't be seen.
        assertEquals(4, stream.readFeatureReport(report, 0, 4));
        assertEquals(4, stream.writeFeatureReport(report, 0, 4));
        stream.close();

        UsbInterface first = hid(3, UsbConstants.USB_ENDPOINT_XFER_INT);
        UsbInterface vendor = hid(0xFF, UsbConstants.USB_ENDPOINT_XFER_BULK);
        UsbDevice device = device("/dev/bus/usb/001/004", 0x1F3B, first, vendor);
        // With -1 for the class the first interface in order is returned, 0xFF selects the vendor
        // interface, and class 7 matches none, giving null.
        assertSame(first, JavaUsbStream.findInterface(device, new int[]{-1, 1, 2}));
        assertSame(vendor, JavaUsbStream.findInterface(device, new int[]{0xFF, 1, 2}));
        assertNull(JavaUsbStream.findInterface(device, new int[]{7, 1, 2}));
    }
}
