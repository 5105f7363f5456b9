/*
 * Connects one named device's byte stream, BLE or USB, to the native plugin. It listens for stream
 * reads and state changes, passes decoded or raw bytes into the plugin's input buffers, and
 * forwards connection states to native code and to an optional listener. fromIniFile rebuilds the
 * stream from the ini section named after the device, going through setStream, and then reapplies
 * auto-connect. setStream owns listener registration and the decoder's lifetime. setAutoConnect
 * adds the stream to or removes it from the BLE auto-connect managers, or passes the flag to a USB
 * stream.
 */
package com.beldetia.hardware;

import android.content.Context;
import android.os.Build;

import com.beldetia.io.BufferPointer;
import com.beldetia.io.IStreamDecoder;
import com.beldetia.io.IStreamListener;
import com.beldetia.io.IStreamable;
import com.beldetia.io.IniFile;
import com.beldetia.io.ble.BleAutoConnectDIS01;
import com.beldetia.io.ble.BleAutoConnectManager;
import com.beldetia.io.ble.BleStream;
import com.beldetia.io.decoders.StreamDecoder;
import com.beldetia.io.decoders.XHawkDecoder;
import com.beldetia.io.IoTInfo;
import com.beldetia.io.usb.UsbStream;
import com.beldetia.natives.BlobApi;
import com.beldetia.os.LogCatHelper;
import com.beldetia.sdk.DeviceVersion;
import com.beldetia.sdk.XDeviceApi;
import com.beldetia.utils.StringUtil;

/**
 * XDevice connection object. Can be used to hold some buffers in Java side, and useful to handle auto-reconnection..
 */
public class DeviceConnection implements IStreamListener {
    
    private static final String TAG = DeviceConnection.class.getSimpleName ();
    
    static {
        // Runs once when the class is first initialized, so the native methods below are bound
        // before any instance uses them; without it, calling them throws UnsatisfiedLinkError.
        System.loadLibrary ("xdevice");
    }
    
    public boolean autoConnect;
    public String name;
    public IStreamable stream;
    public IStreamDecoder decoder;
    public int serviceHandle;
    public int pluginHandle;
    /**
     * The default table has six entries, one of them 0, while the pass-through table maps slots 0
     * to 7 to the single bits 1 through 128. sButtonMappings holds four references: the default
     * table twice, then the pass-through table twice.
     */
    protected static int[] sDefaultButtonMapping = new int[] { 0x40, 0x10, 0x20, 0, 0x100, 0x200 };
    protected static int[] sPassbyButtonMapping = new int[] { 1, 2, 4, 8, 16, 32, 64, 128 };
    protected static int[][] sButtonMappings = new int[][] { sDefaultButtonMapping, sDefaultButtonMapping, sPassbyButtonMapping, sPassbyButtonMapping, };
    protected DeviceManager mManager;
    protected Context mContext;
    protected Runnable mOnDeviceStateChanged;

    public boolean isHost;
    
    /**
     * Last status byte seen in a type 1 packet on channel 0; -1 until the first such packet, so
     * the first 3 or -3 always counts as a change.
     */
    public int old_state=-1;
    int state=-1;

    /**
     * Both handles start at -1 through resetHandles, and no stream is attached until setStream or
     * fromIniFile runs.
     */
    public DeviceConnection (Context context, DeviceManager manager, String name) {
        mContext = context;
        mManager = manager;
        this.name = name;
        resetHandles ();
        isHost = false;
    }
    
    /**
     * The match ignores case, so "ble" and "BLE" behave alike. "BLE" yields null on
     * CONSUMER_VERSION_1, and any other name, such as the ini default "None", also yields null. A
     * null streamType throws from toUpperCase.
     */
    public static IStreamable createStreamFromString (Context context, String streamType) {
        IStreamable stream = null;
        switch (streamType.toUpperCase ()) {
            case "BLE":
                if(XDeviceApi.sDeviceVersion != DeviceVersion.CONSUMER_VERSION_1) {
                      stream = BleStream.newInstance (context);
                }
                break;
            case "USB":
                stream = UsbStream.newInstance (context);
                break;
        }
        return stream;
    }
    
