/*
 * Runs the web server against UTrackSimulator, which serves a UTRACK24 and a UTRACK_X32 from one
 * temporary USB tree of three one-track songs and an M3U playlist. Discovery is pointed at the
 * simulator through a system property before the server starts. Most POSTs answer 202, and their
 * effect is seen by waiting on status through awaitStatus. Requests begin from seen(status), and
 * putting another device id into one makes the server refuse it with 409. One test calls
 * WebSettings.prepare directly, and another listens for the multicast announcement of the shared
 * virtual playlist library.
 */
package com.js.uremoteweb;

import static com.js.uremoteweb.TestServer.pick;
import static com.js.uremoteweb.TestServer.seen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.js.uremote.device.DeviceProfile;
import com.js.uremote.device.DeviceType;
import device.UTrackSimulator;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Settings, device playlists and virtual playlists over HTTP against the device stand-in. */
class PlaylistsAndSettingsTest {
    /**
     * The two simulated units' device ids, passed to connect and used as deviceId in requests.
     */
    static final String MAC = "02:00:00:00:00:11", X32 = "02:00:00:00:00:12";
    Path usb;
    UTrackSimulator sim;
    TestServer server;

    @BeforeEach
    void start() throws Exception {
        // The USB tree sits under a fresh temporary home, and both simulated units serve this same
        // tree.
        usb = TestServer.tempHome().resolve("usb");
        for (String song : new String[] {"One", "Two", "Three"}) {
            // Each song folder gets a single WAV track, which is all the device needs to list it
            // as a song.
            DeviceJobsTest.track(usb.resolve("Songs/" + song + "/Track01.wav"), 1, 2);
        }
        Files.createDirectories(usb.resolve("#PLAYLISTS"));
        // Playlist entries are relative to the USB root, and their order (One, Two, Three) gives
        // the indices 0 to 2 that select uses.
        Files.writeString(usb.resolve("#PLAYLISTS/Set.m3u"), "Songs/One\nSongs/Two\nSongs/Three\n");
        sim = UTrackSimulator.start(0, new UTrackSimulator.Spec("Stage", MAC, "UTRACK24", usb),
                new UTrackSimulator.Spec("Console", X32, "UTRACK_X32", usb));
        // This must be set before TestServer.start so the server's discovery finds the simulator,
        // and it stays set for the rest of the JVM.
        System.setProperty("uremote.discovery.port", Integer.toString(sim.discoveryPort()));
        server = TestServer.start();
    }

    @AfterEach
    void stop() {
        server.close();
        sim.close();
    }

    JSONObject await(Predicate<JSONObject> condition) throws Exception {
        return server.awaitStatus(condition);
    }

    int post(String path, JSONObject body) throws Exception {
        return server.post(path, body).statusCode();
    }

    /**
     * Connecting returns before settings are read, so this waits until they are available, since
     * settings updates depend on them.
     */
    JSONObject connect(String id) throws Exception {
        server.connect(id);
        return await(s -> s.getJSONObject("settings").getBoolean("available"));
    }

    /** Opens /#PLAYLISTS/Set.m3u from the browser and waits until its songs are known. */
    JSONObject openPlaylist(JSONObject status) throws Exception {
        // pick builds a request naming an entry from the browser listing in status, so each step
        // waits until that listing has loaded at the expected path before picking from it.
        assertEquals(202, post("/api/browser/root", seen(status)));
        status = await(s -> "/".equals(s.getJSONObject("browser").opt("path")) && !s.getJSONObject("browser").getBoolean("loading"));
        assertEquals(202, post("/api/browser/enter", pick(seen(status), status, "/#PLAYLISTS")));
        status = await(s -> "/#PLAYLISTS".equals(s.getJSONObject("browser").opt("path")) && !s.getJSONObject("browser").getBoolean("loading"));
        assertEquals(202, post("/api/playlist/open", pick(seen(status), status, "/#PLAYLISTS/Set.m3u")));
        // The device loads the first song with the playlist; select waits for that song.
        return await(s -> s.getJSONObject("playlist").getBoolean("known") && !s.getJSONObject("playlist").getBoolean("loading")
                && "One".equals(s.opt("title")) && !s.getBoolean("preloading") && "/".equals(s.getJSONObject("browser").opt("path")));
    }

    /**
     * Copies seen so the caller's object stays unchanged, then adds key and value; callers chain
     * further puts onto the copy, such as another deviceId.
     */
    static JSONObject update(JSONObject seen, String key, Object value) {
        return new JSONObject(seen.toMap()).put("key", key).put("value", value);
    }

