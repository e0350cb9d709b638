/*
 * Defines the web server's view of a device backend by extending the control transport with sync,
 * connection preferences, settings, meters, mixer, file browser, playlist and transport features.
 * Most optional features have a default that either reports unknown, null or false, or throws
 * UnsupportedOperationException, so a backend overrides only what it supports, and callers must
 * handle those nulls and exceptions. The nested records carry snapshots tagged with a device id,
 * and their shorter constructors fill the missing fields with defaults. The transport and connect
 * defaults check, just before acting, that the connection or connection intent captured at request
 * time is still current.
 */
package com.js.uremoteweb;

import com.js.uremote.browser.BrowserDirectory;
import com.js.uremote.browser.BrowserItem;
import com.js.uremote.browser.BrowserItemType;
import com.js.uremote.device.ClockSourceChoices;
import com.js.uremote.device.ConnectionPreferences;
import com.js.uremote.device.DeviceErrors;
import com.js.uremote.device.DeviceProfile;
import com.js.uremote.device.DeviceSettings;
import com.js.uremote.device.DeviceType;
import com.js.uremote.device.ExpansionSettings;
import com.js.uremote.device.SyncSimulation;
import com.js.uremote.device.SyncStatus;
import com.js.uremote.device.UsbDriveFormatStatus;
import com.js.uremote.device.UsbDriveStatus;
import com.js.uremote.meter.MeterSnapshot;
import com.js.uremote.mixer.MixerInfo;
import com.js.uremote.playback.LoopInfo;
import com.js.uremote.playback.PlaybackMarker;
import com.js.uremote.playlist.PlaylistInfo;
import com.js.uremote.playlist.PlaylistStatus;
import com.js.uremotecontrol.RemoteControlBackend;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;

