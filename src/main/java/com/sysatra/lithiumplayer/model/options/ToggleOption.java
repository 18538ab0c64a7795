package com.sysatra.lithiumplayer.model.options;

/**
 * Holds one boolean enabled flag that defaults to false and has only a getter.
 */
public class ToggleOption {
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }
}
