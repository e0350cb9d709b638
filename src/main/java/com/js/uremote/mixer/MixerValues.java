/*
 * Static helpers that check channel indices and convert pan and fader values between user units
 * and the device's raw integers. Encoding rounds to the nearest raw step, so a round trip can move
 * a value. For example, encodeFaderDb(-6.25) gives round(837.5) = 838, which decodes to -6.2.
 */
package com.js.uremote.mixer;

/**
 * Converts mixer values to the device's raw values and back: pan raw = 100 + round(100 * pan),
 * pan -1 (left) to +1 (right); fader raw = round((dB + 90) * 10), 0.1 dB steps, 900 = 0 dB.
 */
public final class MixerValues {
    public static final int CHANNELS = 24;
    public static final int PAN_RAW_MAX = 200, FADER_RAW_MAX = 1000;
    /**
     * FADER_MIN_DB is the offset in encodeFaderDb. decodeFaderDb writes the same offset as the
     * literal 900, because 0 dB corresponds to raw 900.
     */
    public static final double FADER_MIN_DB = -90, FADER_MAX_DB = 10;

    private MixerValues() { }

    public static void checkChannel(int channel) {
        if (channel < 0 || channel >= CHANNELS)
            throw new IllegalArgumentException("Channel index must be 0 to " + (CHANNELS - 1) + ".");
    }

    public static int encodePan(double normalized) {
        // The negated range test also rejects NaN, which a test of the form x < -1 || x > 1 would
        // let through.
        if (!(normalized >= -1 && normalized <= 1))
            throw new IllegalArgumentException("Pan must be between -1 and 1.");
        // Math.round rounds halves up. For example, pan 0.5 gives raw 150, and -1 gives raw 0.
        return 100 + (int) Math.round(normalized * 100);
    }

    public static int encodeFaderDb(double dB) {
        if (!(dB >= FADER_MIN_DB && dB <= FADER_MAX_DB))
            throw new IllegalArgumentException("Fader level must be between -90 and +10 dB.");
        return (int) Math.round((dB - FADER_MIN_DB) * 10);
    }

    public static double decodePan(int raw) {
        if (raw < 0 || raw > PAN_RAW_MAX) throw new IllegalArgumentException("Pan value out of range.");
        // Examples: raw 150 gives 0.5, and raw 0 gives -1.0. Values outside 0..200 throw instead
        // of being clamped.
        return (raw - 100) / 100.0;
    }

    public static double decodeFaderDb(int raw) {
        if (raw < 0 || raw > FADER_RAW_MAX) throw new IllegalArgumentException("Fader value out of range.");
        // Examples: raw 1000 gives +10 dB, and raw 0 gives -90 dB.
        return (raw - 900) / 10.0;
    }
}
