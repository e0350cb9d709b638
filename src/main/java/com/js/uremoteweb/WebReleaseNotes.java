/*
 * Serves the release notes text with a content hash and saves edits with an optimistic check. A
 * save carries the hash of the text the editor loaded and is refused if the stored text now hashes
 * differently. Reading prefers the saved file over the bundled resource. Both public methods are
 * synchronized, so a save's check and write cannot interleave with another save.
 */
package com.js.uremoteweb;

import com.js.base.io.AtomicFiles;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.json.JSONObject;

/**
 * The release notes shipped with the program, editable on the host in a development build.
 * The notes are plain text: the resource release-notes.txt, or the saved edit under
 * ~/.uremotemanage when one exists. The revision is the SHA-256 of the text, so a save names the
 * text it replaces.
 */
final class WebReleaseNotes {
    private static final String RESOURCE = "/com/js/uremoteweb/release-notes.txt";

    private final Path file = Path.of(System.getProperty("user.home"), ".uremotemanage", "release-notes.txt");

    /**
     * Editing is allowed only for a development build and a request from a loopback address; a
     * null remote, or a remote with no resolved address, is refused.
     */
    static boolean mayEdit(AppInfo.ReleaseChannel channel, InetSocketAddress remote) {
        return channel == AppInfo.ReleaseChannel.DEVELOPMENT && remote != null
                && remote.getAddress() != null && remote.getAddress().isLoopbackAddress();
    }

    /** notes, revision and editable. */
    synchronized JSONObject snapshot(boolean editable) throws IOException {
        String notes = read();
        return new JSONObject().put("notes", notes).put("revision", revision(notes)).put("editable", editable);
    }

    /** Takes {"revision": the one the editor started from, "notes": the new text}. */
    synchronized JSONObject save(JSONObject request) throws IOException {
        // Blank text is refused, so a save never writes an empty or whitespace-only file, which
        // would replace the resource from then on.
        if (!(request.opt("notes") instanceof String notes) || notes.isBlank()) {
            throw new IllegalArgumentException("Release notes must be non-empty text.");
        }
        if (!(request.opt("revision") instanceof String revision)) {
            throw new IllegalArgumentException("The release notes revision is missing.");
        }
        if (!revision.equals(revision(read()))) {
            throw new IllegalStateException("The release notes were changed meanwhile. Reload them before saving.");
        }
        // snapshot then reads the file back, so the returned revision is the one the next save
        // must carry.
        AtomicFiles.writeString(file, notes);
        return snapshot(true);
    }

    private String read() throws IOException {
        // Once a save has written the file, the resource is no longer read.
        if (Files.isRegularFile(file)) return Files.readString(file, StandardCharsets.UTF_8);
        try (InputStream input = WebReleaseNotes.class.getResourceAsStream(RESOURCE)) {
            if (input == null) throw new IOException("The release notes resource is missing.");
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String revision(String notes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(notes.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
