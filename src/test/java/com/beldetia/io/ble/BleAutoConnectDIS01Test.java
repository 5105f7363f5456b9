/*
 * Tests the auto-connect manager for DEVELOPMENT_KIT_4_DIS01 controllers. In pairing mode it
 * connects devices that advertise a known service and saves their addresses newest first; outside
 * pairing mode only saved addresses connect. The tests also cover unpairing, the controller count,
 * the RSSI floor, the lock held during a connect, and Bluetooth turning off and on. Devices are
 * played through the BleStreamTest and SdkTestBase helpers.
 */
package com.beldetia.io.ble;

import static com.beldetia.io.ble.BleStreamTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;

import com.beldetia.SdkTestBase;
import com.beldetia.sdk.DeviceVersion;
import com.beldetia.sdk.XDeviceApi;
import com.beldetia.utils.ListDataSave;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.List;

public class BleAutoConnectDIS01Test extends SdkTestBase {
    /**
     * Reads the same preferences file the manager uses, named after the package, under the tag
     * "Address".
     */
    static List<String> history() {
        Application app = RuntimeEnvironment.getApplication();
        return new ListDataSave(app, app.getPackageName()).getDataList("Address");
    }

    @Test
    public void pairingTakesAdvertisingControllersAndSavesThemNewestFirst() {
        start(DeviceVersion.DEVELOPMENT_KIT_4_DIS01);
        // Outside pairing mode an unknown device is ignored, even though it advertises 0xFF00.
        scan(A, -50, FF00);
        assertEquals(0, gatts(A));

        XDeviceApi.setControllerPairingMode(true);
        // B advertises 0xFE55 (set 2) and C nothing; neither is taken while pairing, but A with
        // 0xFF00 and D with 0xFF10 are.
        scan(B, -50, new byte[]{3, 3, 0x55, (byte) 0xFE});
        scan(C, -50, null);
        scan(A, -50, FF00);
        acceptBleConnection(A, 0);
        scan(D, -50, new byte[]{3, 3, 0x10, (byte) 0xFF});
        acceptBleConnection(D, 1);

        assertEquals(0, gatts(B) + gatts(C));
        assertTrue(stream(0).isOpen());
        assertTrue(stream(1).isOpen());
        assertEquals(D, stream(1).getAddress());
        // D connected last, so it comes first in the history.
        assertEquals(Arrays.asList(D, A), history());
    }

    @Test
    public void withoutPairingOnlyHistoryConnectsAndTrimmingSparesConnectedAddresses() {
        Application app = RuntimeEnvironment.getApplication();
        // History is seeded with A, B and C before start, so the manager loads it.
        new ListDataSave(app, app.getPackageName()).setDataList("Address", Arrays.asList(A, B, C));
        start(DeviceVersion.DEVELOPMENT_KIT_4_DIS01);
        // D is not in the history, so it is ignored even though it advertises a known service.
        scan(D, -50, FF00);
        assertEquals(0, gatts(D));
        // Addresses in the history connect with no scan record at all.
        scan(C, -50, null);
        acceptBleConnection(C, 0);
        scan(A, -50, null);
        acceptBleConnection(A, 0);
        // Each connect moves its address to the front: after C and then A, the history reads A, C,
        // B.
        assertEquals(Arrays.asList(A, C, B), history());

        // Trimming to 1 keeps A and C because both are connected; only B, which is not connected,
        // is dropped.
        XDeviceApi.setHistoryAddressCount(1);

        assertEquals(1, XDeviceApi.getHistoryAddressCount());
        assertEquals(Arrays.asList(A, C), history());
        BleAutoConnectDIS01.setContext(null); // the host lets go of its context, then hands one in again
        BleAutoConnectDIS01.setContext(app);
        // After the context is handed in again, the list still holds only A and C.
        assertEquals(Arrays.asList(A, C), BleAutoConnectDIS01.historyAddressLists);
    }

    @Test
    public void unPairAndCleanAllPairForgetControllers() {
        pair();
        scan(A, -50, FF00);
        acceptBleConnection(A, 0);
        scan(B, -50, FF00);
        acceptBleConnection(B, 0);

        // unPair closes handle 0, clears its address and drops A from the history.
        XDeviceApi.unPair(0);
        assertFalse(stream(0).isOpen());
        assertEquals("", stream(0).getAddress());
        assertEquals(Arrays.asList(B), history());
        XDeviceApi.setControllerPairingMode(false);
        scan(A, -50, FF00);
        // The GATT count stays at 1: A, no longer in the history and with pairing off, gets no new
        // connect.
        assertEquals(1, gatts(A));

        // cleanAllPair does the same for the remaining handle and empties the history.
        XDeviceApi.cleanAllPair();
        assertFalse(stream(1).isOpen());
        assertEquals("", stream(1).getAddress());
        assertTrue(history().isEmpty());
    }

    @Test
    public void controllerCountAndRssiFloorLimitWhatConnects() {
        pair();
        // Count 1 leaves room for a single controller.
        XDeviceApi.setControllerCount(1);
        assertEquals(1, XDeviceApi.getControllerCount());
        // The floor of -100 is inclusive: -101 is ignored and -100 connects.
        scan(A, -101, FF00);
        assertEquals(0, gatts(A));
        scan(A, -100, FF00);
        acceptBleConnection(A, 0);

        // With its one slot filled, the manager ignores B and stops scanning.
        scan(B, -50, FF00);

        assertEquals(0, gatts(B));
        assertFalse(scanning());
        XDeviceApi.setControllerCount(3);
        // A request for 3 is capped at 2, the deviceMax that SdkTestBase restores.
        assertEquals(2, XDeviceApi.getControllerCount());
    }

    @Test
    public void aConnectUnderWayHoldsTheLockUntilItEnds() {
        pair();
        scan(A, -50, FF00);
        scan(B, -50, FF00);
        // A's connect is still pending and holds the lock, so B is turned away.
        assertEquals(0, gatts(B));

        // A answers with a service from no known set, which ends its connect and frees the lock,
        // so the next B scan connects.
        ShadowBluetoothGatt gatt = shadowOf(gattsOf(A).get(0));
        gatt.addDiscoverableService(new BluetoothGattService(bleUuid("abcd"), 0));
        gatt.notifyConnection(A);
        scan(B, -50, FF00);

        assertEquals(1, gatts(B));
    }

    @Test
    public void bluetoothOffStopsScanningAndOnRequeuesTheControllers() {
        start(DeviceVersion.DEVELOPMENT_KIT_4_DIS01);
        XDeviceApi.onResume();
        assertTrue(scanning());

        // Bluetooth off stops the scan and empties the stream slots; on puts the same stream
        // objects back and starts scanning again.
        bluetooth(BluetoothAdapter.STATE_OFF);
        assertFalse(scanning());
        assertNull(BleAutoConnectDIS01.sStreams[0]);

        bluetooth(BluetoothAdapter.STATE_ON);
        assertTrue(scanning());
        assertSame(stream(0), BleAutoConnectDIS01.sStreams[0]);
        assertSame(stream(1), BleAutoConnectDIS01.sStreams[1]);
    }

    /**
     * Sends the system adapter-state broadcast and runs the main looper, so registered receivers
     * have handled it before this returns.
     */
    static void bluetooth(int state) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(app.getMainLooper()).idle();
    }
}
