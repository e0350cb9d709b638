/*
 * Turns browser transport buttons into device commands and reports their outcome. prepare checks
 * the action against the current device state and captures a numbered ticket with a snapshot of
 * that state. execute checks again, runs the command and makes the ticket the single pending one.
 * Later calls to feedback compare the pending ticket with live device state, ending it as
 * confirmed, cancelled on a session change, or unconfirmed after 8 seconds. Ticket numbers keep an
 * older, slower command from overwriting the outcome of a newer one.
 */
package com.js.uremoteweb;

import java.io.IOException;
import java.util.Objects;
import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Serializes browser transport buttons and confirms them against device state only. */
final class WebTransport {

    private static final Logger LOG = LoggerFactory.getLogger(WebTransport.class);

    /**
     * Snapshot taken at prepare time. title holds the recording name for markers and the song
     * title otherwise. markerCount is the baseline that a marker confirmation must exceed.
     */
    record Ticket(
            long number,
            String action,
            int position,
            boolean positioned,
            Object session,
            String deviceId,
            String title,
            String initialTransport,
            int markerCount,
            RemoteBackend.TransportCommand command) {
    }

    record Feedback(String action, String status, String message) {
    }

    private final RemoteBackend backend;
    private final LongSupplier now;
    /**
     * Last issued ticket number. latest is the highest number whose outcome has been recorded.
     */
    private long sequence;
    private long latest;
    private long sentAt;
    private Ticket pending;
    private Feedback feedback;

    WebTransport(RemoteBackend backend) {
        this(backend, System::nanoTime);
    }

    WebTransport(RemoteBackend backend, LongSupplier now) {
        this.backend = backend;
        this.now = now;
    }

    /**
     * Rejects actions that the current device state forbids. It runs both at prepare and at
     * execute, because state can change between them.
     */
    private void validate(String action) {
        backend.requireTransportControl();
        var state = backend.state();
        if (action.equals("marker") && !state.recording() && !"RECORDING".equals(state.transport())) {
            throw new IllegalStateException("Markers can only be added while recording.");
        }
        if (action.equals("play") && (state.recording() || "RECORDING".equals(state.transport()))) {
            throw new IllegalStateException("Use Add marker while recording.");
        }
        if (action.equals("pause") && (!"PLAYING".equals(state.transport()) || state.recording())) {
            throw new IllegalStateException("Playback is no longer playing.");
        }
        if (action.equals("resume") && (!"PAUSED".equals(state.transport()) || state.recording())) {
            throw new IllegalStateException("Playback is no longer paused.");
        }
        if (action.equals("record")) {
            var playlist = backend.playlist();
            // Recording is refused while a playlist is loaded, before the recording and playback
            // checks.
            if (playlist != null && playlist.info() != null && playlist.info().isLoaded()) {
                throw new IllegalStateException("Exit playlist mode before recording.");
            }
            if (state.recording() || "RECORDING".equals(state.transport())) {
                throw new IllegalStateException("Recording is already active.");
            }
            if ("PLAYING".equals(state.transport()) || "PAUSED".equals(state.transport())) {
                throw new IllegalStateException("Stop playback before recording.");
            }
        }
    }

    synchronized Ticket prepare(String action, int position, boolean positioned) throws IOException {
        validate(action);
        rejectPendingToggle(action);
        var state = backend.state();
        var session = backend.connectionSession();
        if (!state.connected() || session == null) {
            throw new IllegalStateException("No device connected.");
        }
        return new Ticket(
                ++sequence,
                action,
                position,
                positioned,
                session,
                state.deviceId(),
                action.equals("marker") ? state.recordingName() : state.title(),
                state.transport(),
                state.recordingMarkerCount(),
                backend.transportCommand(action, position, positioned));
    }

