/*
 * Turns the backend's mixer, song and settings data into a JSON snapshot for the current device,
 * and checks and applies single-control changes from the browser. prepare parses and type-checks a
 * request into a Change, validate re-reads live state and rebuilds the snapshot to confirm the
 * channel is active and the control reported, and execute sends it; execute only casts the value,
 * so the type checks live in prepare. validateSave repeats the device checks and compares a
 * client-sent signature of every channel's raw values with the live one.
 */
package com.js.uremoteweb;

import com.js.uremote.device.UsbDriveFormatStatus;
import com.js.uremote.mixer.MixerChannel;
import com.js.uremote.mixer.MixerInfo;
import com.js.uremote.mixer.MixerValues;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class WebMixer {
    /**
     * value is a Boolean for mute and solo and a Double for pan and faderDb.
     */
    record Change(int channelIndex, String key, Object value) {}
    private WebMixer() {}

    /**
     * Fetches only what the current mode uses: song properties when not recording and a title is
     * loaded, settings only while recording, and nothing when disconnected.
     */
    static JSONObject snapshot(RemoteBackend backend, RemoteBackend.State state) {
        RemoteBackend.Mixer data = state.connected() ? backend.mixer() : null;
        RemoteBackend.SongProperties song = state.connected() && !recording(state) && state.title() != null ? backend.songProperties() : null;
        RemoteBackend.Settings settings = state.connected() && recording(state) ? backend.settings() : null;
        return snapshot(data, song, settings, state);
    }

    static JSONObject snapshot(RemoteBackend.Mixer data, RemoteBackend.SongProperties song, RemoteBackend.Settings settings, RemoteBackend.State state) {
        // Mixer data counts only when it belongs to the current device, so data left from an
        // earlier device shows as unavailable with MixerInfo.unknown() channels.
        boolean available = data != null && data.info() != null && Objects.equals(state.deviceId(), data.deviceId());
        MixerInfo info = available ? data.info() : MixerInfo.unknown();
        List<Integer> active = activeIndices(song, settings, state);
        // Without a known index list the count can still come from activeCount, so a count may be
        // shown while every channel reports active false.
        Integer count = active != null ? Integer.valueOf(active.size()) : activeCount(song, settings, state, info);
        JSONArray channels = new JSONArray();
        for (MixerChannel channel : info.channels()) {
            channels.put(new JSONObject()
                    .put("index", channel.channelIndex())
                    .put("active", available && active != null && active.contains(channel.channelIndex()))
                    .put("solo", nullable(channel.solo())).put("mute", nullable(channel.mute()))
                    .put("pan", nullable(channel.pan())).put("panRaw", nullable(channel.panRaw()))
                    .put("faderDb", nullable(channel.faderDb())).put("faderRaw", nullable(channel.faderRaw())));
        }
        return new JSONObject().put("available", available).put("complete", available && info.complete())
                .put("activeChannelCount", nullable(count))
                .put("activeChannels", active == null ? JSONObject.NULL : new JSONArray(active))
                .put("recording", recording(state)).put("deviceId", nullable(available ? state.deviceId() : null))
                .put("channels", channels);
    }

    private static List<Integer> activeIndices(RemoteBackend.SongProperties song, RemoteBackend.Settings settings, RemoteBackend.State state) {
        // null means the active set is unknown, while an empty list means no song and so no active
        // channels.
        if (!state.connected() || state.preloading()) return null;
        if (recording(state)) {
            Integer count = activeCount(song, settings, state, MixerInfo.unknown());
            // While recording, the first count channels are active: a 4-track recording gives [0,
            // 1, 2, 3].
            return count == null ? null : IntStream.range(0, count).boxed().toList();
        }
        if (state.title() == null) return List.of();
        // Song properties are used only when their device and title match the live state, so
        // properties from the previous song yield null.
        return song != null && Objects.equals(state.deviceId(), song.deviceId())
                && Objects.equals(state.title(), song.title()) ? song.activeChannels() : null;
    }

    private static Integer activeCount(RemoteBackend.SongProperties song, RemoteBackend.Settings settings, RemoteBackend.State state,
                                      MixerInfo info) {
        if (!state.connected()) return null;
        if (recording(state)) {
            // Recording track counts from another device's settings, or outside 1..CHANNELS,
            // become null.
            Integer count = settings != null && settings.values() != null
                    && Objects.equals(settings.deviceId(), state.deviceId())
                ? settings.values().recordingTrackCount() : null;
            return count == null || count < 1 || count > MixerValues.CHANNELS ? null : count;
        }
        if (state.title() == null) return 0;
        if (song != null && Objects.equals(state.deviceId(), song.deviceId())
                && Objects.equals(state.title(), song.title()) && song.channels() != null) {
            String value = song.channels().trim();
            if ("Stereo".equalsIgnoreCase(value)) return 2;
            // Accepts "Stereo" as 2, or one or two digits optionally followed by ch, channel or
            // channels in any case; "8ch" splits at "ch" into "8" and "12 Channels" at the space
            // into "12", while "0" or a count above CHANNELS falls through to the mixer info.
            if (value.matches("(?i)\\d{1,2}\\s*(ch(annels?)?)?")) {
                int count = Integer.parseInt(value.split("\\s+|(?i)ch", 2)[0]);
                if (count >= 1 && count <= MixerValues.CHANNELS) return count;
            }
        }
        return info.activeChannelCount();
    }

    static Change prepare(JSONObject input) {
        Object rawIndex = input.opt("channelIndex");
        // 3.0 is accepted as channel 3; 2.5, NaN or a non-number throw.
        if (!(rawIndex instanceof Number index) || !Double.isFinite(index.doubleValue())
                || index.doubleValue() != index.intValue()) throw new IllegalArgumentException("Channel index must be an integer.");
        int channel = index.intValue(); MixerValues.checkChannel(channel);
        // A missing key becomes "" and reaches the default branch.
        Object raw = input.opt("value"); String key = input.optString("key", "");
        Object value = switch (key) {
            case "mute", "solo" -> { if (!(raw instanceof Boolean)) throw new IllegalArgumentException("Switch value must be a boolean."); yield raw; }
            case "pan", "faderDb" -> {
                if (!(raw instanceof Number number) || !Double.isFinite(number.doubleValue())) throw new IllegalArgumentException("Slider value must be a finite number.");
                // The encode results are discarded; yielding the primitive boxes it to Double,
                // which the (Double) cast in execute needs.
                double valueNumber = number.doubleValue(); if (key.equals("pan")) MixerValues.encodePan(valueNumber); else MixerValues.encodeFaderDb(valueNumber); yield valueNumber;
            }
            default -> throw new IllegalArgumentException("Unknown mixer control.");
        };
        return new Change(channel, key, value);
    }

    static void validate(RemoteBackend backend, JSONObject input, Change change) {
        RemoteBackend.State state = backend.state();
        // Runs for every call, including refresh and save where change is null, so the request's
        // deviceId must match the connected device.
        if (!state.connected() || !Objects.equals(input.opt("deviceId"), state.deviceId()))
            throw new IllegalStateException("The device has changed or disconnected.");
        RemoteBackend.Settings settings = backend.settings();
        if (settings != null && Objects.equals(settings.deviceId(), state.deviceId())
                && settings.formatStatus() == UsbDriveFormatStatus.FORMATTING)
            throw new IllegalStateException("Wait until USB formatting has finished.");
        if (change == null) return;
        // title must be present; an explicit JSON null, which opt returns as JSONObject.NULL, is
        // mapped to null so it equals "no song loaded", and recording must be a Boolean equal to
        // the live mode.
        if (!input.has("title") || !Objects.equals(input.isNull("title") ? null : input.opt("title"), state.title())
                || !(input.opt("recording") instanceof Boolean mode) || mode != recording(state))
            throw new IllegalStateException("The song or recording mode has changed. Try again.");
        if (state.preloading()) throw new IllegalStateException("Wait until the song has loaded.");
        // Active status comes from a snapshot rebuilt from live state, not from the request.
        JSONObject mixer = snapshot(backend, state);
        JSONObject channel = mixer.getJSONArray("channels").getJSONObject(change.channelIndex());
        if (!mixer.getBoolean("available") || !channel.getBoolean("active"))
            throw new IllegalStateException("This channel is not active.");
        // Change keys double as snapshot field names, so a null here means the targeted control
        // has not been reported yet.
        if (channel.isNull(change.key()))
            throw new IllegalStateException("Wait for the mixer state before changing this control.");
    }

    static void execute(RemoteBackend backend, Change change) throws IOException {
        // A null change only asks the device for a fresh mixer snapshot.
        if (change == null) { backend.requestMixerSnapshot(); return; }
        switch (change.key()) {
            case "mute" -> backend.setChannelMute(change.channelIndex(), (Boolean) change.value());
            case "solo" -> backend.setChannelSolo(change.channelIndex(), (Boolean) change.value());
            case "pan" -> backend.setChannelPan(change.channelIndex(), (Double) change.value());
            case "faderDb" -> backend.setChannelFaderDb(change.channelIndex(), (Double) change.value());
            // prepare admits only these four keys, so this branch is not reached for a Change
            // built by it.
            default -> throw new AssertionError(change.key());
        }
    }

    static void validateSave(RemoteBackend backend, JSONObject input) {
        validate(backend, input, null); // also verifies the connected device and absence of USB formatting
        RemoteBackend.State state = backend.state();
        if (recording(state)) throw new IllegalStateException("Stop recording before saving the mixer.");
        if (state.title() == null || state.title().isBlank() || state.preloading()) throw new IllegalStateException("Wait for a loaded song before saving the mixer.");
        if (!Objects.equals(input.opt("title"), state.title()))
            throw new IllegalStateException("The song has changed. Try again.");
        JSONObject data = snapshot(backend, state);
        if (!data.getBoolean("available") || !data.getBoolean("complete")
                || data.isNull("activeChannels") || data.optInt("activeChannelCount", 0) < 1)
            throw new IllegalStateException("Wait for the mixer state before saving.");
        // One [solo, mute, panRaw, faderRaw] array per channel; a single channel with false,
        // false, 64, 100 serialises as [[false,false,64,100]].
        JSONArray signature = new JSONArray();
        for (Object item : data.getJSONArray("channels")) {
            JSONObject channel = (JSONObject) item;
            signature.put(new JSONArray().put(channel.get("solo")).put(channel.get("mute"))
                    .put(channel.get("panRaw")).put(channel.get("faderRaw")));
        }
        // Any differing raw value or channel count makes the client's string differ, so the save
        // is refused until the client has the latest state.
        if (!Objects.equals(input.opt("mixerSignature"), signature.toString()))
            throw new IllegalStateException("The mixer has changed. Wait for feedback and save again.");
    }

    private static boolean recording(RemoteBackend.State state) {
        return state.recording() || "RECORDING".equals(state.transport());
    }
    /**
     * Keeps the key in the output as JSON null, since org.json's put drops a key whose value is
     * null.
     */
    private static Object nullable(Object value) { return value == null ? JSONObject.NULL : value; }
}
