package com.js.uremote.mixer;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MixerValuesTest {
    @Test
    void encodesToRawValuesAndRefusesOutOfRange() {
        MixerValues.checkChannel(0);
        MixerValues.checkChannel(23);
        assertThrows(IllegalArgumentException.class, () -> MixerValues.checkChannel(-1));
        assertThrows(IllegalArgumentException.class, () -> MixerValues.checkChannel(24));

        assertEquals(0, MixerValues.encodePan(-1));
        assertEquals(100, MixerValues.encodePan(0));
        assertEquals(125, MixerValues.encodePan(0.25));
        assertEquals(200, MixerValues.encodePan(1));
        assertEquals(0.25, MixerValues.decodePan(125));
        for (double bad : new double[] {-1.001, 1.5, Double.NaN, Double.POSITIVE_INFINITY})
            assertThrows(IllegalArgumentException.class, () -> MixerValues.encodePan(bad));

        assertEquals(0, MixerValues.encodeFaderDb(-90));
        assertEquals(900, MixerValues.encodeFaderDb(0));
        assertEquals(905, MixerValues.encodeFaderDb(0.5));
        assertEquals(1000, MixerValues.encodeFaderDb(10));
        assertEquals(-12.5, MixerValues.decodeFaderDb(MixerValues.encodeFaderDb(-12.5)));
        for (double bad : new double[] {-90.5, 10.01, Double.NaN, Double.NEGATIVE_INFINITY})
            assertThrows(IllegalArgumentException.class, () -> MixerValues.encodeFaderDb(bad));
        assertThrows(IllegalArgumentException.class, () -> MixerValues.decodeFaderDb(1001));
    }
}
