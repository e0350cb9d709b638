/*
 * Immutable snapshot of one directory listing: the constructor copies the item list, and unknown()
 * gives the empty listing with the null path that isKnown reports.
 */
package com.js.uremote.browser;

import java.util.List;

/** One read of a device directory; each read creates a new object. A null path means unknown. */
public record BrowserDirectory(String currentPath, List<BrowserItem> items) {
    public BrowserDirectory {
        items = List.copyOf(items);
    }

    public static BrowserDirectory unknown() {
        return new BrowserDirectory(null, List.of());
    }

    public boolean isKnown() {
        return currentPath != null;
    }
}
