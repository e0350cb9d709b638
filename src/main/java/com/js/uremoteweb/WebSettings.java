/*
 * Turns backend settings into the panel's JSON and turns panel requests back into typed changes,
 * all through static helpers. snapshot shows values only when the settings belong to the connected
 * device. prepare checks a key against the device profile and converts the raw JSON value to the
 * type that key needs. validate and validateSnapshot check the device, its state and the transport
 * before a change, a format or a settings snapshot goes out. Values leave as names and strings
 * through nullable and pair, and come back through integer, text and stereoPair, so each key has
 * the same shape in both directions.
 */
package com.js.uremoteweb;

import com.js.uremote.device.DeviceProfile;
import com.js.uremote.device.DeviceSettings;
import com.js.uremote.device.DeviceType;
import com.js.uremote.device.FootSwitchAction;
import com.js.uremote.device.PlaybackMode;
import com.js.uremote.device.StereoOutputPair;
import com.js.uremote.device.UsbDriveFormatStatus;
import com.js.uremote.device.UsbDriveStatus;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The settings panel's JSON and the checks and conversions of its requests. A request carries
 * "deviceId", "key" and "value"; a format carries "deviceId" and "confirmFormat": true. Values
 * are sent as the snapshot shows them: numbers, booleans, enum names, a stereo pair as
 * {"left":1,"right":2} and the date and time as "2024-05-01T12:30:00".
 */
final class WebSettings {
    /**
     * A checked setting key with its value already converted to an Integer, Boolean, enum,
     * StereoOutputPair, LocalDateTime or String.
     */
    record Change(String key, Object value) { }

    private WebSettings() { }

    /** A MADI key is the property name of {@code ExpansionSettings.madi()}, e.g. "madiChannels". */
    static String madiProperty(String key) {
        // Only the shape is checked, so any key of madi followed by letters or digits passes,
        // while "madi" alone or "madi-x" fails.
        if (key == null || !key.matches("madi[A-Za-z0-9]+")) {
            throw new IllegalArgumentException("Unknown MADI setting.");
        }
        return key;
    }

    static Object snapshot(RemoteBackend.Settings settings, RemoteBackend.State state,
                           boolean noSongs, UsbDriveStatus media) {
        JSONObject result = new JSONObject()
                .put("noSongs", noSongs)
                .put("usbDriveStatus", media == null ? JSONObject.NULL : media.name());
        // Settings read for another device, or while disconnected, are not shown.
        boolean available = state.connected() && settings != null
                && Objects.equals(settings.deviceId(), state.deviceId());
        result.put("available", available);
        // An unavailable panel still carries noSongs and the drive status, since neither depends
        // on the settings.
        if (!available) return result;
        DeviceSettings v = settings.values();
        JSONObject values = new JSONObject();
        // values is sent empty while the device values have not yet been read.
        if (v != null) {
            values.put("clockSource", nullable(v.clockSource()))
                    .put("footSwitch", nullable(v.footSwitch()))
                    .put("recordingSampleRateHz", nullable(v.recordingSampleRateHz()))
                    .put("recordingBitDepth", nullable(v.recordingBitDepth()))
                    .put("recordingTrackCount", nullable(v.recordingTrackCount()))
                    .put("preRecordingEnabled", nullable(v.preRecordingEnabled()))
                    .put("autoPlayEnabled", nullable(v.autoPlayEnabled()))
                    .put("outputAttenuationDb", nullable(v.outputAttenuationDb()))
                    .put("midiOffsetMillis", nullable(v.midiOffsetMillis()))
                    .put("playbackMode", nullable(v.playbackMode()))
                    .put("stereoOutputs44_48kHz", pair(v.stereoOutputs44_48kHz()))
                    .put("stereoOutputs88_96kHz", pair(v.stereoOutputs88_96kHz()))
                    .put("multitrackOutputsPostFader", nullable(v.multitrackOutputsPostFader()))
                    .put("deviceDateTime", nullable(v.deviceDateTime()))
                    .put("deviceName", nullable(v.deviceName()))
                    .put("dhcpEnabled", nullable(v.dhcpEnabled()))
                    .put("staticIpAddress", nullable(v.staticIpAddress()))
                    .put("subnetMask", nullable(v.subnetMask()));
        }
        JSONArray clocks = new JSONArray();
        if (settings.clockSources() != null) {
            for (var choice : settings.clockSources().choices()) {
                clocks.put(new JSONObject().put("id", choice.id()).put("name", choice.name()));
            }
        }
        var expansion = settings.expansion();
        // A missing expansion gives present false and an empty madi object; otherwise the madi map
        // is copied into a sorted TreeMap before it is wrapped as JSON.
        return result.put("deviceId", settings.deviceId())
                .put("values", values)
                .put("firmwareVersion", v == null ? JSONObject.NULL : nullable(v.firmwareVersion()))
                .put("ipAddress", nullable(settings.ipAddress()))
                .put("formatStatus", nullable(settings.formatStatus()))
                .put("clockSources", clocks)
                .put("expansion", new JSONObject()
                        .put("present", expansion != null && expansion.present())
                        .put("madi", new JSONObject(expansion == null ? Map.of()
                                : new TreeMap<>(expansion.madi()))));
    }

