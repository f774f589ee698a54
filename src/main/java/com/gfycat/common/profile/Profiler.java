package com.gfycat.common.profile;

/**
 * Base of the profilers: an on/off switch, off until enabled.
 */
public class Profiler {
    private volatile boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public Profiler enable() {
        enabled = true;
        return this;
    }

    public Profiler disable() {
        enabled = false;
        return this;
    }
}
