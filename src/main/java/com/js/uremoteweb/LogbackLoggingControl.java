package com.js.uremoteweb;

import java.io.IOException;

import org.json.JSONObject;

/** Logging control on logback: a bounded in-memory history, the root level and an optional file. */
public final class LogbackLoggingControl implements LoggingControlBackend {
    @Override
    public JSONObject snapshot(long afterSequence) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public JSONObject configure(JSONObject request) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public byte[] export() throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }
}
