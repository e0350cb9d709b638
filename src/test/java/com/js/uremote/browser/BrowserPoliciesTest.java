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
    private static final PlaylistInfo NONE = new PlaylistInfo(PlaylistStatus.NOT_LOADED, null, List.of(), -1);

    @Test
    void selectionFollowsTransportAndPlaylistMode() {
        assertEquals("insert", BrowserSelectionPolicy.songAction(STOPPED, true));
        assertEquals("insert", BrowserSelectionPolicy.songAction(PLAYING, true));
        assertEquals("load", BrowserSelectionPolicy.songAction(STOPPED, false));
        assertEquals("load", BrowserSelectionPolicy.songAction(UNKNOWN, false));
        assertEquals("next", BrowserSelectionPolicy.songAction(PAUSED, false));

        for (BrowserItemType type : BrowserItemType.values()) {
            BrowserSelectionPolicy.requireItem(STOPPED, false, type, "/#PLAYLISTS/a");
            assertThrows(IllegalStateException.class,
                    () -> BrowserSelectionPolicy.requireItem(RECORDING, false, type, "/a"));
        }
        BrowserSelectionPolicy.requireItem(PLAYING, true, BrowserItemType.WAV, "/a.wav");
        BrowserSelectionPolicy.requireItem(PLAYING, true, BrowserItemType.FOLDER, "/Live");
        BrowserSelectionPolicy.requireItem(STOPPED, true, BrowserItemType.UP, "/#Playlists");
        assertThrows(IllegalStateException.class,
                () -> BrowserSelectionPolicy.requireItem(PLAYING, false, BrowserItemType.PLAYLIST, "/#PLAYLISTS/p"));
        assertThrows(IllegalStateException.class,
                () -> BrowserSelectionPolicy.requireItem(STOPPED, true, BrowserItemType.PLAYLIST, "/#PLAYLISTS/p"));
        assertThrows(IllegalStateException.class,
                () -> BrowserSelectionPolicy.requireItem(STOPPED, true, BrowserItemType.FOLDER, "/#playlists/x"));
        BrowserSelectionPolicy.requireItem(STOPPED, true, BrowserItemType.FOLDER, "/#PLAYLISTSX");
        assertThrows(IllegalArgumentException.class,
                () -> BrowserSelectionPolicy.requireItem(STOPPED, false, BrowserItemType.FOLDER, "Live"));
        assertThrows(IllegalArgumentException.class,
                () -> BrowserSelectionPolicy.requireItem(STOPPED, false, BrowserItemType.FOLDER, null));
    }

    @Test
    void deletionNeedsAStoppedDeviceAndASongOutsideTheLoadedPlaylist() {
        SongDeletionPolicy.require(STOPPED, false, false, NONE, true, SONG);
        SongDeletionPolicy.require(STOPPED, false, false, null, true,
                new BrowserItem("x.wav", "/x.wav", BrowserItemType.WAV, 1));
        assertThrows(IllegalArgumentException.class, () -> SongDeletionPolicy.require(STOPPED, false, false, NONE, true,
                new BrowserItem("Live", "/Live", BrowserItemType.FOLDER, 1)));
        refused(STOPPED, true, false, NONE, true);
        refused(RECORDING, false, false, NONE, true);
        refused(STOPPED, false, true, NONE, true);
        for (TransportState t : List.of(PLAYING, PAUSED, UNKNOWN)) refused(t, false, false, NONE, true);
        refused(STOPPED, false, false, null, false);

        PlaylistInfo loading = new PlaylistInfo(PlaylistStatus.LOADING, "/#PLAYLISTS/p", List.of(), -1);
        refused(STOPPED, false, false, loading, true);
        PlaylistInfo other = new PlaylistInfo(PlaylistStatus.LOADED, "/#PLAYLISTS/p",
                List.of(new PlaylistSong("Other", "Live/Other")), 0);
        SongDeletionPolicy.require(STOPPED, false, false, other, true, SONG);
        PlaylistInfo holding = new PlaylistInfo(PlaylistStatus.LOADED, "/#PLAYLISTS/p",
                List.of(new PlaylistSong("Other", "Live/Other"), new PlaylistSong("Song", "live/song/")), 0);
        refused(STOPPED, false, false, holding, true);
    }

    private static void refused(TransportState t, boolean recording, boolean preloading, PlaylistInfo p, boolean complete) {
        assertThrows(IllegalStateException.class,
                () -> SongDeletionPolicy.require(t, recording, preloading, p, complete, SONG));
    }
}
