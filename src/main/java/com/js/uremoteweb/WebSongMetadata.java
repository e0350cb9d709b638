/*
 * Keeps a local copy of song metadata pulled from sources that announce themselves by multicast,
 * plus the browser's view preferences. A listener thread fills the source table from announcement
 * packets, and entries count as online for 10 seconds after their last packet. A scheduled task
 * re-fetches from the remembered source whenever its announced revision changes. Explicit
 * refreshes follow the same path. Fetched data, and preference changes, are written to disk by an
 * atomic temp-file move before the in-memory copies are replaced. The metadata snapshot, the
 * preferences, the listener and the closed flag are guarded by this object's monitor.
 */
package com.js.uremoteweb;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Caches song metadata fetched from uSongManage sources discovered on the local network. */
final class WebSongMetadata implements AutoCloseable {

    /**
     * Largest accepted response body: 8 × 1024 × 1024 = 8,388,608 bytes.
     */
    private static final int LIMIT = 8 * 1024 * 1024;
    /**
     * A source not heard from within this many nanoseconds (10 s) is treated as offline by status,
     * sources and every refresh path.
     */
    private static final long EXPIRY = java.time.Duration.ofSeconds(10).toNanos();

    private final Path file;
    private final Path preferencesFile;
    /**
     * Random per instance; it is sent with every presence announcement as the client header.
     */
    private final String clientId = UUID.randomUUID().toString();
    private final HttpClient presenceClient = HttpClient.newBuilder()
            .connectTimeout(java.time.Duration.ofSeconds(3))
            .build();
    private final Map<UUID, Source> sources = new ConcurrentHashMap<>();
    /**
     * Set for the duration of one fetch, so an explicit and an automatic refresh can never run
     * concurrently.
     */
    private final AtomicBoolean refreshing = new AtomicBoolean();
    private final ScheduledExecutorService automatic = Executors.newSingleThreadScheduledExecutor(Thread
            .ofVirtual()
            .name("song-metadata-refresh")
            .factory());
    /**
     * The source of the last successful fetch. It is compared by id, port and revision to skip
     * redundant automatic fetches, and it is volatile because the scheduler thread and request
     * threads both read and write it.
     */
    private volatile Source refreshedSource;
    private MulticastSocket listener;
    private boolean closed;
    private JSONObject cached;
    private JSONObject viewPreferences;

    WebSongMetadata(Path file) {
        this.file = file;
        preferencesFile = file.resolveSibling("song-metadata-view.json");
    }

    void start() {
        // Fixed delay, so a slow fetch of up to 90 s postpones the next cycle instead of stacking
        // runs.
        automatic.scheduleWithFixedDelay(this::refreshRemembered, 0, 3, TimeUnit.SECONDS);
    }

    JSONObject status() throws IOException {
        var data = snapshot();
        var id = data.optString("sourceId");
        // An empty sourceId means nothing has been fetched yet, because the default snapshot has
        // no sourceId key.
        var source = id.isEmpty() ? null : sources.get(UUID.fromString(id));
        // Online means seen within the last 10 s. A source that was pruned or never heard gives
        // false even though its saved name is still reported.
        var online = source != null && System.nanoTime() - source.seen() <= EXPIRY;
        return new JSONObject()
                .put("updatedAt", data.optString("updatedAt"))
                .put("refreshing", refreshing.get())
                .put("sourceName", source == null ? data.optString("sourceName") : source.name())
                .put("sourceOnline", online)
                .put("preferences", preferences());
    }

    /**
     * Automatic cycle: do nothing until a source has been chosen, then announce presence and fetch
     * again only when the source's id, port or announced revision differs from the last fetch.
     */
    private void refreshRemembered() {
        try {
            var id = snapshot().optString("sourceId");
            if (id.isEmpty()) {
                return;
            }
            // Discovery starts lazily here, so the listener is only created once a remembered
            // source exists or sources() is called.
            startDiscovery();
            var source = sources.get(UUID.fromString(id));
            if (source == null || System.nanoTime() - source.seen() > EXPIRY) {
                // Forgetting the last source while it is offline forces a full fetch once it
                // reappears, even with an unchanged revision.
                refreshedSource = null;
                return;
            }
            // Sent on every cycle while the source is online, even when no fetch follows.
            announceConnection(source);
            var last = refreshedSource;
            if (last != null
                    && last.id().equals(source.id())
                    && last.port() == source.port()
                    && last.revision() == source.revision()) {
                return;
            }
            refresh(id, true);
        } catch (IOException | RuntimeException _) {
            // Background refresh is best-effort; explicit refreshes report errors.
        } catch (InterruptedException _) {
            Thread.currentThread().interrupt();
        }
    }

