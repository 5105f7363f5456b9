package com.beldetia.io;

import com.beldetia.os.LogCatHelper;

import java.util.HashMap;

/**
 * Keeps the information of the accessories, such as their serial numbers, by key.
 */
public class IoTInfo {
    private static final String TAG = IoTInfo.class.getSimpleName();
    private static IoTInfo instance = null;
    protected HashMap<String, String> mInfo = new HashMap<>();

    public synchronized static IoTInfo getInstance() {
        if (instance == null) {
            instance = new IoTInfo();
        }
        return instance;
    }

    public void setInfo(String key, String value) {
        mInfo.put(key, value);
        LogCatHelper.LOGI(TAG, key + "=" + value);
    }
}
