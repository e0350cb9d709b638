/*
 * Parses loop IN and OUT seconds from a request, then, in validate, checks that the device, song
 * and connection still match before the loop change is allowed.
 */
package com.js.uremoteweb;

import com.js.uremote.device.UsbDriveStatus;
import com.js.uremote.playlist.PlaylistStatus;

import java.util.Objects;

import org.json.JSONObject;

final class WebLoop {
    record Change(int start, int end) {}

    static Change prepare(JSONObject input) { return new Change(seconds(input, "startSeconds"), seconds(input, "endSeconds")); }
    private static int seconds(JSONObject input, String key) {
        Object value = input.opt(key);
        // Missing or non-numeric values, NaN, infinities, negatives, fractions such as 2.5 and
        // values above Integer.MAX_VALUE all throw; 30.0 passes as 30.
        if (!(value instanceof Number n) || !Double.isFinite(n.doubleValue())
            || n.doubleValue() < 0 || n.doubleValue() > Integer.MAX_VALUE || n.doubleValue() != Math.floor(n.doubleValue()))
            throw new IllegalArgumentException("Loop points must be whole seconds.");
        return n.intValue();
    }

    static void validate(RemoteBackend backend, JSONObject input, Change change) {
        backend.requireTransportControl(); RemoteBackend.State state = backend.state();
        if (!state.connected() || !backend.supportsLoop()) throw new IllegalStateException("Loop playback requires a connected uTrack24.");
        var playlist = backend.playlist();
        if (playlist != null && playlist.info() != null && playlist.info().status() != PlaylistStatus.NOT_LOADED)
            throw new IllegalStateException("Exit playlist mode before using loop playback.");
        if (state.recording() || "RECORDING".equals(state.transport())) throw new IllegalStateException("Stop recording first.");
        if (state.preloading() || backend.usbDriveStatus() != UsbDriveStatus.READY)
            throw new IllegalStateException("Wait until the song and USB drive are ready.");
        // The request's title, deviceId and connectionId must equal the live ones, so a loop
        // picked for an earlier song or connection is rejected.
        if (state.title() == null || state.durationSeconds() <= 0
            || !Objects.equals(input.opt("title"), state.title())
            || !Objects.equals(input.opt("deviceId"), state.deviceId())
            || !Objects.equals(input.opt("connectionId"), backend.connectionId()))
            throw new IllegalStateException("The song or connection changed. Select the loop again.");
        // Both zero skips the range check; otherwise start < end <= duration, so for a 180-second
        // song 30–180 passes while 30–200 and 90–90 fail.
        if ((change.start() != 0 || change.end() != 0) && (change.start() >= change.end() || change.end() > state.durationSeconds()))
            throw new IllegalStateException("Choose IN before OUT within the current song.");
    }
}
