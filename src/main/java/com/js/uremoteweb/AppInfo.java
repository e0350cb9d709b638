/*
 * Supplies fixed identity strings and derives build metadata at run time. version() reads
 * app.version from the first of three classpath property resources that holds a usable value,
 * channel() maps that string to a ReleaseChannel, and platformLabel() and diagnosticInfo() format
 * JVM system properties into short text. Nothing is cached, so each call reads the resources
 * again.
 */
package com.js.uremoteweb;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * Application identity and build metadata.
 */
public final class AppInfo {
	public static final String NAME = "uRemoteManage";
	public static final String COMPANY = "Acme Media";
	public static final String WEBSITE = "https://vendor.example/";
	public static final String SUPPORT = "https://vendor.example/contact/";
	public static final String DESCRIPTION = "Control software for Cymatic Audio uTrack24 & uTrackX32";
	public static final String COPYRIGHT = "© 2026 Acme Media. All rights reserved.";
	public static final String INDEPENDENCE =
		"uRemoteManage is an independent application and is not affiliated with Cymatic Audio.";

	/** Public test-stage designation; production remains explicitly unlabeled. */
	public enum ReleaseChannel {
		DEVELOPMENT("DEV"),
		BETA("BETA"),
		RELEASE_CANDIDATE("RC"),
		STABLE("");

		private final String label;

		ReleaseChannel(String label) {
			this.label = label;
		}

		/** Short interface designation. */
		public String label() {
			return label;
		}
	}

	/**
	 * Null or blank input counts as DEVELOPMENT. BETA is tested before RELEASE_CANDIDATE. The tag
	 * must follow '-' or '.' and be followed by the end or by '.' or '-': "1.0.0-beta.3" gives
	 * BETA, but "1.0.0-rc1" matches neither pattern and gives STABLE.
	 */
	public static ReleaseChannel channelForVersion(String version) {
		if (version == null || version.isBlank()) return ReleaseChannel.DEVELOPMENT;
		// Lower-casing with Locale.ROOT lets "1.0-BETA" match, whatever the default locale.
		String value = version.trim().toLowerCase(java.util.Locale.ROOT);
		// "${" catches an unfiltered build placeholder, and "development build" is the fallback
		// text that version() returns.
		if (value.contains("${") || value.equals("development build") || value.contains("snapshot")) {
			return ReleaseChannel.DEVELOPMENT;
		}
		if (value.matches(".*[-.]beta(?:[.-].*)?")) return ReleaseChannel.BETA;
		if (value.matches(".*[-.]rc(?:[.-].*)?")) return ReleaseChannel.RELEASE_CANDIDATE;
		return ReleaseChannel.STABLE;
	}

	public static ReleaseChannel channel() { return channelForVersion(version()); }
	public static String channelLabel() { return channel().label(); }

	private AppInfo() {}

	public static String version() {
		// Resources are tried in this order, and the first one with a non-empty value that is not
		// a placeholder wins.
		for (String resource : new String[] {
			"/com/js/uremotehost/app-build.properties",
			"/com/js/uremotemanage/app-build.properties",
			"/com/js/uremoteweb/app-build.properties"
		}) {
			try (InputStream input = AppInfo.class.getResourceAsStream(resource)) {
				if (input == null) continue;
				Properties properties = new Properties();
				properties.load(input);
				String value = properties.getProperty("app.version", "").trim();
				// Skip empty values and unprocessed build placeholders.
				if (!value.isEmpty() && !value.contains("${")) return value;
			} catch (IOException ignored) {}
		}
		return "Development build";
	}

	/** Short OS/architecture label. */
	public static String platformLabel() {
		String osName = System.getProperty("os.name", "Unknown");
		String os = osName.toLowerCase(java.util.Locale.ROOT);
		String arch = System.getProperty("os.arch", "").toLowerCase(java.util.Locale.ROOT);
		// Apple ARM hardware is labelled "ARM" and every other ARM system "ARM64". An unrecognised
		// OS keeps its raw os.name, so Linux on aarch64 gives "Linux ARM64" and Windows on amd64
		// gives "Windows x64".
		boolean mac = os.startsWith("mac") || os.equals("darwin");
		String platform = mac ? "macOS" : os.startsWith("windows") ? "Windows" : osName;
		String architecture;
		switch (arch) {
			case "x64", "x86_64", "amd64" -> architecture = "x64";
			case "aarch64", "arm64" -> architecture = mac ? "ARM" : "ARM64";
			case "x86", "i386", "i486", "i586", "i686" -> architecture = "x86";
			default -> architecture = arch;
		}
		// When os.arch is empty, only the platform name is returned.
		return architecture.isBlank() ? platform : platform + " " + architecture;
	}

	/** Diagnostic summary of version, release channel, OS and Java runtime. */
	public static String diagnosticInfo() {
		// Uses the enum name rather than label(), so a stable build shows "STABLE" here instead of
		// an empty string.
		return NAME + " " + version() + "\n"
			+ "Release channel: " + channel().name() + "\n"
			+ "OS: " + System.getProperty("os.name", "Unknown") + " "
				+ System.getProperty("os.version", "") + " (" + System.getProperty("os.arch", "") + ")\n"
			+ "Java: " + System.getProperty("java.version", "Unknown")
				+ " (" + System.getProperty("java.vendor", "") + ")\n";
	}
}
