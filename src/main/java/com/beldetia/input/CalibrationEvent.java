package com.beldetia.input;

public class CalibrationEvent {
    /**
     * IMU calibration result, filled by the native library.
     */
    public static class IMUCalibrationResult {
    }
}
