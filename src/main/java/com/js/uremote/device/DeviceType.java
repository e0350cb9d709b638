/*
 * The known device models, each with a name for display. UNKNOWN is what DeviceProfile substitutes
 * when no model was detected.
 */
package com.js.uremote.device;

public enum DeviceType {
    UNKNOWN("Unknown"), UTRACK24("uTrack24"), UTRACK_X32("uTrack-X32");

    private final String displayName;

    DeviceType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
