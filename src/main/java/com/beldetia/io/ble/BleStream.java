package com.beldetia.io.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.beldetia.io.BufferPointer;
import com.beldetia.io.IStreamReadListener;
import com.beldetia.io.IStreamStateChangedListener;
import com.beldetia.io.IStreamable;
import com.beldetia.os.LogCatHelper;
import com.beldetia.sdk.DeviceVersion;
import com.beldetia.sdk.XDeviceApi;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

/**
 * A stream over a BLE GATT connection to the device at its address.
 * <p>
 * Known service sets; the index of the first one the device offers is getUUIDsId():
 * <ul>
 * <li>0: service 0000ff00-0000-1000-8000-00805f9b34fb, input ff01, write ff02, channel 0 ff03.</li>
 * <li>1: service 0000ff10-0000-1000-8000-00805f9b34fb, input ff11, write ff12, channel 0 ff13.</li>
 * <li>2: the Daydream controller service 0000fe55-0000-1000-8000-00805f9b34fb, input
 * 00000001-1000-1000-8000-00805f9b34fb, no write or channel.</li>
 * </ul>
 * States sent to the listener: 1 connecting (sent by the auto-connect managers), 2 connected,
 * 3 open, -1 open failed, -2 closed.
 */
public class BleStream implements IStreamable {
    public static final String TAG = BleStream.class.getSimpleName();

    // Per set: service, input, write, channel 0. Four hex digits stand for 0000xxxx-0000-1000-8000-00805f9b34fb.
    private static final String[][] UUIDS = {
            {"ff00", "ff01", "ff02", "ff03"},
            {"ff10", "ff11", "ff12", "ff13"},
            {"fe55", "00000001-1000-1000-8000-00805f9b34fb", null, null},
    };
    private static final UUID CCCD = uuid("2902");
    private static final UUID DIS_SERVICE = uuid("180a");
    // Model number, serial number, firmware, hardware and software revision, manufacturer name.
    private static final String[] DIS_CHARACTERISTICS = {"2a24", "2a25", "2a26", "2a27", "2a28", "2a29"};

    private Context mContext;
    boolean mIsOpen = false;
    private String mAddress = "";
    private boolean mIsEnabled = false;
    private int mUUIDsId = -1;
    private String mDeviceName = "";
    // Strings read from the Device Information Service, in the order of DIS_CHARACTERISTICS.
    private String[] mDeviceInfo = {"", "", "", "", "", ""};
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mInput;
    private BluetoothGattCharacteristic mWrite;
    private BluetoothGattCharacteristic mChannel0;
    // Device Information characteristics still to read; null when no reading is under way.
    private LinkedList<BluetoothGattCharacteristic> mInfoQueue;
    // The GATT runs one operation at a time: the device information reads wait for the input CCCD write.
    private boolean mCccdWriting;
    private byte[] mBufferRead;
    private int mSizeHasRead;
    private Runnable mOnDeviceInfoRead;
    private IStreamReadListener mReadListener;
    private IStreamStateChangedListener mStateChangedListener;

    private BleStream(Context context) {
        mContext = context;
    }

    public static BleStream newInstance(Context context) {
        LogCatHelper.LOGD(TAG, "Instantiate a ble stream.");
        return new BleStream(context);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LogCatHelper.LOGD(TAG, "onConnectionStateChange status=" + status + " newState=" + newState);
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                String name = gatt.getDevice().getName();
                mDeviceName = name == null ? "" : name;
                dispatchStateChangedEvent(2);
                gatt.discoverServices();
            } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                boolean wasOpen = mIsOpen;
                mIsOpen = false;
                closeGatt(gatt);
                dispatchStateChangedEvent(wasOpen ? -2 : -1);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mUUIDsId = -1;
            for (int i = 0; i < UUIDS.length && status == BluetoothGatt.GATT_SUCCESS; i++) {
                BluetoothGattService service = gatt.getService(uuid(UUIDS[i][0]));
                if (service != null) {
                    mUUIDsId = i;
                    mInput = getCharacteristic(service, UUIDS[i][1]);
                    mWrite = getCharacteristic(service, UUIDS[i][2]);
                    mChannel0 = getCharacteristic(service, UUIDS[i][3]);
                    break;
                }
            }
            if (mUUIDsId < 0) {
                LogCatHelper.LOGE(TAG, "No known service on " + mAddress + ", status=" + status);
                closeGatt(gatt);
                dispatchStateChangedEvent(-1);
                return;
            }
            LogCatHelper.LOGD(TAG, "Service set " + mUUIDsId + " found on " + mAddress);
            mInfoQueue = null;
            mCccdWriting = mInput != null && mInput.getDescriptor(CCCD) != null;
            if (!enableNotification(gatt, mInput, true))
                mCccdWriting = false;
            mIsOpen = true;
            unlockAutoConnect();
            dispatchStateChangedEvent(3);

