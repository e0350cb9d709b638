/*
 * Keeps the web view of the device's playlist in step with what the backend reports, and runs the
 * open, select and exit actions against it. Every public method first calls update with the
 * current playlist, which completes, times out or drops the pending action, so reading a snapshot
 * also advances that action. execute checks a request with validate under the monitor and records
 * a Pending. It then calls the device outside the monitor and turns a thrown error into the view's
 * error text. Snapshots are cached by a key holding every value they show, and the revision lets a
 * request prove it was made against the playlist the server still has.
 */
package com.js.uremoteweb;

import com.js.uremote.browser.BrowserItem;
import com.js.uremote.playlist.PlaylistInfo;
import com.js.uremote.playlist.PlaylistStatus;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The device playlist view and its actions: open, select and exit. Like WebBrowser, an action
 * stays pending (the view shows loading) from the moment it is sent until the device reports its
 * result, the connection session changes, or 30 s pass. Requests echo the view's revision.
 */
final class WebPlaylist {
    private final RemoteBackend backend;
    private final WebBrowser browser;
    /**
     * Built JSON is reused while the device, the playlist, the loading flag and both error texts
     * stay equal, so an unchanged view is not rebuilt on every poll.
     */
    private final WebJsonCache<SnapshotKey> snapshots = new WebJsonCache<>();
    /**
     * At most one action at a time, and null when idle. Only execute sets it; update or fail
     * clears it.
     */
    private Pending pending;
    /**
     * Shown until the connection session differs from errorSession, at which point update clears
     * it, so a reconnect drops an old failure.
     */
    private String error;
    private Object errorSession;
    /**
     * The last inputs and output of revision, kept so an unchanged playlist is not hashed again.
     */
    private PlaylistInfo revisionInfo;
    private String revisionDevice, revision;

    /** An action sent or being sent; target is the playlist path for open, index for select. */
    private record Pending(String action, String target, int index, Object session,
            long startedNanos, String exitError, PlaylistInfo before) {}
    /**
     * Equality of this record decides whether the cached snapshot JSON may be reused, so every
     * input the JSON depends on must be a component; revision needs none of its own because it is
     * derived from deviceId and info.
     */
    private record SnapshotKey(String deviceId, PlaylistInfo info, boolean loading, String error,
            String exitError) {}

    WebPlaylist(RemoteBackend backend, WebBrowser browser) {
        this.backend = backend;
        this.browser = browser;
    }

    /** The playlist of the connected device, or null while none is known for it. */
    private PlaylistInfo current() {
        RemoteBackend.State state = backend.state();
        // A playlist still held for a previously connected device is ignored by the device id
        // check below.
        RemoteBackend.Playlist playlist = state.connected() ? backend.playlist() : null;
        return playlist != null && Objects.equals(state.deviceId(), playlist.deviceId())
                ? playlist.info() : null;
    }

    /**
     * True only for a loaded playlist, and null counts as not loaded; this is the view's playlist
     * mode.
     */
    private static boolean mode(PlaylistInfo info) {
        return info != null && info.isLoaded();
    }

    /** Completes, fails or drops the pending action from what the device now reports. */
    private void update(PlaylistInfo info) {
        Object session = backend.connectionSession();
        // A failure belongs to the session it happened in, so after a reconnect it is cleared even
        // when no action is pending.
        if (error != null && !Objects.equals(errorSession, session)) error = null;
        if (pending == null) return;
        // A disconnect or a new session abandons the action without an error, since the device
        // that would answer it is gone.
        if (!backend.state().connected() || !Objects.equals(pending.session(), session)) {
            pending = null;
            return;
        }
        // open is done once a known, loaded playlist shows the requested path, or once any loaded,
        // known playlist differs from the one seen at start. exit is done once nothing is loaded,
        // and select once the current index matches.
        boolean done = switch (pending.action()) {
            case "open" -> mode(info) && info.isKnown() && (Objects.equals(pending.target(), info.path())
                    || !Objects.equals(pending.before(), info));
            case "exit" -> !mode(info);
            default -> mode(info) && info.currentIndex() == pending.index();
        };
        // A failed exit counts only as an exitError different from the one recorded when the exit
        // started, so an older failure does not end a later exit.
        String exitError = backend.playlistExitError();
        if (done || pending.action().equals("exit") && exitError != null
                && !exitError.equals(pending.exitError())) {
            // A failed exit is shown through exitError.
            pending = null;
        } else if (System.nanoTime() - pending.startedNanos() > TimeUnit.SECONDS.toNanos(30)) {
            // Example: an open sent at t=0 and still unconfirmed when update runs after t=30 s
            // gets the open message. update runs only when something calls it, so the timeout
            // takes effect at the next poll.
            fail(pending.action().equals("open") ? "The playlist could not be opened."
                    : pending.action().equals("exit") ? "The playlist could not be closed."
                    : "The song could not be selected.");
        }
    }

