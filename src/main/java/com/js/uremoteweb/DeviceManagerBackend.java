/*
 * Exposes a DeviceManager to the web layer as a RemoteBackend, mostly by forwarding calls and by
 * wrapping the manager's current URemoteConnection in records tagged with a device id. Read
 * methods fetch the connection anew on each call and return null, UNKNOWN, 0 or false when there
 * is none or it is not connected. Write paths check control rights through the manager before they
 * act. Transport and loop commands capture the connection and its session up front and return a
 * deferred command that runs inside that session and checks rights again. Meter diagnostics
 * remember the connection they were started on, so later reports can tell whether it has since
 * been replaced.
 */
package com.js.uremoteweb;

import com.js.uremote.URemoteConnection;
import com.js.uremote.browser.BrowserItem;
import com.js.uremote.device.ConnectionPreferences;
import com.js.uremote.device.DeviceManager;
import com.js.uremote.device.DeviceProfile;
import com.js.uremote.device.DeviceRecord;
import com.js.uremote.device.DeviceSetting;
import com.js.uremote.device.DeviceType;
import com.js.uremote.device.FootSwitchAction;
import com.js.uremote.device.PlaybackMode;
import com.js.uremote.device.StereoOutputPair;
import com.js.uremote.device.SyncSimulation;
import com.js.uremote.device.SyncStatus;
import com.js.uremote.device.UsbDriveStatus;
import com.js.uremote.playback.LoopInfo;
import com.js.uremote.playback.PlaybackInfo;
import com.js.uremote.recording.RecordingInfo;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Adapts DeviceManager to the web API. */
public final class DeviceManagerBackend implements RemoteBackend {
    /**
     * Target of every delegated call; the constructor rejects null, so it is never null.
     */
    private final DeviceManager manager;
    /**
     * Connection captured by startMeterDiagnostics and read by meterDiagnostics; volatile so a
     * write on one thread is visible to readers on other threads.
     */
    private volatile URemoteConnection diagnosticConnection;

    @Override public ConnectionPreferences.Snapshot connectionPreferences() { return manager.connectionPreferences(); }
    @Override public void setAutoConnect(boolean enabled) throws IOException { manager.setAutoConnect(enabled); }
    @Override public void forgetDevice(String id) throws IOException { manager.forgetDevice(id); }
    @Override public void requireControl() throws IOException { manager.requireControl(); }
    @Override public SyncStatus syncStatus() { return manager.getSyncStatus(); }
    @Override public SyncSimulation syncSimulation() { return manager.getSyncSimulation(); }
    @Override public void overrideSync(SyncSimulation value) { manager.setSyncSimulation(value); }
    @Override public void requireTransportControl() { manager.requireTransportControl(); }

    public DeviceManagerBackend(DeviceManager manager) {
        this.manager = Objects.requireNonNull(manager, "manager");
    }

    /**
     * Device key used across the web API: the MAC address when present, otherwise the IP address;
     * null for a null record or when both are null.
     */
    private static String id(DeviceRecord d) {
        if (d == null) return null;
        String mac = d.getMacAddress();
        return mac != null ? mac : d.getIpAddress();
    }

    /**
     * Records without an id are dropped; the availability flag is true only when both IP and name
     * are non-blank, the same test connect uses to accept a device. Sorting by id gives a stable
     * order between calls.
     */
    @Override public List<Device> devices() {
        return manager.getDevices().stream().filter(d -> id(d) != null)
                .map(d -> new Device(id(d), d.getName(), d.getIpAddress(),
                        hasText(d.getIpAddress()) && hasText(d.getName()),
                        d.getDeviceType(), d.getSyncStatus()))
                .sorted(Comparator.comparing(Device::id)).toList();
    }

    @Override public DeviceProfile deviceProfile() { return manager.getDeviceProfile(); }
    @Override public void overrideCapabilities(DeviceType type) { manager.setCapabilityOverride(type); }

