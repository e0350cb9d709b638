/*
 * Holds one TCP session to a device. It sends newline-delimited JSON commands and mirrors the
 * state the device pushes into volatile fields that the getters return. open() connects, starts a
 * daemon reader thread and sends hello. The reader parses every line: answers carrying "re"
 * complete the future that request registered under that id, and every other message updates a
 * field through handle. Commands block the calling thread until the matching answer or a timeout.
 * When the socket ends, the reader closes the session, fails all pending requests, and reports a
 * loss through onLost unless close() came first.
 */
package com.js.uremote;

import com.js.uremote.browser.BrowserDirectory;
import com.js.uremote.browser.BrowserItem;
import com.js.uremote.browser.BrowserItemType;
import com.js.uremote.device.ClockSourceChoices;
import com.js.uremote.device.DeviceErrors;
import com.js.uremote.device.DeviceRecord;
import com.js.uremote.device.DeviceSettings;
import com.js.uremote.device.DeviceType;
import com.js.uremote.device.ExpansionSettings;
import com.js.uremote.device.FootSwitchAction;
import com.js.uremote.device.PlaybackMode;
import com.js.uremote.device.StereoOutputPair;
import com.js.uremote.device.SyncRole;
import com.js.uremote.device.SyncStatus;
import com.js.uremote.device.UsbDriveFormatStatus;
import com.js.uremote.device.UsbDriveStatus;
import com.js.uremote.meter.MeterSnapshot;
import com.js.uremote.mixer.MixerChannel;
import com.js.uremote.mixer.MixerInfo;
import com.js.uremote.mixer.MixerValues;
import com.js.uremote.playback.LoopInfo;
import com.js.uremote.playback.PlaybackInfo;
import com.js.uremote.playback.PlaybackMarker;
import com.js.uremote.playlist.PlaylistInfo;
import com.js.uremote.playlist.PlaylistSong;
import com.js.uremote.playlist.PlaylistStatus;
import com.js.uremote.recording.RecordingInfo;
import com.js.uremote.transport.TransportState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One live control session with one device; a new object (and a new session object) per
 * connection.
 *
 * <p>Wire protocol. Discovery: the manager sends the UDP datagram {@code {"type":"discover"}}; each
 * device answers the sender with {@code {"type":"device","mac","name","model","port","sync":{...}}},
 * where port is its TCP control port. Control: one TCP connection per session carrying UTF-8 JSON
 * objects, one per line. The client sends commands {@code {"id":N,"cmd":"play",...}} and the device
 * answers each with {@code {"re":N,"ok":true,...}} or {@code {"re":N,"ok":false,"error":"text"}},
 * after first pushing every state change the command caused. Commands: hello (the device pushes
 * its whole state), status, play [at], pause, resume, stop, record, marker, previous, next,
 * loop {start,end} (0/0 = off), browseRoot, browseInto {path,code}, browseUp, refresh,
 * open {path,code}, delete {path}, playlistOpen {path,code}, playlistSelect {index}, playlistExit,
 * mixer {channel, mute|solo|panRaw|faderRaw}, mixerSnapshot, mixerSave, set {key,value},
 * format, saveSettings, loadSettings, ackErrors {revision} (answers "cleared"). The device pushes
 * {@code {"type":...}} messages at any time: device (name, model, sync), transport (state, song,
 * elapsed, loop, recording), usb (status, mount, readyForMillis, format, noSongs), settings
 * (values, expansion, clockSources), mixer (24 channels of raw values), dir (path, items of
 * name/path/type/code), playlist (status, path, songs, index, exitError), errors (revision,
 * messages) and meters (dbfs per channel, null = no sample).
 */
public final class URemoteConnection {
    private static final Logger LOG = LoggerFactory.getLogger(URemoteConnection.class);
    /**
     * Bounds only the TCP connect inside open().
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 3000;
    /**
     * Bounds each wait for an answer, including the hello handshake in open().
     */
    private static final long REPLY_TIMEOUT_MILLIS = 8000;

    /** The playback position the device reported, and when it arrived. */
    public record PositionSample(int seconds, long observedAtNanos) { }

    /** An action that runs only within one connection session. */
    @FunctionalInterface
    public interface SessionAction {
        void run() throws IOException;
    }

    /** The connection session; its text is the client-visible connection id. */
    private static final class Session {
        private final String id = UUID.randomUUID().toString();
        @Override public String toString() { return id; }
    }

