/*
 * Reads and writes the remembered-device preferences and models them as immutable Snapshot values.
 * remember and forget each return a new Snapshot with ids normalized by identity, and save
 * persists one; the caller keeps whichever Snapshot is current. load accepts a missing file or
 * missing keys but turns malformed content into an IOException.
 */
package com.js.uremote.device;

import com.js.base.io.AtomicFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The remembered devices and the auto-connect switch, kept in a JSON file:
 * {@code {"autoConnect":true,"knownDevices":[{"id":"02:00:00:00:00:01","name":"Stage"}]}}. The most
 * recently connected device comes first; it is the one auto-connect looks for.
 */
public final class ConnectionPreferences {
    public record KnownDevice(String id, String name) { }

    public record Snapshot(boolean autoConnect, List<KnownDevice> knownDevices) {
        public Snapshot {
            knownDevices = List.copyOf(knownDevices);
        }

        /** The device auto-connect looks for, or null. */
        public KnownDevice remembered() {
            return knownDevices.isEmpty() ? null : knownDevices.getFirst();
        }

        /** Puts the device first, with its current name. */
        public Snapshot remember(String deviceId, String name) {
            // Normalizing first lets "Dev-1" and " dev-1 " replace the same entry instead of
            // adding a second one.
            String id = identity(deviceId);
            List<KnownDevice> devices = new ArrayList<>(knownDevices);
            // Any earlier entry for this id is dropped before the new one goes first, so each id
            // appears at most once and an old name is replaced.
            devices.removeIf(d -> d.id().equals(id));
            devices.addFirst(new KnownDevice(id, name == null ? "" : name));
            return new Snapshot(autoConnect, devices);
        }

        public Snapshot forget(String deviceId) {
            String id = identity(deviceId);
            // Forgetting an unknown id gives an equal Snapshot; forgetting the first entry makes
            // the next one the device auto-connect looks for.
            return new Snapshot(autoConnect, knownDevices.stream().filter(d -> !d.id().equals(id)).toList());
        }
    }

    /** Auto-connect is on until switched off; no device is known yet. */
    public static final Snapshot DEFAULT = new Snapshot(true, List.of());

    private ConnectionPreferences() { }

    public static Path defaultPath() {
        return Path.of(System.getProperty("user.home"), ".uremotemanage", "connection.json");
    }

    /** Known devices are matched by identity: the MAC or IP text, case-insensitive. */
    public static String identity(String deviceId) {
        return deviceId == null ? null : deviceId.trim().toLowerCase(java.util.Locale.ROOT);
    }

    /** A missing file gives the defaults; an unreadable one throws. */
    public static Snapshot load(Path file) throws IOException {
        String text;
        try {
            text = Files.readString(file, StandardCharsets.UTF_8);
        } catch (NoSuchFileException e) {
            return DEFAULT;
        }
        try {
            JSONObject json = new JSONObject(text);
            List<KnownDevice> devices = new ArrayList<>();
            // A missing knownDevices reads as empty and a missing autoConnect as true, so a file
            // holding only some keys still loads.
            for (Object o : json.optJSONArray("knownDevices", new JSONArray())) {
                // A non-object entry makes this cast fail and a missing id makes getString throw;
                // both are reported as IOException below.
                JSONObject d = (JSONObject) o;
                // Ids are normalized on load too, so a hand-edited file with mixed case still
                // matches identity().
                devices.add(new KnownDevice(identity(d.getString("id")), d.optString("name", "")));
            }
            return new Snapshot(json.optBoolean("autoConnect", true), devices);
        } catch (JSONException | ClassCastException e) {
            throw new IOException("Connection preferences are not valid JSON: " + file, e);
        }
    }

    /** Writes a temp file beside the target and moves it into place atomically. */
    public static void save(Path file, Snapshot snapshot) throws IOException {
        JSONArray devices = new JSONArray();
        for (KnownDevice d : snapshot.knownDevices()) devices.put(new JSONObject().put("id", d.id()).put("name", d.name()));
        AtomicFiles.writeString(file, new JSONObject().put("autoConnect", snapshot.autoConnect())
                .put("knownDevices", devices).toString(2));
    }
}
