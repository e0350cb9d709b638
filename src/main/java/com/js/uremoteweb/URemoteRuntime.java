/*
 * Runs device discovery, an optional web server over the shared RemoteBackend and any registered
 * services as one unit. Licensing, version check, web server binding and manage are accepted only
 * before discovery starts or a web start is attempted. start runs discovery and then the web
 * server. close shuts down the web server, then registered services newest first, then discovery,
 * and each step runs even if an earlier one throws.
 */
package com.js.uremoteweb;

import com.js.uremote.device.ConnectionPreferences;
import com.js.uremote.device.DeviceControlGuard;
import com.js.uremote.device.DeviceManager;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Owns device discovery, the optional web server and managed services, and closes them together. */
public final class URemoteRuntime implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(URemoteRuntime.class);

    private final WebServerConfig config;
    private final boolean webEnabled;
    private final RemoteBackend backend;
    private final DiscoveryStart discoveryStart;
    private final AutoCloseable discoveryClose;
    /**
     * Used as a stack: push in manage and pop in close give last-registered, first-closed order.
     */
    private final Deque<AutoCloseable> services = new ArrayDeque<>();
    private URemoteWebServer webServer;
    private AppVersionCheck versionCheck;
    private LicenseBackend licensing;
    private boolean discoveryStarted;
    /**
     * Set on the first startWebServer call even when the web server is disabled or fails to start,
     * so configuration is refused from then on.
     */
    private boolean webAttempted;
    private boolean webStarted;
    private boolean closed;

    public URemoteRuntime(WebServerConfig config, boolean webEnabled) {
        this(Objects.requireNonNull(config, "config"), webEnabled, new DeviceManager());
    }

    public URemoteRuntime(WebServerConfig config, boolean webEnabled, DeviceControlGuard guard) {
        // The guard is installed on a fresh manager before the manager is wrapped, so it is in
        // place before discovery can start.
        this(config, webEnabled, guardedManager(guard));
    }

    private static DeviceManager guardedManager(DeviceControlGuard guard) {
        DeviceManager manager = new DeviceManager();
        manager.setControlGuard(guard);
        return manager;
    }

    /** Configure licensing before the runtime starts. */
    public synchronized void configureLicensing(LicenseBackend service) {
        ensureConfigurable();
        licensing = Objects.requireNonNull(service);
        // The web server exists here only if configureWebServer already ran, so licensing reaches
        // it whichever configure call came first.
        if (webServer != null) webServer.setLicensing(service);
    }

    private URemoteRuntime(WebServerConfig config, boolean webEnabled, DeviceManager manager) {
        // One manager serves as the backend, the discovery starter and the discovery closer, so
        // close shuts down the same instance that start launched.
        this(config, webEnabled, new DeviceManagerBackend(manager),
                manager::start, manager);
        // Runs after the delegated constructor has stored every field, and before any start call.
        manager.configureAutoConnect(ConnectionPreferences.defaultPath());
    }

    URemoteRuntime(WebServerConfig config, boolean webEnabled, RemoteBackend backend,
                   DiscoveryStart discoveryStart, AutoCloseable discoveryClose) {
        this.config = Objects.requireNonNull(config, "config");
        this.webEnabled = webEnabled;
        this.backend = Objects.requireNonNull(backend, "backend");
        this.discoveryStart = Objects.requireNonNull(discoveryStart, "discoveryStart");
        this.discoveryClose = Objects.requireNonNull(discoveryClose, "discoveryClose");
    }

    public RemoteBackend backend() {
        return backend;
    }

    /** Register an AutoCloseable to be closed on shutdown (in LIFO order). */
    public synchronized <T extends AutoCloseable> T manage(T service) {
        ensureConfigurable();
        services.push(Objects.requireNonNull(service, "service"));
        return service;
    }

    /** Configure the update check before the runtime starts. */
    public synchronized void configureVersionCheck(AppVersionCheck service) {
        ensureConfigurable();
        versionCheck = Objects.requireNonNull(service);
        if (webServer != null) webServer.setVersionCheck(service);
    }

    /** Bind the optional MIDI/logging capabilities and create the web server.
     * {@link #start()} starts discovery first and the web server after it.
     */
    public synchronized void configureWebServer(com.js.uremotecontrol.MidiControlBackend midi,
                                                LoggingControlBackend logging) {
        ensureConfigurable();
        if (webServer != null) throw new IllegalStateException("Web server already configured");
        // Copies the version check and licensing set so far, which may still be null; later
        // configure calls update the server directly.
        webServer = new URemoteWebServer(backend, config, midi, logging);
        webServer.setVersionCheck(versionCheck);
        webServer.setLicensing(licensing);
    }

    public synchronized void start() throws IOException {
        try {
            startDiscovery();
            startWebServer();
        } catch (IOException | RuntimeException e) {
            close();
            throw e;
        }
    }

    /** Start device discovery only; the runtime is closed if it fails. */
    public synchronized void startDiscovery() throws IOException {
        ensureOpen();
        // Repeat calls do nothing once discovery is running.
        if (discoveryStarted) return;
        try {
            discoveryStart.start();
            discoveryStarted = true;
        } catch (IOException | RuntimeException e) {
            close();
            throw e;
        }
    }

    /** Start the optional web server once discovery is running. Discovery stays running if it fails. */
    public synchronized boolean startWebServer() throws IOException {
        ensureOpen();
        if (!discoveryStarted) {
            throw new IllegalStateException("Start discovery before the web server");
        }
        // Repeat calls return the first outcome: false every time when the web server is disabled,
        // true after a success, and an exception after a failed enabled start.
        if (webAttempted) {
            if (!webStarted && webEnabled) {
                throw new IllegalStateException("Web server startup already failed");
            }
            return webStarted;
        }
        webAttempted = true;
        if (!webEnabled) {
            // A server built by configureWebServer is closed unstarted when the web server is
            // disabled.
            closeResource("Web server", webServer);
            return false;
        }
        try {
            if (webServer == null) {
                // The default server is built without MIDI or logging backends and is given the
                // settings collected so far.
                webServer = new URemoteWebServer(backend, config);
                webServer.setVersionCheck(versionCheck);
                webServer.setLicensing(licensing);
            }
            webServer.start();
            webStarted = true;
            return true;
        } catch (IOException | RuntimeException e) {
            // The server is closed, but webAttempted stays true, so a retry throws instead of
            // reusing the closed server.
            closeResource("Web server", webServer);
            throw e;
        }
    }

    private void ensureConfigurable() {
        ensureOpen();
        // Either flag counts as started, so configuring after a disabled or failed web start is
        // still refused.
        if (discoveryStarted || webAttempted) {
            throw new IllegalStateException("Runtime already started");
        }
    }

    private void ensureOpen() {
        if (closed) throw new IllegalStateException("Runtime is closed");
    }

    @Override
    public synchronized void close() {
        // Makes close idempotent, which matters because start and startDiscovery may both call it
        // on the same failure.
        if (closed) return;
        closed = true;
        webStarted = false;
        // Nested finally blocks keep a failure in one shutdown step from skipping the later ones,
        // although closeResource already catches Exception.
        try {
            closeResource("Web server", webServer);
        } finally {
            try {
                while (!services.isEmpty()) closeResource("Application service", services.pop());
            } finally {
                closeResource("Device manager", discoveryClose);
            }
        }
    }

    private static void closeResource(String name, AutoCloseable resource) {
        if (resource == null) return;
        try {
            resource.close();
        } catch (Exception e) {
            // Restores the interrupt flag that catching InterruptedException would otherwise
            // clear.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            LOG.warn("{} could not close cleanly", name, e);
        }
    }

    /**
     * Lets the package-private constructor accept any discovery start action that may throw
     * IOException.
     */
    @FunctionalInterface
    interface DiscoveryStart {
        void start() throws IOException;
    }
}
