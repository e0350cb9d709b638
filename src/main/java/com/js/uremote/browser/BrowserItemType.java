/*
 * Each BrowserItem's type field holds one of these constants.
 */
package com.js.uremote.browser;

/** Kinds of entries the device's file browser lists. */
public enum BrowserItemType {
    ROOT, UP, FOLDER, MULTITRACK, PLAYLIST, WAV
}
