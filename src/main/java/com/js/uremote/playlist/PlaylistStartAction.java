/*
 * The start actions a virtual playlist entry can have.
 */
package com.js.uremote.playlist;

/** How a virtual playlist starts each song once it has been cued. */
public enum PlaylistStartAction {
    PLAY, DELAYED_PLAY, WAIT
}