public interface RemoteBackend extends RemoteControlBackend {
    /**
     * No-op by default, so a backend that does not override this never refuses control.
     */
    default void requireControl() throws IOException { }
    default SyncStatus syncStatus() { return SyncStatus.unknown(); }
    default SyncSimulation syncSimulation() { return SyncSimulation.AUTO; }
    default void overrideSync(SyncSimulation mode) {
        throw new UnsupportedOperationException("Sync simulation is unavailable.");
    }
    /**
     * Delegates the check to the current SyncStatus, so a backend that only overrides syncStatus()
     * still gets the transport guard.
     */
    default void requireTransportControl() { syncStatus().requireTransportControl(); }
    default ConnectionPreferences.Snapshot connectionPreferences() {
        throw new UnsupportedOperationException("Connection preferences are unavailable.");
    }
    default void setAutoConnect(boolean enabled) throws IOException {
        throw new UnsupportedOperationException("Connection preferences are unavailable.");
    }
    default void forgetDevice(String deviceId) throws IOException {
        throw new UnsupportedOperationException("Connection preferences are unavailable.");
    }
    /** Refreshes backend state after a system resume; does nothing by default. */
    default void refreshAfterResume() { }
    /**
     * The shorter constructors set sync to SyncStatus.unknown() and, in the four-argument form,
     * the device type to UNKNOWN.
     */
    record Device(String id, String name, String ip, boolean available, DeviceType deviceType,
                  SyncStatus sync) implements RemoteControlBackend.Device {
        public Device(String id, String name, String ip, boolean available, DeviceType deviceType) {
            this(id, name, ip, available, deviceType, SyncStatus.unknown());
        }
        public Device(String id, String name, String ip, boolean available) {
            this(id, name, ip, available, DeviceType.UNKNOWN);
        }
    }
    /**
     * Profile for an unknown device type with a null second argument.
     */
    default DeviceProfile deviceProfile() { return DeviceProfile.of(com.js.uremote.device.DeviceType.UNKNOWN, null); }
    default void overrideCapabilities(DeviceType deviceType) {
        throw new UnsupportedOperationException("Capability simulation is unavailable.");
    }
    /**
     * The shorter constructors chain down to this canonical form and use -1 for the counts they
     * lack.
     */
    record State(boolean discovering, boolean connected, String deviceId, String transport,
                 String title, String nextTitle,
                 int elapsedSeconds, int durationSeconds, int remainingSeconds,
                 String recordingName, int recordingElapsedSeconds, boolean recording,
                 boolean preloading, int recordingRemainingMinutes,
                 int recordingDropoutCount,
                 int recordingMarkerCount) implements RemoteControlBackend.State {
        public State(boolean discovering, boolean connected, String deviceId, String transport,
                     String title, String nextTitle,
                     int elapsedSeconds, int durationSeconds, int remainingSeconds,
                     String recordingName, int recordingElapsedSeconds, boolean recording,
                     boolean preloading, int recordingRemainingMinutes,
                     int recordingDropoutCount) {
            // Sets recordingMarkerCount to -1.
            this(discovering, connected, deviceId, transport, title, nextTitle, elapsedSeconds,
                    durationSeconds, remainingSeconds, recordingName, recordingElapsedSeconds,
                    recording, preloading, recordingRemainingMinutes, recordingDropoutCount, -1);
        }
        public State(boolean discovering, boolean connected, String deviceId, String transport,
                     String title, String nextTitle,
                     int elapsedSeconds, int durationSeconds, int remainingSeconds,
                     String recordingName, int recordingElapsedSeconds, boolean recording,
                     boolean preloading) {
            // Sets recordingRemainingMinutes and recordingDropoutCount to -1; the next constructor
            // adds -1 for the marker count.
            this(discovering, connected, deviceId, transport, title, nextTitle, elapsedSeconds,
                    durationSeconds, remainingSeconds, recordingName, recordingElapsedSeconds,
                    recording, preloading, -1, -1);
        }
        public State(boolean discovering, boolean connected, String deviceId, String transport,
                     String title, String nextTitle,
                     int elapsedSeconds, int durationSeconds, int remainingSeconds,
                     String recordingName, int recordingElapsedSeconds, boolean recording) {
            // Sets preloading to false; through the chain, the three trailing counts all end up as
            // -1.
            this(discovering, connected, deviceId, transport, title, nextTitle, elapsedSeconds,
                    durationSeconds, remainingSeconds, recordingName, recordingElapsedSeconds,
                    recording, false);
        }
    }
    record SongProperties(String deviceId, String title, String channels,
                          String sampleRate, String bitDepth,
                          List<PlaybackMarker> markers,
                          List<Integer> activeChannels) {
        public SongProperties(String deviceId, String title,
                              String channels, String sampleRate,
                              String bitDepth, List<PlaybackMarker> markers) {
            // activeChannels stays null here, not an empty list.
            this(deviceId, title, channels, sampleRate, bitDepth, markers, null);
        }
        /**
         * Null markers become an empty list, and others become an immutable copy. A null
         * activeChannels is kept as null, so callers can tell absent from empty. List.copyOf
         * throws on null elements.
         */
        public SongProperties {
            markers = markers == null ? List.of() : List.copyOf(markers);
            activeChannels = activeChannels == null ? null : List.copyOf(activeChannels);
        }
        public SongProperties(String deviceId, String title,
                              String channels, String sampleRate,
                              String bitDepth) {
            this(deviceId, title, channels, sampleRate, bitDepth, List.of());
        }
        public SongProperties(String deviceId, String title, String channels) {
            this(deviceId, title, channels, null, null);
        }
    }
    /**
     * null means no song properties are available.
     */
    default SongProperties songProperties() { return null; }
    default boolean supportsLoop() { return false; }
    default LoopInfo loopInfo() { return LoopInfo.unknown(); }
    default TransportCommand loopCommand(int startSeconds, int endSeconds) throws IOException {
        throw new UnsupportedOperationException("Loop playback is unavailable.");
    }

    record Settings(String deviceId, DeviceSettings values, String ipAddress,
                    UsbDriveFormatStatus formatStatus, ExpansionSettings expansion,
                    ClockSourceChoices clockSources) {
        public Settings(String deviceId, DeviceSettings values, String ipAddress,
                        UsbDriveFormatStatus formatStatus, ExpansionSettings expansion) {
            this(deviceId, values, ipAddress, formatStatus, expansion, ClockSourceChoices.unknown());
        }
        public Settings(String deviceId, DeviceSettings values, String ipAddress,
                        UsbDriveFormatStatus formatStatus) {
            this(deviceId, values, ipAddress, formatStatus, ExpansionSettings.unknown());
        }
    }
    /**
     * null means no settings snapshot is available.
     */
    default Settings settings() { return null; }
    /** Device errors tied to the session they were read in. */
    record DeviceErrorState(Object session, DeviceErrors errors) { }
    default DeviceErrorState deviceErrors() { return null; }
    /**
     * Returns false by default, which means nothing was acknowledged.
     */
    default boolean acknowledgeDeviceErrors(DeviceErrorState displayed) throws IOException { return false; }
    default UsbDriveStatus usbDriveStatus() { return UsbDriveStatus.UNKNOWN; }
    /**
     * Zero by default, meaning no ready time is known.
     */
    default long usbReadySinceNanos() { return 0L; }
    /** Returns true when the device reports that it has no songs. */
    default boolean noSongsAvailable() { return false; }
    default void updateSetting(String key, Object value) throws IOException {
        throw new UnsupportedOperationException("Device settings are not available.");
    }
    default void formatUsbDrive() throws IOException {
        throw new UnsupportedOperationException("USB formatting is not available.");
    }
    default void saveSettings() throws IOException {
        throw new UnsupportedOperationException("Settings snapshots are not available.");
    }
    default void loadSettings() throws IOException {
        throw new UnsupportedOperationException("Settings snapshots are not available.");
    }

