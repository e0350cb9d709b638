/*
 * Tracks the web client's view of the device file browser. It builds cached JSON snapshots of the
 * current folder, checks each browser action against live backend state and a client-supplied
 * listing revision, and runs navigation, song and multitrack opening, deletion, USB index locate
 * and recovery. Navigation is optimistic: beginNavigation records the target plus the backend's
 * read and failure versions, and update later clears the pending state once the catalog reaches
 * the target, or sets an error after a failure or 30 seconds. The queue counters admit one action
 * at a time, except that root or up may join actions that only navigate. execute, deleteSong and
 * executeRecovery take the monitor only around state changes, so their backend calls for locate,
 * recovery and deletion run without it.
 */
package com.js.uremoteweb;

import com.js.uremote.browser.BrowserDirectory;
import com.js.uremote.browser.BrowserItem;
import com.js.uremote.browser.BrowserItemType;
import com.js.uremote.browser.BrowserSelectionPolicy;
import com.js.uremote.browser.SongDeletionPolicy;
import com.js.uremote.device.UsbDriveFormatStatus;
import com.js.uremote.device.UsbDriveStatus;
import com.js.uremote.playlist.PlaylistInfo;
import com.js.uremote.transport.TransportState;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All mutable state below is read and written under this object's monitor. Public entry points are
 * either synchronized or take the monitor explicitly.
 */
final class WebBrowser {
    private final RemoteBackend backend;
    private final WebUsbIndex usbIndex;
    /**
     * Device and path of the pending or failed navigation, plus the message shown to the client.
     * update clears all three when the connection, device or session changes.
     */
    private String targetPath, targetDevice, error;
    /**
     * System.nanoTime at the start of the pending navigation, used for the 30-second timeout in
     * update.
     */
    private long startedNanos;
    private boolean navigating;
    /**
     * queued counts actions admitted by queue; blockingQueued counts the subset whose action is
     * not cancellable, including calls made with a null action.
     */
    private int queued, blockingQueued;
    private BrowserDirectory navigationStart;
    /**
     * Backend read and failure versions captured at beginNavigation. A later nonzero value
     * different from these means a new read or failure has happened since then.
     */
    private long navigationRead, navigationFailure;
    private Object navigationSession;
    /**
     * Non-null while a locate runs outside the monitor; execute compares it by identity to know
     * whether its own locate is still the registered one.
     */
    private LocateAction locating;
    /**
     * One-entry memo for revision, keyed by catalog equality, so repeated snapshots do not rehash
     * an unchanged listing.
     */
    private RemoteBackend.Browser revisionCatalog;
    private String catalogRevision;

    /**
     * Root and up are the actions allowed to escape a stuck or failed navigation.
     */
    static boolean recovery(String action) { return "root".equals(action) || "up".equals(action); }
    private static boolean cancellable(String action) { return recovery(action) || "enter".equals(action)
            || "refresh".equals(action) || "locate".equals(action); }
    synchronized boolean queue() { return queue(null); }
    /**
     * With nothing queued, any action is admitted. Otherwise only root or up are admitted, and
     * only when every queued action is cancellable. Example: an enter is queued (queued=1,
     * blockingQueued=0), so up is admitted. With a song queued (blockingQueued=1), up is refused.
     */
    synchronized boolean queue(String action) {
        if (queued > 0 && (!recovery(action) || blockingQueued != 0)) return false;
        queued++;
        if (!cancellable(action)) blockingQueued++;
        return true;
    }
    synchronized void dequeue() { dequeue(null); }
    /**
     * Must receive the same action string given to queue, or blockingQueued drifts and later
     * recovery is blocked or wrongly allowed.
     */
    synchronized void dequeue(String action) { queued--; if (!cancellable(action)) blockingQueued--; }
    /**
     * Wraps the session so each locate call gets its own object identity, even for equal sessions.
     */
    private record LocateAction(Object session) {}
    /**
     * Record equality over all three parts decides when a cached snapshot can be reused.
     */
    private record SnapshotKey(RemoteBackend.Browser catalog, boolean loading, String error) {}
    private final WebJsonCache<SnapshotKey> snapshots = new WebJsonCache<>();
    /**
     * Keyed by directory so the items array is reused when only loading or error changes.
     */
    private final WebJsonCache<BrowserDirectory> listings = new WebJsonCache<>();

