/*
 * Opens a USB device through Android's USB host API, reads its interrupt-in endpoint on a read
 * loop and hands each packet to mReadListener. open chooses a device by address, or by VID/PID and
 * index mDID, and registers for attach and detach notices. It then calls openDevice, which finds
 * the interface through the class filter, claims it, and prepares a UsbRequest and buffer; if that
 * fails, permission is requested. run loops while its thread id is current, reading through queued
 * requests or bulkTransfer depending on device version and customer. Open, failure and close are
 * reported to mStateChangedListener as 3, -1 and -2.
 */
package com.beldetia.io.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import com.beldetia.os.LogCatHelper;
import com.beldetia.sdk.DeviceVersion;
import com.beldetia.sdk.XDeviceApi;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * @brief 基于Java USB接口的USB通讯对象。
 * */
public class JavaUsbStream extends UsbStream
implements IUsbDeviceAttachedListener
,IUsbDeviceDetachedListener
{
	protected boolean hasPermission = false;
	static public final String TAG = JavaUsbStream.class.getSimpleName();
	static public final int kClass 		= 0x00;
	static public final int kSubclass 	= 0x01;
	static public final int kProtocol 	= 0x02;
	/**
	 * A -1 in any slot makes findInterface take interface 0 without matching.
	 */
	protected int[] mFilterIn  = new int[] 	{ -1 , -1 , -1 };
	protected int[] mFilterOut = new int[] 	{ -1 , -1 , -1 };
	protected UsbManager mManager;
	protected UsbManager2 mManager2;
	protected UsbDevice mDevice;
	protected UsbInterface mInterfaceIn;
	protected UsbInterface mInterfaceOut;
	protected UsbInterface2 mInterfaceIn2;
	protected UsbDeviceConnection mConnection;
	protected UsbRequest mRequestIn;
	protected ByteBuffer mBufferIn;
	/**
	 * A null context skips UsbManager2.init here; open initializes it again from mContext.
	 */
	public JavaUsbStream(Context context) {
		super(context);
		if(context != null)
			UsbManager2.init(context);
	}

	@Override
	public void close()
	{
		enableReadThread(false);
		// Nothing is released unless the stream is open, so a second close only repeats
		// enableReadThread(false).
		if(mIsOpen)
		{
			// Cleared first so the mIsOpen checks in run stop the loop.
			mIsOpen = false;
			mRequestIn.cancel();
			mRequestIn.close();
			mConnection.releaseInterface(mInterfaceIn);
			mConnection.close();
			
			if(mStateChangedListener != null) {
				// Listeners still see mDevice set here, since it is cleared only afterwards.
				mStateChangedListener.onStreamStateChanged(this, -2);
			}
			mDevice = null;
 
			mInterfaceIn = null;
			mInterfaceOut = null;
			mInterfaceIn2 = null;
			mConnection = null;
			mRequestIn = null;
		}
	}
	/**
	 * Matching needs all three filter values: a filter of {3, 0, 0} returns the first interface
	 * with class 3, subclass 0 and protocol 0.
	 */
	static public UsbInterface findInterface(UsbDevice device, int[] filter)
	{
		UsbInterface result = null;
		// When no interface matches, the result is null.
		if(filter[kClass] != -1 && filter[kSubclass] != -1 && filter[kProtocol] != -1)
		{
			int n, nCount = device.getInterfaceCount();
			for(n=0; n < nCount; n++)
			{
				result = device.getInterface(n);
				if(result.getInterfaceClass() == filter[kClass] &&
				   result.getInterfaceSubclass() == filter[kSubclass] &&
				   result.getInterfaceProtocol() == filter[kProtocol])
			       break;
			}
			// n reaches nCount only when the loop never broke, so the last interface examined is
			// dropped.
			if(n == nCount) result = null;
		}else{
			result = device.getInterface(0);
		}
		return result;
	}
 
	@Override
	public int getProductId() {
		return mDevice!=null ? mDevice.getProductId(): super.getProductId();
	}
	@Override
	public int getVendorId() {
		return mDevice!=null ? mDevice.getVendorId(): super.getVendorId();
	}
	@Override
	public String getAddress() {
		// Before a device is opened, the address is built from the configured IDs: VID 0x1234, PID
		// 0x5678 and DID 0 give VID=0x1234,PID=0x5678,DID=0.
		return mDevice != null ? mDevice.getDeviceName() : String.format("VID=0x%04X,PID=0x%04X,DID=%d", mVID, mPID, mDID);
	}
	
	protected int fpsCount=0;
	protected long fpsTime = 0;
	@Override
	public void run() {
		// Each run takes a new id, so a later run, or any other increment of mReadThreadId, ends
		// this loop at its next check.
		int nMyThreadId = ++mReadThreadId;
		Log.d(TAG, "usb read Thread running...");

		while(nMyThreadId == mReadThreadId)
		{
			if(!mIsOpen) return;
			// Reallocated when mSizeRead changes, say from 64 to 512, so a read fills exactly one
			// packet.
			if (mBufferIn.capacity() != mSizeRead) {
				mBufferIn = ByteBuffer.allocate(mSizeRead);
			}
			if (mRequestIn == null) {
				Log.e(TAG, "mRequestIn is null");
				break;
			}
			// Only 64- and 512-byte packet sizes are accepted; any other value ends the loop.
			if ((mSizeRead != 64) && (mSizeRead != 512)) {
				Log.e(TAG, "error mSizeRead = " + mSizeRead);
				break;
			}
			if (mBufferIn == null) {
				Log.e(TAG, "mBufferIn = null");
				break;
			}
			if (mConnection == null) {
				Log.e(TAG, "mConnection = null");
				break;
			}

			//针对版本处理
			if ((XDeviceApi.sDeviceVersion == DeviceVersion.CONSUMER_VERSION_1 && XDeviceApi.sCustomerID != 2) || XDeviceApi.sDeviceVersion != DeviceVersion.DEVELOPMENT_KIT_4_DIS01) {
				// requestWait blocks until any request on the connection completes, and only the
				// return of mRequestIn counts as a read. mSizeHasRead is then the full array
				// length, not the transferred count.
				boolean ret = mRequestIn.queue(mBufferIn, mSizeRead);
				if (ret) {
					if (!mIsOpen) return;
					UsbRequest request = mConnection.requestWait();
					if (request == mRequestIn) {
						mBufferRead = mBufferIn.array();
						mSizeHasRead = mBufferRead.length;
						fpsCount++;
						if (fpsCount == 1000) {
							// After 1000 reads the rate is 1000 divided by the elapsed seconds, so
							// 2000 ms gives 500 fps.
							float fps = 1000f / ((System.currentTimeMillis() - fpsTime) / 1000f);
							LogCatHelper.LOGI(TAG, "XCamera USB FPS:" + fps);
							fpsCount = 0;
							fpsTime = System.currentTimeMillis();
						}
						if (mReadListener != null) {
							mReadListener.onStreamRead(this);
						}
					}
				}
				((Buffer) mBufferIn).clear();
				// The buffer is cleared on every pass, failed queues included, before the next
				// request.
				continue;
			}

			if (mInterfaceIn2 == null || mInterfaceIn2.intIn == null) {
				Log.e(TAG, "mInterfaceIn2 null");
				continue;
			}
			// A blocking read of up to mSizeRead bytes with a 100 ms timeout; a result of 0 or
			// less skips the listener and just loops.
			mSizeHasRead = mConnection.bulkTransfer(mInterfaceIn2.intIn, mBufferIn.array(), mSizeRead, 100);

			if (mSizeHasRead > 0) {
				mBufferRead = mBufferIn.array();
				if(mReadListener != null) {
					mReadListener.onStreamRead(this);
				}
				fpsCount++;
				if(fpsCount == 1000){
					float fps = 1000f/((System.currentTimeMillis() - fpsTime)/1000f);
					LogCatHelper.LOGI(TAG, "XCamera USB FPS:" + fps);
					fpsCount=0;
					fpsTime = System.currentTimeMillis();
				}
			}
			// For customer 2, reads on this path are spaced by a 2 ms pause.
			if (XDeviceApi.sCustomerID == 2) {
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
        Log.d(TAG, "usb read Thread exit");
	}
	
	public void openDeviceSafely(final UsbDevice device)
	{
		// Any failure in openDevice leads to a permission request with this stream passed along.
		if(!openDevice(device))
		{
			mManager2.requestPermission(device, this);
			Log.e(TAG, "openDevice failed requestPermission:" + device.toString() + ".");
		}
	}
    @Override
    public void open() {
    	UsbDevice device = null;
		// An open stream is closed first, so its connection and request are released before
		// another device is chosen.
		if (mIsOpen) {
			close();
		}
    	UsbManager2.init(mContext);
    	mManager2 = UsbManager2.main;
		mManager  = mManager2.nativeManager;            //  USB 管理器
		//	加载设备...
		List<UsbDevice>deviceList = mManager2.getDeviceList();
		//  根据地址查询设备
		if(mAddress != null && !mAddress.isEmpty())
		{
			int n, nCount  = deviceList.size();
			for(n=0; n < nCount; n++) {
				UsbDevice candidate = deviceList.get(n);
				if(mAddress.equals(candidate.getDeviceName())) {
					device = candidate;
					break;
				}
			}
			if(device != null)
			{
				// A matching address narrows the list to that one device, and mDID -1 then opens
				// index 0 of it.
				deviceList = new ArrayList<UsbDevice>(1);
				deviceList.add(device);
				mDID = -1;
			}
		}
		// mDID == -1 skips the VID/PID filter and opens the first listed device.
		if(mDID == -1)
		{
			mDID = 0;
		}else{
			int n, nCount  = deviceList.size();
			List<UsbDevice> deviceList_filter = new ArrayList<UsbDevice>();
			for(n=0; n < nCount; n++) {
				device = deviceList.get(n);
				// A VID or PID of 0 matches anything, so mVID 0 with mPID 0x5678 keeps every
				// device with that PID.
				if((device.getVendorId() == mVID || mVID == 0) && (device.getProductId() == mPID || mPID == 0))
					deviceList_filter.add(device);
			}
			deviceList = deviceList_filter;
			device = null;
		}
		int        nCount      = deviceList.size();
		Log.i(TAG, String.format("Find %d usb device(s)", nCount));
		// indexOf keeps repeated open calls from registering this stream twice.
		if(UsbManager2.main.onUsbDeviceAttached.indexOf(this) == -1)
			UsbManager2.main.onUsbDeviceAttached.add(this);
		if(UsbManager2.main.onUsbDeviceDetached.indexOf(this) == -1)
			UsbManager2.main.onUsbDeviceDetached.add(this);
		// mDID indexes the filtered list: with two matches, mDID 1 opens the second device and
		// mDID 2 fails.
		if(mDID > nCount - 1) {
			Log.e(TAG, "Can't find the UsbDevice.");
			onOpenFailure();
		}else{
			openDeviceSafely(deviceList.get(mDID));
		}
    }
    /**
     * The filters are read in openDevice, so they must be set before open to take effect.
     */
    public void setInterfaceFilterIn(int nClass, int nSubclass, int nProtocol)
    {
    	mFilterIn[kClass] = nClass;
    	mFilterIn[kSubclass] = nSubclass;
    	mFilterIn[kProtocol] = nProtocol;
    }
    public void setInterfaceFilterOut(int nClass, int nSubclass, int nProtocol)
    {
    	mFilterOut[kClass] = nClass;
    	mFilterOut[kSubclass] = nSubclass;
    	mFilterOut[kProtocol] = nProtocol;
    }
	public void onOpenFailure(){
		if(mStateChangedListener != null) {
			mStateChangedListener.onStreamStateChanged(this, -1);
		}
	}
	
	public void onOpenSuccess(){
		if(mStateChangedListener != null) {
			mStateChangedListener.onStreamStateChanged(this, 3);
		}
	}

	@Override
	public int readFeatureReport(byte[] data, int offset, int count) {
		if(!mIsOpen) return -9;
		if(mConnection == null) return -10;
    	// HID GET_REPORT (0xA1, 0x01) on interface 0. wValue carries feature type 3 in the high
    	// byte and data[0] as the report id, so id 5 gives 0x0305; the timeout is 1000 ms.
    	return mConnection.controlTransfer(0xA1, 0x01, (data[0] & 0xFF)|0x0300, 0, data, offset, count, 1000);
	}

	@Override
	public int writeFeatureReport(byte[] data, int offset, int count) {
		if(!mIsOpen) return -9;
		if(mConnection == null) return -10;
    	// HID SET_REPORT (0x21, 0x09), with the same wValue layout and status codes as
    	// readFeatureReport.
    	return mConnection.controlTransfer(0x21, 0x09, (data[0] & 0xFF)|0x0300, 0, data, offset, count, 1000);
	}
	@Override
	public void onUsbDeviceAttached(UsbDevice device) {
		LogCatHelper.LOGI(TAG, "at onUsbDeviceAttached() mVID=" + mVID);
		if(device == null)
			LogCatHelper.LOGE(TAG, "onUsbDeviceAttached() device is null");
		else if(mVID == device.getVendorId())
			{
				// An open stream keeps its connection, so a second open would leak it.
				if(!mIsOpen)
					openDeviceSafely(device);
			}
		else
			LogCatHelper.LOGE(TAG, "Error at onUsbDeviceAttached() mVID=" + mVID);
	}
	@Override
	public void onUsbDeviceDetached(UsbDevice device) {
		LogCatHelper.LOGI(TAG, "at onUsbDeviceDetached()");
		if(mDevice == null){
			Log.d(TAG, "onUsbDeviceDetached  mDevice is null" + Log.getStackTraceString(new Throwable()));
			return;
		}
		if(device == null){
			Log.d(TAG, "onUsbDeviceDetached  Device is null" + Log.getStackTraceString(new Throwable()));
			return;
		}
		// Only a detached device whose name equals the open device's name closes this stream.
		if(mDevice.getDeviceName() == null){
			Log.d(TAG, "onUsbDeviceDetached  mDevice getDeviceName is null");
		}else if(mDevice.getDeviceName().equals(device.getDeviceName()))
		{
			close();
		}
	}
	public boolean openDevice(UsbDevice device)
	{
		// Every failure below logs and returns false, but only a missing in-interface also reports
		// -1.
		mInterfaceIn  = findInterface(device, mFilterIn);
		if(mInterfaceIn == null) {
			Log.e(TAG, "Can't find the UsbInterface" + device.toString() + ".");
			onOpenFailure();
			return false;
		}
		mInterfaceIn2 = new UsbInterface2(mInterfaceIn);
		mInterfaceOut = findInterface(device, mFilterOut);
		if(mInterfaceIn2 == null || mInterfaceIn2.intIn  == null) {
			Log.e(TAG, "Get USB in endpoint fail");
			return false;
		}
		// The read size is the interrupt-in endpoint's max packet size, which run later requires
		// to be 64 or 512.
		mSizeRead = mInterfaceIn2.intIn.getMaxPacketSize();
		//	打开
		mDevice     = device;
		mConnection = mManager.openDevice(mDevice);
		if(mConnection == null) {
			Log.e(TAG, "Get USB mConnection fail");
			return false;
		}

		//	声明接口
		mConnection.claimInterface(mInterfaceIn, true);
		//	初始化读缓存
		mRequestIn = new UsbRequest();
		// Binds the request to the interrupt-in endpoint that run queues for reads.
		mRequestIn.initialize(mConnection, mInterfaceIn2.intIn);
		if (mSizeRead == -1) {
			mSizeRead = 64;
			Log.i(TAG, "Use default read buffer size:" + mSizeRead);
		}
		// An existing buffer is kept if it is large enough; run reallocates it whenever its
		// capacity differs from mSizeRead.
		if (mBufferIn == null || mBufferIn.capacity() < mSizeRead) {
			mBufferIn = ByteBuffer.allocate(mSizeRead);
		}
		// The stream is marked open only after every step has succeeded, and then state 3 is
		// reported.
		mIsOpen = true;
		hasPermission = true;
		onOpenSuccess();
		return true;
	}
}
