/*
 * The actions a device's foot switch can be set to perform.
 */
package com.js.uremote.device;

public enum FootSwitchAction {
    PLAY_STOP, PLAY_PAUSE, NEXT_SONG, RECORD_MARKER
}
