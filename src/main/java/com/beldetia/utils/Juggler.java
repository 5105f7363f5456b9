package com.beldetia.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs delayed calls on the main looper.
 */
public class Juggler {
    public Context context;
    protected Handler mHandler = new Handler(Looper.getMainLooper());

    public Juggler(Context context) {
        this.context = context;
    }

    public void delayCall(Runnable runnable, long delayMillis) {
        mHandler.postDelayed(runnable, delayMillis);
    }

    /**
     * Drops every call still pending.
     */
    public void clearAll() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
