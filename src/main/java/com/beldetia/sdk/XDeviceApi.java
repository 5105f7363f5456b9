/*
 * Exposes a static, process-wide SDK facade that ties a native layer (NativeXDeviceApi) to
 * Java-side device handling. init resolves the device version and launch mode, then sets up the
 * screen observer, wake lock and native settings on handle 255, runs the native init, and only
 * then starts the DeviceManager and the phone rotation sensor; exit tears these down and lowers
 * sIsInited so init can run again. Events arriving from below are fanned out by the dispatch and
 * on* methods to listeners registered per device handle or per string key. Most getters and
 * setters pass straight to native code, and the Java-side send and lifecycle calls do nothing
 * until init has created sDeviceManager.
 */
package com.beldetia.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.beldetia.hardware.DeviceConnection;
import com.beldetia.hardware.DeviceManager;
import com.beldetia.hardware.HmdRotationListener;
import com.beldetia.hardware.RotationSensor;
import com.beldetia.input.CalibrationEvent;
import com.beldetia.input.ControllerInput;
import com.beldetia.input.DecoderEvent;
import com.beldetia.input.IInputEventDispatcher;
import com.beldetia.input.PositionalTracking;
import com.beldetia.io.ble.BleAutoConnectDIS01;
import com.beldetia.io.ble.BleStream;
import com.beldetia.natives.BlobApi;
import com.beldetia.os.LogCatHelper;
import com.beldetia.os.ScreenObserver;
import com.beldetia.utils.Juggler;
import com.beldetia.utils.ListMap;
import com.beldetia.utils.ReflectUtil;
import com.beldetia.utils.StringUtil;
import com.beldetia.utils.SystemUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * XDEVICE SDK 核心接口类
 */
public class XDeviceApi {
    public static final boolean       isStatistic      = false;
    public static final String        statistic_tag    = "xim_statis";
    public static       int           timestamp;
    //是否启动写日志的功能
    public static       boolean       isLogCatHelperStart                        = false;
    /**
     * Per device handle, the dispatchers whose axis, key, position and rotation callbacks are
     * invoked in list order by the dispatch*Event methods; filled and emptied only through
     * addInputEventDispatcher and removeInputEventDispatcher.
     */
    protected static    ListMap<Integer, IInputEventDispatcher> sInputEventDispatchers           = new ListMap<>();  //缓存所有注册进来的事件监听器
    /**
     * Runnables grouped by an integer key; dispatchUpdateStateEvent runs every listener stored
     * under the key it receives.
     */
    protected static    ListMap<Integer, Runnable>    sOnUpdateStateListeners = new ListMap<>();
    /**
     * Only one DFU listener is kept, so setDfuListener replaces the previous one and null stops
     * sendDfuMessage from forwarding progress.
     */
    protected static    DfuStateListener sDfuStateListener = null;
    protected final static String         TAG                                       = XDeviceApi.class.getSimpleName();  //自身的TAG

    /**
     * Chosen by init; UNITY_ENGINE writes false to native channel 11000 and every other mode
     * writes true, while the two service modes also set channel 12002.
     */
    public static           LaunchMode    sLaunchMode      = LaunchMode.ANDROID_DEFAULT;
    /**
     * init replaces AUTO or UNKNOWN with DeviceVersion.current(context) before the value is
     * written to native channel 12001.
     */
    public static           DeviceVersion sDeviceVersion   = DeviceVersion.UNKNOWN;
    public static           HmdRotationListener sHmdRotationListener;
    /**
     * Created on the first init and given the new context on later ones; exit clears it and sets
     * it to null.
     */
    public static           Juggler sJuggler;
    public static           Context sContext;
    /**
     * Not read or written by any code in this class.
     */
    protected static        Thread sNativeMsgThread;
    /**
     * A new sensor is created on every successful init and stopped by exit, but the field is not
     * cleared.
     */
    protected static        RotationSensor sRotationSensor ;
    public static           DeviceManager sDeviceManager;         //设备管理器
    /**
     * Guards init and exit; init raises it before any setup work, and exit lowers it before
     * tearing down.
     */
    public static           boolean sIsInited = false;
    /**
     * Level sent to native channel 12003 during init; startLogHelper changes it, so a change has
     * to come before init to reach native code.
     */
    protected static        int logLevel = LogCatHelper.DEBUG;
    /**
     * Written to native channel 12006 before internalInit, so setCustomerID only takes effect if
     * called before init.
     */
    public static           int sCustomerID = 0;
    protected static        Activity sUnityActivity;
    /**
     * Records that the reflection lookup was tried, so a null sUnityActivity after a failed lookup
     * stays null.
     */
    protected static        boolean sUnityActivityCached;
    /**
     * Kept current by sScreenStateListener; nothing else in this class writes it.
     */
    public static           boolean isScreenOn = true;
    /**
     * Built once and kept after exit; each init calls startObserver again with the same listener.
     */
    protected static        ScreenObserver sScreenObserver = null;
    /**
     * Screen off pauses the device manager and screen on or user-present resumes it; before init
     * or after exit only the isScreenOn flag changes.
     */
    protected static        ScreenObserver.ScreenStateListener sScreenStateListener = new ScreenObserver.ScreenStateListener() {
        @Override
        public void onScreenOn() {
            isScreenOn = true;
            if(sDeviceManager!=null){
                sDeviceManager.onResume();
            }
        }

        @Override
        public void onScreenOff() {
            isScreenOn = false;
            if(sDeviceManager!=null){
                sDeviceManager.onPause();
            }
        }

        @Override
        public void onUserPresent() {
            if(sDeviceManager!=null){
                sDeviceManager.onResume();
            }
        }
    };
    /**
     * Created only when the app holds WAKE_LOCK, acquired during init if not already held, and
     * released in exit only while held.
     */
    protected static PowerManager.WakeLock sWakeLock = null;
    /**
     * Device-state listeners grouped by a string key, so one handle can reach different listener
     * lists depending on which key the caller uses.
     */
    protected static ListMap<String, DeviceStateListener> sDeviceStateListeners = new ListMap<>();//缓存所有注册进来的设备事件监听器
    /**
     * Single calibration listener; called from onUserCallback only when the callback type is 0.
     */
    protected static DeviceCalibrationListener sDeviceCalibrationListener = null;              //校准监听器
    /**
     * Single receiver for camera and controller data callbacks; null drops them.
     */
    protected static DataEventListener sDataEventListener = null;

