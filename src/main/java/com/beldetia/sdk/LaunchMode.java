/*
 * Lists the ways the SDK can be started, each with an integer code, and maps a code back to its
 * mode.
 */
package com.beldetia.sdk;

/**
 * How the SDK is started.
 */
public enum LaunchMode {
    ANDROID_DEFAULT(0),
    UNITY_ENGINE(1),
    BLOB_SERVICE(2),
    DAYDREAM_SERVICE(3),
    CLIENT(4),
    CLIENT_BLE(5),
    DAYDREAM_ONLY(6);

    private final int value;

    LaunchMode(int value) {
        this.value = value;
    }

    /**
     * ANDROID_DEFAULT for an unknown code.
     */
    public static LaunchMode valueOf(int value) {
        for (LaunchMode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        // Codes with no mode, such as -1 or 7, fall back to ANDROID_DEFAULT.
        return ANDROID_DEFAULT;
    }
}
