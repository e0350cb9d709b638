/*
 * Guard run before a song is deleted. It returns quietly when deletion may go ahead and otherwise
 * throws, checking the item first, then recording, preloading, transport and playlist state, so
 * the first failing rule supplies the message.
 */
package com.js.uremote.browser;

import com.js.uremote.playlist.PlaylistInfo;
import com.js.uremote.transport.TransportState;

/**
 * Whether a song may be deleted from the device's drive: only a song, only while stopped and
 * not recording or preloading, only once the playlist state is known, and never a song of the
 * loaded playlist.
 */
public final class SongDeletionPolicy {
    private SongDeletionPolicy() { }

    public static void require(TransportState transport, boolean recording, boolean preloading,
                               PlaylistInfo playlist, boolean playlistContentsComplete,
                               BrowserItem item) {
        if (item == null || !item.isPlayableSong() || item.path() == null)
            throw new IllegalArgumentException("Only songs can be deleted.");
        // The separate recording flag and the transport state each block deletion, so either one
        // reporting recording is enough.
        if (recording || transport == TransportState.RECORDING)
            throw new IllegalStateException("Songs cannot be deleted while recording.");
        if (preloading) throw new IllegalStateException("Wait until the song has loaded.");
        if (transport != TransportState.STOPPED)
            throw new IllegalStateException("Stop playback before deleting a song.");
        // Without the playlist's contents, a song of the loaded playlist cannot be ruled out.
        if (!playlistContentsComplete || playlist != null && playlist.isLoaded() && !playlist.isKnown())
            throw new IllegalStateException("Wait until the playlist has loaded.");
        // indexOf matches the item's path against the loaded playlist, and a result of 0 or more
        // means the song is in it; with no playlist, or none loaded, deletion goes ahead.
        if (playlist != null && playlist.isLoaded() && playlist.indexOf(item.path()) >= 0)
            throw new IllegalStateException("The song is in the loaded playlist. Exit the playlist first.");
    }
}
