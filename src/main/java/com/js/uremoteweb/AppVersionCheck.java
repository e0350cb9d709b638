/*
 * Runs a published-version lookup on one daemon worker thread and exposes each outcome as an
 * immutable Snapshot, read without locking through volatile fields. start() and checkNow() set the
 * state to CHECKING and queue runCheck, and a call made while a check is pending shares that
 * check's future. runCheck publishes its result under the monitor unless close() ran first. A
 * debug-only preview snapshot, when set, shadows the real one in snapshot(). If the version has no
 * channel, the state stays SKIPPED and no work is ever queued.
 */
package com.js.uremoteweb;

import com.js.base.version.VersionChecker;

import java.net.URI;
import java.time.Instant;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application version check running on a background worker thread.
 */
public final class AppVersionCheck implements AutoCloseable {
	private static final org.slf4j.Logger LOG = LoggerFactory.getLogger(AppVersionCheck.class);
	public enum State { NOT_CHECKED, SKIPPED, CHECKING, UP_TO_DATE, UPDATE_AVAILABLE, FAILED, CLOSED }

	/**
	 * previewScenario is non-null only for snapshots built by setPreview, and error is set only
	 * for FAILED.
	 */
	public record Snapshot(State state, String currentVersion, VersionChecker.Channel channel,
		VersionChecker.Result result, String error, Instant checkedAt, String previewScenario) {
		public Snapshot(State state, String currentVersion, VersionChecker.Channel channel,
				VersionChecker.Result result, String error, Instant checkedAt) {
			this(state, currentVersion, channel, result, error, checkedAt, null);
		}
	}

	/**
	 * A package-visible seam that lets a check be supplied directly, without a VersionChecker.
	 */
	@FunctionalInterface interface Operation { VersionChecker.Result check() throws Exception; }

	private final String version;
	private final VersionChecker.Channel channel;
	private final Operation operation;
	/**
	 * One thread runs checks one at a time, and as a daemon it does not keep the JVM alive.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "uremote-version-check"); t.setDaemon(true); return t;
	});
	/**
	 * pending is guarded by the monitor. snapshot and preview are volatile so that snapshot() can
	 * read them without locking.
	 */
	private volatile Snapshot snapshot; private volatile Snapshot preview; private CompletableFuture<Snapshot> pending;
	private boolean started, closed;

	public AppVersionCheck() { this(AppInfo.version(), new VersionChecker()); }

	public AppVersionCheck(String currentVersion, VersionChecker checker) {
		// The null check on checker can only come after this(...). The lambda does not touch
		// checker until a check runs, so a null is still rejected before any use.
		this(currentVersion, () -> checker.checkPublishedVersion("uremotemanage", currentVersion));
		Objects.requireNonNull(checker, "checker");
	}

	AppVersionCheck(String currentVersion, Operation operation) {
		version = Objects.requireNonNull(currentVersion);
		channel = VersionChecker.channelForVersion(version);
		this.operation = Objects.requireNonNull(operation);
		// A null channel makes the state SKIPPED, and checkNow then returns this snapshot without
		// contacting anything.
		snapshot = new Snapshot(channel == null ? State.SKIPPED : State.NOT_CHECKED, version, channel, null, null, null);
	}

	/**
	 * Triggers at most one automatic check, and does nothing after close.
	 */
	public synchronized void start() { if (!started && !closed) { started = true; checkNow(); } }

	public Snapshot snapshot() {
		Snapshot p = preview;
		return p != null ? p : snapshot;
	}
	public static boolean updateAvailable(Snapshot s) {
		// Both the state and the result's own flag must agree before an update is reported.
		return s != null && s.state() == State.UPDATE_AVAILABLE && s.result() != null && s.result().updateAvailable();
	}
	/**
	 * A null snapshot is reported as NOT_CHECKED with AppInfo.version(). previewScenario reads
	 * "OFF" whenever the snapshot is not a preview.
	 */
	static JSONObject json(Snapshot s) {
		VersionChecker.Result r = s == null ? null : s.result();
		return new JSONObject()
			.put("state", s == null ? "NOT_CHECKED" : s.state().name())
			.put("updateAvailable", updateAvailable(s))
			.put("preview", s != null && s.previewScenario() != null)
			.put("previewScenario", s != null && s.previewScenario() != null ? s.previewScenario() : "OFF")
			.put("currentVersion", s == null ? AppInfo.version() : s.currentVersion())
			.put("latestVersion", r == null ? JSONObject.NULL : r.latestVersion())
			.put("message", r == null ? "" : r.message())
			.put("downloadUrl", r == null || r.downloadUrl() == null ? JSONObject.NULL : r.downloadUrl().toString());
	}

