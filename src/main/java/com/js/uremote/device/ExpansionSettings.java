/*
 * The MADI values reported by an expansion card, kept as an unmodifiable copy. unknown() gives the
 * absent, empty state; Map.copyOf rejects null keys and values.
 */
package com.js.uremote.device;

import java.util.Map;

/** The MADI values of an expansion card, by property name; empty when none is reported. */
public record ExpansionSettings(boolean present, Map<String, Integer> madi) {
    public ExpansionSettings {
        madi = Map.copyOf(madi);
    }

    public static ExpansionSettings unknown() {
        return new ExpansionSettings(false, Map.of());
    }
}
