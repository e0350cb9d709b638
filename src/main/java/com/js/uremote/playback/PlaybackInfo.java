package com.js.uremote.playback;

import java.util.List;

/** What the device reports about the loaded song. Null markers or channels mean not reported. */
public record PlaybackInfo(String title, String nextTitle, int elapsedSeconds, int durationSeconds,
                           int remainingSeconds, boolean preloading, String channels,
                           String sampleRate, String bitDepth, List<PlaybackMarker> markers,
                           List<Integer> activeChannels) {
}