    /**
     * Needs a pending action, because the error is tied to that action's session rather than the
     * current one.
     */
    private void fail(String message) {
        errorSession = pending.session();
        error = message;
        pending = null;
    }

    synchronized void refreshPendingAction() {
        // Skips the work when there is nothing to complete, expire or clear.
        if (pending != null || error != null) update(current());
    }

    /**
     * Returns true when no playlist action is in flight, after completing any action the device
     * has already confirmed.
     */
    synchronized boolean indexIdle() {
        update(current());
        return pending == null;
    }

    synchronized WebJsonCache.Fragment snapshotJson() {
        PlaylistInfo info = current();
        update(info);
        // deviceId is null while disconnected, which also hides exitError and makes the revision
        // hash the text null.
        String deviceId = backend.state().connected() ? backend.state().deviceId() : null;
        // loading covers both this server's own pending action and a load the device reports on
        // its own.
        boolean loading = pending != null || info != null && info.status() == PlaylistStatus.LOADING;
        String exitError = deviceId == null ? null : backend.playlistExitError();
        SnapshotKey key = new SnapshotKey(deviceId, info, loading, error, exitError);
        // The supplier runs only when the key differs from the cached one.
        return snapshots.get(key, () -> {
            JSONArray songs = new JSONArray();
            if (info != null) {
                for (var song : info.songs()) {
                    songs.put(new JSONObject().put("title", nullable(song.title()))
                            .put("path", nullable(song.path())));
                }
            }
            return new JSONObject()
                    .put("deviceId", nullable(deviceId))
                    .put("mode", mode(info))
                    .put("loading", loading)
                    .put("known", info != null && info.isKnown())
                    .put("path", nullable(mode(info) ? info.path() : null))
                    .put("songs", songs)
                    .put("currentIndex", mode(info) ? info.currentIndex() : -1)
                    .put("revision", revision(deviceId, info))
                    .put("error", nullable(error))
                    .put("exitError", nullable(exitError));
        });
    }

    /** The cached text is re-parsed, so callers may change the result. */
    synchronized JSONObject snapshot() {
        return new JSONObject(snapshotJson().toJSONString());
    }

