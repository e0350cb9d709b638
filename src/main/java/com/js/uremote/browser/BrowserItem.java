/*
 * Immutable browser entry whose two checks look only at its type; a PLAYLIST entry passes neither
 * check, and name, path and selectionCode play no part in them.
 */
package com.js.uremote.browser;

/** One entry of a browser listing; selectionCode is the device's index for selecting it. */
public record BrowserItem(String name, String path, BrowserItemType type, int selectionCode) {
    /** Folders and the navigation entries can be entered. */
    public boolean isBrowsable() {
        return type == BrowserItemType.FOLDER || type == BrowserItemType.UP || type == BrowserItemType.ROOT;
    }

    /** Multitrack folders and stereo WAV files can be opened as songs. */
    public boolean isPlayableSong() {
        return type == BrowserItemType.MULTITRACK || type == BrowserItemType.WAV;
    }
}
