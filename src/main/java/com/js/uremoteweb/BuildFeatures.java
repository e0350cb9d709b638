/*
 * Reads the uremote.debugUi flag once, at class initialisation, from the build properties. Only a
 * case-insensitive, trimmed "true" enables it, and a missing resource or a read error yields
 * false.
 */
package com.js.uremoteweb;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Build-time feature switches. */
final class BuildFeatures {
	private static final boolean DEBUG_UI = loadDebugUi();
	private BuildFeatures() {}

	static boolean debugUi() { return DEBUG_UI; }

	private static boolean loadDebugUi() {
		try (InputStream input = BuildFeatures.class.getResourceAsStream("/com/js/uremoteweb/app-build.properties")) {
			return readDebugUi(input);
		} catch (IOException ignored) { return false; }
	}

	/**
	 * A null stream means the resource is absent.
	 */
	static boolean readDebugUi(InputStream input) throws IOException {
		if (input == null) return false;
		Properties p = new Properties();
		p.load(input);
		return "true".equalsIgnoreCase(p.getProperty("uremote.debugUi", "").trim());
	}
}
