/*
 * Runs the device jobs end to end: HTTP requests go to a TestServer, through its backend and
 * DeviceManager, to a UTrackSimulator. The simulator holds a master and a slave that share one
 * folder as their USB drive. Most jobs answer 202 at once, and the test then waits on the
 * published status for the device's confirmation. Each test gets a new temporary home, drive,
 * simulator and server. The discovery port property must be set before the server starts.
 */
package com.js.uremoteweb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.js.uremote.device.DeviceManager;
import com.js.uremote.device.DeviceRecord;
import com.js.uremote.device.DeviceType;
import com.js.uremote.device.SyncStatus;
import com.js.uremotecontrol.JavaSoundMidiControl;
import device.UTrackSimulator;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.sound.midi.ShortMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The device jobs through HTTP, the server, the backend, the manager and the stand-in. */
class DeviceJobsTest {
    /**
     * The simulator serves a MASTER device at MAC and a SLAVE at SLAVE.
     */
    static final String MAC = "02:00:00:00:00:01", SLAVE = "02:00:00:00:00:02";
    /**
     * home is the temporary user home, and usb is the folder both simulated devices use as their
     * drive.
     */
    Path home, usb;
    UTrackSimulator sim;
    TestServer server;

    @BeforeEach
    void start() throws IOException {
        home = TestServer.tempHome();
        usb = home.resolve("usb");
        // Alpha has two mono 20 s tracks and Beta one mono 30 s track, while Gamma is a single
        // stereo 10 s file at the drive's top level.
        track(usb.resolve("Songs/Alpha/Track01.wav"), 1, 20);
        track(usb.resolve("Songs/Alpha/Track02.wav"), 1, 20);
        track(usb.resolve("Songs/Beta/Track01.wav"), 1, 30);
        track(usb.resolve("Stereo/Gamma.wav"), 2, 10);
        sim = UTrackSimulator.start(0, new UTrackSimulator.Spec("Stage", MAC, "UTRACK24", "MASTER", "A", null, usb),
                new UTrackSimulator.Spec("Follower", SLAVE, "UTRACK24", "SLAVE", "A", 1, usb));
        // The server reads this port at start, so it has to be set before TestServer.start to find
        // the simulator.
        System.setProperty("uremote.discovery.port", Integer.toString(sim.discoveryPort()));
        server = TestServer.start();
    }

    @AfterEach
    void stop() {
        // The server is closed before the simulator so it stops using the devices first.
        server.close();
        sim.close();
    }

    /** A silent 16-bit 8 kHz WAV of the given length; the data is a sparse region. */
    static void track(Path file, int channels, int seconds) throws IOException {
        Files.createDirectories(file.getParent());
        // The data size is 8000 samples × 2 bytes × channels × seconds; mono 20 s gives 320000
        // bytes, and stereo 10 s gives 320000 too.
        int data = 8000 * 2 * channels * seconds;
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // A standard 44-byte PCM header: RIFF size 36 + data, a 16-byte fmt chunk, format 1, the
        // channel count, 8000 Hz, a byte rate of 16000 per channel, a block align of 2 per
        // channel, 16 bits, then the data size.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) channels).putInt(8000).putInt(16000 * channels).putShort((short) (2 * channels))
                .putShort((short) 16).put("data".getBytes()).putInt(data);
        try (RandomAccessFile f = new RandomAccessFile(file.toFile(), "rw")) {
            f.write(b.array());
            // setLength grows the file to header plus data without writing any sample bytes.
            f.setLength(44 + data);
        }
    }

    /**
     * Waits through the server until a published status satisfies the condition, and returns that
     * status.
     */
    JSONObject await(Predicate<JSONObject> condition) throws Exception {
        return server.awaitStatus(condition);
    }

    int post(String path, JSONObject body) throws IOException {
        return server.post(path, body).statusCode();
    }

    /** The request body the pages send: the device, connection and song they saw. */
    static JSONObject seen(JSONObject status) {
        // The title is added so that requests fail if the page saw a different song.
        return TestServer.seen(status).put("title", status.opt("title"));
    }

