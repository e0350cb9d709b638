package com.js.uremote.recording;

/** What the device reports about recording; -1 marks an unknown count. */
public record RecordingInfo(String name, boolean recording, int elapsedSeconds,
                            int remainingMinutes, int dropoutCount, int markerCount) {
}
