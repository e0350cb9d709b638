/*
 * Whether the device's USB drive is usable, missing or being swapped.
 */
package com.js.uremote.device;

public enum UsbDriveStatus {
    UNKNOWN, READY, NOT_PRESENT, CHANGING
}
