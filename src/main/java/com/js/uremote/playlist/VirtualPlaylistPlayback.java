/*
 * Tracks one armed virtual playlist against the device state it is polled with, and decides on
 * each poll what the caller should send. The caller repeatedly passes the session, playlist and
 * transport to shouldPlay. It then reads takeCueIndex for a song to select; when shouldPlay
 * returned true, it sends play and reports that through playSent. status and stalePosition serve
 * the display, giving the countdown and whether a shown position predates the last play. The
 * object's monitor guards all state except the volatile armed flag, and any change of session or
 * playlist contents disarms it.
 */
package com.js.uremote.playlist;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Plays a virtual playlist by cueing the device playlist's songs one after another. Arming cues
 * the first entry. A cued entry is selected on the device (takeCueIndex), then started by its
 * action: PLAY at once, DELAYED_PLAY after its delay (the countdown), WAIT not at all, so the user
 * starts it. When a song of the virtual playlist ends by itself, the next entry is cued; after the
 * last one the playlist disarms. A user's stop, transport or selection cancels the pending
 * transition (cancelTransition), and the song the user plays next continues the order.
 */
public final class VirtualPlaylistPlayback {
    /**
     * delaySeconds is read only for DELAYED_PLAY.
     */
    public record Entry(String path, PlaylistStartAction action, int delaySeconds) { }

    public record Status(String name, List<Entry> entries, int countdownSeconds) {
        public Status {
            entries = List.copyOf(entries);
        }
    }

    /** A stop with this much left or less counts as the song's own end. */
    private static final int END_SECONDS = 2;
    /** A cue or play not yet reflected by the device is sent again after this. */
    private static final long RESEND_NANOS = TimeUnit.SECONDS.toNanos(2);
    /**
     * How long stalePosition keeps treating a song as stale when the caller has no sample time to
     * compare.
     */
    private static final long STALE_NANOS = TimeUnit.SECONDS.toNanos(3);

    /**
     * Volatile so armed() can read it without taking the lock. arm sets it last, after the rest of
     * the state is in place.
     */
    private volatile boolean armed;
    /**
     * An opaque identity compared with equals. A different session passed to shouldPlay disarms
     * the playback.
     */
    private Object session;
    private PlaylistInfo playlist;
    private List<Entry> entries = List.of();
    private String name;
    /** The entry being cued and started, or -1 while no transition is pending. */
    private int target = -1;
    /**
     * Nanosecond times, where 0 means not yet. readyAt is when the device first showed the target
     * song as current, cueAt is when a cue was last requested, and playAt is when a play was last
     * requested or sent.
     */
    private long readyAt, cueAt, playAt;
    /**
     * An index into the device playlist for the caller to select. It is handed out once by
     * takeCueIndex and reset at the start of every shouldPlay.
     */
    private int cue = -1;
    /** The entry playing or last played, or -1 when the device plays something else. */
    private int playing = -1;
    /**
     * wasPlaying records that the last poll was PLAYING, and sawPlaying that PLAYING was seen
     * since the last stop. cancelled records that the user interrupted, so the next stop does not
     * advance.
     */
    private boolean wasPlaying, sawPlaying, cancelled;
    /**
     * The remaining seconds at the last PLAYING poll. A later stop is judged against it.
     */
    private int lastRemaining;
    /**
     * sentTitle and sentAt describe the last play sent; stalePosition reads them until a fresh
     * sample clears sentTitle.
     */
    private String sentTitle;
    private long sentAt;

    public boolean armed() {
        return armed;
    }

    public synchronized Status status(Object session, PlaylistInfo info, long nowNanos) {
        // Returns null, meaning nothing to show, when disarmed, for another session, or once the
        // playlist's path or songs differ from the armed one.
        if (!armed || !Objects.equals(session, this.session) || !samePlaylist(info)) return null;
        int countdown = 0;
        if (target >= 0 && entries.get(target).action() == PlaylistStartAction.DELAYED_PLAY) {
            long total = TimeUnit.SECONDS.toNanos(entries.get(target).delaySeconds());
            long left = readyAt == 0 ? total : total - (nowNanos - readyAt);
            // Ceiling division to whole seconds. Until the device shows the song, readyAt is 0 and
            // the full delay is shown. For example, with a 5 s delay and 1.2 s elapsed, 3.8e9 ns
            // is left, and (3.8e9 + 999999999) / 1e9 = 4. An overrun is clamped to 0.
            countdown = (int) Math.max(0, (left + 999_999_999L) / 1_000_000_000L);
        }
        return new Status(name, entries, countdown);
    }