    /**
     * When not connected, returns a placeholder with transport state "UNKNOWN", null texts and -1
     * for numeric fields, still reporting whether the manager is running.
     */
    @Override
    public State state() {
        URemoteConnection connection = manager.getRemoteConnection();
        // A connection object may exist while disconnected, so both conditions are required before
        // reading playback or recording info.
        boolean connected = connection != null && connection.isConnected();
        if (!connected) return new State(manager.isRunning(), false, null, "UNKNOWN",
                null, null, -1, -1, -1, null, -1, false);
        PlaybackInfo playback = connection.getPlaybackInfo();
        RecordingInfo recording = connection.getRecordingInfo();
        return new State(manager.isRunning(), true, id(connection.getDevice()),
                connection.getTransportState().name(), playback.title(), playback.nextTitle(),
                playback.elapsedSeconds(), playback.durationSeconds(), playback.remainingSeconds(),
                recording.name(), recording.elapsedSeconds(), recording.recording(), playback.preloading(),
                recording.remainingMinutes(), recording.dropoutCount(), recording.markerCount());
    }

    private static boolean hasText(String v) { return v != null && !v.isBlank(); }
    @Override public boolean isConnecting() { return manager.isConnecting(); }
    @Override public void refreshAfterResume() { manager.refreshAfterResume(); }
    @Override public boolean isReconnecting() { return manager.isReconnecting(); }
    /**
     * Null when there is no connected device, matching the other per-connection snapshots below.
     */
    @Override public SongProperties songProperties() {
        URemoteConnection connection = manager.getRemoteConnection();
        if (connection == null || !connection.isConnected()) return null;
        PlaybackInfo playback = connection.getPlaybackInfo();
        return new SongProperties(id(connection.getDevice()), playback.title(), playback.channels(),
                playback.sampleRate(), playback.bitDepth(), playback.markers(), playback.activeChannels());
    }
    @Override public Meters meters() {
        URemoteConnection connection = manager.getRemoteConnection();
        return connection == null || !connection.isConnected() ? null
                : new Meters(id(connection.getDevice()), connection.getMeterSnapshot());
    }
    /**
     * The license check runs before the connection check, so an unlicensed caller gets the license
     * error even when nothing is connected. The field is set only after the connection accepts the
     * start; if that call throws, the previously captured connection is kept.
     */
    @Override public void startMeterDiagnostics() {
        if (!manager.controlAllowed()) throw new IllegalStateException("A valid license is required.");
        URemoteConnection connection = manager.getRemoteConnection();
        if (connection == null || !connection.isConnected())
            throw new IllegalStateException("Connect a uTrack before measuring.");
        connection.startMeterDiagnostics();
        diagnosticConnection = connection;
    }
    /**
     * The volatile field is read once into a local so both added flags describe the same
     * connection. The diagnostics are copied into a LinkedHashMap so extra keys can be appended;
     * if diagnostics were never started the result is just available=false.
     */
    @Override public Map<String, Object> meterDiagnostics() {
        URemoteConnection connection = diagnosticConnection;
        if (connection == null) return Map.of("available", false);
        LinkedHashMap<String, Object> report = new LinkedHashMap<>(connection.getMeterDiagnostics());
        // Reference comparison: true when the manager has since switched to a different connection
        // object, or to none.
        report.put("connectionChanged", manager.getRemoteConnection() != connection);
        report.put("capturedConnectionConnected", connection.isConnected());
        return report;
    }
    @Override public Mixer mixer() {
        URemoteConnection connection = manager.getRemoteConnection();
        return connection == null || !connection.isConnected() ? null
                : new Mixer(id(connection.getDevice()), connection.getMixerInfo());
    }
    @Override public void requestMixerSnapshot() throws IOException { manager.requestMixerSnapshot(); }
    @Override public void saveMixerToSong() throws IOException { manager.saveMixerToSong(); }
    @Override public void setChannelMute(int channelIndex, boolean value) throws IOException { manager.setChannelMute(channelIndex, value); }
    @Override public void setChannelSolo(int channelIndex, boolean value) throws IOException { manager.setChannelSolo(channelIndex, value); }
    @Override public void setChannelPan(int channelIndex, double value) throws IOException { manager.setChannelPan(channelIndex, value); }
    @Override public void setChannelFaderDb(int channelIndex, double value) throws IOException { manager.setChannelFaderDb(channelIndex, value); }
    /**
     * Unlike the snapshots above, this does not require isConnected; only a non-null session is
     * needed.
     */
    @Override public DeviceErrorState deviceErrors() {
        URemoteConnection connection = manager.getRemoteConnection();
        if (connection == null) return null;
        Object session = connection.connectionSession();
        return session == null ? null : new DeviceErrorState(session, connection.getDeviceErrors());
    }
    /**
     * Sends back the session and error revision from the state the caller displayed. Returns false
     * when there is no connection; with a connection present, displayed must be non-null.
     */
    @Override public boolean acknowledgeDeviceErrors(DeviceErrorState displayed) throws IOException {
        URemoteConnection connection = manager.getRemoteConnection();
        return connection != null && connection.acknowledgeDeviceErrors(displayed.session(), displayed.errors().revision());
    }

