package com.beldetia.input;

public class ControllerInput {
    /**
     * The state of a controller, filled by the native library.
     */
    public static class State {
        public int buttons;
        public float[] axes = new float[6];
        public float[] accelerometer = new float[3];
        public float[] gyroscope = new float[3];
        public float[] position = new float[3];
        public float[] rotation = new float[4];
    }
}
