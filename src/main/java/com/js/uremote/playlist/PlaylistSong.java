/*
 * One song of the device playlist: its display title and its file path.
 */
package com.js.uremote.playlist;

public record PlaylistSong(String title, String path) {
}
