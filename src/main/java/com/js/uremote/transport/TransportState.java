package com.js.uremote.transport;

public enum TransportState {
    UNKNOWN, STOPPED, PLAYING, PAUSED, RECORDING
}