    /**
     * Returns true only when the handle matches and a plugin handle exists. After resetHandles,
     * passing -1 passes the first check but fails on pluginHandle -1.
     */
    public boolean checkServiceHandle (int handle) {
        if (handle != serviceHandle) {
            LogCatHelper.LOGE (TAG,"handle!=this.serviceHandle");
            return false;
        }
        return pluginHandle >= 0;
    }

    public void fromIniFile (IniFile iniFile) {
        // The current flag is kept as the default for the ini lookup. It is switched off before
        // the old stream is dropped so that the teardown does not queue a new connect request.
        boolean autoConnect = this.autoConnect;
        setAutoConnect (false);
        setStream (null);
        String streamTypeName = iniFile.getItem (name, "StreamType", "None");
        IStreamable stream = createStreamFromString (mContext, streamTypeName);
        setStream (stream);
        if (this.stream != null) {
            // The new stream starts disabled. The channel read handler enables it once it reports
            // status 3 or -3.
            this.stream.setEnabled (false);
            String address = iniFile.getItem (name, "Address", "");
            if (!StringUtil.isNullOrEmpty (address)) {
                this.stream.setAddress (address);
            }
        }
        // Only the exact text "1" enables auto-connect, so a value such as "true" turns it off.
        autoConnect = iniFile.getItem (name, "AutoConnect", autoConnect ? "1" : "0").equals ("1");
        setAutoConnect (autoConnect);
    }
    
    public IStreamable getStream () {
        return stream;
    }
    
    /**
     * Static native calls keyed by a handle; their int results come from native code.
     */
    public static native int internalUpdateAutoRecenter(int handle, boolean enabled, float radius);
    
    
    public static native int internalUpdateControllerAccelerometer(int handle, float x, float y, float z);
    
    public static native int  internalUpdateControllerButtons(int handle, int buttons);
    
    public static native int  internalUpdateControllerPosition(int handle, float x, float y, float z);
    
    public static native int  internalUpdateControllerGyroscope(int handle, float x, float y, float z);
    
    public static native int internalUpdateControllerRotation(int handle, float x, float y, float z, float w);
    
    public static native int internalUpdateControllerState(int handle);
    
    public static native int internalUpdateControllerTouchpad(int handle, int fingerCount, boolean pressed, float x, float y);
    
    public static native int internalUpdateTrackingResult(int handle, int blobCount, int[] ids, float[] xys);

    /**
     * The listener runs before the native dispatch. On CONSUMER_VERSION_1 with state 3, string key
     * 4010 is read from the plugin and stored as accessory info under the key picked by the first
     * marker the name contains. The value "unknown" is stored instead when isConSpeCharacters
     * reports true, and nothing is stored when the string is null.
     */
    public void onConnectionStateChanged (int connectState) {
        if (mOnDeviceStateChanged != null) {
            mOnDeviceStateChanged.run ();
        }
        XDeviceApi.dispatchDeviceState (name, connectState);

        if(XDeviceApi.sDeviceVersion == DeviceVersion.CONSUMER_VERSION_1) {
            if(connectState==3) {
                if (name.contains("XHawk-0")) {
                    String sn = XDeviceApi.getString(pluginHandle, 4010, null);
                    if(sn!=null) {
                        if (StringUtil.isConSpeCharacters(sn)) {
                            IoTInfo.getInstance().setInfo("Accessory_com.beldetia.xdevice_Dongle", "unknown");
                        } else {
                            IoTInfo.getInstance().setInfo("Accessory_com.beldetia.xdevice_Dongle", sn);
                        }
                        // Only the first branch also starts log capture, and it names the log file
                        // after the raw string even when "unknown" was stored.
                        LogCatHelper.setContext(mContext, null);
                        LogCatHelper.setFileName(sn);
                        LogCatHelper.getInstance().start();
                    }
                }else if (name.contains("VRDevice")){
                    String sn = XDeviceApi.getString(pluginHandle, 4010, null);
                    if(sn!=null) {
                        if (StringUtil.isConSpeCharacters(sn)) {
                            IoTInfo.getInstance().setInfo("Accessory_com.beldetia.xdevice_Camera", "unknown");
                        } else {
                            IoTInfo.getInstance().setInfo("Accessory_com.beldetia.xdevice_Camera", sn);
                        }
                    }
                }else if(name.contains("XCobra-0")){
                    String sn = XDeviceApi.getString(pluginHandle, 4010, null);
                    if(sn!=null){
                        if (StringUtil.isConSpeCharacters(sn)) {
                            IoTInfo.getInstance().setInfo("Accessory_com.beldetia.xdevice_Controller0", "unknown");
                        } else {
                            IoTInfo.getInstance().setInfo("Accessory_com.beldetia.xdevice_Controller0", sn);
                        }
                    }
                }else if(name.contains("XCobra-1")){
                    String sn = XDeviceApi.getString(pluginHandle, 4010, null);
                    if(sn!=null){
                        if (StringUtil.isConSpeCharacters(sn)) {
                            IoTInfo.getInstance().setInfo("Accessory_com.beldetia.xdevice_Controller1", "unknown");
                        } else {
                            IoTInfo.getInstance().setInfo("Accessory_com.beldetia.xdevice_Controller1", sn);
                        }
                    }
                }
            }
        }
    }
    
