/*
 * Runs device discovery on its own thread and manages at most one current connection, plus connect
 * attempts and a reconnect loop, all coordinated under one lock. Discovery answers fill a map
 * keyed by MAC or IP and may trigger a one-time auto-connect to the remembered device, and each
 * successful connect is written back to the preferences. Every connect or disconnect increments a
 * generation counter; an attempt that finds the counter changed closes its own connection and
 * gives up, so only the newest request can become current. Commands pass through control(), which
 * checks the guard and a live link; transport, browser and playlist commands also check the sync
 * role. configureAutoConnect must run before start, and close ends everything.
 */
package com.js.uremote.device;

import com.js.uremote.URemoteConnection;
import com.js.uremote.browser.BrowserItem;
import com.js.uremote.playback.LoopInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds devices on the network, keeps the device list and owns the connection to one of them.
 * Discovery sends {@code {"type":"discover"}} every two seconds, from start() until close(), to the
 * address in the system property {@value #TARGET_PROPERTY} (default the LAN broadcast
 * 255.255.255.255) and the port in {@value #PORT_PROPERTY} (default {@value #DEFAULT_PORT}); the
 * wire format is described in {@link URemoteConnection}. A device unheard for seven seconds leaves
 * the list.
 */
public final class DeviceManager implements AutoCloseable {
    public static final String TARGET_PROPERTY = "uremote.discovery.target";
    public static final String PORT_PROPERTY = "uremote.discovery.port";
    public static final int DEFAULT_PORT = 47820;
    private static final Logger LOG = LoggerFactory.getLogger(DeviceManager.class);
    private static final long PING_NANOS = TimeUnit.SECONDS.toNanos(2);
    private static final long EXPIRY_NANOS = TimeUnit.SECONDS.toNanos(7);
    /**
     * Fixed discovery request, encoded once and resent on every ping.
     */
    private static final byte[] PING = "{\"type\":\"discover\"}".getBytes(StandardCharsets.UTF_8);

    /**
     * A discovery answer with the System.nanoTime of its arrival, which expire compares against.
     */
    private record Seen(DeviceRecord record, long seenNanos) { }

    /**
     * lock guards the connection state below; preferencesLock separately guards preferencesFile
     * and preference updates, so writing the file never holds lock.
     */
    private final Object lock = new Object();
    private final Object preferencesLock = new Object();
    /**
     * Keyed by MAC, or by IP when the answer has no MAC; a concurrent map because the discovery
     * thread writes while getDevices, autoConnect and reconnect read.
     */
    private final Map<String, Seen> devices = new ConcurrentHashMap<>();
    /**
     * Volatile, so a guard set on any thread is seen by the next command check.
     */
    private volatile DeviceControlGuard guard;
    /**
     * AUTO reports the connected device's real sync role; the other values make getSyncStatus
     * return a fixed simulated one.
     */
    private volatile SyncSimulation simulation = SyncSimulation.AUTO;
    private volatile DeviceType capabilityOverride;
    private Path preferencesFile;
    private volatile ConnectionPreferences.Snapshot preferences = ConnectionPreferences.DEFAULT;
    private volatile DatagramSocket discovery;
    private volatile InetSocketAddress discoveryTarget;
    private Thread discoveryThread;
    private volatile boolean running;
    // Guarded by lock. Every connect and disconnect bumps generation, which ends older attempts
    // and the reconnect loop; only disconnectManually bumps the user's intent.
    private boolean closed;
    /**
     * The volatile fields here are read without lock by the getters and live(), but they change
     * only inside lock.
     */
    private volatile URemoteConnection connection;
    /**
     * A connection still being opened, kept so a newer connect or disconnectManually can close it
     * mid-open.
     */
    private URemoteConnection pending;
    private volatile DeviceRecord target;
    private volatile boolean connecting;
    private volatile boolean reconnecting;
    /**
     * Armed by start when auto-connect is on and a device is remembered, and cleared once used or
     * by any connect or disconnect, so auto-connect runs at most once per start.
     */
    private boolean autoConnectPending;
    /**
     * Callers read it through getConnectionIntentVersion and pass it back to connect, which
     * detects a disconnect that happened in between.
     */
    private volatile long intent;
    private long generation;
    private Thread reconnectThread;

    /** No guard means control is allowed. */
    public void setControlGuard(DeviceControlGuard guard) {
        this.guard = guard;
    }

    /** Starts discovery, and the auto-connect to the remembered device when it is on. */
    public void start() throws IOException {
        synchronized (lock) {
            if (closed) throw new IllegalStateException("Device manager is closed.");
            if (running) return;
            // Resolved on each start, so the system properties must be set before it; an
            // unresolvable host throws UnknownHostException from here.
            InetAddress address = InetAddress.getByName(System.getProperty(TARGET_PROPERTY, "255.255.255.255"));
            int port = Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
            // A loopback target binds the socket to loopback, otherwise to all interfaces; port 0
            // lets the system pick the local port where answers arrive.
            DatagramSocket socket = new DatagramSocket(new InetSocketAddress(
                    address.isLoopbackAddress() ? address : null, 0));
            socket.setBroadcast(true);
            discovery = socket;
            discoveryTarget = new InetSocketAddress(address, port);
            ConnectionPreferences.Snapshot p = preferences;
            // Read here, so configureAutoConnect must run before start for its file to arm
            // auto-connect.
            autoConnectPending = p.autoConnect() && p.remembered() != null;
            running = true;
            // A daemon thread, so it does not keep the JVM running on its own.
            discoveryThread = Thread.ofPlatform().daemon().name("uremote-discovery").start(() -> discover(socket));
        }
    }

    @Override
    public void close() {
        Thread thread;
        synchronized (lock) {
            // Later calls return at once; once closed, start and connect refuse to run.
            if (closed) return;
            closed = true;
            running = false;
            thread = discoveryThread;
            // The interrupt wakes the reconnect loop from its one-second sleep so it returns.
            if (reconnectThread != null) reconnectThread.interrupt();
        }
        // Closes the current and pending connections and bumps generation, so a connect or
        // reconnect still in flight fails its check in publish.
        disconnectManually();
        DatagramSocket socket = discovery;
        // Closing the socket makes the blocked receive throw; running is already false, so
        // discover leaves its loop without logging a warning.
        if (socket != null) socket.close();
        if (thread != null) {
            try {
                // Waits at most two seconds for the discovery thread, and close returns even if it
                // has not ended.
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Discovery thread body: every two seconds it sends a ping and drops stale devices, and in
     * between it receives answers, with the socket timeout set to the time left before the next
     * ping.
     */
    private void discover(DatagramSocket socket) {
        byte[] buffer = new byte[8192];
        long nextPing = 0;
        while (running) {
            long now = System.nanoTime();
            // Compared by difference, because nanoTime values only mean something relative to each
            // other.
            if (now - nextPing >= 0) {
                ping();
                expire(now);
                nextPing = now + PING_NANOS;
            }
            try {
                // The timeout is the time left before the next ping, at least 1 ms because 0 would
                // mean wait forever: 500 ms after a ping it is 1500 ms.
                socket.setSoTimeout((int) Math.max(1, TimeUnit.NANOSECONDS.toMillis(nextPing - now)));
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                // The buffer is reused for every packet; answer decodes only the received length,
                // so bytes left over from a longer earlier packet are ignored.
                socket.receive(packet);
                answer(packet);
            } catch (SocketTimeoutException e) {
                // The next ping is due.
            } catch (IOException e) {
                // After close, the socket error is expected, so it is logged only while running.
                if (running) LOG.warn("Device discovery receive failed: {}", e.getMessage());
            }
        }
    }

    private void ping() {
        DatagramSocket socket = discovery;
        try {
            // Skipped once discovery is stopped; a failed send is only logged at debug level, and
            // the next try comes with the following ping.
            if (socket != null && running) socket.send(new DatagramPacket(PING, PING.length, discoveryTarget));
        } catch (IOException e) {
            LOG.debug("Device discovery send failed: {}", e.getMessage());
        }
    }

    private void expire(long now) {
        // A device that answers every two seconds survives about three missed pings before it
        // leaves the list.
        devices.values().removeIf(seen -> now - seen.seenNanos() > EXPIRY_NANOS);
    }

    private void answer(DatagramPacket packet) {
        JSONObject m;
        try {
            // Anything that is not valid JSON, and a device answer without an integer port, ends
            // in the JSONException handler and is dropped.
            m = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            if (!"device".equals(m.optString("type"))) return;
            // The address comes from the packet's sender, not the message, while port, name, model
            // and sync come from the JSON; a missing or unknown model becomes UNKNOWN.
            DeviceRecord record = new DeviceRecord(m.optString("mac", null), packet.getAddress().getHostAddress(), m.getInt("port"),
                    m.optString("name", null), m.optEnum(DeviceType.class, "model", DeviceType.UNKNOWN),
                    URemoteConnection.syncStatus(m.optJSONObject("sync")));
            // A repeat answer replaces the entry and refreshes its time, so a device that
            // reappears at a new IP with the same MAC keeps a single entry.
            devices.put(id(record), new Seen(record, System.nanoTime()));
            autoConnect(record);
        } catch (JSONException e) {
            LOG.debug("Ignoring malformed discovery answer from {}", packet.getAddress());
        }
    }

    private static String id(DeviceRecord d) {
        // Raw text, not normalized; comparisons with the preferences apply identity to it.
        return d.getMacAddress() != null ? d.getMacAddress() : d.getIpAddress();
    }

    private void autoConnect(DeviceRecord record) {
        long expected;
        synchronized (lock) {
            if (!autoConnectPending || closed) return;
            ConnectionPreferences.KnownDevice remembered = preferences.remembered();
            // Only an answer from the first remembered device, matched by normalized id and
            // carrying a non-blank name, uses up the pending auto-connect.
            if (remembered == null || !remembered.id().equals(ConnectionPreferences.identity(id(record)))
                    || record.getName() == null || record.getName().isBlank()) return;
            // Cleared before the connection check, so if the user has already connected or is
            // connecting, auto-connect is dropped rather than tried again on later answers.
            autoConnectPending = false;
            if (connection != null || connecting) return;
            // Capturing intent here lets a disconnectManually made before the thread runs cancel
            // this connect with a CancellationException.
            expected = intent;
        }
        LOG.info("Auto-connecting to {}", record.getName());
        // Opening a connection can block, so it runs on its own virtual thread and the discovery
        // thread keeps receiving.
        Thread.ofVirtual().name("uremote-auto-connect").start(() -> {
            try {
                connect(record, expected);
            } catch (CancellationException e) {
                LOG.debug("Auto-connect superseded");
            } catch (IOException | RuntimeException e) {
                LOG.warn("Auto-connect to {} failed: {}", record.getName(), e.getMessage());
            }
        });
    }

    /**
     * Sets the file that later changes are saved to and loads it now; unreadable content falls
     * back to the defaults, which the next change then writes over the file.
     */
    public void configureAutoConnect(Path file) {
        synchronized (preferencesLock) {
            preferencesFile = file;
            try {
                preferences = ConnectionPreferences.load(file);
            } catch (IOException e) {
                LOG.warn("Connection preferences could not be read; using defaults: {}", e.getMessage());
                preferences = ConnectionPreferences.DEFAULT;
            }
        }
    }

    public ConnectionPreferences.Snapshot connectionPreferences() {
        return preferences;
    }

    public void setAutoConnect(boolean enabled) throws IOException {
        updatePreferences(p -> new ConnectionPreferences.Snapshot(enabled, p.knownDevices()));
        // Switching off also drops an auto-connect armed by start; switching on arms none, since
        // only start does that.
        if (!enabled) synchronized (lock) { autoConnectPending = false; }
    }

    public void forgetDevice(String id) throws IOException {
        updatePreferences(p -> p.forget(id));
    }

    /** Saved first, so a failed save leaves the preferences as they were. */
    private void updatePreferences(UnaryOperator<ConnectionPreferences.Snapshot> change) throws IOException {
        synchronized (preferencesLock) {
            // The change is applied to the current Snapshot while preferencesLock is held, so two
            // concurrent changes run one after the other and neither is lost; with no file set,
            // only memory changes.
            ConnectionPreferences.Snapshot next = change.apply(preferences);
            if (preferencesFile != null) ConnectionPreferences.save(preferencesFile, next);
            preferences = next;
        }
    }

    /**
     * Puts a connected device first among the known devices, skipping the write when it is already
     * first with the same name so each reconnect does not rewrite the file; a failed save is only
     * logged and the connection stays.
     */
    private void remember(DeviceRecord device) {
        String id = id(device);
        ConnectionPreferences.KnownDevice first = preferences.remembered();
        // A device with neither MAC nor IP has no id and is not remembered.
        if (id == null || first != null && first.id().equals(ConnectionPreferences.identity(id))
                && Objects.equals(first.name(), device.getName())) return;
        try {
            updatePreferences(p -> p.remember(id, device.getName()));
        } catch (IOException e) {
            LOG.warn("Connection preferences could not be saved: {}", e.getMessage());
        }
    }

    public void requireControl() throws IOException {
        // Reported as IOException, so connect and every command method fail the same way as when
        // no device is connected.
        if (!controlAllowed()) throw new IOException("A valid license is required.");
    }

    public boolean controlAllowed() {
        DeviceControlGuard g = guard;
        return g == null || g.controlAllowed();
    }

    /** Refuses with IllegalStateException on a sync slave, simulated or real. */
    public void requireTransportControl() {
        getSyncStatus().requireTransportControl();
    }

    private URemoteConnection live() {
        URemoteConnection c = connection;
        return c != null && c.isConnected() ? c : null;
    }

    public SyncStatus getSyncStatus() {
        URemoteConnection c = live();
        // Simulated roles apply even with no device connected; AUTO without a live link reports
        // unknown.
        return switch (simulation) {
            case AUTO -> c == null ? SyncStatus.unknown() : c.getSyncStatus();
            case STANDALONE -> new SyncStatus(SyncRole.STANDALONE, null, null, null, "simulated", true, "Standalone (simulated)");
            case MASTER -> new SyncStatus(SyncRole.MASTER, "SIM", null, true, "simulated", true, "Master (simulated)");
            case SLAVE -> new SyncStatus(SyncRole.SLAVE, "SIM", 1, true, "simulated", true, "Slave 1 (simulated)");
        };
    }

    public SyncSimulation getSyncSimulation() {
        return simulation;
    }

    public void setSyncSimulation(SyncSimulation simulation) {
        this.simulation = simulation == null ? SyncSimulation.AUTO : simulation;
    }

    public DeviceProfile getDeviceProfile() {
        URemoteConnection c = live();
        // With no live link the type is UNKNOWN; the override is passed to DeviceProfile.of either
        // way.
        return DeviceProfile.of(c == null ? DeviceType.UNKNOWN : c.getDevice().getDeviceType(), capabilityOverride);
    }

    /** Null removes the override. */
    public void setCapabilityOverride(DeviceType type) {
        capabilityOverride = type;
    }

    public List<DeviceRecord> getDevices() {
        // Expiring here keeps entries older than seven seconds out of the result even between
        // discovery passes.
        expire(System.nanoTime());
        return devices.values().stream().map(Seen::record).toList();
    }

    /** The current connection; after a lost link, the dead one until the reconnect succeeds. */
    public URemoteConnection getRemoteConnection() {
        return connection;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean isReconnecting() {
        return reconnecting;
    }

    /** After a system resume: discovery asks at once, and the device resends its state. */
    public void refreshAfterResume() {
        if (!running) return;
        // The ping goes out at once instead of waiting up to two seconds for the scheduled one.
        ping();
        URemoteConnection c = live();
        // The status request runs on a virtual thread so the caller is not blocked; a failure is
        // only logged.
        if (c != null) Thread.ofVirtual().start(() -> {
            try {
                c.requestStatus();
            } catch (IOException e) {
                LOG.info("Device did not answer after resume: {}", e.getMessage());
            }
        });
    }

    public DeviceRecord getConnectionTarget() {
        return target;
    }

    public long getConnectionIntentVersion() {
        return intent;
    }

    /**
     * Connects, replacing any current connection. A request made under an intent version that a
     * disconnect has since superseded throws CancellationException; -1 connects unconditionally.
     */
    public void connect(DeviceRecord device, long expectedIntent) throws IOException {
        Objects.requireNonNull(device, "device");
        // The license check runs before any state changes, so a refused connect leaves the current
        // connection as it is.
        requireControl();
        URemoteConnection old, next;
        long attempt;
        synchronized (lock) {
            if (closed) throw new IOException("Device manager is closed.");
            // Example: a caller reads version 3, the user disconnects so it becomes 4, and a
            // connect passing 3 is cancelled, while one passing 4 or -1 goes ahead.
            if (expectedIntent != -1 && expectedIntent != intent)
                throw new CancellationException("Connection request cancelled or superseded.");
            attempt = ++generation;
            autoConnectPending = false;
            old = connection;
            // An earlier attempt that is still opening is closed, so only this attempt stays
            // pending.
            if (pending != null) pending.close();
            next = new URemoteConnection(device, this::linkLost);
            pending = next;
            // Clearing connection before old is closed means its link-lost callback no longer
            // finds it current and starts no reconnect; live() also reports nothing until publish.
            connection = null;
            target = device;
            connecting = true;
            reconnecting = false;
        }
        if (old != null) old.close();
        try {
            next.open();
        } catch (IOException e) {
            synchronized (lock) {
                // If a newer request or a disconnect took over meanwhile, its state must stay, so
                // the failure is reported as a cancellation instead of the IOException.
                if (generation != attempt) throw new CancellationException("Connection request cancelled or superseded.");
                pending = null;
                connecting = false;
                // This attempt failed and is still the newest, so the manager goes back to having
                // no target, with no reconnect started.
                target = null;
            }
            throw e;
        }
        publish(next, attempt);
    }

    /** Makes an opened connection current unless a newer connect or a disconnect came first. */
    private void publish(URemoteConnection next, long attempt) {
        synchronized (lock) {
            // A stale attempt closes its own connection here, so a superseded open never becomes
            // current.
            if (closed || generation != attempt) {
                next.close();
                throw new CancellationException("Connection request cancelled or superseded.");
            }
            pending = null;
            connection = next;
            connecting = false;
            reconnecting = false;
            target = next.getDevice();
        }
        LOG.info("Connected to {} ({})", next.getDevice().getName(), next.getDevice().getIpAddress());
        // Saved after lock is released, so writing the file does not hold up other connects.
        remember(next.getDevice());
        // A link that dropped during open called linkLost while it was not yet current and was
        // ignored; this check starts the reconnect it missed.
        if (!next.isConnected()) linkLost(next);
    }

    /** A lost link is re-established to the same device, once a second, until superseded. */
    private void linkLost(URemoteConnection lost) {
        long attempt;
        synchronized (lock) {
            // Ignores callbacks from connections that are no longer current, and further loss
            // reports while a reconnect loop is already running.
            if (closed || connection != lost || reconnecting) return;
            reconnecting = true;
            attempt = generation;
            // Stored under lock so close can interrupt it.
            reconnectThread = Thread.ofPlatform().daemon().name("uremote-reconnect")
                    .start(() -> reconnect(lost.getDevice(), attempt));
        }
        LOG.info("Lost the link to {}; reconnecting", lost.getDevice().getName());
    }

    /**
     * Each try builds a new connection object and registers it as pending so disconnectManually
     * can close it; the loop ends on success, on a CancellationException from publish, or on an
     * interrupt during the sleep.
     */
    private void reconnect(DeviceRecord device, long attempt) {
        while (true) {
            URemoteConnection next;
            synchronized (lock) {
                if (closed || generation != attempt) return;
                // Discovery may have seen the device at a new address meanwhile.
                Seen seen = devices.get(id(device));
                next = new URemoteConnection(seen == null ? device : seen.record(), this::linkLost);
                pending = next;
            }
            try {
                // A refused control check throws IOException and counts as one more failed try, so
                // the loop keeps retrying until control is allowed.
                requireControl();
                next.open();
                publish(next, attempt);
                return;
            } catch (CancellationException e) {
                return;
            } catch (IOException e) {
                LOG.debug("Reconnect to {} failed: {}", device.getName(), e.getMessage());
                // Only its own pending entry is cleared, since a connect may already have put a
                // newer one there.
                synchronized (lock) { if (pending == next) pending = null; }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // close interrupts this thread; returning here ends the loop without another try.
                return;
            }
        }
    }

    /** Disconnects, cancels a pending connect and stops reconnecting. */
    public void disconnectManually() {
        URemoteConnection c, p;
        synchronized (lock) {
            intent++;
            generation++;
            autoConnectPending = false;
            c = connection;
            p = pending;
            // With connection cleared first, closing it below starts no reconnect, because
            // linkLost no longer finds it current.
            connection = null;
            pending = null;
            target = null;
            connecting = false;
            reconnecting = false;
        }
        if (p != null) p.close();
        if (c != null) c.close();
    }

    /** The live connection, after the control check. */
    private URemoteConnection control() throws IOException {
        requireControl();
        URemoteConnection c = live();
        // live() also returns null for a connection whose link dropped, so commands fail during a
        // reconnect instead of going to a dead link.
        if (c == null) throw new IOException("No device connected.");
        return c;
    }

    /** Transport, browser and playlist commands are refused on a sync slave as well. */
    private URemoteConnection transportControl() throws IOException {
        URemoteConnection c = control();
        // The license and link checks come first, so a missing connection is reported as
        // IOException before any sync-role IllegalStateException.
        requireTransportControl();
        return c;
    }

    /**
     * Mixer commands use control() only, so they still work on a sync slave.
     */
    public void requestMixerSnapshot() throws IOException { control().requestMixerSnapshot(); }
    public void saveMixerToSong() throws IOException { control().saveMixerToSong(); }
    public void setChannelMute(int channel, boolean muted) throws IOException { control().setChannelMute(channel, muted); }
    public void setChannelSolo(int channel, boolean solo) throws IOException { control().setChannelSolo(channel, solo); }
    public void setChannelPan(int channel, double normalized) throws IOException { control().setChannelPan(channel, normalized); }
    public void setChannelFaderDb(int channel, double dB) throws IOException { control().setChannelFaderDb(channel, dB); }

    /**
     * Settings reach the device by key name through setSetting and need only the control check, so
     * they are allowed on a sync slave too.
     */
    public void setClockSourceId(int id) throws IOException { control().setSetting("clockSource", id); }
    public void setFootSwitch(FootSwitchAction action) throws IOException { control().setSetting("footSwitch", action); }
    public void setRecordingSampleRateHz(int hz) throws IOException { control().setSetting("recordingSampleRateHz", hz); }
    public void setRecordingBitDepth(int bits) throws IOException { control().setSetting("recordingBitDepth", bits); }
    public void setRecordingTrackCount(int tracks) throws IOException { control().setSetting("recordingTrackCount", tracks); }
    public void setPreRecordingEnabled(boolean enabled) throws IOException { control().setSetting("preRecordingEnabled", enabled); }
    public void setAutoPlayEnabled(boolean enabled) throws IOException { control().setSetting("autoPlayEnabled", enabled); }
    public void setOutputAttenuationDb(int dB) throws IOException { control().setSetting("outputAttenuationDb", dB); }
    public void setMidiOffsetMillis(int millis) throws IOException { control().setSetting("midiOffsetMillis", millis); }
    public void setPlaybackMode(PlaybackMode mode) throws IOException { control().setSetting("playbackMode", mode); }
    public void setStereoOutputs44_48kHz(StereoOutputPair pair) throws IOException { control().setSetting("stereoOutputs44_48kHz", pair); }
    public void setStereoOutputs88_96kHz(StereoOutputPair pair) throws IOException { control().setSetting("stereoOutputs88_96kHz", pair); }
    public void setMultitrackOutputsPostFader(boolean postFader) throws IOException { control().setSetting("multitrackOutputsPostFader", postFader); }
    public void setDeviceDateTime(LocalDateTime dateTime) throws IOException { control().setSetting("deviceDateTime", dateTime); }
    public void setDeviceName(String name) throws IOException { control().setSetting("deviceName", name); }
    public void setDhcpEnabled(boolean enabled) throws IOException { control().setSetting("dhcpEnabled", enabled); }
    public void setStaticIpAddress(String address) throws IOException { control().setSetting("staticIpAddress", address); }
    public void setSubnetMask(String mask) throws IOException { control().setSetting("subnetMask", mask); }
    public void formatUsbDrive() throws IOException { control().formatUsbDrive(); }
    public void saveSettings() throws IOException { control().saveSettings(); }
    public void loadSettings() throws IOException { control().loadSettings(); }

    public void browseRoot() throws IOException { transportControl().browseRoot(); }
    public void browseUp() throws IOException { transportControl().browseUp(); }
    public void browseInto(BrowserItem item) throws IOException { transportControl().browseInto(item); }
    public void openSong(BrowserItem item) throws IOException { transportControl().openSong(item); }
    /**
     * Same command as openSong: a multitrack item is opened as a song.
     */
    public void openMultitrack(BrowserItem item) throws IOException { transportControl().openSong(item); }
    public void refreshBrowser() throws IOException { transportControl().refreshBrowser(); }
    public void openPlaylist(BrowserItem item) throws IOException { transportControl().openPlaylist(item); }
    public void selectPlaylistSong(int index) throws IOException { transportControl().selectPlaylistSong(index); }
    public void exitPlaylist() throws IOException { transportControl().exitPlaylist(); }

    public void pausePlayback() throws IOException { transportControl().pause(); }
    public void resumePlayback() throws IOException { transportControl().resume(); }
    public void startPlayback() throws IOException { transportControl().play(); }
    public void startPlaybackAt(int positionSeconds) throws IOException { transportControl().playFrom(positionSeconds); }
    public void stopPlayback() throws IOException { transportControl().stop(); }
    public void record() throws IOException { transportControl().record(); }
    public void previousTrack() throws IOException { transportControl().previousTrack(); }
    public void nextTrack() throws IOException { transportControl().nextTrack(); }

    public LoopInfo getLoopInfo() {
        URemoteConnection c = live();
        // Without a live link the loop state is unknown, not whatever the dead connection last
        // held.
        return c == null ? LoopInfo.unknown() : c.getLoopInfo();
    }
}
