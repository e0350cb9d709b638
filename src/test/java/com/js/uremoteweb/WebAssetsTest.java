package com.js.uremoteweb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.http.HttpResponse;
import java.util.List;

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

    @Test
    void everyAssetIsServedWithItsTypeAndPagesKeepToTheContentSecurityPolicy() throws Exception {
        TestServer.tempHome();
        // Licensing is on, so the licence pages are served too.
        try (TestServer server = TestServer.start(new LicenseManager(), null, null)) {
            for (String path : PATHS) {
                HttpResponse<String> response = server.send("GET", path, null);
                assertEquals(200, response.statusCode(), path);
                String type = path.endsWith(".js") ? "text/javascript" : path.endsWith(".css") ? "text/css"
                        : path.endsWith(".webmanifest") ? "application/manifest+json"
                        : path.endsWith(".png") ? "image/png" : path.endsWith(".ico") ? "image/x-icon"
                        : path.endsWith(".svg") ? "image/svg+xml" : "text/html";
                assertEquals(type, response.headers().firstValue("Content-Type").orElse("").split(";")[0], path);
                if (type.equals("text/html")) {
                    String page = response.body();
                    assertFalse(page.contains("<script>") || page.contains("<style") || page.contains(" style="), path);
                }
            }
            assertEquals(404, server.send("GET", "/unknown.js", null).statusCode());
        }
    }
}
