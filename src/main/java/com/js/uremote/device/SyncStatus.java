/*
 * Describes a device's sync group membership, with a display label and a flag for simulated roles.
 * Transport commands should call requireTransportControl first, which throws for a slave.
 */
package com.js.uremote.device;

/** A device's place in a sync group; slaves may not control the transport. */
public record SyncStatus(SyncRole role, String groupId, Integer slaveIndex, Boolean masterPresent,
                         String rawStatus, boolean simulated, String label) {
    public static SyncStatus unknown() {
        // Every other field is null or false. An unknown status still allows transport control.
        return new SyncStatus(SyncRole.UNKNOWN, null, null, null, null, false, "Unknown");
    }

    public boolean transportControlAllowed() {
        // Every role except SLAVE allows transport, UNKNOWN included, so a role that was never
        // reported does not block control.
        return role != SyncRole.SLAVE;
    }

    public void requireTransportControl() {
        if (!transportControlAllowed()) {
            throw new IllegalStateException("Transport control is disabled on a sync slave.");
        }
    }
}
