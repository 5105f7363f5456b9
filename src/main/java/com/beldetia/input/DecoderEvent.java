package com.beldetia.input;

/**
 * Holders that only the native library reads or fills.
 */
public class DecoderEvent {
    public static class IMUFrameDouble {
    }

    public static class PredictionEvent {
    }

    public static class RecenterParam {
    }

    public static class RecenterEvent {
    }
}
