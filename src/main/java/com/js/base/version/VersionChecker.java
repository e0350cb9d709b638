package com.js.base.version;

import java.net.URI;

/** Reads the published version of a product from the version feed. */
public class VersionChecker {
    public enum Channel { BETA, RC, RELEASE }

    public record Result(String currentVersion, String latestVersion, Channel channel,
                         boolean updateAvailable, URI downloadUrl, String message) { }

    public VersionChecker() {
    }

    public Result checkPublishedVersion(String product, String currentVersion) throws Exception {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public static Channel channelForVersion(String version) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }
}