    /**
     * Callback run by dispatchDeviceState for every listener registered under the matching string
     * key.
     */
    public interface DeviceStateListener {
        void onDeviceState(int inputDeviceHandle);
    }
    /**
     * Receives DFU progress and state for a handle through sendDfuMessage.
     */
    public interface DfuStateListener {
        void onDfuState(int inputDeviceHandle, float progress, int stateDfu);
    }

    /**
     * 注册设备事件
     * @param handler 信号处理事件用于兼容不同设备信号标识
     * @param listener 注册事件监听器
     */
    public static void addDeviceStateListener(String handler, DeviceStateListener listener) {
        // Listeners stored under this key are called by dispatchDeviceState;
        // removeDeviceStateListener must use the same key to take one out.
        sDeviceStateListeners.add(handler, listener);
    }

    /**
     * 添加输入事件监听器
     * @param inputDeviceHandle 输入设备句柄
     * @param dispatcher 事件传递监听器
     */
    public static void addInputEventDispatcher(int inputDeviceHandle, IInputEventDispatcher dispatcher) {
        // The handle is not validated here; a dispatcher added under a negative handle only fires
        // if events are dispatched with that same handle.
        sInputEventDispatchers.add(inputDeviceHandle, dispatcher);
    }

    /**
     * 注册状态更新监听事件
     * @param handler 回调标识
     * @param listener 注册事件监听器
     */
    public static void addOnUpdateStateListener(int handler, Runnable listener) {
        sOnUpdateStateListeners.add(handler, listener);
    }

    /**
     * 校验inputDeviceHandle是否合法
     * @param inputDeviceHandle 输入设备句柄
     * @return boolean
     */
    public static boolean checkHandle(int inputDeviceHandle){
        // Only negative handles are rejected, so 0 and up pass with no upper bound;
        // getInputDeviceHandle's -1 for an empty address fails here, logs an error, and makes
        // callers fall back or skip.
        boolean bReturn = true;
         if(inputDeviceHandle < 0){
             bReturn = false;
             LogCatHelper.LOGE(TAG, "which<0");
        }
        return  bReturn;
    }
    /**
     * 取消和所有手柄的配对
     */
    public static void cleanAllPair()
    {
        // Only BLE streams are collected, and each stored address is set to "" before the list
        // reaches BleAutoConnectDIS01.cleanAllPair; without a device manager an empty array is
        // used, so an empty list is passed.
        ArrayList<BleStream> bleStreamList = new ArrayList<>();
        for (DeviceConnection dev : sDeviceManager != null ? sDeviceManager.getDevices() : new DeviceConnection[0]) {
            if (dev != null) {
                if (dev.stream instanceof BleStream) {
                    ((BleStream)dev.stream).setAddress("");
                    bleStreamList.add((BleStream)dev.stream);
                }
            }
        }
        BleAutoConnectDIS01.cleanAllPair(bleStreamList);
        bleStreamList.clear();
    }

    /**
     * 反初始化不同厂家设备
     * @return int
     */
    public static int deinitThirdParty() {
        // Does no work and returns 0; exit calls it right after lowering sIsInited.
        return 0;
    }

    // Firmware update. returns true on success.
    public static boolean deviceFirmwarUpgrade(int inputDeviceHandle, int type, String path) {
        // The handle goes to native code without checkHandle, and the native boolean is returned
        // unchanged.
        return NativeXDeviceApi.internalProcessDfu(inputDeviceHandle, type, path);
    }

    /**
     * 轴数据回调(给JAVA层API分发)
     * @param inputDeviceHandle 当前事件对应的设备编号
     * @param axis 当前事件对应的轴索引
     * @param value 当前轴对应的值
     */
    public static void dispatchAxisEvent(int inputDeviceHandle, int axis, float value) {
        // Nothing happens for a handle that has no entry; the size is read once before the loop,
        // and null entries in the list are skipped.
        if(sInputEventDispatchers.containsKey(inputDeviceHandle)) {
            List<IInputEventDispatcher> list = sInputEventDispatchers.get(inputDeviceHandle);
            int length = list.size();
            for (int i = 0; i < length; i++) {
                IInputEventDispatcher dispatcher = list.get(i);
                if(dispatcher != null) {
                    dispatcher.dispatchAxisEvent(inputDeviceHandle, axis, value);
                }
            }
        }
    }

