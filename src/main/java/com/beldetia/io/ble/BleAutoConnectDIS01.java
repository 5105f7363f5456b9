/*
 * Keeps up to two BLE connection slots (sStreams) filled from a scan that uses the legacy LE scan
 * callback, and opens one BleStream at a time. addRequest puts a stream in a slot and starts the
 * scan. Each scan result is filtered by RSSI and then given to a waiting slot: in pairing mode
 * when its advertised service UUIDs match, or otherwise when its address is in the saved history.
 * Matching streams are opened under the sIsLock flag, and scanning stops once every slot is empty.
 * setContext must run first because it supplies the Context, the adapter and the persisted address
 * history.
 */
package com.beldetia.io.ble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.SystemClock;

import com.beldetia.os.LogCatHelper;
import com.beldetia.sdk.XDeviceApi;
import com.beldetia.utils.ListDataSave;
import com.beldetia.utils.StringUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;

/***************************************//**
 *
 * Utility for scanning and auto connecting Beldetia Controller.
 *
 ******************************************/
public class BleAutoConnectDIS01 {
    /**
     * Tag for debug LOG
     */
    protected final static String TAG = BleAutoConnectDIS01.class.getSimpleName();

    /**
     * Context used for accessing Bluetooth service
     */
    protected static Context sContext;
    /**
     * The local Bluetooth adapter. The instance should be gotten from {@code BluetoothAdapter.getDefaultAdapter()}.
     */
    protected static BluetoothAdapter sBluetoothAdapter;
    /**
     * Results weaker than this are dropped in onLeScan; the comparison is strict, so a result at
     * exactly the threshold is kept.
     */
    protected static int sMinRssi = -100;
    /**
     * Is auto connect scanning.
     */
    protected static boolean sIsScanning = false;
    /**
     * The timestamp of scan starting.
     */
    protected static long sStartScanTime = -1;
    /**
     * The scanning timeout.
     */
    protected static int sScanTimeout = 600000; //10min

    /**
     * Number of sStreams slots that the scan loops, addRequest and stopScan look at. It must stay
     * between 1 and sStreams.length, because slot deviceMax - 1 is read directly.
     */
    protected static int deviceMax = 2;

    /**
     * Set only after registerReceiver succeeds, so initReceiver registers at most once and exit
     * unregisters only what was registered.
     */
    protected static boolean bReceiverRegister = false;

    /**
     * When true, an unknown address whose advertisement carries a matching service UUID can be
     * assigned to a slot; when false, only history addresses can be.
     */
    protected static boolean bPairingMode = false;

    /**
     * Most recent address first, as setSaveLists inserts at index 0. It is reloaded from and
     * written back to ListDataSave under the key "Address".
     */
    protected static ArrayList<String> historyAddressLists = new ArrayList<String>();

    /**
     * Addresses added by setSaveLists and removed by removeConnectLists. History trimming never
     * removes an address that is in this list.
     */
    protected static ArrayList<String> connectLists = new ArrayList<String>();

    /**
     * Stays null until setContext receives a non-null context; setSaveLists and
     * setHistoryAddressCount use it without a null check.
     */
    protected static ListDataSave mListDataSave;

    /**
     * Target size of the history list that setSaveLists and setHistoryAddressCount trim toward.
     */
    protected static int historyMax = 2; // default 2

    /**
     * While true, onLeScan neither assigns nor opens any slot, so only one connect attempt runs at
     * a time.
     */
    private static boolean sIsLock=false;

