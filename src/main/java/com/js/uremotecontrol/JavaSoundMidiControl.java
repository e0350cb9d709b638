/*
 * Lets a MIDI controller trigger transport actions. It lists MIDI inputs, keeps one selected input
 * open, and stores one trigger per action, set by hand or learned from the next message. The
 * configuration is persisted as JSON in the user's home directory. Messages arrive on the MIDI
 * system's thread in receive, which, under the object's lock, drops messages from a replaced
 * receiver, records the last message, and either completes a pending learn or finds a matching
 * mapping. The match is then passed to the TransportDispatcher outside the lock, with a check that
 * lets a queued action be dropped; its outcome is kept as lastResult for snapshot.
 */
package com.js.uremotecontrol;

import com.js.base.io.AtomicFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MIDI control on javax.sound.midi: one selected input, learned mappings, saved configuration.
 * A mapping's type is "note" (a note-on with velocity above 0), "cc" (a control change) or
 * "program" (a program change); the channel is 1-16, the number 0-127, and the value 0-127 or -1
 * for any value (a program change has no value, so it is always -1).
 */
public final class JavaSoundMidiControl implements MidiControlBackend, AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(JavaSoundMidiControl.class);
    /**
     * This order also fixes the order of the mappings list in snapshots and in the saved file.
     */
    static final List<String> ACTIONS = List.of("play", "stop", "record", "previous", "next");
    static final List<String> TYPES = List.of("note", "cc", "program");

    /**
     * id is "name|vendor|description" from the device info, with "#2", "#3" and so on appended for
     * later devices that share the same triple.
     */
    private record Input(String id, MidiDevice device) { }

    private final RemoteControlBackend backend;
    private final Supplier<List<MidiDevice>> inputSource;
    private final Path file;
    /**
     * Volatile because it is set without the lock and read by dispatch outside it.
     */
    private volatile TransportDispatcher dispatcher;
    private List<Input> inputs = List.of();
    private String inputId;
    /**
     * The Input whose device is currently open, or null. Its equality with an entry of inputs is
     * what keeps it open across refreshInputs.
     */
    private Input open;
    /**
     * The only receiver whose messages are accepted. Messages delivered to a receiver from an
     * earlier open are dropped in receive.
     */
    private Receiver receiver;
    private String inputError;
    private boolean enabled;
    /** Counts changes of the enabled state, so a queued action sees an off-and-on again. */
    private long enabledGeneration;
    /**
     * Keyed by action, so each action has at most one mapping. store also keeps each trigger bound
     * to a single action.
     */
    private final Map<String, Mapping> mappings = new HashMap<>();
    /**
     * The action waiting for the next incoming message to become its mapping, or null.
     */
    private String learning;
    private JSONObject lastMessage;
    private String lastResult;
    /**
     * Once set, openSelected no longer opens the selected input.
     */
    private boolean closed;

    public JavaSoundMidiControl(RemoteControlBackend backend) {
        this(backend, JavaSoundMidiControl::systemInputs);
    }

    /** Lists its inputs through inputSource, which returns the devices that can transmit MIDI. */
    public JavaSoundMidiControl(RemoteControlBackend backend, Supplier<List<MidiDevice>> inputSource) {
        this.backend = Objects.requireNonNull(backend, "backend");
        this.inputSource = Objects.requireNonNull(inputSource, "inputSource");
        file = Path.of(System.getProperty("user.home"), ".uremotemanage", "midi-control.json");
        try {
            // apply runs only after the whole file has parsed and validated. A malformed file
            // therefore leaves the defaults and is only logged, and the constructor never fails
            // because of it.
            apply(parse(new JSONObject(Files.readString(file))));
        } catch (NoSuchFileException ex) {
            // Nothing saved yet.
        } catch (IOException | RuntimeException ex) {
            LOG.warn("The saved MIDI configuration could not be read", ex);
        }
        try {
            // Inputs are listed after the saved configuration has been applied, so the saved input
            // is opened if it is present.
            refreshInputs();
        } catch (RuntimeException ex) {
            LOG.warn("MIDI inputs could not be listed", ex);
        }
    }

    private static List<MidiDevice> systemInputs() {
        List<MidiDevice> devices = new ArrayList<>();
        for (MidiDevice.Info info : MidiSystem.getMidiDeviceInfo()) {
            try {
                MidiDevice device = MidiSystem.getMidiDevice(info);
                // getMaxTransmitters returns -1 for unlimited and 0 for none, so only devices that
                // can send MIDI are kept. Sequencers and synthesizers are excluded even when they
                // have transmitters.
                if (device.getMaxTransmitters() != 0 && !(device instanceof Sequencer)
                        && !(device instanceof Synthesizer)) devices.add(device);
            } catch (MidiUnavailableException | RuntimeException ex) {
                LOG.debug("MIDI device {} skipped", info.getName(), ex);
            }
        }
        return devices;
    }

    @Override
    public void setTransportDispatcher(TransportDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public synchronized JSONObject snapshot() {
        JSONArray list = new JSONArray();
        for (Input input : inputs) {
            MidiDevice.Info info = input.device().getDeviceInfo();
            list.put(new JSONObject().put("id", input.id()).put("name", info.getName())
                    .put("vendor", info.getVendor()).put("description", info.getDescription()));
        }
        // Unset strings are written as JSON null through value(), so the keys are always present.
        return new JSONObject().put("available", true).put("enabled", enabled).put("inputs", list)
                .put("inputId", value(inputId)).put("inputOpen", open != null).put("inputError", value(inputError))
                .put("learning", value(learning)).put("actions", ACTIONS).put("types", TYPES)
                .put("mappings", mappingsJson()).put("lastMessage", lastMessage == null ? JSONObject.NULL : lastMessage)
                .put("lastResult", value(lastResult));
    }

    @Override
    public synchronized JSONObject exportConfiguration() {
        return new JSONObject().put("inputId", value(inputId)).put("enabled", enabled)
                .put("mappings", mappingsJson());
    }

    /**
     * Replaces the mappings with the configuration's; enabled and inputId are applied when present.
     * Nothing changes unless the whole configuration is valid.
     */
    @Override
    public synchronized void importConfiguration(JSONObject configuration) throws IOException {
        Configuration parsed;
        try {
            // The whole configuration is parsed and validated before apply, so an invalid import
            // changes nothing. JSON errors become IllegalArgumentException; validation errors
            // already are.
            parsed = parse(configuration);
        } catch (JSONException ex) {
            throw new IllegalArgumentException("Invalid MIDI configuration: " + ex.getMessage());
        }
        apply(parsed);
        // A pending learn is dropped because the mappings it would join have just been replaced.
        learning = null;
        // apply may have closed the old input. This opens the newly selected one, or records why
        // it could not be opened.
        openSelected();
        save();
    }

    private record Configuration(boolean hasInput, String inputId, Boolean enabled, List<Mapping> mappings) { }

    private static Configuration parse(JSONObject configuration) {
        // opt gives null for a missing key, which keeps the current input. An explicit JSON null
        // or an empty string clears the selection.
        Object input = configuration.opt("inputId");
        if (input != null && input != JSONObject.NULL && !(input instanceof String)) {
            throw new IllegalArgumentException("Invalid inputId.");
        }
        Object enabled = configuration.opt("enabled");
        // An explicit JSON null and a string such as "true" are both rejected here; only a missing
        // key or a real boolean passes.
        if (enabled != null && !(enabled instanceof Boolean)) throw new IllegalArgumentException("Invalid enabled setting.");
        List<Mapping> mappings = new ArrayList<>();
        // The mappings array is required, and every item must have all five fields. getJSONArray,
        // getString and get throw when one is missing.
        JSONArray array = configuration.getJSONArray("mappings");
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            mappings.add(validate(new Mapping(item.getString("action"), item.getString("type"),
                    whole(item, "channel"), whole(item, "number"), whole(item, "value"))));
        }
        return new Configuration(input != null, input instanceof String s && !s.isEmpty() ? s : null,
                (Boolean) enabled, mappings);
    }

    private static int whole(JSONObject item, String key) {
        // The value must be an integral number that fits in an int. For example, 3.0 gives 3,
        // while 3.5, NaN, "3" and 1e10 are rejected; 1e10 fails because intValue saturates and no
        // longer equals the double.
        if (!(item.get(key) instanceof Number number) || !Double.isFinite(number.doubleValue())
                || number.doubleValue() != number.intValue()) throw new IllegalArgumentException("Invalid " + key + ".");
        return number.intValue();
    }

    private void apply(Configuration configuration) {
        // Changing inputId closes the old device. Opening the new one is left to the caller,
        // through openSelected or refreshInputs.
        if (configuration.hasInput() && !Objects.equals(inputId, configuration.inputId())) {
            closeInput();
            inputId = configuration.inputId();
        }
        if (configuration.enabled() != null) changeEnabled(configuration.enabled());
        mappings.clear();
        // Mappings pass through store in list order, so a later item replaces an earlier one with
        // the same action or the same trigger.
        configuration.mappings().forEach(this::store);
    }

    /** Lists the inputs again; the selected input is closed when it is gone and opened when it is back. */
    @Override
    public synchronized void refreshInputs() {
        Map<String, Integer> seen = new HashMap<>();
        List<Input> found = new ArrayList<>();
        for (MidiDevice device : inputSource.get()) {
            MidiDevice.Info info = device.getDeviceInfo();
            String id = info.getName() + "|" + info.getVendor() + "|" + info.getDescription();
            int count = seen.merge(id, 1, Integer::sum);
            id = count == 1 ? id : id + "#" + count;
            // Reuses the open Input when its id is still listed, so that inputs.contains(open)
            // holds and the device stays open.
            found.add(open != null && open.id().equals(id) ? open : new Input(id, device));
        }
        inputs = List.copyOf(found);
        // When the open input's id is gone, it is closed. openSelected then records that the
        // selection is unavailable but keeps inputId, so a later refresh can reopen it.
        if (open != null && !inputs.contains(open)) closeInput();
        openSelected();
    }

    /** An empty id selects no input. */
    @Override
    public synchronized void selectInput(String inputId) throws IOException {
        String id = inputId == null || inputId.isEmpty() ? null : inputId;
        // An unknown id throws before anything is closed or saved.
        Input input = id == null ? null : inputs.stream().filter(i -> i.id().equals(id)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown MIDI input."));
        // Choosing the input that is already open does nothing and does not save.
        if (open != null && open.equals(input)) return;
        // The new id stays selected and is saved even if opening fails. Only inputError, which is
        // not saved, records the failure.
        closeInput();
        this.inputId = id;
        if (input != null) {
            try {
                openInput(input);
            } catch (MidiUnavailableException | RuntimeException ex) {
                inputError = "The MIDI input could not be opened.";
                save();
                throw new IOException("The MIDI input could not be opened: " + ex.getMessage(), ex);
            }
        }
        save();
    }

    private void openSelected() {
        // Nothing happens with no selection, with an input already open, or after close().
        if (inputId == null || open != null || closed) return;
        Input input = inputs.stream().filter(i -> i.id().equals(inputId)).findFirst().orElse(null);
        if (input == null) {
            inputError = "The selected MIDI input is not available.";
            return;
        }
        try {
            openInput(input);
        } catch (MidiUnavailableException | RuntimeException ex) {
            inputError = "The MIDI input could not be opened.";
            LOG.warn("MIDI input {} could not be opened", input.id(), ex);
        }
    }

    private void openInput(Input input) throws MidiUnavailableException {
        MidiDevice device = input.device();
        // The device is opened first. If attaching the receiver then fails, it is closed again and
        // not left open without a receiver.
        device.open();
        try {
            Transmitter transmitter = device.getTransmitter();
            // A fresh receiver for each open. receive compares it with the current receiver field,
            // so a device that was closed or replaced cannot trigger actions.
            Receiver target = new Receiver() {
                @Override
                public void send(MidiMessage message, long timeStamp) {
                    receive(this, message);
                }

                @Override
                public void close() { }
            };
            transmitter.setReceiver(target);
            // receiver, open and the cleared error are set only after the transmitter accepted the
            // receiver.
            receiver = target;
        } catch (MidiUnavailableException | RuntimeException ex) {
            device.close();
            throw ex;
        }
        open = input;
        inputError = null;
        LOG.info("MIDI input opened: {}", input.id());
    }

    private void closeInput() {
        // Clearing receiver first makes receive drop any message still in flight from this device.
        // inputError is reset even when nothing is open.
        receiver = null;
        inputError = null;
        if (open == null) return;
        try {
            // A failure to close is only logged; the input counts as closed anyway.
            open.device().close();
        } catch (RuntimeException ex) {
            LOG.debug("MIDI input close failed", ex);
        }
        open = null;
    }

    @Override
    public synchronized void setEnabled(boolean enabled) throws IOException {
        changeEnabled(enabled);
        save();
    }

    private void changeEnabled(boolean value) {
        // The generation changes only on a real change. For example, turning off and back on adds
        // 2, so an action captured before that no longer matches even though enabled is true
        // again.
        if (enabled != value) enabledGeneration++;
        enabled = value;
    }

    @Override
    public synchronized void putMapping(Mapping mapping) throws IOException {
        // validate may rewrite a program mapping's value to -1, and the rewritten mapping is what
        // gets stored.
        store(validate(mapping));
        // Setting an action's mapping directly ends a learn waiting for that action.
        if (mapping.action().equals(learning)) learning = null;
        save();
    }

    /** A message triggers at most one action, so another action with the same trigger loses it. */
    private void store(Mapping mapping) {
        // Any mapping with the identical type, channel, number and value is removed, whatever its
        // action, before this one is put under its own action.
        mappings.values().removeIf(m -> m.type().equals(mapping.type()) && m.channel() == mapping.channel()
                && m.number() == mapping.number() && m.value() == mapping.value());
        mappings.put(mapping.action(), mapping);
    }

    private static Mapping validate(Mapping mapping) {
        action(mapping.action());
        if (!TYPES.contains(mapping.type())) throw new IllegalArgumentException("Invalid type.");
        if (mapping.channel() < 1 || mapping.channel() > 16) throw new IllegalArgumentException("Invalid channel.");
        if (mapping.number() < 0 || mapping.number() > 127) throw new IllegalArgumentException("Invalid number.");
        if (mapping.value() < -1 || mapping.value() > 127) throw new IllegalArgumentException("Invalid value.");
        // Program changes carry no value, so a program mapping is always stored with -1. For
        // example, value 5 becomes -1.
        return mapping.type().equals("program") && mapping.value() != -1
                ? new Mapping(mapping.action(), mapping.type(), mapping.channel(), mapping.number(), -1) : mapping;
    }

    private static String action(String action) {
        if (!ACTIONS.contains(action)) throw new IllegalArgumentException("Unknown MIDI action.");
        return action;
    }

    @Override
    public synchronized void clearMapping(String action) throws IOException {
        // The action is checked first, so an unknown action throws instead of being silently
        // ignored.
        mappings.remove(action(action));
        if (action.equals(learning)) learning = null;
        save();
    }

    /** The next note, control or program change on the open input becomes the action's mapping. */
    @Override
    public synchronized void startLearn(String action) {
        action(action);
        // Learning requires an open input, because only the open input's messages reach receive.
        if (open == null) throw new IllegalStateException("Select a MIDI input first.");
        learning = action;
    }

    @Override
    public synchronized void cancelLearn() {
        learning = null;
    }

    private void receive(Receiver source, MidiMessage message) {
        if (!(message instanceof ShortMessage midi)) return;
        String type = switch (midi.getCommand()) {
            // A note-on with velocity 0 serves as a note-off and is ignored, as are all other
            // commands.
            case ShortMessage.NOTE_ON -> midi.getData2() > 0 ? "note" : null;
            case ShortMessage.CONTROL_CHANGE -> "cc";
            case ShortMessage.PROGRAM_CHANGE -> "program";
            default -> null;
        };
        if (type == null) return;
        // javax reports channels 0 to 15; mappings use 1 to 16.
        int channel = midi.getChannel() + 1;
        int number = midi.getData1();
        // For a program change, data1 is the program number and is kept as number; there is no
        // value.
        int value = type.equals("program") ? -1 : midi.getData2();
        Mapping matched;
        long generation;
        synchronized (this) {
            // This check runs under the lock, so it cannot race with closeInput or openInput
            // replacing the receiver.
            if (source != receiver) return;
            lastMessage = new JSONObject().put("type", type).put("channel", channel).put("number", number)
                    .put("value", value);
            if (learning != null) {
                // A note is learned for any velocity; a control change for its value.
                Mapping learned = new Mapping(learning, type, channel, number, type.equals("cc") ? value : -1);
                store(learned);
                learning = null;
                LOG.info("MIDI mapping learned: {}", learned);
                try {
                    // If saving fails, the learned mapping stays in memory, and the failure is
                    // only logged.
                    save();
                } catch (IOException ex) {
                    LOG.warn("The MIDI configuration could not be saved", ex);
                }
                return;
            }
            // Learning is checked before enabled, so mappings can be learned while control is off.
            if (!enabled) return;
            // Iteration follows the HashMap's order, and the first mapping that matches is taken.
            // A value of -1 matches any value.
            matched = mappings.values().stream().filter(m -> m.type().equals(type) && m.channel() == channel
                    && m.number() == number && (m.value() == -1 || m.value() == value)).findFirst().orElse(null);
            if (matched == null) return;
            // The generation is captured under the same lock as the match, so stillCurrent can
            // later tell whether control was toggled in between.
            generation = enabledGeneration;
        }
        // The dispatcher is called outside the lock, so the synchronized methods are not held up
        // while an action is dispatched.
        dispatch(matched, generation);
    }

    private void dispatch(Mapping mapping, long generation) {
        // The volatile field is read once, so the null check and the call use the same dispatcher.
        TransportDispatcher target = dispatcher;
        if (target == null) return;
        RemoteControlBackend.State state = backend.state();
        // Lets the dispatcher drop a queued action if control was disabled or toggled, or if this
        // action's mapping was replaced. The mapping is compared by identity, so an equal new
        // mapping still counts as a change.
        BooleanSupplier stillCurrent = () -> {
            synchronized (this) {
                return enabled && enabledGeneration == generation && mappings.get(mapping.action()) == mapping;
            }
        };
        CompletionStage<Void> result;
        try {
            // The device id is passed only while the backend reports a connection; otherwise it is
            // null.
            result = target.dispatch(mapping.action(), state.connected() ? state.deviceId() : null, stillCurrent);
        } catch (RuntimeException ex) {
            // A synchronous throw is reported the same way as a failed completion.
            finished(mapping.action(), ex);
            return;
        }
        result.whenComplete((_, ex) -> finished(mapping.action(), ex));
    }

    private synchronized void finished(String action, Throwable failure) {
        // Unwraps a CompletionException so the message of the real failure is shown. Results read,
        // for example, "play: sent." or "stop: " followed by the error message.
        Throwable cause = failure instanceof CompletionException && failure.getCause() != null ? failure.getCause() : failure;
        lastResult = cause == null ? action + ": sent." : action + ": " + cause.getMessage();
    }

    private JSONArray mappingsJson() {
        JSONArray list = new JSONArray();
        // Iterating ACTIONS rather than the map gives a stable order.
        for (String action : ACTIONS) {
            Mapping m = mappings.get(action);
            if (m != null) list.put(new JSONObject().put("action", m.action()).put("type", m.type())
                    .put("channel", m.channel()).put("number", m.number()).put("value", m.value()));
        }
        return list;
    }

    private static Object value(String value) {
        return value == null ? JSONObject.NULL : value;
    }

    private void save() throws IOException {
        // Writes the exported configuration indented by 2 through AtomicFiles. Callers already
        // hold the lock, which exportConfiguration takes again reentrantly.
        AtomicFiles.writeString(file, exportConfiguration().toString(2));
    }

    @Override
    public synchronized void close() {
        // closed is set before the input closes, so openSelected, called from refreshInputs or
        // importConfiguration, no longer reopens the selection.
        closed = true;
        learning = null;
        closeInput();
    }
}
