/*
 * Serves a local browser front end for a connected playback and recording device: an HTTP server
 * answers page, API and file requests, and a second WebSocket server pushes status and meter JSON
 * to open pages. Each HTTP exchange runs on its own virtual thread and goes through handle and
 * routeRequest to a handler for its area. Most state-changing handlers check the per-instance
 * session token, cap the body size and may be gated by licensing. Device commands are validated on
 * the request thread, then queued on one worker thread that validates them again before calling
 * the backend. A scheduler rebuilds the status every 250 ms and the meters every 20 ms, sending
 * only what changed. start must run before clients connect, and close stops every thread and
 * server and cannot be undone.
 */
package com.js.uremoteweb;

import com.js.uremote.browser.BrowserItemType;
import com.js.uremote.device.ConnectionPreferences;
import com.js.uremote.device.DeviceManager;
import com.js.uremote.device.DeviceProfile;
import com.js.uremote.device.DeviceSetting;
import com.js.uremote.device.DeviceType;
import com.js.uremote.device.FeatureSupport;
import com.js.uremote.device.SyncSimulation;
import com.js.uremote.device.SyncStatus;
import com.js.uremote.device.UsbDriveFormatStatus;
import com.js.uremote.device.UsbDriveStatus;
import com.js.uremote.meter.MeterSnapshot;
import com.js.uremote.playback.LoopInfo;
import com.js.uremote.playback.PlaybackMarker;
import com.js.uremote.playlist.PlaylistStartAction;
import com.js.uremote.playlist.VirtualPlaylistPlayback;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class URemoteWebServer implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(URemoteWebServer.class);
    /**
     * POST paths handled as file-browser commands. prepareWebCommand keeps the text after
     * "/api/browser/" as the browser action, so "/api/browser/open-indexed" becomes
     * "open-indexed". Those commands count as browser-only work rather than as pending device
     * commands.
     */
    private static final Set<String> BROWSER_ACTIONS = Set.of("/api/browser/delete",
            "/api/browser/index-refresh", "/api/browser/open-indexed",
            "/api/browser/locate", "/api/browser/root", "/api/browser/up",
            "/api/browser/enter", "/api/browser/refresh", "/api/browser/multitrack",
            "/api/browser/song");
    /**
     * Helpers created in the constructor around the same backend. usbIndex is passed to browser
     * and browser to playlist, so they must be built in the constructor's order.
     */
    private final WebTransport transport;
    private final WebBrowser browser;
    private final WebUsbIndex usbIndex;
    /**
     * POST paths handled as playlist commands, keyed by the text after "/api/playlist/". "open"
     * counts as browser-only work and clears an armed Virtual Playlist, while "select" only
     * cancels a pending transition.
     */
    private static final Set<String> PLAYLIST_ACTIONS = Set.of("/api/playlist/open",
            "/api/playlist/exit", "/api/playlist/select");
    /**
     * Mixer POST paths. All of them get 409 when the device profile marks the mixer UNSUPPORTED.
     * "save" is the only one whose HTTP reply waits for the worker thread to finish.
     */
    private static final Set<String> MIXER_ACTIONS = Set.of("/api/mixer/update",
            "/api/mixer/snapshot", "/api/mixer/save");
    private final WebPlaylist playlist;
    private final RemoteBackend backend;
    private final com.js.uremotecontrol.MidiControlBackend midi;
    private final LoggingControlBackend logging;
    private final WebServerConfig config;
    /**
     * Assigned in start. It stays null when discovery throws IOException, so close checks for null
     * before closing it.
     */
    private WebPlaylistDiscovery playlistDiscovery;
    /**
     * Virtual Playlist library kept in a JSON file under the user's home directory. The
     * shared-library and virtual-library endpoints read it, and virtual-library POST replaces it.
     */
    private final WebVirtualPlaylists virtualPlaylists = new WebVirtualPlaylists(
            Path.of(System.getProperty("user.home"), ".uremotemanage", "virtual-playlists.json"));
    private final WebSongMetadata songMetadata = new WebSongMetadata(
            Path.of(System.getProperty("user.home"), ".uremotemanage", "song-metadata.json"));
    private final WebReleaseNotes releaseNotes = new WebReleaseNotes();
    /**
     * Set after construction and read without a lock, hence volatile. While it is null,
     * updateSnapshot returns null and the update-preview endpoint answers 503.
     */
    private volatile AppVersionCheck versionCheck;
    /**
     * A null value means licensing is off. License endpoints and license pages then answer 404,
     * requiresLicense never blocks a request, and licenseSnapshot reports DISABLED with control
     * allowed.
     */
    private volatile LicenseBackend licensing;
    /**
     * Random for each server instance and handed out by GET /api/session. Protected endpoints
     * compare it with the X-URemote-Token header, and the status WebSocket accepts it only as
     * "token=" in its query. A restart therefore makes every open page reload.
     */
    private final String token = UUID.randomUUID().toString();
    /**
     * Guards three things as one step: reading the epoch and reserving a pendingConnects entry,
     * the disconnect that bumps the epoch and clears pending connects, and the decision whether a
     * failed connect may still report an error.
     */
    private final Object connectionControlLock = new Object();
    /**
     * Counts web and MIDI device commands that are queued or running, excluding connects,
     * browser-only work and bootstrap root loads. While it is above zero the status reports busy
     * and the Virtual Playlist is not advanced.
     */
    private final AtomicInteger pending = new AtomicInteger();
    /**
     * Maps each device id with a connect in flight to the epoch at which it was accepted. A second
     * connect to the same device gets 202 without being queued. Entries are removed with
     * remove(key, value), so a command from an old epoch cannot drop a newer entry.
     */
    private final ConcurrentMap<String, Long> pendingConnects = new ConcurrentHashMap<>();
    /**
     * Bumped by every disconnect. A queued connect carries the epoch it was accepted at and is
     * dropped if the value has changed by the time it runs.
     */
    private final AtomicLong connectionCommandEpoch = new AtomicLong();
    /**
     * One worker thread with a queue of 16, so commands run strictly in submission order. With one
     * running and 16 waiting, the next submission is rejected and the caller answers 429.
     */
    private final ThreadPoolExecutor commands = new ThreadPoolExecutor(1, 1, 0,
            TimeUnit.SECONDS, new ArrayBlockingQueue<>(16), r -> Thread.ofPlatform().daemon()
                    .name("web-commands").unstarted(r));
    /**
     * Tracks an armed Virtual Playlist. Web commands clear it or cancel its transition, and
     * advanceVirtualPlaylist drives it on the status thread while holding its monitor.
     */
    private final VirtualPlaylistPlayback virtualPlayback = new VirtualPlaylistPlayback();
    /**
     * Single thread that runs both broadcastStatus and broadcastMeters, so the two never overlap.
     * The socket fields they share, including the plain HashMap waitingStatus, are touched only by
     * this thread.
     */
    private final ScheduledExecutorService status = Executors.newSingleThreadScheduledExecutor(
            r -> Thread.ofPlatform().daemon().name("web-status").unstarted(r));
    /**
     * One virtual thread per HTTP exchange. A handler that blocks, such as a mixer save waiting up
     * to 30 seconds, does not hold up other requests.
     */
    private final ExecutorService requests = Executors.newVirtualThreadPerTaskExecutor();
    /**
     * Meter state, read and written only inside the synchronized observeMeters and meterJson.
     * lastMeters is the newest distinct frame object, meterDeviceId is the device it belongs to,
     * and meterSeenNanos is when that frame first appeared.
     */
    private MeterSnapshot lastMeters;
    private String meterDeviceId;
    private long meterSeenNanos;
    private MeterJson meterJson;
    /**
     * Last meter output, kept with the inputs it was built from. meterJson reuses it while the
     * frame object, device, connection session and availability flag are all unchanged.
     */
    private record MeterJson(MeterSnapshot frame, String deviceId, Object session, boolean available,
            WebJsonCache.Fragment data, String message) {}
    private final MeterWebDiagnostics meterWebDiagnostics = new MeterWebDiagnostics();
    /**
     * Every input that WebSettings.snapshot uses for the settings part of the status, bundled as
     * the cache key.
     */
    private record SettingsKey(boolean connected, String deviceId, RemoteBackend.Settings settings,
            boolean noSongs, UsbDriveStatus usbDriveStatus) {}
    /**
     * Every input to WebMixer.snapshot. The recording flag is true when either the recording state
     * or a RECORDING transport says so.
     */
    private record MixerKey(boolean connected, String deviceId, String title, boolean recording,
            boolean preloading, RemoteBackend.Mixer mixer, RemoteBackend.SongProperties song,
            RemoteBackend.Settings settings) {}
    /**
     * Every value statusObject reads. It includes the already-built child fragments, so a change
     * in any of them gives a different key.
     */
    private record StatusKey(RemoteBackend.State state, RemoteBackend.SongProperties song,
            boolean connecting, boolean reconnecting, boolean busy, ActionError error,
            RemoteBackend.PositionSample positionSample,
            WebTransport.Feedback transportFeedback, String connectionId,
            String connectionTargetId, WebJsonCache.Fragment devices,
            WebJsonCache.Fragment markers, WebJsonCache.Fragment activeChannels,
            WebJsonCache.Fragment browser, WebJsonCache.Fragment playlist,
            WebJsonCache.Fragment settings, WebJsonCache.Fragment mixer, DeviceProfile profile,
            VirtualPlaylistPlayback.Status virtualPlaylist, boolean virtualClockReset,
            boolean loopSupported, LoopInfo loop, AppVersionCheck.Snapshot appUpdate,
            SyncStatus sync, SyncSimulation syncSimulation) {}
    /**
     * Keeps the state and position sample next to the cached JSON. completeSnapshot needs them to
     * add meters and position age, which change on every send and are not in the key.
     */
    private record StatusSnapshot(WebJsonCache.Fragment json, RemoteBackend.State state,
            RemoteBackend.PositionSample positionSample) {}
    private final WebJsonCache<List<RemoteBackend.Device>> devicesJson = new WebJsonCache<>();
    private final WebJsonCache<List<PlaybackMarker>> markersJson = new WebJsonCache<>();
    private final WebJsonCache<List<Integer>> activeChannelsJson = new WebJsonCache<>();
    private final WebJsonCache<SettingsKey> settingsJson = new WebJsonCache<>();
    private final WebJsonCache<MixerKey> mixerJson = new WebJsonCache<>();
    private final WebJsonCache<StatusKey> statusJson = new WebJsonCache<>();
    /**
     * Message from the last failed web action, or null. lastErrorVersion is bumped on every
     * change, and also when device errors change, so each id given to clients is new.
     * displayedDeviceErrors is the device error set last shown, and deviceErrorVersion is the id
     * it was given.
     */
    private volatile String lastError;
    private long lastErrorVersion;
    private RemoteBackend.DeviceErrorState displayedDeviceErrors;
    private long deviceErrorVersion;

    /**
     * Error shown in the status. id is the number a client sends back to dismiss it, and device is
     * true when the text comes from the device's own error list.
     */
    private record ActionError(long id, String message, boolean device) {}

    /**
     * Device errors take priority over a web action error. Each time the device error set changes,
     * one number is taken from the shared counter. Example: lastErrorVersion 4 and a device error
     * appears, so both counters become 5 and id 5 is returned. When the errors clear, the counter
     * becomes 6 and the plain error, possibly null, is returned with id 6.
     */
    private synchronized ActionError actionError() {
        var received = backend.deviceErrors();
        // A missing state and a state with no messages are both treated as no device error.
        var current = received == null || received.errors().messages().isEmpty() ? null : received;
        if (!Objects.equals(current, displayedDeviceErrors)) {
            displayedDeviceErrors = current;
            deviceErrorVersion = ++lastErrorVersion;
        }
        if (current == null) {
            return new ActionError(lastErrorVersion, lastError, false);
        }
        // One line per message, with the title and a space in front when the title is not empty.
        // Example: title "USB", text "Drive full" gives "USB Drive full".
        var text = current.errors().messages().stream()
                .map(message -> (message.title().isEmpty() ? "" : message.title() + " ")
                        + message.text())
                .collect(Collectors.joining("\n"));
        return new ActionError(deviceErrorVersion, text, true);
    }

    /**
     * Bumps the version even when clearing to null, so the client sees a new errorId and drops the
     * message it shows.
     */
    private synchronized void setActionError(String message) {
        lastError = message;
        lastErrorVersion++;
    }

    /**
     * Returns false when the id no longer matches the error being shown, so an old dismiss cannot
     * remove a newer message. A plain error is cleared at once under the lock. A device error is
     * acknowledged through the backend after the lock is released, so status building is not held
     * up by that call.
     */
    private boolean dismissActionError(long id) throws IOException {
        RemoteBackend.DeviceErrorState displayed;
        synchronized (this) {
            var current = actionError();
            if (id != current.id()) {
                return false;
            }
            displayed = displayedDeviceErrors;
            if (displayed == null) {
                // With no device error shown, the id matched lastErrorVersion already. The null
                // check stops a request from dismissing a message that is not there.
                if (lastError != null && id == lastErrorVersion) {
                    setActionError(null);
                    return true;
                }
                return false;
            }
        }
        return backend.acknowledgeDeviceErrors(displayed);
    }

    /**
     * Guards closed, http and socket across start and close. started is volatile because other
     * code may read it without this lock.
     */
    private final Object lifecycleLock = new Object();
    private volatile boolean started;
    private boolean closed;
    private HttpServer http;
    private StatusSocket socket;

    /**
     * Wraps the DeviceManager in a DeviceManagerBackend and passes it to the full constructor.
     */
    public URemoteWebServer(DeviceManager manager, WebServerConfig config) {
        this(new DeviceManagerBackend(manager), config);
    }

    public URemoteWebServer(RemoteBackend backend, WebServerConfig config) {
        this(backend, config, null);
    }

    public URemoteWebServer(RemoteBackend backend, WebServerConfig config,
            com.js.uremotecontrol.MidiControlBackend midi) {
        this(backend, config, midi, null);
    }

    /**
     * When MIDI is present, it is given dispatchMidiTransport so MIDI transport actions go through
     * the same command queue and checks as web commands. Both backend and config must be non-null.
     */
    public URemoteWebServer(RemoteBackend backend, WebServerConfig config,
            com.js.uremotecontrol.MidiControlBackend midi, LoggingControlBackend logging) {
        this.logging = logging;
        this.backend = Objects.requireNonNull(backend, "backend");
        this.midi = midi;
        if (midi != null) {
            midi.setTransportDispatcher(this::dispatchMidiTransport);
        }
        this.config = Objects.requireNonNull(config, "config");
        transport = new WebTransport(backend);
        usbIndex = new WebUsbIndex(backend);
        browser = new WebBrowser(backend, usbIndex);
        playlist = new WebPlaylist(backend, browser);
    }

    /**
     * Package-private. Can be called at any time because the field is volatile.
     */
    void setVersionCheck(AppVersionCheck service) {
        versionCheck = service;
    }

    void setLicensing(LicenseBackend service) {
        licensing = service;
    }

    /**
     * Licensing off gives a fixed object saying control is allowed. Otherwise the licensing
     * service builds the snapshot.
     */
    private JSONObject licenseSnapshot() {
        LicenseBackend service = licensing;
        return service == null ? new JSONObject()
                .put("enabled", false)
                .put("allowed", true)
                .put("status", "DISABLED") : service.snapshot();
    }

    /**
     * Two gates in order: the license must allow control, then the backend must grant control.
     * Either one fails the command with its own message.
     */
    private void requireLicensedControl() throws IOException {
        LicenseBackend service = licensing;
        if (service != null && !service.controlAllowed()) {
            throw new IOException("Beta key required. Open License to register your beta key.");
        }
        backend.requireControl();
    }

    /**
     * Wraps the license check as a no-op Closeable so it can open a try-with-resources block. The
     * check runs when the resource is created, which is when the command starts on the worker, not
     * when it was queued.
     */
    private Closeable licensedCommand() throws IOException {
        requireLicensedControl();
        return () -> {};
    }

    /**
     * Decides which requests are refused with 402 when the license does not allow control. Every
     * browser, mixer and settings path is gated, MIDI only for non-GET methods, and app/connection
     * only for POST. Example: GET /api/midi/status passes, POST /api/midi/learn is gated.
     */
    private static boolean requiresLicense(String path, String method) {
        if (path.startsWith("/api/browser/") || path.startsWith("/api/mixer/")
                || path.startsWith("/api/settings/")) return true;
        if (path.startsWith("/api/midi/")) return !method.equals("GET");
        if (path.equals("/api/playlist/virtual-start-modes")) return true;
        return Set.of("/api/connect", "/api/play", "/api/pause", "/api/resume",
                "/api/stop", "/api/record", "/api/marker", "/api/previous",
                "/api/next", "/api/loop", "/api/meters/diagnostics").contains(path)
                || path.equals("/api/app/connection") && method.equals("POST");
    }

    /**
     * The token is checked before the license path is looked at, so no license data is returned
     * without a session. A well-formed key is handed to the licensing service, which answers 200
     * when the activation is accepted and 422 when it is not.
     */
    private void handleLicense(HttpExchange exchange, String path, String method) throws IOException {
        if (licensing == null) {
            error(exchange, 404, "Not found.");
        } else if (!token.equals(exchange.getRequestHeaders().getFirst("X-URemote-Token"))) {
            error(exchange, 403, "Invalid web session. Reload the page.");
        } else if (path.equals("/api/license") && method.equals("GET")) {
            json(exchange, 200, licenseSnapshot().toString());
        } else if (!path.equals("/api/license/activate")) {
            error(exchange, 404, "Not found.");
        } else if (!method.equals("POST")) {
            error(exchange, 405, "Use POST.");
        } else if (licensing == null) {
            error(exchange, 503, "Licensing is not enabled in this application.");
        } else {
            // Reading one byte past the limit tells an oversized body from one of exactly 70,000
            // bytes without reading the whole stream. The other body handlers use the same
            // limit-plus-one read.
            byte[] body = exchange.getRequestBody().readNBytes(70_001);
            if (body.length > 70_000) {
                error(exchange, 413, "License request is too large.");
            } else {
                JSONObject input = new JSONObject(new String(body, StandardCharsets.UTF_8));
                if (!(input.opt("licenseKey") instanceof String)) {
                    error(exchange, 400, "Paste or import a license key.");
                } else {
                    String key = input.getString("licenseKey");
                    // Limit counted in characters, 65,536. It is checked apart from the byte cap
                    // on the body.
                    if (key.length() > 64 * 1024) {
                        error(exchange, 413, "License key is too large.");
                    } else {
                        try {
                            JSONObject result = licensing.activate(key);
                            json(exchange, result.optBoolean("activationAccepted") ? 200 : 422,
                                    result.toString());
                        } catch (IOException e) {
                            LOG.warn("License activation could not save/validate: {}", e.toString());
                            error(exchange, 500, "The license could not be activated. Check the public key and file permissions.");
                        }
                    }
                }
            }
        }
    }

    /**
     * Null when no version check service is set. AppVersionCheck.json is given that null to build
     * the update part of the status.
     */
    private AppVersionCheck.Snapshot updateSnapshot() {
        AppVersionCheck service = versionCheck;
        return service == null ? null : service.snapshot();
    }

    /**
     * Order matters. The WebSocket server starts first, and start waits up to 5 seconds for it.
     * HTTP then listens with a backlog of 32. Playlist discovery is optional. Only once all of
     * that works are the status and meter tasks scheduled. Calling start on a closed server
     * throws, and calling it again after it started does nothing.
     */
    public void start() throws IOException {
        synchronized (lifecycleLock) {
            if (closed) {
                throw new IllegalStateException("Server is closed");
            }
            if (started) {
                return;
            }
            try {
                socket = new StatusSocket();
                socket.start();
                // ready is counted down by onStart on success, or by onError with a startup
                // failure. A timeout or a recorded error both count as failure.
                if (!socket.ready.await(5, TimeUnit.SECONDS) || socket.startupError != null) {
                    throw new IOException("WebSocket port unavailable: " + config.websocketPort(),
                            socket.startupError);
                }
                http = HttpServer.create(new InetSocketAddress(config.bindAddress(),
                        config.httpPort()), 32);
                http.setExecutor(requests);
                // One context at "/" receives every path, and routeRequest does the dispatching.
                http.createContext("/", this::handle);
                http.start();
                try {
                    playlistDiscovery = new WebPlaylistDiscovery(config);
                } catch (IOException e) {
                    LOG.warn("Virtual Playlist discovery unavailable: {}", e.getMessage());
                }
                songMetadata.start();
                // Set before the scheduled tasks start, after which the server is treated as live.
                started = true;
                // Fixed delay means the next run starts 250 ms after the previous one ends, so a
                // slow status build can never overlap itself.
                status.scheduleWithFixedDelay(this::broadcastStatus, 0, 250, TimeUnit.MILLISECONDS);
                status.scheduleWithFixedDelay(this::broadcastMeters, 0, 20, TimeUnit.MILLISECONDS);
                LOG.info("Webbediening: http://localhost:{} (WebSocket {})",
                        config.httpPort(), config.websocketPort());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                close();
                throw new IOException("Webserver startup interrupted", e);
            } catch (IOException | RuntimeException e) {
                close();
                throw e;
            }
        }
    }

    /**
     * Full status message as sent to a newly opened socket or returned by /api/status, meters and
     * age included.
     */
    private String snapshot() {
        return completeSnapshot(statusSnapshot());
    }

    /**
     * Reads the backend once per part and builds child fragments through their caches. It then
     * puts everything the final JSON depends on into one StatusKey. Runs on the status thread, on
     * WebSocket open and on HTTP threads, so the state it uses is read fresh each time.
     */
    private StatusSnapshot statusSnapshot() {
        var state = backend.state();
        var profile = backend.deviceProfile();
        var song = backend.songProperties();
        // Song properties are trusted only when they belong to the connected device and the
        // current title. Otherwise markers go out empty, activeChannels as null, and the key gets
        // no song.
        var currentSong = state.connected() && song != null
                && Objects.equals(state.deviceId(), song.deviceId())
                && Objects.equals(state.title(), song.title());
        var deviceList = DeviceGroupOrder.order(backend.devices());
        var devices = devicesJson.get(deviceList, () -> {
            JSONArray result = new JSONArray();
            for (var d : deviceList) {
                JSONObject entry = new JSONObject()
                        .put("id", d.id()).put("name", nullable(d.name()))
                        .put("ip", nullable(d.ip())).put("available", d.available())
                        .put("deviceType", d.deviceType().name())
                        .put("modelName", d.deviceType().getDisplayName());
                // Sync details are sent only for devices that belong to a sync group. Outside the
                // status they always use AUTO simulation and report sync as supported.
                if (d.sync().groupId() != null) {
                    entry.put("sync", syncJson(d.sync(), SyncSimulation.AUTO, true));
                }
                result.put(entry);
            }
            return result;
        });
        // Markers are hidden while recording, because they describe the loaded song, not the take
        // being recorded.
        List<PlaybackMarker> markerList = currentSong && state.title() != null
                && !state.recording()
                ? song.markers() : List.of();
        var markers = markersJson.get(markerList, () -> {
            JSONArray result = new JSONArray();
            for (var marker : markerList) {
                result.put(new JSONObject().put("id", marker.id())
                        .put("positionSeconds", marker.position().getSeconds()));
            }
            return result;
        });
        // null means active channels are unknown and becomes JSON null, which is not the same as
        // an empty array. Both recording and preloading hide them.
        List<Integer> active = currentSong && !state.recording() && !state.preloading()
                ? song.activeChannels() : null;
        var activeChannels = active == null ? null : activeChannelsJson.get(active,
                () -> new JSONArray(active));
        // Settings, the no-songs flag and USB status are read only while connected. Otherwise
        // null, false and UNKNOWN go into the settings key.
        var settings = state.connected() ? backend.settings() : null;
        boolean noSongs = state.connected() && backend.noSongsAvailable();
        var media = state.connected() ? backend.usbDriveStatus() : UsbDriveStatus.UNKNOWN;
        var settingsKey = new SettingsKey(state.connected(), state.deviceId(), settings,
                noSongs, media);
        var settingsPart = settingsJson.get(settingsKey,
                () -> WebSettings.snapshot(settings, state, noSongs, media));
        // The mixer is read only when the profile supports it. The key still changes with title,
        // recording and settings, so the mixer JSON is rebuilt when they change even if the mixer
        // is null.
        var mixer = state.connected()
                && profile.capabilities().mixer() != FeatureSupport.UNSUPPORTED
                ? backend.mixer() : null;
        var mixerKey = new MixerKey(state.connected(), state.deviceId(), state.title(),
                state.recording() || "RECORDING".equals(state.transport()), state.preloading(),
                mixer, song, settings);
        var mixerPart = mixerJson.get(mixerKey, () -> WebMixer.snapshot(mixer, song, settings, state));
        var browserPart = browser.snapshotJson();
        var playlistPart = playlist.snapshotJson();
        // A position sample is kept only if its seconds match the elapsed seconds in the state.
        // Example: state at 42 s and sample at 41 s, so the sample is dropped and no
        // positionSampleId or age goes out for that tick.
        var sample = state.connected() ? backend.positionSample() : null;
        if (sample != null && sample.seconds() != state.elapsedSeconds()) {
            sample = null;
        }
        // Virtual Playlist status is worked out only while one is armed, using the device playlist
        // and the current connection session.
        var virtualDevicePlaylist = virtualPlayback.armed() ? backend.playlist() : null;
        var virtualSession = virtualDevicePlaylist == null ? null : backend.connectionSession();
        var virtualStatus = virtualDevicePlaylist == null ? null
                : virtualPlayback.status(virtualSession, virtualDevicePlaylist.info(), System.nanoTime());
        // When the device is playing but the Virtual Playlist reports the position as stale for
        // this title, the clock is reset. Elapsed goes out as 0, remaining as the full duration,
        // and the sample is dropped so no age is added.
        boolean resetVirtualClock = virtualStatus != null
                && "PLAYING".equals(state.transport())
                && virtualPlayback.stalePosition(virtualSession, state.title(),
                        sample == null ? 0 : sample.observedAtNanos());
        if (resetVirtualClock) sample = null;
        // connecting is true while a web connect is in flight as well as while the backend
        // connects. actionError is read here, so a change in device errors is noticed at every
        // status build.
        var key = new StatusKey(state, currentSong ? song : null,
                !pendingConnects.isEmpty() || backend.isConnecting(),
                backend.isReconnecting(), pending.get() > 0, actionError(), sample,
                transport.feedback(), backend.connectionId(),
                backend.connectionTargetId(), devices, markers, activeChannels,
                browserPart, playlistPart,
                settingsPart, mixerPart, profile, virtualStatus, resetVirtualClock,
                backend.supportsLoop(), state.connected() ? backend.loopInfo()
                        : LoopInfo.unknown(), updateSnapshot(), state.connected()
                        ? backend.syncStatus() : SyncStatus.unknown(),
                backend.syncSimulation());
        return new StatusSnapshot(statusJson.get(key, () -> statusObject(key)),
                state, sample);
    }

    /**
     * Sync state for one device or the connected one. Missing group, slave index, master flag or
     * raw status become JSON null. The simulation name goes out only in debug-UI builds and is
     * "AUTO" otherwise.
     */
    private static JSONObject syncJson(SyncStatus status, SyncSimulation simulation,
            boolean supported) {
        return new JSONObject()
                .put("supported", supported)
                .put("role", status.role().name())
                .put("groupId", nullable(status.groupId()))
                .put("slaveIndex", status.slaveIndex() == null ? JSONObject.NULL
                        : status.slaveIndex())
                .put("masterPresent", status.masterPresent() == null
                        ? JSONObject.NULL : status.masterPresent())
                .put("rawStatus", nullable(status.rawStatus()))
                .put("simulated", status.simulated())
                .put("label", status.label())
                .put("transportControlAllowed", status.transportControlAllowed())
                .put("simulation", BuildFeatures.debugUi()
                        ? simulation.name() : "AUTO");
    }

    /**
     * Static and fed only by the key, so the same key always gives the same JSON. Recording
     * counters are -1 while disconnected, and sync is marked supported only when the effective
     * device type is UTRACK24.
     */
    private static JSONObject statusObject(StatusKey key) {
        var state = key.state();
        var song = key.song();
        var result = new JSONObject()
                .put("appUpdate", AppVersionCheck.json(key.appUpdate()))
                .put("loop", new JSONObject()
                        .put("supported", key.loopSupported())
                        .put("known", key.loop().known())
                        .put("enabled", key.loop().enabled())
                        .put("startSeconds", key.loop().startSeconds())
                        .put("endSeconds", key.loop().endSeconds())
                        .put("playbackInLoop", key.loop().playbackInLoop() == null
                                ? JSONObject.NULL : key.loop().playbackInLoop()))
                .put("sync", syncJson(key.sync(), key.syncSimulation(),
                        key.profile().effectiveType() == DeviceType.UTRACK24))
                .put("deviceProfile", profileJson(key.profile()))
                .put("devices", key.devices())
                .put("discovering", state.discovering())
                .put("connecting", key.connecting()).put("reconnecting", key.reconnecting())
                .put("connectionTargetId", nullable(key.connectionTargetId()))
                .put("connected", state.connected())
                .put("deviceId", nullable(state.deviceId()))
                .put("transport", state.transport())
                .put("title", nullable(state.title()))
                .put("channels", nullable(song == null ? null : song.channels()))
                .put("activeChannels", key.activeChannels() == null
                        ? JSONObject.NULL : key.activeChannels())
                .put("sampleRate", nullable(song == null ? null : song.sampleRate()))
                .put("bitDepth", nullable(song == null ? null : song.bitDepth()))
                .put("markers", key.markers())
                .put("nextTitle", nullable(state.nextTitle()))
                .put("elapsedSeconds", key.virtualClockReset() ? 0
                        : state.elapsedSeconds())
                .put("durationSeconds", state.durationSeconds())
                .put("remainingSeconds", key.virtualClockReset()
                        ? state.durationSeconds() : state.remainingSeconds())
                .put("preloading", state.connected() && state.preloading())
                .put("recordingName", nullable(state.recordingName()))
                .put("recordingElapsedSeconds", state.recordingElapsedSeconds())
                .put("recording", state.recording())
                .put("recordingRemainingMinutes", state.connected() ? state.recordingRemainingMinutes() : -1)
                .put("recordingDropoutCount", state.connected() ? state.recordingDropoutCount() : -1)
                .put("recordingMarkerCount", state.connected() ? state.recordingMarkerCount() : -1)
                .put("browser", key.browser()).put("playlist", key.playlist())
                .put("settings", key.settings()).put("mixer", key.mixer())
                .put("busy", key.busy()).put("error", nullable(key.error().message()))
                .put("errorId", key.error().id());
        // Sent only while a Virtual Playlist is armed. Each song lists its path, start action name
        // and delay seconds.
        if (key.virtualPlaylist() != null) {
            var virtual = key.virtualPlaylist();
            JSONArray modes = new JSONArray();
            for (var entry : virtual.entries()) {
                modes.put(new JSONObject()
                        .put("path", entry.path())
                        .put("startAction", entry.action().name())
                        .put("delaySeconds", entry.delaySeconds()));
            }
            result.put("virtualPlaylist", new JSONObject()
                    .put("name", virtual.name())
                    .put("countdownSeconds", virtual.countdownSeconds())
                    .put("songs", modes));
        }
        // Device errors also go out as their own object, so the page can tell them apart from
        // errors of web actions.
        if (key.error().device()) {
            result.put("deviceError", new JSONObject()
                    .put("id", key.error().id()).put("message", key.error().message()));
        }
        // Optional fields are left out rather than set to null.
        if (key.connectionId() != null) result.put("connectionId", key.connectionId());
        if (key.positionSample() != null) {
            // Sent as a string. A long this large can be beyond the 2^53 range that JavaScript
            // numbers hold exactly.
            result.put("positionSampleId", Long.toString(key.positionSample().observedAtNanos()));
        }
        if (key.transportFeedback() != null) {
            var feedback = key.transportFeedback();
            result.put("transportAction", new JSONObject()
                    .put("action", feedback.action()).put("status", feedback.status())
                    .put("message", feedback.message()));
        }
        return result;
    }

    /**
     * supportedSettings lists, in DeviceSetting declaration order, the key of each setting the
     * profile supports.
     */
    private static JSONObject profileJson(DeviceProfile profile) {
        return new JSONObject().put("detectedType", profile.detectedType().name())
                .put("effectiveType", profile.effectiveType().name())
                .put("overridden", profile.overridden())
                .put("capabilities", new JSONObject()
                        .put("mixer", profile.capabilities().mixer().name())
                        .put("meters", profile.capabilities().meters().name())
                        .put("supportedSettings", new JSONArray(Arrays.stream(
                                DeviceSetting.values()).filter(profile.capabilities()::supports)
                                .map(DeviceSetting::key).toList()))
                        .put("stereoOutputChannels", profile.capabilities()
                                .stereoOutputChannels()));
    }

    /**
     * Splices onto the cached JSON text: the closing brace is removed, extra fields are added, and
     * a brace is put back. Example: {"a":1} becomes
     * {"a":1,"positionAgeMillis":120,"meters":{...}}. The leading comma is valid because
     * statusObject always adds fields. The age is clamped at 0, and the license part is added only
     * when licensing is on.
     */
    private String completeSnapshot(StatusSnapshot value) {
        String json = value.json().toJSONString();
        String age = value.positionSample() == null ? "" : ",\"positionAgeMillis\":"
                + Math.max(0, TimeUnit.NANOSECONDS.toMillis(System.nanoTime()
                        - value.positionSample().observedAtNanos()));
        return json.substring(0, json.length() - 1) + age + ",\"meters\":"
                + meterJson(value.state()).data().toJSONString()
                + (licensing == null ? "" : ",\"license\":" + licenseSnapshot()) + "}";
    }

    /**
     * A frame counts only when meters are supported and it belongs to the connected device. A
     * device change or a missing frame resets the tracking. A new frame object, compared by
     * identity, records the time it was seen, so the same object returned again adds no freshness.
     */
    private synchronized MeterSnapshot observeMeters(RemoteBackend.State state) {
        var meters = state.connected() && backend.deviceProfile().capabilities().meters()
                != FeatureSupport.UNSUPPORTED ? backend.meters() : null;
        MeterSnapshot frame = meters != null && Objects.equals(state.deviceId(), meters.deviceId())
                ? meters.snapshot() : null;
        long now = System.nanoTime();
        if (meterWebDiagnostics.active()) meterWebDiagnostics.observed(frame);
        if (!Objects.equals(meterDeviceId, state.deviceId()) || frame == null) {
            lastMeters = null;
            meterDeviceId = state.deviceId();
            meterSeenNanos = 0;
        }
        if (frame != null && frame != lastMeters) {
            lastMeters = frame;
            meterSeenNanos = now;
        }
        return frame;
    }

    /**
     * available needs a frame first seen less than 2 seconds ago. Exactly 24 entries are always
     * sent. Channels past the frame's count or without a sample get null and revision "0", and
     * infinite or NaN dB also gets null. Example: a 16-channel frame fills entries 0 to 15, and 16
     * to 23 are null.
     */
    private synchronized MeterJson meterJson(RemoteBackend.State state) {
        // Freshness and display numbers must describe exactly the same frame.
        MeterSnapshot frame = observeMeters(state);
        boolean available = frame != null && System.nanoTime() - meterSeenNanos < TimeUnit.SECONDS.toNanos(2);
        // The session is part of the cache test, so a reconnect rebuilds the message even if the
        // backend hands back the same frame object.
        Object session = backend.connectionSession();
        if (meterJson != null && meterJson.frame() == frame
                && Objects.equals(meterJson.deviceId(), state.deviceId())
                && Objects.equals(meterJson.session(), session)
                && meterJson.available() == available) {
            return meterJson;
        }
        JSONArray levels = new JSONArray();
        JSONArray revisions = new JSONArray();
        for (int channel = 0; channel < 24; channel++) {
            boolean sampled = available && channel < frame.channelCount()
                    && frame.hasSample(channel);
            double db = sampled ? frame.dbfs(channel) : Double.NEGATIVE_INFINITY;
            levels.put(Double.isFinite(db) ? db : JSONObject.NULL);
            revisions.put(sampled ? Long.toString(frame.sampleRevision(channel)) : "0");
        }
        // The data part is kept apart from the full message so completeSnapshot can put the same
        // meters into a status message.
        var data = new WebJsonCache.Fragment(new JSONObject()
                .put("available", available).put("dbfs", levels)
                .put("sampleRevisions", revisions).toString());
        String message = new JSONObject().put("type", "meters")
                .put("deviceId", nullable(state.deviceId())).put("meters", data).toString();
        meterJson = new MeterJson(frame, state.deviceId(), session, available, data, message);
        return meterJson;
    }

    /**
     * Runs every 20 ms. With no open clients it only updates freshness. Otherwise it sends the
     * current meter message to each open client that has no send backlog and is not waiting for a
     * status update. Failures are logged, and the next tick tries again.
     */
    private void broadcastMeters() {
        long diagnosticAt = meterWebDiagnostics.active() ? meterWebDiagnostics.poll() : -1;
        try {
            var state = backend.state();
            if (!hasStatusClients()) {
                // Keep freshness state warm without building a message.
                observeMeters(state);
                return;
            }
            // Built inside the synchronized meterJson, so the message and its availability come
            // from one frame.
            String message = meterJson(state).message();
            long now = System.nanoTime();
            // Coalesce an unchanged meter message sent less than 500 ms ago.
            if (message.equals(socket.previousMeters)
                    && now - socket.metersSentNanos < TimeUnit.MILLISECONDS.toNanos(500)) {
                if (meterWebDiagnostics.active()) meterWebDiagnostics.suppressed();
                return;
            }
            if (meterWebDiagnostics.active()) {
                meterWebDiagnostics.message(!message.equals(socket.previousMeters));
            }
            // Because an identical message is let through again after 500 ms, unchanged meters
            // still go out about twice a second.
            socket.previousMeters = message;
            socket.metersSentNanos = now;
            if (meterWebDiagnostics.active()) {
                meterWebDiagnostics.clients(socket.getConnections().size());
            }
            for (WebSocket client : socket.getConnections()) {
                // Keep priority for the critical status WebSocket over secondary meters.
                if (client.isOpen() && !client.hasBufferedData()
                        && !socket.waitingStatus.containsKey(client)) {
                    // Clients skipped here do not queue meters. They miss frames and get the
                    // newest one once their backlog clears.
                    client.send(message);
                    if (meterWebDiagnostics.active()) meterWebDiagnostics.sent();
                } else if (client.isOpen() && client.hasBufferedData()
                        && meterWebDiagnostics.active()) {
                    meterWebDiagnostics.skippedBuffered();
                }
            }
        } catch (RuntimeException e) {
            if (meterWebDiagnostics.active()) meterWebDiagnostics.error();
            LOG.warn("Web meter update failed", e);
        } finally {
            if (diagnosticAt >= 0) meterWebDiagnostics.pollDone(diagnosticAt);
        }
    }

    /**
     * Maps a Java null string to JSONObject.NULL, so the key is written as null instead of being
     * left out.
     */
    private static Object nullable(String value) {
        return value == null ? JSONObject.NULL : value;
    }

    /**
     * Only open connections count. Closing sockets still in the set do not keep status or meters
     * running.
     */
    private boolean hasStatusClients() {
        for (WebSocket client : socket.getConnections()) {
            if (client.isOpen()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs every 250 ms. It first advances any Virtual Playlist and drops waiting entries for
     * closed or removed clients. With no clients it lets the USB index idle and returns. Otherwise
     * it ticks the index with a reason to hold back, and sends the status only to clients for whom
     * it changed or who are waiting.
     */
    private void broadcastStatus() {
        long diagnosticAt = meterWebDiagnostics.active() ? meterWebDiagnostics.statusStart() : -1;
        try {
            advanceVirtualPlaylist();
            socket.waitingStatus.keySet().removeIf(client ->
                    !client.isOpen() || !socket.getConnections().contains(client));
            if (!hasStatusClients()) {
                usbIndex.idle();
                browser.refreshPendingAction();
                playlist.refreshPendingAction();
                return;
            }
            // The first matching reason wins, from device connection through pending commands to
            // browser and playlist work. null means nothing in progress, so the index may work.
            usbIndex.tick(!pendingConnects.isEmpty() ? "device connection in progress"
                    : pending.get() != 0 ? "web or MIDI command in progress"
                    : !browser.indexIdle() ? "browser action in progress"
                    : !playlist.indexIdle() ? "playlist action in progress" : null);
            var value = statusSnapshot();
            String statusText = value.json().toJSONString();
            // Change is judged on the cached status text alone, without meters or position age, so
            // those two alone never cause a status send.
            boolean changed = !statusText.equals(socket.previous);
            if (!changed && socket.waitingStatus.isEmpty()) return;
            String message = completeSnapshot(value);
            socket.previous = statusText;
            for (WebSocket client : socket.getConnections()) {
                if (!client.isOpen()) continue;
                // A client with a backlog is skipped and the time it was first skipped is
                // recorded. After 5 seconds still blocked it is closed with code 1013. Otherwise
                // it stays waiting and gets the next full message even if the status has not
                // changed.
                if (client.hasBufferedData()) {
                    long now = System.nanoTime();
                    long since = socket.waitingStatus.computeIfAbsent(client, ignored -> now);
                    if (now - since >= TimeUnit.SECONDS.toNanos(5)) {
                        socket.waitingStatus.remove(client);
                        client.close(1013, "Slow status client");
                    }
                    continue;
                }
                // Without a change, only clients that were skipped earlier get the message, so
                // each of them catches up exactly once.
                if (!changed && !socket.waitingStatus.containsKey(client)) continue;
                socket.waitingStatus.remove(client);
                client.send(message);
            }
        } catch (RuntimeException e) {
            LOG.warn("Web status update failed", e);
        } finally {
            if (diagnosticAt >= 0) meterWebDiagnostics.statusDone(diagnosticAt);
        }
    }

    /**
     * Synchronized so starting and reading a capture do not overlap. POST starts a 30-second
     * capture in both the backend and the web layer and returns its id. GET reads the web report
     * for the id in the X-Meter-Capture header, together with the backend's connection report.
     * Invalid or unsupported requests map to 409.
     */
    private synchronized void handleMeterDiagnostics(HttpExchange exchange, String method)
            throws IOException {
        if (!token.equals(exchange.getRequestHeaders().getFirst("X-URemote-Token"))) {
            error(exchange, 403, "Invalid web session. Reload the page.");
            return;
        }
        try {
            if (method.equals("POST")) {
                backend.startMeterDiagnostics();
                String id = meterWebDiagnostics.start();
                json(exchange, 200, new JSONObject()
                        .put("captureId", id).put("seconds", 30).toString());
            } else if (method.equals("GET")) {
                String id = exchange.getRequestHeaders().getFirst("X-Meter-Capture");
                var web = meterWebDiagnostics.report(id);
                json(exchange, 200, new JSONObject()
                        .put("connection", new JSONObject(backend.meterDiagnostics()))
                        .put("webserver", new JSONObject(web))
                        .toString());
            } else {
                error(exchange, 405, "Use GET or POST.");
            }
        } catch (IllegalArgumentException | IllegalStateException
                | UnsupportedOperationException e) {
            error(exchange, 409, e.getMessage());
        }
    }

    /**
     * Lists remembered devices. A device is available when a discovered, available device has the
     * same identity as returned by ConnectionPreferences.identity, and then its live name is used.
     * connected compares against the identity of the connected device.
     */
    private String connectionPreferencesJson() {
        var preferences = backend.connectionPreferences();
        JSONArray known = new JSONArray();
        var devices = backend.devices();
        var state = backend.state();
        for (var device : preferences.knownDevices()) {
            var available = devices.stream()
                    .filter(d -> device.id().equals(ConnectionPreferences.identity(d.id()))
                            && d.available())
                    .findFirst();
            known.put(new JSONObject()
                    .put("id", device.id())
                    .put("name", available.map(RemoteBackend.Device::name)
                            .orElse(device.name()))
                    .put("available", available.isPresent())
                    .put("connected", state.connected() && device.id().equals(
                            ConnectionPreferences.identity(state.deviceId()))));
        }
        return new JSONObject()
                .put("autoConnect", preferences.autoConnect())
                .put("knownDevices", known).toString();
    }

    /**
     * GET reads the preferences. POST to the base path sets autoConnect, which must be a JSON
     * boolean. POST to /forget removes the device identity given as deviceId string. Both POST
     * forms answer with the updated preferences. Bad JSON gives 400, state conflicts give 409, and
     * failed saves give 500.
     */
    private void handleConnectionPreferences(HttpExchange exchange, String path,
            String method) throws IOException {
        if (!token.equals(exchange.getRequestHeaders().getFirst("X-URemote-Token"))) {
            error(exchange, 403, "Invalid web session. Reload the page.");
            return;
        }
        try {
            if (path.equals("/api/app/connection") && method.equals("GET")) {
                json(exchange, 200, connectionPreferencesJson());
            } else if (!path.equals("/api/app/connection")
                    && !path.equals("/api/app/connection/forget")) {
                error(exchange, 404, "Not found.");
            } else if (!method.equals("POST")) {
                error(exchange, 405, "Use GET or POST.");
            } else {
                byte[] body = exchange.getRequestBody().readNBytes(4097);
                if (body.length > 4096) {
                    error(exchange, 413, "Request is too large.");
                    return;
                }
                JSONObject input = new JSONObject(new String(body, StandardCharsets.UTF_8));
                if (path.endsWith("/forget")) {
                    if (!(input.opt("deviceId") instanceof String)) {
                        error(exchange, 400, "Specify a device identity.");
                        return;
                    }
                    backend.forgetDevice(input.getString("deviceId"));
                } else {
                    if (!(input.opt("autoConnect") instanceof Boolean)) {
                        error(exchange, 400, "Specify autoConnect as true or false.");
                        return;
                    }
                    backend.setAutoConnect(input.getBoolean("autoConnect"));
                }
                json(exchange, 200, connectionPreferencesJson());
            }
        } catch (JSONException | IllegalArgumentException failure) {
            error(exchange, 400, "Invalid connection preferences.");
        } catch (IllegalStateException | UnsupportedOperationException failure) {
            error(exchange, 409, failure.getMessage());
        } catch (IOException failure) {
            LOG.warn("Connection preferences could not be saved: {}", failure.toString());
            error(exchange, 500, "Connection preferences could not be saved. Check application file permissions.");
        }
    }

    /**
     * Closes the exchange in every case. JSON and argument errors that reach here become 400, and
     * any other runtime failure is logged and becomes 500. An IOException passes out to the HTTP
     * server after the exchange is closed.
     */
    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            try {
                routeRequest(exchange);
            } catch (JSONException | IllegalArgumentException e) {
                error(exchange, 400, "Invalid request.");
            } catch (RuntimeException e) {
                LOG.warn("Web request failed", e);
                error(exchange, 500, "Web server action failed.");
            }
        }
    }

    /**
     * Branch order matters. Release notes and license come before the license gate, so a page can
     * still register a key while locked. The current-song lookup comes before the block on browser
     * paths during recording, so it stays available while recording.
     */
    private void routeRequest(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/api/release-notes")) {
            handleReleaseNotes(exchange, method);
        } else if (path.equals("/api/license") || path.startsWith("/api/license/")) {
            handleLicense(exchange, path, method);
        } else if (requiresLicense(path, method) && licensing != null && !licensing.controlAllowed()) {
            error(exchange, 402, "Beta key required. Open License to register your beta key.");
        } else if (path.equals("/api/playlist/shared-library")) {
            // Read-only with no token check. Only the playlists array of the library is returned,
            // wrapped with version 1.
            if (!"GET".equals(method)) error(exchange, 405, "Use GET.");
            else json(exchange, 200, new JSONObject().put("version", 1)
                    .put("playlists", virtualPlaylists.load().getJSONArray("playlists")).toString());
        } else if (path.equals("/api/playlist/virtual-library")) {
            handleVirtualLibrary(exchange, method);
        } else if (path.startsWith("/api/app/connection")) {
            handleConnectionPreferences(exchange, path, method);
        } else if (path.equals("/api/meters/diagnostics")) {
            handleMeterDiagnostics(exchange, method);
        } else if (path.equals("/api/logging/diagnostics")) {
            handleDiagnostics(exchange, method);
        } else if (path.startsWith("/api/logging/")) {
            handleLogging(exchange, path, method);
        } else if (path.startsWith("/api/midi/")) {
            handleMidi(exchange, path, method);
        } else if (path.equals("/api/error/dismiss")) {
            handleErrorDismiss(exchange, method);
        } else if (path.equals("/api/browser/current-song")) {
            handleCurrentSongFolder(exchange, method);
        } else if (path.startsWith("/api/browser/") && isRecording(backend.state())) {
            error(exchange, 409, "The file browser is unavailable while recording.");
        } else if (path.startsWith("/api/")) {
            handleApiRequest(exchange, path, method);
        } else {
            handleAsset(exchange, path, method);
        }
    }

    /**
     * Anyone may GET. POST needs an editable setup, as decided by WebReleaseNotes.mayEdit from the
     * app channel and the caller's address, and also the session token. Bodies are capped at
     * 400,000 bytes. Save errors map to 400, 409 or 500 by exception type.
     */
    private void handleReleaseNotes(HttpExchange exchange, String method) throws IOException {
        boolean editable = WebReleaseNotes.mayEdit(AppInfo.channel(),
                exchange.getRemoteAddress());
        if (!method.equals("GET") && !method.equals("POST")) {
            error(exchange, 405, "Use GET or POST.");
            return;
        }
        if (method.equals("POST") && (!editable
                || !token.equals(exchange.getRequestHeaders().getFirst("X-URemote-Token")))) {
            error(exchange, 403, "Release notes can only be edited on the host in a development build.");
            return;
        }

        JSONObject result;
        try {
            if (method.equals("GET")) {
                result = releaseNotes.snapshot(editable);
            } else {
                byte[] body = exchange.getRequestBody().readNBytes(400_001);
                if (body.length > 400_000) {
                    error(exchange, 413, "Release notes are too long.");
                    return;
                }
                result = releaseNotes.save(new JSONObject(
                        new String(body, StandardCharsets.UTF_8)));
            }
        } catch (JSONException failure) {
            error(exchange, 400, "Invalid release notes request.");
            return;
        } catch (IllegalArgumentException failure) {
            error(exchange, 400, failure.getMessage());
            return;
        } catch (IllegalStateException failure) {
            error(exchange, 409, failure.getMessage());
            return;
        } catch (IOException | SecurityException failure) {
            LOG.warn("Could not access release notes", failure);
            error(exchange, 500, "Could not access release notes.");
            return;
        }
        json(exchange, 200, result.toString());
    }

    /**
     * Remaining /api paths. Device commands are accepted only by POST and only from the fixed path
     * set or the browser, playlist and mixer sets. Any other path or method gets 404.
     */
    private void handleApiRequest(HttpExchange exchange, String path, String method)
            throws IOException {
        if (path.equals("/api/app/song-metadata")
                || path.startsWith("/api/app/song-metadata/")) {
            handleSongMetadata(exchange, path, method);
                } else if (path.equals("/api/app/update")) {
                    if (!method.equals("GET")) { error(exchange, 405, "Use GET."); return; }
                    json(exchange, 200, AppVersionCheck.json(updateSnapshot()).toString());
                } else if (path.equals("/api/development/update-preview")) {
                    handleUpdatePreview(exchange, method);
                } else if (method.equals("GET") && path.equals("/api/about")) {
                    json(exchange, 200, new JSONObject().put("version", AppInfo.version())
                            .put("platform", AppInfo.platformLabel())
                            .put("channel", AppInfo.channel().name())
                            .put("diagnosticInfo", AppInfo.diagnosticInfo()).toString());
                } else if (method.equals("GET") && path.equals("/api/session")) {
                    // Needs no token, because this is where the page gets it, along with the
                    // WebSocket port and feature flags.
                    json(exchange, 200, new JSONObject().put("token", token)
                            .put("websocketPort", config.websocketPort())
                            .put("debugUi", BuildFeatures.debugUi())
                            .put("usbIndexEnabled", usbIndex.enabled())
                            .put("license", licenseSnapshot()).toString());
                } else if (method.equals("POST") && path.equals("/api/development/sync")) {
                    handleSyncSimulation(exchange);
                } else if (method.equals("POST") && path.equals("/api/development/capabilities")) {
                    handleCapabilityOverride(exchange);
                } else if (method.equals("GET") && (path.equals("/api/browser/search")
                        || path.equals("/api/browser/index"))) {
                    handleBrowserSearch(exchange, path);
                } else if (method.equals("GET") && path.equals("/api/status")) {
                    json(exchange, 200, snapshot());
                } else if (method.equals("POST") && path.equals("/api/playlist/virtual-start-modes")) {
                    armVirtualPlaylist(exchange);
                } else if (method.equals("POST") && (Set.of("/api/loop", "/api/disconnect",
                        "/api/connect", "/api/pause", "/api/resume", "/api/marker",
                        "/api/play", "/api/stop", "/api/record", "/api/previous",
                "/api/next", "/api/settings/update", "/api/settings/format",
                        "/api/settings/save", "/api/settings/load")
                        .contains(path) || BROWSER_ACTIONS.contains(path)
                        || PLAYLIST_ACTIONS.contains(path)
                        || MIXER_ACTIONS.contains(path))) {
                    handleWebCommand(exchange, path);
                } else {
                    error(exchange, 404, "Endpoint or method is not available.");
                }
    }

    /**
     * GET reads need no token. The preferences and refresh POSTs need the token and have body caps
     * of 65,536 and 1,024 bytes. Any other method or path gets 405. An interrupted refresh sets
     * the interrupt flag again and answers 503, and I/O failures answer 503 with their message
     * when there is one.
     */
    private void handleSongMetadata(HttpExchange exchange, String path, String method)
            throws IOException {
        try {
            if ("GET".equals(method) && path.equals("/api/app/song-metadata")) {
                json(exchange, 200, songMetadata.snapshot().toString());
            } else if ("GET".equals(method) && path.startsWith("/api/app/song-metadata/icon/")) {
                String id = path.substring("/api/app/song-metadata/icon/".length());
                // Icons are capped at 16,384 base64 characters and setlist logos at 1,500,000, and
                // both are read from the current metadata snapshot.
                sendMetadataImage(exchange, songMetadata.snapshot().optJSONObject("icons"),
                        id, 16_384, "Song property icon");
            } else if ("GET".equals(method)
                    && path.startsWith("/api/app/song-metadata/setlist-logo/")) {
                String id = path.substring("/api/app/song-metadata/setlist-logo/".length());
                var setlists = songMetadata.snapshot().optJSONObject("setlists");
                var logos = setlists == null ? null : setlists.optJSONObject("logos");
                sendMetadataImage(exchange, logos, id, 1_500_000, "Setlist logo");
            } else if ("GET".equals(method) && path.equals("/api/app/song-metadata/status")) {
                json(exchange, 200, songMetadata.status().toString());
            } else if ("GET".equals(method) && path.equals("/api/app/song-metadata/sources")) {
                json(exchange, 200, songMetadata.sources().toString());
            } else if ("POST".equals(method)
                    && path.equals("/api/app/song-metadata/preferences")) {
                if (!token.equals(exchange.getRequestHeaders().getFirst("X-URemote-Token"))) {
                    error(exchange, 403, "Reload the app and try again.");
                    return;
                }
                byte[] body = exchange.getRequestBody().readNBytes(65_537);
                if (body.length > 65_536) {
                    error(exchange, 413, "Request is too large.");
                    return;
                }
                var patch = new JSONObject(new String(body, StandardCharsets.UTF_8));
                json(exchange, 200, songMetadata.updatePreferences(patch).toString());
            } else if (!"POST".equals(method)
                    || !path.equals("/api/app/song-metadata/refresh")) {
                error(exchange, 405, "Song Metadata does not support this operation.");
            } else if (!token.equals(exchange.getRequestHeaders().getFirst("X-URemote-Token"))) {
                error(exchange, 403, "Reload the app and try again.");
            } else {
                byte[] body = exchange.getRequestBody().readNBytes(1_025);
                if (body.length > 1_024) {
                    error(exchange, 413, "Request is too large.");
                    return;
                }
                var request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                json(exchange, 200, songMetadata.refresh(request.getString("sourceId"))
                        .toString());
            }
        } catch (InterruptedException failure) {
            Thread.currentThread().interrupt();
            error(exchange, 503, "Metadata refresh was interrupted.");
        } catch (IllegalArgumentException | JSONException failure) {
            error(exchange, 400, "Invalid song metadata.");
        } catch (IOException failure) {
            error(exchange, 503, failure.getMessage() == null
                    ? "Song metadata is unavailable." : failure.getMessage());
        }
    }

    /**
     * A missing id or missing map gives an empty string, which fails the prefix check and answers
     * 404. The length is capped before decoding. Text that is not valid base64 makes the decoder
     * throw IllegalArgumentException, which handleSongMetadata turns into 400.
     */
    private static void sendMetadataImage(HttpExchange exchange, JSONObject images,
            String id, int maxLength, String label) throws IOException {
        String image = images == null ? "" : images.optString(id);
        if (image.length() > maxLength || !image.startsWith("iVBORw0KGgo")) {
            error(exchange, 404, label + " is unavailable.");
        } else {
            send(exchange, 200, "image/png", Base64.getDecoder().decode(image));
        }
    }

    /**
     * errorId must be a JSON number that is a non-negative whole value. Example: 3 passes, while
     * 3.5, -1 and the string "3" are refused. The reply tells whether anything was dismissed, and
     * a failed device acknowledgement answers 500.
     */
    private void handleErrorDismiss(HttpExchange exchange, String method) throws IOException {
        if (!token.equals(exchange.getRequestHeaders().getFirst("X-URemote-Token"))) {
            error(exchange, 403, "Invalid web session.");
            return;
        }
        if (!method.equals("POST")) {
            error(exchange, 405, "Use POST.");
            return;
        }
        byte[] body = exchange.getRequestBody().readNBytes(1_025);
        if (body.length > 1_024) {
            error(exchange, 413, "Request is too large.");
            return;
        }
        try {
            var raw = new JSONObject(new String(body, StandardCharsets.UTF_8)).opt("errorId");
            if (!(raw instanceof Number number) || number.longValue() < 0
                    || number.doubleValue() != number.longValue()) {
                error(exchange, 400, "Choose a valid error message.");
                return;
            }
            json(exchange, 200, new JSONObject()
                    .put("dismissed", dismissActionError(number.longValue())).toString());
        } catch (JSONException failure) {
            error(exchange, 400, "Invalid request.");
        } catch (IOException failure) {
            LOG.warn("uTrack ErrorAck failed", failure);
            error(exchange, 500, "Could not acknowledge the device error. Try again.");
        }
    }

    /**
     * Also requires the backend's transport control, so a client without control gets 409.
     */
    private void handleCurrentSongFolder(HttpExchange exchange, String method) throws IOException {
        if (!token.equals(exchange.getRequestHeaders().getFirst("X-URemote-Token"))) {
            error(exchange, 403, "Invalid web session."); return;
        }
        if (!method.equals("GET")) { error(exchange, 405, "Use GET."); return; }
        if (!allowBrowser(exchange)) return;
        json(exchange, 200, usbIndex.currentSongFolder().toString());
    }

    /**
     * Answers 409 with the backend's reason and returns false when this client may not use
     * transport and browser functions. Callers stop when it returns false.
     */
    private boolean allowBrowser(HttpExchange exchange) throws IOException {
        try {
            backend.requireTransportControl();
            return true;
        } catch (IllegalStateException e) {
            error(exchange, 409, e.getMessage());
            return false;
        }
    }

    /**
     * Debug-UI builds only. Other builds answer 404, as if the endpoint did not exist. The
     * scenario string is handed to the version check, and the resulting update snapshot is
     * returned.
     */
    private void handleUpdatePreview(HttpExchange exchange, String method)
            throws IOException {
        if (!BuildFeatures.debugUi()) {
            error(exchange, 404, "Not found.");
        } else if (!method.equals("POST")) {
            error(exchange, 405, "Use POST.");
        } else if (!token.equals(exchange.getRequestHeaders()
                .getFirst("X-URemote-Token"))) {
            error(exchange, 403, "Invalid web session. Reload the page.");
        } else if (versionCheck == null) {
            error(exchange, 503, "Version checking is unavailable.");
        } else {
            byte[] body = exchange.getRequestBody().readNBytes(4097);
            if (body.length > 4096) {
                error(exchange, 413, "Request is too large.");
                return;
            }
            String scenario = new JSONObject(
                    new String(body, StandardCharsets.UTF_8)).getString("scenario");
            versionCheck.setPreview(scenario);
            json(exchange, 200, AppVersionCheck.json(updateSnapshot()).toString());
        }
    }

    /**
     * scenario must match a SyncSimulation constant name exactly. A missing value becomes "" and
     * fails valueOf with 400. The reply is a full status snapshot, so the page shows the new
     * simulation at once.
     */
    private void handleSyncSimulation(HttpExchange exchange) throws IOException {
        if (!BuildFeatures.debugUi()) {
            error(exchange, 404, "Not found.");
        } else if (!token.equals(exchange.getRequestHeaders()
                .getFirst("X-URemote-Token"))) {
            error(exchange, 403, "Invalid web session. Reload the page.");
        } else {
            byte[] body = exchange.getRequestBody().readNBytes(4097);
            if (body.length > 4096) { error(exchange, 413, "Request is too large."); return; }
            String scenario = new JSONObject(new String(body, StandardCharsets.UTF_8))
                    .optString("scenario", "");
            SyncSimulation simulation;
            try {
                simulation = SyncSimulation.valueOf(scenario);
            } catch (IllegalArgumentException e) {
                error(exchange, 400, "Select a valid sync simulation.");
                return;
            }
            backend.overrideSync(simulation);
            json(exchange, 200, snapshot());
        }
    }

    /**
     * Only AUTO, UTRACK24 and UTRACK_X32 are accepted. AUTO clears the override by passing null.
     */
    private void handleCapabilityOverride(HttpExchange exchange) throws IOException {
        if (!BuildFeatures.debugUi()) {
            error(exchange, 404, "Not found.");
        } else if (!token.equals(exchange.getRequestHeaders()
                .getFirst("X-URemote-Token"))) {
            error(exchange, 403, "Invalid web session. Reload the page.");
        } else {
            byte[] body = exchange.getRequestBody().readNBytes(4097);
            if (body.length > 4096) { error(exchange, 413, "Request is too large."); return; }
            String type = new JSONObject(new String(body, StandardCharsets.UTF_8))
                    .optString("deviceType", "");
            if (!Set.of("AUTO", "UTRACK24", "UTRACK_X32").contains(type)) {
                error(exchange, 400, "Select Auto, uTrack24 or uTrack-X32.");
                return;
            }
            backend.overrideCapabilities(type.equals("AUTO") ? null
                    : DeviceType.valueOf(type));
            json(exchange, 200, snapshot());
        }
    }

    /**
     * Both endpoints need the USB index enabled, the token and transport control. The raw query is
     * split by hand: a key without "=" maps to "", and a repeated key keeps its last value.
     * Example: "q=a%20b&letter=C" gives q "a b" and letter "C".
     */
    private void handleBrowserSearch(HttpExchange exchange, String path) throws IOException {
        if (!usbIndex.enabled()) { error(exchange, 404, "Entire USB search is disabled."); return; }
        if (!token.equals(exchange.getRequestHeaders().getFirst("X-URemote-Token"))) {
            error(exchange, 403, "Invalid web session.");
            return;
        }
        if (!allowBrowser(exchange)) return;
        if (path.equals("/api/browser/index")) {
            json(exchange, 200, usbIndex.progress().toString());
            return;
        }
        var params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] part = pair.split("=", 2);
                params.put(URLDecoder.decode(part[0], StandardCharsets.UTF_8), URLDecoder.decode(part.length > 1 ? part[1] : "", StandardCharsets.UTF_8));
            }
        }
        try {
            json(exchange, 200, usbIndex.search(params.getOrDefault("q", ""), params.getOrDefault("letter", "")).toString());
        } catch (IllegalStateException e) {
            error(exchange, 409, e.getMessage());
        }
    }

    /**
     * Only paths listed in the map are served, so no request path reaches the resource loader
     * directly. Short paths such as "/mixer" return the main page, while "/embedded/mixer" and
     * "/embedded/midi" return their own pages. The content type follows the file extension, with
     * HTML as default, and HEAD gets headers only.
     */
    private void handleAsset(HttpExchange exchange, String path, String method)
            throws IOException {
        // Builds without licensing do not serve the license pages.
        if (licensing == null
                && Set.of("/license", "/license.html", "/license.js", "/license.css")
                .contains(path)) {
            error(exchange, 404, "Not found.");
            return;
        }
        if (!method.equals("GET") && !method.equals("HEAD")) {
            error(exchange, 405, "Use GET.");
            return;
        }
        Map<String, String> assets = Map.ofEntries(
                Map.entry("/", "index.html"),
                Map.entry("/index.html", "index.html"),
                Map.entry("/midi", "index.html"),
                Map.entry("/midi.html", "index.html"),
                Map.entry("/embedded/midi", "midi.html"),
                Map.entry("/midi.js", "midi.js"),
                Map.entry("/midi.css", "midi.css"),
                Map.entry("/mixer", "index.html"),
                Map.entry("/mixer.html", "index.html"),
                Map.entry("/embedded/mixer", "mixer.html"),
                Map.entry("/mixer.js", "mixer.js"),
                Map.entry("/shared-status.js", "shared-status.js"),
                Map.entry("/mixer.css", "mixer.css"),
                Map.entry("/logging.js", "logging.js"),
                Map.entry("/about.js", "about.js"),
                Map.entry("/release-notes", "release-notes.html"),
                Map.entry("/release-notes.js", "release-notes.js"),
                Map.entry("/release-notes.css", "release-notes.css"),
                Map.entry("/updates.js", "updates.js"),
                Map.entry("/logging.css", "logging.css"),
                Map.entry("/app.js", "app.js"),
                Map.entry("/song-metadata.js", "song-metadata.js"),
                Map.entry("/setlist-view.js", "setlist-view.js"),
                Map.entry("/loop-controls.js", "loop-controls.js"),
                Map.entry("/meter-view.js", "meter-view.js"),
                Map.entry("/playback-clock.js", "playback-clock.js"),
                Map.entry("/webapp-navigation.js", "webapp-navigation.js"),
                Map.entry("/license", "license.html"),
                Map.entry("/license.html", "license.html"),
                Map.entry("/license.js", "license.js"),
                Map.entry("/license.css", "license.css"),
                Map.entry("/license-status.js", "license-status.js"),
                Map.entry("/styles.css", "styles.css"),
                Map.entry("/manifest.webmanifest", "manifest.webmanifest"),
                Map.entry("/icons/icon.svg", "icons/icon.svg"),
                Map.entry("/icons/model-24.svg", "icons/model-24.svg"),
                Map.entry("/icons/model-x32.png", "icons/model-x32.png"),
                Map.entry("/icons/playback-lock.svg", "icons/playback-lock.svg"),
                Map.entry("/icons/icon-192.png", "icons/icon-192.png"),
                Map.entry("/icons/icon-512.png", "icons/icon-512.png"),
                Map.entry("/icons/icon-1024-flat.png", "icons/icon-1024-flat.png"),
                Map.entry("/icons/apple-touch-icon.png", "icons/apple-touch-icon.png"),
                Map.entry("/icons/favicon-16.png", "icons/favicon-16.png"),
                Map.entry("/icons/favicon-32.png", "icons/favicon-32.png"),
                Map.entry("/favicon.ico", "favicon.ico"));
        String asset = assets.get(path);
        if (asset == null) {
            error(exchange, 404, "Page not found.");
            return;
        }
        // Assets are read from the classpath under /web/. A listed file that is missing from the
        // build answers 500, not 404.
        try (InputStream input = URemoteWebServer.class.getResourceAsStream("/web/" + asset)) {
            if (input == null) {
                error(exchange, 500, "Web assets are missing.");
                return;
            }
            String contentType = asset.endsWith(".js") ? "text/javascript; charset=utf-8"
                    : asset.endsWith(".css") ? "text/css; charset=utf-8"
                            : asset.endsWith(".webmanifest")
                                    ? "application/manifest+json; charset=utf-8"
                                    : asset.endsWith(".png") ? "image/png"
                                            : asset.endsWith(".ico") ? "image/x-icon"
                                                    : asset.endsWith(".svg") ? "image/svg+xml; charset=utf-8"
                                                            : "text/html; charset=utf-8";
            send(exchange, 200, contentType, input.readAllBytes());
        }
    }

    /**
     * Entry point for queued device commands. It checks the token, a 4,096-byte cap (an empty body
     * becomes {}), and for connect a deviceId that is present and available. Disconnect is handled
     * at once rather than queued. Before queueing, the command's effect on an armed Virtual
     * Playlist is applied.
     */
    private void handleWebCommand(HttpExchange exchange, String path) throws IOException {
        if (!token.equals(exchange.getRequestHeaders().getFirst("X-URemote-Token"))) {
            error(exchange, 403, "Invalid web session. Reload the page.");
            return;
        }
        byte[] body = exchange.getRequestBody().readNBytes(4097);
        if (body.length > 4096) {
            error(exchange, 413, "Request is too large.");
            return;
        }
        JSONObject input = body.length == 0 ? new JSONObject()
                : new JSONObject(new String(body, StandardCharsets.UTF_8));
        String deviceId = path.equals("/api/connect") ? input.optString("deviceId", "") : null;
        // Example: a connect for an id missing from the device list, or listed as unavailable,
        // answers 400 before any state changes.
        if (path.equals("/api/connect") && backend.devices().stream()
                .noneMatch(d -> d.available() && d.id().equals(deviceId))) {
            error(exchange, 400, "Select an available device.");
            return;
        }
        if (path.equals("/api/disconnect")) {
            handleDisconnect(exchange, input);
            return;
        }
        if (!validateCommandConnection(exchange, path, input, deviceId)) return;
        // Stop cancels a pending Virtual Playlist transition here, before validation, so this
        // happens even when the stop is later refused.
        if (path.equals("/api/stop")) {
            virtualPlayback.cancelTransition();
        }
        var action = prepareWebCommand(exchange, path, input, deviceId);
        if (action == null) return;
        // Commands that load other material or change device clear the Virtual Playlist
        // completely. Plain transport commands and playlist select only cancel its pending
        // transition and leave it armed.
        if ("open".equals(action.playlistAction) || "exit".equals(action.playlistAction)
                || "open-indexed".equals(action.browserAction)
                || Set.of("/api/connect", "/api/record").contains(path)) {
            virtualPlayback.clear();
        } else if ("select".equals(action.playlistAction)
                || Set.of("/api/play", "/api/previous", "/api/next",
                        "/api/pause", "/api/resume").contains(path)) {
            virtualPlayback.cancelTransition();
        }
        queueWebCommand(exchange, action);
    }

    /**
     * GET returns the stored library and POST replaces it. Bodies above
     * WebVirtualPlaylists.MAX_BYTES answer 413, conflicts 409, and malformed libraries 400.
     */
    private void handleVirtualLibrary(HttpExchange exchange, String method)
            throws IOException {
        if (!token.equals(exchange.getRequestHeaders().getFirst("X-URemote-Token"))) {
            error(exchange, 403, "Invalid web session. Reload the page.");
            return;
        }
        try {
            if (method.equals("GET")) {
                json(exchange, 200, virtualPlaylists.load().toString());
            } else if (!method.equals("POST")) {
                error(exchange, 405, "Use GET or POST.");
            } else {
                byte[] body = exchange.getRequestBody().readNBytes(WebVirtualPlaylists.MAX_BYTES + 1);
                if (body.length > WebVirtualPlaylists.MAX_BYTES) {
                    error(exchange, 413, "The Virtual Playlist library is too large.");
                    return;
                }
                json(exchange, 200, virtualPlaylists.save(new JSONObject(
                        new String(body, StandardCharsets.UTF_8))).toString());
            }
        } catch (IllegalStateException conflict) {
            error(exchange, 409, conflict.getMessage());
        } catch (IllegalArgumentException | JSONException invalid) {
            error(exchange, 400, "Invalid Virtual Playlist library.");
        }
    }

    /**
     * Arms a Virtual Playlist on the HTTP thread without using the command queue. Every entry is
     * parsed before readiness is checked, so a bad list answers 400 even when the device is busy.
     * The device must be stopped, not preloading, and have the complete playlist of the connected
     * device loaded. Names over 120 characters are refused, and a blank name becomes "Virtual
     * Playlist".
     */
    private void armVirtualPlaylist(HttpExchange exchange) throws IOException {
        if (!token.equals(exchange.getRequestHeaders().getFirst("X-URemote-Token"))) {
            error(exchange, 403, "Invalid web session. Reload the page.");
            return;
        }
        byte[] body = exchange.getRequestBody().readNBytes(65_537);
        if (body.length > 65_536) { error(exchange, 413, "Virtual Playlist is too large."); return; }
        try {
            var input = new JSONObject(new String(body, StandardCharsets.UTF_8));
            if (!validateCommandConnection(exchange, "/api/playlist/virtual-start-modes", input, null)) return;
            var raw = input.getJSONArray("songs");
            ArrayList<VirtualPlaylistPlayback.Entry> entries = new ArrayList<>();
            for (int i = 0; i < raw.length(); i++) {
                var song = raw.getJSONObject(i);
                var action = PlaylistStartAction.valueOf(song.getString("startAction"));
                int seconds = song.getInt("delaySeconds");
                // Relational operators bind before ==, so the delay must be above zero exactly
                // when the action is DELAYED_PLAY. Example: DELAYED_PLAY with 5 passes,
                // DELAYED_PLAY with 0 fails, and any other action with 3 fails. Negative delays
                // always fail.
                if (seconds < 0 || seconds > 0 == (action != PlaylistStartAction.DELAYED_PLAY)) {
                    throw new IllegalArgumentException("Invalid virtual start delay.");
                }
                entries.add(new VirtualPlaylistPlayback.Entry(
                        song.getString("path"), action, seconds));
            }
            var loaded = backend.playlist();
            var state = backend.state();
            if (!"STOPPED".equals(state.transport()) || state.preloading()
                    || !backend.playlistContentsComplete()
                    || loaded == null || !Objects.equals(state.deviceId(), loaded.deviceId())) {
                throw new IllegalStateException("Wait until the Virtual Playlist is ready.");
            }
            var session = backend.connectionSession();
            backend.requireTransportControl();
            String name = input.optString("name", "Virtual Playlist");
            if (name.length() > 120) {
                throw new IllegalArgumentException("Virtual Playlist name is too long.");
            }
            virtualPlayback.arm(session, loaded.info(), entries,
                    name.isBlank() ? "Virtual Playlist" : name);
            json(exchange, 200, "{\"armed\":true}");
        } catch (IllegalStateException e) {
            error(exchange, 409, e.getMessage());
        } catch (IllegalArgumentException | JSONException e) {
            error(exchange, 400, "Invalid Virtual Playlist start modes.");
        }
    }

    /**
     * Called at the start of every status tick. It waits while web commands or connects are
     * pending, and clears the Virtual Playlist once the device disconnects, records or loads
     * another playlist. It sends play or a cue selection straight to the backend from the status
     * thread. Failures are only logged.
     */
    private void advanceVirtualPlaylist() {
        if (!virtualPlayback.armed() || pending.get() != 0 || !pendingConnects.isEmpty()) return;
        synchronized (virtualPlayback) {
            var state = backend.state();
            var loaded = backend.playlist();
            if (!state.connected() || state.recording() || loaded == null
                    || !Objects.equals(state.deviceId(), loaded.deviceId())) {
                virtualPlayback.clear();
                return;
            }
            var session = backend.connectionSession();
            boolean play = virtualPlayback.shouldPlay(session, loaded.info(),
                    state.transport(), state.title(), state.durationSeconds(),
                    state.remainingSeconds(), state.preloading(),
                    backend.loopInfo().enabled(), System.nanoTime());
            // A negative index means no cue is waiting. When play is true, only play is sent in
            // this tick.
            int cue = virtualPlayback.takeCueIndex();
            if (!play && cue < 0) return;
            // The control checks may block, so the state read before them could be out of date.
            // Nothing is sent if a command became pending or the session, transport, title or
            // playlist changed in the meantime.
            try {
                requireLicensedControl();
                backend.requireTransportControl();
                var confirmed = backend.state();
                // Re-observe after the blocking control checks and validate the
                // session, the playlist and the final hardware state.
                if (pending.get() != 0
                        || !Objects.equals(session, backend.connectionSession())
                        || !confirmed.connected() || confirmed.preloading()
                        || confirmed.recording()
                        || !"STOPPED".equals(confirmed.transport())
                        || !Objects.equals(state.title(), confirmed.title())
                        || !Objects.equals(loaded, backend.playlist())) return;
                if (play) {
                    long sentAt = System.nanoTime();
                    backend.play();
                    virtualPlayback.playSent(confirmed.title(), sentAt);
                } else {
                    backend.selectPlaylistSong(cue);
                }
            } catch (IOException | IllegalStateException e) {
                LOG.warn("Could not advance the Virtual Playlist", e);
            }
        }
    }

    /**
     * Runs on the HTTP thread rather than the queue, so it can cancel queued connects. It is
     * refused while playing, paused or recording, or when a given connectionId no longer matches.
     * Under the connection lock it bumps the epoch and clears pendingConnects, so queued connects
     * are skipped and their failures are not reported.
     */
    private void handleDisconnect(HttpExchange exchange, JSONObject input) throws IOException {
        var state = backend.state();
        if (state.connected() && (state.transport().equals("PLAYING")
                || state.transport().equals("PAUSED") || isRecording(state))) {
            error(exchange, 409, "Stop playback or recording before disconnecting.");
            return;
        }
        if (input.has("connectionId") && !Objects.equals(input.optString("connectionId"),
                backend.connectionId())) {
            error(exchange, 409, "Action cancelled because the connection changed.");
            return;
        }
        synchronized (connectionControlLock) {
            virtualPlayback.clear();
            backend.disconnect();
            connectionCommandEpoch.incrementAndGet();
            pendingConnects.clear();
        }
        setActionError(null);
        LOG.info("Web UI disconnected / cancelled connection");
        json(exchange, 200, "{\"accepted\":true}");
    }

    /**
     * Checks in order: a connect may not replace a device that is playing, paused or recording;
     * other commands need a connection; a given connectionId must still match, which connect skips
     * because it has a device id; and paths that need recording stopped are refused while
     * recording. It answers 409 and returns false on the first failure.
     */
    private boolean validateCommandConnection(HttpExchange exchange, String path,
            JSONObject input, String deviceId) throws IOException {
        if (path.equals("/api/connect") && backend.state().connected()
                && (backend.state().transport().equals("PLAYING")
                || backend.state().transport().equals("PAUSED")
                || isRecording(backend.state()))) {
            error(exchange, 409, "Stop playback or recording before switching devices.");
            return false;
        }
        if (!path.equals("/api/connect") && !backend.state().connected()) {
            error(exchange, 409, "No device connected.");
            return false;
        }
        if (deviceId == null && input.has("connectionId") && !Objects.equals(input.optString(
                "connectionId"), backend.connectionId())) {
            error(exchange, 409, "Action cancelled because the connection changed.");
            return false;
        }
        if (requiresStoppedRecording(path) && isRecording(backend.state())) {
            error(exchange, 409, "Stop recording first.");
            return false;
        }
        return true;
    }

    /**
     * Everything a command needs, worked out on the HTTP thread before queueing. The helper
     * methods repeat the path tests from prepareWebCommand, so the worker can branch on the
     * command kind without parsing the input again.
     */
    private record PreparedWebCommand(String path, JSONObject input, String deviceId,
            CompletableFuture<Void> mixerSaveResult, WebMixer.Change mixerChange,
            WebSettings.Change settingChange, WebLoop.Change loopChange,
            RemoteBackend.TransportCommand loopCommand, int positionSeconds,
            RemoteBackend.State playState, String browserAction, String playlistAction,
            WebBrowser.SelectionContext browserSelection) {
        boolean saveSettingsAction() { return path.equals("/api/settings/save"); }
        boolean snapshotSettingsAction() {
            return saveSettingsAction() || path.equals("/api/settings/load");
        }
        boolean settingsAction() {
            return snapshotSettingsAction() || path.equals("/api/settings/update") || formatAction();
        }
        boolean formatAction() { return path.equals("/api/settings/format"); }
        boolean mixerAction() { return MIXER_ACTIONS.contains(path); }
        boolean mixerSaveAction() { return path.equals("/api/mixer/save"); }
        boolean loopAction() { return path.equals("/api/loop"); }
    }

    /**
     * A prepared command plus the context taken when it was queued: connection epoch, expected
     * connect intent, session, transport ticket, browser flags and an optional USB index priority
     * guard that is closed when the command ends.
     */
    private record QueuedWebCommand(PreparedWebCommand action, long commandEpoch,
            long expectedIntent,
            Object acceptedSession, WebTransport.Ticket transportTicket,
            boolean bootstrapBrowser, boolean browserOnly,
            WebUsbIndex.PriorityGuard priorityGuard) {}

    /**
     * Runs every early check on the HTTP thread, so most refusals come back at once as 409.
     * Returns null after an error response has been sent. The worker repeats the checks that
     * depend on device state, because that state can change while the command waits.
     * IllegalArgumentException and JSONException thrown here reach handle and become 400.
     */
    private PreparedWebCommand prepareWebCommand(HttpExchange exchange, String path,
            JSONObject input, String requestedDeviceId) throws IOException {
        // Every stop is checked for a confirmed recording stop. Playlist confirmation is checked
        // only when the client sends a playlistRevision.
        if (path.equals("/api/stop")) try { validateRecordingStop(input); }
        catch (IllegalStateException e) { error(exchange, 409, e.getMessage()); return null; }
        if (path.equals("/api/stop") && input.has("playlistRevision")) {
            try { validatePlaylistStop(input); }
            catch (IllegalStateException e) { error(exchange, 409, e.getMessage()); return null; }
        }
        boolean saveSettings = path.equals("/api/settings/save");
        boolean snapshotSettings = saveSettings || path.equals("/api/settings/load");
        boolean settings = snapshotSettings || path.equals("/api/settings/update")
                || path.equals("/api/settings/format");
        boolean mixer = MIXER_ACTIONS.contains(path);
        boolean mixSave = path.equals("/api/mixer/save");
        CompletableFuture<Void> mixerSave = mixSave ? new CompletableFuture<>() : null;
        WebMixer.Change mixerChange = path.equals("/api/mixer/update") ? WebMixer.prepare(input) : null;
        if (mixer && backend.deviceProfile().capabilities().mixer() == FeatureSupport.UNSUPPORTED) {
            error(exchange, 409, "Mixer is unavailable for this device profile."); return null;
        }
        if (mixer) {
            try {
                if (mixSave) WebMixer.validateSave(backend, input);
                else WebMixer.validate(backend, input, mixerChange);
            } catch (IllegalStateException e) {
                error(exchange, 409, e.getMessage()); return null;
            }
        }
        boolean format = path.equals("/api/settings/format");
        WebSettings.Change settingChange = path.equals("/api/settings/update")
                ? WebSettings.prepare(input, backend.deviceProfile().capabilities()) : null;
        if (settings) {
            try {
                if (snapshotSettings) WebSettings.validateSnapshot(backend, input, saveSettings);
                else WebSettings.validate(backend, input, format);
            } catch (IllegalStateException e) { error(exchange, 409, e.getMessage()); return null; }
        }
        boolean loop = path.equals("/api/loop");
        WebLoop.Change loopChange = loop ? WebLoop.prepare(input) : null;
        if (loop) {
            try { WebLoop.validate(backend, input, loopChange); }
            catch (IllegalStateException e) { error(exchange, 409, e.getMessage()); return null; }
        }
        // The loop command is built from the request now and only run later on the worker.
        var loopCommand = loop ? backend.loopCommand(loopChange.start(), loopChange.end()) : null;
        if (path.equals("/api/marker")) try { validateRecordingMarker(input); }
        catch (IllegalStateException e) { error(exchange, 409, e.getMessage()); return null; }
        boolean play = path.equals("/api/play");
        boolean timedPlaybackAction = play || path.equals("/api/pause") || path.equals("/api/resume");
        // A position that is not a whole number throws IllegalArgumentException here, which handle
        // turns into 400.
        int position = play ? playbackPosition(input) : 0;
        RemoteBackend.State playSnapshot = timedPlaybackAction ? backend.state() : null;
        if (timedPlaybackAction) {
            try {
                validatePlaybackPosition(position, playSnapshot);
                // Optional deviceId and title must match the state at request time. An explicit
                // JSON null title matches a state with no title. The worker checks the same pair
                // again before acting.
                if ((input.has("deviceId") && !Objects.equals(input.opt("deviceId"), playSnapshot.deviceId()))
                        || (input.has("title") && !Objects.equals(input.isNull("title") ? null : input.opt("title"), playSnapshot.title()))) {
                    throw new IllegalStateException("The current song or device has changed. Select the position again.");
                }
            } catch (IllegalStateException e) { error(exchange, 409, e.getMessage()); return null; }
        }
        String browserAction = BROWSER_ACTIONS.contains(path) ? path.substring("/api/browser/".length()) : null;
        String playlistAction = PLAYLIST_ACTIONS.contains(path)
                ? path.substring("/api/playlist/".length()) : null;
        if (browserAction != null || playlistAction != null) {
            try {
                if (browserAction != null) {
                    if (playlist.snapshot().getBoolean("loading"))
                        throw new IllegalStateException("Wait until the playlist action has completed.");
                    browser.validate(browserAction, input);
                    // Any recoveryTarget sent by the client is removed, so only the server sets
                    // it. "up" always gets one, and recovery-type actions and "refresh" get one
                    // only when the browser reports it needs recovery.
                    input.remove("recoveryTarget");
                    if ("up".equals(browserAction) || (WebBrowser.recovery(browserAction)
                            || "refresh".equals(browserAction)) && browser.needsRecovery())
                        input.put("recoveryTarget", browser.recoveryTarget(browserAction));
                } else {
                    playlist.validate(playlistAction, input);
                }
            } catch (IllegalStateException e) { error(exchange, 409, e.getMessage()); return null; }
        }
        WebBrowser.SelectionContext browserSelection = browserAction == null
                ? null : browser.captureSelection(browserAction);
        return new PreparedWebCommand(path, input, requestedDeviceId, mixerSave, mixerChange,
                settingChange, loopChange, loopCommand, position, playSnapshot,
                browserAction, playlistAction, browserSelection);
    }

    /**
     * Reads the epoch and connect intent under the connection lock. A connect for a device that
     * already has one in flight answers 202 without queueing. Other commands capture the session,
     * take a transport ticket and reserve browser or pending counters, then are queued. If the
     * queue is full, each reservation is undone and the client gets 429.
     */
    private void queueWebCommand(HttpExchange exchange, PreparedWebCommand action)
            throws IOException {
        long commandEpoch;
        long expectedIntent;
        synchronized (connectionControlLock) {
            commandEpoch = connectionCommandEpoch.get();
            expectedIntent = backend.connectionIntentVersion();
            if (action.deviceId != null && pendingConnects.putIfAbsent(action.deviceId,
                    commandEpoch) != null) {
                json(exchange, 202, "{\"accepted\":true}");
                return;
            }
        }
        // A device-specific command is valid only for its original connection.
        // Capture the session on the HTTP thread before queueing, because a
        // later Connect/Disconnect is serialized behind it and may otherwise
        // retarget work that was requested for the previous connection.
        Object acceptedSession = action.deviceId == null ? backend.connectionSession() : null;
        // Take uTrack transport state immediately; playback edges can occur while queued.
        WebTransport.Ticket transportTicket;
        try {
            // substring(5) drops the "/api/" prefix, so "/api/play" becomes "play". The position
            // is passed along, and the last argument is true only for play.
            transportTicket = Set.of("/api/pause", "/api/resume", "/api/marker", "/api/play",
                    "/api/stop", "/api/record", "/api/previous", "/api/next").contains(action.path)
                    ? transport.prepare(action.path.substring(5), action.positionSeconds,
                            action.path.equals("/api/play")) : null;
        } catch (IllegalStateException e) {
            error(exchange, 409, e.getMessage());
            return;
        }
        // A bootstrap root load is counted neither as pending nor as browser-only work.
        boolean bootstrapBrowser = action.path.equals("/api/browser/root")
                && action.input.optBoolean("bootstrap", false);
        boolean browserOnly = action.browserAction != null || "open".equals(action.playlistAction);
        if (browserOnly && !browser.queue(action.browserAction)) {
            error(exchange, 409, "Wait until the browser action has completed.");
            return;
        }
        if (browserOnly) usbIndex.interruptForBrowsing();
        if (action.deviceId == null && !bootstrapBrowser && !browserOnly)
            pending.incrementAndGet();
        // Transport, loop, connect, format, settings snapshot and playlist commands other than
        // open take USB index priority from now until they finish.
        WebUsbIndex.PriorityGuard priorityGuard = transportTicket != null || action.loopAction()
                || action.deviceId != null
                || action.formatAction()
                || action.snapshotSettingsAction()
                || action.playlistAction != null && !browserOnly ? usbIndex.priority() : null;
        try {
            var command = new QueuedWebCommand(action, commandEpoch, expectedIntent,
                    acceptedSession, transportTicket, bootstrapBrowser, browserOnly, priorityGuard);
            commands.execute(() -> executeQueuedWebCommand(command));
            // Answers right after queueing. Only a mixer save makes the HTTP thread wait for the
            // worker.
            respondToQueuedCommand(exchange, action.mixerSaveResult);
        } catch (RejectedExecutionException e) {
            if (priorityGuard != null) priorityGuard.close();
            if (action.deviceId != null) pendingConnects.remove(action.deviceId, commandEpoch);
            if (browserOnly) browser.dequeue(action.browserAction);
            if (action.deviceId == null && !bootstrapBrowser && !browserOnly)
                pending.decrementAndGet();
            error(exchange, 429, "Too many actions. Try again.");
        }
    }

    /**
     * Runs on the single worker. null resources are allowed in try-with-resources and are simply
     * not closed. It checks the license, session, connection and recording state again, then
     * dispatches by command kind and logs what was sent. On failure it may restore the browser and
     * reports the error. The finally block undoes the bookkeeping done by queueWebCommand.
     */
    private void executeQueuedWebCommand(QueuedWebCommand command) {
        PreparedWebCommand action = command.action;
        try (var priority = command.priorityGuard;
                Closeable license = licensedCommand();
                var browserGuard = command.browserOnly
                        && (!command.bootstrapBrowser || !browser.snapshot().getBoolean("known"))
                        ? usbIndex.foreground(WebBrowser.recovery(action.browserAction)
                                || action.input.has("recoveryTarget")) : null) {
            // Drop a queued connect that a later Disconnect has superseded.
            if (action.deviceId != null && command.commandEpoch != connectionCommandEpoch.get()) {
                return;
            }
            // A starting command clears the previous action error, so the page stops showing an
            // older failure.
            setActionError(null);
            // Only a connect may run on a different session than the one captured when it was
            // queued.
            if (action.deviceId == null
                    && !Objects.equals(command.acceptedSession,
                    backend.connectionSession())) {
                throw new IllegalStateException("Action cancelled because the connection changed.");
            }
            if (action.deviceId == null && !backend.state().connected()) {
                throw new IllegalStateException(
                        "No device connected. Wait for the handshake to complete.");
            }
            if (requiresStoppedRecording(action.path) && isRecording(backend.state())) {
                throw new IllegalStateException("Stop recording first.");
            }
            var state = backend.state();
            // Log label for the device: "name [id]" when it has a name, otherwise the id. Example:
            // name "Stage" and id "d1" give "Stage [d1]".
            String deviceId = action.path.equals("/api/connect") ? action.deviceId : state.deviceId();
            String device = backend.devices().stream()
                    .filter(d -> Objects.equals(d.id(), deviceId))
                    .map(d -> d.name() == null ? d.id() : d.name() + " [" + d.id() + "]")
                    .findFirst().orElse(deviceId);
            if (action.mixerAction() && backend.deviceProfile().capabilities().mixer()
                    == FeatureSupport.UNSUPPORTED) {
                throw new IllegalStateException(
                        "Mixer is unavailable for this device profile.");
            }
            // Validated again because the loop bounds may no longer fit the current song. The
            // command built at request time is then run.
            if (action.loopAction()) {
                WebLoop.validate(backend, action.input, action.loopChange);
                action.loopCommand.run();
                LOG.info("Web UI loop command sent: IN {} OUT {}",
                        action.loopChange.start(), action.loopChange.end());
            } else if (action.mixerAction()) {
                if (action.mixerSaveAction()) {
                    WebMixer.validateSave(backend, action.input);
                    backend.saveMixerToSong();
                    LOG.info("Web UI mixer save command sent for song {} (device {})",
                            state.title(), device);
                } else {
                    WebMixer.validate(backend, action.input, action.mixerChange);
                    WebMixer.execute(backend, action.mixerChange);
                }
                // Only mute and solo changes are logged. Other mixer changes are too frequent to
                // log one by one.
                if (action.mixerChange != null && (action.mixerChange.key().equals("mute")
                        || action.mixerChange.key().equals("solo"))) {
                    LOG.info("Web UI mixer change sent: channel {} {} = {} (device {})",
                            action.mixerChange.channelIndex() + 1, action.mixerChange.key(),
                            action.mixerChange.value(), device);
                }
            } else if (action.settingsAction()) {
                if (action.snapshotSettingsAction()) {
                    WebSettings.validateSnapshot(backend, action.input, action.saveSettingsAction());
                } else {
                    WebSettings.validate(backend, action.input, action.formatAction());
                }
                if (action.snapshotSettingsAction()) {
                    if (action.saveSettingsAction()) {
                        backend.saveSettings();
                    } else {
                        backend.loadSettings();
                    }
                    LOG.info("Web UI settings snapshot command sent: {} (uTrack24 onboard memory, device {})",
                            action.saveSettingsAction() ? "save" : "load", device);
                } else if (action.formatAction()) {
                    backend.formatUsbDrive();
                } else {
                    backend.updateSetting(action.settingChange.key(),
                            action.settingChange.value());
                    LOG.info("Web UI setting change sent: {} = {} (device {})",
                            action.settingChange.key(), action.settingChange.value(), device);
                }
            } else if (action.browserAction != null) {
                // Transport control is required again on the worker, since it can be lost while
                // the command waits.
                backend.requireTransportControl();
                if (action.input.has("recoveryTarget")) {
                    browser.validate(action.browserAction, action.input);
                    browser.executeRecovery(action.browserAction,
                            action.input.getString("recoveryTarget"));
                } else {
                    browser.validateSelection(action.browserSelection);
                    if (playlist.snapshot().getBoolean("loading"))
                        throw new IllegalStateException("Wait until the playlist action has completed.");
                    // Resolving an indexed item can take time, so the session and browser
                    // selection are checked again afterwards. A resolved playlist is opened
                    // through the playlist, and anything else is opened as a song.
                    if (action.browserAction.equals("open-indexed")) {
                        browser.validate(action.browserAction, action.input);
                        var selected = usbIndex.resolveForOpen(action.input);
                        if (!Objects.equals(command.acceptedSession, backend.connectionSession())) {
                            throw new IllegalStateException("Action cancelled because the connection changed.");
                        }
                        browser.validateSelection(action.browserSelection);
                        var selection = browser.snapshot().put("path", selected.path())
                                .put("selectionCode", selected.selectionCode());
                        if (action.input.has("songAction")) {
                            selection.put("songAction", action.input.getString("songAction"))
                                    .put("playlistPath", action.input.opt("playlistPath"));
                        }
                        if (selected.type() == BrowserItemType.PLAYLIST) {
                            playlist.execute("open", selection);
                        } else {
                            browser.execute("song", selection);
                        }
                    } else if (!command.bootstrapBrowser || !browser.snapshot().getBoolean("known")) {
                        browser.execute(action.browserAction, action.input);
                    }
                }
            } else if (action.playlistAction != null) {
                playlist.execute(action.playlistAction, action.input);
            } else {
                switch (action.path) {
                    case "/api/connect" -> backend.connect(action.deviceId,
                            command.expectedIntent);
                    // Play, pause and resume run only if the device and title still match the
                    // state captured at request time.
                    case "/api/play", "/api/pause", "/api/resume" -> {
                        var current = backend.state();
                        if (Objects.equals(current.deviceId(), action.playState.deviceId())
                                && Objects.equals(current.title(), action.playState.title())) {
                            validatePlaybackPosition(action.positionSeconds, current);
                            transport.execute(command.transportTicket);
                        } else throw new IllegalStateException("The current song or device has changed. Select the position again.");
                    }
                    case "/api/stop" -> {
                        validateRecordingStop(action.input);
                        if (action.input.has("playlistRevision")) validatePlaylistStop(action.input);
                        transport.execute(command.transportTicket);
                    }
                    case "/api/marker" -> {
                        validateRecordingMarker(action.input);
                        transport.execute(command.transportTicket);
                    }
                    case "/api/record" -> transport.execute(command.transportTicket);
                    case "/api/previous" -> transport.execute(command.transportTicket);
                    case "/api/next" -> transport.execute(command.transportTicket);
                    // Any path that reaches here unhandled fails, with the path as its error
                    // message.
                    default -> throw new IllegalStateException(action.path);
                }
            }
            // Browser actions other than multitrack and song are not logged here. Settings and
            // mixer commands log their own lines above.
            if (!action.settingsAction() && !action.mixerAction() && (action.browserAction == null
                    || action.browserAction.equals("multitrack")
                    || action.browserAction.equals("song"))) {
                LOG.info("Web UI action sent: {} | current song: {} | target: {} | device: {}",
                        action.path.substring("/api/".length()), state.title(),
                        action.input.optString("title", action.input.optString("path", "-")),
                        device);
            } else if (action.formatAction()) {
                LOG.info("Web UI action sent: format USB drive (device {})", device);
            }
        } catch (IOException | RuntimeException e) {
            // After a failed browser restore, return the browser to the root folder.
            if (e instanceof WebUsbIndex.BrowserRestoreFailure
                    && Objects.equals(command.acceptedSession, backend.connectionSession())
                    && backend.state().connected() && !isRecording(backend.state())) {
                try { browser.executeRecovery("root", "/"); }
                catch (IOException | RuntimeException recovery) { e.addSuppressed(recovery); }
            }
            // Held with the connection lock so it cannot interleave with a disconnect. A connect
            // that was cancelled, or left behind by a new epoch or a cleared entry, fails
            // silently; the finally block still runs after the return.
            synchronized (connectionControlLock) {
                if (action.deviceId != null
                        && (e instanceof CancellationException
                        || command.commandEpoch != connectionCommandEpoch.get()
                        || !pendingConnects.containsKey(action.deviceId))) return;
                if (command.transportTicket != null) transport.failed(command.transportTicket);
                setActionError(e.getMessage() == null ? "Action failed." : e.getMessage());
                // Completing the future with the exception makes respondToQueuedCommand answer 500
                // with the message of the cause.
                if (action.mixerSaveResult != null) action.mixerSaveResult.completeExceptionally(e);
                LOG.warn("Web action failed: {}", action.path, e);
            }
        } finally {
            // Undoes exactly what queueWebCommand reserved, using the same conditions. remove(key,
            // epoch) removes only this command's own entry. After a successful save, or an early
            // return, the mixer future completes here with null, which releases the waiting HTTP
            // thread.
            if (command.browserOnly) browser.dequeue(action.browserAction);
            if (action.deviceId == null && !command.bootstrapBrowser && !command.browserOnly)
                pending.decrementAndGet();
            if (action.deviceId != null) pendingConnects.remove(action.deviceId, command.commandEpoch);
            if (action.mixerSaveResult != null && !action.mixerSaveResult.isDone()) {
                action.mixerSaveResult.complete(null);
            }
        }
    }

    /**
     * A plain command answers 202 as soon as it is queued. A mixer save waits up to 30 seconds:
     * 200 when sent, 500 with the cause's message, 504 on timeout while the command may still be
     * queued or running, and 503 if interrupted.
     */
    private void respondToQueuedCommand(HttpExchange exchange,
            CompletableFuture<Void> mixerSaveResult) throws IOException {
        if (mixerSaveResult == null) {
            json(exchange, 202, "{\"accepted\":true}");
        } else {
            try {
                mixerSaveResult.get(30, TimeUnit.SECONDS);
                json(exchange, 200, "{\"sent\":true}");
            } catch (ExecutionException e) {
                error(exchange, 500, e.getCause().getMessage() == null
                        ? "Mixer save failed." : e.getCause().getMessage());
            } catch (TimeoutException e) {
                error(exchange, 504,
                        "Save command is still pending; its send status is unknown.");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                error(exchange, 503, "Save command send status is unknown.");
            }
        }
    }

    /**
     * POST only, with token and a 4,096-byte cap. The optional browser field must be a string of
     * at most 1,024 characters. The reply is a zip archive sent as a file download.
     */
    private void handleDiagnostics(HttpExchange exchange, String method)
            throws IOException {
        if (!token.equals(exchange.getRequestHeaders().getFirst("X-URemote-Token"))) {
            error(exchange, 403, "Invalid web session. Reload the page."); return;
        }
        if (!method.equals("POST")) {
            error(exchange, 405, "Use POST to export diagnostics."); return;
        }
        byte[] body = exchange.getRequestBody().readNBytes(4097);
        if (body.length > 4096) { error(exchange, 413, "Request is too large."); return; }
        try {
            JSONObject input = body.length == 0 ? new JSONObject()
                    : new JSONObject(new String(body, StandardCharsets.UTF_8));
            Object browser = input.opt("browser");
            if (browser != null && (!(browser instanceof String value)
                    || value.length() > 1024)) {
                error(exchange, 400, "Invalid browser information.");
                return;
            }
            byte[] archive = WebDiagnostics.export(backend, logging, (String) browser, licensing);
            exchange.getResponseHeaders().set("Content-Disposition",
                    "attachment; filename=uremote-diagnostics.zip");
            send(exchange, 200, "application/zip", archive);
        } catch (JSONException ex) {
            error(exchange, 400, "Invalid diagnostics request.");
        }
    }

    /**
     * Requires a logging backend and the token. GET status takes an optional "after" cursor. GET
     * export downloads the log as text. POST settings applies new logging options. Conflicts give
     * 409, bad input 400, and I/O failures are logged and answer 500.
     */
    private void handleLogging(HttpExchange exchange, String path, String method)
            throws IOException {
        if (logging == null) {
            error(exchange, 503, "Logging is available inside uRemoteManage.");
        } else if (!token.equals(exchange.getRequestHeaders()
                .getFirst("X-URemote-Token"))) {
            error(exchange, 403, "Invalid web session. Reload the page.");
        } else {
            try {
                if (method.equals("GET") && path.equals("/api/logging/status")) {
                    String query = exchange.getRequestURI().getRawQuery();
                    // The query must be only "after=N". Example: "after=15" gives 15 and no query
                    // gives 0, while other text makes Long.parseLong throw NumberFormatException,
                    // an IllegalArgumentException, which answers 400.
                    long after = query == null ? 0 : Long.parseLong(query
                            .replaceFirst("^after=", ""));
                    if (after < 0) throw new IllegalArgumentException("Invalid log cursor.");
                    json(exchange, 200, logging.snapshot(after).toString());
                } else if (method.equals("GET") && path.equals("/api/logging/export")) {
                    exchange.getResponseHeaders().set("Content-Disposition",
                            "attachment; filename=uremote-log.txt");
                    send(exchange, 200, "text/plain; charset=utf-8", logging.export());
                } else if (!method.equals("POST") || !path.equals("/api/logging/settings")) {
                    error(exchange, 404, "Endpoint or method is not available.");
                } else {
                    byte[] body = exchange.getRequestBody().readNBytes(4097);
                    if (body.length > 4096) error(exchange, 413, "Request is too large.");
                    else json(exchange, 200, logging.configure(
                            new JSONObject(new String(body, StandardCharsets.UTF_8))).toString());
                }
            } catch (IllegalStateException ex) {
                error(exchange, 409, ex.getMessage());
            } catch (IllegalArgumentException | JSONException ex) {
                error(exchange, 400, ex.getMessage());
            } catch (IOException ex) {
                LOG.warn("Logging settings failed", ex);
                error(exchange, 500, ex.getMessage());
            }
        }
    }

    /**
     * Without MIDI support every call answers 503 with available false. GETs need no token, and
     * the export is pretty-printed with two-space indent. Only the listed POST operations are
     * accepted; they need the token and a body of at most 16,384 bytes, and are carried out by
     * WebMidi.
     */
    private void handleMidi(HttpExchange exchange, String path, String method)
            throws IOException {
        if (midi == null) {
            json(exchange, 503, new JSONObject().put("available", false)
                    .put("error", "MIDI support is not enabled in this server.").toString());
        } else if (method.equals("GET") && path.equals("/api/midi/status")) {
            json(exchange, 200, midi.snapshot().toString());
        } else if (method.equals("GET") && path.equals("/api/midi/export")) {
            exchange.getResponseHeaders().set("Content-Disposition",
                    "attachment; filename=uremote-midi.json");
            json(exchange, 200, midi.exportConfiguration().toString(2));
        } else if (method.equals("POST") && Set.of("refresh", "input", "enabled",
                "mapping", "clear", "learn", "cancel", "import").contains(
                        path.substring("/api/midi/".length()))) {
            if (!token.equals(exchange.getRequestHeaders().getFirst("X-URemote-Token"))) {
                error(exchange, 403, "Invalid web session. Reload the page."); return;
            }
            byte[] body = exchange.getRequestBody().readNBytes(16_385);
            if (body.length > 16_384) {
                error(exchange, 413, "MIDI configuration is too large."); return;
            }
            JSONObject input = body.length == 0 ? new JSONObject()
                    : new JSONObject(new String(body, StandardCharsets.UTF_8));
            try {
                json(exchange, 200, WebMidi.execute(midi,
                        path.substring("/api/midi/".length()), input).toString());
            } catch (IllegalStateException ex) {
                error(exchange, 409, ex.getMessage());
            } catch (IllegalArgumentException ex) {
                error(exchange, 400, ex.getMessage());
            } catch (IOException ex) {
                LOG.warn("MIDI configuration operation failed", ex);
                error(exchange, 500, ex.getMessage());
            }
        } else {
            error(exchange, 404, "Endpoint or method is not available.");
        }
    }

    /**
     * Turns a MIDI play press into the toggle that fits the state: marker while recording, pause
     * while playing, resume while paused, play otherwise. Example: "play" while PAUSED becomes
     * "resume". Other actions pass through unchanged.
     */
    private static String midiPlayAction(String action, RemoteBackend.State state) {
        if (!action.equals("play")) return action;
        if (isRecording(state)) return "marker";
        if ("PLAYING".equals(state.transport())) return "pause";
        if ("PAUSED".equals(state.transport())) return "resume";
        return "play";
    }

    /**
     * Used by the MIDI backend. Refuses unknown actions and checks the license, then takes a
     * transport ticket for the mapped action at press time. The command runs on the same worker as
     * web commands and counts as pending. On the worker it checks that the mapping is still
     * current, the device matches, nothing is loading, no recording is in the way and the USB
     * drive is not formatting. The returned future reports the outcome.
     */
    private CompletionStage<Void> dispatchMidiTransport(String action, String deviceId,
            BooleanSupplier stillCurrent) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        if (!Set.of("play", "stop", "record", "previous", "next").contains(action)) {
            result.completeExceptionally(new IllegalArgumentException("Unknown MIDI transport action."));
            return result;
        }
        final WebTransport.Ticket ticket;
        try {
            requireLicensedControl();
            ticket = transport.prepare(midiPlayAction(action, backend.state()), 0, false);
        } catch (IOException | RuntimeException ex) {
            result.completeExceptionally(ex);
            return result;
        }
        pending.incrementAndGet();
        WebUsbIndex.PriorityGuard priorityGuard = usbIndex.priority();
        try {
            commands.execute(() -> {
                try (var ignored = priorityGuard;
                        Closeable license = licensedCommand()) {
                    if (!stillCurrent.getAsBoolean()) {
                        throw new IllegalStateException("MIDI mapping changed or control is paused.");
                    }
                    var state = backend.state();
                    if (!state.connected() || !Objects.equals(state.deviceId(), deviceId)) {
                        throw new IllegalStateException("No matching uTrack connected.");
                    }
                    if (state.preloading() || playlist.snapshot().getBoolean("loading")) {
                        throw new IllegalStateException("Wait until loading has finished.");
                    }
                    // While recording only the marker, which the play toggle maps to, and stop are
                    // allowed. Example: record pressed during a recording fails with "Stop
                    // recording first."
                    if (!ticket.action().equals("marker")
                            && !action.equals("stop") && isRecording(state)) {
                        throw new IllegalStateException("Stop recording first.");
                    }
                    var settings = backend.settings();
                    if (settings != null && settings.formatStatus() == UsbDriveFormatStatus.FORMATTING) {
                        throw new IllegalStateException("Wait until USB formatting has finished.");
                    }
                    transport.execute(ticket);
                    LOG.info("MIDI action sent: {} | current song: {} | device: {}",
                            action, state.title(), state.deviceId());
                    result.complete(null);
                } catch (IOException | RuntimeException ex) {
                    LOG.debug("MIDI action ignored/failed: {}", action, ex);
                    result.completeExceptionally(ex);
                } finally {
                    pending.decrementAndGet();
                }
            });
        } catch (RejectedExecutionException ex) {
            priorityGuard.close();
            pending.decrementAndGet();
            result.completeExceptionally(new IllegalStateException("Too many actions. Try again.", ex));
        }
        return result;
    }

    /**
     * A missing field means 0. Otherwise the value must be a finite JSON number that is whole,
     * non-negative and no more than Integer.MAX_VALUE. Example: 12.0 gives 12, while 12.5, -1 and
     * the string "12" throw IllegalArgumentException.
     */
    private static int playbackPosition(JSONObject input) {
        if (!input.has("positionSeconds")) return 0;
        Object value = input.get("positionSeconds");
        if (value instanceof Number number) {
            double seconds = number.doubleValue();
            if (!Double.isFinite(seconds) || seconds < 0 || seconds > Integer.MAX_VALUE
                    || seconds != Math.floor(seconds)) {
                throw new IllegalArgumentException("Whole seconds required");
            }
            return (int) seconds;
        }
        throw new IllegalArgumentException("Whole seconds required");
    }

    /**
     * Checks run in order: preloading, then connection, then recording. Position 0 is always
     * allowed. A positive position needs a known duration and may equal it but not go past it.
     * Example: duration 180 allows 180 and refuses 181.
     */
    private static void validatePlaybackPosition(int seconds, RemoteBackend.State state) {
        if (state.preloading())
            throw new IllegalStateException("Wait until the song has finished pre-loading.");
        if (!state.connected()) throw new IllegalStateException("No device connected.");
        if (isRecording(state))
            throw new IllegalStateException("Stop recording first.");
        if (seconds > 0 && (state.durationSeconds() <= 0
                || seconds > state.durationSeconds()))
            throw new IllegalStateException(
                    "Select a position within the current song duration.");
    }

    /**
     * If either the device is recording or the client says it is stopping a recording, both must
     * be true and the device id and recording name must match. Example: a client sends
     * recordingStop true after the recording has ended, so the stop is refused. A plain stop while
     * not recording passes.
     */
    private void validateRecordingStop(JSONObject input) {
        var state = backend.state();
        if ((isRecording(state) || input.optBoolean("recordingStop"))
                && (!isRecording(state) || !input.optBoolean("recordingStop")
                || !Objects.equals(state.deviceId(), input.optString("deviceId"))
                || !Objects.equals(state.recordingName(),
                input.isNull("recordingName") ? null : input.optString("recordingName"))))
            throw new IllegalStateException("Confirm stopping the current recording.");
    }

    /**
     * Used only when the client sends a playlistRevision. Playback must be playing or paused in
     * playlist mode, on the same device, with the same playlist revision the client saw.
     */
    private void validatePlaylistStop(JSONObject input) {
        var state = backend.state();
        var view = playlist.snapshot();
        if (!state.connected() || isRecording(state)
                || !Set.of("PLAYING", "PAUSED").contains(state.transport())
                || !Objects.equals(state.deviceId(), input.optString("deviceId"))
                || !view.getBoolean("mode") || !Objects.equals(
                view.optString("revision"), input.optString("playlistRevision")))
            throw new IllegalStateException(
                    "Playback or the playlist has changed. Confirm Stop again.");
    }

    /**
     * A marker must hit the recording the client saw. Device id, connection id and recording name
     * must all match, and missing fields compare as null.
     */
    private void validateRecordingMarker(JSONObject input) {
        var state = backend.state();
        if (!state.connected() || !isRecording(state)
                || !Objects.equals(state.deviceId(), input.optString("deviceId", null))
                || !Objects.equals(backend.connectionId(), input.optString("connectionId", null))
                || !Objects.equals(state.recordingName(),
                input.isNull("recordingName") ? null : input.optString("recordingName", null)))
            throw new IllegalStateException("The recording changed. Add the marker again.");
    }

    /**
     * Commands refused while recording: transport moves, loop, every playlist command, and browser
     * commands that open or locate material.
     */
    private static boolean requiresStoppedRecording(String path) {
        return Set.of("/api/loop", "/api/play", "/api/pause", "/api/resume", "/api/record",
                "/api/previous", "/api/next").contains(path)
                || PLAYLIST_ACTIONS.contains(path)
                || path.equals("/api/browser/open-indexed")
                || path.equals("/api/browser/multitrack")
                || path.equals("/api/browser/song")
                || path.equals("/api/browser/locate");
    }

    /**
     * Either signal counts, so a recording is caught even when only one of the state flags or the
     * transport text shows it.
     */
    private static boolean isRecording(RemoteBackend.State state) {
        return state.recording() || "RECORDING".equals(state.transport());
    }

    /**
     * Every error reply is a JSON object with a single "error" message field.
     */
    private static void error(HttpExchange e, int code, String message) throws IOException {
        json(e, code, new JSONObject().put("error", message).toString());
    }

    private static void json(HttpExchange e, int code, String value) throws IOException {
        send(e, code, "application/json; charset=utf-8", value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Every response goes out with these headers and is never cached. Only the two embedded pages
     * may be shown in a frame, and only from the same origin. HEAD sends headers with length -1,
     * which HttpExchange takes as no body. Other methods send the exact byte length.
     */
    private static void send(HttpExchange e, int code, String type, byte[] value) throws IOException {
        e.getResponseHeaders().set("Content-Type", type);
        e.getResponseHeaders().set("Cache-Control", "no-store");
        e.getResponseHeaders().set("X-Content-Type-Options", "nosniff");
        String ancestors = Set.of("/embedded/mixer", "/embedded/midi")
                .contains(e.getRequestURI().getPath()) ? "'self'" : "'none'";
        e.getResponseHeaders().set("Content-Security-Policy", "default-src 'self'; "
                + "script-src 'self'; style-src 'self'; connect-src 'self' ws:; "
                + "frame-ancestors " + ancestors);
        if (e.getRequestMethod().equals("HEAD")) {
            e.sendResponseHeaders(code, -1);
        } else {
            e.sendResponseHeaders(code, value.length);
            e.getResponseBody().write(value);
        }
    }

    /**
     * Safe to call twice? The second call returns at once because closed is set. The scheduler and
     * command worker are stopped with shutdownNow, so queued commands are dropped. The nested
     * finally blocks make the WebSocket and request executor shut down even if stopping HTTP
     * throws.
     */
    @Override
    public void close() {
        synchronized (lifecycleLock) {
            if (closed) return;
            closed = true;
            started = false;
            meterWebDiagnostics.stop();
            usbIndex.close();
            songMetadata.close();
            if (playlistDiscovery != null) playlistDiscovery.close();
            status.shutdownNow();
            commands.shutdownNow();
            try {
                if (http != null) http.stop(0);
            } finally {
                try {
                    if (socket != null) socket.stopAndWait();
                } finally {
                    // Interrupt request handler threads that HttpServer.stop() leaves running.
                    requests.shutdownNow();
                }
            }
        }
    }

    /**
     * Push-only WebSocket server on the configured port, using two decoder threads. It accepts
     * only the /status path with the session token, sends a full snapshot when a client connects,
     * and closes any client that sends a message.
     */
    private final class StatusSocket extends WebSocketServer {
        /**
         * Released once the server either starts listening or fails to start, so start can stop
         * waiting.
         */
        final CountDownLatch ready = new CountDownLatch(1);
        /**
         * Released when run ends for any reason. stopAndWait waits on it.
         */
        private final CountDownLatch terminated = new CountDownLatch(1);
        private volatile Thread serverThread;
        /**
         * Stays false if start was never called, in which case stopAndWait has no thread to wait
         * for.
         */
        private volatile boolean launchRequested;
        volatile Exception startupError;
        /**
         * Status text last sent, without meters and position age. broadcastStatus compares each
         * new build with it.
         */
        String previous;
        String previousMeters;
        /**
         * Client mapped to the nanoTime when it was first skipped for a send backlog. A plain
         * HashMap is enough because only the status thread uses it.
         */
        final Map<WebSocket, Long> waitingStatus = new HashMap<>();
        long metersSentNanos;

        /**
         * Daemon threads do not keep the JVM alive, address reuse allows quick rebinding after a
         * restart, and clients that stop answering are dropped after the 30-second lost-connection
         * timeout.
         */
        StatusSocket() {
            super(new InetSocketAddress(config.bindAddress(), config.websocketPort()), 2);
            setDaemon(true);
            setReuseAddr(true);
            setConnectionLostTimeout(30);
        }

        @Override public void start() {
            launchRequested = true;
            super.start();
        }

        /**
         * Records the thread so stopAndWait can interrupt it, and releases terminated however the
         * server loop ends.
         */
        @Override public void run() {
            serverThread = Thread.currentThread();
            try {
                super.run();
            } finally {
                terminated.countDown();
            }
        }

        /**
         * Stops with a 1-second grace period. If the thread is still running it closes every peer
         * with 1001, interrupts the thread, and waits up to 2 more seconds before throwing. An
         * interrupt received along the way is remembered and restored at the end, so waiting
         * continues until the deadline.
         */
        void stopAndWait() {
            boolean interrupted = Thread.interrupted();
            try {
                try {
                    stop(1000);
                } catch (InterruptedException e) {
                    interrupted = true;
                }
                if (!launchRequested || terminated.getCount() == 0) return;
                // Only a launched server has a server thread to wait for.
                for (WebSocket peer : getConnections()) {
                    peer.closeConnection(1001, "Server shutting down");
                }
                Thread thread = serverThread;
                if (thread != null) thread.interrupt();
                long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2);
                while (terminated.getCount() != 0) {
                    long remaining = deadline - System.nanoTime();
                    if (remaining <= 0) {
                        throw new IllegalStateException(
                                "WebSocket server thread did not terminate during shutdown");
                    }
                    try {
                        if (terminated.await(remaining, TimeUnit.NANOSECONDS)) return;
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                }
            } finally {
                if (interrupted) Thread.currentThread().interrupt();
            }
        }

        /**
         * The path must be exactly /status and the raw query exactly "token=" plus the session
         * token, so extra parameters are refused. A malformed resource also fails. Both cases
         * reject the handshake with close code 1008.
         */
        @Override public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(
                WebSocket conn, Draft draft, ClientHandshake request)
                throws InvalidDataException {
            try {
                URI uri = URI.create(request.getResourceDescriptor());
                if (!uri.getPath().equals("/status")
                        || !("token=" + token).equals(uri.getRawQuery())) {
                    throw new InvalidDataException(1008, "Invalid session");
                }
            } catch (IllegalArgumentException e) {
                throw new InvalidDataException(1008, "Invalid URL");
            }
            return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
        }

        /**
         * The first message is a complete snapshot, so a new page does not wait for the next
         * change. Building it here runs on a WebSocket thread and touches only the caches and
         * backend, not the status thread's send fields.
         */
        @Override public void onOpen(WebSocket conn, ClientHandshake request) {
            try {
                conn.send(snapshot());
            } catch (WebsocketNotConnectedException ignored) {
                // Browser refresh or another immediate disconnect must not become an onError.
            }
        }

        @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {}

        /**
         * Clients may not send anything; any message closes the connection with policy code 1008.
         */
        @Override public void onMessage(WebSocket conn, String message) {
            conn.close(1008, "Status only");
        }

        /**
         * An error with no connection before startup has finished is a startup failure, such as a
         * port that cannot be bound. It is recorded and start is released. All later errors are
         * only logged at debug level.
         */
        @Override public void onError(WebSocket conn, Exception error) {
            if (conn == null && ready.getCount() > 0) {
                startupError = error;
                ready.countDown();
            } else {
                LOG.debug("WebSocket error", error);
            }
        }

        /**
         * Successful start releases the latch. startupError then stays null.
         */
        @Override public void onStart() { ready.countDown(); }
    }
}