    private void announceConnection(Source source) throws InterruptedException {
        var uri = URI.create("http://" + source.address().getHostAddress() + ":" + source.port()
                + "/rm/metadata/connection");
        try {
            presenceClient.send(
                    HttpRequest.newBuilder(uri)
                            .timeout(java.time.Duration.ofSeconds(3))
                            .header("X-URemote-Metadata", "1")
                            .header("X-URemote-Client", clientId)
                            .POST(HttpRequest.BodyPublishers.noBody())
                            .build(),
                    HttpResponse.BodyHandlers.discarding());
        } catch (IOException _) {
            // The presence announcement is best-effort.
        }
    }

    /**
     * Loads lazily on first use. If the file is missing, it returns a version-1 object with an
     * empty song list. A read or validation failure leaves the cache empty, so the next call
     * retries the file. The returned object is the cached instance itself.
     */
    synchronized JSONObject snapshot() throws IOException {
        if (cached == null) {
            cached = Files.isRegularFile(file)
                    ? validate(new JSONObject(Files.readString(file)))
                    : new JSONObject().put("version", 1).put("songs", new JSONArray());
        }
        return cached;
    }

    JSONArray sources() throws IOException {
        startDiscovery();
        var now = System.nanoTime();
        // Pruning here also removes the source from the table that refresh and status consult,
        // until its next announcement.
        sources.values().removeIf(source -> now - source.seen() > EXPIRY);
        return new JSONArray(sources.values().stream()
                .sorted(Comparator.comparing(Source::name).thenComparing(Source::id))
                .map(source -> new JSONObject()
                        .put("id", source.id().toString())
                        .put("name", source.name())
                        .put("address", source.address().getHostAddress()))
                .toList());
    }

    JSONObject refresh(String id) throws IOException, InterruptedException {
        return refresh(id, false);
    }

    /**
     * Shared fetch. The source must be online, only one fetch may run at a time, the body must fit
     * LIMIT, and the returned sourceId must match the requested id before the result is stamped,
     * saved and remembered.
     */
    private JSONObject refresh(String id, boolean automaticRefresh) throws IOException, InterruptedException {
        var source = sources.get(UUID.fromString(id));
        if (source == null || System.nanoTime() - source.seen() > EXPIRY) {
            throw new IOException("The selected uSongManage is offline. Your saved metadata is still available.");
        }
        if (!refreshing.compareAndSet(false, true)) {
            throw new IOException("A metadata refresh is already running.");
        }
        try {
            // Checked after acquiring the flag: if an explicit refresh switched to another source
            // meanwhile, the automatic run returns the current snapshot instead of overwriting it.
            if (automaticRefresh && !id.equals(snapshot().optString("sourceId"))) {
                return snapshot();
            }
            var uri = URI.create("http://" + source.address().getHostAddress() + ":" + source.port()
                    + "/rm/metadata");
            try (var client = HttpClient.newBuilder().connectTimeout(java.time.Duration.ofSeconds(5)).build()) {
                var request = HttpRequest.newBuilder(uri)
                        .timeout(java.time.Duration.ofSeconds(90))
                        .header("X-URemote-Metadata", "1")
                        .POST(HttpRequest.BodyPublishers.noBody())
                        .build();
                var response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
                try (var body = response.body()) {
                    // Reading one byte beyond the limit tells an exactly-8 MiB body (accepted)
                    // from a larger one (8,388,609 bytes read, rejected) without reading the whole
                    // stream.
                    var bytes = body.readNBytes(LIMIT + 1);
                    if (bytes.length > LIMIT) {
                        throw new IOException("The metadata library exceeds the supported size.");
                    }
                    // Parsed before the status check so that a non-200 reply can supply its own
                    // error text.
                    var data = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                    if (response.statusCode() != 200) {
                        throw new IOException(data.optString("error", "uSongManage rejected the request."));
                    }
                    validate(data);
                    if (!id.equals(data.getString("sourceId"))) {
                        throw new IOException("The uSongManage source changed.");
                    }
                    var saved = save(data.put("updatedAt", Instant.now().toString()));
                    // Recorded only after the save succeeds, so a failed write leaves the next
                    // automatic cycle free to retry.
                    refreshedSource = source;
                    return saved;
                }
            }
        } finally {
            // Cleared on every exit path, including the early return for a changed source and any
            // exception.
            refreshing.set(false);
        }
    }


