package com.js.uremoteweb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class WebAssetsTest {
    private static final List<String> PATHS = List.of("/", "/index.html", "/midi", "/midi.html",
            "/embedded/midi", "/midi.js", "/midi.css", "/mixer", "/mixer.html", "/embedded/mixer",
            "/mixer.js", "/shared-status.js", "/mixer.css", "/logging.js", "/about.js",
            "/release-notes", "/release-notes.js", "/release-notes.css", "/updates.js",
            "/logging.css", "/app.js", "/song-metadata.js", "/setlist-view.js",
            "/loop-controls.js", "/meter-view.js", "/playback-clock.js", "/webapp-navigation.js",
            "/license", "/license.html", "/license.js", "/license.css", "/license-status.js",
            "/styles.css", "/manifest.webmanifest", "/icons/icon.svg", "/icons/model-24.svg",
            "/icons/model-x32.png", "/icons/playback-lock.svg", "/icons/icon-192.png",
            "/icons/icon-512.png", "/icons/icon-1024-flat.png", "/icons/apple-touch-icon.png",
            "/icons/favicon-16.png", "/icons/favicon-32.png", "/favicon.ico");
    /** One asset per content type. */
    private static final Map<String, String> TYPES = Map.of("/midi", "text/html", "/app.js", "text/javascript",
            "/styles.css", "text/css", "/manifest.webmanifest", "application/manifest+json",
            "/icons/icon-192.png", "image/png", "/favicon.ico", "image/x-icon", "/icons/icon.svg", "image/svg+xml");

    @Test
    void everyAssetIsServedWithItsTypeAndPagesKeepToTheContentSecurityPolicy() throws Exception {
        TestServer.tempHome();
        // Licensing is on, so the license pages are served too.
        try (TestServer server = TestServer.start(new LicenseManager(), null, null)) {
            for (String path : PATHS) {
                HttpResponse<String> response = server.send("GET", path, null);
                assertEquals(200, response.statusCode(), path);
                String type = response.headers().firstValue("Content-Type").orElse("").split(";")[0];
                if (TYPES.containsKey(path)) assertEquals(TYPES.get(path), type, path);
                if (type.equals("text/html")) {
                    String page = response.body();
                    assertFalse(page.contains("<script>") || page.contains("<style") || page.contains(" style="), path);
                }
            }
            assertEquals(404, server.send("GET", "/unknown.js", null).statusCode());
        }
    }
}
