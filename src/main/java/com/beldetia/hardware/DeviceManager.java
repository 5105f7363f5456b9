/*
 * Builds and drives the set of DeviceConnection objects for the device version held in XDeviceApi.
 * The constructor picks one config method, which creates the connection array, fills the shared
 * IniFile from a file on external storage or from built-in lines, and sets up Bluetooth
 * auto-connect. Each connection then reads its own section from that IniFile. Lifecycle calls
 * (start, stop, onResume, onPause) fan out over the array, with onResume and onPause gated by
 * mIsRunning, while onPluginInited and onPluginExited bind or clear each connection's plugin
 * handles. The host connection sits at INDEX_HOST.
 */
package com.beldetia.hardware;

import android.content.Context;
import android.os.Environment;

import com.beldetia.io.FileUtility;
import com.beldetia.io.IniFile;
import com.beldetia.io.StreamProxy;
import com.beldetia.io.ble.BleAutoConnectDIS01;
import com.beldetia.io.ble.BleAutoConnectManager;
import com.beldetia.io.ble.BleStream;
import com.beldetia.io.usb.UsbManager2;
import com.beldetia.io.usb.UsbStream;
import com.beldetia.natives.BlobApi;
import com.beldetia.os.LogCatHelper;
import com.beldetia.sdk.DeviceVersion;
import com.beldetia.sdk.LaunchMode;
import com.beldetia.sdk.XDeviceApi;

import java.util.ArrayList;

/**
 * Device Manager provides control of data source and plug-in, it has following
 * feature:<br/>
 * 1. Attach to Android Context (such as an Activity)<br/>
 * 2. Hold multiple DeviceConnection and provides control of their actions<br/>
 * 3. Reconnect to Bluetooth device automatically.<br/>
 * 4. Save configurations that commonly used for most Devices<br/>
 * <br/>
 *
 */
public class DeviceManager {
	/**
	 * Not final, because configDD00 lowers it to 2. INDEX_HOST copied its initial value of 3 when
	 * the class was initialised and does not follow later changes.
	 */
	public static int MAX_CONTROLLERS = 3;
	/**The first host controller, as MAX_CONTROLLERS.*/
	public static final int INDEX_HOST = MAX_CONTROLLERS;
	
	/**
	 * Shared configuration: each config method fills it, every connection reads its section from
	 * it through fromIniFile, and initXHawkInPlugin reads tracker values from it later.
	 */
	protected IniFile mConfig;
	/**
	 * Starts empty, so the loops over it do nothing if no config method assigns it; the four-entry
	 * layouts put XHawk-0 at index 3, which equals INDEX_HOST.
	 */
	protected DeviceConnection[] mDevices = new DeviceConnection[0];
	public DeviceConnection[] getDevices() {
		return mDevices;
	}
	
	protected Context mContext;
	/**
	 * Set by start and cleared by stop; onResume and onPause only forward to the connections while
	 * it is true.
	 */
	protected boolean mIsRunning;
	
	//////////////////////////////////////////////////////////////////////////////
	//	Constructors
	//////////////////////////////////////////////////////////////////////////////
	
