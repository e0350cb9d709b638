package com.js.uremote.mixer;

/** Converts mixer values to the device's raw values. */
public final class MixerValues {
    private MixerValues() { }

    public static void checkChannel(int channel) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public static int encodePan(double normalized) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public static int encodeFaderDb(double dB) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }
}
