package com.js.uremoteweb;

import java.io.IOException;

import org.json.JSONObject;

/** The device playlist view and its actions: open, select and exit. */
final class WebPlaylist {
    private final RemoteBackend backend;
    private final WebBrowser browser;

    WebPlaylist(RemoteBackend backend, WebBrowser browser) {
        this.backend = backend;
        this.browser = browser;
    }

    WebJsonCache.Fragment snapshotJson() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    JSONObject snapshot() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    void validate(String action, JSONObject input) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    void execute(String action, JSONObject input) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    void refreshPendingAction() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    boolean indexIdle() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }
}
