/*
 * Keeps a static table of four BleStream slots, indexed by order, and a queue of orders still
 * waiting for a connection, and pairs found BLE devices with those slots. addRequest stores a
 * stream, queues its order and calls startScan, which either starts an adapter LE scan or, when
 * sUseBondedDevices is set, walks the bonded devices in repeated delayed passes. Each hit goes
 * through sOnLeScanCallback to tryConnectBluetoothDevice, which opens the matching stream through
 * connectBluetoothDevice and removes its order from the queue. The sIsLock flag, set after a
 * successful connect and cleared by unlock, holds back further address-matched opens and pauses
 * the bonded walk. All state is static, so setContext must supply a context before the enable
 * prompt, initReceiver or exit can use it.
 */
package com.beldetia.io.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

import com.beldetia.os.LogCatHelper;
import com.beldetia.sdk.XDeviceApi;
import com.beldetia.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * BLE设备自动连接管理器
 */
public class BleAutoConnectManager {

    /**
     * 调试信息使用的Tag
     */
    protected static final String TAG = BleAutoConnectManager.class.getSimpleName();

    /**
     * 未知设备
     */
    public static final int BLE_DEVICE_UNKNOWN = -1;
    /**
     * XCobra-0
     */
    public static final int BLE_DEVICE_COBRA_L = 0;
    /**
     * XCobra-1
     */
    public static final int BLE_DEVICE_COBRA_R = 1;
    /**
     * XHawk
     */
    public static final int BLE_DEVICE_XHAWK = 2;
    /**
     * 九轴设备
     */
    public static final int BLE_DEVICE_IMU = 3;

    /**
     * 使用所有已配对BLE设备列表
     *
     * @Detail: 如果启用，则仅连接已配对的设备
     */
    public static boolean sUseBondedDevices;
    /**
     * 可连接的最小RSSI
     *
     * @Info: 默认值为 -60
     */
    protected static int sMinRssi = -60;
    /***
     * 标识是否正在扫描状态.
     *
     */
    protected static boolean sIsScanning = false;

    /**
     * 标识扫描开始的时间
     */
    protected static long sStartScanTime = -1;

    /**
     * 扫描超时间隔的初始值=10分钟
     */
    protected static int sScanTimeout = 1200000 / 2;

    /**
     * 请求连接的最大设备数
     */
    protected static int deviceMax = 2;

    /**
     * 锁定状态下重试扫描已配对设备的剩余次数
     */
    public static int sStartScanTryCount;

    /**
     * 用来判断广播是否已经注册
     */
    protected static boolean bReceiverRegister = false;

    /**
     * 是否正在连接
     */
    private static boolean sIsLock = false;

    /**
     * 监听 BLE 发现设备的回调。
     */
    protected static BluetoothAdapter.LeScanCallback sOnLeScanCallback
            = new BluetoothAdapter.LeScanCallback() {
        // Runs for every scan hit, and for every bonded device in bonded mode. A sScanTimeout of 0
        // or less disables the timeout; the default 1200000 / 2 = 600000 ms is 10 minutes after
        // the last startScan. A hit weaker than sMinRssi is skipped; bonded devices come with 0.
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {
            //判断超时
            if (sScanTimeout > 0 && SystemClock.elapsedRealtime() >= (sStartScanTime + sScanTimeout)) {

                // Once the timeout has passed the scan is stopped; in LE mode stopScan also clears
                // the queue, so pending orders are dropped.
                LogCatHelper.LOGD(TAG, "Stop scan because SystemClock.elapsedRealtime()>=(sStartScanTime+sScanTimeout)");
                stopScan();
            }//判断请求连接的设备数是否小于0
            else if (sRequestOrders.size() <= 0) {

                // With nothing waiting, the scan has no purpose and this hit is discarded.
                LogCatHelper.LOGD(TAG, "Stop scan because sRequestOrders.size()<=0");
                stopScan();
            }
            else if (rssi >= sMinRssi) {
                LogCatHelper.LOGD(TAG, "Scan Result"
                        + " : {Name=\"" + bluetoothDevice.getName()
                        + "\", Address=" + bluetoothDevice.getAddress()
                        + ", Rssi=" + rssi + "}");

                // Only the device address is used to pick a waiting stream; the advertisement
                // bytes are ignored.
                tryConnectBluetoothDevice(bluetoothDevice);
            }
        }
    };

