package com.gfycat.common.profile;

/**
 * A started time measurement; end() records it.
 */
public interface Measurement {
    void end();
}
