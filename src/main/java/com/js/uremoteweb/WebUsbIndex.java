/*
 * Builds a searchable catalogue of a remote device's USB drive by walking its folders
 * breadth-first through the one browser that the device shares with interactive users. tick()
 * decides under the object monitor whether a scan may start, and hands scan() to a single daemon
 * worker. scan() moves folder by folder, records each item, and then returns the browser to the
 * folder the user last saw. Foreground callers interrupt it through priority(),
 * interruptForBrowsing() or foreground(). Each of these bumps priorityEpoch and sets cancel, and
 * foreground() waits on the fair navigation lock until the scan lets go. A generation counter
 * discards stale work when the session, media or formatting state changes, and search, locate and
 * open answer only from a complete catalogue of the current session.
 */
package com.js.uremoteweb;

import com.js.uremote.browser.BrowserDirectory;
import com.js.uremote.browser.BrowserItem;
import com.js.uremote.browser.BrowserItemType;
import com.js.uremote.device.UsbDriveFormatStatus;
import com.js.uremote.device.UsbDriveStatus;
import com.js.uremote.playlist.PlaylistSong;

import java.io.IOException;
import java.text.Normalizer;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns a single-thread worker; close() stops scanning and shuts that worker down.
 */
final class WebUsbIndex implements AutoCloseable {
    static final boolean ENABLED = true;
    private static final Logger LOG = LoggerFactory.getLogger(WebUsbIndex.class);
    private final RemoteBackend backend;
    private final boolean enabled;
    /**
     * Upper bound on how long waitForDirectory polls for one folder; the default 30 000 ms becomes
     * 30 000 000 000 ns.
     */
    private final long folderTimeoutNanos;
    /**
     * Folders given up after two failed reads. Insertion order lets progress() list them in the
     * order they were skipped.
     */
    private final Set<String> skipped = new LinkedHashSet<>();
    /// This intentionally fair lock serializes every browser-affecting operation
    /// (background scan and manual browsing).
    private final ReentrantLock navigation = new ReentrantLock(true);
    /**
     * One thread means at most one scan task runs at a time; daemon threads do not keep the JVM
     * alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r ->
            Thread.ofPlatform().daemon(true).name("usb-index").unstarted(r));
    /**
     * Catalogue keyed by canonical path. Discovery order is kept, and currentSongFolder emits
     * folder items in that order.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    /** Folders already read in the current indexing generation. */
    private final Set<String> visited = new HashSet<>();
    /**
     * Breadth-first queue of folders still to read. A folder leaves the head only after its items
     * are recorded, so a paused scan resumes at the same folder.
     */
    private final Deque<String> remaining = new ArrayDeque<>();
    /**
     * Connection session the catalogue belongs to; volatile because the worker and unsynchronized
     * readers compare it without the monitor.
     */
    private volatile Object session;
    /**
     * Snapshot of the user's browser position, shown by visibleBrowser while the scan moves the
     * real browser, and restored by foreground() when the scan could not put it back.
     */
    private volatile RemoteBackend.Browser frozen;
    /**
     * Both flags are polled by checkScan on the worker, which runs mostly outside the monitor.
     */
    private volatile boolean cancel;
    private volatile boolean closed;
    /**
     * Monitor-guarded scan state; error blocks new scans until a reset, formatting or refresh()
     * clears it.
     */
    private boolean running, complete, formatting;
    private String status = "Waiting";
    private String error;
    /**
     * System.nanoTime deadlines: resumeAfter is the post-foreground cooldown and stableAfter the
     * settling time after the drive becomes ready.
     */
    private long resumeAfter;
    private long stableAfter;
    /**
     * Last values seen by observeReadiness, so each media or ready-time transition causes at most
     * one reset.
     */
    private long observedReadySince;
    private UsbDriveStatus observedMedia;
    /**
     * Last logged waiting reason; waiting() logs only when it changes, not on every tick.
     */
    private String waitingReason;
    /** Incremented whenever the catalogue is discarded; scans of an older generation stop. */
    private volatile long generation;
    /** Changed on every foreground intent so a running scan stops. */
    private volatile long priorityEpoch;
    /** Number of open priority guards. */
    private int priorityActions;
    /** Set when the shared browser may have been moved away from the scan's position. */
    private volatile boolean rootRebaseRequired;

    /**
     * searchName is the accent-stripped lowercase name that search matches against, and
     * firstLetter is its filter bucket. For example "Éclair" gives searchName "eclair" and
     * firstLetter "E".
     */
    record Entry(String name,String path,String type,String parent,String searchName,String firstLetter) {
        Entry(String name,String path,String type,String parent) {
            this(name,path,type,parent,text(name),initial(name));
        }
    }
    /**
     * Sorted search snapshot cached under the key "generation:generationVersion"; any catalogue
     * mutation bumps generationVersion and invalidates it.
     */
    private String sortedVersion = "";
    private List<Entry> sortedEntries = List.of();
    private Set<String> sortedLetters = Set.of();
    private long generationVersion;

    WebUsbIndex(RemoteBackend backend) {
        this(backend,true);
    }

    /**
     * Defaults to a 30-second per-folder timeout.
     */
    WebUsbIndex(RemoteBackend backend,boolean enabled) { this(backend,enabled,30_000L); }
    WebUsbIndex(RemoteBackend backend,boolean enabled,long folderTimeoutMillis) {
        this.backend = backend; this.enabled = enabled;
        // A zero or negative timeout would make every folder wait fail at once, so it is rejected.
        if (folderTimeoutMillis <= 0) throw new IllegalArgumentException("Folder timeout must be positive.");
        folderTimeoutNanos = TimeUnit.MILLISECONDS.toNanos(folderTimeoutMillis);
    }
    boolean enabled() { return enabled; }

