/*
 * Controls logging for the whole process through logback. An appender on the root logger copies
 * every event into a bounded in-memory history, and a size-rolled file appender can be added to or
 * removed from the same root logger. snapshot lets a client poll that history step by step by
 * sequence number, configure validates a JSON request and applies level and file settings
 * together, export renders the history as text, and close detaches what this class added. The
 * history deque's lock guards history, sequence and historyChars; the instance lock guards the
 * file appender and its settings.
 */
package com.js.uremoteweb;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.FileSize;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

/** Logging control on logback: a bounded in-memory history, the root level and an optional file. */
public final class LogbackLoggingControl implements LoggingControlBackend, AutoCloseable {
    private static final org.slf4j.Logger LOG = LoggerFactory.getLogger(LogbackLoggingControl.class);
    /** The history keeps at most this many entries and about this many characters. */
    static final int MAX_ENTRIES = 5000;
    /**
     * 4 MiB, or 4,194,304, counted with Entry.chars rather than in bytes.
     */
    static final int MAX_CHARS = 4 * 1024 * 1024;
    /**
     * The range configure accepts for maxFileBytes: 64 KiB up to 1 GiB.
     */
    static final long MIN_FILE_BYTES = 64 * 1024;
    static final long MAX_FILE_BYTES = 1024L * 1024 * 1024;
    /** FixedWindowRollingPolicy keeps at most 20 rolled files. */
    static final int MAX_RETAINED_FILES = 20;
    private static final Set<String> LEVELS = Set.of("TRACE", "DEBUG", "INFO", "WARN", "ERROR");
    private static final String PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level [%thread] %logger - %msg%n";

    private record Entry(long sequence, long time, String level, String thread, String logger,
                         String message, String throwable) {
        /**
         * An estimate: message and stack trace length plus a flat 100 for time, level, thread and
         * logger, so even empty messages count toward MAX_CHARS; a 20-character message with no
         * throwable counts 120.
         */
        int chars() {
            return message.length() + (throwable == null ? 0 : throwable.length()) + 100;
        }

        String text() {
            // Writes the time as an ISO-8601 UTC instant; lines in the log file follow PATTERN
            // instead.
            return Instant.ofEpochMilli(time) + " " + level + " [" + thread + "] " + logger + " - "
                    + message + "\n" + (throwable == null ? "" : throwable + "\n");
        }
    }

    /**
     * The cast holds only when SLF4J is bound to logback; with any other binding, construction
     * fails with ClassCastException.
     */
    private final LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
    private final Logger root = context.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
    private final Deque<Entry> history = new ArrayDeque<>();
    private final HistoryAppender historyAppender = new HistoryAppender();
    /**
     * Counts every event ever appended and is never reset, so numbers keep rising after old
     * entries are dropped; guarded by the history lock.
     */
    private long sequence;
    private int historyChars;
    private RollingFileAppender<ILoggingEvent> fileAppender;
    /**
     * Defaults of 10 MiB and 5 files apply when the file is enabled without explicit values.
     */
    private long maxFileBytes = 10 * 1024 * 1024;
    private int retainedFiles = 5;

    public LogbackLoggingControl() {
        // The appender is started before it is attached, because logback's AppenderBase drops
        // events while it is not started; the history therefore holds only events logged after
        // this object exists.
        historyAppender.setContext(context);
        historyAppender.setName("uremote-history");
        historyAppender.start();
        root.addAppender(historyAppender);
    }

    private final class HistoryAppender extends AppenderBase<ILoggingEvent> {
        @Override
        protected void append(ILoggingEvent event) {
            // The stack trace is rendered before the lock is taken, which keeps the locked section
            // short.
            String throwable = event.getThrowableProxy() == null ? null
                    : ThrowableProxyUtil.asString(event.getThrowableProxy());
            // String.valueOf turns a null message into "null", so chars and text never see null.
            String message = String.valueOf(event.getFormattedMessage());
            synchronized (history) {
                // The sequence is incremented inside the lock, so numbers follow the order of
                // entries in the deque.
                Entry entry = new Entry(++sequence, event.getTimeStamp(), event.getLevel().toString(),
                        event.getThreadName(), event.getLoggerName(), message, throwable);
                history.addLast(entry);
                historyChars += entry.chars();
                // Drops from the oldest end. The size check keeps at least the newest entry even
                // when it alone exceeds MAX_CHARS. For example, with 4,194,000 characters held, a
                // 500-character entry counts 600 and brings the total to 4,194,600, which is over
                // 4,194,304, so the oldest entries go until the total fits.
                while (history.size() > MAX_ENTRIES || history.size() > 1 && historyChars > MAX_CHARS) {
                    historyChars -= history.removeFirst().chars();
                }
            }
        }
    }

