/*
 * Checks how the SDK builds its device table for the DK4 kit from common.ini on external storage.
 * The tests cover which ini sections become BLE or USB streams and how the launch mode changes
 * what gets built. They also cover the case where the file is missing, and how the tracker floats
 * on handle 3, channels 3001 to 3003, are read from the file or fall back to defaults.
 */
package com.beldetia.hardware;

import static org.junit.Assert.*;

import android.os.Environment;

import com.beldetia.SdkTestBase;
import com.beldetia.io.ble.BleStream;
import com.beldetia.io.usb.UsbStream;
import com.beldetia.natives.BlobApi;
import com.beldetia.os.LogCatHelper;
import com.beldetia.sdk.DeviceVersion;
import com.beldetia.sdk.LaunchMode;
import com.beldetia.sdk.XDeviceApi;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class Dk4ConfigTest extends SdkTestBase {
    static final android.app.Application app = RuntimeEnvironment.getApplication();

    /**
     * Built again on each call, so the path always follows the storage directory Robolectric
     * reports.
     */
    static File commonIni() {
        return new File(Environment.getExternalStorageDirectory(), "Beldetia/Runtime/common.ini");
    }

    /**
     * mkdirs runs first because Files.write creates no directories; each argument becomes one
     * line, and any earlier file is replaced.
     */
    static void writeCommonIni(String... lines) throws Exception {
        commonIni().getParentFile().mkdirs();
        Files.write(commonIni().toPath(), Arrays.asList(lines));
    }

    @Test
    public void dk4ReadsItsDevicesAndTrackerFromCommonIni() throws Exception {
        // The spaces in "Tracker Height = 1.6" check that keys and values are trimmed, since 1.6
        // must still be read.
        writeCommonIni("[XHawk-0]", "StreamType=Usb", "AutoConnect=1", "Address=VID=0x1F3B,PID=0x0,DID=0",
                "[XCobra-0]", "StreamType=Ble", "[DK4]", "Tracker Height = 1.6", "Tracker Depth=1.2");
        // Channel 3003 is zeroed first, so the 15 asserted below must come from init; the file
        // sets no value for it.
        XDeviceApi.setFloat(3, 3003, 0);

        assertEquals(0, XDeviceApi.init(app, DeviceVersion.DEVELOPMENT_KIT_4, LaunchMode.ANDROID_DEFAULT));
        DeviceConnection[] devices = XDeviceApi.sDeviceManager.getDevices();
        // Slot 0 gets the BLE XCobra-0, slot 1 stays without a stream, and slot 3 gets the USB
        // XHawk-0 with its auto-connect flag.
        assertEquals(4, devices.length);
        assertTrue(devices[0].stream instanceof BleStream);
        assertNull(devices[1].stream);
        UsbStream camera = (UsbStream) devices[3].stream;
        // The vendor id comes from VID=0x1F3B in the Address line.
        assertEquals(0x1F3B, camera.getVendorId());
        assertTrue(devices[3].autoConnect);
        // The camera stream is the one handed to BlobApi.
        assertSame(camera, ReflectionHelpers.getStaticField(BlobApi.class, "stream"));
        assertEquals(1.6f, XDeviceApi.getFloat(3, 3001, 0), 0);
        assertEquals(1.2f, XDeviceApi.getFloat(3, 3002, 0), 0);
        assertEquals(15f, XDeviceApi.getFloat(3, 3003, 0), 0);
    }

    @Test
    public void dk4LaunchModesAndMissingFile() throws Exception {
        writeCommonIni("[XHawk-0]", "StreamType=Usb", "[XCobra-0]", "StreamType=Ble");
        XDeviceApi.sDeviceVersion = DeviceVersion.DEVELOPMENT_KIT_4;
        XDeviceApi.sLaunchMode = LaunchMode.BLOB_SERVICE; // only the host reads the file
        DeviceConnection[] devices = new DeviceManager(app).getDevices();
        assertEquals(4, devices.length);
        // Under BLOB_SERVICE the table still has four slots, but only the USB camera gets a
        // stream.
        assertNull(devices[0].stream);
        assertTrue(devices[3].stream instanceof UsbStream);
        XDeviceApi.sLaunchMode = LaunchMode.CLIENT_BLE;
        devices = new DeviceManager(app).getDevices();
        // CLIENT_BLE builds only two slots, with the controller on BLE.
        assertEquals(2, devices.length);
        assertTrue(devices[0].stream instanceof BleStream);
        assertEquals(0, XDeviceApi.init(app, DeviceVersion.DEVELOPMENT_KIT_4, LaunchMode.CLIENT));
        // A plain CLIENT launch builds no devices at all.
        assertEquals(0, XDeviceApi.sDeviceManager.getDevices().length);
        assertEquals(0, XDeviceApi.exit());

        // Without the file, init still returns 0 but builds no devices and logs the path under the
        // tag DeviceManager. The log is cleared first, so that message is the first one for the
        // tag.
        commonIni().delete();
        LogCatHelper.setLevel(LogCatHelper.INFO);
        ShadowLog.clear();
        assertEquals(0, XDeviceApi.init(app, DeviceVersion.DEVELOPMENT_KIT_4, LaunchMode.ANDROID_DEFAULT));
        assertEquals(0, XDeviceApi.sDeviceManager.getDevices().length);
        assertEquals("Load file fail!! path=" + commonIni(), ShadowLog.getLogsForTag("DeviceManager").get(0).msg);
        assertEquals(0, XDeviceApi.exit());

        // A file holding only a [DK4] section still yields all four slots, and its height replaces
        // the default.
        writeCommonIni("[DK4]", "Tracker Height=1.7");
        assertEquals(0, XDeviceApi.init(app, DeviceVersion.DEVELOPMENT_KIT_4, LaunchMode.ANDROID_DEFAULT));
        assertEquals(4, XDeviceApi.sDeviceManager.getDevices().length);
        assertEquals(1.7f, XDeviceApi.getFloat(3, 3001, 0), 0);
    }

    @Test
    public void dk3TrackerTakesTheDefaults() {
        // All three channels are zeroed first, so the 1.8, 1.5 and 15 asserted below must be the
        // DK3 defaults that init writes.
        for (int channel = 3001; channel <= 3003; channel++) XDeviceApi.setFloat(3, channel, 0);
        XDeviceApi.init(app, DeviceVersion.DEVELOPMENT_KIT_3, LaunchMode.ANDROID_DEFAULT);
        assertEquals(1.8f, XDeviceApi.getFloat(3, 3001, 0), 0);
        assertEquals(1.5f, XDeviceApi.getFloat(3, 3002, 0), 0);
        assertEquals(15f, XDeviceApi.getFloat(3, 3003, 0), 0);
    }
}