    protected void onPause () {     
        LogCatHelper.LOGD (TAG, "onPause");
    }
    
    /**
     * Only a closed BLE stream is re-queued for auto-connect; open streams and USB streams are
     * left alone.
     */
    protected void onResume () {
        LogCatHelper.LOGD (TAG, "onResume");
        if (this.stream != null && !this.stream.isOpen ()) {
            if (this.stream instanceof BleStream) {
                this.autoConnect = true;
                setAutoConnect (true);
            }
        }
    }

    /**
     * Only data id 0 is handled, and the first byte of the read buffer selects the packet type.
     * Type 0 is forwarded only when bool key 1012 reports true, with callback code 1. Other type
     * bytes are dropped.
     */
    @Override
    public void onStreamRead (int dataId, IStreamable stream) {
        if (dataId == 0) {
            BufferPointer bufferPointer = new BufferPointer ();
            stream.getReadBuffer (bufferPointer);
            switch (bufferPointer.buffer[bufferPointer.offset]) {
                case 0:
                    if (XDeviceApi.getBool(pluginHandle, 1012, false)) {
                        XDeviceApi.updateChannelInputBuffer(pluginHandle, dataId, bufferPointer.buffer, bufferPointer.offset, bufferPointer.count);
                        XDeviceApi.onUserCallback(name, 0, 1);
                    }
                    break;
                case 1:

                    // The Java byte is sign-extended, so a status byte of 0xFD reads as -3 and can
                    // match the check below.
                    state=bufferPointer.buffer[bufferPointer.offset+1];
                    // Enable the stream when the state first changes to 3 or -3.
                    if((state==3||state==-3)&&state!=old_state){
                        stream.setEnabled(true);
                        XDeviceApi.updateChannelInputBuffer(pluginHandle, dataId, bufferPointer.buffer, bufferPointer.offset, bufferPointer.count);
                        XDeviceApi.onUserCallback(name, 0, state);
                        old_state=state;
                        break;
                    }
                    // A repeated 3 or -3, or any other status, is forwarded and reported the same
                    // way; only the stream enabling is skipped.
                    old_state=state;
                    XDeviceApi.updateChannelInputBuffer(pluginHandle, dataId, bufferPointer.buffer, bufferPointer.offset, bufferPointer.count);
                    XDeviceApi.onUserCallback(name, 0, state);
                    break;
                default:
                    break;
            }
        }
    }
    
