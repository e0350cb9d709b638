/*
 * The stages of the device's playlist: none loaded, loading, or loaded with its contents known.
 */
package com.js.uremote.playlist;

public enum PlaylistStatus {
    NOT_LOADED, LOADING, LOADED
}
