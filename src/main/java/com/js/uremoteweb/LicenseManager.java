/*
 * Decides whether the program is licensed by checking an Ed25519 signature over a key's payload
 * against a fixed public key. The answer serves both the web layer, through snapshot and activate,
 * and the device layer, through controlAllowed. The constructor loads any key saved under the
 * user's home directory, and a saved key that fails becomes a status message rather than an
 * exception. activate verifies first, then writes the key through AtomicFiles, and only then swaps
 * the license in memory.
 */
package com.js.uremoteweb;

import com.js.base.io.AtomicFiles;
import com.js.uremote.device.DeviceControlGuard;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the signed license key against the public key built into the program.
 * A key is base64url(payload JSON) "." base64url(Ed25519 signature of the payload bytes); the
 * payload holds licenseId, licensedTo, customerEmail and type. Only the public key exists in the
 * program, and nothing turns the check off.
 */
public final class LicenseManager implements LicenseBackend, DeviceControlGuard {
    /**
     * Base64 of an X.509 encoded public key, the form X509EncodedKeySpec expects; builtInKey turns
     * it into a PublicKey.
     */
    private static final String PUBLIC_KEY = "MCowBQYDK2VwAyEAOQb1yOC/mqt6sjCl5RKwqk4mLLtSWU3d8KDu+xmUfOk=";

    /** A key whose signature verified. */
    private record License(String licenseId, String licensedTo, String customerEmail, String type) { }

    private final PublicKey publicKey;
    private final Path file;
    /** Null with no saved key; status says why when the saved key does not verify. */
    private volatile License license;
    /**
     * Set only when a saved file existed but could not be read or verified, and cleared by
     * activate. Both fields are volatile because snapshot reads them without the lock that
     * activate holds.
     */
    private volatile String savedKeyProblem;

    public LicenseManager() {
        this(builtInKey());
    }

    /** Uses the given public key instead of the built-in one; tests hand in their own. */
    LicenseManager(PublicKey publicKey) {
        this.publicKey = Objects.requireNonNull(publicKey, "publicKey");
        file = Path.of(System.getProperty("user.home"), ".uremotemanage", "license.key");
        // With no file both fields stay null and snapshot reports UNLICENSED; a file that cannot
        // be read or is refused yields INVALID with its reason, and construction does not fail
        // because of it.
        if (Files.isRegularFile(file)) {
            try {
                license = verify(Files.readString(file, StandardCharsets.UTF_8));
            } catch (IOException | IllegalArgumentException e) {
                savedKeyProblem = "The saved license key is not valid: " + e.getMessage();
            }
        }
    }

    private static PublicKey builtInKey() {
        try {
            return KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
        } catch (GeneralSecurityException e) {
            // A built-in key that cannot be read is not a user error, so the no-argument
            // constructor fails with an unchecked exception instead of reporting a status.
            throw new IllegalStateException("The built-in license public key cannot be read", e);
        }
    }

    @Override
    public JSONObject snapshot() {
        // Reads the volatile field once, so the null check and the field reads below use the same
        // license even if activate runs at the same time.
        License current = license;
        JSONObject result = new JSONObject().put("enabled", true);
        if (current == null) {
            boolean invalid = savedKeyProblem != null;
            return result.put("allowed", false).put("status", invalid ? "INVALID" : "UNLICENSED")
                    .put("message", invalid ? savedKeyProblem : "No license key is registered.");
        }
        return result.put("allowed", true).put("status", "LICENSED")
                .put("message", "The license key is valid.")
                .put("licenseId", current.licenseId()).put("licensedTo", current.licensedTo())
                .put("customerEmail", current.customerEmail()).put("type", current.type());
    }

    /** The device layer asks the same license that gates the web endpoints. */
    @Override
    public boolean controlAllowed() {
        return LicenseBackend.super.controlAllowed();
    }

    /**
     * A refused key leaves the registered license as it was. An accepted key is saved before it
     * takes effect, so a failed save (IOException) changes nothing.
     */
    @Override
    public synchronized JSONObject activate(String key) throws IOException {
        License candidate;
        try {
            candidate = verify(key);
        } catch (IllegalArgumentException e) {
            // The snapshot still describes the previous license; only activationAccepted and
            // message are overwritten, so the reply shows why the new key was refused.
            return snapshot().put("activationAccepted", false).put("message", e.getMessage());
        }
        // The trimmed key is stored, which is exactly the text verify accepted after its own trim.
        AtomicFiles.writeString(file, key.trim());
        license = candidate;
        // Clears a stale INVALID reason so snapshot now reports LICENSED.
        savedKeyProblem = null;
        return snapshot().put("activationAccepted", true).put("message", "License activated.");
    }

    /** Throws IllegalArgumentException, with the text the user sees, for a key that does not verify. */
    private License verify(String key) {
        // A limit of -1 keeps trailing empty parts, so "abc." gives two parts with an empty second
        // part and is refused instead of collapsing to one part; a null key becomes zero parts.
        String[] parts = key == null ? new String[0] : key.trim().split("\\.", -1);
        byte[] payload;
        byte[] signature;
        try {
            // This bare exception and any base64 decoding failure land in the catch below and
            // become one message for the user.
            if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty()) throw new IllegalArgumentException();
            payload = Base64.getUrlDecoder().decode(parts[0]);
            signature = Base64.getUrlDecoder().decode(parts[1]);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("This is not a license key.");
        }
        boolean valid;
        // Any provider or key failure counts as a bad signature, so every such failure gives the
        // same message.
        try {
            Signature check = Signature.getInstance("Ed25519");
            check.initVerify(publicKey);
            check.update(payload);
            valid = check.verify(signature);
        } catch (GeneralSecurityException e) {
            valid = false;
        }
        if (!valid) throw new IllegalArgumentException("The license key signature is not valid.");
        // The payload is parsed only after its signature verified, so only signed content reaches
        // the JSON parser.
        try {
            JSONObject data = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            // customerEmail may be absent and becomes an empty string; licenseId, licensedTo and
            // type are required, and a missing or non-string one raises JSONException.
            return new License(data.getString("licenseId"), data.getString("licensedTo"),
                    data.optString("customerEmail", ""), data.getString("type"));
        } catch (JSONException e) {
            throw new IllegalArgumentException("The license key content is not valid.");
        }
    }
}
