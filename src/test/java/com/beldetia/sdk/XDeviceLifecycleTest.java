/*
 * Runs XDeviceApi through init and exit on Robolectric's Android shadows. The tests check how
 * version and launch mode are chosen (from arguments, numeric codes, manifest meta-data, or an
 * attached USB camera), the device layout built for each DeviceVersion, the settings channels init
 * writes, and what exit releases. XDeviceApi keeps its state in static fields such as
 * sDeviceManager, sDeviceVersion, sLaunchMode and sIsInited, so the tests call exit between inits.
 * A second init without exit keeps the first manager and settings.
 */
package com.beldetia.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.*;
import android.hardware.usb.*;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;

import com.beldetia.SdkTestBase;
import com.beldetia.hardware.DeviceConnection;
import com.beldetia.hardware.DeviceManager;
import com.beldetia.hardware.RotationSensor;
import com.beldetia.input.ControllerInput;
import com.beldetia.io.IStreamable;
import com.beldetia.io.ble.BleStream;
import com.beldetia.os.LogCatHelper;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

public class XDeviceLifecycleTest extends SdkTestBase {
    /**
     * The application whose meta-data, permissions, system services and broadcasts the tests
     * drive.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Replaces the whole meta-data bundle with the two keys init reads; a null value leaves init
     * to resolve that setting itself.
     */
    private void setMetaData(String deviceVersion, String launchMode) {
        Bundle meta = new Bundle();
        meta.putString("com.beldetia.application.device_version", deviceVersion);
        meta.putString("com.beldetia.application.launch_mode", launchMode);
        app.getApplicationInfo().metaData = meta;
    }

    private void initDaydream() {
        assertEquals(0, XDeviceApi.init(app, DeviceVersion.DAYDREAM_STYLE, LaunchMode.ANDROID_DEFAULT));
    }

    /**
     * Joins version and mode into one string, e.g. "DAYDREAM_STYLE ANDROID_DEFAULT", so a failure
     * shows both values.
     */
    private static void assertInited(String versionAndMode) {
        assertEquals(versionAndMode, XDeviceApi.sDeviceVersion + " " + XDeviceApi.sLaunchMode);
    }

    /**
     * Idling the main looper after sending lets registered receivers run before the next assertion
     * reads isScreenOn.
     */
    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initTakesTheManifestMetaDataElseResolvesAuto() {
        // With no meta-data and no arguments, init settles on DAYDREAM_STYLE and ANDROID_DEFAULT.
        assertEquals(0, XDeviceApi.init(app));
        assertInited("DAYDREAM_STYLE ANDROID_DEFAULT");
        // exit comes between inits because a second init while inited keeps the earlier settings,
        // as the next test shows.
        XDeviceApi.exit();
        setMetaData("DEVELOPMENT_KIT_3", "CLIENT");
        assertEquals(0, XDeviceApi.init(app));
        assertInited("DEVELOPMENT_KIT_3 CLIENT");
        XDeviceApi.exit();

        // Meta-data without the values: AUTO, which finds the XHawk camera (vendor 0x1F3B) attached.
        setMetaData(null, null);
        // Builds a USB device with one interface of USB class 3 (HID) and no endpoints, then
        // registers it with the shadow UsbManager so init's detection sees it attached.
        UsbInterface usbInterface = new UsbInterface(0, 0, "hid", 3, 0, 0);
        usbInterface.setEndpoints(new Parcelable[0]);
        UsbConfiguration configuration = new UsbConfiguration(1, "c", 0, 0);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        UsbDevice camera = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1F3B, 1, 0, 0, 0, "B", "XHawk", "1",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(camera, false);
        assertEquals(0, XDeviceApi.init(app));
        // With the camera present, the version resolves to CONSUMER_VERSION_1 while the mode stays
        // ANDROID_DEFAULT.
        assertInited("CONSUMER_VERSION_1 ANDROID_DEFAULT");
    }

