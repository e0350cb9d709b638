package com.js.uremote.device;

/** The detected model and an optional override; capabilities follow the effective model. */
public record DeviceProfile(DeviceType detectedType, DeviceType override) {
    /** What one model offers. */
    public record Capabilities(FeatureSupport mixer, FeatureSupport meters, int stereoOutputChannels) {
        public boolean supports(DeviceSetting setting) {
            throw new UnsupportedOperationException("Not implemented yet.");
        }

        public boolean supportsSetting(String key) {
            throw new UnsupportedOperationException("Not implemented yet.");
        }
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
        throw new UnsupportedOperationException("Not implemented yet.");
    }
}
