/*
 * Selects whether the sync role is read from the device or forced to a fixed value.
 */
package com.js.uremote.device;

/** AUTO reports the device's own sync role; the others simulate a role for testing the UI. */
public enum SyncSimulation {
    AUTO, STANDALONE, MASTER, SLAVE
}