    record Meters(String deviceId, MeterSnapshot snapshot) { }
    /**
     * null means no meter data.
     */
    default Meters meters() { return null; }
    default void startMeterDiagnostics() {
        throw new UnsupportedOperationException("Backend meter diagnostics are unavailable.");
    }

    /** Backend timings for the diagnostic capture started by {@link #startMeterDiagnostics}. */
    default java.util.Map<String, Object> meterDiagnostics() {
        // Immutable single-entry map that marks the backend diagnostics as unavailable.
        return java.util.Map.of("available", false);
    }

    record Mixer(String deviceId, MixerInfo info) { }
    default Mixer mixer() { return null; }
    default void saveMixerToSong() throws IOException {
        throw new UnsupportedOperationException("Mixer saving is not available.");
    }
    default void requestMixerSnapshot() throws IOException {
        throw new UnsupportedOperationException("Mixer is not available.");
    }
    default void setChannelMute(int channel, boolean muted) throws IOException {
        throw new UnsupportedOperationException("Mixer is not available.");
    }
    default void setChannelSolo(int channel, boolean solo) throws IOException {
        throw new UnsupportedOperationException("Mixer is not available.");
    }
    default void setChannelPan(int channel, double normalized) throws IOException {
        throw new UnsupportedOperationException("Mixer is not available.");
    }
    default void setChannelFaderDb(int channel, double dB) throws IOException {
        throw new UnsupportedOperationException("Mixer is not available.");
    }

    record Browser(String deviceId, BrowserDirectory directory) { }
    default Browser browser() { return null; }
    /** Version counter for browser reads; zero when unsupported. */
    default long browserReadVersion() { return 0L; }
    /** Version counter for browser operation failures; zero when unsupported. */
    default long browserFailureVersion() { return 0L; }
    default void browseRoot() throws IOException {
        throw new UnsupportedOperationException("File browser is not available.");
    }
    /** Prepares a fresh browser tree for operations that validate against its paths. */
    default void browseRootForIndex() throws IOException {
        // Defaults to a plain browseRoot(), so a backend without separate index preparation
        // behaves the same in both paths.
        browseRoot();
    }
    /**
     * Like {@link #browseInto}, but prepares the destination tree that a deferred
     * index operation is about to validate.
     */
    default void browseIntoForIndex(BrowserItem item) throws IOException {
        // Defaults to a plain browseInto(item).
        browseInto(item);
    }
    default void browseUp() throws IOException {
        throw new UnsupportedOperationException("File browser is not available.");
    }
    default void browseInto(BrowserItem item) throws IOException {
        throw new UnsupportedOperationException("File browser is not available.");
    }
    default void openMultitrack(BrowserItem item) throws IOException {
        throw new UnsupportedOperationException("Multitrack selection is not available.");
    }
    default void openSong(BrowserItem item) throws IOException {
        // Multitrack items go to openMultitrack; every other item, including null, throws. A
        // backend that only supports multitracks therefore needs to override only openMultitrack.
        if (item != null && item.type() == BrowserItemType.MULTITRACK) {
            openMultitrack(item);
            return;
        }
        throw new UnsupportedOperationException("Stereo song selection is not available.");
    }
    default void refreshBrowser() throws IOException {
        throw new UnsupportedOperationException("File browser is not available.");
    }

