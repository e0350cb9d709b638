/*
 * Immutable record pairing an error list, copied on construction, with a revision number callers
 * can compare.
 */
package com.js.uremote.device;

import java.util.List;

/** The errors a device reports; the revision changes whenever the set changes. */
public record DeviceErrors(long revision, List<Message> messages) {
    public record Message(String title, String text) { }

    public DeviceErrors {
        messages = List.copyOf(messages);
    }
}
