/*
 * Checks that release notes and development tools depend on the build. The default test build
 * serves the notes read-only, refuses edits with 403 and answers 404 on every tool endpoint. A
 * development build is made by loading the program through a class loader that finds an extra
 * app-build.properties first. That build exposes the tools and lets the host edit the notes with
 * its session token. DebugBuild.start is called reflectively so the server runs on that loader's
 * classes, and send adds the token header and switches to POST only when a body is given.
 */
package com.js.uremoteweb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.js.base.version.VersionChecker;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ReleaseNotesAndDevToolsTest {
    /**
     * The development test picks these by index: 0 is the update preview, 1 is sync and 2 is
     * capabilities.
     */
    private static final List<String> TOOLS = List.of("/api/development/update-preview",
            "/api/development/sync", "/api/development/capabilities");

    @Test
    void releaseNotesAndNoToolsInTheDefaultBuild() throws Exception {
        // Called only for its side effect of a fresh home; the path is not needed.
        TestServer.tempHome();
        try (TestServer server = TestServer.start()) {
            JSONObject notes = server.get("/api/release-notes");
            assertTrue(notes.getString("notes").contains("uRemoteManage"));
            assertFalse(notes.getBoolean("editable"));
            assertEquals(403, server.post("/api/release-notes", new JSONObject()
                    .put("revision", notes.getString("revision")).put("notes", "Edited")).statusCode());
            // The tools do not exist in the default build, so they answer 404 rather than a
            // permission refusal.
            for (String tool : TOOLS) assertEquals(404, server.post(tool, new JSONObject()).statusCode(), tool);
        }
        // Not even a development build lets another machine edit the notes.
        assertFalse(WebReleaseNotes.mayEdit(AppInfo.ReleaseChannel.DEVELOPMENT,
                new InetSocketAddress(InetAddress.getByAddress(new byte[] {(byte) 192, 0, 2, 1}), 1)));
    }

    /**
     * A development build with uremote.debugUi=true differs only in app-build.properties (no
     * app.version). A class loader that finds such a file first loads the program as that build;
     * nothing in the program is bypassed.
     */
    @Test
    void developmentToolsAndReleaseNotesEditInADevelopmentBuild() throws Exception {
        Path home = TestServer.tempHome();
        Path build = Files.createTempDirectory("debug-build");
        // The file sits at the package path of the real resource, so the directory listed first in
        // the class path shadows it.
        Path properties = build.resolve("com/js/uremoteweb/app-build.properties");
        Files.createDirectories(properties.getParent());
        Files.writeString(properties, "uremote.debugUi=true\n");
        List<URL> path = new ArrayList<>(List.of(build.toUri().toURL()));
        // The rest of the test class path follows the new directory; with the platform loader as
        // parent, the program's classes are not found there and are loaded again from this path.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            path.add(Path.of(entry).toUri().toURL());
        }
        try (URLClassLoader loader = new URLClassLoader(path.toArray(URL[]::new), ClassLoader.getPlatformClassLoader());
             HttpClient client = HttpClient.newHttpClient()) {
            // Loading DebugBuild by name from the new loader means it and everything it reaches
            // come from that loader; setAccessible is needed because start is not public.
            Method start = loader.loadClass(DebugBuild.class.getName()).getDeclaredMethod("start");
            start.setAccessible(true);
            // The server comes back as Object, since this loader's TestServer is a different
            // class; only AutoCloseable and Integer are shared between the two loaders.
            Object[] started = (Object[]) start.invoke(null);
            try (AutoCloseable _ = (AutoCloseable) started[0]) {
                String base = "http://127.0.0.1:" + started[1];
                // Without a token, the session endpoint returns the token and reports whether the
                // debug UI is on.
                JSONObject session = new JSONObject(send(client, base + "/api/session", null, null).body());
                assertTrue(session.getBoolean("debugUi"));
                String token = session.getString("token");

                HttpResponse<String> preview = send(client, base + TOOLS.get(0), token, "{\"scenario\":\"BETA_UPDATE\"}");
                assertEquals(200, preview.statusCode(), preview.body());
                assertEquals("0.1.0-beta.2", new JSONObject(preview.body()).getString("latestVersion"));
                // After the preview, the update endpoint marks its answer as a preview.
                assertTrue(new JSONObject(send(client, base + "/api/app/update", null, null).body()).getBoolean("preview"));

                HttpResponse<String> sync = send(client, base + TOOLS.get(1), token, "{\"scenario\":\"MASTER\"}");
                assertEquals(200, sync.statusCode(), sync.body());
                assertEquals("MASTER", new JSONObject(sync.body()).getJSONObject("sync").getString("simulation"));

                HttpResponse<String> profile = send(client, base + TOOLS.get(2), token, "{\"deviceType\":\"UTRACK_X32\"}");
                assertEquals(200, profile.statusCode(), profile.body());
                JSONObject deviceProfile = new JSONObject(profile.body()).getJSONObject("deviceProfile");
                assertEquals("UTRACK_X32", deviceProfile.getString("effectiveType"));
                assertTrue(deviceProfile.getBoolean("overridden"));
                // An unknown device type is a bad request, and a wrong token is refused before the
                // scenario is looked at.
                assertEquals(400, send(client, base + TOOLS.get(2), token, "{\"deviceType\":\"OTHER\"}").statusCode());
                assertEquals(403, send(client, base + TOOLS.get(1), "wrong", "{\"scenario\":\"AUTO\"}").statusCode());

                // Release notes are edited on the host: a save names the revision it replaces.
                JSONObject notes = new JSONObject(send(client, base + "/api/release-notes", null, null).body());
                assertTrue(notes.getBoolean("editable"));
                String shipped = notes.getString("revision");
                HttpResponse<String> saved = send(client, base + "/api/release-notes", token,
                        new JSONObject().put("revision", shipped).put("notes", "Edited").toString());
                assertEquals(200, saved.statusCode(), saved.body());
                assertEquals("Edited", Files.readString(home.resolve(".uremotemanage/release-notes.txt")));
                // The first save changed the revision, so a second save that names the shipped
                // revision is a conflict; blank notes are refused even when they name the current
                // revision.
                assertEquals(409, send(client, base + "/api/release-notes", token,
                        new JSONObject().put("revision", shipped).put("notes", "Stale").toString()).statusCode());
                assertEquals(400, send(client, base + "/api/release-notes", token, new JSONObject()
                        .put("revision", new JSONObject(saved.body()).getString("revision")).put("notes", " ").toString()).statusCode());
            }
        }
    }

    /**
     * Sends a GET when body is null and a POST otherwise, adding the token header only when one is
     * given.
     */
    private static HttpResponse<String> send(HttpClient client, String url, String token, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        if (token != null) request.header("X-URemote-Token", token);
        if (body != null) request.POST(HttpRequest.BodyPublishers.ofString(body));
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Runs inside the debug build's class loader: a runtime with a version check that is never started. */
    static final class DebugBuild {
        static Object[] start() throws IOException {
            // Returns the server together with its port, because the caller reaches them only
            // through reflection and cannot use this loader's TestServer type.
            TestServer server = TestServer.start(null, null, null, new AppVersionCheck("1.0.0", new VersionChecker()));
            return new Object[] {server, server.httpPort};
        }
    }
}
