/*
 * Exercises the MIDI control through the web server's /api/midi endpoints, using Pad, an in-memory
 * input device, as the only input JavaSoundMidiControl can see. Each test gets a fresh temporary
 * home and builds the control with a state supplier that reads the server's backend and a device
 * list holding only the pad, then starts the server with that control. Selecting the input through
 * the API opens the pad and attaches a receiver through the transmitter Pad hands out. From then
 * on Pad.send feeds ShortMessages straight into the control. The tests cover learning, mapping
 * edits, enabling, trigger matching, export and import persistence, and the stillCurrent checks
 * given to the transport dispatcher.
 */
package com.js.uremoteweb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;

import com.js.uremotecontrol.JavaSoundMidiControl;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MidiControlTest {
    /** The test's MIDI input: what it sends reaches the receiver that the control attached. */
    static final class Pad implements MidiDevice {
        /**
         * MidiDevice.Info has only a protected constructor, hence the empty anonymous subclass;
         * its name is what status reports for the input, as the first test asserts.
         */
        final Info info = new Info("Test Pad", "JUnit", "test input", "1") { };
        /**
         * Written by whichever thread calls setReceiver on a handed-out transmitter and read by
         * send on the test thread, hence volatile; it stays null until the control attaches, so
         * send needs the input selected first.
         */
        volatile Receiver receiver;
        /**
         * The tests read this to prove that selecting the input through the API opened the device.
         */
        volatile boolean open;

        /**
         * MIDI channels are 0-based here but 1-based in the API, so channel 0 becomes channel 1 in
         * a learned mapping; the timestamp -1 means no timestamp in javax.sound.midi, and the
         * attached receiver is called directly on the caller's thread.
         */
        void send(int command, int channel, int data1, int data2) throws Exception {
            receiver.send(new ShortMessage(command, channel, data1, data2), -1);
        }

        @Override public Info getDeviceInfo() { return info; }
        @Override public void open() { open = true; }
        /**
         * Dropping the receiver on close leaves the pad with no path into the control once the
         * control has closed it.
         */
        @Override public void close() { open = false; receiver = null; }
        @Override public boolean isOpen() { return open; }
        @Override public long getMicrosecondPosition() { return -1; }
        /**
         * No receivers and an unlimited number of transmitters (-1) make this an input-only
         * device, which getReceiver backs by always throwing.
         */
        @Override public int getMaxReceivers() { return 0; }
        @Override public int getMaxTransmitters() { return -1; }
        @Override public Receiver getReceiver() throws MidiUnavailableException { throw new MidiUnavailableException(); }
        @Override public List<Receiver> getReceivers() { return List.of(); }
        @Override public List<Transmitter> getTransmitters() { return List.of(); }
        /**
         * Every call returns a new transmitter, but all of them share the pad's single receiver
         * field, so the last setReceiver wins; closing a transmitter clears nothing, only the
         * device's close does.
         */
        @Override public Transmitter getTransmitter() {
            return new Transmitter() {
                @Override public void setReceiver(Receiver target) { receiver = target; }
                @Override public Receiver getReceiver() { return receiver; }
                @Override public void close() { }
            };
        }
    }

    private Path home;
    private final Pad pad = new Pad();
    private TestServer server;
    private JavaSoundMidiControl midi;

    @BeforeEach
    void start() throws Exception {
        home = TestServer.tempHome();
        // The server field is still null at this point; the lambda dereferences it only when the
        // control asks for state, which is after the next line has assigned it, and the device
        // supplier returns the same pad on every call.
        midi = new JavaSoundMidiControl(() -> server.runtime.backend().state(), () -> List.of(pad));
        server = TestServer.start(null, midi, null);
    }

    @AfterEach
    void stop() {
        // The server is closed before the control it was given.
        server.close();
        midi.close();
    }

    /**
     * Fails the test on any status other than 200, with the operation and the response body in the
     * message, so refusal tests use status instead.
     */
    private JSONObject post(String operation, JSONObject body) throws Exception {
        var response = server.post("/api/midi/" + operation, body);
        assertEquals(200, response.statusCode(), operation + " " + response.body());
        return new JSONObject(response.body());
    }

    private int status(String operation, JSONObject body) throws Exception {
        return server.post("/api/midi/" + operation, body).statusCode();
    }

    /**
     * Builds the same JSON shape that requests send and that status and export return. A learned
     * note carries value -1, and such a mapping fires at velocity 12 or 90 but not at velocity 0.
     */
    private static JSONObject mapping(String action, String type, int channel, int number, int value) {
        return new JSONObject().put("action", action).put("type", type).put("channel", channel)
                .put("number", number).put("value", value);
    }

    @Test
    void learnMapImportAndTriggerTheTransport() throws Exception {
        JSONObject status = server.get("/api/midi/status");
        // The input id is read from status rather than built, so the test does not depend on how
        // the control forms ids.
        String id = status.getJSONArray("inputs").getJSONObject(0).getString("id");
        assertEquals("Test Pad", status.getJSONArray("inputs").getJSONObject(0).getString("name"));
        // Refresh re-reads the device list; the supplier returns the same pad, so the id taken
        // above stays valid.
        post("refresh", new JSONObject());
        assertTrue(post("input", new JSONObject().put("inputId", id)).getBoolean("inputOpen"));
        assertTrue(pad.open);

        assertEquals("play", post("learn", new JSONObject().put("action", "play")).getString("learning"));
        // Learning takes the first message: channel 0 becomes channel 1, note 60 is kept and the
        // velocity of 100 is not, giving value -1.
        pad.send(ShortMessage.NOTE_ON, 0, 60, 100);
        status = server.get("/api/midi/status");
        assertTrue(status.isNull("learning"));
        assertTrue(mapping("play", "note", 1, 60, -1).similar(status.getJSONArray("mappings").getJSONObject(0)));
        post("learn", new JSONObject().put("action", "stop"));
        // A pending learn for stop is dropped by cancel without adding a mapping, so the count
        // below is still the learned note plus the new cc mapping.
        assertTrue(post("cancel", new JSONObject()).isNull("learning"));
        assertEquals(2, post("mapping", mapping("next", "cc", 2, 20, 127)).getJSONArray("mappings").length());
        // Clearing by action removes only the next mapping and leaves play.
        assertEquals(1, post("clear", new JSONObject().put("action", "next")).getJSONArray("mappings").length());

        // Through the web server's dispatcher: with no uTrack connected the action is refused.
        assertTrue(post("enabled", new JSONObject().put("enabled", true)).getBoolean("enabled"));
        // Dispatch now goes through the server's own dispatcher and completes asynchronously, so
        // status is polled until lastResult appears; with no device connected it reports a refusal
        // for play.
        pad.send(ShortMessage.NOTE_ON, 0, 60, 90);
        assertTrue(TestServer.poll(5, () -> server.get("/api/midi/status"), s -> !s.isNull("lastResult"))
                .getString("lastResult").startsWith("play: No"));

        // A raw request is used here because the Content-Disposition header is needed, which
        // server.get does not return.
        var export = server.send("GET", "/api/midi/export", null);
        assertTrue(export.headers().firstValue("Content-Disposition").orElseThrow().contains("uremote-midi.json"));
        JSONObject config = new JSONObject(export.body());
        assertEquals(id, config.getString("inputId"));
        // Import replaces the whole configuration, so the round trip must equal the edited export
        // exactly, including the disabled flag and the single program mapping on channel 16.
        config.put("enabled", false).put("mappings", new JSONArray().put(mapping("record", "program", 16, 5, -1)));
        assertFalse(post("import", config).getBoolean("enabled"));
        JSONObject imported = server.get("/api/midi/export");
        assertTrue(config.similar(imported), imported.toString());
        assertTrue(imported.similar(new JSONObject(Files.readString(home.resolve(".uremotemanage/midi-control.json")))));
        // A new control reads the saved file from the same home when it is built; its device list
        // is empty, so the saved input id cannot be found and snapshot reports it unavailable.
        try (JavaSoundMidiControl reloaded = new JavaSoundMidiControl(() -> null, List::of)) {
            assertTrue(imported.similar(reloaded.exportConfiguration()));
            assertEquals("The selected MIDI input is not available.", reloaded.snapshot().getString("inputError"));
        }
    }

    @Test
    void invalidRequestsAreRefusedAndChangeNothing() throws Exception {
        // No input has been selected in this test, so learning is a conflict (409) rather than a
        // bad request.
        assertEquals(409, status("learn", new JSONObject().put("action", "play")));
        assertEquals(400, status("input", new JSONObject().put("inputId", "missing")));
        assertEquals(400, status("learn", new JSONObject().put("action", "dance")));
        // Channel 17 is outside the 1 to 16 range that MIDI allows.
        assertEquals(400, status("mapping", mapping("play", "note", 17, 60, -1)));
        post("mapping", mapping("stop", "cc", 1, 1, 127));
        // A fractional number fails the whole import, so the stop mapping added just before it
        // survives and the count stays 1.
        assertEquals(400, status("import", new JSONObject().put("mappings", new JSONArray()
                .put(mapping("play", "cc", 1, 2, 127).put("number", 2.5)))));
        JSONObject status = server.get("/api/midi/status");
        assertEquals(1, status.getJSONArray("mappings").length());
        // The same trigger moves to the new action.
        JSONArray moved = post("mapping", mapping("next", "cc", 1, 1, 127)).getJSONArray("mappings");
        assertEquals(1, moved.length());
        assertEquals("next", moved.getJSONObject(0).getString("action"));
    }

    /**
     * Records each dispatcher call, including the stillCurrent check, so it can be inspected after
     * later changes.
     */
    private record Call(String action, String deviceId, BooleanSupplier stillCurrent) { }

    @Test
    void matchingAndStillCurrent() throws Exception {
        BlockingQueue<Call> calls = new LinkedBlockingQueue<>();
        // The replacement dispatcher answers with an already completed future, which is why
        // lastResult later reads as sent.
        midi.setTransportDispatcher((action, deviceId, stillCurrent) -> {
            calls.add(new Call(action, deviceId, stillCurrent));
            return CompletableFuture.completedFuture(null);
        });
        post("input", new JSONObject().put("inputId", server.get("/api/midi/status")
                .getJSONArray("inputs").getJSONObject(0).getString("id")));
        post("mapping", mapping("stop", "cc", 3, 7, 127));
        post("mapping", mapping("play", "note", 1, 60, -1));
        // Channel index 2 is API channel 3, so this matches the stop mapping exactly, yet it
        // dispatches nothing while the control is disabled.
        pad.send(ShortMessage.CONTROL_CHANGE, 2, 7, 127);
        assertNull(calls.poll(), "disabled control dispatches nothing");
        post("enabled", new JSONObject().put("enabled", true));

        // Each message differs from a mapping in one respect: the cc value 0 instead of 127,
        // channel index 1 instead of 2, a note-on with velocity 0, and a note-off.
        pad.send(ShortMessage.CONTROL_CHANGE, 2, 7, 0);
        pad.send(ShortMessage.CONTROL_CHANGE, 1, 7, 127);
        pad.send(ShortMessage.NOTE_ON, 0, 60, 0);
        pad.send(ShortMessage.NOTE_OFF, 0, 60, 64);
        assertNull(calls.poll(), "other value, other channel, note-on at velocity 0 and note-off do not match");

        pad.send(ShortMessage.CONTROL_CHANGE, 2, 7, 127);
        // The dispatcher may run on another thread, so the queue is polled with a timeout.
        Call stop = calls.poll(1, TimeUnit.SECONDS);
        assertEquals("stop", stop.action());
        // No uTrack is connected in this test, so the dispatcher is handed a null device id.
        assertNull(stop.deviceId());
        pad.send(ShortMessage.NOTE_ON, 0, 60, 12);
        Call play = calls.poll(1, TimeUnit.SECONDS);
        assertEquals("play", play.action());
        assertTrue(stop.stillCurrent().getAsBoolean() && play.stillCurrent().getAsBoolean());
        assertEquals("play: sent.", server.get("/api/midi/status").getString("lastResult"));

        // Changing the stop mapping's value keeps its trigger but makes the earlier stop call
        // stale, while the play call stays current: staleness is tracked per mapping.
        post("mapping", mapping("stop", "cc", 3, 7, 100));
        assertFalse(stop.stillCurrent().getAsBoolean());
        assertTrue(play.stillCurrent().getAsBoolean());
        post("enabled", new JSONObject().put("enabled", false));
        // Turning the control off and on again makes every earlier call stale, even though the
        // play mapping itself did not change.
        post("enabled", new JSONObject().put("enabled", true));
        assertFalse(play.stillCurrent().getAsBoolean());
    }
}