    WebBrowser(RemoteBackend backend) { this(backend, null); }
    WebBrowser(RemoteBackend backend, WebUsbIndex usbIndex) { this.backend = backend; this.usbIndex = usbIndex; }
    /**
     * Runs update first, so a navigation that has finished or a locate from an old session no
     * longer counts as busy.
     */
    synchronized boolean indexIdle() { update(current()); return queued == 0 && !navigating && locating == null; }

    /**
     * Uses the USB index's visible catalog when an index exists, else the backend's. Falls back to
     * an unknown directory for the state's device id when disconnected or when the catalog belongs
     * to another device.
     */
    private RemoteBackend.Browser current() {
        RemoteBackend.State s = backend.state();
        RemoteBackend.Browser b = s.connected()
                ? (usbIndex == null ? backend.browser() : usbIndex.visibleBrowser()) : null;
        return b != null && Objects.equals(s.deviceId(), b.deviceId())
                ? b : new RemoteBackend.Browser(s.deviceId(), BrowserDirectory.unknown());
    }

    /**
     * Hashes the device id and the directory's string form with SHA-256 into hex. Clients echo
     * this value back so validate can reject actions made against an outdated listing.
     */
    private String revision(RemoteBackend.Browser catalog) {
        if (Objects.equals(revisionCatalog, catalog)) return catalogRevision;
        try {
            byte[] key = (catalog.deviceId() + "\n" + catalog.directory()).getBytes(StandardCharsets.UTF_8);
            String result = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(key));
            revisionCatalog = catalog;
            catalogRevision = result;
            return result;
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    /**
     * Settles the pending navigation. First the locate is dropped if its session ended. Then, in
     * order: a lost connection, different device or new session discards the target entirely;
     * reaching the target clears pending state; a failure or timeout turns the pending navigation
     * into an error.
     */
    private void update(RemoteBackend.Browser catalog) {
        if (locating != null && !Objects.equals(locating.session(), backend.connectionSession()))
            locating = null;
        // This branch resets the target as well, because a navigation started on another device or
        // session can never complete here.
        if (!backend.state().connected() || !Objects.equals(targetDevice, catalog.deviceId())
                || !Objects.equals(navigationSession, backend.connectionSession())) {
            navigating = false; error = null; targetPath = null;
        } else if ((navigating || error != null) && catalog.directory().isKnown()
                && Objects.equals(targetPath, catalog.directory().currentPath())
                && (catalog.directory() != navigationStart
                || backend.browserReadVersion() != 0 && backend.browserReadVersion() != navigationRead)) {
            // Reached when a known directory sits at the target path and either it is a different
            // object from the one present at start (reference comparison) or a newer read version
            // arrived. The second case lets re-reading the same folder complete.
            navigating = false; error = null;
        } else if (navigating && (navigationFailed()
                || System.nanoTime() - startedNanos > TimeUnit.SECONDS.toNanos(30))) {
            // Failure is detected by a changed failure version; otherwise after 30 seconds of no
            // arrival. Only up or root clear the error later.
            navigating = false;
            error = "Error reading folder contents. Use Up or Root to continue browsing.";
        }
    }

    private boolean navigationFailed() {
        long failure = backend.browserFailureVersion();
        return failure != 0 && failure != navigationFailure;
    }

    /**
     * Skips the catalog lookup entirely when nothing is pending.
     */
    synchronized void refreshPendingAction() {
        if (locating != null || navigating || error != null) update(current());
    }
    /**
     * Round-trips through the JSON text so the caller gets its own JSONObject, separate from the
     * cached fragment.
     */
    synchronized JSONObject snapshot() { return new JSONObject(snapshotJson().toJSONString()); }
    synchronized WebJsonCache.Fragment snapshotJson() {
        RemoteBackend.Browser catalog = current();
        update(catalog);
        boolean loading = queued > 0 || navigating || locating != null;
        // While a navigation is pending or failed, the snapshot shows the target path with an
        // empty list instead of the previous folder's contents.
        if ((navigating || error != null) && targetPath != null) catalog = new RemoteBackend.Browser(
                catalog.deviceId(), new BrowserDirectory(targetPath, List.of()));
        // Effectively final copy for the lambdas, since catalog is reassigned above.
        RemoteBackend.Browser displayedCatalog = catalog;
        SnapshotKey key = new SnapshotKey(catalog, loading, error);
        return snapshots.get(key, () -> {
            BrowserDirectory directory = displayedCatalog.directory();
            WebJsonCache.Fragment items = listings.get(directory, () -> {
                JSONArray result = new JSONArray();
                // An unknown directory yields an empty items array.
                if (directory.isKnown()) for (BrowserItem i : directory.items()) {
                    JSONObject item = new JSONObject()
                            .put("name", i.name()).put("path", i.path()).put("type", i.type().name())
                            .put("selectionCode", i.selectionCode())
                            .put("selectableMultitrack", i.type() == BrowserItemType.MULTITRACK)
                            .put("selectablePlaylist", i.type() == BrowserItemType.PLAYLIST)
                            .put("browsable", i.isBrowsable());
                    // Only WAV items carry selectableStereo; for other types the key is absent
                    // rather than false.
                    if (i.type() == BrowserItemType.WAV) item.put("selectableStereo", true);
                    result.put(item);
                }
                return result;
            });
            return new JSONObject()
                    .put("deviceId", nullable(displayedCatalog.deviceId())).put("known", directory.isKnown())
                    .put("path", nullable(directory.currentPath())).put("revision", revision(displayedCatalog))
                    .put("items", items)
                    .put("loading", loading)
                    .put("error", nullable(error));
        });
    }

    /**
     * Both confirmation flags must be the Boolean true itself; strings or numbers fail. The
     * connection id is checked only when the client sent one.
     */
    private void validateDeletion(JSONObject input, BrowserItem selected) {
        backend.requireTransportControl();
        if (!Boolean.TRUE.equals(input.opt("confirmDeletion"))
                || !Boolean.TRUE.equals(input.opt("confirmPlaylistWarning")))
            throw new IllegalArgumentException("Confirm permanent deletion and the playlist warning.");
        RemoteBackend.State state = backend.state();
        if (input.has("connectionId") && !Objects.equals(input.opt("connectionId"), backend.connectionId()))
            throw new IllegalStateException("The connection changed. Select the song again.");
        RemoteBackend.Playlist playlist = backend.playlist();
        PlaylistInfo current = playlist == null ? null : playlist.info();
        boolean mode = current != null && current.isLoaded();
        // The client's playlistMode must match the loaded state, and in playlist mode the loaded
        // playlist path must also match, so a deletion confirmed in one mode cannot run in
        // another.
        if (mode != input.optBoolean("playlistMode") || mode
                && !Objects.equals(current.path(), input.optString("playlistPath")))
            throw new IllegalStateException("Playlist mode changed. Select the song again.");
        SongDeletionPolicy.require(transportState(backend), state.recording(), state.preloading(),
                current, backend.playlistContentsComplete(), selected);
        // An absent drive or one being changed blocks deletion before any backend call.
        UsbDriveStatus drive = backend.usbDriveStatus();
        if (drive == UsbDriveStatus.NOT_PRESENT || drive == UsbDriveStatus.CHANGING)
            throw new IllegalStateException("USB drive is not available.");
        RemoteBackend.Settings settings = backend.settings();
        if (settings != null && settings.formatStatus() == UsbDriveFormatStatus.FORMATTING)
            throw new IllegalStateException("Wait until USB formatting has finished.");
    }

    /**
     * Checks run in a fixed order. Recording blocks everything; the client's device id must match;
     * a running locate allows only recovery. Then song-mode checks, then per-action rules. Index
     * actions and delete return before the generic revision check.
     */
    synchronized void validate(String action, JSONObject input) {
        backend.requireTransportControl();
        RemoteBackend.Browser catalog = current();
        update(catalog);
        if (backend.state().recording() || "RECORDING".equals(backend.state().transport()))
            throw new IllegalStateException("The file browser is unavailable while recording.");
        if (!backend.state().connected() || !Objects.equals(catalog.deviceId(), input.optString("deviceId")))
            throw new IllegalStateException("The device has changed. Refresh the listing.");
        if (locating != null && !recovery(action)) throw new IllegalStateException("Wait until the folder has loaded.");
        if (Set.of("song", "multitrack").contains(action)
                || action.equals("open-indexed") && input.has("songAction")) validateSongSelection(input);
        if (input.has("songAction")) {
            RemoteBackend.Playlist playlist = backend.playlist();
            boolean mode = playlist != null && playlist.info() != null && playlist.info().isLoaded();
            // A song action must be insert exactly when a playlist is loaded. Example: playlist
            // loaded and songAction "play" gives true != false, so the request is refused.
            if (mode != input.optString("songAction").equals("insert")
                    || mode && !Objects.equals(playlist.info().path(), input.optString("playlistPath")))
                throw new IllegalStateException("Playlist mode changed. Select the song again.");
        }
        if (action.equals("delete")) {
            BrowserItem selected;
            // Indexed deletion builds an item from the client's path and type with selection code
            // 0. valueOf throws IllegalArgumentException for an unknown type name.
            if (input.optBoolean("indexed")) {
                if (usbIndex == null) throw new IllegalStateException("USB search is unavailable.");
                usbIndex.validateOpen(input);
                selected = new BrowserItem("Song", input.getString("path"),
                        BrowserItemType.valueOf(input.getString("type")), 0);
            } else {
                // Listing deletion needs a settled navigation and the current revision; songItem
                // then requires the song to appear in that listing.
                if (navigating || !revision(catalog).equals(input.optString("revision")))
                    throw new IllegalStateException("The listing has changed. Select the song again.");
                selected = songItem(catalog, input);
            }
            validateDeletion(input, selected); return;
        }
        if (action.equals("current-song")) {
            if (!Objects.equals(input.optString("title"), backend.state().title()))
                throw new IllegalStateException("The current song has changed. Open the browser again.");
            return;
        }
        if (action.equals("index-refresh") || action.equals("locate") || action.equals("open-indexed")) {
            if (usbIndex == null || !usbIndex.enabled())
                throw new IllegalStateException("Entire USB search is disabled.");
            // Locate needs a complete index because it resolves paths from it.
            if (action.equals("locate") && !usbIndex.progress().getBoolean("complete"))
                throw new IllegalStateException("The USB index is not complete.");
            if (action.equals("locate")) usbIndex.validateLocate(input);
            if (action.equals("open-indexed")) {
                if (navigating) throw new IllegalStateException("Wait until the folder has loaded.");
                usbIndex.validateOpen(input);
            }
            return;
        }
        // Root and up skip the revision check because they do not depend on a listed item; refresh
        // skips it because it reloads anyway.
        if (navigating && !recovery(action)) throw new IllegalStateException("Wait until the folder has loaded.");
        if (!recovery(action) && !action.equals("refresh")
                && !revision(catalog).equals(input.optString("revision")))
            throw new IllegalStateException("The listing has changed. Select the folder again.");
        switch (action) {
            case "root", "refresh" -> {}
            case "up" -> {
                // Uses the displayed path, so up from a pending target moves relative to that
                // target. A root or unknown path has no parent.
                if ("/".equals(displayPath(catalog)) || displayPath(catalog) == null)
                    throw new IllegalArgumentException("No parent folder available.");
            }
            case "enter" -> validatePlaylistAccess(item(catalog, input));
            case "playlist" -> validatePlaylistAccess(playlistItem(catalog, input));
            // Called only for its exception when the item is missing; the result is discarded.
            case "multitrack" -> multitrackItem(catalog, input);
            case "song" -> songItem(catalog, input);
            default -> throw new IllegalArgumentException("Unknown browser action.");
        }
    }
    /** Shows the navigation target while a navigation is pending or has failed. */
    private String displayPath(RemoteBackend.Browser catalog) {
        return (navigating || error != null) && targetPath != null
                ? targetPath : catalog.directory().currentPath();
    }
    /**
     * root gives "/", up gives the parent of the displayed path, anything else the displayed path.
     * Example: pending target "/SONGS/A" with up gives "/SONGS".
     */
    synchronized String recoveryTarget(String action) {
        String current = displayPath(current());
        return action.equals("root") ? "/" : action.equals("up") ? parent(current) : current;
    }
    /** True while a navigation or locate is pending or the last navigation failed. */
    synchronized boolean needsRecovery() { return navigating || error != null || locating != null; }
    /**
     * Captures the session before the call so a late failure from an old connection is not
     * recorded against a new one.
     */
    void executeRecovery(String action, String target) throws IOException {
        Object session = backend.connectionSession();
        synchronized (this) {
            // Abandons any running locate; its finally block later sees that locating no longer
            // holds its object and leaves state alone.
            locating = null;
            beginNavigation(current(), target, true);
        }
        try {
            // Without a USB index, execute only reaches here with target "/", so recoverTo runs
            // only when an index exists.
            if (action.equals("root") || target.equals("/")) backend.browseRoot();
            else usbIndex.recoverTo(target, session);
        } catch (IOException | RuntimeException e) {
            synchronized (this) {
                // Records the error only if no newer connection or navigation has replaced this
                // one.
                if (Objects.equals(session, backend.connectionSession())
                        && Objects.equals(targetPath, target)) {
                    navigating = false;
                    error = "Error reading folder contents. Use Up or Root to continue browsing.";
                }
            }
            throw e;
        }
    }
    /** Must be called with this object's monitor held; navigation override is used only for recovery. */
    private void beginNavigation(RemoteBackend.Browser catalog, String target, boolean force) {
        // Clears any previous error and snapshots every value update compares against later.
        error = null; targetDevice = catalog.deviceId(); targetPath = target;
        navigationSession = backend.connectionSession(); navigationStart = catalog.directory();
        navigationRead = backend.browserReadVersion();
        navigationFailure = backend.browserFailureVersion();
        // Unless forced, navigating to the path already shown settles at once, so a refresh of a
        // known folder shows no loading state from this flag.
        navigating = force || !catalog.directory().isKnown()
                || !Objects.equals(catalog.directory().currentPath(), target);
        startedNanos = System.nanoTime();
    }
    /**
     * Shared by enter and playlist so both pass the same transport and playlist-mode policy.
     */
    void validatePlaylistAccess(BrowserItem item) {
        validateItem(backend, item.type().name(), item.path());
    }

    /**
     * A transport name that is null or not a TransportState constant maps to UNKNOWN instead of
     * failing the request.
     */
    static TransportState transportState(RemoteBackend backend) {
        try { return TransportState.valueOf(backend.state().transport()); }
        catch (IllegalArgumentException | NullPointerException e) { return TransportState.UNKNOWN; }
    }
    static boolean playlistMode(RemoteBackend backend) {
        RemoteBackend.Playlist playlist = backend.playlist();
        return playlist != null && playlist.info() != null && playlist.info().isLoaded();
    }
    static void validateItem(RemoteBackend backend, String type, String path) {
        BrowserSelectionPolicy.requireItem(transportState(backend), playlistMode(backend),
                BrowserItemType.valueOf(type), path);
    }
    /**
     * The expected song action comes from the current transport and playlist mode. songAction,
     * currentTitle and connectionId are each compared only when the client sent them.
     */
    private void validateSongSelection(JSONObject input) {
        String intent = BrowserSelectionPolicy.songAction(
                transportState(backend), playlistMode(backend));
        if (input.has("songAction") && !intent.equals(input.optString("songAction")))
            throw new IllegalStateException("Playback mode changed. Select the song again.");
        if ((input.has("currentTitle")
                && !Objects.equals(input.optString("currentTitle", null), backend.state().title()))
                || (input.has("connectionId") && !Objects.equals(input.optString("connectionId", null),
                backend.connectionId())))
            throw new IllegalStateException(
                    "The current song or connection changed. Select the song again.");
    }

    /**
     * Playback state captured before a song selection, to be compared again afterwards by
     * validateSelection.
     */
    record SelectionContext(String transport, String title, String playlistPath, boolean playlistMode) {}

    SelectionContext captureSelection(String action) {
        // Returns null for other actions, which makes validateSelection a no-op.
        if (!Set.of("song", "multitrack", "open-indexed").contains(action)) return null;
        RemoteBackend.Playlist playlist = backend.playlist();
        boolean mode = playlistMode(backend);
        return new SelectionContext(backend.state().transport(), backend.state().title(),
                mode ? playlist.info().path() : null, mode);
    }

    /**
     * Any change in transport, title, playlist mode or playlist path between capture and now
     * rejects the selection.
     */
    void validateSelection(SelectionContext expected) {
        if (expected == null) return;
        backend.requireTransportControl();
        RemoteBackend.Playlist playlist = backend.playlist();
        boolean mode = playlistMode(backend);
        if (!Objects.equals(expected.transport(), backend.state().transport())
                || !Objects.equals(expected.title(), backend.state().title())
                || mode != expected.playlistMode()
                || !Objects.equals(expected.playlistPath(), mode ? playlist.info().path() : null))
            throw new IllegalStateException("Playback changed while selecting the song. Select it again.");
    }
    /**
     * Case-insensitive match of the playlists folder or any path below it; 12 is the length of
     * "/#PLAYLISTS/". Example: "/#playlists/x" matches, "/#PLAYLISTSX" does not.
     */
    static boolean isPlaylistsPath(String path) { return path != null && (path.equalsIgnoreCase("/#PLAYLISTS") || path.regionMatches(true, 0, "/#PLAYLISTS/", 0, 12)); }
    private static BrowserItem item(RemoteBackend.Browser catalog, JSONObject input) {
        return selectedItem(catalog, input, false);
    }
    private static BrowserItem playlistItem(RemoteBackend.Browser catalog, JSONObject input) {
        return selectedItem(catalog, input, true);
    }
    private static BrowserItem multitrackItem(RemoteBackend.Browser catalog, JSONObject input) {
        Object rawCode = input.opt("selectionCode");
        // The selection code must be an integral Number: 3 or 3.0 pass, 3.5 or "3" fall through to
        // the invalid-selection error. Type, code and path must all match one listed item.
        if (rawCode instanceof Number code && code.doubleValue() == code.intValue()) return catalog.directory()
                .items().stream()
                .filter(i -> i.type() == BrowserItemType.MULTITRACK && i.selectionCode() == code.intValue()
                        && i.path().equals(input.optString("path")))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Multitrack not available in the current listing."));
        throw new IllegalArgumentException("Invalid browser selection.");
    }
    private static BrowserItem songItem(RemoteBackend.Browser catalog, JSONObject input) {
        Object rawCode = input.opt("selectionCode");
        // Same integral-code rule as multitrackItem, but matches any playable song.
        if (rawCode instanceof Number code && code.doubleValue() == code.intValue()) return catalog.directory()
                .items().stream()
                .filter(i -> i.isPlayableSong() && i.selectionCode() == code.intValue()
                        && i.path().equals(input.optString("path")))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Song not available in the current listing."));
        throw new IllegalArgumentException("Invalid browser selection.");
    }

    /**
     * Validates under the monitor, then resolves from a catalog read while still holding it.
     */
    synchronized BrowserItem selectedPlaylist(JSONObject input) {
        validate("playlist", input);
        return playlistItem(current(), input);
    }

    /**
     * playlist true demands a PLAYLIST item; otherwise any browsable item, including UP and ROOT
     * entries.
     */
    private static BrowserItem selectedItem(RemoteBackend.Browser catalog, JSONObject input, boolean playlist) {
        Object rawCode = input.opt("selectionCode");
        if (rawCode instanceof Number code && code.doubleValue() == code.intValue())
            return catalog.directory().items().stream()
                .filter(i -> i.selectionCode() == code.intValue() && i.path().equals(input.optString("path"))
                        && (playlist ? i.type() == BrowserItemType.PLAYLIST : i.isBrowsable()))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("Item not available in the current listing."));
        throw new IllegalArgumentException("Invalid browser selection.");
    }
    /**
     * Validates under the monitor, resolves the item outside it, then re-checks the session and
     * all deletion conditions under the monitor just before deleting, since state may change in
     * between.
     */
    private void deleteSong(JSONObject input) throws IOException {
        synchronized (this) { validate("delete", input); }
        Object session = backend.connectionSession();
        BrowserItem selected = input.optBoolean("indexed")
                ? usbIndex.resolveForOpen(input) : songItem(current(), input);
        synchronized (this) {
            if (!Objects.equals(session, backend.connectionSession()))
                throw new IllegalStateException("The connection changed. Select the song again.");
            validateDeletion(input, selected);
        }
        backend.deleteSong(selected, session);
        // Keeps the USB index from listing the removed file.
        if (usbIndex != null) usbIndex.removeDeleted(selected.path());
    }

