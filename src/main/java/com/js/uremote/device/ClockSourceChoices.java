/*
 * Immutable list of clock-source id and name pairs, copied on construction; unknown() holds no
 * choices.
 */
package com.js.uremote.device;

import java.util.List;

/** The clock sources the device offers, by id. */
public record ClockSourceChoices(List<Choice> choices) {
    public record Choice(int id, String name) { }

    public ClockSourceChoices {
        choices = List.copyOf(choices);
    }

    public static ClockSourceChoices unknown() {
        return new ClockSourceChoices(List.of());
    }
}
