/*
 * Single-method check DeviceManager consults before connecting and sending commands.
 */
package com.js.uremote.device;

/** Decides whether this program may control devices at all. */
public interface DeviceControlGuard {
    boolean controlAllowed();
}
