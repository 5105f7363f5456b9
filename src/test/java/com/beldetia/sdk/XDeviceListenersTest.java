/*
 * Tests the XDeviceApi listener and channel calls. These cover typed setters and getters keyed by
 * device handle and channel number, and data, update-state, calibration and device-state listeners
 * fed by BLE notifications or dispatch calls. They also cover buffer writes to a controller's GATT
 * characteristics. Tests that need a live controller call init and then connectController. Every
 * listener call is appended to calls in order, so one assertion checks both what fired and what
 * did not.
 */
package com.beldetia.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;

import com.beldetia.SdkTestBase;
import com.beldetia.hardware.DeviceConnection;
import com.beldetia.io.decoders.XCobraDecoder;
import com.beldetia.io.IoTInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class XDeviceListenersTest extends SdkTestBase {
    private final List<String> calls = new ArrayList<>();
    /**
     * Only the timed onCameraData and onControllerData record anything; a call to the two-argument
     * onCameraData would not show in calls.
     */
    private final XDeviceApi.DataEventListener data = new XDeviceApi.DataEventListener() {
        public void onCameraData(int which, int value) { }
        public void onCameraData(int which, int value, long time) { calls.add("camera" + which + ":" + value); }
        public void onControllerData(int which) { calls.add("controller" + which); }
    };

    /** The engine has XCobra-0 open its BLE stream to address; the controller accepts. */
    static BluetoothGatt connectController(String address) {
        // The address goes on device 0's stream before the engine's open message.
        // acceptBleConnection then completes the connection and returns the GATT that later
        // notifications and write checks use.
        XDeviceApi.sDeviceManager.getDevice(0).stream.setAddress(address);
        XDeviceApi.sendMessage(0, 5, 1, 0);
        return acceptBleConnection(address, 0);
    }

    /**
     * Writes one value of each type to channels 9401 to 9404 of handle h. get reads them back with
     * the defaults -7, false, -3 and "d", which show whenever nothing was stored.
     */
    private static void set(int h, int i, boolean b, float f, String s) {
        XDeviceApi.setInt(h, 9401, i);
        XDeviceApi.setBool(h, 9402, b);
        XDeviceApi.setFloat(h, 9403, f);
        XDeviceApi.setString(h, 9404, s);
    }

    private static String get(int h) {
        return XDeviceApi.getInt(h, 9401, -7) + " " + XDeviceApi.getBool(h, 9402, false) + " "
                + XDeviceApi.getFloat(h, 9403, -3f) + " " + XDeviceApi.getString(h, 9404, "d");
    }

    @Test
    public void channelValuesRoundTripThroughTheEngine() {
        // The handle comes from the device name, so these channels belong to XHawk-0.
        int h = XDeviceApi.getInputDeviceHandle("XHawk-0");
        set(h, 17, true, 2.5f, "kept");
        XDeviceApi.setString(h, 9404, ""); // empty and null are not sent
        XDeviceApi.setString(h, 9404, null);
        assertEquals("17 true 2.5 kept", get(h));

        // A negative handle: the getters give the default, and the setters send nothing.
        NativeXDeviceApi.internalSetInt(-1, 9401, 5);
        NativeXDeviceApi.internalSetBool(-1, 9402, true);
        NativeXDeviceApi.internalSetFloat(-1, 9403, 1f);
        NativeXDeviceApi.internalSetString(-1, 9404, "e");
        assertEquals("-7 false -3.0 d", get(-1));
        set(-1, 6, false, 2f, "x");
        assertEquals("5 true 1.0 e", NativeXDeviceApi.internalGetInt(-1, 9401, 0) + " " + NativeXDeviceApi.internalGetBool(-1, 9402, false)
                + " " + NativeXDeviceApi.internalGetFloat(-1, 9403, 0f) + " " + NativeXDeviceApi.internalGetString(-1, 9404, ""));
    }

    @Test
    public void aConnectedControllerReachesItsListenersAndTakesBuffers() {
        // BLUETOOTH_CONNECT is granted so the controller's BLE stream can connect.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        XDeviceApi.init(RuntimeEnvironment.getApplication(), DeviceVersion.DAYDREAM_STYLE, LaunchMode.ANDROID_DEFAULT);
        BluetoothGatt gatt = connectController("AA:BB:CC:DD:EE:41");
        XDeviceApi.setDataEventListener(data);
        Runnable update = () -> calls.add("update");
        // Update-state listeners are kept per device handle, here 0.
        XDeviceApi.addOnUpdateStateListener(0, update);
        XDeviceApi.setDeviceCalibrationListener((w, value) -> calls.add("calibration" + w + ":" + value));

        // ff01 carries input. This packet gives the single controller0 entry; in Java-dispatch
        // mode the next one gives the single update entry.
        notifyBle(gatt, "ff01", new byte[]{1, 0, 0, 0x40}); // decoded by the engine
        XCobraDecoder.sDispatchInputEventInJava = true;
        notifyBle(gatt, "ff01", new byte[]{2, 0}); // decoded in Java, which runs the update-state listeners
        XDeviceApi.removeOnUpdateStateListener(0, update);
        // With the listener removed, the same packet adds no second update.
        notifyBle(gatt, "ff01", new byte[]{2, 0});
        notifyBle(gatt, "ff03", new byte[]{1, 3}); // channel 0 state packet: the state goes to the listener
        // ff03 packets are written before and after channel 1012 of handle 0 changes, so the
        // expected list shows which ones reached the calibration listener.
        XDeviceApi.setBool(0, 1012, false);
        notifyBle(gatt, "ff03", new byte[]{0, 9}); // kind 0 only while 1012 is set
        XDeviceApi.setBool(0, 1012, true);
        notifyBle(gatt, "ff03", new byte[]{0, 9});
        notifyBle(gatt, "ff03", new byte[]{5, 9});
        XDeviceApi.onUserCallback("XCobra-0", 1, 4);
        // A name that matches no device is accepted without error.
        XDeviceApi.onUserCallback("Nobody", 0, 4);
        XCobraDecoder.sDispatchInputEventInJava = false;
        // Clearing the data listener means this last ff01 packet adds no second controller0.
        XDeviceApi.setDataEventListener(null);
        notifyBle(gatt, "ff01", new byte[]{1, 0});
        assertEquals(List.of("controller0", "update", "calibration0:3", "calibration0:1"), calls);

        // Offset 1 and length 2 take {8, 7} from the array and write them to characteristic ff02
        // of service ff00.
        XDeviceApi.sendDeviceBuffer(0, new byte[]{9, 8, 7}, 1, 2);
        assertArrayEquals(new byte[]{8, 7}, gatt.getService(bleUuid("ff00")).getCharacteristic(bleUuid("ff02")).getValue());
        // The channel variant writes to ff03 instead.
        XDeviceApi.sendDeviceChannelBuffer(0, 0, new byte[]{6, 5}, 0, 2);
        assertArrayEquals(new byte[]{6, 5}, gatt.getService(bleUuid("ff00")).getCharacteristic(bleUuid("ff03")).getValue());
        // Handle 7 has no device, so both writes are dropped and the GATT's last written bytes
        // stay {6, 5}.
        XDeviceApi.sendDeviceBuffer(7, new byte[]{1}, 0, 1);
        XDeviceApi.sendDeviceChannelBuffer(7, 0, new byte[]{1}, 0, 1);
        assertArrayEquals(new byte[]{6, 5}, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void deviceStateListenersByNameAndSerialsOnConsumerVersion1() throws Exception {
        // Listeners are registered by device name before init. Dispatching by handle before init
        // finds no device, so nothing is recorded.
        XDeviceApi.DeviceStateListener cobra = state -> calls.add("XCobra-0:" + state);
        XDeviceApi.addDeviceStateListener("XCobra-0", cobra);
        XDeviceApi.addDeviceStateListener("VRDevice", state -> calls.add("VRDevice:" + state));
        XDeviceApi.dispatchConnectionStateEvent(0, 3); // before init: no device
        XDeviceApi.init(RuntimeEnvironment.getApplication(), DeviceVersion.CONSUMER_VERSION_1, LaunchMode.ANDROID_DEFAULT);
        calls.clear(); // the camera stream's failed open dispatched state 0

        // Channel 4010 holds a serial. Handle 0's value ends up in IoTInfo as the Controller0
        // accessory, while the camera entry stays "unknown".
        XDeviceApi.setString(0, 4010, "SN-0042_a");
        XDeviceApi.setString(2, 4010, "S/N 7");
        // Handles 0 and 2 are XCobra-0 and VRDevice in this layout, so both listeners fire; handle
        // 9 matches no device.
        XDeviceApi.dispatchConnectionStateEvent(0, 3);
        XDeviceApi.dispatchConnectionStateEvent(2, 3);
        XDeviceApi.dispatchConnectionStateEvent(9, 3);
        XDeviceApi.removeDeviceStateListener("XCobra-0", cobra);
        // After removal, XCobra-0's state 0 reaches no listener.
        XDeviceApi.dispatchConnectionStateEvent(0, 0);
        assertEquals(List.of("XCobra-0:3", "VRDevice:3"), calls);
        // IoTInfo's mInfo map is private, so it is read by reflection.
        Field field = IoTInfo.class.getDeclaredField("mInfo");
        field.setAccessible(true);
        Map<?, ?> info = (Map<?, ?>) field.get(IoTInfo.getInstance());
        assertEquals("SN-0042_a", info.get("Accessory_com.beldetia.xdevice_Controller0"));
        assertEquals("unknown", info.get("Accessory_com.beldetia.xdevice_Camera"));

        // A camera read that does not decode reaches the data listener as camera data 6.
        calls.clear();
        XDeviceApi.setDataEventListener(data);
        // Handle 3 is the XHawk camera. Calling onStreamRead directly on its stream, whose open
        // failed at init, makes the read that does not decode.
        DeviceConnection camera = XDeviceApi.sDeviceManager.getDevice(3);
        camera.onStreamRead(camera.stream);
        assertEquals(List.of("camera3:6"), calls);
    }
}
