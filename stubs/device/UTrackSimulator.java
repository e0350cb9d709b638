package device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

/**
 * A plain stand-in for uTrack24 / uTrack-X32 hardware. It plays one or more devices on 127.0.0.1:
 * each answers discovery and takes control connections in the wire format described in
 * com.js.uremote.URemoteConnection. A real folder serves as each device's USB drive: folders,
 * multitrack songs (folders of mono WAV tracks), stereo WAV files and playlists (.m3u files: one
 * song path per line, relative to the drive root; lines starting with # are skipped). Durations,
 * channel counts, rates and bit depths come from the WAV headers. It runs the transport clock,
 * records (a new REC_... folder of silent, sparse mono WAV tracks and a markers.txt), keeps loop
 * points, mixer values (saved to a song as mixer.txt or NAME.wav.mix), settings and a settings
 * snapshot, USB and format state (format deletes everything inside the given folder), playlists
 * and errors, and reports synthetic meter levels. No audio is played or captured, and nothing is
 * written outside the given folders.
 *
 * <pre>java stubs/device/UTrackSimulator.java [--discovery-port 47820]
 *     --device name=Stage,mac=02:00:00:00:00:01,model=UTRACK24,usb=/path/to/folder[,role=MASTER,group=A,slave=1]
 *     [--device ...]</pre>
 */
public final class UTrackSimulator implements AutoCloseable {
    public static final int DEFAULT_DISCOVERY_PORT = 47820;
    private static final int CHANNELS = 24;

    /** One device to play; role STANDALONE, MASTER or SLAVE; group and slaveIndex may be null. */
    public record Spec(String name, String mac, String model, String role, String group, Integer slaveIndex, Path usb) {
        public Spec(String name, String mac, String model, Path usb) {
            this(name, mac, model, "STANDALONE", null, null, usb);
        }
    }

    private final DatagramSocket discovery;
    private final List<Device> devices = new ArrayList<>();
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(
            Thread.ofPlatform().daemon().name("utrack-clock").factory());
    private volatile boolean closed;

