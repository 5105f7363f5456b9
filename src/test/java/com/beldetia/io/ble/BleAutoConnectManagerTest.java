/*
 * Tests the auto-connect manager used for DAYDREAM_STYLE and XIM_RD06. Requested handles are
 * queued and connect when a device with their set address is scanned. The scan ends when the queue
 * empties or the timeout passes, and unpairing clears addresses. XIM also connects bonded LE
 * devices on a 100 ms poll and watches Bluetooth again after a pause and resume.
 */
package com.beldetia.io.ble;

import static com.beldetia.io.ble.BleStreamTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.beldetia.SdkTestBase;
import com.beldetia.sdk.DeviceVersion;
import com.beldetia.sdk.XDeviceApi;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

public class BleAutoConnectManagerTest extends SdkTestBase {
    @Test
    public void requestedControllersConnectByAddressAndTheScanStopsWhenNoneIsLeft() {
        start(DeviceVersion.DAYDREAM_STYLE);
        // Both handles are queued at start.
        assertEquals(Arrays.asList(0, 1), BleAutoConnectManager.sRequestOrders);
        assertTrue(scanning());
        stream(0).setAddress(A);
        stream(1).setAddress(B);

        // C matches no handle's address, so it gets no GATT; B matches handle 1.
        scan(C, -50, null);
        scan(B, -50, null);
        assertEquals(0, gatts(C));
        BluetoothGatt gatt = acceptBleConnection(B, 2);
        assertTrue(stream(1).isOpen());
        // Channel 2004 reads 3 for a connected handle, as it does on DIS01.
        assertEquals(3, XDeviceApi.getInt(1, 2004, -1));
        // Handle 1 leaves the queue once connected.
        assertEquals(Arrays.asList(0), BleAutoConnectManager.sRequestOrders);
        // On set 2, the two bytes 0x21, 0xDD are read little-endian as buttons 0xDD21.
        notifyBle(gatt, BLE_SETS[2][1], new byte[]{0x21, (byte) 0xDD});
        assertEquals(0xDD21, buttons(1));

        scan(A, -50, null);
        acceptBleConnection(A, 2);

        assertTrue(stream(0).isOpen());
        // With both handles connected the queue is empty, so the scan stops.
        assertFalse(scanning());
    }

    @Test
    public void theScanStopsAtItsTimeoutAndDropsTheQueue() {
        start(DeviceVersion.DAYDREAM_STYLE);
        BleAutoConnectManager.setScanTimeout(1000);
        stream(0).setAddress(A);
        // At 999 ms the scan is still running; one more millisecond reaches the 1000 ms timeout,
        // after which even the wanted A gets no connect and the queue is cleared.
        idle(999);
        scan(C, -50, null);
        assertTrue(scanning());

        idle(1);
        scan(A, -50, null);

        assertFalse(scanning());
        assertEquals(0, gatts(A));
        assertTrue(BleAutoConnectManager.sRequestOrders.isEmpty());
    }

    @Test
    public void unPairAndCleanAllPairForgetDaydreamControllers() {
        start(DeviceVersion.DAYDREAM_STYLE);
        stream(0).setAddress(A);
        stream(1).setAddress(B);
        scan(A, -50, null);
        acceptBleConnection(A, 2);
        XDeviceApi.unPair(0);
        assertFalse(stream(0).isOpen());
        assertEquals("", stream(0).getAddress());
        XDeviceApi.cleanAllPair();
        // cleanAllPair also clears handle 1's address, though that controller never connected.
        assertEquals("", stream(1).getAddress());
    }

    @Test
    public void ximWatchesBluetoothAgainAfterPauseAndResume() {
        start(DeviceVersion.XIM_RD06);
        // Scanning that follows the adapter off and then on shows the state receiver is registered
        // again after resume.
        XDeviceApi.onPause();
        XDeviceApi.onResume();
        BleAutoConnectDIS01Test.bluetooth(BluetoothAdapter.STATE_OFF);
        assertFalse(BleAutoConnectManager.sIsScanning);
        BleAutoConnectDIS01Test.bluetooth(BluetoothAdapter.STATE_ON);
        assertTrue(BleAutoConnectManager.sIsScanning);
    }

    @Test
    public void ximPollsTheBondedDevicesEvery100ms() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        start(DeviceVersion.XIM_RD06);
        BluetoothDevice headset = adapter.getRemoteDevice(D);
        // A classic-only device is skipped, even though it is bonded.
        shadowOf(headset).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC); // paired, but no BLE controller
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(headset, adapter.getRemoteDevice(A))));
        // Nothing happens before the poll at 100 ms; then the bonded LE device A connects without
        // any scan.
        idle(99);
        assertEquals(0, gatts(A));
        idle(1);
        acceptBleConnection(A, 0);
        assertTrue(stream(0).isOpen());
        assertEquals(A, stream(0).getAddress());

        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(headset, adapter.getRemoteDevice(A),
                adapter.getRemoteDevice(B))));
        // The next poll picks up the newly bonded B; A, already connected, gets no second GATT,
        // and the headset gets none.
        idle(100);
        acceptBleConnection(B, 1);

        assertTrue(stream(1).isOpen());
        assertEquals(1, gatts(A));
        assertEquals(0, gatts(D));
        assertTrue(BleAutoConnectManager.sRequestOrders.isEmpty());
    }
}
