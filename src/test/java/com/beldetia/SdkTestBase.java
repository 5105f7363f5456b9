package com.beldetia;

import com.beldetia.hardware.DeviceManager;
import com.beldetia.io.ble.BleAutoConnectDIS01;
import com.beldetia.io.ble.BleAutoConnectManager;
import com.beldetia.io.ble.BleStream;
import com.beldetia.io.decoders.XCobraDecoder;
import com.beldetia.io.usb.UsbManager2;
import com.beldetia.natives.BlobApi;
import com.beldetia.sdk.DeviceVersion;
import com.beldetia.sdk.LaunchMode;
import com.beldetia.sdk.XDeviceApi;
import com.beldetia.utils.ListMap;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * The SDK keeps its state in static fields, and Robolectric keeps one sandbox (and one native
 * library) for all tests: each test starts from the state the classes have when first loaded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    @Before
    public void resetSdk() throws Exception {
        XDeviceApi.exit();
        BlobApi.deinit2();
        Thread.sleep(30); // lets a BlobApi message loop of an earlier test end
        while (BlobApi.revMsg() != -1) { }
        UnityPlayer.currentActivity = null;
        UsbManager2.exit();
        XCobraDecoder.sDispatchInputEventInJava = false;
        DeviceManager.MAX_CONTROLLERS = 3;

        Object[][] fields = {
            {XDeviceApi.class, "sUnityActivity", null}, {XDeviceApi.class, "sUnityActivityCached", false},
            {XDeviceApi.class, "sCustomerID", 0}, {XDeviceApi.class, "logLevel", 1},
            {XDeviceApi.class, "sScreenObserver", null}, {XDeviceApi.class, "sWakeLock", null},
            {XDeviceApi.class, "sDeviceVersion", DeviceVersion.UNKNOWN},
            {XDeviceApi.class, "sLaunchMode", LaunchMode.ANDROID_DEFAULT}, {XDeviceApi.class, "isScreenOn", true},
            {XDeviceApi.class, "sInputEventDispatchers", new ListMap<>()},
            {XDeviceApi.class, "sOnUpdateStateListeners", new ListMap<>()},
            {XDeviceApi.class, "sDeviceStateListeners", new ListMap<>()},
            {XDeviceApi.class, "sDfuStateListener", null}, {XDeviceApi.class, "sDeviceCalibrationListener", null},
            {XDeviceApi.class, "sDataEventListener", null},
            {XDeviceApi.class, "sHmdRotationListener", null}, {XDeviceApi.class, "sRotationSensor", null},
            {BlobApi.class, "stream", null}, {BlobApi.class, "sInit", false}, {BlobApi.class, "sSleep", false},
            {BleAutoConnectManager.class, "sContext", null}, {BleAutoConnectManager.class, "sBluetoothAdapter", null},
            {BleAutoConnectManager.class, "sStreams", new BleStream[4]},
            {BleAutoConnectManager.class, "sRequestOrders", new ArrayList<Integer>()},
            {BleAutoConnectManager.class, "sIsScanning", false}, {BleAutoConnectManager.class, "bReceiverRegister", false},
            {BleAutoConnectManager.class, "sUseBondedDevices", false}, {BleAutoConnectManager.class, "sIsLock", false},
            {BleAutoConnectManager.class, "sHasCheckPermission", false}, {BleAutoConnectManager.class, "sMinRssi", -60},
            {BleAutoConnectManager.class, "sScanTimeout", 600000}, {BleAutoConnectManager.class, "deviceMax", 2},
            {BleAutoConnectDIS01.class, "sContext", null}, {BleAutoConnectDIS01.class, "sBluetoothAdapter", null},
            {BleAutoConnectDIS01.class, "sStreams", new BleStream[2]},
            {BleAutoConnectDIS01.class, "sIsScanning", false}, {BleAutoConnectDIS01.class, "bReceiverRegister", false},
            {BleAutoConnectDIS01.class, "bPairingMode", false}, {BleAutoConnectDIS01.class, "sIsLock", false},
            {BleAutoConnectDIS01.class, "historyAddressLists", new ArrayList<String>()},
            {BleAutoConnectDIS01.class, "connectLists", new ArrayList<String>()},
            {BleAutoConnectDIS01.class, "mListDataSave", null}, {BleAutoConnectDIS01.class, "historyMax", 2},
            {BleAutoConnectDIS01.class, "deviceMax", 2}, {BleAutoConnectDIS01.class, "sMinRssi", -100},
            {BleAutoConnectDIS01.class, "sHasCheckPermission", false},
        };
        for (Object[] field : fields) {
            setStatic((Class<?>) field[0], (String) field[1], field[2]);
        }
    }

    @After
    public void exitSdk() {
        XDeviceApi.exit();
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