    /**
     * Typed as Object so callers can hold it only as an opaque token; inSession and
     * acknowledgeDeviceErrors compare it by identity.
     */
    private final Object session = new Session();
    /**
     * Created unconnected; open() connects it, and request also uses it as the lock that keeps
     * concurrent writes from interleaving.
     */
    private final Socket socket = new Socket();
    private final Consumer<URemoteConnection> onLost;
    /**
     * incrementAndGet makes the first command id 1 and keeps ids unique within the session.
     */
    private final AtomicLong ids = new AtomicLong();
    /**
     * Pending answers by command id. The reader thread completes them, request removes its own
     * entry when it finishes, and failReplies fails whatever is still waiting.
     */
    private final Map<Long, CompletableFuture<JSONObject>> replies = new ConcurrentHashMap<>();
    /**
     * Assigned in open() before any command is sent.
     */
    private OutputStream out;
    /**
     * Becomes true only after the hello answer, so isConnected stays false while the handshake is
     * running.
     */
    private volatile boolean connected;
    /**
     * Set by close() and never reset; a closed connection cannot be reopened.
     */
    private volatile boolean closed;
    /**
     * Replaced by every device push, keeping the IP address and port this object connected to.
     */
    private volatile DeviceRecord device;
    private volatile TransportState transport = TransportState.UNKNOWN;
    /**
     * A placeholder with no title and zero times until the first transport push.
     */
    private volatile PlaybackInfo playback = new PlaybackInfo(null, null, 0, 0, 0, false, null, null, null, null, null);
    private volatile RecordingInfo recording = new RecordingInfo(null, false, -1, -1, -1, -1);
    private volatile LoopInfo loop = LoopInfo.unknown();
    /**
     * Null until the first transport push; afterwards restamped only when the position really
     * changes.
     */
    private volatile PositionSample position;
    /**
     * Null until the first meters push, as are mixer and settings below until their own pushes.
     */
    private volatile MeterSnapshot meters;
    private volatile MixerInfo mixer;
    private volatile DeviceErrors errors = new DeviceErrors(0, List.of());
    private volatile DeviceSettings settings;
    private volatile ExpansionSettings expansion = ExpansionSettings.unknown();
    private volatile ClockSourceChoices clockSources = ClockSourceChoices.unknown();
    private volatile UsbDriveStatus usb = UsbDriveStatus.UNKNOWN;
    private volatile UsbDriveFormatStatus format = UsbDriveFormatStatus.IDLE;
    /**
     * -1 never equals a reported mount, so the first READY push always computes a ready time.
     */
    private volatile long usbMount = -1;
    /**
     * 0 means the drive is not ready; otherwise it is the System.nanoTime value at which it became
     * ready.
     */
    private volatile long usbReadySince;
    private volatile boolean noSongs;
    private volatile BrowserDirectory directory = BrowserDirectory.unknown();
    /**
     * Counts dir pushes, so a caller can tell a fresh listing from an unchanged one even when the
     * path and items are identical.
     */
    private final AtomicLong directoryReads = new AtomicLong();
    /**
     * Counts failed browse commands, for the same version-style comparison.
     */
    private final AtomicLong browserFailures = new AtomicLong();
    private volatile PlaylistInfo playlist = new PlaylistInfo(PlaylistStatus.NOT_LOADED, null, List.of(), -1);
    private volatile String playlistExitError;
    /**
     * Per-channel count of samples received. It is written only inside the synchronized meters
     * method and starts again from zero whenever the channel count changes.
     */
    private long[] meterRevisions = new long[0];
    /** Meter diagnostics: frames and gaps since startMeterDiagnostics. */
    private long diagnosticStart, diagnosticFrames, diagnosticLast, diagnosticMaxGap;

    /** A connection that is not yet open; {@link #open()} connects it, {@link #close()} aborts it. */
    public URemoteConnection(DeviceRecord device, Consumer<URemoteConnection> onLost) {
        // The record's IP address and port are the only values open() needs; later device pushes
        // replace the rest.
        this.device = device;
        this.onLost = onLost;
    }