    /** Whether the device and USB drive allow background browsing. */
    private boolean usable() { return usable(false); }
    private boolean browsable() { return usable(true); }
    /**
     * True only when transport control is allowed, the device is connected and not recording, the
     * drive is present and not changing, and no format is running. Preloading is tolerated only
     * when allowPreloading is set. Background work uses usable(); foreground browsing uses
     * browsable().
     */
    private boolean usable(boolean allowPreloading) {
        if (!backend.syncStatus().transportControlAllowed()) return false;
        RemoteBackend.State s = backend.state();
        UsbDriveStatus media = backend.usbDriveStatus();
        RemoteBackend.Settings settings = backend.settings();
        return s.connected() && !s.recording() && !"RECORDING".equals(s.transport())
                && (allowPreloading || !s.preloading())
                && media != UsbDriveStatus.NOT_PRESENT && media != UsbDriveStatus.CHANGING
                && (settings == null || settings.formatStatus() != UsbDriveFormatStatus.FORMATTING);
    }

    /**
     * A null expected session never matches, so work started without a session is always treated
     * as stale.
     */
    private boolean sameSession(Object expected) {
        return expected != null && Objects.equals(expected, backend.connectionSession());
    }

    /** Discard catalogs from another physical device/connection/media instance. */
    private void observeReadiness() {
        // A reset happens when the session object changes, when media newly turns NOT_PRESENT or
        // CHANGING, or when the ready timestamp changes to a nonzero value. For example, a ready
        // time moving from 100 to 250 resets the catalogue and sets stableAfter to 250 plus 5 s.
        Object currentSession = backend.connectionSession();
        UsbDriveStatus media = backend.usbDriveStatus();
        long readySince = backend.usbReadySinceNanos();
        boolean reset = !Objects.equals(session, currentSession)
                || media != observedMedia
                    && (media == UsbDriveStatus.NOT_PRESENT || media == UsbDriveStatus.CHANGING)
                || readySince != observedReadySince && readySince != 0L;
        if (reset) {
            // cancel pauses a running scan at its next checkScan; the generation bump makes any of
            // its later writes and errors ignored.
            cancel = true;
            session = currentSession;
            generation++;
            entries.clear(); visited.clear(); remaining.clear(); skipped.clear();
            complete = false; error = null; status = "Waiting"; frozen = null;
            resumeAfter = 0L;
            // The settling window is measured from the moment the drive reported ready when that
            // is known, otherwise from now.
            stableAfter = (readySince != 0L ? readySince : System.nanoTime())
                    + TimeUnit.SECONDS.toNanos(5);
            waitingReason = null;
            rootRebaseRequired = false;
        }
        // Recorded after the comparison so the same media state does not trigger another reset on
        // the next call.
        observedMedia = media;
        observedReadySince = readySince;
    }
    private void waiting(String reason) {
        if (!Objects.equals(waitingReason, reason)) {
            waitingReason = reason;
            LOG.info("USB indexing waiting: {}", reason);
        }
    }
    /** Tracks device readiness while no webapp connection is active. */
    synchronized void idle() {
        // Keeps session and media tracking current between webapp connections, so a device swap is
        // still noticed and the catalogue discarded.
        if (!enabled || closed) return;
        observeReadiness();
        if (session != null && !running && !complete && error == null) {
            waiting("no active webapp connection");
        }
    }
    void tick() { tick(true); }

    /** Start one scan when the shared browser is idle. */
    void tick(boolean allowScan) {
        // A false flag becomes a blocked reason, which tick(String) reports before any other
        // device check.
        tick(allowScan ? null : "foreground action in progress");
    }

    synchronized void tick(String blockedReason) {
        // Checks run in a fixed order and the first failing one sets the waiting reason; a scan
        // starts only when every check passes.
        if (!enabled || closed) return;
        observeReadiness();
        /* Formatting discards the catalogue and stops a running scan. */
        RemoteBackend.Settings settings = backend.settings();
        if (settings != null && settings.formatStatus() == UsbDriveFormatStatus.FORMATTING) {
            // The reset happens once on entering formatting; later ticks during the same format
            // only keep reporting the wait.
            if (!formatting) {
                formatting = true;
                cancel = true;
                generation++;
                entries.clear(); visited.clear(); remaining.clear(); skipped.clear();
                complete = false; error = null; status = "Waiting";
                frozen = null;
                stableAfter = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
            }
            waiting("USB formatting");
            return;
        }
        // Leaving formatting rearms the one-time reset for the next format.
        formatting = false;
        // A running, finished or failed index needs no new scan; failure stays until a readiness
        // reset, formatting or refresh() clears error.
        if (running || complete || error != null) return;
        if (session == null || !backend.state().connected()) {
            waiting("device not connected");
            return;
        }
        // Uses the media status observeReadiness just recorded, not a fresh query.
        if (observedMedia == UsbDriveStatus.NOT_PRESENT || observedMedia == UsbDriveStatus.CHANGING) {
            waiting("USB drive " + observedMedia);
            return;
        }
        if (blockedReason != null) {
            waiting(blockedReason); return;
        }
        // Open PriorityGuards block scanning until every one is closed.
        if (priorityActions != 0) {
            waiting("transport action in progress");
            return;
        }
        if (!backend.syncStatus().transportControlAllowed()) {
            waiting("file browser disabled on slave");
            return;
        }
        if (!usable()) {
            waiting("recording or song preloading");
            return;
        }
        if (System.nanoTime() < stableAfter) {
            waiting("USB READY settling period (5 seconds)");
            return;
        }
        if (System.nanoTime() < resumeAfter) {
            waiting("manual browsing cooldown (10 seconds)");
            return;
        }
        RemoteBackend.Browser browser = backend.browser();
        if (browser == null) {
            waiting("browser backend unavailable");
            return;
        }
        waitingReason = null;
        // A fresh or refreshed queue starts at the root; a paused scan keeps its queue and
        // continues where it stopped.
        if (remaining.isEmpty()) remaining.add("/");
        running = true; cancel = false;
        // Generation, session and priority epoch are captured under the monitor, so the worker can
        // detect any change made after this point.
        long scanGeneration = generation;
        Object expected = session;
        long priority = priorityEpoch;
        worker.execute(() -> scan(expected, scanGeneration, priority));
    }

