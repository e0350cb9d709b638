package songmetadata;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import device.Json;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A plain stand-in for uSongManage, the program that supplies song metadata to the web remote
 * (WebSongMetadata). It announces itself on 239.255.83.77:47631, sending on the loopback interface
 * only, and answers {@code POST /rm/metadata} on 127.0.0.1 from a JSON file (songs, setlists,
 * icons) and {@code POST /rm/metadata/connection}. Every change of the file's content raises the
 * announced metadata revision. Loopback multicast needs {@code ip link set lo multicast on} (root).
 *
 * <pre>java stubs/songmetadata/SongMetadataSource.java &lt;json-file&gt;</pre>
 *
 * The answer always carries the announced id and name.
 */
public final class SongMetadataSource implements AutoCloseable {

    private static final InetSocketAddress GROUP = new InetSocketAddress("239.255.83.77", 47631);
    private static final long CLIENT_EXPIRY = Duration.ofSeconds(10).toNanos();

    private final Path file;
    private final UUID id;
    private final String name;
    private final HttpServer http;
    private final MulticastSocket announcer;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(
            Thread.ofPlatform().name("song-metadata-announce").factory());
    private final Map<String, Long> clients = new ConcurrentHashMap<>();
    private byte[] content;
    private long revision = 1;

    /** id and name may be null: they are then read from the file. Port 0 takes a free port. */
    public SongMetadataSource(Path file, UUID id, String name, int port, Duration interval) throws IOException {
        this.file = file;
        var library = read();
        var fileId = library.get("sourceId") instanceof String text ? text : "";
        this.id = id != null ? id
                : fileId.matches("[0-9a-fA-F-]{36}") ? UUID.fromString(fileId)
                : UUID.nameUUIDFromBytes(file.toAbsolutePath().toString().getBytes(StandardCharsets.UTF_8));
        this.name = name != null ? name
                : library.get("sourceName") instanceof String text && !text.isBlank() ? text
                : "uSongManage stand-in";
        var loopback = InetAddress.getByName("127.0.0.1");
        var lo = NetworkInterface.getByInetAddress(loopback);
        if (!lo.supportsMulticast()) {
            System.err.println("Loopback has no multicast; run: ip link set " + lo.getName() + " multicast on");
        }
        announcer = new MulticastSocket(new InetSocketAddress(loopback, 0));
        try {
            http = HttpServer.create(new InetSocketAddress(loopback, port), 16);
            announcer.setNetworkInterface(lo);
            announcer.setTimeToLive(1);
            http.createContext("/rm/metadata", this::metadata);
            http.createContext("/rm/metadata/connection", this::connection);
            http.start();
        } catch (IOException | RuntimeException failure) {
            announcer.close();
            throw failure;
        }
        timer.scheduleAtFixedRate(this::announce, 0, interval.toMillis(), TimeUnit.MILLISECONDS);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("Usage: java stubs/songmetadata/SongMetadataSource.java <json-file>");
            System.exit(2);
        }
        var source = new SongMetadataSource(Path.of(args[0]), null, null, 0, Duration.ofSeconds(2));
        Runtime.getRuntime().addShutdownHook(new Thread(source::close));
        System.out.println("Song metadata stand-in \"" + source.name + "\" (" + source.id + ") on http://127.0.0.1:"
                + source.port() + ", announcing on " + GROUP.getHostString() + ":" + GROUP.getPort() + " via loopback");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Reads the file and raises the revision when its content differs from the last read. */
    private synchronized Map<String, Object> read() throws IOException {
        var bytes = Files.readAllBytes(file);
        if (content != null && !Arrays.equals(content, bytes)) {
            revision++;
            System.out.println("Metadata file changed: revision " + revision);
        }
        content = bytes;
        return Json.object(new String(bytes, StandardCharsets.UTF_8));
    }

    private synchronized long revision() {
        try {
            read();
        } catch (IOException | IllegalArgumentException _) {
            // An unreadable file keeps the last revision; /rm/metadata reports the error.
        }
        return revision;
    }

    private void announce() {
        var message = Json.obj("protocol", "uSongManage.Sync.4", "id", id.toString(), "name", name,
                "port", port(), "songMetadata", true, "metadataRevision", revision());
        var bytes = Json.write(message).getBytes(StandardCharsets.UTF_8);
        try {
            announcer.send(new DatagramPacket(bytes, bytes.length, GROUP));
        } catch (IOException failure) {
            System.err.println("Announcement failed: " + failure.getMessage());
        }
    }

    private void metadata(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!checked(exchange)) {
                return;
            }
            Map<String, Object> library;
            try {
                library = read();
            } catch (IOException | IllegalArgumentException failure) {
                answer(exchange, 500, error("The metadata file cannot be used: " + failure.getMessage()));
                return;
            }
            library.put("sourceId", id.toString());
            library.put("sourceName", name);
            answer(exchange, 200, Json.write(library));
        }
    }

    private void connection(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!checked(exchange)) {
                return;
            }
            var client = exchange.getRequestHeaders().getFirst("X-URemote-Client");
            if (client == null || client.isBlank()) {
                answer(exchange, 400, error("X-URemote-Client is missing."));
                return;
            }
            var now = System.nanoTime();
            var last = clients.put(client, now);
            if (last == null || now - last > CLIENT_EXPIRY) {
                System.out.println("Client connected: " + client);
            }
            exchange.sendResponseHeaders(204, -1);
        }
    }

    /** Exact paths, POST and the metadata header; answers the request itself when they fail. */
    private static boolean checked(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals(exchange.getHttpContext().getPath())) {
            answer(exchange, 404, error("Not found."));
        } else if (!exchange.getRequestMethod().equals("POST")) {
            answer(exchange, 405, error("Use POST."));
        } else if (!"1".equals(exchange.getRequestHeaders().getFirst("X-URemote-Metadata"))) {
            answer(exchange, 400, error("X-URemote-Metadata: 1 is required."));
        } else {
            exchange.getRequestBody().readAllBytes();
            return true;
        }
        return false;
    }

    private static String error(String message) {
        return Json.write(Map.of("error", message));
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        var bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    @Override
    public void close() {
        timer.shutdownNow();
        try {
            timer.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException _) {
            Thread.currentThread().interrupt();
        }
        announcer.close();
        http.stop(0);
    }
}