    /** Runs a browser action on the item at path in the listing the status shows. */
    JSONObject browser(String action, String path, Predicate<JSONObject> until) throws Exception {
        // Waits for the listing to finish loading first, because pick looks up the path in the
        // items the status shows.
        JSONObject status = await(s -> !s.getJSONObject("browser").getBoolean("loading"));
        // 202 only means the job was accepted; its result is seen by awaiting the until condition.
        assertEquals(202, post("/api/browser/" + action, TestServer.pick(seen(status), status, path)));
        return await(until);
    }

    /**
     * Goes to the root, enters the folder and opens the item; a path ending in .wav opens as a
     * song, anything else as a multitrack.
     */
    JSONObject open(String folder, String song) throws Exception {
        browser("root", null, s -> "/".equals(s.getJSONObject("browser").opt("path")));
        browser("enter", folder, s -> folder.equals(s.getJSONObject("browser").opt("path")));
        // The expected title is the last path part without ".wav", so "/Songs/Alpha" gives "Alpha"
        // and "/Stereo/Gamma.wav" gives "Gamma".
        String title = song.substring(song.lastIndexOf('/') + 1).replace(".wav", "");
        return browser(song.endsWith(".wav") ? "song" : "multitrack", song,
                s -> title.equals(s.opt("title")) && !s.getBoolean("preloading"));
    }

    /**
     * True when the latest transport feedback is for this action and the device has confirmed it.
     */
    static boolean confirmed(JSONObject s, String action) {
        JSONObject feedback = s.optJSONObject("transportAction");
        return feedback != null && feedback.getString("action").equals(action) && feedback.getString("status").equals("CONFIRMED");
    }

    /** A status WebSocket, which also lets the server run its background USB index. */
    static final class Socket implements WebSocket.Listener {
        /**
         * Only complete messages are queued; part gathers the fragments of the message being
         * received.
         */
        final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        final StringBuilder part = new StringBuilder();
        final WebSocket socket;

