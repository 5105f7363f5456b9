/*
 * Tests BleStream against simulated controllers and holds the helpers the other BLE tests import.
 * start grants permissions, enables the adapter and inits the SDK. scan, acceptBleConnection and
 * notifyBle play the device side, while gatts, scanning, idle and buttons observe the results. The
 * tests cover connecting, the device info that gets published, input, writes to characteristics,
 * the disabled state and failed connects.
 */
package com.beldetia.io.ble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.beldetia.SdkTestBase;
import com.beldetia.input.ControllerInput;
import com.beldetia.sdk.DeviceVersion;
import com.beldetia.sdk.LaunchMode;
import com.beldetia.sdk.XDeviceApi;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BleStreamTest extends SdkTestBase {
    static final String A = "5A:00:00:00:00:0A", B = "5A:00:00:00:00:0B", C = "5A:00:00:00:00:0C", D = "5A:00:00:00:00:0D";
    /** A scan record advertising the 16-bit service 0xFF00. */
    static final byte[] FF00 = {3, 3, 0x00, (byte) 0xFF};

    static void start(DeviceVersion version) {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted and the adapter is enabled before init, so the SDK's checks pass
        // from the start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals(0, XDeviceApi.init(app, version, LaunchMode.ANDROID_DEFAULT));
    }

    /** Starts DEVELOPMENT_KIT_4_DIS01 in pairing mode. */
    static void pair() {
        start(DeviceVersion.DEVELOPMENT_KIT_4_DIS01);
        XDeviceApi.setControllerPairingMode(true);
    }

    static BleStream stream(int handle) {
        // Assumes the handle's stream is a BleStream; any other stream type throws
        // ClassCastException.
        return (BleStream) XDeviceApi.sDeviceManager.getDevice(handle).stream;
    }

    /** Plays the radio: every running LE scan sees the device at address. */
    static void scan(String address, int rssi, byte[] record) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The callbacks are copied because one may stop the scan, and so unregister itself, while
        // the loop runs.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(adapter.getRemoteDevice(address), rssi, record);
        }
    }

    static boolean scanning() {
        // Any registered LeScanCallback counts as a running scan.
        return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
    }

    static List<BluetoothGatt> gattsOf(String address) {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).getBluetoothGatts();
    }

    static int gatts(String address) {
        return gattsOf(address).size();
    }

    static void idle(long ms) {
        // Moves the main looper's clock forward and runs the tasks that fall due, such as delayed
        // posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static int buttons(int handle) {
        ControllerInput.State state = new ControllerInput.State();
        XDeviceApi.getInputState(handle, state);
        return state.buttons;
    }

    /** A 44-byte input packet, as the engine takes it on DEVELOPMENT_KIT_4_DIS01. */
    static byte[] packet(int buttons) {
        // Only the first two bytes carry buttons, little-endian; e.g. 0x5A01 gives packet[0] =
        // 0x01 and packet[1] = 0x5A, and the rest stays zero.
        byte[] packet = new byte[44];
        packet[0] = (byte) buttons;
        packet[1] = (byte) (buttons >> 8);
        return packet;
    }

    @Test
    public void aControllerConnectsPublishesItsInfoAndReconnectsAfterADisconnect() {
        List<Integer> states = new ArrayList<>();
        // The listener is registered before init, so it also sees the initial state 0.
        XDeviceApi.addDeviceStateListener("XCobra-0", states::add);
        pair();
        // 4004 is preset to "none", so reading "Model-0" later shows the model came from the
        // device.
        XDeviceApi.setString(0, 4004, "none");
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(A)).setName("XCobra-5A");
        BleStream stream = stream(0);

        scan(A, -50, FF00);
        BluetoothGatt gatt = acceptBleConnection(A, 0);

        assertTrue(stream.isOpen());
        assertEquals(0, stream.getUUIDsId());
        assertEquals(3, XDeviceApi.getInt(0, 2004, -1));
        assertEquals(Arrays.asList(0, 3), states);
        // 4002 through 4005 hold the address, the advertised name, and the model and serial read
        // from the Device Information Service.
        assertEquals(A, XDeviceApi.getString(0, 4002, null));
        assertEquals("XCobra-5A", XDeviceApi.getString(0, 4003, null));
        assertEquals("Model-0", XDeviceApi.getString(0, 4004, null));
        assertEquals("SN-0", XDeviceApi.getString(0, 4005, null));
        notifyBle(gatt, "ff01", packet(0x5A01));
        assertEquals(0x5A01, buttons(0));

        // A disconnect closes the GATT, reports 0 twice and sets 2004 to 1, but the stream keeps
        // its slot, so the next scan of A reconnects it.
        shadowOf(gatt).notifyDisconnection(A);
        assertFalse(stream.isOpen());
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(Arrays.asList(0, 3, 0, 0), states);
        assertSame(stream, BleAutoConnectDIS01.sStreams[0]);
        assertEquals(1, XDeviceApi.getInt(0, 2004, -1));
        scan(A, -50, FF00);
        acceptBleConnection(A, 0);
        assertTrue(stream.isOpen());
    }

    @Test
    public void sendBuffersWriteToTheConnectedControllersCharacteristics() {
        pair();
        scan(A, -50, FF00);
        BluetoothGattService service = acceptBleConnection(A, 1).getService(bleUuid("ff10"));

        // Offset 1 and length 3 of {9, 1, 2, 3} write {1, 2, 3} to set 1's write characteristic
        // ff12; channel 0 buffers go to ff13.
        XDeviceApi.sendDeviceBuffer(0, new byte[]{9, 1, 2, 3}, 1, 3);
        XDeviceApi.sendDeviceChannelBuffer(0, 0, new byte[]{7, 8}, 0, 2);

        assertArrayEquals(new byte[]{1, 2, 3}, service.getCharacteristic(bleUuid("ff12")).getValue());
        assertArrayEquals(new byte[]{7, 8}, service.getCharacteristic(bleUuid("ff13")).getValue());
    }

    @Test
    public void onlyTheChannelStatePacketPassesWhileTheStreamIsDisabled() {
        pair();
        scan(A, -50, FF00);
        BluetoothGatt gatt = acceptBleConnection(A, 0);
        notifyBle(gatt, "ff01", packet(0x5A02));
        // While disabled, input packets on ff01 are dropped, so the buttons stay 0x5A02.
        stream(0).setEnabled(false);
        notifyBle(gatt, "ff01", packet(0x5A03));
        assertEquals(0x5A02, buttons(0));

        // A packet on the channel characteristic ff03 still gets through and turns the stream back
        // on.
        notifyBle(gatt, "ff03", new byte[]{1, 3});
        notifyBle(gatt, "ff01", packet(0x5A03));

        assertTrue(stream(0).isEnabled());
        assertEquals(0x5A03, buttons(0));
    }

    @Test
    public void theDaydreamSetHasNoWriteAndFailedConnectsReportMinusOneAndUnlock() {
        List<Integer> states = new ArrayList<>();
        // The stream is driven directly, without the SDK or a manager.
        BleStream stream = BleStream.newInstance(RuntimeEnvironment.getApplication());
        stream.setOnStreamStateChangedListener((s, state) -> states.add(state));
        stream.setAddress(A);
        stream.open();
        acceptBleConnection(A, 2);
        assertEquals(2, stream.getUUIDsId());
        // Set 2 has no write or channel characteristic, so write returns -1 and turning on channel
        // 0 notifications fails.
        assertEquals(-1, stream.write(new byte[]{1}, 0, 1));
        assertFalse(stream.SetNotification(0, true));
        stream.close();

        // The lock is taken by hand, to show that a failed connect releases it.
        BleAutoConnectManager.lock();
        stream.open();
        shadowOf(gattsOf(A).get(1)).addDiscoverableService(new BluetoothGattService(bleUuid("abcd"), 0));
        shadowOf(gattsOf(A).get(1)).notifyConnection(A);
        // States so far: 2 while connecting, 3 once connected, -2 after close, 2 for the next
        // connect, and -1 when the only service is unknown.
        assertEquals(Arrays.asList(2, 3, -2, 2, -1), states);
        assertEquals(-1, stream.getUUIDsId());
        assertTrue(shadowOf(gattsOf(A).get(1)).isClosed());
        assertFalse(BleAutoConnectManager.isLock());

        BleAutoConnectManager.lock();
        stream.open();
        // A connect that ends with status 133 and a disconnected state also reports -1 and
        // releases the lock.
        shadowOf(gattsOf(A).get(2)).getGattCallback().onConnectionStateChange(gattsOf(A).get(2), 133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(-1, (int) states.get(5));
        assertFalse(BleAutoConnectManager.isLock());
    }
}