    /**
     * 设备校准设备函数(给JAVA层API分发)
     * @param inputDeviceHandle 当前事件对应的输入设备句柄
     * @param value 回调参数
     */
    private static void dispatchCalibrationListener(int inputDeviceHandle, int value) {
        // Silently dropped when no calibration listener has been set.
        if(sDeviceCalibrationListener != null) {
            sDeviceCalibrationListener.onDeviceCalibration(inputDeviceHandle, value);
        }
    }

    /**
     * 设备连接状态回调函数(给JAVA层API分发)
     * @param inputDeviceHandle 输入设备句柄
     * @param state 连接状态值
     */
    public static void dispatchConnectionStateEvent(int inputDeviceHandle, int state) {
        // The state goes to the Java DeviceConnection for this handle; it is ignored before init,
        // after exit, or for a handle the manager does not know.
        if (sDeviceManager != null) {
            DeviceConnection device = sDeviceManager.getDevice(inputDeviceHandle);
            if (device != null) {
                device.onConnectionStateChanged(state);
            }
        }
    }

    /**
     * 设备信号回调(给JAVA层API分发)
     * @param handler 信号标识用来分发到不同监听器中
     * @param inputDeviceHandle 当前设备编号
     */
    public static void dispatchDeviceState(String handler, int inputDeviceHandle) {
        // Matched by string key, not by handle; the handle is only passed on to each listener.
        if(sDeviceStateListeners.containsKey(handler)) {
            List<DeviceStateListener> list = sDeviceStateListeners.get(handler);
            int length = list.size();
            for (int i = 0; i < length; i++) {
                DeviceStateListener listener = list.get(i);
                if(listener != null) {
                    listener.onDeviceState(inputDeviceHandle);
                }
            }
        }
    }

    /**
     * 当按键数据触发后给JAVA层API分发
     * @param inputDeviceHandle 当前输入设备编号
     * @param keyCode 当前触发事件按键标识
     * @param action 触发事件类型
     */
    public static void dispatchKeyEvent(int inputDeviceHandle, int keyCode, int action) {
        // Same fan-out rules as dispatchAxisEvent: there must be an entry for the handle, the size
        // is taken once, and null dispatchers are skipped.
        if(sInputEventDispatchers.containsKey(inputDeviceHandle)) {
            List<IInputEventDispatcher> list = sInputEventDispatchers.get(inputDeviceHandle);
            int length = list.size();
            for (int i = 0; i < length; i++) {
                IInputEventDispatcher dispatcher = list.get(i);
                if(dispatcher != null) {
                    dispatcher.dispatchKeyEvent(inputDeviceHandle, keyCode, action);
                }
            }
        }
    }

    /**
     * 当位移数据触发后给JAVA层API分发
     * @param inputDeviceHandle 当前输入设备编号
     * @param source 来自不同SDK的位移数据标识
     * @param x 当前对应轴数据X值
     * @param y 当前对应轴数据Y值
     * @param z 当前对应轴数据Z值
     */
    public static void dispatchPositionEvent(int inputDeviceHandle, int source, float x, float y, float z) {
        // Position triples go to every dispatcher registered for the handle, with source passed
        // through so a dispatcher can tell apart data from different SDKs.
        if(sInputEventDispatchers.containsKey(inputDeviceHandle)) {
            List<IInputEventDispatcher> list = sInputEventDispatchers.get(inputDeviceHandle);
            int length = list.size();
            for (int i = 0; i < length; i++) {
                IInputEventDispatcher dispatcher = list.get(i);
                if(dispatcher != null) {
                    dispatcher.dispatchPositionEvent(inputDeviceHandle, source, x, y, z);
                }
            }
        }
    }

    /**
     * 当旋转数据触发后给JAVA层API分发
     * @param inputDeviceHandle 当前输入设备编号
     * @param source 来自不同SDK的旋转数据标识
     * @param x 当前对应轴数据X值
     * @param y 当前对应轴数据Y值
     * @param z 当前对应轴数据Z值
     * @param w 当前对应轴数据W值
     */
    public static void dispatchRotationEvent(int inputDeviceHandle, int source, float x, float y, float z, float w) {
        // Rotation is passed as four floats x, y, z, w in that order, unchanged, to each
        // dispatcher registered for the handle.
        if(sInputEventDispatchers.containsKey(inputDeviceHandle)) {
            List<IInputEventDispatcher> list = sInputEventDispatchers.get(inputDeviceHandle);
            int length = list.size();
            for (int i = 0; i < length; i++) {
                IInputEventDispatcher dispatcher = list.get(i);
                if(dispatcher != null) {
                    dispatcher.dispatchRotationEvent(inputDeviceHandle, source, x, y, z, w);
                }
            }
        }
    }