    /**
     * Returns entries numbered above afterSequence along with the current settings. A client
     * passes back the returned cursor to get only newer entries next time, and if oldest is more
     * than one past its cursor, entries were dropped in between: a client at 40 that sees oldest
     * 55 has missed 41 to 54.
     */
    @Override
    public JSONObject snapshot(long afterSequence) {
        JSONArray entries = new JSONArray();
        long cursor;
        long oldest;
        synchronized (history) {
            cursor = sequence;
            // With an empty history, oldest is one past the cursor, so a client already at the
            // cursor sees no gap.
            oldest = history.isEmpty() ? sequence + 1 : history.peekFirst().sequence();
            for (Entry entry : history) {
                if (entry.sequence() <= afterSequence) continue;
                JSONObject item = new JSONObject().put("sequence", entry.sequence())
                        .put("time", Instant.ofEpochMilli(entry.time()).toString())
                        .put("level", entry.level()).put("thread", entry.thread())
                        .put("logger", entry.logger()).put("message", entry.message());
                if (entry.throwable() != null) item.put("throwable", entry.throwable());
                entries.put(item);
            }
        }
        // Settings are read under the instance lock so they cannot mix with a configure in
        // progress; the entries were already copied under the history lock, which is no longer
        // held.
        synchronized (this) {
            return new JSONObject().put("level", root.getLevel().toString()).put("output", output())
                    .put("fileEnabled", fileAppender != null).put("maxFileBytes", maxFileBytes)
                    .put("retainedFiles", retainedFiles).put("cursor", cursor).put("oldest", oldest)
                    .put("entries", entries);
        }
    }

    /** Where log lines go besides the in-memory history: the console and any log files. */
    private String output() {
        List<String> outputs = new ArrayList<>();
        for (Iterator<Appender<ILoggingEvent>> it = root.iteratorForAppenders(); it.hasNext(); ) {
            Appender<ILoggingEvent> appender = it.next();
            // RollingFileAppender is a FileAppender, so this lists the file added here and any
            // file from logback's own configuration; the history appender matches neither type and
            // is not listed.
            if (appender instanceof FileAppender<ILoggingEvent> file) outputs.add(file.getFile());
            else if (appender instanceof ConsoleAppender) outputs.add("console");
        }
        return outputs.isEmpty() ? "memory only" : String.join(", ", outputs);
    }

    /**
     * Accepts any of level, fileEnabled, maxFileBytes and retainedFiles; a missing key keeps its
     * value. Everything is checked before anything is applied.
     */
    @Override
    public synchronized JSONObject configure(JSONObject request) throws IOException {
        // Starts from the current values; each key that is present replaces one value, but only
        // after it is validated.
        String level = root.getLevel().toString();
        if (request.has("level")) {
            // Case is ignored, so "warn" is stored as WARN, while a non-string such as 3 is
            // refused.
            if (!(request.get("level") instanceof String value)
                    || !LEVELS.contains(value.toUpperCase(java.util.Locale.ROOT))) {
                throw new IllegalArgumentException("Invalid log level.");
            }
            level = value.toUpperCase(java.util.Locale.ROOT);
        }
        boolean fileEnabled = fileAppender != null;
        if (request.has("fileEnabled")) {
            // Only a JSON boolean counts; the string "true" is refused.
            if (!(request.get("fileEnabled") instanceof Boolean value)) {
                throw new IllegalArgumentException("Invalid fileEnabled setting.");
            }
            fileEnabled = value;
        }
        long bytes = request.has("maxFileBytes") ? whole(request, "maxFileBytes", MIN_FILE_BYTES, MAX_FILE_BYTES)
                : maxFileBytes;
        int files = request.has("retainedFiles")
                ? (int) whole(request, "retainedFiles", 1, MAX_RETAINED_FILES) : retainedFiles;

        // Opening the file is the only step that can fail, so it comes first; an open file takes
        // a new size and count in place.
        if (!fileEnabled) stopFile();
        else if (fileAppender == null) startFile(bytes, files);
        else {
            ((SizeBasedTriggeringPolicy<ILoggingEvent>) fileAppender.getTriggeringPolicy())
                    .setMaxFileSize(new FileSize(bytes));
            ((FixedWindowRollingPolicy) fileAppender.getRollingPolicy()).setMaxIndex(files);
        }
        // Level and stored sizes change only after the file step succeeded, so an IOException from
        // startFile leaves every setting as it was.
        root.setLevel(Level.toLevel(level));
        maxFileBytes = bytes;
        retainedFiles = files;
        // This line also goes into the history through the history appender.
        LOG.info("Logging settings applied: level {}, output {}", level, output());
        // Long.MAX_VALUE filters out every entry, so the reply carries settings only.
        return snapshot(Long.MAX_VALUE);
    }