    /**
     * delete has its own path. root or up during a pending or failed navigation go through
     * recovery when possible. locate runs outside the monitor. Everything else runs entirely under
     * the monitor.
     */
    void execute(String action, JSONObject input) throws IOException {
        if (action.equals("delete")) { deleteSong(input); return; }
        if (recovery(action) && needsRecovery()) {
            synchronized (this) { validate(action, input); }
            // Without an index, recovery is only possible to "/"; otherwise up falls through to an
            // ordinary browseUp navigation.
            if (usbIndex != null || action.equals("root") || recoveryTarget(action).equals("/")) {
                executeRecovery(action, recoveryTarget(action)); return;
            }
        }
        if (!action.equals("locate")) { synchronized (this) { executeImmediate(action, input); } return; }
        LocateAction locate; boolean completed = false;
        synchronized (this) {
            validate(action, input);
            locate = new LocateAction(backend.connectionSession());
            locating = locate;
        }
        // completed stays false if locate throws, so the finally block then only releases the
        // locate marker.
        try { usbIndex.locate(input, locate.session()); completed = true; }
        finally { synchronized (this) {
            // Identity check: only the call whose LocateAction is still registered clears it, so a
            // recovery or newer locate keeps its own state. Pending navigation and error are
            // cleared only after success on the same session.
            if (locating == locate) {
                locating = null;
                if (completed && Objects.equals(locate.session(), backend.connectionSession())) {
                    navigating = false; error = null;
                }
            }
        } }
    }

