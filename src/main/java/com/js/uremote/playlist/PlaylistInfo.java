package com.js.uremote.playlist;

import java.util.List;

/** The device's playlist mode: the loaded playlist file and its songs once they are known. */
public record PlaylistInfo(PlaylistStatus status, String path, List<PlaylistSong> songs,
                           int currentIndex) {
    public PlaylistInfo {
        songs = songs == null ? List.of() : List.copyOf(songs);
    }

    /** Playlist mode: a playlist is loaded, whether or not its contents have arrived. */
    public boolean isLoaded() {
        return status != PlaylistStatus.NOT_LOADED;
    }

    /** The contents are known once loading has finished. */
    public boolean isKnown() {
        return status == PlaylistStatus.LOADED;
    }
}