    static Change prepare(JSONObject input, DeviceProfile.Capabilities capabilities) {
        // The value must be present, but a JSON null passes this check and then fails the type
        // conversion for its key.
        if (!(input.opt("key") instanceof String key) || !input.has("value")) {
            throw new IllegalArgumentException("Choose a setting and a value.");
        }
        Object raw = input.get("value");
        // MADI keys skip the profile's capability check and always take a whole number.
        if (key.startsWith("madi")) {
            return new Change(madiProperty(key), integer(raw));
        }
        if (!capabilities.supportsSetting(key)) {
            throw new IllegalArgumentException("Setting is unavailable for this device profile.");
        }
        Object value = switch (key) {
            case "clockSource", "recordingSampleRateHz", "recordingBitDepth", "recordingTrackCount",
                 "outputAttenuationDb", "midiOffsetMillis" -> integer(raw);
            case "preRecordingEnabled", "autoPlayEnabled", "multitrackOutputsPostFader",
                 "dhcpEnabled" -> {
                if (!(raw instanceof Boolean b)) throw new IllegalArgumentException("Choose on or off.");
                yield b;
            }
            // valueOf throws IllegalArgumentException for a name that is not a constant, so an
            // unknown choice fails the same way as the other checks.
            case "footSwitch" -> FootSwitchAction.valueOf(text(raw));
            case "playbackMode" -> PlaybackMode.valueOf(text(raw));
            case "stereoOutputs44_48kHz", "stereoOutputs88_96kHz" ->
                    stereoPair(raw, capabilities.stereoOutputChannels());
            case "deviceDateTime" -> {
                try {
                    // Fractions of a second are dropped, so the device receives whole seconds.
                    yield LocalDateTime.parse(text(raw)).truncatedTo(ChronoUnit.SECONDS);
                } catch (DateTimeParseException e) {
                    throw new IllegalArgumentException("Invalid date and time.", e);
                }
            }
            // Only the type of these strings is checked here.
            case "deviceName", "staticIpAddress", "subnetMask" -> text(raw);
            default -> throw new IllegalArgumentException("Unknown setting.");
        };
        return new Change(key, value);
    }

    /**
     * With format set, the USB format checks run; otherwise a setting change is refused only while
     * recording.
     */
    static void validate(RemoteBackend backend, JSONObject input, boolean format) throws IOException {
        requireDevice(backend, input);
        var state = backend.state();
        if (format) {
            // Only JSON boolean true counts, as the page sends it after its confirmation dialog.
            if (!Boolean.TRUE.equals(input.opt("confirmFormat"))) {
                throw new IllegalStateException("Confirm formatting the USB drive.");
            }
            requireStopped(state, "Stop playback before formatting the USB drive.");
            return;
        }
        if (isRecording(state)) throw new IllegalStateException("Stop recording first.");
    }

