/*
 * Tests BlobApi's camera sleep flag and its message loop. SetCameraSleep sends nothing while no
 * camera stream exists; after init, sSleep follows each requested value once the loop has
 * answered. Pushing data before any insert event must leave exactly one "Message handle" thread
 * alive, and getHardwareReadSize is checked for a known and an unknown vendor id.
 */
package com.beldetia.natives;

import static com.beldetia.io.usb.UsbCameraTest.waitFor;
import static org.junit.Assert.*;

import com.beldetia.SdkTestBase;
import com.beldetia.io.usb.UsbStream;
import com.beldetia.sdk.DeviceVersion;
import com.beldetia.sdk.LaunchMode;
import com.beldetia.sdk.XDeviceApi;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CameraSleepTest extends SdkTestBase {
    @Test
    public void cameraSleepFollowsTheEnginesAnswer() throws Exception {
        BlobApi.SetCameraSleep(true); // no camera stream yet: nothing is sent
        // revMsg answers -1, showing no message was queued.
        assertEquals(-1, BlobApi.revMsg());

        XDeviceApi.init(RuntimeEnvironment.getApplication(), DeviceVersion.CONSUMER_VERSION_1, LaunchMode.ANDROID_DEFAULT);
        // The loop must be running before the sleep request, or the request would have nowhere to
        // go.
        waitFor(() -> BlobApi.sLOOP);
        BlobApi.SetCameraSleep(true);
        waitFor(() -> BlobApi.sSleep);
        BlobApi.SetCameraSleep(false);
        waitFor(() -> !BlobApi.sSleep);
    }

    @Test
    public void dataBeforeTheInsertEventStartsNoSecondMessageLoop() throws Exception {
        waitFor(() -> loops() == 0); // an earlier test's loop has ended
        setStatic(BlobApi.class, "stream", UsbStream.newInstance(RuntimeEnvironment.getApplication()));
        BlobApi.init2(); // as preInit does
        // Without an insert event the push is refused with -1; the sleep gives any second loop
        // time to start before the threads are counted.
        assertEquals(-1, BlobApi.pushStream2(new byte[64], 0, 64));
        Thread.sleep(50);
        assertEquals(1, loops());
    }

    private static int loops() {
        int loops = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.isAlive() && t.getName().equals("Message handle")) loops++;
        return loops;
    }

    @Test
    public void hardwareReadSizeIsThePacketSizePlusOne() {
        // The camera's vendor id gives 65; any other id gives -1.
        assertEquals(65, BlobApi.getHardwareReadSize(0x1F3B));
        assertEquals(-1, BlobApi.getHardwareReadSize(0x1234));
    }
}
