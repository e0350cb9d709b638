/*
 * Reads command-line flags for the bind address and the HTTP and WebSocket ports, then wires the
 * license check, the version check, logging control and Java Sound MIDI control into a
 * URemoteRuntime and starts it. Objects passed to runtime.manage come back for further
 * configuration, and a shutdown hook closes the runtime when the process exits.
 */
package com.js.uremoteweb;

import com.js.uremotecontrol.JavaSoundMidiControl;

import java.net.InetAddress;

/** Starts the web remote: device discovery, the web server and its services. */
public final class URemoteWebMain {
    private URemoteWebMain() { }

    public static void main(String[] args) throws Exception {
        InetAddress bind = null;
        int httpPort = 8080;
        int websocketPort = 8081;
        for (int i = 0; i < args.length; i++) {
            // Every flag takes the next argument as its value, and the i++ at the end of the loop
            // skips past it; for example, "--http-port 9000" sets httpPort to 9000 and moves past
            // 9000.
            String value = i + 1 < args.length ? args[i + 1] : null;
            switch (args[i]) {
                case "--bind" -> bind = InetAddress.getByName(value);
                case "--http-port" -> httpPort = Integer.parseInt(value);
                case "--ws-port" -> websocketPort = Integer.parseInt(value);
                // Any unknown argument prints the usage line and ends the process with status 2.
                default -> {
                    System.err.println("Usage: [--bind ADDRESS] [--http-port PORT] [--ws-port PORT]");
                    System.exit(2);
                }
            }
            i++;
        }
        // One LicenseManager instance is handed both to the runtime constructor and to
        // configureLicensing.
        LicenseManager license = new LicenseManager();
        URemoteRuntime runtime = new URemoteRuntime(
                new WebServerConfig(bind, httpPort, websocketPort), true, license);
        runtime.configureLicensing(license);
        AppVersionCheck versionCheck = runtime.manage(new AppVersionCheck());
        runtime.configureVersionCheck(versionCheck);
        LogbackLoggingControl logging = runtime.manage(new LogbackLoggingControl());
        JavaSoundMidiControl midi = runtime.manage(new JavaSoundMidiControl(runtime.backend()));
        runtime.configureWebServer(midi, logging);
        Runtime.getRuntime().addShutdownHook(new Thread(runtime::close));
        // The version check starts only after runtime.start has returned.
        runtime.start();
        versionCheck.start();
    }
}
