package com.js.uremote.playlist;

import java.util.List;

/** Plays a virtual playlist by cueing the device playlist's songs one after another. */
public final class VirtualPlaylistPlayback {
    public record Entry(String path, PlaylistStartAction action, int delaySeconds) { }

    public record Status(String name, List<Entry> entries, int countdownSeconds) { }

    private volatile boolean armed;

    public boolean armed() {
        return armed;
    }

    public synchronized Status status(Object session, PlaylistInfo info, long nowNanos) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public synchronized boolean stalePosition(Object session, String title, long observedAtNanos) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public synchronized void arm(Object session, PlaylistInfo info, List<Entry> entries, String name) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public synchronized void clear() {
        armed = false;
    }

    public synchronized void cancelTransition() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public synchronized boolean shouldPlay(Object session, PlaylistInfo info, String transport,
                                           String title, int durationSeconds, int remainingSeconds,
                                           boolean preloading, boolean loopEnabled, long nowNanos) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public synchronized int takeCueIndex() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public synchronized void playSent(String title, long sentAtNanos) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }
}
