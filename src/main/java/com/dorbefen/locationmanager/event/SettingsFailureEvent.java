/*
 * Carries two texts, a reason and instructions, fixed at construction and read back through the
 * getters.
 */
package com.dorbefen.locationmanager.event;

public class SettingsFailureEvent {
    private final String reason;
    private final String instructions;

    public SettingsFailureEvent(String reason, String instructions) {
        this.reason = reason;
        this.instructions = instructions;
    }

    public String getReason() {
        return reason;
    }

    public String getInstructions() {
        return instructions;
    }
}