    RemoteBackend.Browser visibleBrowser() {
        // The frozen snapshot is used only while the catalogue session still matches the backend;
        // otherwise the live browser is returned.
        RemoteBackend.Browser value = frozen;
        return value != null && sameSession(session) ? value : backend.browser();
    }

    /**
     * Reserves a foreground action that pauses USB indexing. Closing it restarts
     * the normal indexing cooldown.
     */
    synchronized PriorityGuard priority() {
        // The foreground action will move the shared browser away from where a scan left it, so
        // the next background navigation must start from the root. Each call adds one to
        // priorityActions, which blocks tick until the matching guard closes.
        if (running || frozen != null) rootRebaseRequired = true;
        cancel = true;
        priorityEpoch++;
        priorityActions++;
        resumeAfter = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        return new PriorityGuard();
    }
    final class PriorityGuard implements AutoCloseable {
        /**
         * released makes close idempotent, so a second close cannot decrement priorityActions
         * twice.
         */
        private boolean released;
        @Override public void close() {
            synchronized (WebUsbIndex.this) {
                if (released) return;
                released = true;
                priorityActions--;
                resumeAfter = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            }
        }
    }
    /**
     * Same interruption as priority() without holding off scans by a guard count; only the
     * 10-second cooldown delays the next scan.
     */
    synchronized void interruptForBrowsing() {
        if (running || frozen != null) rootRebaseRequired = true;
        cancel = true; priorityEpoch++;
        resumeAfter = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
    }
    Guard foreground() throws IOException { return foreground(false); }