    private UTrackSimulator(int discoveryPort) throws IOException {
        discovery = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), discoveryPort));
    }

    /** Starts the devices; port 0 takes a free discovery port. Control ports are always free ones. */
    public static UTrackSimulator start(int discoveryPort, Spec... specs) throws IOException {
        UTrackSimulator simulator = new UTrackSimulator(discoveryPort);
        try {
            for (Spec spec : specs) simulator.devices.add(simulator.new Device(spec));
        } catch (IOException | RuntimeException e) {
            simulator.close();
            throw e;
        }
        simulator.run();
        return simulator;
    }

    private void run() {
        Thread.ofPlatform().daemon().name("utrack-discovery").start(this::answerDiscovery);
        for (Device d : devices) Thread.ofPlatform().daemon().name("utrack-accept").start(d::accept);
        clock.scheduleAtFixedRate(() -> devices.forEach(d -> {
            try {
                d.tick();
            } catch (RuntimeException e) {
                System.err.println("Device clock: " + e);
            }
        }), 50, 50, TimeUnit.MILLISECONDS);
    }

    public int discoveryPort() {
        return discovery.getLocalPort();
    }

    public Device device(int index) {
        return devices.get(index);
    }

    @Override
    public void close() {
        closed = true;
        clock.shutdownNow();
        discovery.close();
        for (Device d : devices) d.close();
    }

    private void answerDiscovery() {
        byte[] buffer = new byte[2048];
        while (!closed) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                discovery.receive(packet);
                Map<String, Object> m = Json.object(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                if (!"discover".equals(m.get("type"))) continue;
                for (Device d : devices) {
                    byte[] answer = Json.write(d.announcement()).getBytes(StandardCharsets.UTF_8);
                    discovery.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            } catch (IllegalArgumentException e) {
                // Not a discovery request.
            } catch (IOException e) {
                if (!closed) System.err.println("Discovery: " + e.getMessage());
            }
        }
    }

    /** A refusal; its text is sent back as the command's error. */
    private static final class Refused extends Exception {
        Refused(String message) { super(message); }
    }

    private record Song(String path, String title, boolean multitrack, int duration, int channels, int rate,
                        int bits, List<Integer> markers) { }

    private record Wav(int channels, int rate, int bits, int seconds) { }

    private record Item(String name, String path, String type) { }

    private record Entry(String title, String path) { }

    private static final class Client {
        final Socket socket;
        final OutputStream out;
        String dir;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(Object message) {
            try {
                out.write((Json.write(message) + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    /** One simulated device; every state change happens under its monitor. */
    public final class Device {
        private final String mac, model, role, group;
        private final Integer slaveIndex;
        private final Path root;
        private final ServerSocket server;
        private final List<Client> clients = new CopyOnWriteArrayList<>();
        private String name;
        // USB drive and format state.
        private String usb = "READY", format = "IDLE";
        private long mount = 1, readySince = System.nanoTime(), formatUntil;
        private boolean noSongs;
        // Transport.
        private String state = "STOPPED";
        private Song song;
        private long elapsedMillis, playStarted, preloadUntil;
        private boolean loopOn;
        private int loopStart, loopEnd;
        // Recording.
        private Path recording;
        private long recordStarted;
        private final List<Integer> recordMarkers = new ArrayList<>();
        // Playlist.
        private String playlist = "NOT_LOADED", playlistPath, exitError;
        private final List<Entry> playlistSongs = new ArrayList<>();
        private int playlistIndex = -1;
        private long playlistReadyAt;
        // Mixer, settings, errors.
        private final boolean[] solo = new boolean[CHANNELS], mute = new boolean[CHANNELS];
        private final int[] pan = new int[CHANNELS], fader = new int[CHANNELS];
        private final Map<String, Object> settings = new LinkedHashMap<>();
        private final Map<String, Object> madi = new LinkedHashMap<>();
        private Map<String, Object> savedSettings;
        private long clockOffsetSeconds;
        private long errorRevision;
        private final List<Map<String, Object>> errors = new ArrayList<>();
        private String lastTransport;
        private long ticks;

        Device(Spec spec) throws IOException {
            if (!Files.isDirectory(spec.usb())) throw new IOException("USB folder not found: " + spec.usb());
            name = spec.name();
            mac = spec.mac();
            model = spec.model();
            role = spec.role();
            group = spec.group();
            slaveIndex = spec.slaveIndex();
            root = spec.usb().toAbsolutePath().normalize();
            server = new ServerSocket(0, 16, InetAddress.getLoopbackAddress());
            Arrays.fill(pan, 100);
            Arrays.fill(fader, 900);
            settings.putAll(Json.obj("clockSource", 0L, "footSwitch", "PLAY_STOP", "recordingSampleRateHz", 48000L,
                    "recordingBitDepth", 24L, "recordingTrackCount", 24L, "preRecordingEnabled", false,
                    "autoPlayEnabled", false, "outputAttenuationDb", 0L, "midiOffsetMillis", 0L,
                    "playbackMode", "SINGLE", "stereoOutputs44_48kHz", Json.obj("left", 1L, "right", 2L),
                    "stereoOutputs88_96kHz", Json.obj("left", 1L, "right", 2L), "multitrackOutputsPostFader", false,
                    "dhcpEnabled", true, "staticIpAddress", "192.168.1.100", "subnetMask", "255.255.255.0"));
            if (model.equals("UTRACK_X32")) madi.putAll(Json.obj("madiChannels", 64L, "madiFrameMode", 0L, "madiInputOffset", 0L));
            noSongs = !hasSongs();
        }

        public int controlPort() {
            return server.getLocalPort();
        }

        /** Adds a device error, as the hardware reports one. */
        public synchronized void injectError(String title, String text) {
            errors.add(Json.obj("title", title, "text", text));
            errorRevision++;
            broadcast(errorsMessage());
        }

        /** Closes every control connection, as a lost network link would. */
        public void dropConnections() {
            clients.forEach(Client::close);
        }

        void close() {
            try { server.close(); } catch (IOException ignored) { }
            dropConnections();
        }

        /** The device message with the control port. */
        synchronized Map<String, Object> announcement() {
            Map<String, Object> message = deviceMessage();
            message.put("port", (long) controlPort());
            return message;
        }

        private Map<String, Object> sync() {
            Boolean masterPresent = role.equals("SLAVE") ? devices.stream().anyMatch(d -> d.role.equals("MASTER")
                    && d.group != null && d.group.equals(group)) : null;
            return Json.obj("role", role, "group", group, "slaveIndex", slaveIndex == null ? null : (long) slaveIndex,
                    "masterPresent", masterPresent, "raw", role + (group == null ? "" : " group " + group)
                            + (slaveIndex == null ? "" : " #" + slaveIndex));
        }

        void accept() {
            while (!closed) {
                try {
                    Client client = new Client(server.accept());
                    clients.add(client);
                    Thread.ofPlatform().daemon().name("utrack-client").start(() -> serve(client));
                } catch (IOException e) {
                    return;
                }
            }
        }

        private void serve(Client client) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(client.socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.isBlank()) continue;
                    Map<String, Object> command;
                    try {
                        command = Json.object(line);
                    } catch (IllegalArgumentException e) {
                        continue;
                    }
                    Map<String, Object> reply = Json.obj("re", command.get("id"), "ok", true);
                    try {
                        synchronized (this) {
                            command(client, command, reply);
                        }
                    } catch (Refused | RuntimeException e) {
                        reply = Json.obj("re", command.get("id"), "ok", false, "error",
                                e instanceof Refused ? e.getMessage() : "Command failed: " + e);
                    }
                    client.send(reply);
                }
            } catch (IOException e) {
                // The client went away.
            } finally {
                clients.remove(client);
                client.close();
            }
        }

        private void broadcast(Object message) {
            for (Client c : clients) c.send(message);
        }

        private void command(Client client, Map<String, Object> c, Map<String, Object> reply) throws Refused {
            String cmd = String.valueOf(c.get("cmd"));
            switch (cmd) {
                case "hello", "status" -> {
                    for (Object m : List.of(deviceMessage(), settingsMessage(), usbMessage(), transportMessage(),
                            mixerMessage(), playlistMessage(), errorsMessage())) client.send(m);
                    if (cmd.equals("status") && client.dir != null) client.send(dirMessage(client.dir));
                }
                case "play" -> play(c.get("at"));
                case "pause" -> {
                    if (!state.equals("PLAYING")) throw new Refused("Playback is not running.");
                    elapsedMillis = position();
                    state = "PAUSED";
                }
                case "resume" -> {
                    if (!state.equals("PAUSED")) throw new Refused("Playback is not paused.");
                    state = "PLAYING";
                    playStarted = System.nanoTime();
                }
                case "stop" -> {
                    if (recording != null) finishRecording();
                    else {
                        state = "STOPPED";
                        elapsedMillis = 0;
                    }
                }
                case "record" -> record();
                case "marker" -> {
                    if (recording == null) throw new Refused("Markers can only be added while recording.");
                    recordMarkers.add((int) (millisSince(recordStarted) / 1000));
                }
                case "previous", "next" -> step(cmd.equals("next") ? 1 : -1);
                case "loop" -> loop(integer(c, "start"), integer(c, "end"));
                case "browseRoot" -> browse(client, "/");
                case "browseInto" -> {
                    Item item = listed(client, c);
                    if (!Set.of("FOLDER", "UP", "ROOT").contains(item.type())) throw new Refused("This item is not a folder.");
                    browse(client, item.path());
                }
                case "browseUp" -> {
                    if (client.dir == null || client.dir.equals("/")) throw new Refused("No parent folder.");
                    browse(client, parent(client.dir));
                }
                case "refresh" -> browse(client, client.dir == null ? "/" : client.dir);
                case "open" -> {
                    Item item = listed(client, c);
                    if (!Set.of("MULTITRACK", "WAV").contains(item.type())) throw new Refused("This item is not a song.");
                    if (recording != null) throw new Refused("Stop recording first.");
                    if (!playlist.equals("NOT_LOADED")) {
                        if (!playlist.equals("LOADED")) throw new Refused("The playlist is still loading.");
                        playlistSongs.add(playlistIndex + 1, new Entry(title(item.path()), item.path()));
                        broadcast(playlistMessage());
                    } else load(item.path());
                }
                case "delete" -> delete(String.valueOf(c.get("path")));
                case "playlistOpen" -> {
                    Item item = listed(client, c);
                    if (!item.type().equals("PLAYLIST")) throw new Refused("This item is not a playlist.");
                    openPlaylist(item.path());
                }
                case "playlistSelect" -> {
                    int index = integer(c, "index");
                    if (!playlist.equals("LOADED")) throw new Refused("No playlist is loaded.");
                    if (index < 0 || index >= playlistSongs.size()) throw new Refused("No such song in the playlist.");
                    if (recording != null) throw new Refused("Stop recording first.");
                    playlistIndex = index;
                    load(playlistSongs.get(index).path());
                    broadcast(playlistMessage());
                }
                case "playlistExit" -> {
                    if (playlist.equals("NOT_LOADED")) throw new Refused("No playlist is loaded.");
                    if (state.equals("PLAYING") || state.equals("PAUSED")) {
                        exitError = "Stop playback before leaving the playlist.";
                        broadcast(playlistMessage());
                        throw new Refused(exitError);
                    }
                    clearPlaylist();
                    broadcast(playlistMessage());
                }
                case "mixer" -> mixer(c);
                case "mixerSnapshot" -> client.send(mixerMessage());
                case "mixerSave" -> saveMixer();
                case "set" -> set(String.valueOf(c.get("key")), c.get("value"));
                case "format" -> {
                    if (recording != null || state.equals("PLAYING") || state.equals("PAUSED"))
                        throw new Refused("Stop playback or recording before formatting.");
                    if (!usb.equals("READY")) throw new Refused("No USB drive is ready.");
                    unload();
                    format = "FORMATTING";
                    usb = "CHANGING";
                    formatUntil = System.nanoTime() + TimeUnit.SECONDS.toNanos(1);
                    broadcast(usbMessage());
                    broadcast(playlistMessage());
                }
                case "saveSettings" -> savedSettings = new LinkedHashMap<>(settings);
                case "loadSettings" -> {
                    if (savedSettings == null) throw new Refused("No settings have been saved.");
                    settings.putAll(savedSettings);
                    broadcast(settingsMessage());
                }
                case "ackErrors" -> {
                    boolean clear = !errors.isEmpty() && integer(c, "revision") == errorRevision;
                    if (clear) {
                        errors.clear();
                        errorRevision++;
                        broadcast(errorsMessage());
                    }
                    reply.put("cleared", clear);
                }
                default -> throw new Refused("Unknown command: " + cmd);
            }
            broadcastTransport();
        }

        private int integer(Map<String, Object> c, String key) throws Refused {
            if (c.get(key) instanceof Number n) return n.intValue();
            throw new Refused("A number is required for " + key + ".");
        }

        // ---- Transport -------------------------------------------------------------------------

        private long millisSince(long nanos) {
            return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - nanos);
        }

        private long position() {
            return state.equals("PLAYING") ? elapsedMillis + millisSince(playStarted) : elapsedMillis;
        }

        private boolean preloading() {
            return song != null && System.nanoTime() < preloadUntil;
        }

        private void play(Object at) throws Refused {
            if (recording != null) throw new Refused("Stop recording first.");
            if (song == null) throw new Refused("No song is loaded.");
            if (preloading()) throw new Refused("The song is still loading.");
            if (at instanceof Number n) {
                if (n.intValue() < 0 || n.intValue() > song.duration()) throw new Refused("The position is outside the song.");
                elapsedMillis = n.longValue() * 1000;
            } else if (state.equals("PLAYING")) return;
            else if (state.equals("STOPPED")) elapsedMillis = 0;
            state = "PLAYING";
            playStarted = System.nanoTime();
        }

        private void step(int direction) throws Refused {
            if (recording != null) throw new Refused("Stop recording first.");
            boolean playing = state.equals("PLAYING");
            if (playlist.equals("LOADED")) {
                int index = playlistIndex + direction;
                if (index < 0 || index >= playlistSongs.size()) throw new Refused("No further song in the playlist.");
                playlistIndex = index;
                load(playlistSongs.get(index).path());
                broadcast(playlistMessage());
            } else {
                String next = neighbour(direction);
                if (next == null) throw new Refused("No further song in this folder.");
                load(next);
            }
            if (playing) {
                state = "PLAYING";
                playStarted = System.nanoTime();
            }
        }

        /** The song beside the current one, in the playlist or in the current song's folder. */
        private String neighbour(int direction) {
            if (song == null) return null;
            if (playlist.equals("LOADED")) {
                int index = playlistIndex + direction;
                return index >= 0 && index < playlistSongs.size() ? playlistSongs.get(index).path() : null;
            }
            List<Item> songs = items(parent(song.path())).stream()
                    .filter(i -> i.type().equals("MULTITRACK") || i.type().equals("WAV")).toList();
            for (int i = 0; i < songs.size(); i++) {
                if (songs.get(i).path().equals(song.path())) {
                    int index = i + direction;
                    return index >= 0 && index < songs.size() ? songs.get(index).path() : null;
                }
            }
            return null;
        }

        private void loop(int start, int end) throws Refused {
            if (!model.equals("UTRACK24")) throw new Refused("Loop playback is not available on this model.");
            if (song == null) throw new Refused("No song is loaded.");
            if (start == 0 && end == 0) {
                loopOn = false;
                return;
            }
            if (start < 0 || start >= end || end > song.duration()) throw new Refused("Choose IN before OUT within the song.");
            loopOn = true;
            loopStart = start;
            loopEnd = end;
        }

        private void load(String path) throws Refused {
            Song next = readSong(path);
            if (next == null) throw new Refused("The song could not be read: " + path);
            song = next;
            state = "STOPPED";
            elapsedMillis = 0;
            loopOn = false;
            preloadUntil = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(300);
            broadcast(mixerMessage());
        }

        private void unload() {
            song = null;
            state = "STOPPED";
            elapsedMillis = 0;
            loopOn = false;
            recording = null;
            clearPlaylist();
        }

        private void clearPlaylist() {
            playlist = "NOT_LOADED";
            playlistPath = null;
            playlistSongs.clear();
            playlistIndex = -1;
            exitError = null;
        }

        private void record() throws Refused {
            if (recording != null) throw new Refused("Recording is already running.");
            if (!state.equals("STOPPED")) throw new Refused("Stop playback before recording.");
            if (!playlist.equals("NOT_LOADED")) throw new Refused("Exit playlist mode before recording.");
            if (!usb.equals("READY")) throw new Refused("No USB drive is ready.");
            String base = "REC_" + now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
            Path folder = root.resolve(base);
            for (int i = 2; Files.exists(folder); i++) folder = root.resolve(base + "_" + i);
            try {
                Files.createDirectory(folder);
            } catch (IOException e) {
                throw new Refused("The recording folder could not be created.");
            }
            recording = folder;
            recordStarted = System.nanoTime();
            recordMarkers.clear();
            state = "RECORDING";
        }

        /** Writes silent mono tracks of the recorded length (sparse files) and loads the recording. */
        private void finishRecording() throws Refused {
            Path folder = recording;
            long millis = millisSince(recordStarted);
            recording = null;
            state = "STOPPED";
            int rate = ((Number) settings.get("recordingSampleRateHz")).intValue();
            int bits = ((Number) settings.get("recordingBitDepth")).intValue();
            int tracks = ((Number) settings.get("recordingTrackCount")).intValue();
            long data = rate * millis / 1000 * (bits / 8);
            try {
                for (int t = 1; t <= tracks; t++) {
                    try (RandomAccessFile file = new RandomAccessFile(folder.resolve(String.format("Track%02d.wav", t)).toFile(), "rw")) {
                        file.write(wavHeader(1, rate, bits, data));
                        file.setLength(44 + data);
                    }
                }
                if (!recordMarkers.isEmpty())
                    Files.write(folder.resolve("markers.txt"), recordMarkers.stream().map(String::valueOf).toList());
            } catch (IOException e) {
                throw new Refused("The recording could not be written: " + e.getMessage());
            }
            noSongs = false;
            load(drivePath(folder));
            broadcast(usbMessage());
        }

        private LocalDateTime now() {
            return LocalDateTime.now().plusSeconds(clockOffsetSeconds).truncatedTo(ChronoUnit.SECONDS);
        }

        /** Runs every 50 ms: the clock, pending loads, the drive and the meters. */
        synchronized void tick() {
            long now = System.nanoTime();
            if (format.equals("FORMATTING") && now >= formatUntil) {
                // Deepest paths first, so each folder is empty when its turn comes.
                try (var walk = Files.walk(root)) {
                    for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) if (!p.equals(root)) Files.delete(p);
                    format = "DONE";
                } catch (IOException e) {
                    format = "FAILED";
                }
                mountDrive();
                for (Client c : clients) if (c.dir != null) { c.dir = "/"; c.send(dirMessage("/")); }
            }
            if (playlist.equals("LOADING") && now >= playlistReadyAt) {
                playlist = "LOADED";
                playlistIndex = playlistSongs.isEmpty() ? -1 : 0;
                if (playlistIndex == 0) {
                    try { load(playlistSongs.getFirst().path()); } catch (Refused e) { injectError("Playlist", e.getMessage()); }
                }
                broadcast(playlistMessage());
            }
            if (state.equals("PLAYING") && song != null) {
                long position = position();
                if (loopOn && position >= loopEnd * 1000L) {
                    elapsedMillis = loopStart * 1000L;
                    playStarted = now;
                } else if (position >= song.duration() * 1000L) {
                    state = "STOPPED";
                    elapsedMillis = 0;
                }
            }
            broadcastTransport();
            if (++ticks % 2 == 0) broadcast(meters());
        }

        private void mountDrive() {
            usb = "READY";
            mount++;
            readySince = System.nanoTime();
            noSongs = !hasSongs();
            broadcast(usbMessage());
        }

        // ---- Drive -----------------------------------------------------------------------------

        /** A drive path ("/a/b") as a path inside the folder; ".." and "." are refused. */
        private Path resolve(String drivePath) throws Refused {
            if (drivePath == null || !drivePath.startsWith("/")) throw new Refused("Invalid path.");
            Path path = root;
            for (String part : drivePath.split("/")) {
                if (part.isEmpty()) continue;
                if (part.equals(".") || part.equals("..")) throw new Refused("Invalid path.");
                path = path.resolve(part);
            }
            return path;
        }

        private String drivePath(Path path) {
            String relative = root.relativize(path).toString().replace('\\', '/');
            return relative.isEmpty() ? "/" : "/" + relative;
        }

        private static String parent(String path) {
            int slash = path.lastIndexOf('/');
            return slash <= 0 ? "/" : path.substring(0, slash);
        }

        private static String title(String path) {
            String name = path.substring(path.lastIndexOf('/') + 1);
            return name.toLowerCase(Locale.ROOT).endsWith(".wav") ? name.substring(0, name.length() - 4) : name;
        }

        private static boolean isWav(Path p) {
            return p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".wav") && Files.isRegularFile(p);
        }

        private List<Path> children(Path dir) {
            List<Path> result = new ArrayList<>();
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
                for (Path p : stream) if (!p.getFileName().toString().startsWith(".")) result.add(p);
            } catch (IOException e) {
                return List.of();
            }
            result.sort(Comparator.comparing(p -> p.getFileName().toString().toLowerCase(Locale.ROOT)));
            return result;
        }

        /** The tracks of a multitrack song (a folder of mono WAV tracks and no subfolders), or null. */
        private List<Wav> tracks(Path dir) {
            List<Path> entries = children(dir);
            if (entries.stream().anyMatch(Files::isDirectory)) return null;
            List<Wav> tracks = new ArrayList<>();
            for (Path t : entries) {
                if (!isWav(t)) continue;
                Wav wav = wav(t);
                if (wav == null || wav.channels() != 1) return null;
                tracks.add(wav);
            }
            return tracks.isEmpty() ? null : tracks;
        }

        /** The listing of a drive folder, or null when it is not a folder. */
        private List<Item> items(String drivePath) {
            Path dir;
            try {
                dir = resolve(drivePath);
            } catch (Refused e) {
                return null;
            }
            if (!Files.isDirectory(dir)) return null;
            List<Item> items = new ArrayList<>();
            if (!drivePath.equals("/")) items.add(new Item("..", parent(drivePath), "UP"));
            for (Path p : children(dir)) {
                String path = drivePath(p), file = p.getFileName().toString();
                if (Files.isDirectory(p)) items.add(new Item(file, path, tracks(p) != null ? "MULTITRACK" : "FOLDER"));
                else if (isWav(p)) items.add(new Item(file, path, "WAV"));
                else if (file.toLowerCase(Locale.ROOT).endsWith(".m3u")) items.add(new Item(file, path, "PLAYLIST"));
            }
            return items;
        }

        private void browse(Client client, String path) throws Refused {
            if (!usb.equals("READY")) throw new Refused("No USB drive is ready.");
            if (items(path) == null) throw new Refused("Folder not found: " + path);
            client.dir = path;
            client.send(dirMessage(path));
        }

        /** The item of the client's listing that the command names by code and path. */
        private Item listed(Client client, Map<String, Object> c) throws Refused {
            if (!usb.equals("READY")) throw new Refused("No USB drive is ready.");
            List<Item> items = client.dir == null ? null : items(client.dir);
            int code = integer(c, "code");
            if (items == null || code < 0 || code >= items.size() || !items.get(code).path().equals(c.get("path")))
                throw new Refused("The item is not in the current folder.");
            return items.get(code);
        }

        private boolean hasSongs() {
            try (var walk = Files.walk(root, 8)) {
                return walk.anyMatch(p -> isWav(p) && !p.equals(root));
            } catch (IOException | RuntimeException e) {
                return false;
            }
        }

        private static Wav wav(Path file) {
            try (FileChannel channel = FileChannel.open(file)) {
                ByteBuffer head = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
                channel.read(head, 0);
                if (head.position() < 12 || head.getInt(0) != 0x46464952 || head.getInt(8) != 0x45564157) return null;
                long at = 12;
                int channels = 0, rate = 0, bits = 0, byteRate = 0;
                while (at + 8 <= channel.size()) {
                    ByteBuffer chunk = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
                    channel.read(chunk, at);
                    int id = chunk.getInt(0);
                    long size = chunk.getInt(4) & 0xFFFFFFFFL;
                    if (id == 0x20746d66) {
                        channels = chunk.getShort(10);
                        rate = chunk.getInt(12);
                        byteRate = chunk.getInt(16);
                        bits = chunk.getShort(22);
                    } else if (id == 0x61746164) {
                        long data = Math.min(size, channel.size() - at - 8);
                        return byteRate <= 0 ? null : new Wav(channels, rate, bits, (int) (data / byteRate));
                    }
                    at += 8 + size + (size & 1);
                }
                return null;
            } catch (IOException e) {
                return null;
            }
        }

        static byte[] wavHeader(int channels, int rate, int bits, long dataBytes) {
            ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(0x46464952).putInt((int) (36 + dataBytes)).putInt(0x45564157).putInt(0x20746d66).putInt(16)
                    .putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * bits / 8)
                    .putShort((short) (channels * bits / 8)).putShort((short) bits).putInt(0x61746164).putInt((int) dataBytes);
            return b.array();
        }

        private Song readSong(String drivePath) throws Refused {
            Path p = resolve(drivePath);
            if (Files.isDirectory(p)) {
                List<Wav> tracks = tracks(p);
                if (tracks == null) return null;
                List<Integer> markers = new ArrayList<>();
                try {
                    Path file = p.resolve("markers.txt");
                    if (Files.isRegularFile(file))
                        for (String line : Files.readAllLines(file)) if (!line.isBlank()) markers.add(Integer.parseInt(line.trim()));
                } catch (IOException | NumberFormatException e) {
                    markers.clear();
                }
                Wav first = tracks.getFirst();
                return new Song(drivePath, title(drivePath), true, tracks.stream().mapToInt(Wav::seconds).max().orElse(0),
                        tracks.size(), first.rate(), first.bits(), markers);
            }
            Wav wav = isWav(p) ? wav(p) : null;
            return wav == null ? null : new Song(drivePath, title(drivePath), false, wav.seconds(), wav.channels(),
                    wav.rate(), wav.bits(), List.of());
        }

        private void delete(String drivePath) throws Refused {
            if (!usb.equals("READY")) throw new Refused("No USB drive is ready.");
            Path p = resolve(drivePath);
            boolean current = song != null && song.path().equals(drivePath);
            if (current && !state.equals("STOPPED")) throw new Refused("Stop playback before deleting this song.");
            try {
                if (Files.isDirectory(p)) {
                    if (tracks(p) == null) throw new Refused("Only songs can be deleted.");
                    try (var files = Files.list(p)) { for (Path f : files.toList()) Files.delete(f); }
                    Files.delete(p);
                } else if (isWav(p)) {
                    Files.delete(p);
                    Files.deleteIfExists(p.resolveSibling(p.getFileName() + ".mix"));
                } else throw new Refused("Only songs can be deleted.");
            } catch (IOException e) {
                throw new Refused("The song could not be deleted: " + e.getMessage());
            }
            if (current) song = null;
            noSongs = !hasSongs();
            for (Client c : clients) if (parent(drivePath).equals(c.dir)) c.send(dirMessage(c.dir));
            broadcast(usbMessage());
        }

        private void openPlaylist(String drivePath) throws Refused {
            if (recording != null) throw new Refused("Stop recording first.");
            List<Entry> songs = new ArrayList<>();
            try {
                for (String line : Files.readAllLines(resolve(drivePath), StandardCharsets.UTF_8)) {
                    String entry = line.trim();
                    if (entry.isEmpty() || entry.startsWith("#")) continue;
                    String path = entry.startsWith("/") ? entry : "/" + entry;
                    songs.add(new Entry(title(path), path));
                }
            } catch (IOException e) {
                throw new Refused("The playlist could not be read.");
            }
            clearPlaylist();
            song = null;
            state = "STOPPED";
            elapsedMillis = 0;
            playlist = "LOADING";
            playlistPath = drivePath;
            playlistSongs.addAll(songs);
            playlistReadyAt = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(200);
            broadcast(playlistMessage());
        }

        // ---- Mixer and settings ----------------------------------------------------------------

        private void mixer(Map<String, Object> c) throws Refused {
            int channel = integer(c, "channel");
            if (channel < 0 || channel >= CHANNELS) throw new Refused("No such channel.");
            if (c.get("mute") instanceof Boolean b) mute[channel] = b;
            else if (c.get("solo") instanceof Boolean b) solo[channel] = b;
            else if (c.containsKey("panRaw")) {
                int raw = integer(c, "panRaw");
                if (raw < 0 || raw > 200) throw new Refused("Pan out of range.");
                pan[channel] = raw;
            } else if (c.containsKey("faderRaw")) {
                int raw = integer(c, "faderRaw");
                if (raw < 0 || raw > 1000) throw new Refused("Fader out of range.");
                fader[channel] = raw;
            } else throw new Refused("Unknown mixer control.");
            broadcast(mixerMessage());
        }

        /** The song's mixer file: mixer.txt in a multitrack folder, NAME.wav.mix beside a WAV. */
        private Path mixerFile() throws Refused {
            Path p = resolve(song.path());
            return song.multitrack() ? p.resolve("mixer.txt") : p.resolveSibling(p.getFileName() + ".mix");
        }

        private void saveMixer() throws Refused {
            if (song == null) throw new Refused("No song is loaded.");
            List<String> lines = IntStream.range(0, CHANNELS)
                    .mapToObj(i -> solo[i] + " " + mute[i] + " " + pan[i] + " " + fader[i]).toList();
            try {
                Files.write(mixerFile(), lines);
            } catch (IOException e) {
                throw new Refused("The mixer could not be saved: " + e.getMessage());
            }
        }

        private void set(String key, Object value) throws Refused {
            if (key.startsWith("madi")) madi.put(key, value);
            else if (key.equals("deviceDateTime")) {
                clockOffsetSeconds = Duration.between(LocalDateTime.now(), LocalDateTime.parse((String) value)).toSeconds();
            } else if (key.equals("deviceName")) {
                name = (String) value;
                broadcast(deviceMessage());
            } else if (settings.containsKey(key)) settings.put(key, value);
            else throw new Refused("Unknown setting: " + key);
            broadcast(settingsMessage());
        }

        private List<Map<String, Object>> clockSources() {
            return model.equals("UTRACK_X32")
                    ? List.of(Json.obj("id", 0L, "name", "Internal"), Json.obj("id", 1L, "name", "Expansion card"))
                    : List.of(Json.obj("id", 0L, "name", "Internal"), Json.obj("id", 1L, "name", "Word clock"),
                            Json.obj("id", 2L, "name", "ADAT"));
        }

        // ---- Messages --------------------------------------------------------------------------

        private Map<String, Object> deviceMessage() {
            return Json.obj("type", "device", "mac", mac, "name", name, "model", model, "sync", sync());
        }

        private Map<String, Object> settingsMessage() {
            Map<String, Object> values = new LinkedHashMap<>(settings);
            values.put("deviceName", name);
            values.put("deviceDateTime", now().toString());
            values.put("firmwareVersion", "1.0 (stand-in)");
            return Json.obj("type", "settings", "values", values,
                    "expansion", Json.obj("present", model.equals("UTRACK_X32"), "madi", madi),
                    "clockSources", clockSources());
        }

        private Map<String, Object> usbMessage() {
            return Json.obj("type", "usb", "status", usb, "mount", mount,
                    "readyForMillis", usb.equals("READY") ? millisSince(readySince) : 0L, "format", format,
                    "noSongs", !usb.equals("READY") || noSongs);
        }

        private Map<String, Object> transportMessage() {
            int elapsed = (int) (position() / 1000);
            Map<String, Object> recorder = Json.obj("name", recording == null ? null : recording.getFileName().toString(),
                    "active", recording != null, "elapsed", recording == null ? 0L : millisSince(recordStarted) / 1000,
                    "remainingMinutes", remainingMinutes(), "dropouts", 0L, "markers", (long) recordMarkers.size());
            List<Object> markers = new ArrayList<>();
            if (song != null) for (int i = 0; i < song.markers().size(); i++)
                markers.add(Json.obj("id", (long) i + 1, "seconds", (long) song.markers().get(i)));
            String next = neighbour(1);
            return Json.obj("type", "transport", "state", state, "title", song == null ? null : song.title(),
                    "nextTitle", next == null ? null : title(next), "elapsed", (long) elapsed,
                    "duration", song == null ? 0L : (long) song.duration(), "preloading", preloading(),
                    "channels", song == null ? null : song.channels() == 2 && !song.multitrack() ? "Stereo"
                            : song.channels() + (song.channels() == 1 ? " channel" : " channels"),
                    "sampleRate", song == null ? null : song.rate() % 1000 == 0 ? song.rate() / 1000 + " kHz"
                            : song.rate() / 1000.0 + " kHz",
                    "bitDepth", song == null ? null : song.bits() + " bit", "markers", markers,
                    "activeChannels", song == null ? List.of() : IntStream.range(0, Math.min(song.channels(), CHANNELS)).boxed().toList(),
                    "loop", Json.obj("enabled", loopOn, "start", (long) loopStart, "end", (long) loopEnd,
                            "inLoop", loopOn && elapsed >= loopStart && elapsed < loopEnd),
                    "recording", recorder);
        }

        private long remainingMinutes() {
            if (!usb.equals("READY")) return 0;
            long perMinute = ((Number) settings.get("recordingSampleRateHz")).longValue()
                    * ((Number) settings.get("recordingBitDepth")).longValue() / 8
                    * ((Number) settings.get("recordingTrackCount")).longValue() * 60;
            try {
                return Files.getFileStore(root).getUsableSpace() / perMinute;
            } catch (IOException e) {
                return 0;
            }
        }

        private void broadcastTransport() {
            Map<String, Object> message = transportMessage();
            String text = Json.write(message);
            if (text.equals(lastTransport)) return;
            lastTransport = text;
            broadcast(message);
        }

        private Map<String, Object> mixerMessage() {
            List<Object> channels = new ArrayList<>();
            for (int i = 0; i < CHANNELS; i++)
                channels.add(Json.obj("solo", solo[i], "mute", mute[i], "panRaw", (long) pan[i], "faderRaw", (long) fader[i]));
            return Json.obj("type", "mixer", "channels", channels, "active", song == null ? 0L : (long) song.channels());
        }

        private Map<String, Object> dirMessage(String path) {
            List<Item> items = items(path);
            List<Object> list = new ArrayList<>();
            if (items != null) for (int i = 0; i < items.size(); i++) {
                Item item = items.get(i);
                list.add(Json.obj("name", item.name(), "path", item.path(), "type", item.type(), "code", (long) i));
            }
            return Json.obj("type", "dir", "path", path, "items", list);
        }

        private Map<String, Object> playlistMessage() {
            List<Object> songs = new ArrayList<>();
            if (playlist.equals("LOADED")) for (Entry e : playlistSongs) songs.add(Json.obj("title", e.title(), "path", e.path()));
            return Json.obj("type", "playlist", "status", playlist, "path", playlistPath, "songs", songs,
                    "index", (long) playlistIndex, "exitError", exitError);
        }

        private Map<String, Object> errorsMessage() {
            return Json.obj("type", "errors", "revision", errorRevision, "messages", new ArrayList<>(errors));
        }

        /** Synthetic levels: moving while playing or recording, silence (-120 dBFS) otherwise. */
        private Map<String, Object> meters() {
            int count = recording != null ? ((Number) settings.get("recordingTrackCount")).intValue()
                    : song == null ? 2 : Math.min(song.channels(), CHANNELS);
            boolean moving = state.equals("PLAYING") || state.equals("RECORDING");
            double t = System.nanoTime() / 1e9;
            List<Object> levels = new ArrayList<>();
            for (int i = 0; i < count; i++) levels.add(moving ? Math.round((-40 + 30 * Math.abs(Math.sin(t * 3 + i))) * 10) / 10.0 : -120.0);
            return Json.obj("type", "meters", "dbfs", levels);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = DEFAULT_DISCOVERY_PORT;
        List<Spec> specs = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--discovery-port") && i + 1 < args.length) port = Integer.parseInt(args[++i]);
            else if (args[i].equals("--device") && i + 1 < args.length) {
                Map<String, String> v = new LinkedHashMap<>();
                for (String pair : args[++i].split(",")) {
                    String[] kv = pair.split("=", 2);
                    v.put(kv[0].trim(), kv.length > 1 ? kv[1].trim() : "");
                }
                if (!v.containsKey("usb")) throw new IllegalArgumentException("Each --device needs usb=FOLDER.");
                specs.add(new Spec(v.getOrDefault("name", "uTrack " + (specs.size() + 1)),
                        v.getOrDefault("mac", String.format("02:00:00:00:00:%02x", specs.size() + 1)),
                        v.getOrDefault("model", "UTRACK24"), v.getOrDefault("role", "STANDALONE"), v.get("group"),
                        v.containsKey("slave") ? Integer.valueOf(v.get("slave")) : null, Path.of(v.get("usb"))));
            } else {
                System.err.println("Usage: java stubs/device/UTrackSimulator.java [--discovery-port N] "
                        + "--device name=NAME,mac=MAC,model=UTRACK24|UTRACK_X32,usb=FOLDER[,role=STANDALONE|MASTER|SLAVE,group=G,slave=N] ...");
                System.exit(2);
            }
        }
        if (specs.isEmpty()) throw new IllegalArgumentException("Give at least one --device.");
        UTrackSimulator simulator = start(port, specs.toArray(Spec[]::new));
        Runtime.getRuntime().addShutdownHook(new Thread(simulator::close));
        System.out.println("uTrack stand-in: discovery on 127.0.0.1:" + simulator.discoveryPort());
        for (int i = 0; i < specs.size(); i++)
            System.out.println("  " + specs.get(i).name() + " (" + specs.get(i).model() + ", " + specs.get(i).mac()
                    + ") control port " + simulator.device(i).controlPort() + ", USB " + specs.get(i).usb().toAbsolutePath());
        Thread.currentThread().join();
    }
}
