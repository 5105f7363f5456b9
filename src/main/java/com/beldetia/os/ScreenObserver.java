/*
 * Forwards the system's screen-on, screen-off and user-present broadcasts to one listener. It does
 * this through a receiver registered on the given context. startObserver sets the listener and
 * registers the receiver once. shutdownObserver unregisters it, and the pair can be repeated.
 */
package com.beldetia.os;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells a listener when the screen turns on or off and when the user unlocks it.
 */
public class ScreenObserver {
    private static final String TAG = ScreenObserver.class.getSimpleName();

    public interface ScreenStateListener {
        void onScreenOn();

        void onScreenOff();

        void onUserPresent();
    }

    protected Context mContext;
    protected ScreenStateListener mListener;
    /**
     * Keeps the same receiver from being registered twice or unregistered when it is not
     * registered.
     */
    protected boolean mRegistered = false;
    protected BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // With no listener set, broadcasts are received and ignored.
            if (mListener == null) {
                return;
            }
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                mListener.onScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                mListener.onScreenOff();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                mListener.onUserPresent();
            }
        }
    };

    public ScreenObserver(Context context) {
        mContext = context;
    }

    public void startObserver(ScreenStateListener listener) {
        mListener = listener;
        // A second startObserver call only swaps the listener; the receiver stays registered once.
        if (!mRegistered) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            mContext.registerReceiver(mScreenReceiver, filter);
            mRegistered = true;
            LogCatHelper.LOGD(TAG, "startObserver");
        }
    }

    public void shutdownObserver() {
        // The listener is kept after shutdown and is replaced by the next startObserver.
        if (mRegistered) {
            mContext.unregisterReceiver(mScreenReceiver);
            mRegistered = false;
            LogCatHelper.LOGD(TAG, "shutdownObserver");
        }
    }
}