    /**
     * 当状态更新回调触发后给JAVA层API分发
     * @param handler 当前回调标识
     */
    public static void dispatchUpdateStateEvent(int handler) {
        // Runs the Runnables on the caller's thread, in list order, for the given key.
        if(sOnUpdateStateListeners.containsKey(handler)) {
            List<Runnable> list = sOnUpdateStateListeners.get(handler);
            int length = list.size();
            for (int i = 0; i < length; i++) {
                Runnable listener = list.get(i);
                if(listener != null) {
                    listener.run();
                }
            }
        }
    }
    /**
     * 释放和反初始化SDK
     * @return int
     */
    public static int exit()
    {
        LogCatHelper.LOGD(TAG, "exit XDeviceApi,sIsInited"+sIsInited);
        int result = 0;
        // A call when the SDK is not initialised does nothing and returns 0, so calling exit twice
        // is harmless.
        if(sIsInited)
        {
            // Blob deinit comes first, then the flag is lowered, so a nested init call can already
            // start again during the rest of the teardown.
            BlobApi.deinit2();
            sIsInited = false;
            deinitThirdParty();
            if (sDeviceManager != null) {
                // The manager is stopped before onPluginExited and then set to null, so the next
                // init builds a new DeviceManager.
                sDeviceManager.stop();
                sDeviceManager.onPluginExited();
            }
            sDeviceManager = null;

            if(sJuggler != null){
                sJuggler.clearAll();
                sJuggler = null;
            }

            if(sScreenObserver != null){
                // The observer is shut down but kept; the next init restarts this same instance.
                sScreenObserver.shutdownObserver();
            }

            if(sRotationSensor != null){
                sRotationSensor.stop();
            }

            if(sWakeLock != null && sWakeLock.isHeld()){
                LogCatHelper.LOGD(TAG, "mWakeLock release");
                sWakeLock.release();
            }

            // The native exit result is what exit returns, and init returns it too indirectly,
            // because init returns its own failure code instead.
            result = NativeXDeviceApi.internalExit();
            LogCatHelper.getInstance().stop();
        }
        return result;
    }

    public static boolean getBool(int inputDeviceHandle, int channel, boolean defaultValue) {
        // Negative handles return defaultValue without a native call, e.g. getBool(-1, ch, true)
        // logs an error and yields true.
        return checkHandle(inputDeviceHandle)?NativeXDeviceApi.internalGetBool(inputDeviceHandle, channel, defaultValue):defaultValue;
    }

    public static boolean getCalibrationResult(int inputDeviceHandle, CalibrationEvent.IMUCalibrationResult result) {
        // Unlike the typed getters, this one is not guarded by checkHandle.
        return NativeXDeviceApi.internalGetCalibrationResult(inputDeviceHandle, result);
    }
    public static int getControllerCount() {
        // Returns the configured maximum held by BleAutoConnectDIS01, the value setControllerCount
        // writes, not a count of connected devices.
        return BleAutoConnectDIS01.getDeviceMax();
    }
    public static float getFloat(int inputDeviceHandle, int channel, float defaultValue) {
        // Same guard as getBool: a negative handle returns defaultValue.
        return checkHandle(inputDeviceHandle)?NativeXDeviceApi.internalGetFloat(inputDeviceHandle, channel, defaultValue):defaultValue;
    }

    public static int getHistoryAddressCount() {
        return BleAutoConnectDIS01.getHistoryAddressCount();
    }
    public static int getHmdPredictionPosition(float[] position) {
        return NativeXDeviceApi.internalGetHmdPredictionPosition(position);
    }
    public static float getHmdYaw(float[] rotation) {
        return NativeXDeviceApi.internalGetHmdYaw(rotation);
    }
    public static float getHmdYaw0(float[] rotation, float yaw) {
        return NativeXDeviceApi.internalGetHmdYaw0(rotation, yaw);
    }

    public static int getInputDeviceHandle(String inputDeviceAddress) {
        // A null or empty address gives -1 without calling native code; onUserCallback treats any
        // negative result as an unknown device.
        if (StringUtil.isNullOrEmpty(inputDeviceAddress)){
            return  -1;
        }
        return NativeXDeviceApi.internalGetInputDeviceHandle(inputDeviceAddress);
    }

    /**
     * The two overloads are chosen by the type of the state object and map to different native
     * entry points (internalGetInputState versus internalGetInputState1).
     */
    public static int getInputState(int inputDeviceHandle, ControllerInput.State inputState) {
        return NativeXDeviceApi.internalGetInputState(inputDeviceHandle, inputState);
    }
    public static int getInputState(int inputDeviceHandle, PositionalTracking.State state) {
        return NativeXDeviceApi.internalGetInputState1(inputDeviceHandle, state);
    }
    public static int getInt(int inputDeviceHandle, int channel, int defaultValue) {
        // Same guard as getBool: a negative handle returns defaultValue.
        return checkHandle(inputDeviceHandle)?NativeXDeviceApi.internalGetInt(inputDeviceHandle, channel, defaultValue):defaultValue;
    }
    public static int getNodePosition(int inputDeviceHandle, int curve, int nodeType, float[] position) {
        return NativeXDeviceApi.internalGetNodePosition(inputDeviceHandle, curve, nodeType, position);
    }
    public static int getNodePosition(int inputDeviceHandle, int curve, int nodeType, float[] position, int[] time) {
        // Same as the four-argument overload but also fills the time array through a separate
        // native call.
        return NativeXDeviceApi.internalGetNodePositionAndTime(inputDeviceHandle, curve, nodeType, position, time);
    }
    public static boolean getPredictionEvent(int inputDeviceHandle, long timeStamp, DecoderEvent.PredictionEvent event) {
        return NativeXDeviceApi.internalGetPredictionEvent(inputDeviceHandle, timeStamp, event);
    }
    public static boolean getRecenterEvent(DecoderEvent.RecenterParam param, DecoderEvent.RecenterEvent event) {
        return NativeXDeviceApi.internalGetRecenterEvent(param, event);
    }
    public static String getString(int inputDeviceHandle, int channel, String defaultValue) {
        // Same guard as getBool: a negative handle returns defaultValue, which may be null.
        return checkHandle(inputDeviceHandle)?NativeXDeviceApi.internalGetString(inputDeviceHandle, channel, defaultValue):defaultValue;
    }

