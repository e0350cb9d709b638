/*
 * Records one 30-second window of meter-streaming activity: counters for polls, snapshot
 * identities, messages, client sends, skips and errors, plus timings of the gaps between events
 * and of poll and status work. start() replaces any earlier capture with a fresh one that has a
 * random id. Each recording method finds the capture through current(), which returns it only
 * while the clock is before its end, so events after expiry or stop() are dropped. Timed work is
 * bracketed by poll()/pollDone() or statusStart()/statusDone(), and the caller passes the returned
 * token back. report(id) reads the current capture and rejects any id that no longer matches it.
 */
package com.js.uremoteweb;

import com.js.uremote.meter.MeterSnapshot;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;

final class MeterWebDiagnostics {
    /**
     * Thirty seconds in nanoseconds, added to the start reading to fix each capture's end.
     */
    private static final long DURATION_NANOS = 30_000_000_000L;

    private final LongSupplier clock;
    private volatile Capture capture;

    MeterWebDiagnostics() {
        this(System::nanoTime);
    }

    /**
     * The supplier must be monotonic, because gaps and durations are plain differences between its
     * readings.
     */
    MeterWebDiagnostics(LongSupplier clock) {
        this.clock = clock;
    }

    synchronized String start() {
        capture = new Capture(clock.getAsLong());
        return capture.id;
    }

    boolean active() {
        Capture c = capture;
        return c != null && clock.getAsLong() < c.end;
    }

    synchronized void stop() {
        // Only moves the end earlier, never later. After this, current() returns null because now
        // >= end, so further events are ignored while report() still works for the same id.
        if (capture != null) capture.end = Math.min(capture.end, clock.getAsLong());
    }

    private Capture current(long now) {
        Capture c = capture;
        return c != null && now < c.end ? c : null;
    }

    synchronized void observed(MeterSnapshot frame) {
        Capture c = current(clock.getAsLong());
        if (c == null) return;
        // Counts distinct snapshot objects by reference, not by content, so the same instance
        // delivered again is not counted; null frames are ignored.
        if (frame != null && frame != c.lastSnapshot) {
            c.observedSnapshots++;
            c.snapshotGaps.gap(clock.getAsLong());
            c.lastSnapshot = frame;
        }
    }

    /**
     * Returns a monotonic start token for a timed backend meter poll, or -1 when
     * no measurement is active.
     */
    synchronized long poll() {
        long now = clock.getAsLong();
        Capture c = current(now);
        // -1 tells the caller there is nothing to time for this poll.
        if (c == null) return -1;
        c.polls++;
        c.pollGaps.gap(now);
        return now;
    }

    synchronized void pollDone(long start) {
        Capture c = current(clock.getAsLong());
        // A token older than the capture's start is discarded, so a poll begun before start()
        // replaced the capture does not add to the new one.
        if (c != null && start >= c.start) c.pollWork.add(clock.getAsLong() - start);
    }

    synchronized void message(boolean changed) {
        Capture c = current(clock.getAsLong());
        if (c == null) return;
        if (changed) c.changedMessages++; else c.heartbeats++;
    }

    synchronized void suppressed() {
        Capture c = current(clock.getAsLong());
        if (c != null) c.unchangedPolls++;
    }

    synchronized void clients(int count) {
        Capture c = current(clock.getAsLong());
        if (c != null) c.maxClients = Math.max(c.maxClients, count);
    }

    synchronized void sent() {
        Capture c = current(clock.getAsLong());
        if (c != null) c.clientSends++;
    }

    synchronized void skippedBuffered() {
        Capture c = current(clock.getAsLong());
        if (c != null) c.bufferedSkips++;
    }

    synchronized void error() {
        Capture c = current(clock.getAsLong());
        if (c != null) c.errors++;
    }

    synchronized long statusStart() {
        long now = clock.getAsLong();
        Capture c = current(now);
        if (c == null) return -1;
        c.statusPolls++;
        return now;
    }

