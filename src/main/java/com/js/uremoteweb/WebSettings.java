package com.js.uremoteweb;

import com.js.uremote.device.DeviceProfile;
import com.js.uremote.device.UsbDriveStatus;

import java.io.IOException;

import org.json.JSONObject;

/** The settings panel's JSON and the checks and conversions of its requests. */
final class WebSettings {
    record Change(String key, Object value) { }

    private WebSettings() { }

    static String madiProperty(String key) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    static Object snapshot(RemoteBackend.Settings settings, RemoteBackend.State state,
                           boolean noSongs, UsbDriveStatus media) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    static Change prepare(JSONObject input, DeviceProfile.Capabilities capabilities) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    static void validate(RemoteBackend backend, JSONObject input, boolean format) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    static void validateSnapshot(RemoteBackend backend, JSONObject input, boolean save) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }
}
