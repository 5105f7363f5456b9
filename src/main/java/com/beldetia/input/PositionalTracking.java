package com.beldetia.input;

public class PositionalTracking {
    /**
     * Positional tracking state, read by the native library.
     */
    public static class State {
    }
}