    /**
     * True while the song this playback started has no position sample taken after the play was
     * sent; without any sample, for at most 3 s.
     */
    public synchronized boolean stalePosition(Object session, String title, long observedAtNanos) {
        if (!armed || sentTitle == null || !Objects.equals(session, this.session)
                || !Objects.equals(title, sentTitle)) return false;
        // Nanosecond times are compared by subtraction, which stays correct across wraparound.
        // With a sample time, the position is stale while that sample was taken before the play
        // was sent.
        boolean stale = observedAtNanos == 0 ? System.nanoTime() - sentAt < STALE_NANOS
                : observedAtNanos - sentAt < 0;
        // Once a fresh sample is seen, the title is forgotten, so later calls return false without
        // comparing times.
        if (!stale) sentTitle = null;
        return stale;
    }

    /** Every entry's song must be in the loaded playlist; the first entry is cued. */
    public synchronized void arm(Object session, PlaylistInfo info, List<Entry> entries, String name) {
        // Every entry is validated before clear(), so an arm that fails leaves the current
        // playback untouched.
        if (entries.isEmpty()) throw new IllegalArgumentException("The Virtual Playlist has no songs.");
        for (Entry entry : entries) {
            // Membership is checked through indexOf, so the path's case and slashes do not matter.
            if (info.indexOf(entry.path()) < 0) {
                throw new IllegalStateException("A song of the Virtual Playlist is not in the loaded playlist: "
                        + entry.path());
            }
        }
        clear();
        this.session = session;
        this.playlist = info;
        this.entries = List.copyOf(entries);
        this.name = name;
        // Begins at entry 0 with no pending cue. The first shouldPlay then cues it, unless the
        // device already shows that song.
        begin(0);
        armed = true;
    }

    public synchronized void clear() {
        armed = false;
        session = null;
        playlist = null;
        entries = List.of();
        name = null;
        target = cue = playing = -1;
        readyAt = cueAt = playAt = 0;
        wasPlaying = sawPlaying = cancelled = false;
        sentTitle = null;
    }

    /** Drops a pending cue or countdown, and keeps the next stop from counting as a song's end. */
    public synchronized void cancelTransition() {
        // Only the pending transition is dropped. The playback stays armed and playing is kept, so
        // the song the user starts next is still matched to an entry.
        target = cue = -1;
        cancelled = true;
    }

