package com.js.uremote.browser;

import com.js.uremote.transport.TransportState;

/** Which browser items may be opened or entered in which transport state and playlist mode. */
public final class BrowserSelectionPolicy {
    private BrowserSelectionPolicy() { }

    public static void requireItem(TransportState transport, boolean playlistMode,
                                   BrowserItemType type, String path) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public static String songAction(TransportState transport, boolean playlistMode) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }
}