    /**
     * Not synchronized as a whole, so the command runs without holding the lock. Only the
     * bookkeeping afterwards is locked.
     */
    void execute(Ticket ticket) throws IOException {
        if (!Objects.equals(ticket.session(), backend.connectionSession())) {
            throw new IllegalStateException("Action cancelled because the connection changed.");
        }
        validate(ticket.action());
        rejectPendingToggle(ticket.action());
        if (ticket.action().equals("marker")
                && !Objects.equals(ticket.title(), backend.state().recordingName())) {
            throw new IllegalStateException("The recording changed. Add the marker again.");
        }
        var state = backend.state();
        // Pause and resume apply only to the song seen at prepare time.
        if (ticket.action().equals("pause") || ticket.action().equals("resume"))
            if (!Objects.equals(ticket.title(), state.title())) {
            throw new IllegalStateException("The current song changed. Try again.");
        }
        // An unpositioned play is refused if the transport moved since prepare. A positioned play
        // skips this check.
        if (ticket.action().equals("play") && !ticket.positioned()
                && !Objects.equals(ticket.initialTransport(), state.transport())) {
            throw new IllegalStateException("Transport changed. Try again.");
        }
        ticket.command().run();
        synchronized (this) {
            // Stale ticket: if tickets 4 and 5 run concurrently and 5 records first, 4 finds 4 < 5
            // and leaves the newer pending state alone. The equal number passes.
            if (ticket.number() < latest) {
                return;
            }
            latest = ticket.number();
            pending = ticket;
            sentAt = now.getAsLong();
            feedback = new Feedback(
                    ticket.action(),
                    "SENT",
                    label(ticket.action()) + " sent; waiting for device confirmation.");
        }
        LOG.info("Transport command sent: {} | waiting for device confirmation", ticket.action());
    }

    private synchronized void rejectPendingToggle(String action) {
        if (!action.equals("pause") && !action.equals("resume")) {
            return;
        }
        // Resolves the current pending ticket first, so a pause that is already confirmed or
        // expired no longer blocks the next toggle.
        feedback();
        if (pending != null && (pending.action().equals("pause") || pending.action().equals("resume"))) {
            throw new IllegalStateException("Wait for the device to confirm Pause or Resume.");
        }
    }

    synchronized void failed(Ticket ticket) {
        if (ticket.number() < latest) {
            return;
        }
        // A failure of a different ticket never clears a pause or resume that is still awaiting
        // confirmation.
        if (pending != null && pending.number() != ticket.number()
                && (pending.action().equals("pause") || pending.action().equals("resume"))) {
            return;
        }
        latest = ticket.number();
        pending = null;
        feedback =
                new Feedback(
                        ticket.action(), "CANCELLED", "Action was not confirmed. No automatic retry was sent.");
    }

    /**
     * Polled by callers. Every outcome other than a still-waiting SENT clears pending, so each
     * ticket reaches exactly one final status.
     */
    synchronized Feedback feedback() {
        if (pending == null) {
            return feedback;
        }
        var state = backend.state();
        if (!state.connected() || !Objects.equals(pending.session(), backend.connectionSession())) {
            feedback = new Feedback(pending.action(), "CANCELLED", "Action cancelled because the connection changed.");
            pending = null;
            return feedback;
        }
        if (confirmed(pending, state)) {
            feedback =
                    new Feedback(pending.action(), "CONFIRMED", label(pending.action()) + " confirmed by device.");
            LOG.info("Transport command confirmed by device: {}", pending.action());
            pending = null;
            return feedback;
        }
        // 8,000,000,000 ns is 8 seconds from when execute recorded the ticket.
        if (now.getAsLong() - sentAt < 8_000_000_000L) {
            return feedback;
        }
        feedback =
                new Feedback(
                        pending.action(),
                        "UNCONFIRMED",
                        "No device confirmation received. Check the device before trying again.");
        LOG.warn("Transport command not confirmed within 8 seconds: {} (no automatic retry)", pending.action());
        pending = null;
        return feedback;
    }

    private static boolean confirmed(Ticket ticket, RemoteBackend.State state) {
        return switch (ticket.action()) {
            // Needs a valid baseline and a higher marker count on the same recording. A baseline
            // of 3 confirms once the device reports 4 or more.
            case "marker" -> (state.recording() || "RECORDING".equals(state.transport()))
                    && Objects.equals(ticket.title(), state.recordingName())
                    && ticket.markerCount() >= 0
                    && state.recordingMarkerCount() > ticket.markerCount();
            case "pause" -> "PAUSED".equals(state.transport());
            case "resume" -> "PLAYING".equals(state.transport())
                    && !state.preloading();
            case "stop" -> "STOPPED".equals(state.transport());
            case "record" -> state.recording() || "RECORDING".equals(state.transport());
            case "play" -> "PLAYING".equals(state.transport())
                    && !state.preloading()
                    && (!ticket.positioned()
                            || (state.elapsedSeconds() >= ticket.position()
                                    && state.elapsedSeconds() <= ticket.position() + 5L));
            case "previous", "next" -> !state.preloading() && !Objects.equals(ticket.title(), state.title());
            // Unknown actions never confirm, so they end as UNCONFIRMED after 8 seconds.
            default -> false;
        };
    }

    private static String label(String action) {
        if (action.equals("marker")) {
            return "Add marker";
        }
        // Capitalizes the first letter: "pause" becomes "Pause".
        return Character.toUpperCase(action.charAt(0)) + action.substring(1);
    }
}
