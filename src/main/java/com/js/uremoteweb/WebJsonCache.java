/*
 * Keeps one JSON text and rebuilds it only when the key differs from the last one; Fragment
 * implements JSONString, so org.json embeds the text verbatim.
 */
package com.js.uremoteweb;

import java.util.Objects;
import java.util.function.Supplier;

import org.json.JSONString;

/** Reuses immutable JSON fragments only while their semantic source data is unchanged. */
final class WebJsonCache<K> {
    private K key;
    private Fragment fragment;

    record Fragment(String json) implements JSONString {
        public String toJSONString() { return json; }
    }

    synchronized Fragment get(K nextKey, Supplier<?> builder) {
        if (fragment == null || !Objects.equals(key, nextKey)) {
            // If the builder returns null, the throw happens before any field changes, so the old
            // entry survives.
            Fragment next = new Fragment(Objects.requireNonNull(builder.get()).toString());
            key = nextKey;
            fragment = next;
        }
        return fragment;
    }
}
