/*
 * Builds an in-memory ZIP bundle for problem reports from the device state, the logging backend's
 * settings and recent log, optional license fields, the browser string and a fill-in report
 * template. Device and logging collection failures are caught and become warning lines in
 * collection-notes.txt, while the other entries are still written. The log is cut to its last
 * MAX_LOG_BYTES, starting at a UTF-8 character boundary.
 */
package com.js.uremoteweb;

import com.js.uremote.device.DeviceProfile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/** Bounded diagnostics bundle. It never starts TRACE or enables rolling file logging. */
final class WebDiagnostics {
    /**
     * Cap on recent-log.txt; a longer log keeps only its tail.
     */
    static final int MAX_LOG_BYTES = 8 * 1024 * 1024;

    private WebDiagnostics() {}

    static byte[] export(RemoteBackend backend, LoggingControlBackend logging, String browser) throws IOException {
        return export(backend, logging, browser, null);
    }

    static byte[] export(RemoteBackend backend, LoggingControlBackend logging, String browser,
                         LicenseBackend licensing) throws IOException {
        // Written as collection-notes.txt only when at least one message was added.
        List<String> warnings = new ArrayList<>();
        // connected starts false, so device.json still says disconnected if state() throws.
        JSONObject device = new JSONObject().put("connected", false);
        // A RuntimeException keeps the fields already put and adds one warning; if deviceProfile()
        // throws, connected stays true but the model fields are absent.
        try {
            RemoteBackend.State state = backend.state();
            device.put("connected", state.connected());
            if (state.connected()) {
                DeviceProfile profile = backend.deviceProfile();
                device.put("detectedModel", profile.detectedType().getDisplayName())
                        .put("effectiveModel", profile.effectiveType().getDisplayName())
                        .put("capabilitiesSimulated", profile.overridden())
                        .put("transport", state.transport()).put("preloading", state.preloading())
                        .put("recording", state.recording()).put("currentSong", nullable(state.title()))
                        .put("elapsedSeconds", state.elapsedSeconds());
                // Name of the first listed device whose id equals the current one; a null name or
                // no match gives "Unknown".
                device.put("name", backend.devices().stream()
                        .filter(d -> Objects.equals(d.id(), state.deviceId()))
                        .map(d -> d.name() == null ? "Unknown" : d.name()).findFirst().orElse("Unknown"));
                RemoteBackend.Settings settings = backend.settings();
                // Firmware is used only when the settings belong to the connected device and carry
                // values; otherwise it is written as JSON null.
                String firmware = settings != null && Objects.equals(state.deviceId(), settings.deviceId())
                        && settings.values() != null ? settings.values().firmwareVersion() : null;
                device.put("firmwareVersion", nullable(firmware));
            }
        } catch (RuntimeException ex) { warnings.add("Some device information could not be collected."); }

        JSONObject config = new JSONObject().put("available", logging != null);
        byte[] log = "Recent logging is unavailable.\n".getBytes(StandardCharsets.UTF_8);
        if (logging != null) {
            try {
                // Only whitelisted keys are copied, and absent ones are left out rather than
                // written as null.
                JSONObject snapshot = logging.snapshot(0L);
                for (String key : List.of("level", "output", "captureTraceHistory", "diagnosticsActive",
                        "fileEnabled", "maxFileBytes", "retainedFiles", "cursor", "oldest")) {
                    if (snapshot.has(key)) config.put(key, snapshot.get(key));
                }
            } catch (RuntimeException ex) { warnings.add("Logging settings could not be collected."); }
            // requireNonNull makes a null export throw before assignment, so the placeholder text
            // stays and a warning is added.
            try { log = Objects.requireNonNull(logging.export()); }
            catch (IOException | RuntimeException ex) { warnings.add("Recent logging could not be collected."); }
        }
        if (log.length > MAX_LOG_BYTES) {
            // With a log of 8 MiB plus 10 bytes, start is 10; if byte 10 is a continuation byte,
            // start advances past it, so the kept tail may be a few bytes under 8 MiB.
            int start = log.length - MAX_LOG_BYTES;
            while (start < log.length && (log[start] & 0xC0) == 0x80) start++; // remove only a partial UTF-8 byte run
            log = Arrays.copyOfRange(log, start, log.length);
            warnings.add("Recent logging was truncated to the last 8 MiB.");
        }

        String application = "Exported at (UTC): " + Instant.now() + "\n" + AppInfo.diagnosticInfo()
                + "Browser: " + (browser == null || browser.isBlank() ? "Not supplied" : browser) + "\n";
        String report = "uRemoteManage problem report\n\n"
                + "Time of the problem (include timezone):\n\n"
                + "What happened?\n\n"
                + "What did you expect?\n\n"
                + "Steps to reproduce:\n1. \n2. \n3. \n\n"
                + "Does it happen every time?\n\n"
                + "Additional notes:\n\n"
                + "Fill in this file and send the ZIP to the developer.\n"
                + "recent-log.txt contains retained recent history at the applied log level.\n"
                + "Export does not enable TRACE or collect the full rolling log files.\n";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the ZIP, writing its central directory, before toByteArray;
        // reading the bytes earlier would give an incomplete archive.
        try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
            add(zip, "application.txt", application.getBytes(StandardCharsets.UTF_8));
            // This section has no try, so an exception from licensing.snapshot() ends the export;
            // only the listed keys are copied.
            if (licensing != null) {
                JSONObject identity = new JSONObject();
                JSONObject snapshot = licensing.snapshot();
                for (String key : List.of("status", "licenseId", "licensedTo", "customerEmail", "type")) {
                    if (snapshot.has(key)) identity.put(key, snapshot.get(key));
                }
                add(zip, "beta-access.json", identity.toString(2).getBytes(StandardCharsets.UTF_8));
            }
            add(zip, "device.json", device.toString(2).getBytes(StandardCharsets.UTF_8));
            add(zip, "logging.json", config.toString(2).getBytes(StandardCharsets.UTF_8));
            add(zip, "recent-log.txt", log);
            add(zip, "issue-report.txt", report.getBytes(StandardCharsets.UTF_8));
            if (!warnings.isEmpty()) add(zip, "collection-notes.txt",
                    String.join("\n", warnings).getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /**
     * org.json's put removes the key for a null value; JSONObject.NULL keeps the key and writes
     * null.
     */
    private static Object nullable(String value) { return value == null ? JSONObject.NULL : value; }

    /**
     * ZipOutputStream holds one open entry at a time, so each entry is opened, written and closed
     * before the next.
     */
    private static void add(ZipOutputStream zip, String name, byte[] content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }
}