    public static long getTickCount1us() {
        return NativeXDeviceApi.internalGetTickCount1us();
    }
    /**
     * 读取Unity Activity
     * @return Activity
     */
    public static Activity getUnityActivity(){

        if(!sUnityActivityCached){//只有第一次调用反射接口获取Activity，后面缓存起来，避免多次调用。
            sUnityActivityCached = true;
            try {
                // Reads the static currentActivity field of the UnityPlayer class by reflection;
                // any exception is printed and leaves the field null.
                sUnityActivity = (Activity) ReflectUtil.getField("com.unity3d.player.UnityPlayer", "currentActivity");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sUnityActivity;
    }

    public static int init(Context context) {
        int result = 0;
        // Already initialised returns 0 without reading the manifest again.
        if (sIsInited) {
            result = 0;
        }else {
            // With no meta-data bundle the SDK starts as AUTO/ANDROID_DEFAULT; with a bundle, each
            // missing key falls back to those same names.
            Bundle meta = SystemUtil.getApplicationMetaData(context);
            if (meta == null) {
                LogCatHelper.LOGD(TAG, "Use default init option");
                result = init(context, DeviceVersion.AUTO, LaunchMode.ANDROID_DEFAULT);
            } else {
                DeviceVersion deviceVersion = DeviceVersion.valueOf(meta.getString("com.beldetia.application.device_version", "AUTO"));
                LaunchMode launchMode = LaunchMode.valueOf(meta.getString("com.beldetia.application.launch_mode", "ANDROID_DEFAULT"));
                result = init(context, deviceVersion, launchMode);
            }
        }
        return result;
    }

    public static int init(Context context, int deviceVersion, int launchMode) {
        // Converts the numeric codes through the enums' valueOf(int) and then takes the typed
        // path.
        return init(context, DeviceVersion.valueOf(deviceVersion), LaunchMode.valueOf(launchMode));
    }

    public static int init(Context context, DeviceVersion deviceVersion, LaunchMode launchMode) {
        int result = 0;
        LogCatHelper.LOGD(TAG,"init XDeviceApi,sIsInited:"+sIsInited);

        // A null context returns -1 before sIsInited is touched, so init can still be retried.
        if(context == null){
            return -1;
        }

        if (sIsInited){
            Log.d(TAG, "X-Device Plugin Already Init");
            return 0;
        }

        // The flag is raised before any setup, so from here on a repeat or nested call returns 0
        // at the check above; a failed internalInit lowers it again through exit().
        sIsInited = true;
        LogCatHelper.LOGI(TAG, String.format("X-Device SDK initialization info:Context=%s DeviceVersion=%s LaunchMode=%s", context, deviceVersion, launchMode));
        LogCatHelper.LOGI(TAG, "PHONE MODEL:"+Build.MODEL+" Android Version:"+Build.VERSION.RELEASE);

        sContext = context;
        sDeviceVersion = deviceVersion;
        sLaunchMode = launchMode;

        // File logging starts only for the DIS01 kit and only when isLogCatHelperStart has been
        // set true beforehand; it is false by default.
        if (sDeviceVersion == DeviceVersion.DEVELOPMENT_KIT_4_DIS01 && isLogCatHelperStart) {
            LogCatHelper.LOGI(TAG, "LogCatHelper");
            LogCatHelper.setContext(sContext, null);
            LogCatHelper.setFileName("DIS01");
            LogCatHelper.getInstance().start();
        }

        if (sDeviceVersion == DeviceVersion.UNKNOWN || sDeviceVersion == DeviceVersion.AUTO) {
            sDeviceVersion = DeviceVersion.current(sContext);
        }

        //非服务模式下，先检查xdevice_service是否已经安装
        if ((sLaunchMode == LaunchMode.DAYDREAM_SERVICE || sLaunchMode == LaunchMode.BLOB_SERVICE) || SystemUtil.isAppInstalled(sContext, "com.beldetia.xdevice_service")) {
            //do nothing
        } else {
            // A missing service is only logged; init goes on either way.
            LogCatHelper.LOGI(TAG, "xdevice_service Not exist!!!!");
        }
        if (sJuggler == null) {
            sJuggler = new Juggler(sContext);
        } else {
            sJuggler.context = sContext;
        }

        if(sScreenObserver == null){
            sScreenObserver = new ScreenObserver(sContext);
        }

        // Called on every init, including after exit shut the observer down.
        sScreenObserver.startObserver(sScreenStateListener);

        // Without the WAKE_LOCK permission sWakeLock stays as it was (null on first run), and the
        // acquire below is skipped.
        if (SystemUtil.checkPermission(sContext, "android.permission.WAKE_LOCK")) {
            PowerManager pm = (PowerManager) sContext.getSystemService(Context.POWER_SERVICE);
            initWakeLock(pm);
        }

        if(sWakeLock != null && !sWakeLock.isHeld()){
            LogCatHelper.LOGD(TAG, "mWakeLock acquire");
            sWakeLock.acquire();
        }

        // Called with true here before any native setting is written; the closing log line calls
        // it with false.
        NativeXDeviceApi.internalGetContext(true);

        // 12001: 设备版本，未设置时写入当前设备版本
        if(NativeXDeviceApi.internalGetInt(255, 12001, 0) == 0)
        {
            // The resolved version is written only when native returns the default 0, so an
            // existing nonzero value in channel 12001 is kept; all SDK-wide settings in init use
            // handle 255.
            NativeXDeviceApi.internalSetInt(255, 12001, sDeviceVersion.getValue());
        }

        if(sLaunchMode == LaunchMode.BLOB_SERVICE || sLaunchMode == LaunchMode.DAYDREAM_SERVICE){
            // Only the two service launch modes write this channel; other modes leave its native
            // value untouched.
            NativeXDeviceApi.internalSetInt(255, 12002, 8193);
        }

        // Written on every init, so the value most recently given to setCustomerID is the one
        // native init sees.
        NativeXDeviceApi.internalSetInt(255, 12006, sCustomerID);

        result = NativeXDeviceApi.internalInit();
        // On failure the device manager is not started, and exit() undoes what was set up above and
        // clears sIsInited, so a later init tries again.
        if (result != 0){
            exit();
            return result;
        }

        // Set after internalInit succeeds: false for UNITY_ENGINE, true for every other mode.
        switch (sLaunchMode) {
            case UNITY_ENGINE:
                NativeXDeviceApi.internalSetBool(255, 11000, false);
                break;
            default:
                NativeXDeviceApi.internalSetBool(255, 11000, true);
                break;
        }
        // Sends the current logLevel, which initInUnity(int) may have changed through
        // startLogHelper just before.
        NativeXDeviceApi.internalSetInt(255, 12003, logLevel);

        // initThirdParty returns 0, so a successful init always returns 0 here.
        result = initThirdParty();

        // exit sets the manager to null, so every init that follows an exit creates a new
        // DeviceManager.
        if (sDeviceManager == null) {
            sDeviceManager = new DeviceManager(sContext);
        }
        sDeviceManager.onPluginInited();
        sDeviceManager.start();
        // The phone's rotation reaches the engine as the input of "VRDevice".
        sHmdRotationListener = new HmdRotationListener();
        // The handle is looked up by name after internalInit, so native code must already know the
        // "VRDevice" address at this point.
        sHmdRotationListener.pluginHandle = getInputDeviceHandle("VRDevice");
        sRotationSensor = new RotationSensor(sContext);
        sRotationSensor.start(sHmdRotationListener);
        // The device version is read back from channel 12001 and printed as four hex digits, so it
        // shows the native value, not necessarily sDeviceVersion.
        Log.d(TAG, String.format("X-Device Plugin info:Context=%s DeviceVersion=0x%04X LaunchMode=%s", NativeXDeviceApi.internalGetContext(false), NativeXDeviceApi.internalGetInt(255, 12001, 0), "NaN"));

        return result;
    }

    private static void initWakeLock(PowerManager pm) {
        // SCREEN_DIM_WAKE_LOCK keeps the screen on, possibly dimmed, while held; a new lock
        // replaces the field on each init that passes the permission check.
        sWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
    }

    /**
     * Same flow as init(Context), but it gets the context from the Unity activity and uses
     * UNITY_ENGINE as the default launch mode, both with no meta-data and for a missing key.
     */
    public static int initInUnity() { //UNITY引擎的情况根据AndroidManifest文件进行初始化
        int result = 0;
        if (sIsInited) {
            result = 0;
        } else {
            Activity activity = XDeviceApi.getUnityActivity();
            if(activity == null){
                // Returns -1 when the Unity activity cannot be obtained; sIsInited stays false,
                // but getUnityActivity will not retry the lookup.
                return -1;
            }
            Bundle meta = SystemUtil.getApplicationMetaData(activity);
            if (meta == null) {
                LogCatHelper.LOGD(TAG, "Use default init option");
                result = init(activity, DeviceVersion.AUTO, LaunchMode.UNITY_ENGINE);
            } else {
                DeviceVersion deviceVersion = DeviceVersion.valueOf(meta.getString("com.beldetia.application.device_version", "AUTO"));
                LaunchMode launchMode = LaunchMode.valueOf(meta.getString("com.beldetia.application.launch_mode", "UNITY_ENGINE"));
                result = init(activity, deviceVersion, launchMode);
            }
        }
        return result;
    }

    public static int initInUnity(int logLevel) {
        // Only levels below LogCatHelper.OFF are applied, before init, so channel 12003 gets the
        // new level; other values keep the current logLevel.
        if(logLevel < LogCatHelper.OFF) {
            startLogHelper(getUnityActivity(), logLevel, null);
        }
        return initInUnity();

    }

    public static int initThirdParty() {

        // Does no work and always returns 0; its value becomes init's result on success.
        return 0;
    }

    /**
     * 相机数据回调(给JAVA层API分发)
     * @param inputDeviceHandle 相机设备句柄号
     * @param data 数据
     */
    public static void onCameraData(int inputDeviceHandle, int data) {
        // Dropped when no data listener is set.
        if(sDataEventListener != null) {
            sDataEventListener.onCameraData(inputDeviceHandle, data);
        }
    }

    /**
     * 相机数据回调(给JAVA层API分发)
     * @param inputDeviceHandle 相机设备句柄号
     * @param data 数据
     * @param unixTimestamp unix时间戳
     */
    public static void onCameraData(int inputDeviceHandle, int data, long unixTimestamp){
        // Same as the two-argument form but forwards the Unix timestamp too.
        if(sDataEventListener != null){
            sDataEventListener.onCameraData(inputDeviceHandle, data, unixTimestamp);
        }
    }

    /**
     * 手柄数据回调(给JAVA层API分发)
     * @param inputDeviceHandle 手柄设备句柄号
     */
    public static void onControllerData(int inputDeviceHandle){
        // Dropped when no data listener is set.
        if(sDataEventListener != null) {
            sDataEventListener.onControllerData(inputDeviceHandle);
        }
    }

    /**
     * App Pause(给JAVA层API分发)
     */
    public static void onPause() {
        // Does nothing before init or after exit, when there is no device manager.
        if (sDeviceManager != null) {
            sDeviceManager.onPause();
        }
    }

    /**
     * App Resume(给JAVA层API分发)
     */
    public static void onResume() {
        // Does nothing before init or after exit, when there is no device manager.
        if (sDeviceManager != null) {
            sDeviceManager.onResume();
        }
    }

    // type为0时同时分发校准回调
    public static void onUserCallback(String address, int type, int value) {
        // An unknown, null or empty address gives a negative handle and the callback is dropped;
        // native code receives it before any calibration listener.
        int inputDeviceHandle = getInputDeviceHandle(address);
        if(inputDeviceHandle >= 0){
            NativeXDeviceApi.internalUserCallback(inputDeviceHandle, type, value);
            if(type == 0) {
                dispatchCalibrationListener(inputDeviceHandle, value);
            }
        }
    }
    public static void removeDeviceStateListener(String handler, DeviceStateListener listener) {
        // The key and the listener must both match what was added.
        sDeviceStateListeners.remove(handler, listener);
    }

    public static void removeInputEventDispatcher(int inputDeviceHandle, IInputEventDispatcher dispatcher) {
        // Removes one dispatcher under the handle; others under the same handle keep receiving
        // events.
        sInputEventDispatchers.remove(inputDeviceHandle, dispatcher);
    }

    public static void removeOnUpdateStateListener(int handler, Runnable listener) {
        sOnUpdateStateListeners.remove(handler, listener);
    }

    public static int resetInputState(int inputDeviceHandle) {
        // Not guarded by checkHandle; the native result is returned as is.
        return NativeXDeviceApi.internalResetInputState(inputDeviceHandle);
    }

    public static void sendDeviceBuffer(int inputDeviceHandle, byte[] buffer, int off, int len) {
        // Silently dropped without a manager, a known device or a stream; when sent, it logs len,
        // not the buffer contents.
        if(sDeviceManager != null) {
            DeviceConnection dev = sDeviceManager.getDevice(inputDeviceHandle);
            if(dev != null && dev.stream != null) {
                dev.stream.write(buffer, off, len);
                LogCatHelper.LOGD(TAG ,String.format("Send a buffer(size%d) to the device(Handle=%d)", len, inputDeviceHandle));
            }

        }
    }

    public static void sendDeviceChannelBuffer(int inputDeviceHandle, int channel, byte[] buffer, int offset, int len) {
        // Same rules as sendDeviceBuffer, with the channel index passed through to writeChannel.
        if(sDeviceManager != null) {
            DeviceConnection dev = sDeviceManager.getDevice(inputDeviceHandle);
            if(dev != null && dev.stream != null) {
                dev.stream.writeChannel(channel, buffer, offset, len);
                LogCatHelper.LOGD(TAG, String.format("Send a Channel=%d buffer(size%d) to the device(Handle=%d)", channel, len, inputDeviceHandle));
            }

        }
    }
    protected static int sendDeviceMessage(int inputDeviceHandle, int msg, int wParam, int lParam) {
        // Returns -1 when there is no manager or no device for the handle; otherwise it returns
        // the device's own parseMessage result.
        int result = -1;
        if(sDeviceManager != null) {
            DeviceConnection device = sDeviceManager.getDevice(inputDeviceHandle);
            if(device != null) {
                result = device.parseMessage(msg, wParam, lParam);
            }
        }
        return result;
    }

    protected static void sendDfuMessage(int inputDeviceHandle, float progress, int stateDfu) {
        // Does nothing when no DFU listener is set.
        if(sDfuStateListener != null) {
            sDfuStateListener.onDfuState(inputDeviceHandle, progress, stateDfu);
        }
    }

    public static int sendMessage(int inputDeviceHandle, int msg, int wParam, int lParam) {
        // Goes to the native layer, unlike the protected sendDeviceMessage, which goes to the Java
        // DeviceConnection.
        return NativeXDeviceApi.internalSendMessage(inputDeviceHandle, msg, wParam, lParam);
    }

    public static int sendRecenterMessage(int inputDeviceHandle, float yaw, int flags) {
        return NativeXDeviceApi.internalSendRecenterMessage(inputDeviceHandle, yaw, flags);
    }

    public static void setBool(int inputDeviceHandle, int channel, boolean value) {
        // A negative handle is logged by checkHandle and the value is not sent.
        if(checkHandle(inputDeviceHandle)){
            NativeXDeviceApi.internalSetBool(inputDeviceHandle, channel, value);
        }
    }

    public static void setControllerCount(int max) {
        // getControllerCount reads back this same BleAutoConnectDIS01 maximum.
        BleAutoConnectDIS01.setDeviceMax(max);
    }

    public static void setControllerPairingMode(boolean pairing) {
        BleAutoConnectDIS01.setPairingMode(pairing);
    }

    public static void setCustomerID(int id) {
        // Only read during init; a change after init is not sent to native code until the next
        // init.
        sCustomerID = id;
    }

    public static void setDataEventListener(DataEventListener listener) {
        // Replaces any earlier listener; null turns off the onCameraData and onControllerData
        // forwarding.
        sDataEventListener = listener;
    }

    public static boolean setDecoderFeature(int flag) {
        return NativeXDeviceApi.internalSetDecoderFeature(flag);
    }

    public static void setDeviceCalibrationListener(DeviceCalibrationListener listener) {
        sDeviceCalibrationListener = listener;
    }

    public static void setDfuListener(DfuStateListener listener) {
        sDfuStateListener = listener;
    }

    public static void setFloat(int inputDeviceHandle, int channel, float value) {
        // A negative handle is logged by checkHandle and the value is not sent.
        if(checkHandle(inputDeviceHandle)){
            NativeXDeviceApi.internalSetFloat(inputDeviceHandle, channel, value);
        }
    }

    public static boolean setHeadRotation(float[] data) {
        return NativeXDeviceApi.internalSetHeadRotation(data);
    }

    public static void setHistoryAddressCount(int max) {
        BleAutoConnectDIS01.setHistoryAddressCount(max);
    }

    public static boolean setHmdRotationRawData(DecoderEvent.IMUFrameDouble frame) {
        return NativeXDeviceApi.internalSetHmdRotationRawData(frame);
    }

    public static void setInt(int inputDeviceHandle, int channel, int i) {
        // A negative handle is logged by checkHandle and the value is not sent.
        if(checkHandle(inputDeviceHandle)){
            NativeXDeviceApi.internalSetInt(inputDeviceHandle, channel, i);
        }
    }
    public static void setLogMax(int max)
    {
        // Writes the shared LogCatHelper file limit directly; the value is not checked.
        LogCatHelper.LOG_FILE_MAX_NUM = max;
    }

    public static void setString(int inputDeviceHandle, int channel, String value) {
        if(checkHandle(inputDeviceHandle)){
            // Null and "" are never sent, so a string channel cannot be cleared through this
            // method.
            if(value == null || value.equals("")){
                // 空值不下发
            }else{
                NativeXDeviceApi.internalSetString(inputDeviceHandle, channel, value);
            }
        }
    }

    public static int setTrackerPose(int inputDeviceHandle, float x, float y, float z) {
        return NativeXDeviceApi.internalSetTrackerPose(inputDeviceHandle, x, y, z);
    }

    public static void startDataUpdateNotification() {
        NativeXDeviceApi.internalStartDataUpdateNotification();
    }

    /**
     * 设置日志级别
     * @param context   context
     * @param level     日志级别
     * @param fileName  日志文件名
     */
    public static void startLogHelper(Context context, int level, String fileName){
        // Only level is used here; it is applied to LogCatHelper at once but reaches native code
        // only in a later init.
        logLevel = level;
        LogCatHelper.setLevel(logLevel);
    }

    public static String syncGetUpdateInfo() {
        return NativeXDeviceApi.internalSyncGetUpdateInfo();
    }

    public static void unPair(int inputDeviceHandle) {
        // Only BLE devices are unpaired; an unknown handle, a non-BLE stream or a missing manager
        // does nothing.
        DeviceConnection device = sDeviceManager != null ? sDeviceManager.getDevice(inputDeviceHandle) : null;
        if(device != null && device.stream instanceof BleStream) {
            BleStream bleStream = (BleStream)device.stream;
            LogCatHelper.LOGD(TAG, "dev.name:" + device.name);
            // The stream still holds its address when unPairBle receives it, and the address is
            // cleared afterwards; cleanAllPair clears addresses before its call.
            BleAutoConnectDIS01.unPairBle(bleStream);
            bleStream.setAddress("");
        }
    }

    public static boolean unSetDecoderFeature(int flag) {
        return NativeXDeviceApi.internalUnSetDecoderFeature(flag);
    }

    public static int updateChannelInputBuffer(int inputDeviceHandle, int subChannel, byte[] data , int offset, int len) {
        // Passes the slice data[offset, offset+len) for a sub-channel to native code unchecked and
        // returns its result.
        return NativeXDeviceApi.internalUpdateChannelInputBuffer(inputDeviceHandle, subChannel, data, offset, len);
    }

    public static int updateInputBuffer(int inputDeviceHandle, byte[] data , int offset, int len) {
        // Same as updateChannelInputBuffer but without a sub-channel.
        return NativeXDeviceApi.internalUpdateInputBuffer(inputDeviceHandle, data, offset, len);
    }

    public static int updateInputState(int inputDeviceHandle) {
        // Native result returned unchanged; the handle is not checked here.
        return NativeXDeviceApi.internalUpdateInputState(inputDeviceHandle);
    }

    /**
     * Implemented by the app; onCameraData and onControllerData forward to the single instance set
     * through setDataEventListener.
     */
    public interface DataEventListener {
        void onCameraData(int which, int data);
        void onCameraData(int which, int data, long unixTimestamp);
        void onControllerData(int which);
    }

    /**
     * Receives the handle and value from onUserCallback calls of type 0.
     */
    public interface DeviceCalibrationListener {
        void onDeviceCalibration(int which, int value);
    }
}
