/*
 * Reports license state as JSON and activates keys; control requires the snapshot's "allowed" flag
 * to be true.
 */
package com.js.uremoteweb;

import java.io.IOException;

import org.json.JSONObject;

public interface LicenseBackend {
    JSONObject snapshot();

    JSONObject activate(String key) throws IOException;

    default boolean controlAllowed() { return snapshot().optBoolean("allowed", false); }
}
