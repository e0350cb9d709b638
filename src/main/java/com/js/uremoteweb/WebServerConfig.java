package com.js.uremoteweb;

import java.net.InetAddress;

/** Where the web server listens: the bind address (null for all), the HTTP and WebSocket ports. */
public record WebServerConfig(InetAddress bindAddress, int httpPort, int websocketPort) {
}
