/*
 * Stateless checks run before a browser selection is sent. requireItem throws for a selection the
 * current state forbids and otherwise returns quietly, and songAction names what opening a song
 * will do. Both count PLAYING and PAUSED as playing.
 */
package com.js.uremote.browser;

import com.js.uremote.transport.TransportState;

/**
 * Which browser items may be opened or entered in which transport state and playlist mode.
 * Nothing may be opened while recording. A playlist opens only while stopped and outside
 * playlist mode; while a playlist is loaded, the playlists folder ("/#PLAYLISTS") cannot be
 * entered. Songs and navigation entries are otherwise always allowed.
 */
public final class BrowserSelectionPolicy {
    private BrowserSelectionPolicy() { }

    public static void requireItem(TransportState transport, boolean playlistMode,
                                   BrowserItemType type, String path) {
        // A path must be absolute, and a null type or path fails here before any state check, so
        // bad input is reported as IllegalArgumentException even while recording.
        if (type == null || path == null || !path.startsWith("/"))
            throw new IllegalArgumentException("Invalid browser selection.");
        if (transport == TransportState.RECORDING)
            throw new IllegalStateException("The file browser is unavailable while recording.");
        if (type == BrowserItemType.PLAYLIST) {
            if (playlistMode)
                throw new IllegalStateException("Exit the current playlist before opening another.");
            if (playing(transport))
                throw new IllegalStateException("Stop playback before opening a playlist.");
        } else if (type == BrowserItemType.FOLDER && playlistMode && inPlaylists(path)) {
            throw new IllegalStateException("Playlists cannot be browsed while a playlist is loaded.");
        }
    }

    /**
     * What opening a song does: "insert" adds it to the loaded playlist, "next" makes it the
     * next song while one is playing or paused, and "load" loads it now.
     */
    public static String songAction(TransportState transport, boolean playlistMode) {
        // Playlist mode wins over transport state: a PAUSED device with a playlist loaded gets
        // "insert", not "next".
        return playlistMode ? "insert" : playing(transport) ? "next" : "load";
    }

    private static boolean playing(TransportState transport) {
        return transport == TransportState.PLAYING || transport == TransportState.PAUSED;
    }

    private static boolean inPlaylists(String path) {
        // Case-insensitive match of the folder itself or anything below it: "/#playlists/live"
        // matches, "/#PLAYLISTSX" does not.
        return path.equalsIgnoreCase("/#PLAYLISTS") || path.regionMatches(true, 0, "/#PLAYLISTS/", 0, 12);
    }
}
