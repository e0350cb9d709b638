/*
 * The device's loop region in whole seconds. Callers read the times only when known is true,
 * because unknown() fills them with zeroes.
 */
package com.js.uremote.playback;

/** The device's loop points; playbackInLoop is null while unknown. */
public record LoopInfo(boolean known, boolean enabled, int startSeconds, int endSeconds,
                       Boolean playbackInLoop) {
    public static LoopInfo unknown() {
        return new LoopInfo(false, false, 0, 0, null);
    }
}