    record Playlist(String deviceId, PlaylistInfo info) { }
    default Playlist playlist() { return null; }
    default String playlistExitError() { return null; }
    /**
     * True when playlist info exists and the playlist is either not loaded or both loaded and
     * known. A null playlist or null info gives false, and so does a loaded playlist that is not
     * known.
     */
    default boolean playlistContentsComplete() {
        Playlist playlist = playlist();
        return playlist != null && playlist.info() != null
                && (playlist.info().status() == PlaylistStatus.NOT_LOADED
                || playlist.info().isLoaded() && playlist.info().isKnown());
    }
    /**
     * Takes the connection session so an implementation can tie the deletion to the connection
     * that was current when it was requested.
     */
    default void deleteSong(BrowserItem item, Object connectionSession) throws IOException {
        throw new UnsupportedOperationException("Song deletion is unavailable.");
    }
    default void openPlaylist(BrowserItem item) throws IOException {
        throw new UnsupportedOperationException("Playlists are not available.");
    }
    default void selectPlaylistSong(int selectedIndex) throws IOException {
        throw new UnsupportedOperationException("Playlist song selection is not available.");
    }
    default void exitPlaylist() throws IOException {
        throw new UnsupportedOperationException("Playlists are not available.");
    }

    List<Device> devices();
    @Override
    State state();

    default boolean isConnecting() { return false; }
    default boolean isReconnecting() { return false; }
    default Object connectionSession() {
        State snapshot = state();
        // With this default, the session is the device id while connected and null otherwise, so
        // two connections to the same device id compare equal.
        return snapshot.connected() ? snapshot.deviceId() : null;
    }
    default String connectionId() { return null; }
    /**
     * Pairs a playback position in seconds with the nanosecond reading at which it was observed.
     */
    record PositionSample(int seconds, long observedAtNanos) { }
    /** A single caller-built transport action. */
    @FunctionalInterface
    interface TransportCommand { void run() throws IOException; }
    default PositionSample positionSample() { return null; }
    /**
     * Captures the connection at request time and returns a command that only runs
     * while that connection is still current.
     */
    default TransportCommand transportCommand(String action, int seconds, boolean hasSeconds) throws IOException {
        // The session is captured when the command is built, not when it runs.
        Object session = connectionSession();
        return () -> {
            // A command built while disconnected (null session) always fails; otherwise it fails
            // if the session has changed by the time it runs. Either case throws an IOException
            // before any device call.
            if (session == null || !java.util.Objects.equals(session, connectionSession())) {
                throw new IOException("Action cancelled because the connection changed.");
            }
            switch (action) {
                // seconds is used only for play with hasSeconds set; every other action ignores
                // it.
                case "play" -> { if (hasSeconds) playAt(seconds); else play(); }
                case "stop" -> stop();
                case "record" -> record();
                case "marker" -> addRecordingMarker();
                case "pause" -> pause();
                case "resume" -> resume();
                case "previous" -> previous();
                case "next" -> next();
                // An unknown action fails only when the command runs, and only after the session
                // check has passed.
                default -> throw new IllegalArgumentException("Unknown transport action.");
            }
        };
    }

    void connect(String deviceId) throws IOException;
    /**
     * Defaults to the device id of the current state, which may be null when not connected.
     */
    default String connectionTargetId() { return state().deviceId(); }
    /**
     * Zero by default, so connect(id, 0) goes ahead under the default and any other version is
     * cancelled.
     */
    default long connectionIntentVersion() { return 0L; }
    /** Starts a connection only if its intent version is still current. */
    default void connect(String deviceId, long intentVersion) throws IOException {
        // Throws the unchecked CancellationException, not an IOException, so callers that catch
        // only IOException will not catch it.
        if (intentVersion != connectionIntentVersion()) {
            throw new CancellationException("Connection request cancelled or superseded.");
        }
        connect(deviceId);
    }
    default void disconnect() throws IOException {
        throw new UnsupportedOperationException("Disconnect is unavailable.");
    }
    default void addRecordingMarker() throws IOException {
        throw new UnsupportedOperationException("Recording markers unavailable.");
    }
    default void pause() throws IOException {
        throw new UnsupportedOperationException("Pause unavailable.");
    }
    default void resume() throws IOException {
        throw new UnsupportedOperationException("Resume unavailable.");
    }
    void play() throws IOException;
    /**
     * Backends that cannot issue the positioned play command must reject non-zero
     * positions rather than discard them.
     */
    default void playAt(int positionSeconds) throws IOException {
        // playAt(0) is the same as play(); any other position throws instead of being silently
        // dropped.
        if (positionSeconds != 0) {
            throw new UnsupportedOperationException("Playback positioning is not available.");
        }
        play();
    }
    void stop() throws IOException;
    void record() throws IOException;
    void previous() throws IOException;
    void next() throws IOException;
}
