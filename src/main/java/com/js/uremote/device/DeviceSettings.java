package com.js.uremote.device;

import java.time.LocalDateTime;

/** The device's setting values as last reported; null where a value is not reported. */
public record DeviceSettings(Integer clockSource, FootSwitchAction footSwitch,
                             Integer recordingSampleRateHz, Integer recordingBitDepth,
                             Integer recordingTrackCount, Boolean preRecordingEnabled,
                             Boolean autoPlayEnabled, Integer outputAttenuationDb,
                             Integer midiOffsetMillis, PlaybackMode playbackMode,
                             StereoOutputPair stereoOutputs44_48kHz,
                             StereoOutputPair stereoOutputs88_96kHz,
                             Boolean multitrackOutputsPostFader, LocalDateTime deviceDateTime,
                             String deviceName, Boolean dhcpEnabled, String staticIpAddress,
                             String subnetMask, String firmwareVersion) {
}
