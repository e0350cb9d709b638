/*
 * Fetches a JSON version feed over HTTP, picks the newest well-formed version among the current
 * build's channel and the more stable ones, and compares it with the running version.
 * channelForVersion decides the channel, and also whether a check happens at all. compare orders
 * versions by their numeric core and then their pre-release tags, using compareParts for both
 * halves. No state is kept between calls.
 */
package com.js.base.version;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Reads the published version of a product from the version feed. The feed is one JSON object:
 * {"product": {"BETA"|"RC"|"RELEASE": {"version": "x.y.z[-beta.n|-rc.n]", "downloadUrl": "..."}}}.
 * Its address is the system property uremote.versionFeed.
 */
public class VersionChecker {
    /**
     * Declared from least to most stable; the channel filter compares these positions with
     * compareTo.
     */
    public enum Channel { BETA, RC, RELEASE }

    public record Result(String currentVersion, String latestVersion, Channel channel,
                         boolean updateAvailable, URI downloadUrl, String message) { }

    private static final String FEED_PROPERTY = "uremote.versionFeed";
    private static final String DEFAULT_FEED = "https://www.vendor.example/software/uremote-versions.json";
    /**
     * Numeric dot parts, then an optional pre-release made of lower-case letters or digits joined
     * by dots or hyphens; callers lower-case the text before matching.
     */
    private static final String VERSION = "\\d+(\\.\\d+)*(-[0-9a-z]+([.-][0-9a-z]+)*)?";

    /**
     * Compares the current version with the latest one published for its channel and for the more
     * stable channels (a beta sees a newer RC or release, a release sees only releases).
     */
    public Result checkPublishedVersion(String product, String currentVersion) throws Exception {
        Channel channel = channelForVersion(currentVersion);
        // A null channel means a snapshot, an unknown suffix or a malformed version, so the method
        // throws rather than querying the feed.
        if (channel == null) throw new IllegalArgumentException("Development builds are not checked.");
        URI feed = URI.create(System.getProperty(FEED_PROPERTY, DEFAULT_FEED));
        HttpResponse<String> response;
        try (HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5))
                .followRedirects(HttpClient.Redirect.NORMAL).build()) {
            response = client.send(HttpRequest.newBuilder(feed).timeout(Duration.ofSeconds(10))
                    .header("Accept", "application/json").GET().build(), HttpResponse.BodyHandlers.ofString());
        }
        // Only an exact 200 is accepted; any other status, redirects aside, is reported with its
        // code.
        if (response.statusCode() != 200) {
            throw new IOException("The version feed answered HTTP " + response.statusCode() + ".");
        }
        // A missing product key leaves channels null, so every entry is skipped and the check ends
        // at the "lists no" exception below.
        JSONObject channels = new JSONObject(response.body()).optJSONObject(product);
        String latest = null;
        String download = null;
        for (Channel c : Channel.values()) {
            // Channels less stable than the current one are skipped. A running 1.2.0-rc.1 ignores
            // BETA, while a 1.2.0-beta.3 reads all three; with RC 1.2.0-rc.1 and BETA 1.2.0-beta.4
            // the RC wins, because "rc" sorts after "beta".
            JSONObject entry = channels == null || c.compareTo(channel) < 0 ? null : channels.optJSONObject(c.name());
            String version = entry == null ? null : entry.optString("version", null);
            // Entries whose version is missing or does not match the pattern are ignored, not
            // treated as errors.
            if (version == null || !version.trim().toLowerCase(Locale.ROOT).matches(VERSION)) continue;
            if (latest == null || compare(version, latest) > 0) {
                latest = version.trim();
                // The download address is taken from the same entry as the winning version, so the
                // two always belong together.
                download = entry.optString("downloadUrl", null);
            }
        }
        if (latest == null) throw new IOException("The version feed lists no " + channel + " version of " + product + ".");
        // Equal versions, or a newer running build, give no update and no download URI.
        boolean update = compare(latest, currentVersion) > 0;
        return new Result(currentVersion, latest, channel, update,
                update && download != null && !download.isBlank() ? URI.create(download.trim()) : null,
                update ? "A new version of uRemote is available. Open the download page for the latest version."
                        : "You are using the latest version.");
    }

    /**
     * Null for development builds, snapshots and anything that is not a version number, so such
     * builds are never checked. "-beta" is BETA, "-rc" is RC and a plain x.y.z is RELEASE.
     */
    public static Channel channelForVersion(String version) {
        if (version == null) return null;
        String value = version.trim().toLowerCase(Locale.ROOT);
        if (!value.matches(VERSION) || value.contains("snapshot")) return null;
        if (value.matches(".*[-.]beta([.-].*)?")) return Channel.BETA;
        if (value.matches(".*[-.]rc([.-].*)?")) return Channel.RC;
        return value.contains("-") ? null : Channel.RELEASE;
    }

    /**
     * Semantic-version precedence: numeric parts first, then a pre-release sorts before the plain
     * version and its dot-separated parts compare numerically or alphabetically.
     */
    static int compare(String a, String b) {
        // The limit of 2 keeps later hyphens inside the pre-release, so "1.2.0-rc-2" splits into
        // "1.2.0" and "rc-2".
        String[] x = a.trim().toLowerCase(Locale.ROOT).split("-", 2);
        String[] y = b.trim().toLowerCase(Locale.ROOT).split("-", 2);
        int core = compareParts(x[0].split("\\."), y[0].split("\\."));
        // The core decides unless it ties; if neither side has a pre-release, the tie stands.
        if (core != 0 || x.length == y.length && x.length == 1) return core;
        // When only one side has a pre-release, the plain version is greater: 1.2.0 beats
        // 1.2.0-rc.1.
        if (x.length == 1 || y.length == 1) return x.length == 1 ? 1 : -1;
        return compareParts(x[1].split("[.-]"), y[1].split("[.-]"));
    }

    private static int compareParts(String[] x, String[] y) {
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // A missing numeric part counts as 0 in the core; a longer pre-release sorts later.
            String p = i < x.length ? x[i] : null;
            String q = i < y.length ? y[i] : null;
            if (p == null || q == null) {
                String other = p == null ? q : p;
                // Trailing zero parts are ignored, so "1.2" equals "1.2.0".
                if (other.matches("0+")) continue;
                return p == null ? -1 : 1;
            }
            boolean pn = p.matches("\\d+");
            boolean qn = q.matches("\\d+");
            // BigInteger keeps digit runs of any length from overflowing. A numeric part sorts
            // before a word part, and two words compare by character code: "beta" < "rc".
            int c = pn && qn ? new java.math.BigInteger(p).compareTo(new java.math.BigInteger(q))
                    : pn != qn ? (pn ? -1 : 1) : p.compareTo(q);
            if (c != 0) return c;
        }
        return 0;
    }
}
