package com.js.uremoteweb;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.json.JSONObject;

/** The release notes shipped with the program, editable on the host in a development build. */
final class WebReleaseNotes {
    static boolean mayEdit(AppInfo.ReleaseChannel channel, InetSocketAddress remote) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    JSONObject snapshot(boolean editable) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    JSONObject save(JSONObject request) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }
}
