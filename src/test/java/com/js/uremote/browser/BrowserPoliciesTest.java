/*
 * Unit tests for the two browser policies that guard song actions: which action a selected song
 * maps to, and when an item may be selected or a song deleted. Each refusal case changes one flag
 * or state away from an allowed baseline, so each one shows which single condition triggers the
 * refusal.
 */
package com.js.uremote.browser;

import static com.js.uremote.transport.TransportState.*;
import static org.junit.jupiter.api.Assertions.*;

import com.js.uremote.playlist.PlaylistInfo;
import com.js.uremote.playlist.PlaylistSong;
import com.js.uremote.playlist.PlaylistStatus;
import com.js.uremote.transport.TransportState;
import java.util.List;
import org.junit.jupiter.api.Test;

class BrowserPoliciesTest {
    private static final BrowserItem SONG = new BrowserItem("Song", "/Live/Song", BrowserItemType.MULTITRACK, 3);
    /**
     * A playlist that is not loaded, used as the baseline that blocks nothing.
     */
    private static final PlaylistInfo NONE = new PlaylistInfo(PlaylistStatus.NOT_LOADED, null, List.of(), -1);

    @Test
    void selectionFollowsTransportAndPlaylistMode() {
        // The second argument is playlist mode. The expected mapping is insert when playing in it,
        // next when paused outside it, and load when stopped outside it.
        assertEquals("insert", BrowserSelectionPolicy.songAction(PLAYING, true));
        assertEquals("next", BrowserSelectionPolicy.songAction(PAUSED, false));
        assertEquals("load", BrowserSelectionPolicy.songAction(STOPPED, false));

        BrowserSelectionPolicy.requireItem(STOPPED, false, BrowserItemType.PLAYLIST, "/#PLAYLISTS/p");
        // In playlist mode a folder whose path merely begins with the same letters as the
        // playlists folder is allowed, while a path under a lowercase playlists prefix is refused.
        BrowserSelectionPolicy.requireItem(STOPPED, true, BrowserItemType.FOLDER, "/#PLAYLISTSX");
        assertThrows(IllegalStateException.class,
                () -> BrowserSelectionPolicy.requireItem(RECORDING, false, BrowserItemType.WAV, "/a.wav"));
        assertThrows(IllegalStateException.class,
                () -> BrowserSelectionPolicy.requireItem(PLAYING, false, BrowserItemType.PLAYLIST, "/#PLAYLISTS/p"));
        assertThrows(IllegalStateException.class,
                () -> BrowserSelectionPolicy.requireItem(STOPPED, true, BrowserItemType.PLAYLIST, "/#PLAYLISTS/p"));
        assertThrows(IllegalStateException.class,
                () -> BrowserSelectionPolicy.requireItem(STOPPED, true, BrowserItemType.FOLDER, "/#playlists/x"));
        // A path without a leading slash is an argument error rather than a state error.
        assertThrows(IllegalArgumentException.class,
                () -> BrowserSelectionPolicy.requireItem(STOPPED, false, BrowserItemType.FOLDER, "Live"));
    }

    @Test
    void deletionNeedsAStoppedDeviceAndASongOutsideTheLoadedPlaylist() {
        // A folder is refused as an argument error, even with every state flag allowing deletion.
        assertThrows(IllegalArgumentException.class, () -> SongDeletionPolicy.require(STOPPED, false, false, NONE, true,
                new BrowserItem("Live", "/Live", BrowserItemType.FOLDER, 1)));
        refused(STOPPED, true, false, NONE, true);
        refused(STOPPED, false, true, NONE, true);
        refused(PAUSED, false, false, NONE, true);
        // With complete false, a null playlist is refused.
        refused(STOPPED, false, false, null, false);
        refused(STOPPED, false, false, new PlaylistInfo(PlaylistStatus.LOADING, "/#PLAYLISTS/p", List.of(), -1), true);
        PlaylistInfo other = new PlaylistInfo(PlaylistStatus.LOADED, "/#PLAYLISTS/p",
                List.of(new PlaylistSong("Other", "Live/Other")), 0);
        // Deletion is allowed while the loaded playlist holds only other songs.
        SongDeletionPolicy.require(STOPPED, false, false, other, true, SONG);
        PlaylistInfo holding = new PlaylistInfo(PlaylistStatus.LOADED, "/#PLAYLISTS/p",
                List.of(new PlaylistSong("Other", "Live/Other"), new PlaylistSong("Song", "live/song/")), 0);
        // The test expects "live/song/" to match "/Live/Song", so a playlist song path counts as
        // the same song regardless of letter case and of a leading or trailing slash.
        refused(STOPPED, false, false, holding, true);
    }

    private static void refused(TransportState t, boolean recording, boolean preloading, PlaylistInfo p, boolean complete) {
        assertThrows(IllegalStateException.class,
                () -> SongDeletionPolicy.require(t, recording, preloading, p, complete, SONG));
    }
}
