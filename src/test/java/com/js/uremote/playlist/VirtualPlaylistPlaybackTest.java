/*
 * Drives one VirtualPlaylistPlayback through arm, cue, play, song end and disarm. A made-up
 * nanosecond clock is passed into every call, so resend windows can be checked without sleeping.
 * Each tick reports the device state as the poller would, and the test then reads the queued cue
 * index or the play decision. The same instance is shared by all steps of a test, so the order of
 * calls is the scenario itself.
 */
package com.js.uremote.playlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.js.uremote.playlist.VirtualPlaylistPlayback.Entry;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The transitions of an armed virtual playlist, on a made-up clock. */
class VirtualPlaylistPlaybackTest {
    /**
     * One second in nanoseconds; every "now" passed to the playback is a multiple of it.
     */
    private static final long S = 1_000_000_000L;
    /**
     * These paths differ in case and slashes from the armed entries "/A" and "c", which still
     * resolve to songs 0 and 2.
     */
    private static final List<PlaylistSong> SONGS = List.of(new PlaylistSong("A", "/a"),
            new PlaylistSong("B", "b"), new PlaylistSong("C", "/c/"));
    private final VirtualPlaylistPlayback playback = new VirtualPlaylistPlayback();

    /**
     * A loaded playlist whose current song is the given index.
     */
    private static PlaylistInfo at(int index) {
        return new PlaylistInfo(PlaylistStatus.LOADED, "/set.upl", SONGS, index);
    }

    /**
     * One poll from session s1, reporting the current song's title, a duration of 100 s and the
     * given seconds remaining; it returns true only when play should be sent now.
     */
    private boolean tick(int index, String transport, int remaining, long now) {
        return playback.shouldPlay("s1", at(index), transport, SONGS.get(index).title(), 100,
                remaining, false, false, now);
    }

    @Test
    void cueAndPlayAreNotResentWithinTwoSecondsAndTheLastEndDisarms() {
        // Armed while song 2 is current, so the first entry, song 0, has to be cued before it can
        // play.
        playback.arm("s1", at(2), List.of(new Entry("/A", PlaylistStartAction.PLAY, 0),
                new Entry("c", PlaylistStartAction.WAIT, 0)), "Show");
        // The wrong song is current, so the tick asks for no play and queues a cue to index 0
        // instead.
        assertFalse(tick(2, "STOPPED", 0, S));
        assertEquals(0, playback.takeCueIndex());
        // Only 1 s has passed since the first cue, which is inside the 2 s window, so nothing is
        // queued again.
        assertFalse(tick(2, "STOPPED", 0, 2 * S));
        assertEquals(-1, playback.takeCueIndex(), "no second cue within 2 s");
        // Once song 0 is current, the PLAY entry asks for play.
        assertTrue(tick(0, "STOPPED", 0, 2 * S));
        // Recording the sent play at 2 s keeps the tick at 3 s from asking again.
        playback.playSent("A", 2 * S);
        assertFalse(tick(0, "STOPPED", 0, 3 * S), "play is not sent twice");
        // Playing with 1 s left and then stopped at 0 s counts as the song's end, which moves on
        // to the WAIT entry and cues song 2.
        tick(0, "PLAYING", 1, 4 * S);
        tick(0, "STOPPED", 0, 5 * S);
        assertEquals(2, playback.takeCueIndex());
        tick(2, "PLAYING", 0, 6 * S);
        // The end of the last entry disarms the playback.
        tick(2, "STOPPED", 0, 7 * S);
        assertFalse(playback.armed());
    }

    @Test
    void userStopCancelsTheTransitionAndASessionChangeDisarms() {
        playback.arm("s1", at(0), List.of(new Entry("/a", PlaylistStartAction.WAIT, 0),
                new Entry("/b", PlaylistStartAction.PLAY, 0)), "Show");
        // The user stops near the end, and cancelTransition marks that stop so it starts no
        // transition.
        tick(0, "PLAYING", 1, S);
        playback.cancelTransition();
        tick(0, "STOPPED", 0, 2 * S);
        assertEquals(-1, playback.takeCueIndex());
        // A stop long before the end is no song end either.
        tick(0, "PLAYING", 40, 3 * S);
        tick(0, "STOPPED", 40, 4 * S);
        assertEquals(-1, playback.takeCueIndex());
        // A poll from session s2 sees no status and gets no play, and that change of session
        // leaves the playback disarmed.
        assertNull(playback.status("s2", at(0), 5 * S), "another session sees nothing");
        assertFalse(playback.shouldPlay("s2", at(0), "STOPPED", "A", 100, 0, false, false, 5 * S));
        assertFalse(playback.armed());
    }

    @Test
    void armRefusesSongsOutsideThePlaylistAndNoSongs() {
        // An entry whose path is not in the playlist throws IllegalStateException, an empty list
        // throws IllegalArgumentException, and neither call leaves anything armed.
        assertThrows(IllegalStateException.class, () -> playback.arm("s1", at(0),
                List.of(new Entry("/x", PlaylistStartAction.PLAY, 0)), "Show"));
        assertThrows(IllegalArgumentException.class, () -> playback.arm("s1", at(0), List.of(), "Show"));
        assertFalse(playback.armed());
    }

    @Test
    void positionBeforeThePlayWasSentIsStale() {
        playback.arm("s1", at(0), List.of(new Entry("/a", PlaylistStartAction.PLAY, 0)), "Show");
        // The real clock is used here, and positions are judged against the time the play was
        // sent.
        long sent = System.nanoTime();
        playback.playSent("A", sent);
        // A position sampled before the play for the same title is stale; another title, or a
        // later sample, is not.
        assertTrue(playback.stalePosition("s1", "A", sent - 1));
        assertFalse(playback.stalePosition("s1", "B", sent - 1));
        assertFalse(playback.stalePosition("s1", "A", sent + 1));
        // After the later sample has been seen, even an older sample no longer counts as stale.
        assertFalse(playback.stalePosition("s1", "A", sent - 1), "a fresh sample ends it");
    }
}
