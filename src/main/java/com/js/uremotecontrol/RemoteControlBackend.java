/*
 * Gives remote controls two reads of the device backend's state: whether a device is connected and
 * that device's id.
 */
package com.js.uremotecontrol;

/** What a remote control (such as MIDI) reads from the device backend. */
public interface RemoteControlBackend {
    /** A device the backend lists. */
    interface Device { }

    /** The backend's connection and transport state. */
    interface State {
        boolean connected();

        /** The connected device's id, or null. */
        String deviceId();
    }

    State state();
}
