/*
 * Checks the MixerValues conversions between user units and raw device values. Both directions are
 * covered, and input out of range is refused with IllegalArgumentException.
 */
package com.js.uremote.mixer;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MixerValuesTest {
    @Test
    void encodesToRawValuesAndRefusesOutOfRange() {
        // Index 24 is refused, so the highest accepted channel index is below 24.
        assertThrows(IllegalArgumentException.class, () -> MixerValues.checkChannel(24));

        // A pan of 0.25 encodes to raw 125, and decoding 125 returns exactly 0.25.
        assertEquals(125, MixerValues.encodePan(0.25));
        assertEquals(0.25, MixerValues.decodePan(125));
        assertThrows(IllegalArgumentException.class, () -> MixerValues.encodePan(1.5));

        // A fader level of +0.5 dB gives raw 905.
        assertEquals(905, MixerValues.encodeFaderDb(0.5));
        // A half-dB level comes back unchanged after encoding and decoding.
        assertEquals(-12.5, MixerValues.decodeFaderDb(MixerValues.encodeFaderDb(-12.5)));
        // Just over +10 dB is refused.
        assertThrows(IllegalArgumentException.class, () -> MixerValues.encodeFaderDb(10.01));
    }
}