	/** Debug-only visual preview; never contacts the version endpoint. */
	public synchronized void setPreview(String scenario) {
		if (!BuildFeatures.debugUi()) throw new UnsupportedOperationException("Development tools are disabled");
		if (closed) throw new IllegalStateException("Version checker is closed");
		// "OFF" clears the preview, so snapshot() returns the real state again.
		if ("OFF".equals(scenario)) { preview = null; return; }
		if (!Set.of("BETA_UPDATE", "RC_UPDATE", "RELEASE_UPDATE", "BETA_CURRENT", "RC_CURRENT", "RELEASE_CURRENT").contains(scenario)) {
			throw new IllegalArgumentException("Select a valid update preview");
		}
		boolean update = scenario.endsWith("_UPDATE");
		// For example, "RC_UPDATE" gives current 1.0.0-rc.1, latest 1.0.0-rc.2 and the state
		// UPDATE_AVAILABLE, while "RC_CURRENT" sets latest to current.
		String current = scenario.startsWith("BETA") ? "0.1.0-beta.1" : scenario.startsWith("RC") ? "1.0.0-rc.1" : "1.0.0";
		String latest = !update ? current : scenario.startsWith("BETA") ? "0.1.0-beta.2" : scenario.startsWith("RC") ? "1.0.0-rc.2" : "1.1.0";
		VersionChecker.Channel c = VersionChecker.channelForVersion(current);
		// The download path depends on the channel: a beta current version gets the beta page.
		java.net.URI url = java.net.URI.create("https://www.vendor.example/software/" + (c == VersionChecker.Channel.BETA ? "uremote-beta" : "uremotemanage"));
		VersionChecker.Result result = new VersionChecker.Result(current, latest, c, update, url,
			update ? "A new version of uRemote is available. Open the download page for the latest version."
				   : "You are using the latest version.");
		preview = new Snapshot(update ? State.UPDATE_AVAILABLE : State.UP_TO_DATE, current, c, result, null, Instant.now(), scenario);
	}

	public synchronized CompletableFuture<Snapshot> checkNow() {
		if (closed) return CompletableFuture.failedFuture(new IllegalStateException("Version checker is closed"));
		if (channel == null) return CompletableFuture.completedFuture(snapshot);
		// Each caller gets a dependent stage rather than the shared request, so completing or
		// cancelling one caller's future does not affect the others.
		if (pending != null) return pending.thenApply(value -> value);
		// The previous result and checkedAt are kept while CHECKING, so readers still see the last
		// known outcome.
		snapshot = new Snapshot(State.CHECKING, version, channel, snapshot.result(), null, snapshot.checkedAt());
		CompletableFuture<Snapshot> request = new CompletableFuture<>();
		pending = request;
		worker.execute(() -> runCheck(request));
		return request.thenApply(value -> value);
	}

	private void runCheck(CompletableFuture<Snapshot> request) {
		Snapshot completed;
		try {
			// A null result becomes a NullPointerException and is recorded as FAILED.
			VersionChecker.Result result = Objects.requireNonNull(operation.check());
			completed = new Snapshot(result.updateAvailable() ? State.UPDATE_AVAILABLE : State.UP_TO_DATE,
				version, channel, result, null, Instant.now());
		} catch (Exception e) {
			// Restores the interrupt flag, which is cleared when InterruptedException is thrown,
			// for example after shutdownNow.
			if (e instanceof InterruptedException) Thread.currentThread().interrupt();
			completed = new Snapshot(State.FAILED, version, channel, null,
				e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage(), Instant.now());
		}
		synchronized (this) {
			// If close() ran during the check, the result is dropped, because close already
			// completed the request with the CLOSED snapshot.
			if (closed) return;
			snapshot = completed; pending = null;
			if (completed.state() == State.UPDATE_AVAILABLE) {
				VersionChecker.Result r = completed.result();
				LOG.info("uRemote update available: {} -> {}; download: {}; message: {}",
					version, r.latestVersion(), r.downloadUrl(), r.message());
			} else if (completed.state() == State.FAILED) {
				LOG.info("uRemote version check unavailable: {}", completed.error());
			} else {
				LOG.info("uRemote version check: {} is up to date", version);
			}
		}
		// Completion happens outside the monitor, so dependent stages that run on this thread do
		// not hold the lock.
		request.complete(completed);
	}

	@Override public synchronized void close() {
		if (closed) return;
		closed = true; preview = null;
		// The last result and check time survive into the CLOSED snapshot.
		snapshot = new Snapshot(State.CLOSED, version, channel, snapshot.result(), null, snapshot.checkedAt());
		// shutdownNow interrupts a check that is running and discards queued ones.
		worker.shutdownNow();
		// Callers that are waiting receive the CLOSED snapshot instead of hanging.
		if (pending != null) { pending.complete(snapshot); pending = null; }
	}
}