    @Override
    public Settings settings() {
        URemoteConnection c = manager.getRemoteConnection();
        return c == null || !c.isConnected() ? null
                : new RemoteBackend.Settings(id(c.getDevice()), c.getDeviceSettings(),
                        c.getDevice().getIpAddress(), c.getUsbDriveFormatStatus(),
                        c.getExpansionSettings(), c.getClockSourceChoices());
    }

    /**
     * Keys starting with "madi" skip the profile capability check and go straight to the
     * connection after a control check, with the value cast to Integer. For other keys the
     * capability check runs first, so an unsupported key fails with IllegalStateException before
     * the switch. Each case casts value to its setter's type, so a value of the wrong type raises
     * ClassCastException, and a null key raises NullPointerException at startsWith.
     */
    @Override
    public void updateSetting(String key, Object value) throws IOException {
        if (key.startsWith("madi")) {
            manager.requireControl();
            var c = manager.getRemoteConnection();
            if (c == null) throw new IOException("No device connected.");
            c.setMadiSetting(WebSettings.madiProperty(key), (Integer) value);
            return;
        }
        if (!deviceProfile().capabilities().supportsSetting(key))
            throw new IllegalStateException("Setting is unavailable for this device profile.");
        switch (key) {
            case "clockSource" -> manager.setClockSourceId((Integer) value);
            case "footSwitch" -> manager.setFootSwitch((FootSwitchAction) value);
            case "recordingSampleRateHz" -> manager.setRecordingSampleRateHz((Integer) value);
            case "recordingBitDepth" -> manager.setRecordingBitDepth((Integer) value);
            case "recordingTrackCount" -> manager.setRecordingTrackCount((Integer) value);
            case "preRecordingEnabled" -> manager.setPreRecordingEnabled((Boolean) value);
            case "autoPlayEnabled" -> manager.setAutoPlayEnabled((Boolean) value);
            case "outputAttenuationDb" -> manager.setOutputAttenuationDb((Integer) value);
            case "midiOffsetMillis" -> manager.setMidiOffsetMillis((Integer) value);
            case "playbackMode" -> manager.setPlaybackMode((PlaybackMode) value);
            case "stereoOutputs44_48kHz" -> manager.setStereoOutputs44_48kHz((StereoOutputPair) value);
            case "stereoOutputs88_96kHz" -> manager.setStereoOutputs88_96kHz((StereoOutputPair) value);
            case "multitrackOutputsPostFader" -> manager.setMultitrackOutputsPostFader((Boolean) value);
            case "deviceDateTime" -> manager.setDeviceDateTime((LocalDateTime) value);
            case "deviceName" -> manager.setDeviceName((String) value);
            case "dhcpEnabled" -> manager.setDhcpEnabled((Boolean) value);
            case "staticIpAddress" -> manager.setStaticIpAddress((String) value);
            case "subnetMask" -> manager.setSubnetMask((String) value);
            // Reached only for a key the profile reports as supported but that has no case here.
            default -> throw new IllegalArgumentException("Unknown setting.");
        }
    }