    /**
     * Runs with the monitor held, including the backend calls.
     */
    private void executeImmediate(String action, JSONObject input) throws IOException {
        validate(action, input);
        if (action.equals("index-refresh")) { usbIndex.refresh(); return; }
        RemoteBackend.Browser catalog = current();
        if (action.equals("multitrack")) { backend.openMultitrack(multitrackItem(catalog, input)); return; }
        if (action.equals("song")) { backend.openSong(songItem(catalog, input)); return; }
        // Target rules for a known directory: up or an UP item gives the parent, a ROOT item gives
        // "/", an enter item gives its path, refresh keeps the current path. root or an unknown
        // directory gives "/". Example: at "/A/B", up targets "/A".
        String target = catalog.directory().currentPath();
        BrowserItem item = action.equals("enter") ? item(catalog, input) : null;
        if (!action.equals("root") && catalog.directory().isKnown()) {
            if (action.equals("up") || item != null && item.type() == BrowserItemType.UP)
                target = parent(target);
            else if (item != null && item.type() == BrowserItemType.ROOT) target = "/";
            else target = item == null ? target : item.path();
        } else target = "/";
        beginNavigation(catalog, target, false);
        try {
            switch (action) {
                case "root" -> backend.browseRoot();
                case "up" -> backend.browseUp();
                case "enter" -> backend.browseInto(item);
                // An unknown directory cannot be refreshed, so refresh starts again from root.
                case "refresh" -> { if (catalog.directory().isKnown()) backend.refreshBrowser(); else backend.browseRoot(); }
                default -> throw new IllegalArgumentException(action);
            }
        } catch (IOException | RuntimeException e) {
            // The failure is recorded directly rather than waiting for the timeout; a null message
            // gets a generic text.
            navigating = false;
            error = e.getMessage() == null ? "Failed to open folder." : e.getMessage();
            throw e;
        }
    }
    /**
     * Drops one trailing slash, then cuts at the last slash. Examples: "/A/B/" gives "/A", "/A"
     * gives "/", and a path without a slash gives "/".
     */
    private static String parent(String path) { String p = path.endsWith("/") ? path.substring(0, path.length()-1) : path; int i = p.lastIndexOf('/'); return i <= 0 ? "/" : p.substring(0, i); }
    /**
     * org.json removes a key when put with null, so JSONObject.NULL keeps the key present as a
     * JSON null.
     */
    private static Object nullable(String value) { return value == null ? JSONObject.NULL : value; }
}
