package com.js.uremoteweb;

import java.io.IOException;

/** Announces this server's shared Virtual Playlist library on the bind address's interface. */
final class WebPlaylistDiscovery {
    WebPlaylistDiscovery(WebServerConfig config) throws IOException {
        throw new IOException("Virtual Playlist discovery is not implemented yet.");
    }

    void close() {
    }
}
