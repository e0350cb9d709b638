package com.js.uremotecontrol;

import java.io.IOException;

import org.json.JSONObject;

/** MIDI control on javax.sound.midi: one selected input, learned mappings, saved configuration. */
public final class JavaSoundMidiControl implements MidiControlBackend, AutoCloseable {
    private final RemoteControlBackend backend;

    public JavaSoundMidiControl(RemoteControlBackend backend) {
        this.backend = backend;
    }

    @Override
    public void setTransportDispatcher(TransportDispatcher dispatcher) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public JSONObject snapshot() throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public JSONObject exportConfiguration() throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public void importConfiguration(JSONObject configuration) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public void refreshInputs() throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public void selectInput(String inputId) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public void setEnabled(boolean enabled) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public void putMapping(Mapping mapping) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public void clearMapping(String action) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public void startLearn(String action) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public void cancelLearn() throws IOException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }
}