            Arrays.fill(mDeviceInfo, "");
            mInfoQueue = new LinkedList<>();
            BluetoothGattService dis = gatt.getService(DIS_SERVICE);
            for (int i = 0; dis != null && i < DIS_CHARACTERISTICS.length; i++) {
                BluetoothGattCharacteristic characteristic = dis.getCharacteristic(uuid(DIS_CHARACTERISTICS[i]));
                if (characteristic != null)
                    mInfoQueue.add(characteristic);
            }
            if (!mCccdWriting)
                readNextDeviceInfo(gatt);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (descriptor.getCharacteristic() == mInput && mCccdWriting) {
                mCccdWriting = false;
                if (mInfoQueue != null)
                    readNextDeviceInfo(gatt);
            }
        }

        // Before API 33 the framework calls this form, with the value in the characteristic.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onNotify(characteristic, characteristic.getValue());
        }

        // From API 33 the framework calls this form; it does not call super, whose default passes
        // on to the form above, so that a notification is handled once.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                            byte[] value) {
            onNotify(characteristic, value);
        }

        // Before API 33, as onCharacteristicChanged.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         int status) {
            onDeviceInfoRead(gatt, characteristic, characteristic.getValue(), status);
        }

        // From API 33, as onCharacteristicChanged: no call to super.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         byte[] value, int status) {
            onDeviceInfoRead(gatt, characteristic, value, status);
        }
    };

    private static UUID uuid(String uuid) {
        return UUID.fromString(uuid.length() == 4 ? "0000" + uuid + "-0000-1000-8000-00805f9b34fb" : uuid);
    }

    private static BluetoothGattCharacteristic getCharacteristic(BluetoothGattService service, String uuid) {
        return uuid == null ? null : service.getCharacteristic(uuid(uuid));
    }

    // Turns notifications on or off, writing the CCCD when there is one; says whether that was accepted.
    private static boolean enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                              boolean enable) {
        if (characteristic == null || !gatt.setCharacteristicNotification(characteristic, enable))
            return false;
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
        if (descriptor == null)
            return true;
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    private void onNotify(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristic == mInput && mIsEnabled && mIsOpen) {
            setReadBuffer(value);
            if (mReadListener != null)
                mReadListener.onStreamRead(this);
        } else if (characteristic == mChannel0) {
            // Whether enabled or not, so that the state packet can enable the stream.
            setReadBuffer(value);
            if (mReadListener != null)
                mReadListener.onStreamRead(0, this);
        }
    }

    private void setReadBuffer(byte[] value) {
        mBufferRead = value;
        mSizeHasRead = value == null ? 0 : value.length;
    }

    private void onDeviceInfoRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value,
                                  int status) {
        for (int i = 0; i < DIS_CHARACTERISTICS.length; i++) {
            if (uuid(DIS_CHARACTERISTICS[i]).equals(characteristic.getUuid())
                    && status == BluetoothGatt.GATT_SUCCESS && value != null) {
                mDeviceInfo[i] = new String(value, StandardCharsets.UTF_8);
                LogCatHelper.LOGD(TAG, "Device info " + DIS_CHARACTERISTICS[i] + ": " + mDeviceInfo[i]);
            }
        }
        if (mInfoQueue != null)
            readNextDeviceInfo(gatt);
    }

    // Reads the next queued Device Information characteristic; when none is left, runs the listener.
    private void readNextDeviceInfo(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = mInfoQueue.poll();
        if (characteristic != null) {
            gatt.readCharacteristic(characteristic);
        } else {
            mInfoQueue = null;
            if (mOnDeviceInfoRead != null)
                mOnDeviceInfoRead.run();
        }
    }

    // Closes the GATT and releases the auto-connect lock, so the next scan result can connect.
    private void closeGatt(BluetoothGatt gatt) {
        gatt.close();
        mGatt = null;
        mInput = mWrite = mChannel0 = null;
        mInfoQueue = null;
        unlockAutoConnect();
    }

    // A connect has ended, opened or not: the auto-connect manager may start the next one.
    private static void unlockAutoConnect() {
        if (XDeviceApi.sDeviceVersion == DeviceVersion.DEVELOPMENT_KIT_4_DIS01)
            BleAutoConnectDIS01.unlock();
        else
            BleAutoConnectManager.unlock();
    }

    public void dispatchStateChangedEvent(int state) {
        LogCatHelper.LOGD(TAG, "State " + state + " of " + mAddress);
        if (mStateChangedListener != null)
            mStateChangedListener.onStreamStateChanged(this, state);
    }

    @Override
    public void open() {
        LogCatHelper.LOGD(TAG, "Connect to " + mAddress);
        mGatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mAddress)
                .connectGatt(mContext, false, mGattCallback);
    }

    @Override
    public void close() {
        // The disconnect callback reports -2 and closes the GATT.
        if (mGatt != null)
            mGatt.disconnect();
    }

    @Override
    public void setEnabled(boolean enable) {
        mIsEnabled = enable;
    }

    @Override
    public boolean isEnabled() {
        return mIsEnabled;
    }

    @Override
    public String getAddress() {
        return mAddress;
    }

    @Override
    public void setAddress(String address) {
        mAddress = address;
    }

    @Override
    public void setOnStreamStateChangedListener(IStreamStateChangedListener listener) {
        mStateChangedListener = listener;
    }

    @Override
    public boolean isOpen() {
        return mIsOpen;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) {
        return 0;
    }

    @Override
    public void setOnStreamReadListener(IStreamReadListener listener) {
        mReadListener = listener;
    }

    @Override
    public void getReadBuffer(BufferPointer buffer) {
        buffer.buffer = mBufferRead;
        buffer.offset = 0;
        buffer.count = mSizeHasRead;
    }

    @Override
    public int write(byte[] buffer, int offset, int count) {
        return writeCharacteristic(mWrite, buffer, offset, count);
    }

    @Override
    public int writeChannel(int channel, byte[] buffer, int offset, int count) {
        return writeCharacteristic(channel == 0 ? mChannel0 : null, buffer, offset, count);
    }

    private int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] buffer, int offset,
                                    int count) {
        if (!mIsOpen || mGatt == null || characteristic == null)
            return -1;
        characteristic.setValue(Arrays.copyOfRange(buffer, offset, offset + count));
        mGatt.writeCharacteristic(characteristic);
        return count;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    /**
     * Turns the notification of channel index (only 0) on or off and says whether that was accepted.
     */
    public boolean SetNotification(int index, boolean enable) {
        if (!mIsOpen || mGatt == null || index != 0)
            return false;
        return enableNotification(mGatt, mChannel0, enable);
    }

    public void setOnDeviceInfoReadListener(Runnable listener) {
        mOnDeviceInfoRead = listener;
    }

    /**
     * The index of the known service set in use, -1 before services are found.
     */
    public int getUUIDsId() {
        return mUUIDsId;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getModelNumberString() {
        return mDeviceInfo[0];
    }

    public String getSerialNumberString() {
        return mDeviceInfo[1];
    }

    public String getFirmwareRevisionString() {
        return mDeviceInfo[2];
    }

    public String getHardwareRevisionString() {
        return mDeviceInfo[3];
    }

    public String getSoftwareRevisionString() {
        return mDeviceInfo[4];
    }

    public String getManufacturerNameString() {
        return mDeviceInfo[5];
    }
}
