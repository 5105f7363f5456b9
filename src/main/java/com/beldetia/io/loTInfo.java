package com.beldetia.io;

import com.beldetia.os.LogCatHelper;

import java.util.HashMap;

/**
 * Keeps the information of the accessories, such as their serial numbers, by key.
 */
public class loTInfo {
    private static final String TAG = loTInfo.class.getSimpleName();
    private static loTInfo instance = null;
    protected HashMap<String, String> mInfo = new HashMap<>();

    public synchronized static loTInfo getInstance() {
        if (instance == null) {
            instance = new loTInfo();
        }
        return instance;
    }

    public void setInfo(String key, String value) {
        mInfo.put(key, value);
        LogCatHelper.LOGI(TAG, key + "=" + value);
    }
}
