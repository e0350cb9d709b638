package com.js.uremote.device;

import java.nio.file.Path;
import java.util.List;

/** The remembered devices and the auto-connect switch, kept in a JSON file. */
public final class ConnectionPreferences {
    public record KnownDevice(String id, String name) { }

    public record Snapshot(boolean autoConnect, List<KnownDevice> knownDevices) { }

    private ConnectionPreferences() { }

    public static Path defaultPath() {
        return Path.of(System.getProperty("user.home"), ".uremotemanage", "connection.json");
    }

    /** Known devices are matched by identity: the MAC or IP text, case-insensitive. */
    public static String identity(String deviceId) {
        return deviceId == null ? null : deviceId.trim().toLowerCase(java.util.Locale.ROOT);
    }
}