    /**
     * Requires sContext to be set. An exception from registerReceiver is swallowed before the flag
     * is set, so a later call tries again.
     */
    public static void initReceiver() {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        try {
            if (!bReceiverRegister) {
                sContext.registerReceiver(sBluetoothAdapterReceiver, filter);
                bReceiverRegister = true;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Listens for adapter power changes. When the adapter turns off, the scan stops and every slot
     * is cleared. When it turns on, reconnection is handed to the SDK device manager rather than
     * restarted here.
     */
    private static BroadcastReceiver sBluetoothAdapterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing extra falls back to 0, which matches no case and is ignored, as
                    // are the intermediate turning-on and turning-off states.
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                        case BluetoothAdapter.STATE_OFF:
                            LogCatHelper.LOGD(TAG, "Bluetooth STATE_OFF");
                            stopScan();
                            break;
                        case BluetoothAdapter.STATE_ON:
                            LogCatHelper.LOGD(TAG, "Bluetooth STATE_ON");
                            XDeviceApi.sDeviceManager.reConnectController();
                            break;
                    }
            }
        }
    };

    /**
     * Stream to management connect states.
     */
    protected static BleStream[] sStreams = new BleStream[2];

    /**
     * Setup the Context for accessing Bluetooth service.
     *
     * @param context The Context for access Bluetooth, from {@code Context.getApplicationContext()} is recommended.
     */
    public static void setContext(Context context) {
        // A null context clears both context and adapter and keeps the history. A non-null one is
        // kept only when none is set yet, so the first context wins.
        if (context == null) {
            sContext = context;
            sBluetoothAdapter = null;
            return;
        } else {
            if (sContext == null) {
                sContext = context;
                checkBluetoothAdapter();
            }
        }
        // Reached only with a non-null context. The history is reloaded from storage on every such
        // call, even when sContext was already set, and it replaces the in-memory list.
        mListDataSave = new ListDataSave(context, context.getPackageName());
        historyAddressLists = mListDataSave.getDataList("Address");
    }

    /**
     * The Bluetooth low energy scanning callback
     */
    protected static BluetoothAdapter.LeScanCallback sOnLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        // Runs for each advertisement while scanning. It filters the result, may store its address
        // in one waiting slot, and then opens at most one slot whose address matches.
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String address = device.getAddress();
            /**
             * 1. Check rssi of target device.
             */
            LogCatHelper.LOGD(TAG, "Scan Result : {Name=\"" + device.getName() + "\", Address=" + address + ", Rssi="
                    + rssi + "}");

            // With a threshold of -70, for example, a result at -75 is ignored and one at -70
            // continues.
            if (rssi < sMinRssi) {
                LogCatHelper.LOGD(TAG, "rssi<sMinRssi");
                return;
            }
            /**
             * 2. Write the address to BleStream to trigger connect.
             */
            int count = 0;
            // count only reaches deviceMax on the last pass, when every slot is null. With
            // deviceMax 2 and both slots empty, the scan is stopped because nothing is waiting.
            for (int i = 0; i < deviceMax; i++) {
                if (sStreams[i] == null) {
                    count++;
                    LogCatHelper.LOGD(TAG, "count:" + count);
                }
                if (count == deviceMax) {
                    LogCatHelper.LOGD(TAG, "count==deviceMax");
                    stopScan();
                    return;
                }
            }

            if (address == null) {
                LogCatHelper.LOGD(TAG, "address == null");
                return;
            }

            // The first slot that is present, not open and not locked receives the address, and
            // the loop ends. A slot is only written when it is such a waiting slot, and an address
            // already stored there is overwritten.
            for (int i = 0; i < deviceMax; i++) {

                // If pairing mode is on but the UUID test fails, control falls to the else branch,
                // so a history address can still be assigned in pairing mode.
                if (bPairingMode
                        && getScanRecordUUID(scanRecord)
                        && sStreams[i] != null
                        && !sStreams[i].mIsOpen
                        && !sIsLock) {
                    sStreams[i].setAddress(address);
                    LogCatHelper.LOGD(TAG, " setAddress:" + address);
                    break;
                } else {
                    if (sStreams[i] != null && !sStreams[i].mIsOpen && !sIsLock) {
                        LogCatHelper.LOGD(TAG, "not bPairingMode lists.size() :" + historyAddressLists.size());
                        if (historyAddressLists.contains(address)) {
                            sStreams[i].setAddress(address);
                            LogCatHelper.LOGD(TAG, "lists setAddress:" + address);
                            break;
                        }
                    }
                }
            }

            // Opens the stream whose stored address equals this result, including addresses
            // assigned by earlier callbacks. lock() runs before open(), so later callbacks skip
            // every stream until unlock(), which BleStream calls when the connect ends, as does
            // stopScan().
            for (int i = 0; i < deviceMax; i++) {
                if (sStreams[i] != null
                        && address.equals(sStreams[i].getAddress())
                        && !sStreams[i].mIsOpen
                        && !sIsLock) {
                    sStreams[i].setAddress(address);
                    LogCatHelper.LOGD(TAG, i + "add open:" + address);
                    lock();
                    sStreams[i].open();
                    break;
                }
            }
        }
    };

    /**
     * Called by onLeScan just before open(); stopScan releases the flag through unlock.
     */
    public static void lock() {
        sIsLock=true;
        LogCatHelper.LOGD(TAG, "set isConnecting:" + sIsLock);
    }

    public static void unlock() {
        sIsLock=false;
        LogCatHelper.LOGD(TAG, "set isConnecting:" + sIsLock);
    }

    public static boolean isLock() {
        return sIsLock;
    }

    /**
     * Set the RSSI for connecting.
     * <p>
     * Use this method to connect a target device.
     * <p>
     * Please ensure that device can be scanned when connect.
     *
     * @param rssi The RSSI for connecting, default is -100. Suggest from -50 to -100. The higher value, the shorter
     *             distance.
     */
    public static void setMinRssi(int rssi) {
        // The value takes effect on the next scan result; it does not restart the scan.
        sMinRssi = rssi;
    }

    /**
     * Open streams are closed. For streams that are not open, every slot with the same address has
     * its address set to the empty string, so onLeScan no longer matches it. The whole history is
     * then cleared in memory and in storage.
     */
    public static void cleanAllPair(ArrayList<BleStream> listsBleStream) {
        for (BleStream stream : listsBleStream) {
            if (stream.isOpen()) {
                stream.close();
            } else {
                LogCatHelper.LOGD(TAG, "unPair removeRequest");
                for (int i = 0; i < deviceMax; i++) {
                    if (sStreams[i] != null && sStreams[i].getAddress().equals(stream.getAddress())) {
                        sStreams[i].setAddress("");
                    }
                }
            }
        }
        // connectLists is left as it is, so addresses of streams that are still connected stay
        // protected from later trimming.
        historyAddressLists.clear();
        // Stored only once setContext has run, as it does for DEVELOPMENT_KIT_4_DIS01.
        if (mListDataSave != null) mListDataSave.clearData();
    }

    /**
     * Closes the stream if it is open, or otherwise blanks the address of any slot holding the
     * same non-empty address. In both cases the address leaves the history, and the shorter list
     * is persisted.
     */
    public static void unPairBle(BleStream stream) {
        if (stream.isOpen()) {
            stream.close();
        } else {
            LogCatHelper.LOGD(TAG, "unPair removeRequest");
            for (int i = 0; i < deviceMax; i++) {
                if (sStreams[i] != null && stream != null
                        && !sStreams[i].getAddress().equals("")
                        && !stream.getAddress().equals("")
                        && sStreams[i].getAddress().equals(stream.getAddress())) {
                    sStreams[i].setAddress("");
                }
            }
        }
        // Runs whether or not the stream was open, so an unpaired device is no longer reconnected
        // from history.
        int index = historyAddressLists.indexOf(stream.getAddress());
        if (index >= 0) {
            LogCatHelper.LOGD(TAG, "remove index");
            historyAddressLists.remove(index);
        }
        if (mListDataSave != null) mListDataSave.setDataList("Address", historyAddressLists);
    }

    /**
     * Parses the raw advertisement bytes by calling ScanRecord.parseFromBytes through reflection.
     * Returns true if any advertised service UUID string starts with "0000ff0" or "0000ff1". A
     * parse failure, a null record or a record with no service UUIDs gives false.
     */
    protected static boolean getScanRecordUUID(byte[] scanRecord) {
        try {
            Class<?> cls = Class.forName("android.bluetooth.le.ScanRecord");
            Method parseFromBytes = cls.getMethod("parseFromBytes", byte[].class);
            ScanRecord record = (ScanRecord) parseFromBytes.invoke(null, scanRecord);
            if (record != null && record.getServiceUuids() != null
                    && record.getServiceUuids().size() > 0) {
                for (ParcelUuid uuid : record.getServiceUuids()) {
                    String uuidStr = uuid.toString();
                    if (uuidStr.startsWith("0000ff")) {
                        // For example, "0000ff12-0000-1000-8000-00805f9b34fb" matches through
                        // "0000ff1", while "0000ff20-..." passes the outer test but fails this
                        // one.
                        if (uuidStr.startsWith("0000ff0") || uuidStr.startsWith("0000ff1")) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Whether the user has already been asked to enable Bluetooth.
     */
    protected static boolean sHasCheckPermission = false;

    /**
     * Gets the default adapter lazily on first use. If Bluetooth is off and a context is set, the
     * user is asked once to enable it, and the current enabled state is returned.
     */
    public static boolean checkBluetoothAdapter() {
        if (sBluetoothAdapter == null) {
            sBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (!sBluetoothAdapter.isEnabled() && sContext != null) {
            LogCatHelper.LOGD(TAG, "sHasCheckPermission" + sHasCheckPermission);
            // The flag makes the enable request appear only once until
            // setHasCheckPermission(false) resets it.
            if (!sHasCheckPermission) {
                sHasCheckPermission = true;
                LogCatHelper.LOGI(TAG, "onClick - BT not enabled yet");
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // An Activity context can start the request for a result (request code 2). Any
                // other context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
                if (sContext instanceof Activity) {
                    ((Activity) sContext).startActivityForResult(enableBtIntent, 2);
                } else {
                    enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    sContext.startActivity(enableBtIntent);
                }
            }
        }
        // The enable request is asynchronous, so the call that shows it still returns false, and
        // callers such as addRequest bail out that time.
        return sBluetoothAdapter.isEnabled();
    }

    /**
     * Start Bluetooth scanning.
     * <p>
     * It discovery devices, then connect the target device when discovery it.
     */
    public static void startScan() {
        // Does nothing when Bluetooth is off, and repeated calls while a scan is running do not
        // register the callback twice.
        if (!checkBluetoothAdapter()) {
            LogCatHelper.LOGD(TAG, "!checkBluetoothAdapter()");
            return;
        }
        if (sIsScanning) {
            return;
        }
        LogCatHelper.LOGD(TAG, "BleAutoConnect startScan ..");
        sIsScanning = true;
        sBluetoothAdapter.startLeScan(sOnLeScanCallback);
        // Monotonic time since boot, so changes to the wall clock do not affect it.
        sStartScanTime = SystemClock.elapsedRealtime();
    }

    /**
     * Moves the stream's address to the front of the history and marks it as connected. When the
     * address is new and the history is full, older entries are dropped from the back, skipping
     * connected ones.
     */
    public static void setSaveLists(BleStream stream) {

        int index = historyAddressLists.indexOf(stream.getAddress());
        if (index >= 0) {
            LogCatHelper.LOGD(TAG, "remove index");
            historyAddressLists.remove(index);
        } else {
            if (historyAddressLists.size() >= historyMax) {
                LogCatHelper.LOGD(TAG, "lists.size(): " + historyAddressLists.size());
                // With historyMax 2 and history [B, A], adding C removes one entry. A is tried
                // first and, if it is not in connectLists, the result is [C, B]. If both A and B
                // are connected, nothing is removed and the list grows to three.
                int removeCnt = (historyAddressLists.size() == historyMax) ? 1 : historyAddressLists.size() - historyMax;
                for (int i = historyAddressLists.size() - 1; i >= 0 && removeCnt != 0; i--) {
                    if (connectLists.contains(historyAddressLists.get(i))) {
                        LogCatHelper.LOGD(TAG, "mStream.isOpen) ");
                    } else {
                        LogCatHelper.LOGD(TAG, "remove " + historyAddressLists.get(i));
                        historyAddressLists.remove(i);
                        removeCnt--;
                        LogCatHelper.LOGD(TAG, "removeCnt: " + removeCnt);
                        if (removeCnt == 0) {
                            break;
                        }
                    }
                }
            }
        }

        // Persisted under "Address", the key setContext and setHistoryAddressCount read back.
        historyAddressLists.add(0, stream.getAddress());
        // Duplicates are skipped, so a single removeConnectLists call fully unmarks an address.
        if (!connectLists.contains(stream.getAddress())) {
            connectLists.add(stream.getAddress());
        }
        // Throws if setContext has not supplied a context, because mListDataSave is still null.
        mListDataSave.setDataList("Address", historyAddressLists);
        for (int i = 0; i < historyAddressLists.size(); i++) {
            LogCatHelper.LOGD(TAG, "add lists " + historyAddressLists.get(i));
        }

    }

    /**
     * Removes the address from the connected set, so that later history trimming may drop it. The
     * history itself is left unchanged.
     */
    public static void removeConnectLists(BleStream stream) {
        int index = connectLists.indexOf(stream.getAddress());
        if (index > -1) {
            connectLists.remove(index);
        }

    }

    /**
     * Stop Bluetooth scanning.
     */
    public static void stopScan() {
        LogCatHelper.LOGD(TAG, "BleAutoConnect stopScan ..");
        // unlock and stopLeScan run only for an active scan, so calling this twice does not stop
        // the adapter twice.
        if (sIsScanning) {
            sIsScanning = false;
            unlock();
            sBluetoothAdapter.stopLeScan(sOnLeScanCallback);
        }

        // Slots are cleared even when no scan was running, so every pending request has to be
        // re-added with addRequest.
        for (int i = 0; i < deviceMax; i++) {
            sStreams[i] = null;
        }

    }

    /**
     * Add a pipe to connect queue
     *
     * @param stream The pipe to connect
     */
    public static void addRequest(BleStream stream, int order) {
        // Rejects slots beyond deviceMax. For example, with deviceMax 1, order 1 fails here
        // because 1 + 1 > 1.
        if (order + 1 > deviceMax) {
            LogCatHelper.LOGD(TAG, "addRequest return");
            return;
        }

        LogCatHelper.LOGD(TAG, "addRequest : xcobra-" + order);

        if (!checkBluetoothAdapter()) {
            LogCatHelper.LOGD(TAG, "!checkBluetoothAdapter");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // From API 23 on, scan results need location permission. Without the coarse permission
            // the request is dropped before any slot changes.
            if (sContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                LogCatHelper.LOGE(TAG, "java.lang.SecurityException: Need ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission to get scan results");
                return;
            }
        }

        // Negative orders, such as the -1 from parseConnectOrder, pass the upper-bound test and
        // are rejected here.
        if (order < 0) {
            LogCatHelper.LOGD(TAG, "order<0");
            return;
        }
        // Re-adding the same instance is a no-op. A different stream for the same slot replaces
        // the old one.
        if (sStreams[order] != null && sStreams[order] == stream) {
            LogCatHelper.LOGD(TAG, "xcobra-" + order + "already addRequest");
            return;
        }
        sStreams[order] = stream;

        if (!stream.isOpen()) {
            // 1: connecting
            stream.dispatchStateChangedEvent(1);
            LogCatHelper.LOGD(TAG, "Add xcobra" + order + " to request pool.");
            // Only streams that are not already open cause a scan, and startScan ignores the call
            // if a scan is already running.
            startScan();
        } else {
            LogCatHelper.LOGD(TAG, "xcobra" + order + "has connected.");
        }
    }

    /**
     * Remove a pipe from connect queue
     *
     * @param stream The pipe to remove
     */
    public static void removeRequest(BleStream stream, int index) {
        // index must be a valid slot. Once every slot up to deviceMax is null, stopScan runs,
        // which also unlocks.
        sStreams[index] = null;
        int count = 0;
        for (int i = 0; i < deviceMax; i++) {

            if (sStreams[i] == null)
                count++;
            if (count == deviceMax) {
                LogCatHelper.LOGD(TAG, "removeRequest count==deviceMax");
                stopScan();
            }
        }
    }

    /**
     * Matching ignores case, so "XCobra-1" gives 1. Anything else gives -1, which addRequest
     * rejects. name must not be null.
     */
    public static int parseConnectOrder(String name) {
        int index;
        switch (name.toLowerCase()) {
            case "xcobra-0":
                index = 0;
                break;
            case "xcobra-1":
                index = 1;
                break;
            default:
                index = -1;
                break;
        }
        return index;
    }

    /**
     * Looks through all slots, including those beyond deviceMax. The first slot with an equal
     * address decides the result, and an empty or null address returns false.
     */
    public static boolean checkStreamConnected(String address) {
        if (!StringUtil.isNullOrEmpty(address)) {
            for (BleStream bleStream : sStreams) {
                if (bleStream != null && address.equals(bleStream.getAddress())) {
                    return bleStream.isOpen();
                }
            }
        }
        return false;
    }

    public static boolean checkStreamConnected(int order) {
        // order must be 0 or 1; any other value indexes outside sStreams.
        return sStreams[order] != null && sStreams[order].isOpen();
    }

    public static void setScanTimeout(int timeout) {
        sScanTimeout = timeout;
    }

    public static void setScanReportDelay(int delay) {
    }

    /**
     * Values of 2 or more are capped at 2 to match the sStreams length. count must be at least 1.
     * Scanning restarts if the last slot has a pending stream.
     */
    public static void setDeviceMax(int count) {
        if (count >= 2) {
            deviceMax = 2;
        } else {
            deviceMax = count;
        }
        if (sStreams[deviceMax - 1] != null)
            startScan();
    }

    public static int getDeviceMax() {
        return deviceMax;
    }

    public static int getHistoryAddressCount() {
        return historyMax;
    }

    /**
     * Reloads the saved history, trims it from the oldest end down to count while skipping
     * connected addresses, and persists it. For example, 5 saved and count 2 removes up to 3.
     */
    public static void setHistoryAddressCount(int count) {
        // Needs setContext to have run. Trimming starts from the persisted list, not from the
        // in-memory one.
        historyAddressLists = mListDataSave.getDataList("Address");
        historyMax = count;
        if (historyAddressLists.size() > historyMax) {
            int removeCnt = historyAddressLists.size() - historyMax;
            for (int i = historyAddressLists.size() - 1; i >= 0 && removeCnt != 0; i--) {
                if (connectLists.contains(historyAddressLists.get(i))) {
                    LogCatHelper.LOGD(TAG, "mStream.isOpen) ");
                } else {
                    LogCatHelper.LOGD(TAG, "remove " + historyAddressLists.get(i));
                    historyAddressLists.remove(i);
                    removeCnt--;
                    LogCatHelper.LOGD(TAG, "removeCnt: " + removeCnt);
                    if (removeCnt == 0) {
                        break;
                    }
                }
            }
        }
        mListDataSave.setDataList("Address", historyAddressLists);
    }

    /**
     * Takes effect on the next scan result; slots that already have an address are not changed.
     */
    public static void setPairingMode(boolean bMode) {
        bPairingMode = bMode;
    }

    /**
     * Passing false lets the next checkBluetoothAdapter call with Bluetooth off ask the user
     * again.
     */
    public static void setHasCheckPermission(boolean check) {
        sHasCheckPermission = check;
    }

    /**
     * Needs sContext to be the context the receiver was registered with. Slots and scanning are
     * left untouched.
     */
    public static void exit() {
        if (bReceiverRegister) {
            sContext.unregisterReceiver(sBluetoothAdapterReceiver);
            bReceiverRegister = false;
        }
    }
}
