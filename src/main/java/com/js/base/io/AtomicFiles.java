/*
 * Writes text to a file by way of a hidden temporary file in the same folder and an atomic rename.
 * A reader therefore never sees a half-written file.
 */
package com.js.base.io;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Writes files so that a reader sees either the whole old content or the whole new one. */
public final class AtomicFiles {
    private AtomicFiles() { }

    /**
     * Writes the text as UTF-8 to a temporary file beside the target, creating the folders, and
     * moves it into place atomically. A failed write or move leaves the target as it was.
     */
    public static void writeString(Path file, String text) throws IOException {
        Path directory = file.toAbsolutePath().getParent();
        Files.createDirectories(directory);
        // The temporary file sits in the target's own folder so that it is on the same file store,
        // which the atomic move needs.
        Path temp = Files.createTempFile(directory, "." + file.getFileName() + "-", ".tmp");
        try {
            Files.writeString(temp, text, StandardCharsets.UTF_8);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temporary file no longer exists and this does nothing;
            // after a failure it removes the leftover.
            Files.deleteIfExists(temp);
        }
    }
}
