/*
 * Base USB stream that holds the address, vendor/product/device IDs, interface class triple, read
 * buffer state and listeners used by concrete streams; newInstance returns a JavaUsbStream. Here
 * open, close, read, write and run do nothing, and the methods that return a count return 0.
 * setEnabled ties the enable flag to a HandlerThread. On an open stream it starts or stops a
 * thread whose Handler runs this object's run once, while on a closed stream it only records the
 * flag. setAddress accepts either a plain address or a vid/pid/did form that fills the numeric
 * IDs.
 */
package com.beldetia.io.usb;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.beldetia.io.BufferPointer;
import com.beldetia.io.IStreamReadListener;
import com.beldetia.io.IStreamStateChangedListener;
import com.beldetia.io.IStreamable;
import com.beldetia.os.LogCatHelper;

public class UsbStream implements Runnable, IStreamable {
    public static final String TAG = UsbStream.class.getSimpleName();
    public boolean autoConnect = false;
    protected Context mContext;
    protected boolean mIsOpen = false;
    protected String mAddress;
    protected int mVID;
    protected int mPID;
    protected int mDID;
    /**
     * A value of -1 marks class, subclass and protocol as not set.
     */
    protected int mClass = -1;
    protected int mSubclass = -1;
    protected int mProtocol = -1;
    /**
     * Stays -1 until setReadBufferSize is called.
     */
    protected int mSizeRead = -1;
    protected boolean mIsEnabled = true;
    protected int mSizeHasRead; //>0 indicate new buffer read data
    protected byte[] mBufferRead;
    protected IStreamReadListener mReadListener;
    protected IStreamStateChangedListener mStateChangedListener;

    //Thread Read
    protected volatile int mReadThreadId = -1;
    protected HandlerThread mReadThread;
    protected Handler mReadHandler;

    public UsbStream(Context context) {
        mContext = context;
    }

    public UsbStream(Context context, String address) {
        mContext = context;
        mAddress = address;
    }

    public UsbStream(Context context, int vid, int pid, int did) {
        mContext = context;
        mVID = vid;
        mPID = pid;
        mDID = did;
    }

    public UsbStream(Context context, String address, int vid, int pid, int did) {
        mContext = context;
        mAddress = address;
        mVID = vid;
        mPID = pid;
        mDID = did;
    }

    public static UsbStream newInstance(Context context) {
        LogCatHelper.LOGD(TAG, "Instantiate a java usb stream.");
        return new JavaUsbStream(context);
    }

    @Override
    public void open() {

    }

    @Override
    public void close() {

    }

    @Override
    public void setEnabled(boolean enable) {
        if(isOpen())
            enableReadThread(enable);
        else
            this.mIsEnabled = enable;
    }

    @Override
    public boolean isEnabled() {
        // Reports the open state, not mIsEnabled, so a closed stream with reads enabled still
        // returns false.
        return isOpen();
    }

    public void setAutoConnect(boolean auto) {
        autoConnect = auto;
    }

    @Override
    public String getAddress() {
        // Always returns null here, even after setAddress has stored a plain address.
        return null;
    }

    @Override
    public void setAddress(String address) {
        // For "vid=0x1234,pid=0x5678,did=1", the tokens are [vid, 0x1234, pid, 0x5678, did, 1].
        // This gives vid 4660 and pid 22136 as hex, and did 1 as decimal. mAddress is cleared so
        // the IDs alone identify the device.
        if (address.toLowerCase().charAt(0) == 'v') {
            mAddress = null;
            final String delimiter = "=";
            String str[] = address.replaceAll(delimiter, ",").split(",");
            mVID = Integer.parseInt(str[1].replace("0x", ""), 16);
            mPID = Integer.parseInt(str[3].replace("0x", ""), 16);
            mDID = Integer.parseInt(str[5], 10);
        } else {
            mAddress = address;
        }
    }

    @Override
    public void setOnStreamStateChangedListener(IStreamStateChangedListener listener) {
        mStateChangedListener = listener;
    }

    @Override
    public boolean isOpen() {
        return mIsOpen;
    }

    public int getVendorId() {
        return mVID;
    }

    public int getProductId() {
        return mPID;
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
        // Hands out a reference to the internal array, not a copy, with offset 0 and the count
        // from the last read.
        buffer.buffer = mBufferRead;
        buffer.offset = 0;
        buffer.count = mSizeHasRead;
    }

    @Override
    public int write(byte[] buffer, int offset, int count) {
        return 0;
    }

    @Override
    public int writeChannel(int channel, byte[] buffer, int offset, int len) {
        return 0;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    /**
     * @return the size of the read buffer.
     */
    public int getReadBufferSize() {
        return mSizeRead;
    }

    /**
     * @param size in bytes
     */
    public void setReadBufferSize(int size) {
        // Both branches store the new size; the enable state changes only the log message.
        if (mIsEnabled) {
            LogCatHelper.LOGE(TAG, "Don't resize read buffer when the stream is mIsEnabled size=" + size);
            mSizeRead = size;
        } else {
            LogCatHelper.LOGE(TAG, "resize read buffer size=" + size);
            mSizeRead = size;
        }
    }

    public void enableReadThread(boolean enable) {
        mIsEnabled = enable;
        if(enable){
            // A second enable while the thread exists does nothing, so run is posted once per
            // thread.
            if(mReadThread == null) {
                mReadThread = new HandlerThread("Usb Read Thread");
                mReadThread.start();
                mReadHandler = new Handler(mReadThread.getLooper());
                mReadHandler.post(this);
            }
        }else {
            if(mReadThread != null) {
                mReadThreadId++;//Avoiding old thread awake after waiting and running it again.
                // quitSafely lets messages already due finish before the looper stops. The thread
                // and handler are then dropped, so the next enable creates new ones.
                mReadThread.quitSafely();
                mReadThread = null;
                mReadHandler = null;
            }
        }
    }

    @Override
    public void run() {

    }

    /**
     * Feature report reads and writes return 0 in this base class.
     */
    public int readFeatureReport(byte[] buffer, int offset, int len) {
        return 0;
    }

    public int writeFeatureReport(byte[] buffer, int offset, int len) {
        return 0;
    }

}
