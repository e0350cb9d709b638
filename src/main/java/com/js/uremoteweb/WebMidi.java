/*
 * Dispatches one named MIDI operation from a JSON body to the control backend and answers with the
 * backend's snapshot taken after the operation.
 */
package com.js.uremoteweb;

import java.io.IOException;

import org.json.JSONObject;

final class WebMidi {
    static JSONObject execute(com.js.uremotecontrol.MidiControlBackend midi, String action, JSONObject body) throws IOException {
        // A null action throws NullPointerException from the string switch; an unknown name throws
        // IllegalArgumentException before any backend call.
        switch (action) {
            case "refresh" -> midi.refreshInputs();
            case "input" -> midi.selectInput(body.getString("inputId"));
            // Only a JSON boolean is accepted; the string "true" is rejected.
            case "enabled" -> { Object value = body.get("enabled"); if (!(value instanceof Boolean)) throw new IllegalArgumentException("Invalid enabled setting."); midi.setEnabled((Boolean) value); }
            case "mapping" -> midi.putMapping(new com.js.uremotecontrol.MidiControlBackend.Mapping(body.getString("action"),
                    body.getString("type"), integer(body, "channel"), integer(body, "number"), integer(body, "value")));
            case "clear" -> midi.clearMapping(body.getString("action"));
            case "learn" -> midi.startLearn(body.getString("action"));
            case "cancel" -> midi.cancelLearn();
            case "import" -> midi.importConfiguration(body);
            default -> throw new IllegalArgumentException("Unknown MIDI operation.");
        }
        return midi.snapshot();
    }
    private static int integer(JSONObject body, String key) {
        // A missing key throws JSONException from get; 3.0 passes as 3, while 3.5 or values
        // outside int range fail because intValue then differs from doubleValue.
        Object value = body.get(key); if (!(value instanceof Number) || !Double.isFinite(((Number) value).doubleValue()) || ((Number) value).doubleValue() != ((Number) value).intValue()) throw new IllegalArgumentException("Invalid " + key + ".");
        return ((Number) value).intValue();
    }
}
