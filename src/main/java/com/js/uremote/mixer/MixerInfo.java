/*
 * A read-only snapshot of the mixer channels with a completeness flag. unknown() is the empty,
 * incomplete state with no active count.
 */
package com.js.uremote.mixer;

import java.util.List;

/** The device mixer; complete once every channel has reported. */
public record MixerInfo(List<MixerChannel> channels, boolean complete, Integer activeChannelCount) {
    public MixerInfo {
        // List.copyOf makes the list unmodifiable and rejects null channels.
        channels = List.copyOf(channels);
    }

    public static MixerInfo unknown() {
        return new MixerInfo(List.of(), false, null);
    }
}
