/*
 * How the device continues after a song: stop, go on, or repeat.
 */
package com.js.uremote.device;

public enum PlaybackMode {
    SINGLE, CONTINUOUS, REPEAT
}