    static void validateSnapshot(RemoteBackend backend, JSONObject input, boolean save) throws IOException {
        requireDevice(backend, input);
        // This check comes after requireDevice, so a changed device is reported before a wrong
        // device type.
        if (backend.deviceProfile().effectiveType() != DeviceType.UTRACK24) {
            throw new IllegalStateException("Settings snapshots are only available for uTrack24.");
        }
        var state = backend.state();
        if (isRecording(state)) throw new IllegalStateException("Stop recording first.");
        // Saving a snapshot only requires that nothing is recording, while loading one also
        // requires transport STOPPED.
        if (!save) requireStopped(state, "Stop playback before loading settings.");
    }

    /** The request's device must be the connected one, with its settings known and not formatting. */
    private static void requireDevice(RemoteBackend backend, JSONObject input) {
        var state = backend.state();
        if (!state.connected() || !Objects.equals(state.deviceId(), input.optString("deviceId"))) {
            throw new IllegalStateException("The device has changed. Check the settings again.");
        }
        var settings = backend.settings();
        if (settings == null || !Objects.equals(settings.deviceId(), state.deviceId())) {
            throw new IllegalStateException("Wait until the device settings are known.");
        }
        if (settings.formatStatus() == UsbDriveFormatStatus.FORMATTING) {
            throw new IllegalStateException("Wait until USB formatting has finished.");
        }
    }

    private static void requireStopped(RemoteBackend.State state, String message) {
        if (isRecording(state)) throw new IllegalStateException("Stop recording first.");
        // Any other transport, including a null one, is refused.
        if (!"STOPPED".equals(state.transport())) {
            throw new IllegalStateException(message);
        }
    }

    private static boolean isRecording(RemoteBackend.State state) {
        return state.recording() || "RECORDING".equals(state.transport());
    }

    /** A whole JSON number in int range: 12 and 12.0 pass, 12.5 and "12" do not. */
    private static Integer integer(Object raw) {
        // Example: a Long beyond int range truncates in intValue, no longer equals its double
        // value, and is refused.
        if (raw instanceof Number n && n.doubleValue() == n.intValue()) return n.intValue();
        throw new IllegalArgumentException("Enter a whole number.");
    }

    private static String text(Object raw) {
        if (!(raw instanceof String s)) throw new IllegalArgumentException("Text value required.");
        return s;
    }

    /** Two adjacent outputs starting at an odd one, e.g. 3/4, within the profile's outputs. */
    private static StereoOutputPair stereoPair(Object raw, int channels) {
        if (!(raw instanceof JSONObject pair)) throw new IllegalArgumentException("Choose an output pair.");
        int left = integer(pair.opt("left"));
        int right = integer(pair.opt("right"));
        // Example: with 8 channels, 7/8 passes, 2/3 fails for an even left, 3/5 fails for a gap
        // and 9/10 fails for exceeding the channels.
        if (left < 1 || left % 2 == 0 || right != left + 1 || right > channels) {
            throw new IllegalArgumentException("Choose an output pair.");
        }
        return new StereoOutputPair(left, right);
    }

    private static Object nullable(Object value) {
        // Enums go out as their names and date-times in the text form that LocalDateTime.parse in
        // prepare reads back.
        return value == null ? JSONObject.NULL : value instanceof Enum<?> e ? e.name()
                : value instanceof LocalDateTime t ? t.toString() : value;
    }

    private static Object pair(StereoOutputPair pair) {
        return pair == null ? JSONObject.NULL
                : new JSONObject().put("left", pair.left()).put("right", pair.right());
    }
}