    /**
     * Lazily loaded like the snapshot. The default has revision 0, which is what an initialize
     * patch checks.
     */
    private synchronized JSONObject preferences() throws IOException {
        if (viewPreferences == null) {
            viewPreferences = Files.isRegularFile(preferencesFile)
                    ? new JSONObject(Files.readString(preferencesFile))
                    : new JSONObject().put("revision", 0).put("enabled", true)
                            .put("display", new JSONObject())
                            .put("order", new JSONArray());
        }
        return viewPreferences;
    }

    synchronized JSONObject updatePreferences(JSONObject patch) throws IOException {
        var current = preferences();
        var revision = current.getLong("revision");
        // An initialize patch only applies while nothing has been saved yet (revision 0).
        // Afterwards it returns the stored preferences unchanged.
        if (patch.optBoolean("initialize") && revision != 0) {
            return current;
        }
        // Works on a deep copy made by a string round-trip, so a rejected patch leaves the cached
        // preferences untouched.
        var next = new JSONObject(current.toString());
        if (patch.has("enabled")) {
            next.put("enabled", patch.getBoolean("enabled"));
        }
        if (patch.has("display")) {
            var changes = patch.getJSONObject("display");
            var display = next.getJSONObject("display");
            // Display changes merge key by key into the existing map. Each value must be one of
            // the four listed modes.
            for (var id : changes.keySet()) {
                var mode = changes.getString(id);
                if (id.isBlank()
                        || !Set.of("details", "current", "hidden", "icon").contains(mode)) {
                    throw new IllegalArgumentException("Invalid song property visibility.");
                }
                display.put(id, mode);
            }
        }
        if (patch.has("order")) {
            var order = patch.getJSONArray("order");
            var distinct = new LinkedHashSet<String>();
            for (var i = 0; i < order.length(); i++) {
                var id = order.getString(i);
                // Duplicates or blank ids reject the whole order. The LinkedHashSet keeps the
                // submitted sequence, and the new order replaces the old one entirely.
                if (id.isBlank() || !distinct.add(id)) {
                    throw new IllegalArgumentException("Invalid song property order.");
                }
            }
            next.put("order", new JSONArray(distinct));
        }
        next.put("revision", revision + 1);
        // The 64 KiB cap (65,536 bytes) is measured on the final document, including the
        // incremented revision.
        if (next.toString().getBytes(StandardCharsets.UTF_8).length > 64 * 1024) {
            throw new IllegalArgumentException("Song metadata preferences are too large.");
        }
        // Disk first, cache second, so a failed write keeps the old preferences in memory too.
        writeJson(preferencesFile, next);
        viewPreferences = next;
        return next;
    }

    private synchronized JSONObject save(JSONObject data) throws IOException {
        writeJson(file, data);
        cached = data;
        return data;
    }