    /**
     * Refuses before any device call when the current profile lacks the FORMAT_USB capability.
     */
    @Override public void formatUsbDrive() throws IOException {
        if (!deviceProfile().capabilities().supports(DeviceSetting.FORMAT_USB))
            throw new IllegalStateException("USB formatting is unavailable for this device profile.");
        manager.formatUsbDrive();
    }
    @Override public void saveSettings() throws IOException {
        requireSettingsSnapshot();
        manager.saveSettings();
    }
    @Override public void loadSettings() throws IOException {
        requireSettingsSnapshot();
        manager.loadSettings();
    }
    /**
     * Shared guard for saving and loading settings; checks the profile's effective type, not the
     * connected device's reported type.
     */
    private void requireSettingsSnapshot() {
        if (deviceProfile().effectiveType() != DeviceType.UTRACK24)
            throw new IllegalStateException("Settings snapshots are only available for uTrack24.");
    }
    /**
     * UNKNOWN rather than null when not connected, so callers always get a status value.
     */
    @Override public UsbDriveStatus usbDriveStatus() {
        var c = manager.getRemoteConnection();
        return c == null || !c.isConnected() ? UsbDriveStatus.UNKNOWN : c.getUsbDriveStatus();
    }
    @Override public long usbReadySinceNanos() {
        var c = manager.getRemoteConnection();
        return c == null || !c.isConnected() ? 0 : c.getUsbReadySinceNanos();
    }
    @Override public boolean noSongsAvailable() {
        var c = manager.getRemoteConnection();
        return c != null && c.isConnected() && c.isNoSongsAvailable();
    }
    /**
     * Only a null check: a disconnected connection still reports its last version. 0 when there is
     * no connection.
     */
    @Override public long browserReadVersion() {
        var c = manager.getRemoteConnection();
        return c == null ? 0 : c.getBrowserDirectoryReadVersion();
    }
    @Override public long browserFailureVersion() {
        var c = manager.getRemoteConnection();
        return c == null ? 0 : c.getBrowserFailureVersion();
    }

    @Override
    public Browser browser() {
        URemoteConnection c = manager.getRemoteConnection();
        return c == null || !c.isConnected() ? null
                : new Browser(id(c.getDevice()), c.getBrowserDirectory());
    }

    @Override public void browseRoot() throws IOException { manager.browseRoot(); }
    /**
     * Checks control rights first, then requires a live connection; the index browse methods call
     * the connection directly instead of going through the manager.
     */
    private URemoteConnection indexConnection() throws IOException {
        requireControl();
        var c = manager.getRemoteConnection();
        if (c == null || !c.isConnected()) throw new IOException("No device connected.");
        return c;
    }
    @Override public void browseRootForIndex() throws IOException { indexConnection().browseRootForIndex(); }
    @Override public void browseIntoForIndex(BrowserItem item) throws IOException { indexConnection().browseIntoForIndex(item); }
    @Override public void browseUp() throws IOException { manager.browseUp(); }
    @Override public void browseInto(BrowserItem item) throws IOException { manager.browseInto(item); }
    @Override public void openSong(BrowserItem item) throws IOException { manager.openSong(item); }
    @Override public void openMultitrack(BrowserItem item) throws IOException { manager.openMultitrack(item); }
    @Override public void refreshBrowser() throws IOException { manager.refreshBrowser(); }

    @Override
    public Playlist playlist() {
        URemoteConnection c = manager.getRemoteConnection();
        return c == null || !c.isConnected() ? null
                : new Playlist(id(c.getDevice()), c.getPlaylistInfo());
    }

    @Override public boolean playlistContentsComplete() {
        URemoteConnection c = manager.getRemoteConnection();
        return c != null && c.isConnected() && c.isPlaylistContentsComplete();
    }

    /**
     * Control is checked before the connection lookup; only a non-null connection is required, and
     * the caller's session is passed through unchanged.
     */
    @Override public void deleteSong(BrowserItem item, Object session) throws IOException {
        manager.requireControl();
        URemoteConnection c = manager.getRemoteConnection();
        if (c == null) throw new IOException("No device connected.");
        c.deleteSong(item, session);
    }

    @Override public String playlistExitError() {
        var c = manager.getRemoteConnection();
        return c == null ? null : c.getPlaylistExitError();
    }

    @Override public void openPlaylist(BrowserItem item) throws IOException { manager.openPlaylist(item); }
    @Override public void selectPlaylistSong(int index) throws IOException { manager.selectPlaylistSong(index); }
    @Override public void exitPlaylist() throws IOException { manager.exitPlaylist(); }

    /**
     * -1 is passed as the expected intent version when the caller has none.
     */
    @Override public void connect(String deviceId) throws IOException { connect(deviceId, -1L); }
    @Override public String connectionTargetId() { return id(manager.getConnectionTarget()); }
    @Override public long connectionIntentVersion() { return manager.getConnectionIntentVersion(); }
    @Override public void disconnect() { manager.disconnectManually(); }