    @Override
    public void onStreamRead (IStreamable stream) {
        // Taken before decoding, so a failed decode can still report when the read arrived.
        long timestamp= System.nanoTime ();
        // On these two versions BLE streams never get a decoder and their raw bytes pass straight
        // through. Otherwise a decoder is obtained on the first read and reused until setStream
        // recycles it.
        if (XDeviceApi.sDeviceVersion==DeviceVersion.DEVELOPMENT_KIT_4_DIS01||XDeviceApi.sDeviceVersion==DeviceVersion.XIM_RD06) {
            if (!(stream instanceof BleStream) && decoder == null) {
                decoder = StreamDecoder.obtain (stream);
            }
        }
        else if (decoder == null) {
            decoder = StreamDecoder.obtain (stream);
        }

        BufferPointer bufferPointer = new BufferPointer ();
        try {
            if(decoder!=null){
                // A false result leaves nothing to forward. An XHawkDecoder then reports code 6
                // with the timestamp, and the method returns before any input buffer is updated.
                if(decoder.setDecodeArgs(-1,pluginHandle).decodeStream(stream)){
                    decoder.getDecodedBuffer(bufferPointer);
                }else {
                    if(decoder instanceof XHawkDecoder){
                        XDeviceApi.onCameraData(pluginHandle,6,timestamp);
                    }
                    return;
                }
            }else{
                stream.getReadBuffer (bufferPointer);
            }
            // Bytes are dropped while no plugin handle is assigned. The BLE notification below
            // still fires with the negative handle.
            if (pluginHandle >= 0){
                XDeviceApi.updateInputBuffer (pluginHandle, bufferPointer.buffer, bufferPointer.offset, bufferPointer.count);
            }
            if(stream instanceof BleStream){
                XDeviceApi.onControllerData(pluginHandle);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onStreamStateChanged (IStreamable stream, int streamStateValue) {
        // Key 2004 mirrors the stream state: -1 and -2 write 0, 1 and 2 write 1, and 3 writes 3.
        // Any other value, such as the 4 that setStream sends, writes nothing.
        switch (streamStateValue) {
            case -2:
            case -1:
                XDeviceApi.setInt (pluginHandle, 2004, 0);
                if (this.stream instanceof UsbStream) {
                    BlobApi.sendMsg(1, 0);
                    LogCatHelper.LOGI (TAG,"sendMsg cmd=1 param=0");
                }
                if(this.stream instanceof BleStream&&XDeviceApi.sDeviceVersion==DeviceVersion.DEVELOPMENT_KIT_4_DIS01){
                    BleAutoConnectDIS01.removeConnectLists ((BleStream)this.stream);
                }
                // Re-queues the stream only if auto-connect is still on. When setStream detaches
                // with -2, the flag was just cleared, so this only removes the request again.
                setAutoConnect (autoConnect);
                break;
            case 1:
                XDeviceApi.setInt (pluginHandle, 2004, 1);
                break;
            case 2:
                XDeviceApi.setInt (pluginHandle, 2004, 1);
                break;
            case 3:
                XDeviceApi.setInt(pluginHandle, 2004, 3);
                // A connected BLE stream is removed from the pending connect requests. On DIS01 it
                // is first recorded in the saved lists.
                if (this.stream instanceof BleStream) {
                    if(XDeviceApi.sDeviceVersion==DeviceVersion.DEVELOPMENT_KIT_4_DIS01) {
                        BleAutoConnectDIS01.setSaveLists ((BleStream) this.stream);
                        BleAutoConnectDIS01.removeRequest ((BleStream) this.stream, BleAutoConnectDIS01.parseConnectOrder(name));
                    }else{
                        BleAutoConnectManager.removeRequest ((BleStream) this.stream, BleAutoConnectManager.parseConnectOrder(name));
                    }
                }
                else if(this.stream instanceof  UsbStream){
                    UsbStream usbStream = (UsbStream)this.stream;
                    BlobApi.sendMsg (0, usbStream.getProductId ());
                    LogCatHelper.LOGI (TAG,"sendMsg cmd=0 param=" + usbStream.getProductId ());
                }
                break;
            default:
                break;
        }
        LogCatHelper.LOGD (TAG, "onStreamStateChanged : " + streamStateValue);
        // On CONSUMER_VERSION_1, any value other than 3, including -2 from a detach and 4 from
        // setStream, clears keys 2004 and 2006 on every managed device and dispatches state 0 for
        // each of them, not just this one.
        if(XDeviceApi.sDeviceVersion == DeviceVersion.CONSUMER_VERSION_1){
            if(streamStateValue!=3) {
                if (XDeviceApi.sDeviceManager != null) {
                    for (DeviceConnection dev : XDeviceApi.sDeviceManager.getDevices()) {
                        XDeviceApi.setInt(dev.pluginHandle, 2004, 0);
                        XDeviceApi.setInt(dev.pluginHandle, 2006, 0);
                        XDeviceApi.dispatchConnectionStateEvent(dev.pluginHandle, 0);
                    }
                }
            }
        }else if(XDeviceApi.sDeviceVersion==DeviceVersion.DEVELOPMENT_KIT_4_DIS01||XDeviceApi.sDeviceVersion==DeviceVersion.XIM_RD06) {
            if (streamStateValue != 3) {
                XDeviceApi.dispatchConnectionStateEvent(pluginHandle, 0);
            }else{
                XDeviceApi.dispatchConnectionStateEvent(pluginHandle, 3);
            }
        }else{
            if (mOnDeviceStateChanged != null) {
                mOnDeviceStateChanged.run ();
            }
        }
    }

    /**
     * Returns 0 when message 4 meets a BLE stream or message 5 meets any stream, and -1 in all
     * other cases, including every message 12.
     */
    public int  parseMessage (int message, int param1, int param2) {

        switch (message) {

            case 4:
                // Writes the BLE stream's device info strings to string keys 4002 through 4009
                // only while it is open. A closed BLE stream still returns 0.
                if(this.stream instanceof BleStream){
                    if(this.stream.isOpen()){
                        BleStream bleStream = (BleStream)this.stream;
                        if( bleStream != null ) {
                            XDeviceApi.setString(pluginHandle, 4002, bleStream.getAddress());
                            XDeviceApi.setString(pluginHandle, 4003, bleStream.getDeviceName());
                            XDeviceApi.setString(pluginHandle, 4004, bleStream.getModelNumberString());
                            XDeviceApi.setString(pluginHandle, 4005, bleStream.getSerialNumberString());
                            XDeviceApi.setString(pluginHandle, 4006, bleStream.getFirmwareRevisionString());
                            XDeviceApi.setString(pluginHandle, 4007, bleStream.getHardwareRevisionString());
                            XDeviceApi.setString(pluginHandle, 4008, bleStream.getSoftwareRevisionString());
                            XDeviceApi.setString(pluginHandle, 4009, bleStream.getManufacturerNameString());
                        }
                    }
                    return 0;
                }
                break;
            case 5:
                if(this.stream!=null){
                    boolean state;
                    // With param1 0, autoConnect reads false for the duration of close, so a
                    // state-change callback that runs during it calls setAutoConnect(false). The
                    // field is restored afterwards without re-registering. A param1 of 1 opens the
                    // stream only if it is closed, and other values do nothing but still return 0.
                    switch (param1){
                        case 0:
                            state=autoConnect;
                            autoConnect=false;
                            this.stream.close();
                            autoConnect=state;
                            break;
                        case 1:
                            if(!this.stream.isOpen()){
                                this.stream.open();
                            }
                            break;
                    }
                    return 0;
                }
                break;
            case 12:
                boolean state;
                BleStream bleStream = this.stream instanceof BleStream ? (BleStream)this.stream : null;
                // Only notification 0 of a BLE stream is handled. A negative param2 disables it and
                // reports 2 on success or -2 on failure. Any other value enables it. Both paths
                // return -1.
                if (bleStream != null&&param1==0){
                    if (param2<0){
                        state=bleStream.SetNotification(param1,false);
                        if (state) param2=2;
                        else param2=-2;
                        XDeviceApi.onUserCallback(name,0,param2);
                        break;
                    }else {
                        state=bleStream.SetNotification(param1,true);
                    }
                }
                break;
            default:
                break;
        }
        return -1;
    }
    
    /**
     * A handle of -1 means none is assigned; checkServiceHandle and the generic read path treat a
     * negative plugin handle as absent.
     */
    public void resetHandles () {
        serviceHandle = -1;
        pluginHandle = -1;
    }
    
    /**
     * The flag is always stored, even with no stream. For BLE, the connect order parsed from the
     * name keys the request, and the DIS01 manager is used on that version. There, on one model
     * with the screen off, adding is skipped but the flag stays true. Streams that are neither BLE
     * nor USB only get the flag stored.
     */
    public void setAutoConnect (boolean autoConnect) {
         LogCatHelper.LOGD (TAG, "setAutoConnect isScreenOn:"+ XDeviceApi.isScreenOn);
         this.autoConnect=autoConnect;
         if(stream!=null) {
            if(stream instanceof BleStream){
                if (this.autoConnect) {
                    if(XDeviceApi.sDeviceVersion==DeviceVersion.DEVELOPMENT_KIT_4_DIS01) {
                        if (Build.MODEL.equals("MI 6") && !XDeviceApi.isScreenOn) {
                            LogCatHelper.LOGD(TAG, "MI 6 isScreen off");
                        } else {
                            BleAutoConnectDIS01.addRequest((BleStream) stream, BleAutoConnectDIS01.parseConnectOrder(name));
                        }
                    }else {
                        BleAutoConnectManager.addRequest((BleStream) stream, BleAutoConnectManager.parseConnectOrder(name));
                    }
                } else {
                    if(XDeviceApi.sDeviceVersion==DeviceVersion.DEVELOPMENT_KIT_4_DIS01) {
                        BleAutoConnectDIS01.removeRequest((BleStream) stream, BleAutoConnectDIS01.parseConnectOrder(name));
                    }else {
                        BleAutoConnectManager.removeRequest((BleStream) stream, BleAutoConnectManager.parseConnectOrder(name));
                    }
                }
            }else if (stream instanceof UsbStream) {
                UsbStream usbStream = (UsbStream)stream;
                usbStream.setAutoConnect (this.autoConnect);
            }
        }
    }

    /**
     * Set callback when device state changed.
     * @param deviceStateChanged
     */
    public void setOnDeviceStateChangedListener (Runnable deviceStateChanged) {
        mOnDeviceStateChanged = deviceStateChanged;
    }

    public void setStream (IStreamable stream) {
        // Auto-connect is switched off before the -2 state is sent, so detaching does not re-queue
        // the stream. Listeners are cleared before close, so closing does not call back into this
        // object. Restoring the flag afterwards, with no stream, only stores it.
        if (stream == null) {
            if (this.stream != null) {
                boolean autoConnect = this.autoConnect;
                setAutoConnect (false);
                onStreamStateChanged (this.stream, -2);
                this.stream.setOnStreamStateChangedListener (null);
                this.stream.setOnStreamReadListener (null);
                if (this.stream.isOpen ()) {
                    this.stream.close ();
                }
                this.stream = null;
                setAutoConnect (autoConnect);
            }

        }
        else if (stream != this.stream) {

            this.stream = stream;
            // The decoder was obtained for the previous stream, so it is recycled, and the next
            // read obtains a new one for this stream.
            if (this.decoder != null) {
                this.decoder.recycle ();
                this.decoder = null;
            }
            this.stream.setOnStreamStateChangedListener (this);
            this.stream.setOnStreamReadListener (this);
            // When device info finishes reading, it is pushed to the plugin through message 4, on
            // DIS01 only.
            if(this.stream instanceof BleStream){
                ((BleStream) this.stream).setOnDeviceInfoReadListener(new Runnable() {
                    @Override
                    public void run() {
                        if(XDeviceApi.sDeviceVersion==DeviceVersion.DEVELOPMENT_KIT_4_DIS01){
                            parseMessage(4,0,0);
                        }
                    }
                });
            }
            // An already-open stream gets no open event of its own, so state 4 is replayed. It
            // skips the key 2004 switch but still runs the version-specific dispatch.
            if (this.stream.isOpen()) {
                onStreamStateChanged(this.stream, 4);
            }
            // Reapplies the current flag so that the new stream is registered with the matching
            // auto-connect mechanism.
            setAutoConnect (autoConnect);
        }
    }
}