    /**
     * Connects and performs the handshake; the device's whole state has arrived when this
     * returns. onLost is called once if the link drops later (never after close()).
     */
    public void open() throws IOException {
        // Reads the volatile field once so the address and port come from the same record.
        DeviceRecord target = device;
        try {
            socket.connect(new InetSocketAddress(target.getIpAddress(), target.getPort()), CONNECT_TIMEOUT_MILLIS);
            // Each command is one short line, so Nagle batching is turned off to send it at once.
            socket.setTcpNoDelay(true);
            out = socket.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // The reader must run before hello is sent, or the hello answer would never complete
            // its future. As a daemon it does not keep the JVM alive.
            Thread.ofPlatform().daemon().name("uremote-connection").start(() -> read(in));
            // Before answering, the device pushes its whole state, and the reader applies pushes
            // in order, so every field is filled when this returns.
            request("hello", null);
            connected = true;
        } catch (IOException | RuntimeException e) {
            // Closing first marks the session as closed, so the reader thread stops without
            // calling onLost, and pending futures fail.
            close();
            if (e instanceof IOException io) throw io;
            // Runtime failures, such as an IllegalArgumentException for an out-of-range port,
            // reach the caller as IOException like every other open failure.
            throw new IOException("The device could not be connected.", e);
        }
    }

    /** Ends the session; no lost-link report follows. */
    public void close() {
        // Set before the socket closes, so the reader's finally block, woken by the closed socket,
        // sees an intended close and does not report a loss.
        closed = true;
        try { socket.close(); } catch (IOException ignored) { }
        // Wakes any thread blocked in request with an IOException instead of letting it wait for
        // the reply timeout.
        failReplies();
    }

    private void failReplies() {
        // Completing a future that is already done has no effect, so a reply that has just arrived
        // is kept.
        replies.values().forEach(r -> r.completeExceptionally(new IOException("The device connection was closed.")));
    }

    private void read(BufferedReader in) {
        try (in) {
            String line;
            while ((line = in.readLine()) != null) {
                // Blank lines between messages are tolerated.
                if (line.isBlank()) continue;
                try {
                    handle(new JSONObject(line));
                } catch (JSONException | IllegalArgumentException e) {
                    LOG.warn("Ignoring malformed device message: {}", e.getMessage());
                }
            }
        } catch (IOException e) {
            // After close() the read fails on purpose, so only a failure the client did not cause
            // is logged.
            if (!closed) LOG.info("Device link lost: {}", e.getMessage());
        } finally {
            // Captured before close() sets closed, which decides whether this end counts as lost.
            boolean lost = !closed;
            close();
            // read runs once per connection and close() is called just above, so onLost fires at
            // most once and never after a client close.
            if (lost && onLost != null) onLost.accept(this);
        }
    }