    /**
     * SHA-256 hex of the device id and the playlist's status, path and songs. The current index is
     * left out, so moving through the playlist does not invalidate a selection.
     */
    private String revision(String deviceId, PlaylistInfo info) {
        // This is a cache hit only when the device and the playlist equal the last hashed pair;
        // the first call always hashes because revision starts null.
        if (revision != null && Objects.equals(revisionDevice, deviceId)
                && Objects.equals(revisionInfo, info)) return revision;
        // Example: device d with nothing loaded hashes "d\nnone". The songs part uses the list's
        // string form, so it changes whenever any song's string form changes.
        String text = deviceId + "\n" + (info == null ? "none"
                : info.status() + "\n" + info.path() + "\n" + info.songs());
        try {
            revision = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
        revisionDevice = deviceId;
        revisionInfo = info;
        return revision;
    }

    /**
     * Throws before anything is sent. The checks run in order: transport control, recording,
     * device id, idle, then the action's own checks, so the first failing condition decides the
     * message.
     */
    synchronized void validate(String action, JSONObject input) throws IOException {
        backend.requireTransportControl();
        RemoteBackend.State state = backend.state();
        PlaylistInfo info = current();
        update(info);
        if (state.recording() || "RECORDING".equals(state.transport())) {
            throw new IllegalStateException("Stop recording first.");
        }
        if (!state.connected() || !Objects.equals(state.deviceId(), input.optString("deviceId"))) {
            throw new IllegalStateException("The device has changed. Refresh the playlist.");
        }
        // A second request while one is pending, or while the device is loading, is refused rather
        // than queued.
        if (pending != null || info != null && info.status() == PlaylistStatus.LOADING) {
            throw new IllegalStateException("Wait until the playlist action has completed.");
        }
        switch (action) {
            // The browser checks the listing's revision and the selected item.
            case "open" -> browser.selectedPlaylist(input);
            case "exit", "select" -> {
                if (!mode(info)) throw new IllegalStateException("No playlist is loaded.");
                // A matching revision shows the client saw the same song list, so an index chosen
                // on an older listing cannot select a different song.
                if (!revision(state.deviceId(), info).equals(input.optString("revision"))) {
                    throw new IllegalStateException("The playlist has changed. Select again.");
                }
                if (action.equals("select")) {
                    if (state.preloading()) {
                        throw new IllegalStateException("Wait until the song has finished pre-loading.");
                    }
                    index(input, info);
                }
            }
            default -> throw new IllegalArgumentException("Unknown playlist action.");
        }
    }

    /** A whole JSON number naming a song of the playlist: 2 and 2.0 pass, 2.5 and "2" do not. */
    private static int index(JSONObject input, PlaylistInfo info) {
        // Example: with three songs, 3 and -1 fail. A Long too large for int truncates in
        // intValue, differs from its double value and is refused.
        if (input.opt("index") instanceof Number n && n.doubleValue() == n.intValue()
                && n.intValue() >= 0 && n.intValue() < info.songs().size()) return n.intValue();
        throw new IllegalArgumentException("Choose a song in the playlist.");
    }

    /**
     * Validation and the Pending record are made in one synchronized block, so no other action can
     * start between the check and marking this one pending.
     */
    void execute(String action, JSONObject input) throws IOException {
        BrowserItem item = null;
        int index = -1;
        Pending started;
        synchronized (this) {
            validate(action, input);
            PlaylistInfo info = current();
            if (action.equals("open")) item = browser.selectedPlaylist(input);
            if (action.equals("select")) index = index(input, info);
            // The exit error present now is stored so that only a newer one counts as this exit's
            // failure. The playlist present now is stored so that open can detect any change.
            started = new Pending(action, item == null ? null : item.path(), index,
                    backend.connectionSession(), System.nanoTime(), backend.playlistExitError(), info);
            pending = started;
            error = null;
        }
        // The device call runs outside the monitor, so the status keeps showing loading meanwhile.
        boolean browserHeld = false;
        try {
            switch (action) {
                case "open" -> backend.openPlaylist(item);
                case "select" -> backend.selectPlaylistSong(index);
                default -> {
                    // Leaving playlist mode changes what the device's browser lists, so no browser
                    // action may run while the exit is sent.
                    if (!browser.queue()) {
                        throw new IllegalStateException("Wait until the browser action has completed.");
                    }
                    browserHeld = true;
                    backend.exitPlaylist();
                }
            }
        } catch (IOException | RuntimeException e) {
            synchronized (this) {
                // Only the action this call started is failed; if update has already cleared or
                // replaced it, the error is left alone.
                if (pending == started) fail(e.getMessage() == null ? "Playlist action failed." : e.getMessage());
            }
            throw e;
        } finally {
            // Released in finally so that a failed exit does not leave the browser blocked.
            if (browserHeld) browser.dequeue();
        }
        // The playlists folder cannot be browsed while a playlist is loaded, so a browser showing
        // it goes back to the root.
        if (action.equals("open") && WebBrowser.isPlaylistsPath(browser.snapshot().optString("path", null))) {
            browser.executeRecovery("root", "/");
        }
    }

    private static Object nullable(String value) {
        return value == null ? JSONObject.NULL : value;
    }
}
