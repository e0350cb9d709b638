/*
 * The progress of a USB drive format started on the device.
 */
package com.js.uremote.device;

public enum UsbDriveFormatStatus {
    IDLE, FORMATTING, DONE, FAILED
}
