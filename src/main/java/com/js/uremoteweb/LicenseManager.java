package com.js.uremoteweb;

import com.js.uremote.device.DeviceControlGuard;

import java.io.IOException;

import org.json.JSONObject;

/** Checks the signed licence key against the public key built into the program. */
public final class LicenseManager implements LicenseBackend, DeviceControlGuard {
    @Override
    public JSONObject snapshot() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    /** The device layer asks the same licence that gates the web endpoints. */
    @Override
    public boolean controlAllowed() {
        return LicenseBackend.super.controlAllowed();
    }

    @Override
    public JSONObject activate(String key) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }
}
