package com.js.uremote;

import com.js.uremote.browser.BrowserDirectory;
import com.js.uremote.browser.BrowserItem;
import com.js.uremote.device.ClockSourceChoices;
import com.js.uremote.device.DeviceErrors;
import com.js.uremote.device.DeviceRecord;
import com.js.uremote.device.DeviceSettings;
import com.js.uremote.device.ExpansionSettings;
import com.js.uremote.device.UsbDriveFormatStatus;
import com.js.uremote.device.UsbDriveStatus;
import com.js.uremote.meter.MeterSnapshot;
import com.js.uremote.mixer.MixerInfo;
import com.js.uremote.playback.PlaybackInfo;
import com.js.uremote.playlist.PlaylistInfo;
import com.js.uremote.recording.RecordingInfo;
import com.js.uremote.transport.TransportState;

import java.io.IOException;
import java.util.Map;

/** One live control session with one device; a new object per connection. */
public final class URemoteConnection {
    /** The playback position the device reported, and when it arrived. */
    public record PositionSample(int seconds, long observedAtNanos) { }

    /** An action that runs only within one connection session. */
    @FunctionalInterface
    public interface SessionAction {
        void run() throws IOException;
    }

    public boolean isConnected() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public PlaybackInfo getPlaybackInfo() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public RecordingInfo getRecordingInfo() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public DeviceRecord getDevice() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public TransportState getTransportState() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public MeterSnapshot getMeterSnapshot() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void startMeterDiagnostics() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public Map<String, Object> getMeterDiagnostics() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public MixerInfo getMixerInfo() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public Object connectionSession() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public DeviceErrors getDeviceErrors() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public boolean acknowledgeDeviceErrors(Object session, long revision) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public DeviceSettings getDeviceSettings() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public UsbDriveFormatStatus getUsbDriveFormatStatus() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public ExpansionSettings getExpansionSettings() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public ClockSourceChoices getClockSourceChoices() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void setMadiSetting(String property, int value) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public UsbDriveStatus getUsbDriveStatus() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public long getUsbReadySinceNanos() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public boolean isNoSongsAvailable() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public long getBrowserDirectoryReadVersion() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public long getBrowserFailureVersion() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public BrowserDirectory getBrowserDirectory() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void browseRootForIndex() throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void browseIntoForIndex(BrowserItem item) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public PlaylistInfo getPlaylistInfo() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public boolean isPlaylistContentsComplete() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void deleteSong(BrowserItem item, Object session) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public String getPlaylistExitError() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public PositionSample getPositionSample() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void inSession(Object session, SessionAction action) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void play() throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void playFrom(int seconds) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void pause() throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void resume() throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void stop() throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void record() throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void addRecordingMarker() throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void previousTrack() throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void nextTrack() throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void enableLoop(int startSeconds, int endSeconds) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void disableLoop() throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }
}