    /**
     * 蓝牙设备流
     */
    protected static BleStream[] sStreams = new BleStream[4];

    /**
     * 等待连接的设备队列
     */
    protected static List<Integer> sRequestOrders = new ArrayList<>();

    /**
     * 蓝牙设备适配器
     */
    protected static BluetoothAdapter sBluetoothAdapter;

    /**
     * 当前上下文环境
     */
    protected static Context sContext;

    /**
     * 发送权限请求后，标识是否收到权限处理结果。
     *
     * @Comment: To avoid double push...
     */
    protected static boolean sHasCheckPermission = false;

    /**
     * 当前需要连接的蓝牙设备
     *
     * @param request 连接请求
     */
    public static void addRequest(BleStream request, int order) {
        LogCatHelper.LOGD(TAG, "Info : Stream" + request + " Order=" + order);

        // Nothing is stored or queued while Bluetooth is off; checkBluetoothAdapter may instead
        // show the enable prompt once.
        if (!checkBluetoothAdapter() || order < 0) {
            return;
        }

        // A different stream already in the slot is replaced; the replacement is only logged.
        if (sStreams[order] != null && sStreams[order] != request) {
            LogCatHelper.LOGD(TAG, "sStreams[order]!=null@addRequest");
        }
        sStreams[order] = request;
        // An order is queued at most once, so a repeated addRequest for the same order adds no
        // duplicate entry.
        if (sRequestOrders.indexOf(order) == -1) {
            LogCatHelper.LOGD(TAG, "stream.isOpen()" + (request != null) + ";" + (request != null && !request.isOpen()));
            // An already open stream is not queued, and state event 1 is sent only when the order
            // joins the queue.
            if (request != null && !request.isOpen()) {
                sRequestOrders.add(order);
                request.dispatchStateChangedEvent(1);

                LogCatHelper.LOGD(TAG, "Add Device@(order=" + order + ") to request pool.");
            } else
                LogCatHelper.LOGD(TAG, "Device@(order=" + order + ") has connected.");
        }

        // startScan runs even when nothing new was queued, which restarts the timeout clock held
        // in sStartScanTime.
        startScan();
    }

