package com.js.uremote.mixer;

/** One mixer channel, 0-based. A null value means no feedback for it has arrived yet. */
public record MixerChannel(int channelIndex, Boolean solo, Boolean mute, Double pan, Integer panRaw,
                           Double faderDb, Integer faderRaw) {
}