    private JSONObject request(String command, JSONObject args) throws IOException {
        // Fails fast after close() instead of writing to a closed socket.
        if (closed) throw new IOException("No device connected.");
        long id = ids.incrementAndGet();
        // The caller's argument object is extended in place; any "id" or "cmd" key it held is
        // overwritten.
        JSONObject message = (args == null ? new JSONObject() : args).put("id", id).put("cmd", command);
        CompletableFuture<JSONObject> reply = new CompletableFuture<>();
        // Registered before the write, so an answer that arrives at once still finds its future.
        replies.put(id, reply);
        try {
            synchronized (socket) {
                out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            // Covers a close() that ran between the check above and the registration, whose
            // failReplies could not see this future.
            if (closed) failReplies();
            JSONObject answer = reply.get(REPLY_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            // An answer with ok false, or with no ok at all, becomes an IOException carrying the
            // device's error text.
            if (!answer.optBoolean("ok")) throw new IOException(answer.optString("error", "The device refused the command."));
            return answer;
        } catch (ExecutionException e) {
            // The IOException from failReplies is rethrown as is; other causes are wrapped.
            throw e.getCause() instanceof IOException io ? io : new IOException(e.getCause());
        } catch (TimeoutException e) {
            throw new IOException("The device did not answer.");
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for the device.", e);
        } finally {
            // Removed on every path; an answer that comes after a timeout finds no future in
            // handle and is dropped.
            replies.remove(id);
        }
    }

    private void handle(JSONObject m) {
        // Runs on the reader thread in arrival order. The pushes a command causes are therefore
        // applied before its answer releases the waiting request.
        if (m.has("re")) {
            CompletableFuture<JSONObject> reply = replies.get(m.getLong("re"));
            if (reply != null) reply.complete(m);
            return;
        }
        switch (m.optString("type")) {
            // The address and port of the current record are kept; a missing mac or name keeps the
            // old value, a missing model becomes UNKNOWN, and a missing sync object becomes
            // SyncStatus.unknown().
            case "device" -> device = new DeviceRecord(m.optString("mac", device.getMacAddress()), device.getIpAddress(),
                    device.getPort(), m.optString("name", device.getName()),
                    m.optEnum(DeviceType.class, "model", DeviceType.UNKNOWN), syncStatus(m.optJSONObject("sync")));
            case "transport" -> transport(m);
            case "usb" -> usb(m);
            case "settings" -> settings(m);
            case "mixer" -> mixer(m);
            case "dir" -> {
                List<BrowserItem> items = new ArrayList<>();
                // Every item needs name, path, type and code; a missing one throws, and the whole
                // listing is ignored with directory unchanged.
                for (Object o : m.getJSONArray("items")) {
                    JSONObject i = (JSONObject) o;
                    items.add(new BrowserItem(i.getString("name"), i.getString("path"),
                            BrowserItemType.valueOf(i.getString("type")), i.getInt("code")));
                }
                directory = new BrowserDirectory(m.getString("path"), items);
                // Counted even when the listing equals the previous one, so a refresh still shows
                // up as a new read.
                directoryReads.incrementAndGet();
            }
            case "playlist" -> {
                List<PlaylistSong> songs = new ArrayList<>();
                for (Object o : m.optJSONArray("songs", new JSONArray())) {
                    JSONObject s = (JSONObject) o;
                    songs.add(new PlaylistSong(s.getString("title"), s.getString("path")));
                }
                // Written before playlist, so a reader that sees the new playlist and then reads
                // the exit error gets the one from the same message.
                playlistExitError = text(m, "exitError");
                // An unknown status name throws and the message is skipped; a missing index gives
                // -1.
                playlist = new PlaylistInfo(PlaylistStatus.valueOf(m.getString("status")), text(m, "path"),
                        songs, m.optInt("index", -1));
            }
            case "errors" -> {
                List<DeviceErrors.Message> messages = new ArrayList<>();
                for (Object o : m.getJSONArray("messages")) {
                    JSONObject e = (JSONObject) o;
                    // A message missing its title or text keeps an empty string in its place.
                    messages.add(new DeviceErrors.Message(e.optString("title", ""), e.optString("text", "")));
                }
                DeviceErrors next = new DeviceErrors(m.getLong("revision"), messages);
                // An unchanged push keeps the same object, so callers can detect changes by
                // identity; the other handlers follow the same rule.
                if (!next.equals(errors)) errors = next;
            }
            case "meters" -> meters(m.getJSONArray("dbfs"));
            // Unknown push types are expected and only logged at debug level.
            default -> LOG.debug("Ignoring device message {}", m.optString("type"));
        }
    }

    private static String text(JSONObject m, String key) {
        // Gives null both for a missing key and for a JSON null.
        return m.optString(key, null);
    }

    private static Integer integer(JSONObject m, String key) {
        // Null for a missing key or JSON null; a value that is present but not a number throws
        // JSONException.
        return m.isNull(key) ? null : m.getInt(key);
    }

    private static Boolean bool(JSONObject m, String key) {
        return m.isNull(key) ? null : m.getBoolean(key);
    }

    /** The sync part of a discovery answer or device message; null gives SyncStatus.unknown(). */
    public static SyncStatus syncStatus(JSONObject s) {
        if (s == null) return SyncStatus.unknown();
        // An absent or unrecognised role falls back to UNKNOWN.
        SyncRole role = s.optEnum(SyncRole.class, "role", SyncRole.UNKNOWN);
        Integer slave = integer(s, "slaveIndex");
        String label = switch (role) {
            case MASTER -> "Master";
            // For example, role SLAVE with slaveIndex 2 gives "Slave 2", and without an index just
            // "Slave".
            case SLAVE -> slave == null ? "Slave" : "Slave " + slave;
            case STANDALONE -> "Standalone";
            case UNKNOWN -> "Unknown";
        };
        return new SyncStatus(role, text(s, "group"), slave, bool(s, "masterPresent"), text(s, "raw"), false, label);
    }

    private void transport(JSONObject m) {
        TransportState state = m.optEnum(TransportState.class, "state", TransportState.UNKNOWN);
        List<PlaybackMarker> markers = new ArrayList<>();
        for (Object o : m.optJSONArray("markers", new JSONArray())) {
            JSONObject k = (JSONObject) o;
            markers.add(new PlaybackMarker(k.getInt("id"), Duration.ofSeconds(k.getLong("seconds"))));
        }
        List<Integer> active = null;
        // Null when the push has no activeChannels field, which keeps "not reported" apart from an
        // empty list.
        if (m.optJSONArray("activeChannels") != null) {
            active = new ArrayList<>();
            for (Object o : m.getJSONArray("activeChannels")) active.add(((Number) o).intValue());
        }
        // A missing elapsed or duration counts as 0.
        int elapsed = m.optInt("elapsed"), duration = m.optInt("duration");
        // The remaining time is clamped at zero: a duration of 180 with 200 elapsed gives 0, not
        // -20.
        PlaybackInfo next = new PlaybackInfo(text(m, "title"), text(m, "nextTitle"), elapsed, duration,
                Math.max(0, duration - elapsed), m.optBoolean("preloading"), text(m, "channels"),
                text(m, "sampleRate"), text(m, "bitDepth"), markers, active);
        // A push with no recording object gives a name of null, active false and -1 for every
        // count.
        JSONObject r = m.optJSONObject("recording", new JSONObject());
        RecordingInfo rec = new RecordingInfo(text(r, "name"), r.optBoolean("active"), r.optInt("elapsed", -1),
                r.optInt("remainingMinutes", -1), r.optInt("dropouts", -1), r.optInt("markers", -1));
        JSONObject l = m.optJSONObject("loop");
        // No loop object means the loop state is unknown; a present object marks it known,
        // whatever its enabled flag.
        LoopInfo loopInfo = l == null ? LoopInfo.unknown() : new LoopInfo(true, l.optBoolean("enabled"),
                l.optInt("start"), l.optInt("end"), bool(l, "inLoop"));
        PlaybackInfo before = playback;
        // This compares with the old transport, so it must run before that field is updated below.
        // A push that repeats second 42 of the same song and state 300 ms later keeps the first
        // timestamp, so the sample records when that second was first seen.
        if (position == null || state != transport || elapsed != before.elapsedSeconds()
                || !java.util.Objects.equals(next.title(), before.title()))
            position = new PositionSample(elapsed, System.nanoTime());
        if (!next.equals(before)) playback = next;
        if (!rec.equals(recording)) recording = rec;
        if (!loopInfo.equals(loop)) loop = loopInfo;
        // Written last, so state changes are judged against the previous push.
        transport = state;
    }

    private void usb(JSONObject m) {
        UsbDriveStatus status = m.optEnum(UsbDriveStatus.class, "status", UsbDriveStatus.UNKNOWN);
        // A missing mount becomes 0, which differs from the initial -1.
        long mount = m.optLong("mount", 0);
        // When the drive leaves READY, the ready time is cleared; it is computed again only for a
        // new mount or after not being ready.
        if (status != UsbDriveStatus.READY) usbReadySince = 0;
        else if (mount != usbMount || usbReadySince == 0)
            usbReadySince = System.nanoTime() - TimeUnit.MILLISECONDS.toNanos(m.optLong("readyForMillis"));
        usbMount = mount;
        usb = status;
        // A missing format status is read as IDLE.
        format = m.optEnum(UsbDriveFormatStatus.class, "format", UsbDriveFormatStatus.IDLE);
        noSongs = m.optBoolean("noSongs");
    }

    private void settings(JSONObject m) {
        // values is required; without it the whole settings message is skipped, expansion and
        // clock sources included.
        JSONObject v = m.getJSONObject("values");
        // Every missing or null field becomes null. The date and time must be ISO-8601 text such
        // as 2024-01-31T12:00:00.
        DeviceSettings next = new DeviceSettings(integer(v, "clockSource"),
                v.optEnum(FootSwitchAction.class, "footSwitch"),
                integer(v, "recordingSampleRateHz"), integer(v, "recordingBitDepth"),
                integer(v, "recordingTrackCount"), bool(v, "preRecordingEnabled"), bool(v, "autoPlayEnabled"),
                integer(v, "outputAttenuationDb"), integer(v, "midiOffsetMillis"),
                v.optEnum(PlaybackMode.class, "playbackMode"),
                pair(v.optJSONObject("stereoOutputs44_48kHz")), pair(v.optJSONObject("stereoOutputs88_96kHz")),
                bool(v, "multitrackOutputsPostFader"),
                v.isNull("deviceDateTime") ? null : LocalDateTime.parse(v.getString("deviceDateTime")),
                text(v, "deviceName"), bool(v, "dhcpEnabled"), text(v, "staticIpAddress"),
                text(v, "subnetMask"), text(v, "firmwareVersion"));
        if (!next.equals(settings)) settings = next;
        // A missing expansion object gives present false and an empty MADI map.
        JSONObject e = m.optJSONObject("expansion", new JSONObject());
        Map<String, Integer> madi = new HashMap<>();
        JSONObject values = e.optJSONObject("madi", new JSONObject());
        // Every MADI value must be an integer, or getInt throws and the message is skipped.
        for (String key : values.keySet()) madi.put(key, values.getInt(key));
        ExpansionSettings nextExpansion = new ExpansionSettings(e.optBoolean("present"), madi);
        if (!nextExpansion.equals(expansion)) expansion = nextExpansion;
        List<ClockSourceChoices.Choice> choices = new ArrayList<>();
        // The choices keep the order the device sent them in.
        for (Object o : m.optJSONArray("clockSources", new JSONArray())) {
            JSONObject c = (JSONObject) o;
            choices.add(new ClockSourceChoices.Choice(c.getInt("id"), c.getString("name")));
        }
        ClockSourceChoices nextChoices = new ClockSourceChoices(choices);
        if (!nextChoices.equals(clockSources)) clockSources = nextChoices;
    }

    private static StereoOutputPair pair(JSONObject p) {
        return p == null ? null : new StereoOutputPair(p.getInt("left"), p.getInt("right"));
    }

    private void mixer(JSONObject m) {
        List<MixerChannel> channels = new ArrayList<>();
        boolean complete = true;
        JSONArray raw = m.getJSONArray("channels");
        for (int i = 0; i < raw.length(); i++) {
            JSONObject c = raw.getJSONObject(i);
            // The raw values are kept next to their decoded forms, so callers can send a raw value
            // back unchanged.
            Integer pan = integer(c, "panRaw"), fader = integer(c, "faderRaw");
            MixerChannel channel = new MixerChannel(i, bool(c, "solo"), bool(c, "mute"),
                    pan == null ? null : MixerValues.decodePan(pan), pan,
                    fader == null ? null : MixerValues.decodeFaderDb(fader), fader);
            // Incomplete as soon as any channel lacks solo, mute, pan or fader.
            complete &= channel.solo() != null && channel.mute() != null && pan != null && fader != null;
            channels.add(channel);
        }
        // The mixer also counts as incomplete when the push holds any number of channels other
        // than MixerValues.CHANNELS.
        MixerInfo next = new MixerInfo(channels, complete && channels.size() == MixerValues.CHANNELS,
                integer(m, "active"));
        if (!next.equals(mixer)) mixer = next;
    }

    /**
     * Shares this object's lock with the diagnostics methods, so the frame counts and the gap stay
     * consistent with each other.
     */
    private synchronized void meters(JSONArray dbfs) {
        int count = dbfs.length();
        // A new array is created, with every count back at zero, whenever the number of channels
        // changes.
        if (meterRevisions.length != count) meterRevisions = new long[count];
        double[] levels = new double[count];
        for (int i = 0; i < count; i++) {
            // A JSON null means no sample for that channel and is stored as NaN.
            levels[i] = dbfs.isNull(i) ? Double.NaN : dbfs.getDouble(i);
            // Only channels with a sample advance, so an unchanged count means that channel got
            // nothing new.
            if (!dbfs.isNull(i)) meterRevisions[i]++;
        }
        meters = new MeterSnapshot(levels, meterRevisions);
        long now = System.nanoTime();
        if (diagnosticStart != 0) {
            // The first frame after a start has no earlier frame and records no gap; a later frame
            // 50 ms after the previous one raises the maximum to at least 50 ms.
            if (diagnosticLast != 0) diagnosticMaxGap = Math.max(diagnosticMaxGap, now - diagnosticLast);
            diagnosticLast = now;
            diagnosticFrames++;
        }
    }

    /** From the end of the handshake until the session ends, even if the link drops during the handshake. */
    public boolean isConnected() { return connected && !closed; }
    public PlaybackInfo getPlaybackInfo() { return playback; }
    public RecordingInfo getRecordingInfo() { return recording; }
    public DeviceRecord getDevice() { return device; }
    public TransportState getTransportState() { return transport; }
    public LoopInfo getLoopInfo() { return loop; }
    /** The sync role the device reports. */
    public SyncStatus getSyncStatus() { return device.getSyncStatus(); }
    /** A new snapshot per received frame; the same object until the next frame arrives. */
    public MeterSnapshot getMeterSnapshot() { return meters; }

    /** Starts counting meter frames and the largest gap between them. */
    public synchronized void startMeterDiagnostics() {
        // Measuring needs a live session, because the frames come only from its reader thread.
        if (!isConnected()) throw new IllegalStateException("Connect a uTrack before measuring.");
        // A non-zero start is the flag that switches on the counting in meters.
        diagnosticStart = System.nanoTime();
        diagnosticFrames = 0;
        diagnosticLast = 0;
        diagnosticMaxGap = 0;
    }

    public synchronized Map<String, Object> getMeterDiagnostics() {
        Map<String, Object> report = new LinkedHashMap<>();
        // Before the first start, the report holds only available = false.
        report.put("available", diagnosticStart != 0);
        if (diagnosticStart == 0) return report;
        long elapsed = System.nanoTime() - diagnosticStart;
        report.put("elapsedMillis", TimeUnit.NANOSECONDS.toMillis(elapsed));
        report.put("frames", diagnosticFrames);
        // For example, 120 frames in 2,000,000,000 ns gives 60.0 frames per second.
        report.put("framesPerSecond", elapsed == 0 ? 0.0 : diagnosticFrames * 1e9 / elapsed);
        report.put("maxGapMillis", TimeUnit.NANOSECONDS.toMillis(diagnosticMaxGap));
        // -1 means that no frame has arrived since the start.
        report.put("lastFrameAgeMillis", diagnosticLast == 0 ? -1 : TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - diagnosticLast));
        return report;
    }

    public MixerInfo getMixerInfo() { return mixer; }

    /** Non-null until the session ends; its toString() is the connection id. */
    public Object connectionSession() { return closed ? null : session; }

    public DeviceErrors getDeviceErrors() { return errors; }

    /**
     * Clears the shown errors on the device, only when the session and revision are the ones
     * currently reported. Returns false for another session or revision.
     */
    public boolean acknowledgeDeviceErrors(Object displayedSession, long revision) throws IOException {
        // Sends nothing and returns false when the token is from another session, the link is
        // down, or a newer revision has arrived: acknowledging revision 4 while 5 is reported
        // returns false.
        if (displayedSession != session || !isConnected() || errors.revision() != revision) return false;
        // Returns the device's "cleared" flag; an answer without it counts as false.
        return request("ackErrors", new JSONObject().put("revision", revision)).optBoolean("cleared");
    }

    public DeviceSettings getDeviceSettings() { return settings; }
    public UsbDriveFormatStatus getUsbDriveFormatStatus() { return format; }
    public ExpansionSettings getExpansionSettings() { return expansion; }
    public ClockSourceChoices getClockSourceChoices() { return clockSources; }

    public void setMadiSetting(String property, int value) throws IOException {
        // MADI values travel as ordinary settings keyed by property name.
        setSetting(property, value);
    }

    /** Sends one setting by its key; enums go by name, a pair as {left,right}, a date as ISO text. */
    public void setSetting(String key, Object value) throws IOException {
        // LocalDateTime.toString gives ISO-8601 text; numbers, booleans and strings are sent as
        // they are.
        Object wire = value instanceof Enum<?> e ? e.name()
                : value instanceof StereoOutputPair p ? new JSONObject().put("left", p.left()).put("right", p.right())
                : value instanceof LocalDateTime t ? t.toString() : value;
        // An org.json put with a Java null would remove the key, so a null value is sent as
        // JSONObject.NULL.
        request("set", new JSONObject().put("key", key).put("value", wire == null ? JSONObject.NULL : wire));
    }

    public UsbDriveStatus getUsbDriveStatus() { return usb; }
    public long getUsbReadySinceNanos() { return usbReadySince; }
    public boolean isNoSongsAvailable() { return noSongs; }
    public long getBrowserDirectoryReadVersion() { return directoryReads.get(); }
    public long getBrowserFailureVersion() { return browserFailures.get(); }
    public BrowserDirectory getBrowserDirectory() { return directory; }
    public PlaylistInfo getPlaylistInfo() { return playlist; }

    /** Complete with no playlist loaded, or when the loaded one's songs are known. */
    public boolean isPlaylistContentsComplete() {
        // One read of the volatile field, so both checks look at the same playlist.
        PlaylistInfo info = playlist;
        return !info.isLoaded() || info.isKnown();
    }

    public String getPlaylistExitError() { return playlistExitError; }
    public PositionSample getPositionSample() { return position; }

    /** Runs the action only while this connection is live and session is its own session. */
    public void inSession(Object expected, SessionAction action) throws IOException {
        // The token is compared by identity, so a token from an earlier connection never matches,
        // even after a reconnect to the same device.
        if (expected != session || !isConnected()) throw new IOException("Action cancelled because the connection changed.");
        action.run();
    }

    /** A read command; a refusal counts as a browser failure. */
    private void browse(String command, JSONObject args) throws IOException {
        try {
            request(command, args);
        } catch (IOException e) {
            // Any failure counts: a refusal, a timeout or a closed link. The exception is still
            // rethrown.
            browserFailures.incrementAndGet();
            throw e;
        }
    }

    private static JSONObject item(BrowserItem item) {
        // The device picks the item by both its path and its selection code.
        return new JSONObject().put("path", item.path()).put("code", item.selectionCode());
    }

    public void browseRoot() throws IOException { browse("browseRoot", null); }
    public void browseUp() throws IOException { browse("browseUp", null); }
    public void browseInto(BrowserItem item) throws IOException { browse("browseInto", item(item)); }
    public void refreshBrowser() throws IOException { browse("refresh", null); }
    /**
     * Sends the same command as browseRoot, counted in the same way.
     */
    public void browseRootForIndex() throws IOException { browseRoot(); }
    public void browseIntoForIndex(BrowserItem item) throws IOException { browseInto(item); }
    /** Opens a stereo WAV or a multitrack song; in playlist mode the device inserts it. */
    public void openSong(BrowserItem item) throws IOException { request("open", item(item)); }
    public void openPlaylist(BrowserItem item) throws IOException { request("playlistOpen", item(item)); }
    public void selectPlaylistSong(int index) throws IOException { request("playlistSelect", new JSONObject().put("index", index)); }
    public void exitPlaylist() throws IOException { request("playlistExit", null); }

    /** Deletes a song, only within the given session. */
    public void deleteSong(BrowserItem item, Object expected) throws IOException {
        // The delete is sent only if the session token still matches and the link is up.
        inSession(expected, () -> request("delete", new JSONObject().put("path", item.path())));
    }

    public void play() throws IOException { request("play", null); }
    /**
     * Starts playback at the given second, sent as "at".
     */
    public void playFrom(int seconds) throws IOException { request("play", new JSONObject().put("at", seconds)); }
    public void pause() throws IOException { request("pause", null); }
    public void resume() throws IOException { request("resume", null); }
    public void stop() throws IOException { request("stop", null); }
    public void record() throws IOException { request("record", null); }
    public void addRecordingMarker() throws IOException { request("marker", null); }
    public void previousTrack() throws IOException { request("previous", null); }
    public void nextTrack() throws IOException { request("next", null); }
    public void enableLoop(int start, int end) throws IOException { request("loop", new JSONObject().put("start", start).put("end", end)); }
    /**
     * A start and end of 0 and 0 turn the loop off.
     */
    public void disableLoop() throws IOException { request("loop", new JSONObject().put("start", 0).put("end", 0)); }
    /** Asks the device to push its whole state again. */
    public void requestStatus() throws IOException { request("status", null); }

    private void mixer(int channel, String key, Object value) throws IOException {
        // The channel number is checked before anything is sent.
        MixerValues.checkChannel(channel);
        request("mixer", new JSONObject().put("channel", channel).put(key, value));
    }

    public void setChannelMute(int channel, boolean muted) throws IOException { mixer(channel, "mute", muted); }
    public void setChannelSolo(int channel, boolean solo) throws IOException { mixer(channel, "solo", solo); }
    /**
     * The normalized pan is converted to the device's raw value, which the mixer push later
     * returns as panRaw.
     */
    public void setChannelPan(int channel, double normalized) throws IOException { mixer(channel, "panRaw", MixerValues.encodePan(normalized)); }
    /**
     * Decibels are converted to the raw fader value; mixer pushes decode it back with
     * decodeFaderDb.
     */
    public void setChannelFaderDb(int channel, double dB) throws IOException { mixer(channel, "faderRaw", MixerValues.encodeFaderDb(dB)); }
    public void requestMixerSnapshot() throws IOException { request("mixerSnapshot", null); }
    public void saveMixerToSong() throws IOException { request("mixerSave", null); }
    public void formatUsbDrive() throws IOException { request("format", null); }
    public void saveSettings() throws IOException { request("saveSettings", null); }
    public void loadSettings() throws IOException { request("loadSettings", null); }
}
