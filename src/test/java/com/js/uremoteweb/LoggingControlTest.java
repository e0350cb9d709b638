/*
 * Checks the Logback-backed logging control over HTTP: the recent-entry history and its cursor,
 * settings changes, file output, export and the diagnostics zip. Lines logged through this class's
 * logger appear in the history that the control collects. Settings are checked as a whole, so a
 * bad value or a log file that can't be opened changes nothing. The history holds at most
 * MAX_ENTRIES entries.
 */
package com.js.uremoteweb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.Appender;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LoggingControlTest {
    private static final Logger LOG = LoggerFactory.getLogger(LoggingControlTest.class);

    /**
     * Joins the messages of the entries, one per line, so a test can check what is there.
     */
    private static String messages(JSONArray entries) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < entries.length(); i++) text.append(entries.getJSONObject(i).getString("message")).append('\n');
        return text.toString();
    }

    @Test
    void statusAfterCursorSettingsAndExport() throws Exception {
        Path home = TestServer.tempHome();
        try (LogbackLoggingControl logging = new LogbackLoggingControl();
             TestServer server = TestServer.start(null, null, logging)) {
            LOG.info("first line");
            JSONObject status = server.get("/api/logging/status");
            assertTrue(messages(status.getJSONArray("entries")).contains("first line"));
            // The cursor is the sequence of the newest entry, and "after" returns only later
            // entries.
            long cursor = status.getLong("cursor");
            LOG.warn("second line", new IllegalStateException("boom"));
            JSONObject later = server.get("/api/logging/status?after=" + cursor);
            String text = messages(later.getJSONArray("entries"));
            assertTrue(text.contains("second line") && !text.contains("first line"), text);
            assertTrue(later.getJSONArray("entries").getJSONObject(0).getLong("sequence") > cursor);

            // Turns on DEBUG and file output, with 65536-byte files and two kept.
            JSONObject applied = new JSONObject(server.post("/api/logging/settings", new JSONObject()
                    .put("level", "DEBUG").put("fileEnabled", true).put("maxFileBytes", 65536)
                    .put("retainedFiles", 2)).body());
            assertEquals("DEBUG", applied.getString("level"));
            assertTrue(applied.getBoolean("fileEnabled"));
            assertEquals(2, applied.getInt("retainedFiles"));
            Path file = home.resolve(".uremotemanage/logs/uremote.log");
            // The output description names the log file under the home.
            assertTrue(applied.getString("output").contains(file.toString()));
            LOG.debug("debug line");
            // The file holds the line as soon as it is logged, with no wait in the test.
            assertTrue(Files.readString(file).contains("debug line"));
            assertTrue(messages(server.get("/api/logging/status?after=" + cursor).getJSONArray("entries"))
                    .contains("debug line"));

            // The export covers the whole history, including the stack trace logged with the
            // warning.
            String export = server.send("GET", "/api/logging/export", null).body();
            assertTrue(export.contains("first line") && export.contains("IllegalStateException: boom")
                    && export.contains("debug line"), export);

            applied = new JSONObject(server.post("/api/logging/settings", new JSONObject()
                    .put("level", "INFO").put("fileEnabled", false)).body());
            assertFalse(applied.getBoolean("fileEnabled"));
            // With file output off, the output description no longer names the log file.
            assertFalse(applied.getString("output").contains("uremote.log"));
        }
    }

    @Test
    void invalidSettingsAreRefusedAndChangeNothing() throws Exception {
        Path home = TestServer.tempHome();
        try (LogbackLoggingControl logging = new LogbackLoggingControl();
             TestServer server = TestServer.start(null, null, logging)) {
            // An unknown level, a boolean given as a string, a file size of 1024 bytes and a
            // fractional count of kept files are each refused with 400.
            for (JSONObject bad : new JSONObject[] {new JSONObject().put("level", "LOUD"),
                    new JSONObject().put("level", "DEBUG").put("fileEnabled", "true"),
                    new JSONObject().put("maxFileBytes", 1024), new JSONObject().put("retainedFiles", 2.5)}) {
                assertEquals(400, server.post("/api/logging/settings", bad).statusCode(), bad.toString());
            }
            // A log file that can't be opened fails the whole change.
            Files.writeString(Files.createDirectories(home.resolve(".uremotemanage")).resolve("logs"), "");
            assertEquals(500, server.post("/api/logging/settings", new JSONObject().put("level", "ERROR")
                    .put("fileEnabled", true).put("maxFileBytes", 100000)).statusCode());
            JSONObject status = server.get("/api/logging/status");
            // After the failure, the level, file switch and 10 MiB file size are still the
            // defaults.
            assertEquals("INFO", status.getString("level"));
            assertFalse(status.getBoolean("fileEnabled"));
            assertEquals(10 * 1024 * 1024, status.getLong("maxFileBytes"));
        }
    }

    @Test
    void historyIsBounded() {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        ch.qos.logback.classic.Logger root = context.getLogger(Logger.ROOT_LOGGER_NAME);
        // The console appender is detached during the loop so the lines are not printed, then
        // reattached in finally.
        Appender<?> console = root.getAppender("console");
        try (LogbackLoggingControl logging = new LogbackLoggingControl()) {
            if (console != null) root.detachAppender("console");
            // Logs one more line than the history holds, so the oldest is dropped.
            for (int i = 0; i <= LogbackLoggingControl.MAX_ENTRIES; i++) LOG.info("line {}", i);
            JSONObject status = logging.snapshot(0);
            assertEquals(LogbackLoggingControl.MAX_ENTRIES, status.getJSONArray("entries").length());
            // The oldest entry left is cursor - MAX_ENTRIES + 1; with a cursor of 1000 and a limit
            // of 500, that is 501.
            assertEquals(status.getLong("cursor") - LogbackLoggingControl.MAX_ENTRIES + 1, status.getLong("oldest"));
            // Asking for entries after the newest cursor returns none.
            assertEquals(0, logging.snapshot(status.getLong("cursor")).getJSONArray("entries").length());
        } finally {
            if (console != null) root.addAppender((Appender) console);
        }
    }

    @Test
    void diagnosticsZipCarriesLoggingState() throws Exception {
        TestServer.tempHome();
        try (LogbackLoggingControl logging = new LogbackLoggingControl();
             TestServer server = TestServer.start(null, null, logging)) {
            LOG.info("diagnostics line");
            // The reply is a zip, so it is read as bytes, with the token sent by hand in
            // X-URemote-Token.
            HttpResponse<byte[]> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create("http://127.0.0.1:" + server.httpPort + "/api/logging/diagnostics"))
                    .header("X-URemote-Token", server.token)
                    .POST(HttpRequest.BodyPublishers.ofString("{\"browser\":\"JUnit\"}")).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            assertEquals(200, response.statusCode());
            Map<String, String> files = new HashMap<>();
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.body()))) {
                // Collects each zip entry's name and text for the assertions below.
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    files.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            JSONObject config = new JSONObject(files.get("logging.json"));
            assertTrue(config.getBoolean("available"));
            assertEquals("INFO", config.getString("level"));
            assertTrue(config.getLong("cursor") >= config.getLong("oldest"));
            // logging.json holds the logging state without the entries, which go to
            // recent-log.txt.
            assertFalse(config.has("entries"));
            assertTrue(files.get("recent-log.txt").contains("diagnostics line"));
            // The browser name from the request body is written into application.txt.
            assertTrue(files.get("application.txt").contains("Browser: JUnit"));
            assertFalse(files.containsKey("collection-notes.txt"), files.keySet().toString());
        }
    }
}
