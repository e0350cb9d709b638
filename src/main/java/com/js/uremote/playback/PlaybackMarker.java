/*
 * One marker in the loaded song, identified by id, at a position from the song's start.
 */
package com.js.uremote.playback;

import java.time.Duration;

public record PlaybackMarker(int id, Duration position) {
}
