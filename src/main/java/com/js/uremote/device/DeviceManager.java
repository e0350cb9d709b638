package com.js.uremote.device;

import com.js.uremote.URemoteConnection;
import com.js.uremote.browser.BrowserItem;
import com.js.uremote.playback.LoopInfo;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;

/** Finds devices on the network, keeps the device list and owns the connection to one of them. */
public final class DeviceManager implements AutoCloseable {
    public void setControlGuard(DeviceControlGuard guard) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void start() throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void configureAutoConnect(Path file) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public ConnectionPreferences.Snapshot connectionPreferences() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void setAutoConnect(boolean enabled) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void forgetDevice(String id) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void requireControl() throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public boolean controlAllowed() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void requireTransportControl() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public SyncStatus getSyncStatus() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public SyncSimulation getSyncSimulation() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void setSyncSimulation(SyncSimulation simulation) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public DeviceProfile getDeviceProfile() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void setCapabilityOverride(DeviceType type) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public List<DeviceRecord> getDevices() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public URemoteConnection getRemoteConnection() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public boolean isRunning() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public boolean isConnecting() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public boolean isReconnecting() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void refreshAfterResume() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public DeviceRecord getConnectionTarget() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public long getConnectionIntentVersion() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void connect(DeviceRecord device, long expectedIntent) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void disconnectManually() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void requestMixerSnapshot() throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void saveMixerToSong() throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void setChannelMute(int channel, boolean muted) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void setChannelSolo(int channel, boolean solo) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void setChannelPan(int channel, double normalized) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void setChannelFaderDb(int channel, double dB) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void setClockSourceId(int id) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void setFootSwitch(FootSwitchAction action) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void setRecordingSampleRateHz(int hz) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void setRecordingBitDepth(int bits) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void setRecordingTrackCount(int tracks) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void setPreRecordingEnabled(boolean enabled) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void setAutoPlayEnabled(boolean enabled) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void setOutputAttenuationDb(int dB) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void setMidiOffsetMillis(int millis) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void setPlaybackMode(PlaybackMode mode) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void setStereoOutputs44_48kHz(StereoOutputPair pair) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void setStereoOutputs88_96kHz(StereoOutputPair pair) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void setMultitrackOutputsPostFader(boolean postFader) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void setDeviceDateTime(LocalDateTime dateTime) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void setDeviceName(String name) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void setDhcpEnabled(boolean enabled) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void setStaticIpAddress(String address) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void setSubnetMask(String mask) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void formatUsbDrive() throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void saveSettings() throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void loadSettings() throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void browseRoot() throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void browseUp() throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void browseInto(BrowserItem item) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void openSong(BrowserItem item) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void openMultitrack(BrowserItem item) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void refreshBrowser() throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void openPlaylist(BrowserItem item) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void selectPlaylistSong(int index) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void exitPlaylist() throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void pausePlayback() throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void resumePlayback() throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void startPlayback() throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void startPlaybackAt(int positionSeconds) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void stopPlayback() throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void record() throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void previousTrack() throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void nextTrack() throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public LoopInfo getLoopInfo() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }
}
