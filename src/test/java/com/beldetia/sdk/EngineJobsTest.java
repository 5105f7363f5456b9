/*
 * Tests the jobs that go through the engine on the DAYDREAM_STYLE layout, where handles 0 and 1
 * are BLE controllers. Before each test Bluetooth is enabled, init must return 0, and calibration
 * callbacks are logged into events. connect sets a handle's address and sends engine message 5 to
 * open its stream, then plays the peripheral side; packets built by packet are delivered with
 * notifyBle, and state reads the decoded result back with getInputState. The other tests cover
 * firmware upgrade progress, key and axis dispatch in Java, direct connection updates, error codes
 * and the calls that answer -1 or false.
 */
package com.beldetia.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import com.beldetia.SdkTestBase;
import com.beldetia.hardware.DeviceConnection;
import com.beldetia.input.CalibrationEvent;
import com.beldetia.input.ControllerInput;
import com.beldetia.input.DecoderEvent;
import com.beldetia.input.IInputEventDispatcher;
import com.beldetia.input.PositionalTracking;
import com.beldetia.io.decoders.XCobraDecoder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs that run through the engine (the native stand-in), on the Daydream layout: XCobra-0/1, handles 0/1. */
public class EngineJobsTest extends SdkTestBase {
    /**
     * Calibration, upgrade and dispatch events in the order they arrive, compared whole by the
     * tests.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void initDaydream() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals(0, XDeviceApi.init(RuntimeEnvironment.getApplication(), DeviceVersion.DAYDREAM_STYLE, LaunchMode.ANDROID_DEFAULT));
        XDeviceApi.setDeviceCalibrationListener((handle, value) -> events.add("calibration " + handle + " " + value));
    }

    /** Opens the BLE stream of the handle through engine message 5 and plays the device offering service set `set`. */
    private static BluetoothGatt connect(int handle, String address, int set) {
        XDeviceApi.sDeviceManager.getDevice(handle).stream.setAddress(address);
        // Message 5 with 1 opens the handle's stream; the tests send 5 with 0 to close it again.
        assertEquals(0, XDeviceApi.sendMessage(handle, 5, 1, 0));
        BluetoothGatt gatt = acceptBleConnection(address, set);
        assertTrue(XDeviceApi.sDeviceManager.getDevice(handle).stream.isOpen());
        return gatt;
    }

    /** A controller packet: little-endian uint16 buttons, then int16 axes. */
    private static byte[] packet(int buttons, int... axes) {
        byte[] bytes = new byte[2 + 2 * axes.length];
        // i = -1 writes the buttons to bytes 0-1, then axis i goes to bytes 2+2i; packet(0x50,
        // 32767) gives 50 00 FF 7F, and -32767 is stored as 01 80.
        for (int i = -1; i < axes.length; i++) {
            int value = i < 0 ? buttons : axes[i];
            bytes[2 + 2 * i] = (byte) value;
            bytes[3 + 2 * i] = (byte) (value >> 8);
        }
        return bytes;
    }

    private static ControllerInput.State state(int handle) {
        ControllerInput.State state = new ControllerInput.State();
        assertEquals(0, XDeviceApi.getInputState(handle, state));
        return state;
    }

    @Test
    public void engineMessagesReachTheConnection() {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("3C:E3:00:00:00:01")).setName("Cobra E3");
        BluetoothGatt gatt = connect(0, "3C:E3:00:00:00:01", 0);
        BluetoothGattDescriptor cccd = gatt.getService(bleUuid("ff00")).getCharacteristic(bleUuid("ff03")).getDescriptor(bleUuid("2902"));

        // After message 4, keys 4002 to 4005 answer the address, the device name, "Model-0" and
        // "SN-0".
        assertEquals(0, XDeviceApi.sendMessage(0, 4, 0, 0));
        assertEquals("3C:E3:00:00:00:01", XDeviceApi.getString(0, 4002, null));
        assertEquals("Cobra E3", XDeviceApi.getString(0, 4003, null));
        assertEquals("Model-0", XDeviceApi.getString(0, 4004, null));
        assertEquals("SN-0", XDeviceApi.getString(0, 4005, null));

