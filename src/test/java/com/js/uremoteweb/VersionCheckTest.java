package com.js.uremoteweb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.js.base.version.VersionChecker;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The update check against the feed stand-in, served here as jwebserver serves it. */
class VersionCheckTest {
    private static HttpServer feed;

    @BeforeAll
    static void serveFeed() {
        feed = SimpleFileServer.createFileServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0),
                Path.of("stubs/versionfeed").toAbsolutePath(), SimpleFileServer.OutputLevel.NONE);
        feed.start();
        serveFeedProperty();
    }

    @AfterAll
    static void stopFeed() {
        System.clearProperty("uremote.versionFeed");
        feed.stop(0);
    }

    @Test
    void updateCheckOverHttp() throws Exception {
        TestServer.tempHome();
        AppVersionCheck check = new AppVersionCheck("1.0.0", new VersionChecker());
        try (TestServer server = TestServer.start(null, null, null, check)) {
            assertEquals(AppVersionCheck.State.UPDATE_AVAILABLE, check.checkNow().get(10, TimeUnit.SECONDS).state());
            JSONObject update = server.get("/api/app/update");
            assertTrue(update.getBoolean("updateAvailable"));
            assertEquals("1.1.0", update.getString("latestVersion"));
            assertEquals("https://www.vendor.example/software/uremotemanage", update.getString("downloadUrl"));
        }
    }

    @Test
    void channelsAndComparison() throws Exception {
        for (String v : new String[] {null, "Development build", "1.0.0-SNAPSHOT", "1.0.0-alpha"}) {
            assertNull(VersionChecker.channelForVersion(v), v);
        }
        assertEquals(VersionChecker.Channel.BETA, VersionChecker.channelForVersion("0.1.0-beta.1"));
        assertEquals(VersionChecker.Channel.RC, VersionChecker.channelForVersion("1.0.0-rc.1"));
        assertEquals(VersionChecker.Channel.RELEASE, VersionChecker.channelForVersion("1.0.0"));

        VersionChecker checker = new VersionChecker();
        // A beta also sees newer RCs and releases; the newest one of them wins.
        VersionChecker.Result beta = checker.checkPublishedVersion("uremotemanage", "1.0.0-beta.2");
        assertEquals("1.1.0", beta.latestVersion());
        assertTrue(beta.updateAvailable());
        assertEquals("https://www.vendor.example/software/uremotemanage", beta.downloadUrl().toString());
        VersionChecker.Result current = checker.checkPublishedVersion("uremotemanage", "1.1.0");
        assertFalse(current.updateAvailable());
        assertNull(current.downloadUrl());
        assertFalse(checker.checkPublishedVersion("uremotemanage", "1.10.0").updateAvailable());
        assertThrows(IOException.class, () -> checker.checkPublishedVersion("other", "1.0.0"));
        System.setProperty("uremote.versionFeed", "http://127.0.0.1:" + feed.getAddress().getPort() + "/missing.json");
        try {
            assertThrows(IOException.class, () -> checker.checkPublishedVersion("uremotemanage", "1.0.0"));
        } finally {
            serveFeedProperty();
        }
    }

    private static void serveFeedProperty() {
        System.setProperty("uremote.versionFeed", "http://127.0.0.1:" + feed.getAddress().getPort() + "/versions.json");
    }
}