    /**
     * 检测蓝牙适配器是否启用
     *
     * @return {@code true}蓝牙正启用，{@code false}蓝牙未启用
     */
    public static boolean checkBluetoothAdapter() {
        // The adapter is fetched lazily and cached; setContext(null) clears it so the next call
        // fetches it again.
        if (sBluetoothAdapter == null) {
            sBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (!sBluetoothAdapter.isEnabled()) {
            // sHasCheckPermission lets the enable request go out once; the STATE_OFF broadcast
            // resets it so a later call may ask again.
            if (sContext != null && !sHasCheckPermission) {
                sHasCheckPermission = true;
                LogCatHelper.LOGI(TAG, "onClick - BT not enabled yet");
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // An Activity gets request code 2 through startActivityForResult; any other
                // context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
                if (sContext instanceof Activity)
                    ((Activity) sContext).startActivityForResult(enableBtIntent, 2);
                else {
                    enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    sContext.startActivity(enableBtIntent);
                }
            }

        }
        // The user's answer to the prompt arrives later, so the caller sees false until Bluetooth
        // is actually on.
        return sBluetoothAdapter.isEnabled();
    }

    /**
     * 查询请求连接的设备列表中，指定请求的设备是否已连接蓝牙
     *
     * @param order 队列，指定连接的蓝牙设备
     * @return {@code true}请求连接的设备已连接，{@code false}请求连接的设备未连接
     */
    public static boolean checkStreamConnected(int order) {
        // The order must be 0 to 3, the size of sStreams.
        return sStreams[order] != null && sStreams[order].isOpen();
    }

    /**
     * 查询请求连接设备列表中，指定连接BLE设备地址的设备是否已连接蓝牙
     *
     * @param address BLE设备地址
     * @return {@code true}已经连接了，{@code false}没有连接
     */
    public static boolean checkStreamConnected(String address) {
        boolean result = false;
        if (!StringUtil.isNullOrEmpty(address)) {
            int length = sStreams.length;
            for (int i = 0; i < length; i++) {
                // Only the first slot holding this address counts; a closed stream there gives
                // false even if a later slot holds the same address open.
                if (sStreams[i] != null && address.equals(sStreams[i].getAddress())) {
                    result = sStreams[i].isOpen();
                    break;
                }
            }
        }

        return result;
    }

    /**
     * 连接蓝牙设备
     *
     * @param order   需要连接指定的请求连接队列编号（0-3）
     * @param address 要连接的蓝牙设备地址
     * @return true if the device was taken by the stream at the given order
     * and removed from the request queue.
     */
    public static boolean connectBluetoothDevice(int order, String address) {

        boolean bRet = false;
        int connectOrder = order;

        BleStream stream = sStreams[order];

        int length = sStreams.length;
        //检测避免错误的数据
        for (int i = 0; i < length; i++) {
            // connectOrder ends as the first slot whose stream already has this address, or -1
            // when none does; with the address in slot 1 and order 0 it becomes 1, and the check
            // below then does nothing, so an address held by another slot is not taken again.
            if (sStreams[i] != null && address.equals(sStreams[i].getAddress())) {
                connectOrder = i;
                break;
            }
            connectOrder = -1;
        }

        if (connectOrder == -1)
            connectOrder = order;

        // bRet becomes true whenever the slot is present and not blocked by another slot, even
        // when the stream is already open and nothing is opened.
        if (stream != null && order == connectOrder) {
            bRet = true;
            String streamAddress = stream.getAddress();
            if (stream.isOpen()) {
                // An open stream stays connected, even to a different address; only a log records
                // the mismatch.
                if (!address.equals(streamAddress))
                    LogCatHelper.LOGD(TAG, "Device@(order=" + order + ") has been connected to " + stream.getAddress() + ".");
            } else {
                // A closed stream with another address is re-pointed to the found device before
                // opening, so the slot follows whichever device was found.
                if (address.equals(streamAddress)) {
                    LogCatHelper.LOGD(TAG, "Device@(order=" + order + ") trys to connect to " + stream.getAddress() + " again.");
                } else
                    stream.setAddress(address);

                stream.open();
            }
        }

        if (bRet) {

            LogCatHelper.LOGD(TAG, "Device@(order=" + connectOrder + ") auto connect to " + address);

            // The order is removed by value; Integer.valueOf keeps List.remove from treating it as
            // an index.
            sRequestOrders.remove(Integer.valueOf(order));
            //如果连接成功，并且队列为空，则停止扫描
            if (sRequestOrders.size() <= 0)
                stopScan();
        }

        return bRet;
    }

    /**
     * 扫描已配对的设备
     */
    protected static void doScanFromBondedDevices() {

        //当前不为锁定状态
        if (!sIsLock) {
            // Each unlocked pass resets the retry budget to 5, which a later locked pass spends
            // before forcing the lock open.
            sStartScanTryCount = 5;
            sIsScanning = true;

            Set<BluetoothDevice> bondedDevices = sBluetoothAdapter.getBondedDevices();

            for (BluetoothDevice device : bondedDevices) {

                // stopScan in bonded mode only clears sIsScanning, which ends this loop and the
                // rescheduling below.
                if (!sIsScanning)
                    break;
                // Only BLE devices: a classic-only device, such as a paired headset, offers no
                // controller service.
                if (checkStreamConnected(device.getAddress()) || device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC)
                    continue;

                // Bonded devices go through the same callback as scan hits, with rssi 0 and no
                // record bytes, so the timeout, queue and threshold checks all apply.
                sOnLeScanCallback.onLeScan(device, 0, null);
            }

            // Without sJuggler no further pass is scheduled, and the walk runs once per startScan.
            if (sIsScanning && XDeviceApi.sJuggler != null) {
                XDeviceApi.sJuggler.delayCall(new Runnable() {
                    @Override
                    public void run() {
                        doScanFromBondedDevices();
                    }
                }, 100);
            }
        } else {
            // While locked the pass only reschedules itself: a budget of 5 gives five delayed
            // retries, and on the sixth locked pass the count is spent and the lock is released.
            if (sStartScanTryCount-- > 0) {
                if (XDeviceApi.sJuggler != null) {
                    XDeviceApi.sJuggler.delayCall(new Runnable() {
                        @Override
                        public void run() {
                            doScanFromBondedDevices();
                        }
                    }, 100);
                }
            } else {
                // After unlocking, the walk runs again at once, so it resumes even if nothing else
                // calls unlock.
                unlock();
                doScanFromBondedDevices();
            }
        }
    }

    /**
     * 注销蓝牙状态监听广播并停止扫描
     */
    public static void exit() {
        // The receiver is unregistered only when initReceiver registered it, since
        // unregisterReceiver throws for a receiver it does not know.
        if (bReceiverRegister) {
            sContext.unregisterReceiver(sBluetoothAdapterReceiver);
            bReceiverRegister = false;
        }
        stopScan();
    }

    /**
     * 输入ID返回连接到的蓝牙
     *
     * @param address 可连接的设备地址
     * @return 可连接设备对应的队列位置，-1标识没有待连接的队列
     */
    public static int getConnectOrder(String address) {

        // Outside bonded mode there is no fallback and the result is -1; in bonded mode the first
        // queued order whose stream is not open is offered to any bonded device, whatever its
        // address.
        if (sUseBondedDevices) {
            int length = sRequestOrders.size();
            for (int i = 0; i < length; i++) {
                if (!checkStreamConnected(sRequestOrders.get(i)))
                    return sRequestOrders.get(i);
            }
        }
        return -1;
    }

    /**
     * 初始化蓝牙状态监听广播
     */
    public static void initReceiver() {

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

        // A failed registration, such as with a null sContext, is swallowed and leaves
        // bReceiverRegister false, so a later call may try again.
        try {
            if (!bReceiverRegister) {
                sContext.registerReceiver(sBluetoothAdapterReceiver, filter);
                bReceiverRegister = true;
            }
        } catch (Exception e) {

        }
    }

    public static boolean isLock() {
        return sIsLock;
    }

    /**
     * 锁定当前状态
     */
    public static void lock() {
        sIsLock = true;
        LogCatHelper.LOGD(TAG, "set isConnecting:true");
    }

    /**
     * 根据蓝牙设备的名字解析连接队列编号
     *
     * @param name BLE设备的名字
     * @return 数组的位置-1表示没有可用的设备
     */
    public static int parseConnectOrder(String name) {

        int order = -1;
        // Names are matched case-insensitively; only the two listed names map to an order, so any
        // other name, XHawk and IMU devices included, gives -1.
        switch (name.toLowerCase()) {
            case "xcobra-0":
                order = BLE_DEVICE_COBRA_L; break;
            case "xcobra-1":
                order = BLE_DEVICE_COBRA_R; break;
        }

        return order;
    }

    /**
     * 移除指定的请求连接设备
     *
     * @param request 连接请求
     * @param order   需要连接指定的请求连接队列编号（0-3）
     */
    public static void removeRequest(BleStream request, int order) {
        // Only the stream that owns the slot can dequeue it; the slot entry itself stays in
        // sStreams, so checkStreamConnected still sees it.
        if (sStreams[order] == request) {

            sRequestOrders.remove(Integer.valueOf(order));
            if (sRequestOrders.size() <= 0)
                stopScan();
        }
    }

    /**
     * 设置当前页面的上下文
     */
    public static void setContext(Context context) {
        // Passing null clears both the context and the cached adapter; a non-null context is taken
        // only when none is set, so a second one is ignored until null is passed.
        if (context == null) {
            sContext = context;
            sBluetoothAdapter = null;
        } else if (sContext == null) {
            sContext = context;
            // Checking the adapter right away may show the enable prompt with the new context.
            checkBluetoothAdapter();
        }
    }

    public static void setDeviceMax(int deviceMax) {
        // Values above 4 are capped to match the four sStreams slots.
        if (deviceMax > 4)
            BleAutoConnectManager.deviceMax = 4;
        else BleAutoConnectManager.deviceMax = deviceMax;
    }

    /**
     * 设置可连接最低信号阈值
     * @param rssi
     */
    public static void setMinRssi(int rssi) {
        sMinRssi = rssi;
    }

    /**
     * 设置更新间隔
     *
     * @param reportDelayMs
     */
    public static void setScanReportDelay(int reportDelayMs) {

    }

    /**
     * 设置扫描超时间隔
     *
     * @param scanTimeoutMs
     */
    public static void setScanTimeout(int scanTimeoutMs) {
        // The new value applies from the next scan hit, measured from the last startScan.
        sScanTimeout = scanTimeoutMs;
    }

    /**
     * 开始扫描
     */
    public static void startScan() {
        if (checkBluetoothAdapter()) {

            // The timeout clock restarts on every call, even while a scan is already running.
            sStartScanTime = SystemClock.elapsedRealtime();

            if (sUseBondedDevices) {

                doScanFromBondedDevices();
            } else {
                LogCatHelper.LOGD(TAG, "sIsScanning :" + sIsScanning);
                // sIsScanning keeps startLeScan from being called a second time with the same
                // callback.
                if (!sIsScanning) {

                    LogCatHelper.LOGD(TAG, "[jdoe] BleAutoConnect startScan ..");
                    sIsScanning = true;

                    sBluetoothAdapter.startLeScan(sOnLeScanCallback);
                }
            }
        }
    }

    /**
     * 终止扫描
     */
    public static void stopScan() {
        if (checkBluetoothAdapter()) {

            // In bonded mode clearing the flag is enough, since the scheduled walk checks it and
            // stops.
            if (sUseBondedDevices) {
                sIsScanning = false;
            } else {
                if (sIsScanning) {

                    sIsScanning = false;
                    sBluetoothAdapter.stopLeScan(sOnLeScanCallback);

                    // In LE mode stopping also drops every waiting order, so a later addRequest
                    // must queue them again.
                    if (sRequestOrders.size() > 0) {
                        sRequestOrders.clear();
                    }
                }
            }
        }
    }

    /**
     * 连接已配对设备或扫描到的设备；若该设备对应的流已在请求队列中，则优先连接该流
     */
    public static void tryConnectBluetoothDevice(BluetoothDevice device) {
        String address = device.getAddress();
        // Queued orders are checked in queue order, and the first stream whose address equals the
        // device's is tried.
        for (int i = 0; i < sRequestOrders.size(); i++) {
            int order = sRequestOrders.get(i);
            if (order < 0 && order >= sStreams.length) {
                Log.e(TAG, "index ERROR");
            } else {
                BleStream stream = sStreams[order];
                LogCatHelper.LOGD(TAG, "isConnecting = " + sIsLock);
                if (stream != null && address.equals(stream.getAddress())) {
                    // While locked, a device matching a queued stream is ignored, so no second
                    // address-matched open starts before unlock.
                    if (isLock())
                        return;
                    if (connectBluetoothDevice(order, address)) {
                        LogCatHelper.LOGD(TAG, "connectBluetoothDevice:" + address);
                        // connectBluetoothDevice already removed the order from sRequestOrders, so
                        // returning at once avoids going on with shifted indices.
                        lock();
                        return;
                    }
                }
            }
        }
        // With no address match, bonded mode falls back to the first queued order whose stream is
        // closed; the indexOf test confirms that order is still waiting.
        int connectOrder = getConnectOrder(address);
        if (connectOrder >= 0 && sRequestOrders.indexOf(connectOrder) != -1
                && connectBluetoothDevice(connectOrder, address)) {
            lock();
        }
    }

    /**
     * 监听蓝牙开关状态变化的广播
     */
    private static BroadcastReceiver sBluetoothAdapterReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()) {

                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing extra defaults to 0, which matches neither case below.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:

                            LogCatHelper.LOGD(TAG, "Bluetooth STATE_OFF");
                            // Turning off clears sIsScanning without calling stopLeScan or
                            // clearing the queue, and allows the enable prompt to be shown again.
                            sIsScanning = false;
                            sHasCheckPermission = false;
                            break;
                        case BluetoothAdapter.STATE_ON:
                            LogCatHelper.LOGD(TAG, "Bluetooth STATE_ON");
                            // On power-up, reconnection is left to XDeviceApi.sDeviceManager
                            // rather than restarting the scan here.
                            XDeviceApi.sDeviceManager.reConnectController();
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 重置锁定状态
     *
     */
    public static void unlock() {
        // Also called by doScanFromBondedDevices once its locked retries are used up.
        sIsLock = false;
        LogCatHelper.LOGD(TAG, "set isConnecting:false");
    }
}