    @Test
    void invalidSettingValuesAreRefused() {
        // Capabilities come straight from the device profiles, so prepare is checked without a
        // server or a device.
        var utrack24 = DeviceProfile.of(DeviceType.UTRACK24, null).capabilities();
        var x32 = DeviceProfile.of(DeviceType.UTRACK_X32, null).capabilities();
        // Each pair is refused for its own reason: a fraction for a count, a string for a flag, an
        // unknown foot switch choice (NEXT_SONG is accepted elsewhere), an unparseable date, an
        // output pair the profile does not accept, a number for the name, and the volume key.
        Object[][] refused = {{"recordingTrackCount", 12.5}, {"autoPlayEnabled", "true"}, {"footSwitch", "JUMP"},
                {"deviceDateTime", "tomorrow"}, {"stereoOutputs44_48kHz", new JSONObject().put("left", 25).put("right", 26)},
                {"deviceName", 7}, {"volume", 3}};
        for (Object[] r : refused) {
            assertThrows(IllegalArgumentException.class, () -> WebSettings.prepare(
                    new JSONObject().put("key", r[0]).put("value", r[1]), utrack24), r[0] + " " + r[1]);
        }
        // The same kind of check against the X32's capabilities refuses this attenuation value,
        // and a request with no value at all is refused too.
        assertThrows(IllegalArgumentException.class, () -> WebSettings.prepare(
                new JSONObject().put("key", "outputAttenuationDb").put("value", 6), x32));
        assertThrows(IllegalArgumentException.class, () -> WebSettings.prepare(
                new JSONObject().put("key", "deviceName"), utrack24));
    }

    @Test
    void everySettingReachesTheDeviceAndRefusalsAnswer409() throws Exception {
        JSONObject seen = seen(connect(MAC));
        JSONObject values = new JSONObject("""
                {"clockSource":2,"footSwitch":"NEXT_SONG","autoPlayEnabled":true,
                "stereoOutputs44_48kHz":{"left":3,"right":4},"deviceName":"Studio"}""");
        // Each value is sent alone and confirmed on the device before the next one, so a slow
        // update cannot mask a later one.
        for (String key : values.keySet()) {
            assertEquals(202, post("/api/settings/update", update(seen, key, values.get(key))), key);
            // Both values are wrapped under one key and compared with similar, so the nested left
            // and right pair compares by content, which JSONObject equality would not do.
            await(s -> new JSONObject().put("v", values.get(key)).similar(new JSONObject()
                    .put("v", s.getJSONObject("settings").getJSONObject("values").get(key))));
        }
        assertEquals(202, post("/api/settings/update", update(seen, "deviceDateTime", "2030-01-02T03:04:05")));
        // Only the date and the tens of minutes are checked, because the simulated clock keeps
        // running after it is set.
        await(s -> s.getJSONObject("settings").getJSONObject("values").getString("deviceDateTime").startsWith("2030-01-02T03:0"));
        // Refusals: another device, format without confirmation.
        assertEquals(409, post("/api/settings/update", update(seen, "clockSource", 1).put("deviceId", X32)));
        assertEquals(409, post("/api/settings/format", seen));

        // MADI on the uTrack-X32, which has no settings snapshots.
        JSONObject x32 = seen(connect(X32));
        assertEquals(202, post("/api/settings/update", update(x32, "madiChannels", 56)));
        await(s -> s.getJSONObject("settings").getJSONObject("expansion").getJSONObject("madi").optInt("madiChannels") == 56);
        // Saving a settings snapshot is a conflict on the X32, which has none.
        assertEquals(409, post("/api/settings/save", x32));
    }

    @Test
    void devicePlaylistChecksRevisionAndMode() throws Exception {
        JSONObject status = connect(MAC), seen = seen(status);
        // No playlist is open yet, so selecting is a conflict.
        assertEquals(409, post("/api/playlist/select", new JSONObject(seen.toMap()).put("index", 0)));
        status = openPlaylist(status);
        JSONObject view = status.getJSONObject("playlist");
        assertEquals("/#PLAYLISTS/Set.m3u", view.getString("path"));
        assertEquals(0, view.getInt("currentIndex"));
        // A selection must name the playlist revision: a stale revision gives 409, index 3 is past
        // the three songs and gives 400, and index 2 is accepted.
        JSONObject select = new JSONObject(seen.toMap()).put("revision", view.getString("revision"));
        assertEquals(409, post("/api/playlist/select", new JSONObject(select.toMap()).put("revision", "old").put("index", 1)));
        assertEquals(400, post("/api/playlist/select", new JSONObject(select.toMap()).put("index", 3)));
        assertEquals(202, post("/api/playlist/select", new JSONObject(select.toMap()).put("index", 2)));
        status = await(s -> "Three".equals(s.opt("title")) && s.getJSONObject("playlist").getInt("currentIndex") == 2);
        // Selecting a song moves currentIndex but leaves the revision unchanged.
        assertEquals(view.getString("revision"), status.getJSONObject("playlist").getString("revision"));
        // The device refuses to leave while playing, and says why.
        await(s -> !s.getBoolean("preloading"));
        assertEquals(202, post("/api/play", new JSONObject(seen.toMap()).put("title", "Three")));
        await(s -> "PLAYING".equals(s.getString("transport")));
        // The exit request is accepted with 202, but the device refuses it while playing; the
        // refusal shows up as exitError while mode stays on, and after a stop the same request
        // succeeds.
        assertEquals(202, post("/api/playlist/exit", select));
        status = await(s -> !s.getJSONObject("playlist").isNull("exitError"));
        assertTrue(status.getJSONObject("playlist").getBoolean("mode"));
        assertEquals(202, post("/api/stop", seen));
        await(s -> "STOPPED".equals(s.getString("transport")));
        assertEquals(202, post("/api/playlist/exit", select));
        await(s -> !s.getJSONObject("playlist").getBoolean("mode") && !s.getJSONObject("playlist").getBoolean("loading"));
    }