    @Test
    public void initBuildsTheDeviceLayoutOfEachVersionOnce() {
        // Each device: name, handle, '*' for the host, its stream.
        String controllers = "XCobra-00:Ble XCobra-11:Ble ", host = "VRDevice2:- XHawk-03*:Usb ";
        // For example, "XCobra-00:Ble" is XCobra-0 at handle 0, not host, on a BLE stream, and
        // "XHawk-03*:Usb" is the host at handle 3. DEVELOPMENT_KIT_3 has the same four devices
        // with no streams; DAYDREAM_STYLE has only the two BLE controllers.
        String[][] cases = {
            {"DEVELOPMENT_KIT_3", "XCobra-00:- XCobra-11:- VRDevice2:- XHawk-03*:- "},
            {"DEVELOPMENT_KIT_4_DIS01", controllers + host}, {"XIM_RD06", controllers + host},
            {"CONSUMER_VERSION_1", "XCobra-00:- XCobra-11:- " + host}, {"DAYDREAM_STYLE", controllers},
        };
        for (String[] c : cases) {
            assertEquals(0, XDeviceApi.init(app, DeviceVersion.valueOf(c[0]), LaunchMode.ANDROID_DEFAULT));
            String layout = "";
            for (DeviceConnection d : XDeviceApi.sDeviceManager.getDevices()) {
                layout += d.name + d.pluginHandle + (d.isHost ? "*:" : ":")
                        + (d.stream == null ? "-" : d.stream instanceof BleStream ? "Ble" : "Usb") + " ";
            }
            // The version name is the failure message, so a mismatch names its case.
            assertEquals(c[0], c[1], layout);
            XDeviceApi.exit();
        }

        // Numeric codes map to the enums: 2 and 4 give DEVELOPMENT_KIT_3 and CLIENT, as asserted
        // below.
        assertEquals(0, XDeviceApi.init(app, 2, 4));
        DeviceManager manager = XDeviceApi.sDeviceManager;
        // Without an exit between them, the second init still returns 0 but keeps the same manager
        // and the first version and mode.
        assertEquals(0, XDeviceApi.init(app, DeviceVersion.DAYDREAM_STYLE, LaunchMode.UNITY_ENGINE));
        assertSame(manager, XDeviceApi.sDeviceManager);
        assertInited("DEVELOPMENT_KIT_3 CLIENT");
        XDeviceApi.exit();
        // Unknown codes fall back to DAYDREAM_STYLE and ANDROID_DEFAULT rather than failing.
        assertEquals(0, XDeviceApi.init(app, 99, 99)); // unknown codes
        assertInited("DAYDREAM_STYLE ANDROID_DEFAULT");
        XDeviceApi.exit();
        // A null context makes either init overload return -1 and leaves sIsInited false.
        assertEquals(-1, XDeviceApi.init(null, DeviceVersion.DAYDREAM_STYLE, LaunchMode.ANDROID_DEFAULT));
        assertEquals(-1, XDeviceApi.init((Context) null));
        assertFalse(XDeviceApi.sIsInited);
    }

    @Test
    public void initWritesItsSettingsChannels() {
        // A value of 0 counts as unset, so the first init (UNITY_ENGINE) writes 2. Setting 7 after
        // each exit shows that the BLOB_SERVICE and DAYDREAM_SERVICE inits keep an existing value.
        XDeviceApi.setInt(255, 12001, 0);
        // The customer id and log level set before init are carried into 12006 and 12003 in every
        // mode.
        XDeviceApi.setCustomerID(41);
        XDeviceApi.startLogHelper(app, 3, null);
        for (LaunchMode mode : new LaunchMode[]{LaunchMode.UNITY_ENGINE, LaunchMode.BLOB_SERVICE, LaunchMode.DAYDREAM_SERVICE}) {
            // 12002 is reset each round, so the value read is the one this init wrote: 0 for
            // UNITY_ENGINE, 8193 for the two service modes.
            XDeviceApi.setInt(255, 12002, 0);
            assertEquals(0, XDeviceApi.init(app, DeviceVersion.DEVELOPMENT_KIT_3, mode));
            // 12001 version (written when unset), 12002 service, 12006 customer id, 11000 not Unity, 12003 log level
            assertEquals(mode + (mode == LaunchMode.UNITY_ENGINE ? " 2 0 41 false" : " 7 8193 41 true") + " 3",
                    mode + " " + XDeviceApi.getInt(255, 12001, -1) + " " + XDeviceApi.getInt(255, 12002, -1) + " "
                    + XDeviceApi.getInt(255, 12006, -1) + " " + XDeviceApi.getBool(255, 11000, false) + " "
                    + XDeviceApi.getInt(255, 12003, -1));
            XDeviceApi.exit();
            XDeviceApi.setInt(255, 12001, 7);
        }
    }