    private static void writeJson(Path destination, JSONObject data) throws IOException {
        Files.createDirectories(destination.getParent());
        // The temporary file sits in the destination directory so the atomic move stays within one
        // file system.
        var temporary = Files.createTempFile(destination.getParent(), ".song-metadata-", ".tmp");
        try {
            Files.writeString(temporary, data.toString());
            Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move this finds nothing. After a failed write or move it removes
            // the leftover temporary file.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Structural check only. Each get call throws a JSONException when a required key is missing
     * or has the wrong type. A missing version reads as 0 and is rejected.
     */
    private static JSONObject validate(JSONObject data) throws IOException {
        if (data.optInt("version") != 1) {
            throw new IOException("Unsupported song metadata version.");
        }
        data.getString("sourceId");
        data.getString("sourceName");
        var songs = data.getJSONArray("songs");
        for (var i = 0; i < songs.length(); i++) {
            var song = songs.getJSONObject(i);
            song.getString("device");
            song.getString("title");
            song.getString("path");
            var properties = song.getJSONArray("properties");
            for (var j = 0; j < properties.length(); j++) {
                var property = properties.getJSONObject(j);
                property.getString("id");
                property.getString("label");
                property.getString("value");
            }
        }
        if (data.has("setlists")) {
            validateSetlists(data.getJSONObject("setlists"));
        }
        return data;
    }

    private static void validateSetlists(JSONObject setlists) throws IOException {
        var layouts = setlists.getJSONObject("layouts");
        setlists.getJSONObject("fields");
        setlists.getJSONObject("logos");
        var shows = setlists.getJSONArray("shows");
        for (var i = 0; i < shows.length(); i++) {
            var show = shows.getJSONObject(i);
            show.getString("id");
            show.getString("playlistId");
            show.getString("playlistTitle");
            show.getString("device");
            show.getString("title");
            // isNull is true for both an absent key and JSON null, so date may be omitted, null,
            // or a string.
            if (!show.isNull("date")) {
                show.getString("date");
            }
            // Every show must reference a layout key present in the same setlists object.
            if (!layouts.has(show.getString("layoutId"))) {
                throw new IOException("Missing setlist layout.");
            }
            show.getString("divider");
            show.getJSONArray("excludedSongs");
            var rows = show.getJSONArray("songs");
            for (var j = 0; j < rows.length(); j++) {
                var row = rows.getJSONObject(j);
                row.getString("key");
                row.getString("title");
                row.getBoolean("waitForButton");
                row.getJSONObject("values");
            }
        }
        for (var id : layouts.keySet()) {
            var layout = layouts.getJSONObject(id);
            var columns = layout.getJSONArray("columns");
            for (var i = 0; i < columns.length(); i++) {
                var column = columns.getJSONObject(i);
                column.getString("field");
                column.getBoolean("icon");
            }
        }
    }

    private synchronized void startDiscovery() throws IOException {
        // Runs at most once per instance, and never after close. A failed setup leaves listener
        // null, so a later call tries again.
        if (listener != null || closed) {
            return;
        }
        var group = new InetSocketAddress(InetAddress.getByName("239.255.83.77"), 47631);
        var socket = new MulticastSocket(null);
        try {
            // Address reuse is set before binding so other processes on this host can bind the
            // same port.
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(group.getPort()));
            for (var network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (network.isUp()
                        && network.supportsMulticast()
                        && !network.inetAddresses().noneMatch(address -> address instanceof Inet4Address)) {
                    try {
                        socket.joinGroup(group, network);
                    } catch (IOException _) {
                        // Optional; one unusable adapter should not block discovery elsewhere.
                    }
                }
            }
            // Published before the thread starts, so close can always reach the socket the thread
            // reads from.
            listener = socket;
        } catch (IOException | RuntimeException failure) {
            socket.close();
            throw failure;
        }
        Thread.ofVirtual().name("usongmanage-metadata-discovery").start(() -> listen(socket));
    }

    private void listen(MulticastSocket socket) {
        var buffer = new byte[2048];
        // close() closes the socket, which makes receive throw. The exception is swallowed and
        // this check then ends the loop.
        while (!socket.isClosed()) {
            var packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                var message = new JSONObject(
                        new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8));
                if (!"uSongManage.Sync.4".equals(message.optString("protocol"))
                        || !message.optBoolean("songMetadata")) {
                    continue;
                }
                // A malformed id throws IllegalArgumentException and the packet is ignored.
                var id = UUID.fromString(message.getString("id"));
                var port = message.getInt("port");
                var name = message.getString("name");
                // Accepts ports 1 to 65,535, non-blank names up to 120 characters and IPv4 senders
                // only.
                if (port < 1
                        || port > 65_535
                        || name.isBlank()
                        || name.length() > 120
                        || !(packet.getAddress() instanceof Inet4Address)) {
                    continue;
                }
                // Each valid announcement replaces the entry with a fresh timestamp, acting as the
                // heartbeat that keeps a source inside EXPIRY. The revision defaults to 0 when it
                // is not announced.
                sources.put(id, new Source(
                        id,
                        name,
                        packet.getAddress(),
                        port,
                        System.nanoTime(),
                        message.optLong("metadataRevision")));
            } catch (IOException | IllegalArgumentException | JSONException _) {
                // Ignore unrelated traffic and malformed discovery packets.
            }
        }
    }

    @Override
    public synchronized void close() {
        closed = true;
        automatic.shutdownNow();
        presenceClient.shutdownNow();
        if (listener != null) {
            listener.close();
        }
    }

    /**
     * seen is the System.nanoTime of the last accepted packet. revision is the announced metadata
     * revision used to skip unchanged fetches.
     */
    private record Source(UUID id, String name, InetAddress address, int port, long seen, long revision) {
    }
}