    @Test
    void virtualPlaylistLibraryIsSharedAndDiscoverable() throws Exception {
        NetworkInterface lo = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
        // The socket joins the group only on the loopback interface; the 7000 ms timeout makes
        // receive fail instead of blocking forever.
        try (MulticastSocket listener = new MulticastSocket(47631)) {
            listener.joinGroup(new InetSocketAddress("239.255.83.77", 47631), lo);
            listener.setSoTimeout(7000);
            JSONObject library = server.get("/api/playlist/virtual-library");
            // A save must name the revision it replaces, starting from the library's initial
            // revision.
            assertEquals("initial", library.getString("revision"));
            JSONObject song = new JSONObject().put("title", "Two").put("path", "/Songs/Two").put("type", "MULTITRACK")
                    .put("startAction", "DELAYED_PLAY").put("delaySeconds", 3);
            JSONArray playlists = new JSONArray().put(new JSONObject().put("name", "Show").put("songs", new JSONArray().put(song)));
            var saved = server.post("/api/playlist/virtual-library", new JSONObject().put("revision", "initial").put("playlists", playlists));
            assertEquals(200, saved.statusCode());
            String revision = new JSONObject(saved.body()).getString("revision");
            // The import carries a copy of Show plus a new Encore and needs no revision; the
            // merged library holds two playlists, so the copy of Show adds no third.
            JSONArray imported = new JSONArray(playlists.toString()).put(new JSONObject().put("name", "Encore").put("songs", new JSONArray()));
            JSONObject merged = new JSONObject(server.post("/api/playlist/virtual-library",
                    new JSONObject().put("importLocal", true).put("playlists", imported)).body());
            assertEquals(2, merged.getJSONArray("playlists").length());
            assertNotEquals(revision, merged.getString("revision"));

            // Another program finds the library through the announcement on the loopback interface.
            JSONObject announcement;
            DatagramPacket packet;
            // Announcements from other servers on the same group are skipped until one names this
            // server's HTTP port; each packet gets a fresh buffer and is decoded only up to its
            // length.
            do {
                packet = new DatagramPacket(new byte[2048], 2048);
                listener.receive(packet);
                announcement = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            } while (announcement.optInt("port") != server.httpPort);
            assertTrue(announcement.getBoolean("virtualPlaylists"));
            // The library is fetched from the sender's address with the announced port and path,
            // as another program on the machine would do.
            HttpResponse<String> shared = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://"
                    + packet.getAddress().getHostAddress() + ":" + announcement.getInt("port") + announcement.getString("path"))).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals("Encore", new JSONObject(shared.body()).getJSONArray("playlists").getJSONObject(1).getString("name"));
        }
    }

    @Test
    void armedVirtualPlaylistStartsEachSongByItsAction() throws Exception {
        JSONObject status = connect(MAC), seen = seen(status);
        // Paths are accepted with or without a leading slash; the three songs cover the three
        // start actions, with one second of delay for One.
        JSONObject arm = new JSONObject(seen.toMap()).put("name", "Show").put("songs", new JSONArray()
                .put(new JSONObject().put("path", "/Songs/Two").put("startAction", "PLAY").put("delaySeconds", 0))
                .put(new JSONObject().put("path", "Songs/One").put("startAction", "DELAYED_PLAY").put("delaySeconds", 1))
                .put(new JSONObject().put("path", "/Songs/Three").put("startAction", "WAIT").put("delaySeconds", 0)));
        openPlaylist(status);
        // Arming needs the device playlist opened just before it, and it answers 200 rather than
        // 202.
        assertEquals(200, post("/api/playlist/virtual-start-modes", arm));
        // Two is cued and plays at once; at its end One is cued and counts down; then Three waits.
        await(s -> "Two".equals(s.opt("title")) && "PLAYING".equals(s.getString("transport")));
        // While the countdown runs, One is cued but the transport stays stopped.
        status = await(s -> "One".equals(s.opt("title")) && s.getJSONObject("virtualPlaylist").getInt("countdownSeconds") == 1);
        assertEquals("STOPPED", status.getString("transport"));
        assertEquals("Show", status.getJSONObject("virtualPlaylist").getString("name"));
        await(s -> "One".equals(s.opt("title")) && "PLAYING".equals(s.getString("transport")));
        await(s -> "Three".equals(s.opt("title")) && !s.getBoolean("preloading"));
        // A full second passes after Three is cued, and it is still stopped with no countdown, so
        // WAIT never starts a song on its own.
        Thread.sleep(1000);
        status = server.get("/api/status");
        assertEquals("STOPPED", status.getString("transport"));
        assertEquals(0, status.getJSONObject("virtualPlaylist").getInt("countdownSeconds"));
    }
}