	public DeviceManager(Context context) {
		mContext = context;
		mConfig = new IniFile();
		mIsRunning = false;
		// Every branch assigns mDevices except configDK04 on a failed load or an unlisted launch
		// mode, which leave it empty; versions not listed, such as DEVELOPMENT_KIT_3, get the
		// client layout with an empty config.
		switch (XDeviceApi.sDeviceVersion) {
		case DEVELOPMENT_KIT_4:
			configDK04();
			break;
		case DEVELOPMENT_KIT_4_DIS01:
			configDIS01();
			break;
		case XIM_RD06:
			configXRD06();
			break;
		case CONSUMER_VERSION_1:
			configCV01();
			break;
		case DAYDREAM_STYLE:
			configDD00();
			break;
		default:
			configClient();
			break;
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////
	//	Configurations
	//////////////////////////////////////////////////////////////////////////////
	
	/**Configure for Development Kit 4.*/
	protected boolean configDK04(){
		IniFile config = mConfig;
		String configPath = Environment.getExternalStorageDirectory().getPath() + "/Beldetia/Runtime/common.ini";
		// A missing file and a load that throws both leave bLoaded false, which skips all device
		// setup and leaves mDevices as the empty array.
		boolean bLoaded = FileUtility.exists(configPath);
		if(bLoaded){
			try{
				config.load(configPath);
			}catch(Exception e){
				e.printStackTrace();
				bLoaded = false;
			}
		}
		
		if (!bLoaded) LogCatHelper.LOGE(TAG, "Load file fail!! path="+configPath);
		else{
			//Auto Reconnect BLE.
			if(XDeviceApi.sLaunchMode!=LaunchMode.BLOB_SERVICE && XDeviceApi.sLaunchMode!=LaunchMode.CLIENT){
				LogCatHelper.LOGI(TAG, "initReceiver>>>>...");
				BleAutoConnectManager.setContext(mContext);
				BleAutoConnectManager.setMinRssi(-60);
				BleAutoConnectManager.setScanReportDelay(500);//500ms
				BleAutoConnectManager.setScanTimeout(0);//infinite.
				BleAutoConnectManager.initReceiver();
			}
			
			switch (XDeviceApi.sLaunchMode) {
				case CLIENT_BLE:
				case DAYDREAM_ONLY:	
					mDevices = new DeviceConnection[]{
						new DeviceConnection(mContext, this, "XCobra-0"),
						new DeviceConnection(mContext, this, "XCobra-1"),
					};
					// Two-controller layout with no VRDevice or XHawk-0, so mDevices.length is 2
					// and onPluginInited skips the host step, since 2 is not greater than
					// INDEX_HOST.
					for(DeviceConnection d : mDevices)
						d.fromIniFile(config);
					break;
				case BLOB_SERVICE:
					mDevices = new DeviceConnection[]{
						new DeviceConnection(mContext, this, "XCobra-0"),
						new DeviceConnection(mContext, this, "XCobra-1"),
						new DeviceConnection(mContext, this, "VRDevice"),
						new DeviceConnection(mContext, this, "XHawk-0"),
					};
					// Only the host entry, XHawk-0 at index 3, reads the file in this mode; the
					// controller and VRDevice entries keep their constructed defaults.
					mDevices[INDEX_HOST].fromIniFile(config);
					break;
				case ANDROID_DEFAULT:
				case UNITY_ENGINE:
				case DAYDREAM_SERVICE:
					mDevices = new DeviceConnection[]{
							new DeviceConnection(mContext, this, "XCobra-0"),
							new DeviceConnection(mContext, this, "XCobra-1"),
							new DeviceConnection(mContext, this, "VRDevice"),
							new DeviceConnection(mContext, this, "XHawk-0"),
					};
					for(DeviceConnection d : mDevices)
						d.fromIniFile(config);
					break;
				// Other launch modes, such as CLIENT, leave mDevices as the empty array.
				default:
					break;
			}
		}
		
		return bLoaded;
	}
	
	protected boolean configDD00(){
		// Builds the INI text in memory with an empty Address for both BLE controllers, so no
		// fixed Bluetooth address is configured.
		ArrayList<String> configList = new ArrayList<>();
		configList.add("[XCobra-0]");
		configList.add("StreamType=Ble");
		configList.add("AutoConnect=1");
		configList.add("Address=");
		
		configList.add("[XCobra-1]");
		configList.add("StreamType=Ble");
		configList.add("AutoConnect=1");
		configList.add("Address=");
		
		BleAutoConnectManager.setContext(mContext);
		BleAutoConnectManager.setMinRssi(-60);
		BleAutoConnectManager.setScanReportDelay(500);//500ms
		BleAutoConnectManager.setScanTimeout(0);//infinite.
		BleAutoConnectManager.initReceiver();
		
		IniFile config = mConfig;
		// clear drops anything already held, so only these lines are present afterwards.
		config.clear();
		config.fromStringLines(configList);
		mDevices = new DeviceConnection[]{
				new DeviceConnection(mContext, this, "XCobra-0"),
				new DeviceConnection(mContext, this, "XCobra-1"),
		};
		for(DeviceConnection d : mDevices)
			d.fromIniFile(config);
		// Lowered after the array is built. INDEX_HOST stays 3, so with a length of 2
		// onPluginInited does not mark a host.
		MAX_CONTROLLERS = 2;
		return true;
	}
	
	protected boolean configCV01(){
		ArrayList<String> configList = new ArrayList<>();
		
		mDevices = new DeviceConnection[]{
			new DeviceConnection(mContext, this, "XCobra-0"),
			new DeviceConnection(mContext, this, "XCobra-1"),
			new DeviceConnection(mContext, this, "VRDevice"),
			new DeviceConnection(mContext, this, "XHawk-0"),
		};
		
		configList.add("[XHawk-0]");
		configList.add("StreamType=Usb");
		configList.add("AutoConnect=1");
		configList.add("Address=VID=0x1F3B,PID=0x0,DID=0");
		configList.add("ReadBufferSize=512");
		mConfig.clear();
		mConfig.fromStringLines(configList);
		// Only XHawk-0 gets a section and calls fromIniFile here; the three other connections keep
		// their constructed defaults.
		mDevices[INDEX_HOST].fromIniFile(mConfig);

		
		return true;
	}
	
	protected boolean configDIS01(){
		ArrayList<String> configList = new ArrayList<>();
		
		mDevices = new DeviceConnection[]{
			new DeviceConnection(mContext, this, "XCobra-0"),
			new DeviceConnection(mContext, this, "XCobra-1"),
			new DeviceConnection(mContext, this, "VRDevice"),
			new DeviceConnection(mContext, this, "XHawk-0"),
		};
		
		configList.add("[XHawk-0]");
		configList.add("StreamType=Usb");
		configList.add("AutoConnect=1");
		configList.add("Address=VID=0x1F3B,PID=0x0,DID=0");
		configList.add("ReadBufferSize=512");
		
		configList.add("[XCobra-0]");
		configList.add("StreamType=Ble");
		configList.add("AutoConnect=1");
		configList.add("Address=");
		
		configList.add("[XCobra-1]");
		configList.add("StreamType=Ble");
		configList.add("AutoConnect=1");
		configList.add("Address=");
		
		// Uses the BleAutoConnectDIS01 helper with a -100 RSSI floor instead of the -60 used
		// elsewhere; its receiver is registered in onResume, not here.
		BleAutoConnectDIS01.setContext(mContext);
		BleAutoConnectDIS01.setMinRssi(-100);
		BleAutoConnectDIS01.setScanReportDelay(500);//500ms
		BleAutoConnectDIS01.setScanTimeout(0);//infinite.
		
		IniFile config = mConfig;
		config.clear();
		config.fromStringLines(configList);
		
		for(DeviceConnection d : mDevices)
			d.fromIniFile(config);
		
		return true;
	}
	
	protected boolean configXRD06() {
		ArrayList<String> configList = new ArrayList<>();
		
		mDevices = new DeviceConnection[]{
				new DeviceConnection(mContext, this, "XCobra-0"),
				new DeviceConnection(mContext, this, "XCobra-1"),
				new DeviceConnection(mContext, this, "VRDevice"),
				new DeviceConnection(mContext, this, "XHawk-0"),
		};
		
		configList.add("[XHawk-0]");
		configList.add("StreamType=Usb");
		configList.add("AutoConnect=1");
		configList.add("Address=VID=0x1F3B,PID=0x0,DID=0");
		configList.add("ReadBufferSize=512");
		
		configList.add("[XCobra-0]");
		configList.add("StreamType=Ble");
		configList.add("AutoConnect=1");
		configList.add("Address=");
		
		configList.add("[XCobra-1]");
		configList.add("StreamType=Ble");
		configList.add("AutoConnect=1");
		configList.add("Address=");
		
		// Only this layout sets sUseBondedDevices, and because the flag is static it stays set for
		// the rest of the process.
		BleAutoConnectManager.sUseBondedDevices = true;
		BleAutoConnectManager.setContext(mContext);
		BleAutoConnectManager.setMinRssi(-60);
		BleAutoConnectManager.setScanReportDelay(500);//500ms
		BleAutoConnectManager.setScanTimeout(0);//infinite.
		BleAutoConnectManager.initReceiver();
		
		IniFile config = mConfig;
		config.clear();
		config.fromStringLines(configList);
		
		for(DeviceConnection d : mDevices)
			d.fromIniFile(config);
		
		return true;
	}
	protected boolean configClient(){
		// No fromIniFile call is made and mConfig stays empty, so every connection keeps its
		// constructed defaults.
		mDevices = new DeviceConnection[]{
				new DeviceConnection(mContext, this, "XCobra-0"),
				new DeviceConnection(mContext, this, "XCobra-1"),
				new DeviceConnection(mContext, this, "VRDevice"),
				new DeviceConnection(mContext, this, "XHawk-0"),
		};
		return true;
	}
	
	//////////////////////////////////////////////////////////////////////////////
	//	App Control
	//////////////////////////////////////////////////////////////////////////////
	
	public void onResume(){
		// Called for every device version, not only DIS01.
		BleAutoConnectDIS01.initReceiver();
		// XIM_RD06's Bluetooth receiver, unregistered by onPause, is registered again.
		if (XDeviceApi.sDeviceVersion == DeviceVersion.XIM_RD06) {
			BleAutoConnectManager.initReceiver();
		}
		if(mIsRunning){
			LogCatHelper.LOGD(TAG, "onResume");
			for(int i=0, n=mDevices.length; i<n; ++i){
				DeviceConnection d = mDevices[i];
				if(d !=null) d.onResume();
			}
		}
	}
	public void onPause(){
		
		// Only DIS01 and XIM_RD06 tear down their Bluetooth auto-connect helper on pause; other
		// versions leave the helpers untouched here.
		if (XDeviceApi.sDeviceVersion == DeviceVersion.DEVELOPMENT_KIT_4_DIS01) {
			BleAutoConnectDIS01.exit();
		} else if (XDeviceApi.sDeviceVersion == DeviceVersion.XIM_RD06) {
			BleAutoConnectManager.exit();
		}
		if(mIsRunning){
			LogCatHelper.LOGD(TAG, "onPause");
			for(int i=0, n=mDevices.length; i<n; ++i){
				DeviceConnection d = mDevices[i];
				if(d !=null) d.onPause();
			}
		}
	}
	
	public void start(){
		mIsRunning = true;
			for(int i=0, n=mDevices.length; i<n; ++i){
				// Non-USB streams are simply enabled, while USB streams are handed to
				// BlobApi.preInit instead. An entry with a null stream matches none of the
				// branches and is skipped.
				if(mDevices[i].stream!=null && !(mDevices[i].stream instanceof UsbStream)){
					mDevices[i].stream.setEnabled(true);
				}else if(mDevices[i].stream instanceof UsbStream){
					BlobApi.preInit((UsbStream)mDevices[i].stream);
				}else if(mDevices[i].stream instanceof StreamProxy){
					BlobApi.preInit((UsbStream)((StreamProxy)mDevices[i].stream).getStream());
				}
			}
	}
	public void stop(){
		mIsRunning = false;
		for(int i=0, n=mDevices.length; i<n; ++i){
			if(mDevices[i].stream!=null) {
				mDevices[i].stream.setEnabled(false);
				// Each stream is disabled before it is closed. The Bluetooth scan and UsbManager2
				// are shut down only after every stream is closed.
				mDevices[i].stream.close();
			}
		}

		if (XDeviceApi.sDeviceVersion == DeviceVersion.DEVELOPMENT_KIT_4_DIS01) {
			BleAutoConnectDIS01.stopScan();
		} else if (XDeviceApi.sDeviceVersion == DeviceVersion.XIM_RD06) {
			BleAutoConnectManager.stopScan();
		}
		UsbManager2.exit();
	}
	
	/**If DeviceManager can runs in current device.*/
	public static boolean hasHostDevice(Context context) {
		// Constant result, so onPluginInited marks a host whenever the array has more than
		// INDEX_HOST entries.
		return true;
	}
	/**If Controller BLE happens on current device.*/
	public static boolean isBleInClient(Context context) {
		return false;
	}
	
	/**Called when Drivers exited.*/
	public void onPluginExited(){
		// Walks the indices from last to first, detaching each connection's stream and resetting
		// its handles.
		for(int i=mDevices.length; --i>=0;){
			final DeviceConnection d = mDevices[i];
			d.setStream(null);
			d.resetHandles();
		}
	}
	/**Called when Drivers initialized.*/
	public void onPluginInited(){
		for(int i=mDevices.length; --i>=0;){
			final DeviceConnection d = mDevices[i];
			// The handle is looked up by connection name, such as XCobra-0, and getDevice later
			// matches against this value.
			d.pluginHandle = XDeviceApi.getInputDeviceHandle(d.name);
		}
		if(hasHostDevice(mContext) && mDevices.length>INDEX_HOST){
			mDevices[INDEX_HOST].isHost = true;
			// The host's service handle is its array index, 3.
			mDevices[INDEX_HOST].serviceHandle = INDEX_HOST;
		}
		initXHawkInPlugin();
	}
	
	/**Manually adds device to auto connect list.*/
	public void reConnectController() {
		// Checks only indices 0 and 1, where the layouts place XCobra-0 and XCobra-1. Each BLE
		// stream is queued with a connect order parsed from its name.
		for (int i=0; i < 2; i++) {
			if(mDevices[i].stream instanceof BleStream && mDevices[i].name != null){
				if (XDeviceApi.sDeviceVersion == DeviceVersion.DEVELOPMENT_KIT_4_DIS01) {
					// DIS01 queues requests through its own helper but still parses the order with
					// BleAutoConnectManager.
					BleAutoConnectDIS01.addRequest((BleStream)mDevices[i].stream, BleAutoConnectManager.parseConnectOrder(mDevices[i].name));
				} else {
					BleAutoConnectManager.addRequest((BleStream)mDevices[i].stream, BleAutoConnectManager.parseConnectOrder(mDevices[i].name));
				}
			}
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////
	//	XHawk Controller
	//////////////////////////////////////////////////////////////////////////////
	
	/**Initializes XHawk Controller in plug-in.*/
	public void initXHawkInPlugin(){
		// A negative handle means no XHawk-0 device, and nothing is set.
		int h = XDeviceApi.getInputDeviceHandle("XHawk-0");
		if(h<0) return;
		String section;
		// Only DK3 and DK4 get tracker values. For DK3 the constructor uses configClient, which
		// never fills mConfig.
		switch (XDeviceApi.sDeviceVersion) {
		case DEVELOPMENT_KIT_3:section="DK3";break;
		case DEVELOPMENT_KIT_4:section="DK4";break;
		default:return;
		}
		// Height, depth and pitch go to keys 3001, 3002 and 3003. A non-numeric value in the INI
		// makes Float.parseFloat throw NumberFormatException.
		XDeviceApi.setFloat(h, 3001, Float.parseFloat(mConfig.getItem(section, "Tracker Height", "1.8")));
		XDeviceApi.setFloat(h, 3002, Float.parseFloat(mConfig.getItem(section, "Tracker Depth", "1.5")));
		XDeviceApi.setFloat(h, 3003, Float.parseFloat(mConfig.getItem(section, "Tracker Pitch", "15")));
	}
	
	public DeviceConnection getDevice(int pluginHandle){
		// Searches from the end, so when several connections share a handle the highest index
		// wins; returns null when none match.
		for(int i=mDevices.length; --i>=0;)
			if(mDevices[i].pluginHandle==pluginHandle)
				return mDevices[i];
		return null;
	}
	
	//////////////////////////////////////////////////////////////////////////////
	//	Privates
	//////////////////////////////////////////////////////////////////////////////

	private static final String TAG = DeviceManager.class.getSimpleName();
	
}
