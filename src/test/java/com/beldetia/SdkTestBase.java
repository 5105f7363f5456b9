/*
 * Base class for the SDK's Robolectric tests. Before each test it shuts the SDK and the native
 * side down, drains queued native messages, and writes every listed static field back to its
 * first-load value; after each test it exits again. Its static helpers play a BLE controller's
 * side of a connection: acceptBleConnection answers the newest GATT connect on a device with one
 * of the BLE_SETS service layouts plus a Device Information Service, and notifyBle then pushes
 * characteristic notifications into that GATT's callback.
 */
package com.beldetia;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.beldetia.hardware.DeviceManager;
import com.beldetia.io.ble.BleAutoConnectDIS01;
import com.beldetia.io.ble.BleAutoConnectManager;
import com.beldetia.io.ble.BleStream;
import com.beldetia.io.decoders.XCobraDecoder;
import com.beldetia.io.usb.UsbManager2;
import com.beldetia.natives.BlobApi;
import com.beldetia.os.LogCatHelper;
import com.beldetia.sdk.DeviceVersion;
import com.beldetia.sdk.LaunchMode;
import com.beldetia.sdk.XDeviceApi;
import com.beldetia.utils.ListMap;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The SDK keeps its state in static fields, and Robolectric keeps one sandbox (and one native
 * library) for all tests: each test starts from the state the classes have when first loaded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    /**
     * Shutdown comes first, so that nothing still running from an earlier test writes into the
     * fields after they are reset below.
     */
    @Before
    public void resetSdk() throws Exception {
        XDeviceApi.exit();
        BlobApi.deinit2();
        Thread.sleep(30); // lets a BlobApi message loop of an earlier test end
        // Pops messages until revMsg returns -1, which this loop treats as an empty queue, so no
        // message left by an earlier test reaches this one.
        while (BlobApi.revMsg() != -1) { }
        UnityPlayer.currentActivity = null;
        UsbManager2.exit();
        XCobraDecoder.sDispatchInputEventInJava = false;
        // Tests may change this limit, so it is put back to 3.
        DeviceManager.MAX_CONTROLLERS = 3;

        // Each row is {class, field name, value}, where the value is the one the field holds when
        // first loaded. Lists, arrays and ListMaps are new objects on every run, so no test sees
        // another test's entries; the array sizes, 4 and 2, match each manager's stream slots.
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
            {LogCatHelper.class, "instance", null}, {LogCatHelper.class, "sFileName", null},
            {LogCatHelper.class, "mContext", null}, {LogCatHelper.class, "sPath", null},
            {LogCatHelper.class, "LOG_FILE_MAX_NUM", 10}, {LogCatHelper.class, "logLevel", LogCatHelper.INFO},
        };
        // setStatic takes any field by name, private ones included.
        for (Object[] field : fields) {
            setStatic((Class<?>) field[0], (String) field[1], field[2]);
        }
    }

    /**
     * Runs after each test, so a session the test left open is closed before the next resetSdk.
     */
    @After
    public void exitSdk() {
        XDeviceApi.exit();
        UsbManager2.exit(); // a USB stream made without init registered with this test's application
    }

    /**
     * getDeclaredField looks only in type itself, not its superclasses; the target is null because
     * every field set here is static.
     */
    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** BleStream's known service sets: service, input, write, channel 0. */
    public static final String[][] BLE_SETS = {
        {"ff00", "ff01", "ff02", "ff03"},
        {"ff10", "ff11", "ff12", "ff13"},
        {"fe55", "00000001-1000-1000-8000-00805f9b34fb"},
    };

    /**
     * Expands a 16-bit short form into the Bluetooth base UUID; for example "2902" becomes
     * 00002902-0000-1000-8000-00805f9b34fb. Any string of another length must already be a full
     * UUID.
     */
    public static UUID bleUuid(String uuid) {
        return UUID.fromString(uuid.length() == 4 ? "0000" + uuid + "-0000-1000-8000-00805f9b34fb" : uuid);
    }

    /**
     * Plays the device at address answering the GATT connect that a BleStream started: it offers
     * service set `set` and a Device Information Service with model "Model-" + set and serial
     * "SN-" + set. Returns the GATT.
     */
    public static BluetoothGatt acceptBleConnection(String address, int set) {
        // The device's GATTs are listed in connect order, so the last one is the connect being
        // answered.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        // Entry 0 of the set is the service UUID and entries 1 onward are its characteristics; set
        // 2 has only one characteristic.
        BluetoothGattService service = new BluetoothGattService(bleUuid(BLE_SETS[set][0]), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 1; i < BLE_SETS[set].length; i++) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(bleUuid(BLE_SETS[set][i]),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            // Each characteristic gets a 0x2902 client configuration descriptor, which is written
            // when notifications are turned on.
            characteristic.addDescriptor(new BluetoothGattDescriptor(bleUuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            // Marks the characteristic as one the shadow accepts notification requests for.
            shadow.allowCharacteristicNotification(characteristic);
        }
        // 0x180A is the standard Device Information Service; 0x2A24 holds the model number and
        // 0x2A25 the serial number, e.g. "Model-1" and "SN-1" for set 1.
        BluetoothGattService info = new BluetoothGattService(bleUuid("180a"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        String[][] values = {{"2a24", "Model-" + set}, {"2a25", "SN-" + set}};
        for (String[] value : values) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(bleUuid(value[0]),
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            characteristic.setValue(value[1].getBytes(StandardCharsets.UTF_8));
            info.addCharacteristic(characteristic);
        }
        // Both services are registered before the connection is reported, so they are already
        // there when the stream asks for them after connecting.
        shadow.addDiscoverableService(service);
        shadow.addDiscoverableService(info);
        // Reports the connected state to the GATT callback the stream passed to connectGatt.
        shadow.notifyConnection(address);
        return gatt;
    }

    /** Plays the device sending a notification of the characteristic uuid (e.g. "ff01"). */
    public static void notifyBle(BluetoothGatt gatt, String uuid, byte[] value) {
        // Every service is searched, and each one holding the UUID gets the notification; nothing
        // is delivered when no service has it.
        for (BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(bleUuid(uuid));
            if (characteristic != null) {
                // The value is passed in the call itself, not read from the characteristic's
                // stored value.
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
            }
        }
    }
}
