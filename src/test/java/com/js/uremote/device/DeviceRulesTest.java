/*
 * Checks that whether a device accepts a setting key depends on the effective model. A detected
 * model alone decides that; an override in the second argument to DeviceProfile.of replaces it.
 */
package com.js.uremote.device;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DeviceRulesTest {
    @Test
    void madiKeysNeedTheExpansionOfTheEffectiveModel() {
        // A null second argument leaves the detected UTRACK24 as the effective model.
        DeviceProfile.Capabilities u24 = DeviceProfile.of(DeviceType.UTRACK24, null).capabilities();
        assertFalse(u24.supportsSetting("madiChannels"));
        assertTrue(u24.supportsSetting("outputAttenuationDb"));
        assertFalse(u24.supportsSetting("noSuchKey"));
        // The override wins over the detected model.
        DeviceProfile.Capabilities x32 = DeviceProfile.of(DeviceType.UTRACK24, DeviceType.UTRACK_X32).capabilities();
        assertTrue(x32.supportsSetting("madiChannels"));
        // Only the whole key is accepted: "madi", a prefix of the supported "madiChannels", is
        // refused.
        assertFalse(x32.supportsSetting("madi"));
        // The expansion model does not keep every key of the plain model, since it refuses
        // outputAttenuationDb.
        assertFalse(x32.supportsSetting("outputAttenuationDb"));
    }
}
