package com.js.uremote.device;

/** The pair of outputs, 1-based, that carries the stereo mix. */
public record StereoOutputPair(int left, int right) {
}
