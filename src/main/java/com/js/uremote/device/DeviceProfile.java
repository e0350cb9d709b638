/*
 * Holds the detected device model plus an optional override, and maps whichever of the two is
 * effective to one of three fixed capability sets. capabilities() picks the set by
 * effectiveType(), so an override replaces detection completely. Capabilities answers setting
 * questions in two ways: by DeviceSetting, or by the web key string. Keys beginning with "madi"
 * are judged by the MADI flag alone, not by the settings set.
 */
package com.js.uremote.device;

import java.util.EnumSet;
import java.util.Set;

/** The detected model and an optional override; capabilities follow the effective model. */
public record DeviceProfile(DeviceType detectedType, DeviceType override) {
    /**
     * What one model offers. The uTrack24 has everything but MADI; the uTrack-X32 has no mixer
     * of its own (the console mixes), no output attenuation or post-fader multitrack outputs,
     * 32 output channels and the MADI expansion. UNKNOWN offers only what both models share.
     */
    public record Capabilities(FeatureSupport mixer, FeatureSupport meters, int stereoOutputChannels,
                               Set<DeviceSetting> settings, boolean madi) {
        private static final Capabilities UTRACK24 = new Capabilities(FeatureSupport.SUPPORTED,
                FeatureSupport.SUPPORTED, 24, EnumSet.allOf(DeviceSetting.class), false);
        /**
         * Every setting except output attenuation and post-fader multitrack outputs. The X32 and
         * unknown profiles share this one set.
         */
        private static final Set<DeviceSetting> SHARED = EnumSet.complementOf(EnumSet.of(
                DeviceSetting.OUTPUT_ATTENUATION, DeviceSetting.MULTITRACK_OUTPUTS_POST_FADER));
        private static final Capabilities UTRACK_X32 = new Capabilities(FeatureSupport.UNSUPPORTED,
                FeatureSupport.SUPPORTED, 32, SHARED, true);
        private static final Capabilities UNKNOWN = new Capabilities(FeatureSupport.UNSUPPORTED,
                FeatureSupport.SUPPORTED, 24, SHARED, false);

        public Capabilities {
            // Set.copyOf stores an unmodifiable copy, so the caller's set cannot change a profile
            // afterwards. It also throws on a null set or a null element.
            settings = Set.copyOf(settings);
        }

        public boolean supports(DeviceSetting setting) {
            return settings.contains(setting);
        }

        /** A settings key: "madi…" keys need the expansion, the others their DeviceSetting. */
        public boolean supportsSetting(String key) {
            if (key == null) return false;
            // Keys with this prefix never reach the settings scan. A bare "madi" of length 4 is
            // always rejected; any longer key passes only when the profile has the MADI expansion.
            if (key.startsWith("madi")) return madi && key.length() > 4;
            // Keys are matched exactly and case-sensitively against DeviceSetting.key(). An
            // unknown key falls through to false.
            for (DeviceSetting setting : settings) if (setting.key().equals(key)) return true;
            return false;
        }
    }

    public DeviceProfile {
        // A null detection becomes UNKNOWN, so effectiveType() never returns null. The override
        // stays nullable, and null means no override.
        if (detectedType == null) detectedType = DeviceType.UNKNOWN;
    }

    public static DeviceProfile of(DeviceType detected, DeviceType override) {
        return new DeviceProfile(detected, override);
    }

    public DeviceType effectiveType() {
        return override != null ? override : detectedType;
    }

    public boolean overridden() {
        return override != null;
    }

    public Capabilities capabilities() {
        return switch (effectiveType()) {
            case UTRACK24 -> Capabilities.UTRACK24;
            case UTRACK_X32 -> Capabilities.UTRACK_X32;
            // The switch expression has no default, so adding a DeviceType constant stops
            // compilation until a capability set is assigned to it.
            case UNKNOWN -> Capabilities.UNKNOWN;
        };
    }
}
