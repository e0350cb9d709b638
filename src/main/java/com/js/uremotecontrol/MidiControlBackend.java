/*
 * Declares what a MIDI remote-control backend offers: choosing and refreshing inputs, switching
 * control on or off, storing, clearing and learning mappings from MIDI messages to action names,
 * and moving the whole setup in and out as JSON. Matched actions leave through a
 * TransportDispatcher that the owner installs with setTransportDispatcher.
 */
package com.js.uremotecontrol;

import java.io.IOException;
import java.util.concurrent.CompletionStage;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** MIDI remote control: an input, learned mappings and the transport actions they trigger. */
public interface MidiControlBackend {
    /** A MIDI message that triggers an action: type, channel, number and value. */
    record Mapping(String action, String type, int channel, int number, int value) { }

    /** Sends a matched transport action to the connected device with the given id. */
    @FunctionalInterface
    interface TransportDispatcher {
        /**
         * Returns a stage instead of blocking, so the action can finish later; stillCurrent is a
         * condition the caller supplies that the dispatcher can check again before acting.
         */
        CompletionStage<Void> dispatch(String action, String deviceId, BooleanSupplier stillCurrent);
    }

    void setTransportDispatcher(TransportDispatcher dispatcher);

    JSONObject snapshot() throws IOException;

    JSONObject exportConfiguration() throws IOException;

    void importConfiguration(JSONObject configuration) throws IOException;

    void refreshInputs() throws IOException;

    void selectInput(String inputId) throws IOException;

    void setEnabled(boolean enabled) throws IOException;

    void putMapping(Mapping mapping) throws IOException;

    void clearMapping(String action) throws IOException;

    void startLearn(String action) throws IOException;

    void cancelLearn() throws IOException;
}
