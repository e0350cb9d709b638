package com.js.uremote.browser;

import com.js.uremote.playlist.PlaylistInfo;
import com.js.uremote.transport.TransportState;

/** Whether a song may be deleted from the device's drive. */
public final class SongDeletionPolicy {
    private SongDeletionPolicy() { }

    public static void require(TransportState transport, boolean recording, boolean preloading,
                               PlaylistInfo playlist, boolean playlistContentsComplete,
                               BrowserItem item) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }
}