        Socket(TestServer server) {
            socket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:"
                    + server.websocketPort + "/status?token=" + server.token), this).join();
        }

        @Override public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            part.append(data);
            // A message is queued only on its last fragment, and part is then cleared for the next
            // one.
            if (last) { messages.add(part.toString()); part.setLength(0); }
            // Asks for one more message; without this request no later onText calls arrive.
            ws.request(1);
            // A null result lets the WebSocket reclaim the data at once, which is fine because it
            // was copied into part.
            return null;
        }

        JSONObject next(Predicate<JSONObject> condition) throws InterruptedException {
            // Polls every 100 ms for up to 10 s, and messages that don't match are dropped.
            for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; ) {
                String text = messages.poll(100, TimeUnit.MILLISECONDS);
                if (text != null && condition.test(new JSONObject(text))) return new JSONObject(text);
            }
            throw new AssertionError("No matching WebSocket message.");
        }

        /**
         * abort closes the socket without a closing handshake.
         */
        void close() { socket.abort(); }
    }

    @Test
    void discoversConnectsRemembersAndDisconnects() throws Exception {
        JSONObject status = server.connect(MAC);
        assertEquals(MAC, status.getString("deviceId"));
        assertEquals("STOPPED", status.getString("transport"));
        assertEquals("UTRACK24", status.getJSONObject("deviceProfile").getString("detectedType"));
        assertEquals("MASTER", status.getJSONObject("sync").getString("role"));
        // Connecting stores the device as known and turns auto-connect on.
        JSONObject prefs = server.get("/api/app/connection");
        assertTrue(prefs.getBoolean("autoConnect"));
        assertEquals(MAC, prefs.getJSONArray("knownDevices").getJSONObject(0).getString("id"));
        assertTrue(prefs.getJSONArray("knownDevices").getJSONObject(0).getBoolean("connected"));
        assertEquals(200, post("/api/disconnect", new JSONObject()));
        // After a disconnect, both the connection and its target are cleared.
        await(s -> !s.getBoolean("connected") && s.isNull("connectionTargetId"));
        assertEquals(200, post("/api/app/connection", new JSONObject().put("autoConnect", false)));
        // The preference is written to connection.json under the temporary home.
        assertFalse(new JSONObject(Files.readString(home.resolve(".uremotemanage/connection.json"))).getBoolean("autoConnect"));
        assertEquals(200, post("/api/app/connection/forget", new JSONObject().put("deviceId", MAC)));
        assertTrue(server.get("/api/app/connection").getJSONArray("knownDevices").isEmpty());
    }

    @Test
    void autoConnectsToTheRememberedDeviceAtStart() throws Exception {
        server.connect(MAC);
        // A new server on the same home reads the remembered device and connects without being
        // asked.
        server.close();
        server = TestServer.start();
        assertEquals(MAC, await(s -> s.getBoolean("connected")).getString("deviceId"));
    }

    @Test
    void transportIsConfirmedByTheDevice() throws Exception {
        server.connect(MAC);
        JSONObject status = open("/Songs", "/Songs/Alpha");
        // The multitrack's duration is that of its 20 s tracks.
        assertEquals(20, status.getInt("durationSeconds"));
        assertEquals(202, post("/api/play", seen(status)));
        status = await(s -> "PLAYING".equals(s.getString("transport")) && confirmed(s, "play"));
        // A status after confirmed playback carries a position sample id.
        assertTrue(status.has("positionSampleId"));
        assertEquals(202, post("/api/pause", seen(status)));
        status = await(s -> "PAUSED".equals(s.getString("transport")) && confirmed(s, "pause"));
        // Playing with positionSeconds starts from 15 s, so elapsed reaches at least 15.
        assertEquals(202, post("/api/play", seen(status).put("positionSeconds", 15)));
        status = await(s -> s.getInt("elapsedSeconds") >= 15 && confirmed(s, "play"));
        assertEquals(202, post("/api/next", seen(status)));
        // Next moves to the following folder, Beta.
        status = await(s -> "Beta".equals(s.opt("title")) && !s.getBoolean("preloading"));
        assertEquals(202, post("/api/stop", seen(status)));
        await(s -> "STOPPED".equals(s.getString("transport")) && confirmed(s, "stop"));
    }

    @Test
    void recordsWithMarkersAndConfirmedStop() throws Exception {
        JSONObject status = server.connect(MAC);
        assertEquals(202, post("/api/record", seen(status)));
        status = await(s -> s.getBoolean("recording"));
        String name = status.getString("recordingName");
        assertEquals(202, post("/api/marker", seen(status).put("recordingName", name)));
        status = await(s -> s.getInt("recordingMarkerCount") == 1);
        // While recording, a plain stop is refused with 409; the stop must name the recording and
        // set recordingStop.
        assertEquals(409, post("/api/stop", seen(status)));
        assertEquals(202, post("/api/stop", seen(status).put("recordingStop", true).put("recordingName", name)));
        // Once stopped, the recording becomes the current title.
        await(s -> !s.getBoolean("recording") && name.equals(s.opt("title")));
        // The marker is written as one line of markers.txt in the recording's folder.
        assertEquals(1, Files.readAllLines(usb.resolve(name).resolve("markers.txt")).size());
    }

    @Test
    void mappedMidiNoteRecordsOnTheConnectedDevice() throws Exception {
        // The lambda reads the field server when called, so the MIDI control follows the server
        // started below and not the closed one.
        server.close();
        MidiControlTest.Pad pad = new MidiControlTest.Pad();
        try (JavaSoundMidiControl midi = new JavaSoundMidiControl(() -> server.runtime.backend().state(), () -> List.of(pad))) {
            server = TestServer.start(null, midi, null);
            server.connect(MAC);
            String input = server.get("/api/midi/status").getJSONArray("inputs").getJSONObject(0).getString("id");
            assertEquals(200, post("/api/midi/input", new JSONObject().put("inputId", input)));
            // Maps note 64 on channel 1, with value -1, to the record action.
            assertEquals(200, post("/api/midi/mapping", new JSONObject().put("action", "record").put("type", "note")
                    .put("channel", 1).put("number", 64).put("value", -1)));
            assertEquals(200, post("/api/midi/enabled", new JSONObject().put("enabled", true)));
            // ShortMessage counts channels from 0, so channel 0 here is the mapping's channel 1.
            pad.send(ShortMessage.NOTE_ON, 0, 64, 100);
            await(s -> s.getBoolean("recording"));
        }
    }

    @Test
    void loopsBetweenInAndOut() throws Exception {
        server.connect(MAC);
        JSONObject status = open("/Songs", "/Songs/Alpha");
        assertTrue(status.getJSONObject("loop").getBoolean("supported"));
        // Sets a loop from 5 s to 7 s.
        assertEquals(202, post("/api/loop", seen(status).put("startSeconds", 5).put("endSeconds", 7)));
        status = await(s -> s.getJSONObject("loop").getBoolean("enabled"));
        assertEquals(5, status.getJSONObject("loop").getInt("startSeconds"));
        assertEquals(202, post("/api/play", seen(status).put("positionSeconds", 6)));
        // Playing from 6 s, inside the loop, shows an elapsed time of 5 s once playback has
        // wrapped back to the loop start.
        await(s -> s.getJSONObject("loop").optBoolean("playbackInLoop") && s.getInt("elapsedSeconds") == 5);
        // A start and end of 0 turn the loop off.
        assertEquals(202, post("/api/loop", seen(status).put("startSeconds", 0).put("endSeconds", 0)));
        await(s -> !s.getJSONObject("loop").getBoolean("enabled"));
    }

    @Test
    void metersAndMeterDiagnostics() throws Exception {
        server.connect(MAC);
        // Meter messages come over the status WebSocket, so one is opened before waiting for them.
        Socket socket = new Socket(server);
        try {
            socket.next(m -> "meters".equals(m.optString("type")) && m.getJSONObject("meters").getBoolean("available"));
            // Starting a capture returns an id, and later reads pass it in the X-Meter-Capture
            // header.
            String capture = new JSONObject(server.send("POST", "/api/meters/diagnostics", "{}").body()).getString("captureId");
            JSONObject connection = TestServer.poll(10, () -> new JSONObject(server.send("GET", "/api/meters/diagnostics", null,
                    "X-Meter-Capture", capture).body()).getJSONObject("connection"), c -> c.getInt("frames") >= 2);
            // The capture saw at least two frames on the same connection.
            assertFalse(connection.getBoolean("connectionChanged"));
        } finally {
            socket.close();
        }
    }

    @Test
    void browsesSearchesTheWholeDriveAndDeletes() throws Exception {
        server.connect(MAC);
        // The open socket lets the server run the background USB index that the search needs.
        Socket socket = new Socket(server);
        try {
            JSONObject status = browser("root", null, s -> "/".equals(s.getJSONObject("browser").opt("path")));
            assertEquals(202, post("/api/browser/index-refresh", seen(status)));
            // Search is used only after the index reports it is complete.
            TestServer.poll(10, () -> server.get("/api/browser/index"), index -> index.getBoolean("complete"));
            // The search for "gam" covers the whole drive and finds the file in /Stereo, not only
            // the folder on show.
            JSONArray found = server.get("/api/browser/search?q=gam").getJSONArray("items");
            assertEquals("/Stereo/Gamma.wav", found.getJSONObject(0).getString("path"));
            // Locating a found path makes its folder the current listing.
            assertEquals(202, post("/api/browser/locate", seen(status).put("path", "/Stereo/Gamma.wav")));
            await(s -> "/Stereo".equals(s.getJSONObject("browser").opt("path")) && !s.getJSONObject("browser").getBoolean("loading"));
            assertEquals(202, post("/api/browser/open-indexed", seen(status).put("path", "/Stereo/Gamma.wav")));
            await(s -> "Gamma".equals(s.opt("title")) && !s.getBoolean("preloading"));
            browser("root", null, s -> "/".equals(s.getJSONObject("browser").opt("path")));
            browser("enter", "/Songs", s -> "/Songs".equals(s.getJSONObject("browser").opt("path")));
            status = await(s -> !s.getJSONObject("browser").getBoolean("loading"));
            // Deletion needs the confirmation flags and the path picked from the listing on show.
            assertEquals(202, post("/api/browser/delete", TestServer.pick(seen(status), status, "/Songs/Beta")
                    .put("confirmDeletion", true).put("confirmPlaylistWarning", true).put("playlistMode", false)));
            await(s -> !s.getJSONObject("browser").toString().contains("/Songs/Beta"));
            assertFalse(Files.exists(usb.resolve("Songs/Beta")));
        } finally {
            socket.close();
        }
    }

    @Test
    void mixerChangesAndSavesToTheSong() throws Exception {
        server.connect(MAC);
        JSONObject status = open("/Songs", "/Songs/Alpha");
        // Sets channel 1's fader to -10 dB.
        assertEquals(202, post("/api/mixer/update", seen(status).put("recording", false).put("channelIndex", 1)
                .put("key", "faderDb").put("value", -10)));
        status = await(s -> s.getJSONObject("mixer").getJSONArray("channels").getJSONObject(1).getDouble("faderDb") == -10);
        // -10 dB is stored as raw 800.
        assertEquals(800, status.getJSONObject("mixer").getJSONArray("channels").getJSONObject(1).getInt("faderRaw"));
        JSONArray signature = new JSONArray();
        for (Object o : status.getJSONObject("mixer").getJSONArray("channels")) {
            JSONObject c = (JSONObject) o;
            // The signature lists solo, mute, raw pan and raw fader for each channel, in channel
            // order.
            signature.put(new JSONArray().put(c.get("solo")).put(c.get("mute")).put(c.get("panRaw")).put(c.get("faderRaw")));
        }
        // The save returns 200 rather than 202, and carries the signature of the mixer the page
        // saw.
        assertEquals(200, post("/api/mixer/save", seen(status).put("mixerSignature", signature.toString())));
    }

    @Test
    void settingsSnapshotAndFormat() throws Exception {
        JSONObject status = server.connect(MAC);
        assertEquals(202, post("/api/settings/update", seen(status).put("key", "playbackMode").put("value", "REPEAT")));
        await(s -> "REPEAT".equals(s.getJSONObject("settings").getJSONObject("values").opt("playbackMode")));
        // The saved snapshot holds REPEAT, so loading it after the change to SINGLE brings REPEAT
        // back.
        assertEquals(202, post("/api/settings/save", seen(status)));
        assertEquals(202, post("/api/settings/update", seen(status).put("key", "playbackMode").put("value", "SINGLE")));
        await(s -> "SINGLE".equals(s.getJSONObject("settings").getJSONObject("values").opt("playbackMode")));
        assertEquals(202, post("/api/settings/load", seen(status)));
        await(s -> "REPEAT".equals(s.getJSONObject("settings").getJSONObject("values").opt("playbackMode")));
        assertEquals(202, post("/api/settings/format", seen(status).put("confirmFormat", true)));
        // Formatting leaves a ready drive with no songs, and the folder below is empty.
        await(s -> s.getJSONObject("settings").getBoolean("noSongs") && "READY".equals(s.getJSONObject("settings").opt("usbDriveStatus")));
        try (var left = Files.list(usb)) {
            assertEquals(0, left.count());
        }
    }

    @Test
    void deviceErrorsAreShownAndDismissed() throws Exception {
        server.connect(MAC);
        sim.device(0).injectError("USB", "Drive too slow.");
        JSONObject status = await(s -> s.has("deviceError"));
        // The message joins the error's category and text with a space.
        assertEquals("USB Drive too slow.", status.getJSONObject("deviceError").getString("message"));
        var reply = server.post("/api/error/dismiss", new JSONObject().put("errorId", status.getLong("errorId")));
        assertTrue(new JSONObject(reply.body()).getBoolean("dismissed"));
        await(s -> !s.has("deviceError"));
    }

    @Test
    void supersededIntentIsCancelledAndMinusOneIsUnconditional() throws Exception {
        RemoteBackend backend = server.runtime.backend();
        // Waits until discovery lists the device, so connect can find it.
        await(s -> s.getJSONArray("devices").toString().contains(MAC));
        // The version is taken before the disconnect, so the disconnect makes it outdated.
        long intent = backend.connectionIntentVersion();
        backend.disconnect();
        // A connect carrying an outdated intent version is cancelled and leaves nothing connected.
        assertThrows(CancellationException.class, () -> backend.connect(MAC, intent));
        assertFalse(backend.state().connected());
        // The connect without a version is not checked against the intent and succeeds.
        backend.connect(MAC);
        assertTrue(backend.state().connected());
    }

    @Test
    void lostLinkReconnectsAndOldSessionCommandsAreRefused() throws Exception {
        String first = server.connect(MAC).getString("connectionId");
        // The command is built while the first connection is up.
        RemoteBackend.TransportCommand stop = server.runtime.backend().transportCommand("stop", 0, false);
        sim.device(0).dropConnections();
        // The backend reconnects on its own, and the new connection has a different connectionId.
        JSONObject status = await(s -> s.getBoolean("connected") && !first.equals(s.optString("connectionId")));
        assertEquals(MAC, status.getString("deviceId"));
        // A command built for the old connection fails on run instead of acting on the new one.
        IOException refused = assertThrows(IOException.class, stop::run);
        assertEquals("Action cancelled because the connection changed.", refused.getMessage());
        // A command built after the reconnect runs normally.
        server.runtime.backend().transportCommand("stop", 0, false).run();
    }

    @Test
    void syncSlaveRefusesTransportAndBrowsing() throws Exception {
        JSONObject status = server.connect(SLAVE);
        assertEquals("SLAVE", status.getJSONObject("sync").getString("role"));
        assertTrue(status.getJSONObject("sync").getBoolean("masterPresent"));
        // A sync slave refuses transport and browsing with 409 over HTTP, and the backend throws
        // IllegalStateException for the same actions.
        assertEquals(409, post("/api/record", seen(status).put("deviceId", SLAVE)));
        assertEquals(409, post("/api/browser/root", seen(status).put("deviceId", SLAVE)));
        assertThrows(IllegalStateException.class, () -> server.runtime.backend().record());
    }

    @Test
    void aRefusingGuardBlocksControl() {
        DeviceManager manager = new DeviceManager();
        // A guard that returns false refuses control for every connect.
        manager.setControlGuard(() -> false);
        var stage = new DeviceRecord(MAC, "127.0.0.1", sim.device(0).controlPort(), "Stage", DeviceType.UTRACK24, SyncStatus.unknown());
        IOException refused = assertThrows(IOException.class, () -> manager.connect(stage, -1));
        assertEquals("A valid license is required.", refused.getMessage());
        manager.close();
    }

    @Test
    void disconnectCancelsAPendingConnect() throws Exception {
        // This listener never answers, which keeps the connect pending long enough to cancel it.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            DeviceManager manager = new DeviceManager();
            var mute = new DeviceRecord("02:00:00:00:00:09", "127.0.0.1", silent.getLocalPort(), "Mute", DeviceType.UTRACK24, SyncStatus.unknown());
            AtomicReference<Throwable> failure = new AtomicReference<>();
            // The connect runs on its own thread because it blocks, and any failure is kept for
            // the assertions.
            Thread connecting = Thread.ofVirtual().start(() -> {
                try { manager.connect(mute, -1); } catch (IOException | RuntimeException e) { failure.set(e); }
            });
            // disconnectManually is called only once the manager reports it is connecting.
            TestServer.poll(10, manager::isConnecting, busy -> busy);
            manager.disconnectManually();
            connecting.join(5000);
            // The pending connect ends with CancellationException, and the manager is left with no
            // target.
            assertTrue(failure.get() instanceof CancellationException, String.valueOf(failure.get()));
            assertFalse(manager.isConnecting());
            assertEquals(null, manager.getConnectionTarget());
            manager.close();
        }
    }
}
