package com.js.uremoteweb;

/** Compatibility name for the relocated remote-control transport interface. */
@Deprecated
public interface MidiControlBackend extends com.js.uremotecontrol.MidiControlBackend {
}
