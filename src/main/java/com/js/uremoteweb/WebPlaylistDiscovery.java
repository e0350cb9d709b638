/*
 * Sends a fixed JSON announcement over UDP multicast so other hosts on the local network can find
 * this server's shared playlist library. The constructor builds the message once and opens one
 * multicast socket per chosen interface. Only then does it start a single daemon thread that sends
 * the message from every socket every 2 s, and close stops that thread and the sockets. A failure
 * while opening sockets closes those already open and rethrows, so a half-built instance never
 * announces.
 */
package com.js.uremoteweb;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Announces this server's shared Virtual Playlist library by UDP multicast, on the group that
 * song-metadata sources use (239.255.83.77:47631, TTL 1), at start and then every 2 s:
 * {"protocol":"uSongManage.Sync.4","virtualPlaylists":true,"id":"&lt;uuid&gt;","name":"&lt;host&gt;",
 * "port":&lt;http port&gt;,"path":"/api/playlist/shared-library"}. A receiver reads the library at
 * http://&lt;packet sender&gt;:port/path. It sends only on the interface that holds the bind
 * address; with the wildcard bind (the server listens on every interface) it sends on every
 * interface that is up, supports multicast and has an IPv4 address.
 */
final class WebPlaylistDiscovery {
    private static final InetSocketAddress GROUP = new InetSocketAddress("239.255.83.77", 47631);
    private final List<MulticastSocket> sockets = new ArrayList<>();
    /**
     * A daemon thread, so a running announcer does not keep the JVM alive.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(
            r -> Thread.ofPlatform().daemon().name("virtual-playlist-discovery").unstarted(r));
    private final byte[] message;

    WebPlaylistDiscovery(WebServerConfig config) throws IOException {
        InetAddress bind = config.bindAddress();
        String name;
        try {
            // A host name that cannot be resolved falls back to a fixed name rather than failing
            // startup.
            name = InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            name = "uRemote";
        }
        // The id is random per instance, so a restarted server announces as a new source. Names
        // longer than 120 characters are cut to 120.
        message = new JSONObject().put("protocol", "uSongManage.Sync.4").put("virtualPlaylists", true)
                .put("id", UUID.randomUUID().toString()).put("name", name.length() > 120 ? name.substring(0, 120) : name)
                .put("port", config.httpPort()).put("path", "/api/playlist/shared-library")
                .toString().getBytes(StandardCharsets.UTF_8);
        try {
            if (bind != null && !bind.isAnyLocalAddress()) {
                NetworkInterface network = NetworkInterface.getByInetAddress(bind);
                if (network == null) throw new IOException("No interface holds " + bind.getHostAddress());
                if (!network.isUp() || !network.supportsMulticast()) {
                    throw new IOException("Interface " + network.getName() + " does not support multicast");
                }
                open(network, bind);
            } else {
                for (var network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    // Only the first IPv4 address of each interface is used as its source address.
                    var address = network.inetAddresses().filter(a -> a instanceof Inet4Address).findFirst();
                    if (network.isUp() && network.supportsMulticast() && address.isPresent()) {
                        open(network, address.get());
                    }
                }
            }
            if (sockets.isEmpty()) throw new IOException("No multicast interface available");
        } catch (IOException | RuntimeException e) {
            close();
            throw e;
        }
        timer.scheduleWithFixedDelay(this::announce, 0, 2, TimeUnit.SECONDS);
    }

    private void open(NetworkInterface network, InetAddress address) throws IOException {
        // Port 0 takes any free local port. The socket only sends, so it never joins the group.
        var socket = new MulticastSocket(new InetSocketAddress(address, 0));
        // Added to the list before it is configured, so a failure in the next calls still closes
        // it in the constructor's cleanup.
        sockets.add(socket);
        socket.setNetworkInterface(network);
        // A TTL of 1 keeps the packets on the local subnet.
        socket.setTimeToLive(1);
    }

    private void announce() {
        for (var socket : sockets) {
            try {
                socket.send(new DatagramPacket(message, message.length, GROUP));
            } catch (IOException _) {
                // An interface that went down misses this round; the next one tries again.
            }
        }
    }

    /**
     * The constructor's cleanup also calls this, before the timer has been scheduled.
     */
    void close() {
        timer.shutdownNow();
        sockets.forEach(MulticastSocket::close);
    }
}
