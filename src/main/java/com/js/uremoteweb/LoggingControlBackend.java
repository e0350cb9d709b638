package com.js.uremoteweb;

import java.io.IOException;

import org.json.JSONObject;

public interface LoggingControlBackend {
    /** Returns a JSON snapshot of entries after the given sequence. */
    JSONObject snapshot(long afterSequence);

    /** Applies a settings object and returns the resulting logging state. */
    JSONObject configure(JSONObject request) throws IOException;

    /**
     * The whole export is returned in memory as one byte array.
     */
    byte[] export() throws IOException;
}
