/*
 * Checks license activation with Ed25519-signed keys, over HTTP and on LicenseManager directly.
 * The test makes its own key pair and builds keys from a JSON payload. Its public key is passed to
 * the manager, so only keys signed with that pair verify. Control is refused until a key is
 * accepted, and an accepted key is saved under the temporary home and read again at start.
 */
package com.js.uremoteweb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class LicenseManagerTest {
    /**
     * The license content that is signed to make a key.
     */
    private static final JSONObject PAYLOAD = new JSONObject().put("licenseId", "T-1")
            .put("licensedTo", "Test Studio").put("customerEmail", "test@example.org").put("type", "BETA");

    /** The test's own key pair, made at run time; the program knows only what the test hands in. */
    private static KeyPair pair() throws Exception {
        // Each call makes a new pair, so a key signed with a second pair fails against the first
        // pair's public key.
        return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    }

    private static String sign(KeyPair pair, String payload) throws Exception {
        Signature signature = Signature.getInstance("Ed25519");
        signature.initSign(pair.getPrivate());
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        signature.update(bytes);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // The key is the URL-safe Base64 of the payload, a dot, then the URL-safe Base64 of the
        // signature, with no padding.
        return b64.encodeToString(bytes) + "." + b64.encodeToString(signature.sign());
    }

    @Test
    void statusGateAndActivationOverHttp() throws Exception {
        // The temporary home is where the accepted key is saved.
        Path home = TestServer.tempHome();
        KeyPair own = pair();
        try (TestServer server = TestServer.start(new LicenseManager(own.getPublic()), null, null)) {
            JSONObject status = server.get("/api/license");
            assertEquals("UNLICENSED", status.getString("status"));
            assertTrue(status.getBoolean("enabled"));
            assertFalse(status.getBoolean("allowed"));
            // Control requests are answered 402 until a license is accepted.
            assertEquals(402, server.post("/api/play", new JSONObject()).statusCode());

            // Text that isn't a key and a key signed by another pair are both refused with 422.
            for (String key : new String[] {"not a key", sign(pair(), PAYLOAD.toString())}) {
                var refused = server.post("/api/license/activate", new JSONObject().put("licenseKey", key));
                assertEquals(422, refused.statusCode());
                assertFalse(new JSONObject(refused.body()).getBoolean("activationAccepted"));
            }
            // A refused key is not saved.
            assertFalse(Files.exists(home.resolve(".uremotemanage/license.key")));

            var accepted = server.post("/api/license/activate",
                    new JSONObject().put("licenseKey", sign(own, PAYLOAD.toString())));
            assertEquals(200, accepted.statusCode());
            assertTrue(new JSONObject(accepted.body()).getBoolean("activationAccepted"));
            status = server.get("/api/license");
            assertEquals("LICENSED", status.getString("status"));
            assertEquals("Test Studio", status.getString("licensedTo"));
            assertEquals("T-1", server.get("/api/session").getJSONObject("license").getString("licenseId"));
            assertTrue(Files.exists(home.resolve(".uremotemanage/license.key")));
            // Once a key is accepted, play is no longer blocked for the license.
            assertTrue(server.post("/api/play", new JSONObject()).statusCode() != 402);
        }
    }

    @Test
    void refusedKeysAndSavedKeysThatNoLongerVerify() throws Exception {
        TestServer.tempHome();
        KeyPair own = pair();
        LicenseManager license = new LicenseManager(own.getPublic());
        String good = sign(own, PAYLOAD.toString());
        // A key signed with the right key pair but holding no license is refused too.
        JSONObject result = license.activate(sign(own, "not json"));
        assertFalse(result.getBoolean("activationAccepted"));
        assertFalse(result.getBoolean("allowed"));
        assertTrue(license.activate(good).getBoolean("activationAccepted"));

        // The saved key is read again at start, and the program's own public key refuses it.
        assertEquals("LICENSED", new LicenseManager(own.getPublic()).snapshot().getString("status"));
        // The no-argument constructor verifies with the program's own public key, which refuses
        // the test's key, so control is not allowed.
        LicenseManager restarted = new LicenseManager();
        assertEquals("INVALID", restarted.snapshot().getString("status"));
        assertFalse(restarted.controlAllowed());
    }
}