    public synchronized boolean shouldPlay(Object session, PlaylistInfo info, String transport,
                                           String title, int durationSeconds, int remainingSeconds,
                                           boolean preloading, boolean loopEnabled, long nowNanos) {
        // A cue that was not taken before the next poll is discarded. It is requested again only
        // after RESEND_NANOS.
        cue = -1;
        if (!armed) return false;
        // A new session, or a playlist whose path or songs changed, disarms completely instead of
        // cueing into a different list.
        if (!Objects.equals(session, this.session) || !samePlaylist(info)) {
            clear();
            return false;
        }
        int current = info.currentIndex();
        if ("PLAYING".equals(transport) || "PAUSED".equals(transport)) {
            boolean playingNow = "PLAYING".equals(transport);
            // Looks for the device's current song among the entries after the one playing, so
            // repeated songs resolve in playlist order.
            int entry = entryAt(current);
            // Starting to play, or a new song, makes an earlier cancel stale.
            if (playingNow && (!wasPlaying || entry != playing)) cancelled = false;
            // Playback of any song ends the transition: ours has started or the user took over.
            target = -1;
            playing = entry;
            if (playingNow) {
                sawPlaying = true;
                // Only PLAYING polls update the remaining time, so the value judged at a stop
                // comes from the last moment the song actually ran.
                lastRemaining = remainingSeconds;
            }
            wasPlaying = playingNow;
            return false;
        }
        wasPlaying = false;
        // RECORDING, UNKNOWN and any other state neither advance nor cue. wasPlaying is still
        // cleared.
        if (!"STOPPED".equals(transport)) return false;
        if (sawPlaying) {
            // A song of this playlist that stopped at its end, not by the user or in a loop, moves on.
            boolean ended = !cancelled && !loopEnabled && playing >= 0
                    && (durationSeconds <= 0 || lastRemaining <= END_SECONDS);
            sawPlaying = false;
            cancelled = false;
            if (ended) {
                // After the last entry ends, the playback disarms instead of wrapping to the
                // first.
                if (playing + 1 >= entries.size()) {
                    clear();
                    return false;
                }
                begin(playing + 1);
            }
        }
        // Nothing is cued or started while no entry is pending or the device is still preloading.
        if (target < 0 || preloading) return false;
        // arm checked that every entry's song exists, and samePlaylist keeps the songs unchanged,
        // so wanted is a valid index.
        int wanted = info.indexOf(entries.get(target).path());
        if (current != wanted) {
            // Resetting readyAt restarts the countdown from the moment the device actually reaches
            // the song.
            readyAt = 0;
            // Cues are repeated no more often than every RESEND_NANOS while the device has not
            // moved to the wanted song.
            if (cueAt == 0 || nowNanos - cueAt >= RESEND_NANOS) {
                cue = wanted;
                cueAt = nowNanos;
            }
            return false;
        }
        if (readyAt == 0) readyAt = nowNanos;
        Entry entry = entries.get(target);
        boolean start = switch (entry.action()) {
            case PLAY -> true;
            case DELAYED_PLAY -> nowNanos - readyAt >= TimeUnit.SECONDS.toNanos(entry.delaySeconds());
            case WAIT -> false;
        };
        // Reads as !start || (playAt != 0 && too soon). A start that is due is held back while a
        // play sent less than 2 s ago is still unanswered.
        if (!start || playAt != 0 && nowNanos - playAt < RESEND_NANOS) return false;
        // Taken now too, so a play the device refuses is retried only after the resend time.
        playAt = nowNanos;
        return true;
    }

    public synchronized int takeCueIndex() {
        // Returns -1 when there is nothing to cue. Each cue is handed out once.
        int result = cue;
        cue = -1;
        return result;
    }

    public synchronized void playSent(String title, long sentAtNanos) {
        // Replaces the time recorded in shouldPlay with the actual send time, so both the resend
        // wait and the staleness check count from the send.
        playAt = sentAtNanos;
        sentTitle = title;
        sentAt = sentAtNanos;
    }

    private void begin(int entry) {
        target = entry;
        // Zeroed times make the new entry cue at once and restart its countdown.
        readyAt = cueAt = playAt = 0;
        cue = -1;
    }

    private boolean samePlaylist(PlaylistInfo info) {
        // Only a LOADED playlist with the same path and an equal song list counts as the same. A
        // reload with different contents therefore disarms.
        return info != null && playlist != null && info.isKnown()
                && Objects.equals(info.path(), playlist.path())
                && info.songs().equals(playlist.songs());
    }

    /** The entry for the device's current song: the first that matches in order after the one playing. */
    private int entryAt(int index) {
        // A current index outside the song list, such as -1, belongs to no entry.
        if (index < 0 || index >= playlist.songs().size()) return -1;
        String path = PlaylistInfo.normal(playlist.songs().get(index).path());
        for (int step = 1; step <= entries.size(); step++) {
            // The search starts after the playing entry and wraps around. With 3 entries and
            // playing 2, it tries 0, 1, 2; with playing -1, it also tries 0, 1, 2. If the current
            // song is not among the entries, the result is -1.
            int candidate = Math.floorMod(playing + step, entries.size());
            if (PlaylistInfo.normal(entries.get(candidate).path()).equals(path)) return candidate;
        }
        return -1;
    }
}