    /**
     * Accepts a device only when it passes the same id, IP and name test as devices(); the first
     * match wins. An unknown or incomplete device raises IllegalArgumentException, and a null
     * deviceId raises NullPointerException.
     */
    @Override public void connect(String deviceId, long expectedIntent) throws IOException {
        DeviceRecord device = manager.getDevices().stream()
                .filter(d -> deviceId.equals(id(d)) && hasText(d.getIpAddress()) && hasText(d.getName()))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("Device is not available."));
        manager.connect(device, expectedIntent);
    }

    @Override public Object connectionSession() {
        URemoteConnection connection = manager.getRemoteConnection();
        return connection == null ? null : connection.connectionSession();
    }

    /**
     * Null when not connected or when the connection has no sample yet; otherwise copies seconds
     * and observation time into the web record.
     */
    @Override public PositionSample positionSample() {
        URemoteConnection connection = manager.getRemoteConnection();
        URemoteConnection.PositionSample sample =
                connection == null || !connection.isConnected() ? null : connection.getPositionSample();
        return sample == null ? null : new PositionSample(sample.seconds(), sample.observedAtNanos());
    }

    /**
     * String form of the session object, or null when there is no connection or session.
     */
    @Override public String connectionId() {
        Object session = connectionSession();
        return session == null ? null : session.toString();
    }

    /**
     * Rights are checked now, so the caller gets an immediate error, and again inside the returned
     * command, so a command run later still respects the rights current at that moment. The
     * connection and session are captured at build time and the action runs through inSession with
     * that session. position is used only for "play" when positioned is true; any other action
     * name throws when the command runs, not when it is built.
     */
    @Override
    public TransportCommand transportCommand(String action, int position, boolean positioned) throws IOException {
        requireControl();
        requireTransportControl();
        URemoteConnection connection = manager.getRemoteConnection();
        Object session = connection == null ? null : connection.connectionSession();
        if (session == null) throw new IOException("No device connected.");
        return () -> connection.inSession(session, () -> {
            requireControl();
            requireTransportControl();
            switch (action) {
                case "play" -> { if (positioned) connection.playFrom(position); else connection.play(); }
                case "pause" -> connection.pause();
                case "resume" -> connection.resume();
                case "stop" -> connection.stop();
                case "record" -> connection.record();
                case "marker" -> connection.addRecordingMarker();
                case "previous" -> connection.previousTrack();
                case "next" -> connection.nextTrack();
                default -> throw new IllegalArgumentException("Unknown transport action.");
            }
        });
    }
    /**
     * Loop support is tied to the connected device's own type being UTRACK24, not to the profile's
     * effective type.
     */
    @Override public boolean supportsLoop() {
        URemoteConnection connection = manager.getRemoteConnection();
        return connection != null && connection.isConnected()
                && connection.getDevice().getDeviceType() == DeviceType.UTRACK24;
    }
    @Override public LoopInfo loopInfo() { return manager.getLoopInfo(); }
    /**
     * Same two-stage rights check and session capture as transportCommand. The song title is
     * captured at build time; if another song is current when the command runs, it throws instead
     * of looping the wrong song. start=0 and end=0 disables the loop; any other pair, such as 0
     * and 30, enables it over that range.
     */
    @Override public TransportCommand loopCommand(int start, int end) throws IOException {
        requireControl();
        requireTransportControl();
        URemoteConnection connection = manager.getRemoteConnection();
        Object session = connection == null ? null : connection.connectionSession();
        if (session == null) throw new IOException("No device connected.");
        String title = connection.getPlaybackInfo().title();
        return () -> connection.inSession(session, () -> {
            requireControl();
            requireTransportControl();
            if (!Objects.equals(title, connection.getPlaybackInfo().title()))
                throw new IllegalStateException("The current song changed. Select the loop again.");
            if (start == 0 && end == 0) connection.disableLoop(); else connection.enableLoop(start, end);
        });
    }

    /**
     * These run immediately through the manager, unlike the deferred commands above.
     */
    @Override public void pause() throws IOException { manager.pausePlayback(); }
    @Override public void resume() throws IOException { manager.resumePlayback(); }
    @Override public void play() throws IOException { manager.startPlayback(); }
    @Override public void playAt(int positionSeconds) throws IOException { manager.startPlaybackAt(positionSeconds); }
    @Override public void stop() throws IOException { manager.stopPlayback(); }
    @Override public void record() throws IOException { manager.record(); }
    @Override public void previous() throws IOException { manager.previousTrack(); }
    @Override public void next() throws IOException { manager.nextTrack(); }
}