        // Message 12 answers -1 either way, but its last argument still sets the notification
        // descriptor: -1 writes the disable value, 1 the enable value.
        assertEquals(-1, XDeviceApi.sendMessage(0, 12, 0, -1));
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, cccd.getValue());
        assertEquals(-1, XDeviceApi.sendMessage(0, 12, 0, 1));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd.getValue());

        assertEquals(0, XDeviceApi.sendMessage(0, 5, 0, 0));
        assertFalse(XDeviceApi.sDeviceManager.getDevice(0).stream.isOpen());
        assertEquals(-1, XDeviceApi.sendMessage(0, 12, 0, -1));
        // The whole sequence yields exactly two calibration callbacks for handle 0, with values 2
        // and then -2.
        assertEquals(Arrays.asList("calibration 0 2", "calibration 0 -2"), events);
        // Handle 7 is outside this layout's handles, so the open is refused.
        assertEquals(-1, XDeviceApi.sendMessage(7, 5, 1, 0));
    }

    @Test
    public void firmwareUpgradeReportsProgress() throws Exception {
        XDeviceApi.setDfuListener((handle, progress, state) -> events.add(handle + " " + progress + " " + state));
        // A 10000-byte image is sent in 4096-byte steps: 4096/10000 = 0.4096, 8192/10000 = 0.8192,
        // then the last 1808 bytes reach 1.0, followed by a report with state 2.
        File image = File.createTempFile("dfu", ".bin");
        image.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[10000]);
        }
        assertTrue(XDeviceApi.deviceFirmwarUpgrade(1, 0, image.getPath()));
        assertEquals(Arrays.asList("1 0.4096 1", "1 0.8192 1", "1 1.0 1", "1 1.0 2"), events);

        events.clear();
        // A missing image returns false after a single report with progress 0 and state -1.
        assertFalse(XDeviceApi.deviceFirmwarUpgrade(1, 0, image.getPath() + ".missing"));
        assertEquals(Arrays.asList("1 0.0 -1"), events);
    }

    @Test
    public void blePacketsOfEachServiceSetReachTheInputState() {
        for (int set = 0; set < 3; set++) {
            // Each service set uses its own address, so every pass connects a fresh device.
            BluetoothGatt gatt = connect(0, "3C:E3:00:00:01:0" + set, set);
            notifyBle(gatt, BLE_SETS[set][1], packet(0x50 + set, 32767, -32767, 16384, 0, 0, set * 100));
            ControllerInput.State state = state(0);
            assertEquals(0x50 + set, state.buttons);
            // Axes are divided by 32767, so 32767 gives 1, -32767 gives -1 and 16384 gives about
            // 0.5.
            assertArrayEquals(new float[] {1, -1, 16384 / 32767f, 0, 0, set * 100 / 32767f}, state.axes, 1e-6f);
            // A one-byte packet is not a controller packet; its value, 40 + set, is read back
            // under key 2005.
            notifyBle(gatt, BLE_SETS[set][1], new byte[] {(byte) (40 + set)});
            assertEquals(40 + set, XDeviceApi.getInt(0, 2005, -1));
            // Closing here lets the next service set connect from scratch.
            assertEquals(0, XDeviceApi.sendMessage(0, 5, 0, 0));
        }
    }

    /** The events of one decoded packet: six axes, the key events, position and rotation (sources 1 and 0), update. */
    private static List<String> frame(String axis0, String... keys) {
        // The order the dispatcher must see: six axes, then key events, then position and rotation
        // for sources 1 and 0, then the update.
        List<String> list = new ArrayList<>(Arrays.asList("axis 0 " + axis0, "axis 1 0.0", "axis 2 0.0", "axis 3 0.0", "axis 4 0.0", "axis 5 0.0"));
        list.addAll(Arrays.asList(keys));
        list.addAll(Arrays.asList("position 1", "rotation 1", "position 0", "rotation 0", "update"));
        return list;
    }

    @Test
    public void javaDispatchSendsEventsAndKeysOnChange() {
        XCobraDecoder.sDispatchInputEventInJava = true;
        XDeviceApi.addInputEventDispatcher(1, new IInputEventDispatcher() {
            public void dispatchKeyEvent(int h, int keyCode, int action) { events.add("key " + keyCode + " " + action); }
            public void dispatchAxisEvent(int h, int axis, float value) { events.add("axis " + axis + " " + value); }
            public void dispatchPositionEvent(int h, int source, float x, float y, float z) { events.add("position " + source); }
            public void dispatchRotationEvent(int h, int source, float x, float y, float z, float w) { events.add("rotation " + source); }
        });
        XDeviceApi.addOnUpdateStateListener(1, () -> events.add("update"));
        BluetoothGatt gatt = connect(1, "3C:E3:00:00:02:01", 1);
        // Buttons 0x10, 0x10, 0 with axis 0 at 32767 while pressed: the first packet gives key 16
        // action 0, the repeat gives no key, and the release gives key 16 action 1.
        for (int buttons : new int[] {0x10, 0x10, 0}) {
            notifyBle(gatt, "ff11", packet(buttons, buttons == 0 ? 0 : 32767));
        }
        List<String> expected = frame("1.0", "key 16 0");
        expected.addAll(frame("1.0"));
        expected.addAll(frame("0.0", "key 16 1"));
        assertEquals(expected, events);
    }

    @Test
    public void connectionUpdatesAndEngineHelpers() throws Exception {
        // Direct connection updates on handle 1 land in its input state; the buttons call returns
        // 0 for a valid handle.
        assertEquals(0, DeviceConnection.internalUpdateControllerButtons(1, 0x301));
        DeviceConnection.internalUpdateControllerAccelerometer(1, 1, 2, 3);
        DeviceConnection.internalUpdateControllerGyroscope(1, 4, 5, 6);
        DeviceConnection.internalUpdateControllerPosition(1, 7, 8, 9);
        DeviceConnection.internalUpdateControllerRotation(1, 0, 0, 0.6f, 0.8f);
        ControllerInput.State state = state(1);
        assertEquals(0x301, state.buttons);
        assertArrayEquals(new float[] {1, 2, 3}, state.accelerometer, 0);
        assertArrayEquals(new float[] {4, 5, 6}, state.gyroscope, 0);
        assertArrayEquals(new float[] {7, 8, 9}, state.position, 0);
        assertArrayEquals(new float[] {0, 0, 0.6f, 0.8f}, state.rotation, 0);
        // setTrackerPose overwrites the position set just before.
        assertEquals(0, XDeviceApi.setTrackerPose(1, 0.5f, 1.5f, -2));
        assertArrayEquals(new float[] {0.5f, 1.5f, -2}, state(1).position, 0);

        long tick = XDeviceApi.getTickCount1us();
        Thread.sleep(2);
        // Ticks are microseconds, so a 2 ms sleep must add at least 2000.
        assertTrue(XDeviceApi.getTickCount1us() >= tick + 2000);
        // (0, √0.5, 0, √0.5) is a 90° turn about y; getHmdYaw gives 90, and getHmdYaw0 with 30
        // gives 60, which is 90 − 30.
        float[] yaw90 = {0, (float) Math.sqrt(0.5), 0, (float) Math.sqrt(0.5)};
        assertEquals(90, XDeviceApi.getHmdYaw(yaw90), 1e-3);
        assertEquals(60, XDeviceApi.getHmdYaw0(yaw90, 30), 1e-3);
    }

    @Test
    public void errorPaths() {
        // A negative handle: the helpers keep their defaults, the engine answers -1.
        XDeviceApi.setInt(-1, 2005, 9);
        // The setInt on handle -1 was ignored, so getInt returns the default passed in.
        assertEquals(5, XDeviceApi.getInt(-1, 2005, 5));
        assertEquals(-1, XDeviceApi.sendMessage(-1, 5, 1, 0));
        assertEquals(-1, XDeviceApi.getInputState(-1, new ControllerInput.State()));
        assertEquals(-1, DeviceConnection.internalUpdateControllerButtons(-1, 1));
        assertEquals(-1, XDeviceApi.updateInputBuffer(-1, new byte[44], 0, 44));
        // An unknown message, and a packet the decoder can't read, change nothing.
        BluetoothGatt gatt = connect(0, "3C:E3:00:00:03:01", 0);
        assertEquals(-1, XDeviceApi.sendMessage(0, 99, 0, 0));
        assertTrue(XDeviceApi.sDeviceManager.getDevice(0).stream.isOpen());
        notifyBle(gatt, "ff01", packet(0x7E, 1000));
        // The empty packet is dropped, so the state still holds 0x7E and the axis 1000/32767 from
        // the previous packet.
        notifyBle(gatt, "ff01", new byte[0]);
        assertEquals(0x7E, state(0).buttons);
        assertEquals(1000 / 32767f, state(0).axes[0], 1e-6f);
    }

    @Test
    public void otherNativeCallsAreNotAvailable() {
        // The buttons set first prove at the end that none of the failing calls reset the state.
        DeviceConnection.internalUpdateControllerButtons(0, 0x44);
        float[] position = {1, 2, 3};
        assertEquals(-1, XDeviceApi.getInputState(0, new PositionalTracking.State()));
        assertEquals(-1, XDeviceApi.resetInputState(0));
        assertEquals(-1, XDeviceApi.updateInputState(0));
        assertEquals(-1, XDeviceApi.updateChannelInputBuffer(0, 0, new byte[] {0, 1}, 0, 2));
        assertEquals(-1, XDeviceApi.sendRecenterMessage(0, 10, 0));
        assertEquals(-1, XDeviceApi.getHmdPredictionPosition(position));
        assertEquals(-1, XDeviceApi.getNodePosition(0, 5, 1, position));
        assertEquals(-1, XDeviceApi.getNodePosition(0, 5, 1, position, new int[1]));
        assertFalse(XDeviceApi.getPredictionEvent(0, 1, new DecoderEvent.PredictionEvent()));
        assertFalse(XDeviceApi.getRecenterEvent(new DecoderEvent.RecenterParam(), new DecoderEvent.RecenterEvent()));
        assertFalse(XDeviceApi.getCalibrationResult(0, new CalibrationEvent.IMUCalibrationResult()));
        assertFalse(XDeviceApi.setHeadRotation(new float[] {0, 0, 0, 1}));
        assertFalse(XDeviceApi.setHmdRotationRawData(new DecoderEvent.IMUFrameDouble()));
        assertFalse(XDeviceApi.setDecoderFeature(1));
        assertFalse(XDeviceApi.unSetDecoderFeature(1));
        assertEquals("", XDeviceApi.syncGetUpdateInfo());
        XDeviceApi.startDataUpdateNotification();
        XDeviceApi.onUserCallback("XCobra-0", 1, 3);
        assertEquals(-1, DeviceConnection.internalUpdateAutoRecenter(0, true, 1));
        assertEquals(-1, DeviceConnection.internalUpdateControllerState(0));
        assertEquals(-1, DeviceConnection.internalUpdateControllerTouchpad(0, 1, true, 0, 0));
        assertEquals(-1, DeviceConnection.internalUpdateTrackingResult(0, 1, new int[] {1}, new float[] {0, 0}));
        // The failing position queries left the caller's array untouched.
        assertArrayEquals(new float[] {1, 2, 3}, position, 0);
        assertEquals(0x44, state(0).buttons);
    }
}
