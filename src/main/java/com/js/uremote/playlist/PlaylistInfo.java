/*
 * Describes the device's playlist: its loading state, file path, songs and current index. Song
 * lookup normalises paths so that case and slashes do not matter.
 */
package com.js.uremote.playlist;

import java.util.List;
import java.util.Locale;

/** The device's playlist mode: the loaded playlist file and its songs once they are known. */
public record PlaylistInfo(PlaylistStatus status, String path, List<PlaylistSong> songs,
                           int currentIndex) {
    public PlaylistInfo {
        // A null song list becomes an empty one; otherwise the list is copied and made
        // unmodifiable.
        songs = songs == null ? List.of() : List.copyOf(songs);
    }

    /** Playlist mode: a playlist is loaded, whether or not its contents have arrived. */
    public boolean isLoaded() {
        // LOADING also counts as loaded here; only isKnown requires the contents to have arrived.
        return status != PlaylistStatus.NOT_LOADED;
    }

    /** The contents are known once loading has finished. */
    public boolean isKnown() {
        return status == PlaylistStatus.LOADED;
    }

    /** The index of the first song with this path, or -1. */
    public int indexOf(String path) {
        String wanted = normal(path);
        for (int i = 0; i < songs.size(); i++) {
            // The first match wins, so a song listed twice always resolves to its earlier
            // position.
            if (normal(songs.get(i).path()).equals(wanted)) return i;
        }
        return -1;
    }

    /** Song paths compare without case, with a leading slash and without a trailing one. */
    static String normal(String path) {
        // Null becomes "", but the empty string becomes "/". Only one trailing slash is removed.
        // For example, "Songs/A.wav/" becomes "/Songs/A.wav/", then "/Songs/A.wav", then
        // "/songs/a.wav".
        String p = path == null ? "" : path.startsWith("/") ? path : "/" + path;
        if (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p.toLowerCase(Locale.ROOT);
    }
}