    synchronized void statusDone(long start) {
        Capture c = current(clock.getAsLong());
        if (c != null && start >= c.start) c.statusWork.add(clock.getAsLong() - start);
    }

    synchronized Map<String, Object> report(String id) {
        Capture c = capture;
        if (c == null || !c.id.equals(id)) {
            throw new IllegalArgumentException(
                    "Measurement replaced or server restarted. Start a new measurement.");
        }
        long end = Math.min(clock.getAsLong(), c.end);
        // Elapsed time is clamped to the capture's end. For example, a capture started at 0
        // reports 12.5 seconds when read at 12.5e9 ns, and reports 30.0 at any later reading.
        double seconds = Math.max(0.0, (end - c.start) / 1_000_000_000.0);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("seconds", seconds);
        // Reads true once the clock has reached the end, whether the window expired or stop()
        // pulled the end back.
        out.put("finished", end == c.end);
        out.put("meterPolls", c.polls);
        out.put("pollsPerSecond", seconds > 0 ? c.polls / seconds : 0.0);
        out.put("meterPollGaps", c.pollGaps.report(end));
        out.put("meterPollWork", c.pollWork.report(end));
        out.put("observedSnapshotIdentities", c.observedSnapshots);
        out.put("observedSnapshotGaps", c.snapshotGaps.report(end));
        out.put("changedMessages", c.changedMessages);
        out.put("heartbeatMessages", c.heartbeats);
        out.put("unchangedPolls", c.unchangedPolls);
        out.put("meterSendsToClients", c.clientSends);
        out.put("bufferedClientSkips", c.bufferedSkips);
        out.put("maxWebSocketClients", c.maxClients);
        out.put("meterBroadcastErrors", c.errors);
        out.put("statusPolls", c.statusPolls);
        out.put("statusWork", c.statusWork.report(end));
        out.put("notes", List.of(
                "Status and meter polls share the existing single scheduler thread; statusWork can delay a meter poll.",
                "Observed snapshot count includes the first existing snapshot, and can coalesce multiple backend publications between polls.",
                "Sends/skips aggregate all connected browsers, not only the measuring browser. No wire-delivery acknowledgement is measured."));
        return out;
    }

    /**
     * Holds the number of added values, their sum with negatives floored at zero, their maximum,
     * and the time of the last gap event, which stays -1 before the first one.
     */
    private static final class Timing {
        long count, sum, max, last = -1;
        void add(long value) {
            count++;
            sum += Math.max(0, value);
            max = Math.max(max, value);
        }
        void gap(long now) {
            // The first event only records its time. Events at 0, 100 and 250 ms give two
            // intervals of 100 and 150 ms, an average of 125 ms and a max of 150 ms; tailMs is the
            // report end minus the last event.
            if (last >= 0) add(now - last);
            last = now;
        }
        Map<String, Object> report(long end) {
            return Map.of("intervals", count,
                    "averageMs", count > 0 ? sum / (double) count / 1_000_000.0 : 0.0,
                    "maxMs", max / 1_000_000.0,
                    "tailMs", last >= 0 ? (end - last) / 1_000_000.0 : 0.0);
        }
    }

    private static final class Capture {
        /**
         * A new random id for each capture, which report() compares against so that stale ids are
         * rejected.
         */
        final String id = UUID.randomUUID().toString();
        final long start;
        /**
         * Volatile because active() reads it without holding the lock.
         */
        volatile long end;
        long polls;
        long observedSnapshots;
        long changedMessages;
        long heartbeats;
        long unchangedPolls;
        long clientSends;
        long bufferedSkips;
        long errors;
        long statusPolls;
        int maxClients;
        MeterSnapshot lastSnapshot;
        final Timing pollGaps = new Timing();
        final Timing pollWork = new Timing();
        final Timing snapshotGaps = new Timing();
        final Timing statusWork = new Timing();
        Capture(long start) {
            this.start = start;
            this.end = start + DURATION_NANOS;
        }
    }
}
