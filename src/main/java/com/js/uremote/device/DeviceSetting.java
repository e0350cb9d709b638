/*
 * Lists the settings that a capability set can contain, each paired with the string key the web
 * side uses for it. Capabilities.supportsSetting compares incoming keys against key() with exact,
 * case-sensitive equality.
 */
package com.js.uremote.device;

/** The settings a device profile may support, by their web keys. */
public enum DeviceSetting {
    CLOCK_SOURCE("clockSource"),
    FOOT_SWITCH("footSwitch"),
    RECORDING_SAMPLE_RATE("recordingSampleRateHz"),
    RECORDING_BIT_DEPTH("recordingBitDepth"),
    RECORDING_TRACK_COUNT("recordingTrackCount"),
    PRE_RECORDING("preRecordingEnabled"),
    AUTO_PLAY("autoPlayEnabled"),
    OUTPUT_ATTENUATION("outputAttenuationDb"),
    MIDI_OFFSET("midiOffsetMillis"),
    PLAYBACK_MODE("playbackMode"),
    STEREO_OUTPUTS_44_48("stereoOutputs44_48kHz"),
    STEREO_OUTPUTS_88_96("stereoOutputs88_96kHz"),
    MULTITRACK_OUTPUTS_POST_FADER("multitrackOutputsPostFader"),
    DEVICE_DATE_TIME("deviceDateTime"),
    DEVICE_NAME("deviceName"),
    DHCP("dhcpEnabled"),
    STATIC_IP_ADDRESS("staticIpAddress"),
    SUBNET_MASK("subnetMask"),
    FORMAT_USB("formatUsb");

    /**
     * The keys equal the component names of DeviceSettings. Because lookups compare strings
     * exactly, renaming a key changes which web key is accepted.
     */
    private final String key;

    DeviceSetting(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }
}