    /**
     * Accepts any JSON number with an exact whole value within min and max: 65536 and 65536.0
     * pass, 65536.5 fails because doubleValue differs from longValue, and NaN or infinity fails
     * the isFinite check.
     */
    private static long whole(JSONObject request, String key, long min, long max) {
        Object value = request.get(key);
        if (!(value instanceof Number number) || !Double.isFinite(number.doubleValue())
                || number.doubleValue() != number.longValue()
                || number.longValue() < min || number.longValue() > max) {
            throw new IllegalArgumentException("Invalid " + key + ": use a whole number from "
                    + min + " to " + max + ".");
        }
        return number.longValue();
    }

    /** The rolling file is ~/.uremotemanage/logs/uremote.log, rolled to uremote.1.log and on. */
    private void startFile(long bytes, int files) throws IOException {
        Path directory = Path.of(System.getProperty("user.home"), ".uremotemanage", "logs");
        try {
            // A failure to create the directory gets the same message as a failed start, so the
            // user sees one reason either way.
            Files.createDirectories(directory);
        } catch (IOException e) {
            throw new IOException("The log file could not be opened.", e);
        }
        RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<>();
        appender.setContext(context);
        appender.setName("uremote-file");
        appender.setFile(directory.resolve("uremote.log").toString());
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern(PATTERN);
        encoder.start();
        appender.setEncoder(encoder);
        FixedWindowRollingPolicy rolling = new FixedWindowRollingPolicy();
        rolling.setContext(context);
        // The rolling policy needs its parent appender to know which file it renames when it
        // rolls.
        rolling.setParent(appender);
        rolling.setFileNamePattern(directory.resolve("uremote.%i.log").toString());
        rolling.setMinIndex(1);
        rolling.setMaxIndex(files);
        rolling.start();
        SizeBasedTriggeringPolicy<ILoggingEvent> trigger = new SizeBasedTriggeringPolicy<>();
        trigger.setContext(context);
        trigger.setMaxFileSize(new FileSize(bytes));
        trigger.start();
        appender.setRollingPolicy(rolling);
        appender.setTriggeringPolicy(trigger);
        // Logback reports a start failure through its status system and does not throw, so
        // isStarted is how a file that could not be opened is detected.
        appender.start();
        if (!appender.isStarted()) {
            appender.stop();
            throw new IOException("The log file could not be opened.");
        }
        // The appender is attached only after a successful start, so a failed open leaves the root
        // logger and fileAppender as they were.
        root.addAppender(appender);
        fileAppender = appender;
    }

    private void stopFile() {
        // Does nothing when no file is open, so configure can call it whenever fileEnabled is
        // false.
        if (fileAppender == null) return;
        // The appender is detached before it is stopped, so no event reaches a stopped appender.
        root.detachAppender(fileAppender);
        fileAppender.stop();
        fileAppender = null;
    }

    @Override
    public byte[] export() {
        StringBuilder text = new StringBuilder();
        // The history lock is held only while the text is built; entries come out oldest first in
        // Entry.text form.
        synchronized (history) {
            for (Entry entry : history) text.append(entry.text());
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Detaches the history and closes the log file; the root level stays as it is. */
    @Override
    public synchronized void close() {
        // Works even when no file was ever enabled, since stopFile returns early; then it removes
        // the history appender that the constructor attached.
        stopFile();
        root.detachAppender(historyAppender);
        historyAppender.stop();
    }
}
