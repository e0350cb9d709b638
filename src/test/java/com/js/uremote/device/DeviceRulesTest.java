package com.js.uremote.device;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class DeviceRulesTest {
    @Test
    void onlyASlaveIsRefusedTransportControl() {
        SyncStatus.unknown().requireTransportControl();
        new SyncStatus(SyncRole.MASTER, "g", null, true, null, false, "Master").requireTransportControl();
        SyncStatus slave = new SyncStatus(SyncRole.SLAVE, "g", 1, true, null, true, "Slave");
        assertFalse(slave.transportControlAllowed());
        assertThrows(IllegalStateException.class, slave::requireTransportControl);
    }

    @Test
    void capabilitiesFollowTheEffectiveModel() {
        DeviceProfile.Capabilities u24 = DeviceProfile.of(DeviceType.UTRACK24, null).capabilities();
        assertEquals(FeatureSupport.SUPPORTED, u24.mixer());
        assertEquals(24, u24.stereoOutputChannels());
        assertTrue(Arrays.stream(DeviceSetting.values()).allMatch(u24::supports));
        assertTrue(u24.supportsSetting("outputAttenuationDb"));
        assertFalse(u24.supportsSetting("madiChannels"));
        assertFalse(u24.supportsSetting("noSuchKey"));

        // The override wins over the detected model, and changes the value used as a cache key.
        DeviceProfile overridden = DeviceProfile.of(DeviceType.UTRACK24, DeviceType.UTRACK_X32);
        assertEquals(DeviceType.UTRACK_X32, overridden.effectiveType());
        assertNotEquals(DeviceProfile.of(DeviceType.UTRACK24, null), overridden);
        DeviceProfile.Capabilities x32 = overridden.capabilities();
        assertEquals(FeatureSupport.UNSUPPORTED, x32.mixer());
        assertEquals(FeatureSupport.SUPPORTED, x32.meters());
        assertEquals(32, x32.stereoOutputChannels());
        assertTrue(x32.supportsSetting("madiChannels"));
        assertFalse(x32.supportsSetting("madi"));
        assertFalse(x32.supports(DeviceSetting.OUTPUT_ATTENUATION));
        assertFalse(x32.supportsSetting("multitrackOutputsPostFader"));
        assertTrue(x32.supports(DeviceSetting.FORMAT_USB));
        assertTrue(x32.supportsSetting("stereoOutputs44_48kHz"));

        DeviceProfile.Capabilities unknown = DeviceProfile.of(DeviceType.UNKNOWN, null).capabilities();
        assertEquals(FeatureSupport.UNSUPPORTED, unknown.mixer());
        assertFalse(unknown.supportsSetting("madiChannels"));
        assertFalse(unknown.supportsSetting("outputAttenuationDb"));
        assertTrue(unknown.supportsSetting("deviceName"));
        for (DeviceSetting s : DeviceSetting.values())
            assertEquals(x32.supports(s) && u24.supports(s), unknown.supports(s), s.key());
    }
}
