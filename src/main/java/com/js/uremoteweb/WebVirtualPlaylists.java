/*
 * Stores one JSON document of playlists shared by all browsers, under a revision token for
 * optimistic concurrency. A normal save must present the revision it loaded. An import instead
 * merges new entries into the stored list without that check. Each save gets a fresh random
 * revision, and the document is written by an atomic move after validation and a size check.
 */
package com.js.uremoteweb;

import com.js.uremote.playlist.PlaylistStartAction;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stores the Virtual Playlist library shared by browsers. */
final class WebVirtualPlaylists {

    static final int MAX_BYTES = 2 * 1024 * 1024;
    private final Path file;

    WebVirtualPlaylists(Path file) {
        this.file = file;
    }

    synchronized JSONObject load() throws IOException {
        if (Files.notExists(file)) {
            // With no file yet, the revision is "initial", so the first editor save must send that
            // token.
            return snapshot("initial", new JSONArray());
        }
        return new JSONObject(Files.readString(file));
    }

    synchronized JSONObject save(JSONObject update) throws IOException {
        var current = load();
        var submitted = update.getJSONArray("playlists");
        // Validation covers only the submitted entries, before any merge.
        validate(submitted);
        var playlists = submitted;
        if (update.optBoolean("importLocal")) {
            playlists = current.getJSONArray("playlists");
            for (var i = 0; i < submitted.length(); i++) {
                var candidate = submitted.getJSONObject(i);
                var duplicate = false;
                for (var j = 0; j < playlists.length(); j++) {
                    // similar compares structurally. Appended candidates join the searched array,
                    // so two identical entries in one import add only one copy.
                    if (candidate.similar(playlists.getJSONObject(j))) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) {
                    playlists.put(candidate);
                }
            }
        } else if (!current.getString("revision").equals(update.getString("revision"))) {
            throw new IllegalStateException("Playlists changed in another browser. Reopen the editor to load the latest version.");
        }
        var result = snapshot(UUID.randomUUID().toString(), playlists);
        var content = result.toString();
        // The 2 MiB cap applies to the merged result, so an import can fail even when its own
        // entries are small.
        if (content.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            throw new IllegalArgumentException("The Virtual Playlist library is too large.");
        }
        Files.createDirectories(file.getParent());
        var staged = Files.createTempFile(file.getParent(), ".virtual-playlists-", ".tmp");
        try {
            Files.writeString(staged, content);
            Files.move(staged, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(staged);
        }
        return result;
    }

    private static JSONObject snapshot(String revision, JSONArray playlists) {
        return new JSONObject().put("revision", revision).put("playlists", playlists);
    }

    private static void validate(JSONArray playlists) {
        for (var i = 0; i < playlists.length(); i++) {
            var playlist = playlists.getJSONObject(i);
            if (playlist.getString("name").length() > 120) {
                throw new IllegalArgumentException("Playlist name is too long.");
            }
            var songs = playlist.getJSONArray("songs");
            for (var j = 0; j < songs.length(); j++) {
                var song = songs.getJSONObject(j);
                song.getString("title");
                if (song.getString("path").isBlank()) {
                    throw new IllegalArgumentException("Missing song path.");
                }
                if (!Set.of("MULTITRACK", "WAV").contains(song.getString("type"))) {
                    throw new IllegalArgumentException("Invalid song type.");
                }
                // An unknown start action makes valueOf throw IllegalArgumentException.
                var mode = PlaylistStartAction.valueOf(song.getString("startAction"));
                var delay = song.getInt("delaySeconds");
                // DELAYED_PLAY needs a positive delay, and every other mode needs 0. DELAYED_PLAY
                // with 0 and PLAY-style modes with 5 are both rejected, as is any negative delay.
                if (delay < 0 || (delay > 0) != (mode == PlaylistStartAction.DELAYED_PLAY)) {
                    throw new IllegalArgumentException("Invalid start delay.");
                }
            }
        }
    }
}