    @Test
    public void initInUnityNeedsTheActivityAndDefaultsToUnityEngine() throws Exception {
        // Without UnityPlayer.currentActivity, initInUnity returns -1.
        assertEquals(-1, XDeviceApi.initInUnity(2));

        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The flag is reset by reflection so that initInUnity reads the activity set just above
        // instead of depending on the state the failed call left.
        setStatic(XDeviceApi.class, "sUnityActivityCached", false);
        // The meta-data gives only the version; with launch_mode null, initInUnity uses
        // UNITY_ENGINE.
        setMetaData("DEVELOPMENT_KIT_3", null);
        assertEquals(0, XDeviceApi.initInUnity(3));
        assertInited("DEVELOPMENT_KIT_3 UNITY_ENGINE");
        // The argument 3 is written as the 12003 log level.
        assertEquals(3, XDeviceApi.getInt(255, 12003, -1));
        XDeviceApi.exit();
        // The log level is set to 0 first, so the later read shows 5 left it unchanged.
        XDeviceApi.startLogHelper(app, 0, null);
        assertEquals(0, XDeviceApi.initInUnity(5)); // 5 and above are not applied
        assertEquals(0, XDeviceApi.getInt(255, 12003, -1));
    }

    @Test
    public void exitClosesStreamsReleasesTheWakeLockAndStopsObserving() {
        // exit before any init still returns 0 and leaves sDeviceManager null.
        assertEquals(0, XDeviceApi.exit());
        assertNull(XDeviceApi.sDeviceManager);

        // With WAKE_LOCK granted, init acquires a wake lock; BLUETOOTH_CONNECT lets the
        // controller's BLE stream connect.
        shadowOf(app).grantPermissions("android.permission.WAKE_LOCK", "android.permission.BLUETOOTH_CONNECT");
        initDaydream();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        DeviceManager first = XDeviceApi.sDeviceManager;
        XDeviceListenersTest.connectController("AA:BB:CC:DD:EE:40");
        IStreamable stream = first.getDevice(0).stream;
        assertTrue(stream.isOpen());

        // exit closes the open stream and releases the wake lock. It also stops the screen
        // receiver, so a later SCREEN_OFF leaves isScreenOn true.
        assertEquals(0, XDeviceApi.exit());
        assertFalse(stream.isOpen());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertTrue(XDeviceApi.isScreenOn);

        // A new init builds a new manager and listens again, so SCREEN_OFF clears isScreenOn.
        initDaydream();
        assertNotSame(first, XDeviceApi.sDeviceManager);
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertFalse(XDeviceApi.isScreenOn);
    }

    @Test
    public void screenBroadcastsAndTheAppPauseAndResumeTheDevices() {
        // These run before init, when no manager exists to pass them to.
        XDeviceApi.onPause();
        XDeviceApi.onResume();
        initDaydream();
        assertNull(ShadowPowerManager.getLatestWakeLock()); // no WAKE_LOCK permission
        LogCatHelper.setLevel(LogCatHelper.DEBUG); // the running DeviceManager logs its onPause and onResume
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertFalse(XDeviceApi.isScreenOn);
        // USER_PRESENT and SCREEN_ON each resume the manager, which is why onResume appears twice
        // in a row; SCREEN_ON also sets isScreenOn back to true.
        broadcast(Intent.ACTION_USER_PRESENT);
        broadcast(Intent.ACTION_SCREEN_ON);
        assertTrue(XDeviceApi.isScreenOn);
        XDeviceApi.onPause();
        XDeviceApi.onResume();
        String calls = "";
        // Messages under the DeviceManager tag come in order: SCREEN_OFF, USER_PRESENT, SCREEN_ON,
        // then the direct onPause and onResume.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DeviceManager")) calls += item.msg + " ";
        assertEquals("onPause onResume onResume onPause onResume ", calls);
    }

    @Test
    public void thePhoneRotationReachesTheEngineAsVRDevice() {
        // The rotation-vector sensor is added before init so init can find it and register
        // sRotationSensor as its listener.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(sensor);
        initDaydream();
        RotationSensor rotationSensor = XDeviceApi.sRotationSensor;
        assertTrue(shadowOf(sensors).hasListener(rotationSensor, sensor));
        // Rotation vector x, y, z, w; the engine reads x, y, z, w from bytes 52-67 of the 68 sent.
        float[] quaternion = {0.1f, 0.7f, 0.1f, 0.7f};
        // The shadow hands the event straight to the listener; the values then reach the VRDevice
        // input state, which is read back by handle.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(quaternion).setTimestamp(1).build());
        ControllerInput.State state = new ControllerInput.State();
        XDeviceApi.getInputState(XDeviceApi.getInputDeviceHandle("VRDevice"), state);
        // A tolerance of 1e-6 means the values arrive in the same x, y, z, w order without loss.
        assertArrayEquals(quaternion, state.rotation, 1e-6f);

        XDeviceApi.exit();
        // exit unregisters the rotation listener.
        assertFalse(shadowOf(sensors).hasListener(rotationSensor));
    }
}