    /**
     * Acquire the shared-browser permission. {@code recovery} discards a stale frozen
     * position and marks the shared browser for a rebase to the root.
     */
    Guard foreground(boolean recovery) throws IOException {
        // Interrupts first so a running scan sees cancel and the new epoch before this thread
        // blocks on the lock.
        interruptForBrowsing();
        /* Interruption is visible immediately, but ownership of the shared browser is
           granted only after the scan has released its intentionally fair lock. The
           interrupt flag is restored. */
        try { navigation.lockInterruptibly(); }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Browser action cancelled.", e);
        }
        try {
            if (recovery) { frozen = null; rootRebaseRequired = true; }
            RemoteBackend.Browser saved = frozen;
            // The real browser is wherever the scan left it, so it is driven back to the folder
            // the user last saw before the caller proceeds. Index commands are used, but
            // preloading does not pause this restore. Because interruptForBrowsing set
            // rootRebaseRequired, navigate first returns to the root.
            if (saved != null && sameSession(session)) {
                if (!browsable()) throw new IOException("Wait until the device is ready to browse.");
                Object expected = session;
                try {
                    navigate(saved.directory().isKnown()
                            ? canonical(saved.directory().currentPath()) : "/", expected, () -> {}, true, false);
                } catch (FolderReadFailure failure) {
                    /* The caller must see an explicit failure instead of a silently
                       changed folder. Clear the frozen browser too, so the next access
                       starts from the root. */
                    synchronized (this) {
                        // After a session change the failure belongs to no catalogue of this
                        // session, so it is rethrown without marking the index failed.
                        if (!sameSession(expected)) throw failure;
                        frozen = null; rootRebaseRequired = true;
                        complete = false; error = "USB indexing stopped because the browser folder could not be restored."; status = "Failed";
                    }
                    throw new BrowserRestoreFailure(failure);
                }
                // Once restored, the live browser again matches what the user saw, so
                // visibleBrowser stops showing the snapshot.
                frozen = null;
            }
            return new Guard();
        } catch (IOException | RuntimeException e) {
            // No Guard is returned on failure, so the lock must be released here or it would stay
            // held.
            navigation.unlock(); throw e;
        }
    }
    /**
     * A user-initiated permission request needs an explicit failed result, as opposed
     * to the cooperative {@link Paused} exception which means that another caller
     * interrupted the request.
     */
    static final class BrowserRestoreFailure extends IOException {
        BrowserRestoreFailure(IOException cause) {
            super("The previous folder could not be restored. Reopening the USB root; select the item again.", cause);
        }
    }
    void recoverTo(String path, Object expected) throws IOException {
        // Forces a rebase to the root first, so the descent cannot continue from an unknown
        // folder.
        rootRebaseRequired = true;
        navigate(path, expected, () -> {}, true, false);
    }
    final class Guard implements AutoCloseable {
        /**
         * Releases the lock taken in foreground(); ReentrantLock requires this on the acquiring
         * thread.
         */
        @Override public void close() { navigation.unlock(); }
    }
    /** Remove only the deleted file or empty folder from an existing index. */
    synchronized void removeDeleted(String path) {
        // Only the exact canonical path is removed; the bump invalidates the cached search
        // snapshot and changes the reported version.
        if (entries.remove(canonical(path)) != null) generationVersion++;
    }

    synchronized void refresh() {
        // Clears the catalogue and error for the same session and bumps the generation; zeroed
        // deadlines let the next tick start at once if the device is ready.
        if (!enabled) throw new IllegalStateException("Entire USB search is disabled."); if (running) throw new IllegalStateException("Wait until indexing has paused.");
        generation++; entries.clear(); visited.clear(); remaining.clear(); skipped.clear(); remaining.add("/");
        complete = false; error = null; status = "Waiting"; resumeAfter = 0; stableAfter = 0; waitingReason = null;
    }

    private void scan(Object expected, long scanGeneration, long scanPriority) {
        // outcome decides the final status and the log line; it stays "paused" unless the loop
        // finishes or a failure is caught.
        long start = System.nanoTime();
        String outcome = "paused";
        /* Wait out a route that has already entered this guard before using its
           position as the restore target. */
        navigation.lock();
        // Defaults to the root so the finally block has a target even if reading the original
        // position throws.
        String restore = "/";
        try {
            /* Preserve an existing frozen user position as the restore target. */
            RemoteBackend.Browser original = frozen != null && sameSession(expected)
                    ? frozen : backend.browser();
            // Restoring to an unknown position would be meaningless, so the root is used instead.
            restore = original != null && original.directory().isKnown()
                    ? canonical(original.directory().currentPath()) : "/";
            // From here visibleBrowser shows the user's folder while the scan moves the real
            // browser.
            frozen = original;
            LOG.info("USB indexing started at {} (device {}, already {} folders)",
                    Instant.now(), backend.state().deviceId(), folderCount());
            synchronized (this) { status = "Indexing"; }
            while (true) {
                checkScan(expected, scanGeneration);
                // The path is only peeked here; it leaves the queue inside the synchronized block
                // after its items are stored.
                String path; synchronized (this) { path = remaining.peekFirst(); }
                if (path == null) break;
                BrowserDirectory directory = readForScan(path, expected, scanGeneration);
                // Null means the folder was skipped and already removed from the queue by
                // readForScan.
                if (directory == null) continue;
                // With no usable snapshot, the first folder the scan reads becomes the visible
                // position.
                if (frozen == null || !frozen.directory().isKnown()) {
                    /* Keep the first index-owned position. */
                    frozen = new RemoteBackend.Browser(backend.state().deviceId(), directory);
                }
                checkScan(expected, scanGeneration);
                synchronized (this) {
                    // Rechecked under the monitor because checkScan ran outside it and a reset may
                    // have happened since.
                    if (scanGeneration != generation) throw new Paused();
                    // More than 100 000 entries or 10 000 read folders ends the scan as failed
                    // rather than growing without bound.
                    if (entries.size() > 100_000 || visited.size() >= 10_000) throw new IOException("USB index limit reached.");
                    remaining.removeFirst(); visited.add(path);
                    for (BrowserItem item : directory.items()) {
                        // Up and root entries are navigation pseudo-items, not catalogue content.
                        if (item.type() == BrowserItemType.UP || item.type() == BrowserItemType.ROOT) continue;
                        // An item is kept only when its parent is exactly the folder being read.
                        // For example, while reading "/a", the item "/a/b/c" has parent "/a/b" and
                        // is dropped.
                        String itemPath; try { itemPath = canonical(item.path()); }
                        catch (IllegalArgumentException invalid) { LOG.warn("Ignoring invalid USB catalog path: {}", item.path()); continue; }
                        /* Guard against malformed or malicious slave paths. Children from a
                           different parent, including "/", must not be inserted into this
                           folder's result even if their literal path looks nested. */
                        if (!parent(itemPath).equals(path)) continue;
                        // At the cap, updating an existing key is still allowed, but adding a new
                        // one fails.
                        if (entries.size() >= 100_000 && !entries.containsKey(itemPath)) throw new IOException("USB index item limit reached.");
                        entries.put(itemPath, new Entry(item.name(), itemPath, item.type().name(), path));
                        // The visited and queued checks make each folder enqueue only once, even
                        // if it is listed twice.
                        if (item.type() == BrowserItemType.FOLDER && !visited.contains(itemPath) && !remaining.contains(itemPath)) remaining.addLast(itemPath);
                    }
                    generationVersion++;
                }
            }
            // Reached only when the queue is empty.
            outcome = "completed";
        } catch (Paused ignored) {
            outcome = "paused";
        } catch (IOException | RuntimeException e) {
            // Only the current generation may record an error; a stale scan's failure is dropped.
            // A null message becomes a generic text.
            synchronized (this) { if (scanGeneration == generation) error = e.getMessage() == null ? "Indexing failed." : e.getMessage(); }
            outcome = "failed"; LOG.warn("USB indexing failed", e);
        } finally {
            boolean restored = false;
            try {
                // Restores only if no foreground action began during the scan. Otherwise that
                // action owns the browser, and foreground() restores the frozen position itself.
                if (!closed && sameSession(expected) && usable() && scanPriority == priorityEpoch) {
                    // readableAncestor keeps the restore out of skipped folders. With restore
                    // "/a/b/c" and "/a/b" skipped, the target becomes "/a". A foreground action
                    // that arrives mid-restore pauses it through the check.
                    navigate(readableAncestor(restore), expected, () -> { if (scanPriority != priorityEpoch) throw new Paused(); }, true);
                    restored = true;
                }
            } catch (Paused ignored) { /* Interrupted by a foreground action or the device became unusable. */ }
            catch (IOException | RuntimeException e) {
                synchronized (this) { if (scanGeneration == generation) error = "Could not restore the browser folder. Refresh the listing."; }
                outcome = "failed"; LOG.warn("Restoring browser after USB indexing failed", e);
            }
            // The snapshot is kept only if restoring did not happen while the session and media
            // remain valid, so foreground() can still restore it later.
            if (closed || !sameSession(expected) || restored || backend.usbDriveStatus()==UsbDriveStatus.NOT_PRESENT || backend.usbDriveStatus()==UsbDriveStatus.CHANGING) frozen = null;
            // Status is set only for the current generation; for example, a completed scan with 3
            // skipped folders shows "Complete (3 skipped)".
            synchronized (this) { running = false; if (scanGeneration == generation) { complete = outcome.equals("completed"); status = complete ? (skipped.isEmpty() ? "Complete" : "Complete (" + skipped.size() + " skipped)") : error != null ? "Failed" : "Paused"; } }
            // Unlocked after running is cleared, so a foreground thread that gets the lock sees
            // the scan finished.
            navigation.unlock();
            LOG.info("USB indexing ended at {}: {}, {} folders, {} items, {} skipped, {} ms",
                    Instant.now(), outcome, folderCount(), itemCount(), skippedCount(),
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
        }
    }
    /** Reads one folder for the scan; an unreadable folder below the root is retried once, then skipped. */
    private BrowserDirectory readForScan(String path, Object expected, long scanGeneration) throws IOException {
        // Loops at most twice per folder: attempt 0 retries and attempt 1 skips, unless the
        // failure is a pause or the root.
        for (int attempt = 0; ; attempt++) {
            try { return navigate(path, expected, () -> checkScan(expected, scanGeneration), true); }
            catch (FolderReadFailure failure) {
                /* Cooperative cancellation and stale/unusable-session failures share the
                   folder-read failure, but they are not proof that this folder is
                   unreadable. Terminate the scan instead of creating empty state. */
                checkScan(expected, scanGeneration);
                // If the root cannot be read, nothing else is reachable, so the whole scan fails.
                if (failure.path.equals("/")) throw failure;
                /* Even a failed descent may have moved the shared browser. Rebase
                   before touching another folder. */
                rootRebaseRequired = true;
                /* One retry makes one-off read stalls harmless while avoiding an endless
                   retry loop for a damaged subtree. */
                if (attempt == 0) {
                    LOG.debug("Retrying USB folder {} after: {}", failure.path, failure.getMessage());
                    continue;
                }
                synchronized (this) {
                    // Checked again under the monitor so a reset between the failure and this
                    // block is not overwritten by skip bookkeeping.
                    checkScan(expected, scanGeneration);
                    String failed = failure.path;
                    // Everything already collected under the failed folder goes, including its own
                    // entry. Narrower skipped paths inside it are replaced by this one, so
                    // skipping "/a" after "/a/b" leaves only "/a".
                    entries.keySet().removeIf(p -> within(p, failed));
                    remaining.removeIf(p -> within(p, failed));
                    visited.removeIf(p -> within(p, failed));
                    skipped.removeIf(p -> within(p, failed));
                    skipped.add(failed);
                    generationVersion++;
                }
                LOG.warn("Skipping unreadable USB folder {}: {}", failure.path, failure.getMessage());
                return null;
            }
        }
    }
    private static boolean matchesPath(String path, String expected) {
        // An invalid item path never matches, so a malformed sibling cannot be chosen as the next
        // folder.
        try { return canonical(path).equals(expected); }
        catch (IllegalArgumentException invalid) { return false; }
    }
    private static boolean within(String path, String folder) {
        // Matches the folder and its descendants but not siblings that share a prefix: "/a" covers
        // "/a/b" but not "/ab".
        return path.equals(folder) || path.startsWith(folder + "/");
    }
    private synchronized String readableAncestor(String path) {
        // Ends at the latest at "/", because readForScan rethrows root failures and so never adds
        // "/" to skipped.
        while (true) {
            String candidate = path;
            if (skipped.stream().noneMatch(p -> within(candidate, p))) return path;
            path = parent(path);
        }
    }
    private synchronized int skippedCount() { return skipped.size(); }
    /** Failure while reading one folder. */
    private static final class FolderReadFailure extends IOException {
        /**
         * The folder whose read failed, used by readForScan to retry or skip it.
         */
        final String path;
        FolderReadFailure(String path,String message,Throwable cause) { super(message,cause); this.path=path; }
    }

    @FunctionalInterface
    private interface NavigationCommand { void run() throws IOException; }

    private void sendNavigation(String path,NavigationCommand command) throws IOException {
        /* A failed browse command counts as a folder read failure. */
        try { command.run(); }
        catch (IOException | IllegalStateException failure) {
            // Both exception kinds become a folder failure tagged with the path, so callers can
            // retry or skip by path.
            throw new FolderReadFailure(path,"Folder could not be read: " + path + ": " + failure.getMessage(),failure);
        }
    }
    private synchronized int folderCount() { return visited.size(); }
    private synchronized int itemCount() { return entries.size(); }
    private void checkScan(Object expected, long scanGeneration) throws Paused {
        // Any one condition pauses the scan: a cancel request, close, session change, unusable
        // device or generation reset.
        if (cancel || closed || !sameSession(expected) || !usable() || scanGeneration != generation) throw new Paused();
    }

    private static final class Paused extends IOException {
        /**
         * Being an IOException, it passes through every IOException path; scan catches it before
         * generic failures so it is not reported as an error.
         */
        Paused() { super("Browser navigation was interrupted by another action. Select the item again."); }
    }

    @FunctionalInterface private interface Check { void run() throws IOException; }

    private BrowserDirectory navigate(String target, Object expected, Check check, boolean background) throws IOException {
        // Background navigation also pauses while the device preloads a song.
        return navigate(target, expected, check, background, background);
    }

    private BrowserDirectory navigate(
            String target, Object expected, Check check, boolean background, boolean pauseForPreload)
            throws IOException {
        // Captured before any command so waitForDirectory and the rebase notice a foreground
        // action that starts during this navigation.
        long navigationPriority = priorityEpoch;
        target = canonical(target);
        /* The shared browser may have been moved by a foreground operation.
           Re-anchor before descending, otherwise a relative next-depth command would
           continue from wherever that operation happened to stop. */
        if (background && rootRebaseRequired) {
            check.run();
            if (!sameSession(expected)) throw new Paused();
            checkNavigationReady(pauseForPreload);
            // The current root object and version counters are passed as stale baselines, so an
            // unchanged listing already on screen is not taken as the fresh root reply.
            RemoteBackend.Browser before = backend.browser();
            long beforeRead = backend.browserReadVersion();
            long beforeFailure = backend.browserFailureVersion();
            sendNavigation("/",backend::browseRootForIndex);
            waitForDirectory("/", expected, pauseForPreload, navigationPriority, before == null ? null : before.directory(), beforeRead, beforeFailure);
            synchronized (this) {
                if (navigationPriority != priorityEpoch || !sameSession(expected)) throw new Paused();
                // Cleared only if no foreground action began meanwhile; otherwise that action may
                // have moved the browser again.
                rootRebaseRequired = false;
            }
        }
        /* Bound the number of steps so a malfunctioning backend cannot loop forever. */
        for (int depth = 0; depth < 128; depth++) {
            // Each pass moves at most one level: it returns when already at the target, descends
            // one child when the current folder is an ancestor, or jumps to the root otherwise.
            check.run();
            // With a no-op check these raise plain errors for foreground callers; a scan's check
            // pauses first.
            if (closed) throw new IOException("Index is closed.");
            if (!sameSession(expected)) throw new IOException("Device connection changed.");
            checkNavigationReady(pauseForPreload);
            RemoteBackend.Browser value = backend.browser();
            BrowserDirectory dir = value == null ? BrowserDirectory.unknown() : value.directory();
            String current = dir.isKnown() ? canonical(dir.currentPath()) : null;
            if (target.equals(current)) return dir;
            // Failure baseline taken before the command, so only a failure reported for this step
            // counts.
            long beforeFailure = backend.browserFailureVersion();
            String next;
            // Picks the next level on the way to the target. With current "/a" and target
            // "/a/b/c", the prefix is "/a/", the next slash is at index 4, and next is "/a/b".
            // From "/", next is "/a".
            if (current != null && ("/".equals(current) || target.startsWith(current + "/"))) {
                String prefix = "/".equals(current) ? "/" : current + "/";
                int end = target.indexOf('/', prefix.length());
                next = end < 0 ? target : target.substring(0, end);
                String child = next;
                // The child must be listed as a folder in the current directory; if it is absent,
                // the failure names the child path.
                BrowserItem folder = dir.items().stream()
                        .filter(i -> i.type() == BrowserItemType.FOLDER && matchesPath(i.path(), child))
                        .findFirst()
                        .orElseThrow(() -> new FolderReadFailure(child,"Folder is no longer available: " + child,null));
                sendNavigation(child, () -> {
                    // Index commands for background work, the plain browse commands for user
                    // actions.
                    if (background) backend.browseIntoForIndex(folder);
                    else backend.browseInto(folder);
                });
            } else {
                /* The current folder is unknown or not on the way to the target:
                   start descending from the root. */
                next = "/";
                sendNavigation("/", () -> {
                    if (background) backend.browseRootForIndex();
                    else backend.browseRoot();
                });
            }
            // A null stale directory means any known listing at the expected path is accepted.
            waitForDirectory(next, expected, pauseForPreload, navigationPriority, null, 0, beforeFailure);
        }
        throw new IOException("Folder nesting is too deep.");
    }

    private void checkNavigationReady(boolean pauseForPreload) throws IOException {
        // Background work pauses whenever the device is unusable; foreground work fails with an
        // explicit error unless it is browsable.
        if (pauseForPreload ? usable() : browsable()) return;
        if (pauseForPreload) throw new Paused();
        throw new IOException("Device or USB drive is not available for browsing.");
    }

    private BrowserDirectory waitForDirectory(
            String path, Object expected, boolean pauseForPreload,
            long navigationPriority, BrowserDirectory stale, long staleRead,
            long staleFailure)
            throws IOException {
        // Polls every 25 ms until the browser shows path, a new failure is reported, the index
        // closes, or the timeout passes.
        long deadline = System.nanoTime() + folderTimeoutNanos;
        while (true) {
            /* A foreground action may move the browser as soon as it starts. Do not
               keep waiting for a location this navigation no longer owns. */
            if (navigationPriority != priorityEpoch) throw new Paused();
            if(!sameSession(expected)) throw new IOException("Device connection changed.");
            checkNavigationReady(pauseForPreload);
            RemoteBackend.Browser received = backend.browser();
            // A listing counts only if it is a different object from stale, or if the nonzero read
            // version changed from staleRead, and if its path is the awaited one.
            if (received != null
                && ((received.directory() != stale
                 || (backend.browserReadVersion() != 0
                 && backend.browserReadVersion() != staleRead))) && received.directory().isKnown()
                    && canonical(received.directory().currentPath()).equals(path)) {
                return received.directory();
            }
            long failure = backend.browserFailureVersion();
            // A nonzero failure version that differs from the baseline means the device rejected
            // this request.
            if (failure != 0 && failure != staleFailure) {
                throw new FolderReadFailure(path, "Device could not read folder: " + path, null);
            }
            if (closed || System.nanoTime() >= deadline) {
                throw new FolderReadFailure(path, "Folder response timed out: " + path, null);
            }
            // The interrupt flag is restored so shutdownNow from close() also stops callers
            // further up.
            try { Thread.sleep(25L); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IOException("Indexing interrupted.", e); }
        }
    }

    /** The lightweight current-song folder snapshot used by the local browser panel. */
    synchronized JSONObject currentSongFolder() {
        // Always returns the progress fields with available false. Only a complete,
        // current-session index, no recording, and a title that maps to exactly one folder yield
        // that folder's items.
        RemoteBackend.State state = backend.state();
        JSONObject result = progress()
                .put("available", false)
                .put("deviceId", state.deviceId() == null ? JSONObject.NULL : state.deviceId())
                .put("connectionId", backend.connectionId() == null ? JSONObject.NULL : backend.connectionId())
                .put("title", state.title() == null ? JSONObject.NULL : state.title());
        if (!enabled || !complete || !validIndexSession() || state.recording()
                || "RECORDING".equals(state.transport()) || state.title() == null) {
            return result;
        }
        /* Prefer the actual Playlist so same-named tracks in different folders are
           not merged. The catalogue fallback is used when no playlist is loaded. */
        Set<String> folders = new HashSet<>();
        RemoteBackend.Playlist playlist = backend.playlist();
        // Matching is by exact title. Song paths get a leading slash before the parent is taken,
        // so "a/b/song.wav" maps to "/a/b".
        if (playlist != null && playlist.info() != null && playlist.info().isLoaded()) {
            for (PlaylistSong song : playlist.info().songs()) {
                if (state.title().equals(song.title())) {
                    folders.add(parent(canonical(song.path().startsWith("/") ? song.path() : "/" + song.path())));
                }
            }
        } else {
            // Without a playlist, multitrack and WAV entries match by name. For WAV the ".wav"
            // suffix is dropped in any case, so "Intro.WAV" matches the title "Intro".
            for (Entry entry : entries.values()) {
                String name = entry.name();
                if (entry.type().equals("WAV") && name.toLowerCase(Locale.ROOT).endsWith(".wav")) {
                    name = name.substring(0, name.length() - 4);
                }
                if ((entry.type().equals("MULTITRACK") || entry.type().equals("WAV"))
                        && (state.title().equals(entry.name()) || state.title().equals(name))) {
                    folders.add(entry.parent());
                }
            }
        }
        /* A missing or duplicate title mapping does not identify one current folder. */
        if (folders.size() != 1) return result;
        String folder = folders.iterator().next();
        JSONArray items = new JSONArray();
        for (Entry e : entries.values()) if (folder.equals(e.parent())) {
            items.put(new JSONObject().put("name", e.name()).put("path", e.path()).put("type", e.type()));
        }
        // The revision ties the reply to the catalogue version, so a client can tell whether it is
        // current.
        return result.put("available", true).put("path", folder).put("items", items)
                .put("revision", "song-folder:" + generation + ":" + generationVersion);
    }

    /**
     * Validates a locate request atomically against the catalog it renders from.
     */
    synchronized void validateLocate(JSONObject input) {
        // The path must match a stored canonical key exactly. Only folders and playlists are also
        // checked on the device via WebBrowser.validateItem.
        if (!enabled || !complete || !validIndexSession()) {
            throw new IllegalStateException("The USB index is not complete.");
        }
        if (!Objects.equals(input.optString("deviceId"), backend.state().deviceId())) {
            throw new IllegalStateException("Device changed. Search again.");
        }
        Entry entry = entries.get(input.optString("path"));
        if (entry == null) throw new IllegalArgumentException("Item is no longer indexed. Search again.");
        if (entry.type().equals("FOLDER") || entry.type().equals("PLAYLIST")) {
            validatePlaylistResult(entry);
        }
    }
    /**
     * Navigate the shared backend browser to the indexed folder, or to the parent
     * of an indexed item.
     */
    void locate(JSONObject input) throws IOException {
        // Uses the session current at call time as the expected one.
        locate(input, backend.connectionSession());
    }

    /**
     * Locate an exact catalogue snapshot that was already validated against a
     * consistent search response. Deriving the expected session from the backend at
     * this moment would allow a disconnect/reconnect between response validation and
     * locate to inherit the new session.
     */
    void locate(JSONObject input, Object expected) throws IOException {
        // Validation runs under the monitor, but navigation runs outside it, so progress and
        // search stay available while the browser moves.
        if (!enabled) throw new IllegalStateException("Entire USB search is disabled.");
        Entry entry;
        synchronized (this) {
            if (!complete || !validIndexSession()) throw new IllegalStateException("The USB index is not complete.");
            if (expected == null || !Objects.equals(expected, backend.connectionSession())) {
                throw new IllegalStateException("Device changed. Search again.");
            }
            // The catalogue itself must also belong to the expected session and the same device
            // id, not just the live connection.
            if (!Objects.equals(session, expected)
                    || !Objects.equals(input.optString("deviceId"), backend.state().deviceId())) {
                throw new IllegalStateException("Device changed. Search again.");
            }
            entry = entries.get(input.optString("path"));
            if (entry == null) throw new IllegalArgumentException("Item is no longer indexed. Search again.");
        }
        /* Validate folders and playlists before moving the shared browser. */
        if (entry.type().equals("FOLDER") || entry.type().equals("PLAYLIST")) validatePlaylistResult(entry);
        // Folders are opened themselves; any other item opens its parent folder. Plain browse
        // commands are used, without a root rebase.
        navigate(entry.type().equals("FOLDER") ? entry.path() : entry.parent(), expected, () -> {}, false);
    }

    private void validatePlaylistResult(Entry entry) {
        WebBrowser.validateItem(backend, entry.type(), entry.path());
    }

    /** Validates that a search result is currently playable before any response is sent. */
    synchronized void validateOpen(JSONObject input) {
        // Only MULTITRACK, WAV and PLAYLIST entries are openable; anything else counts as no
        // longer indexed.
        if (!enabled || !complete || !validIndexSession())
            throw new IllegalStateException("The USB index is not complete.");
        if (!Objects.equals(input.optString("deviceId"), backend.state().deviceId()))
            throw new IllegalStateException("Device changed. Search again.");
        Entry entry = entries.get(input.optString("path"));
        if (entry == null || !Set.of("MULTITRACK", "WAV", "PLAYLIST").contains(entry.type()))
            throw new IllegalArgumentException("Playable item is no longer indexed. Search again.");
        validatePlaylistResult(entry);
    }

    /**
     * Navigate to the item's parent and return the fresh protocol item.
     */
    BrowserItem resolveForOpen(JSONObject input) throws IOException {
        // Validates, navigates to the parent outside the monitor, validates again, and then
        // returns the live item with the same path and type.
        Object expected = backend.connectionSession();
        Entry entry;
        long expectedGeneration;
        synchronized (this) {
            validateOpen(input);
            // validateOpen just confirmed this entry exists.
            entry = entries.get(input.optString("path"));
            expectedGeneration = generation;
        }
        BrowserDirectory directory = navigate(entry.parent(), expected, () -> {}, false);
        synchronized (this) {
            validateOpen(input);
            // A generation change means the catalogue was reset while the browser was moving, so
            // the earlier entry no longer counts.
            if (!sameSession(expected) || expectedGeneration != generation || !browsable()) {
                throw new IllegalStateException("Device or media changed. Search again.");
            }
        }
        return directory.items().stream()
                .filter(item -> item.path().equals(entry.path()) && item.type().name().equals(entry.type()))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Item has changed or disappeared. Refresh the folder or rebuild USB search."));
    }

    static String text(String value) {
        // Decomposes to NFD, strips combining marks and lowercases, so "Café" and "cafe" match;
        // null becomes an empty string.
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }
    static String initial(String name) {
        // Leading whitespace is ignored. For example, "Éclair" gives "E", "42nd" gives "0–9", and
        // "_x" or an empty name gives "#".
        String s = text(name).stripLeading();
        if (s.isEmpty()) return "#";
        char c = s.charAt(0);
        return c >= 'a' && c <= 'z' ? String.valueOf(c).toUpperCase(Locale.ROOT)
                : c >= '0' && c <= '9' ? "0–9" : "#";
    }

    private boolean validIndexSession() {
        RemoteBackend.Settings settings = backend.settings();
        // A catalogue counts only for the same session, with the drive present, not changing and
        // not being formatted.
        return sameSession(session)
                && backend.usbDriveStatus() != UsbDriveStatus.NOT_PRESENT
                && backend.usbDriveStatus() != UsbDriveStatus.CHANGING
                && (settings == null || settings.formatStatus() != UsbDriveFormatStatus.FORMATTING);
    }
    synchronized JSONObject progress() {
        // When the session is not valid, progress reports Waiting with zero counts, so a catalogue
        // from another session is never exposed.
        boolean valid = enabled && validIndexSession();
        return new JSONObject().put("enabled", enabled)
                .put("deviceId", backend.state().deviceId())
                .put("connectionId", backend.connectionId() == null ? JSONObject.NULL : backend.connectionId())
                .put("status", valid ? status : "Waiting").put("complete", valid && complete)
                .put("folders", valid ? visited.size() : 0).put("indexed", valid ? entries.size() : 0)
                .put("error", valid && error != null ? error : JSONObject.NULL)
                .put("skipped", valid ? skipped.size() : 0)
                .put("skippedPaths", new JSONArray(valid ? skipped : Set.<String>of()))
                .put("version", generation + ":" + generationVersion);
    }
    synchronized JSONObject search(String query, String letter) {
        if (!enabled) throw new IllegalStateException("Entire USB search is disabled.");
        JSONObject state = progress();
        // Completeness comes from progress(), so a complete catalogue of a stale session is
        // refused too.
        if (!state.getBoolean("complete")) throw new IllegalStateException("The USB index is not complete. Use Current folder or refresh the index.");
        if (query.length() > 200) throw new IllegalArgumentException("Search is too long.");
        /* Reuse a sorted snapshot while the catalogue is unchanged. */
        String version = generation + ":" + generationVersion;
        // Re-sorts only when the version key changed since the last search; entries are ordered by
        // searchName, then path.
        if (!sortedVersion.equals(version)) {
            sortedEntries = entries.values().stream()
                    .sorted(Comparator.comparing(Entry::searchName).thenComparing(Entry::path)).toList();
            TreeSet<String> letters = new TreeSet<>();
            sortedEntries.forEach(e -> letters.add(e.firstLetter()));
            sortedLetters = letters; sortedVersion = version;
        }
        // The query is trimmed and normalized like names; an empty query matches every entry.
        JSONArray result = new JSONArray(); int count = 0; String find = text(query.trim());
        for (Entry e : sortedEntries) if (e.searchName().contains(find)
                && (letter.isEmpty() || e.firstLetter().equals(letter))) {
            count++;
            // count includes every match, but at most 500 items are returned.
            if (result.length() < 500) result.put(new JSONObject().put("name", e.name())
                    .put("path", e.path()).put("type", e.type()).put("parent", e.parent()));
        }
        return state.put("count", count).put("items", result).put("letters", new JSONArray(sortedLetters));
    }
    static String canonical(String path) {
        // Requires a leading slash and drops one trailing slash: "/a/" becomes "/a", while "/"
        // stays "/".
        if (path == null || !path.startsWith("/")) throw new IllegalArgumentException("Invalid catalog path.");
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }
    /**
     * "/a/b" gives "/a", while "/a" and "/" both give "/".
     */
    static String parent(String path) { int slash = path.lastIndexOf('/'); return slash <= 0 ? "/" : path.substring(0, slash); }
    /**
     * Does not wait for the worker. shutdownNow interrupts it, and both closed and cancel make the
     * scan pause at its next check.
     */
    @Override public void close() { closed = true; cancel = true; worker.shutdownNow(); }
}
