package com.gfycat.common.recycler;

/**
 * Contract for objects that can be auto-played, auto-paused and asked whether auto-play is on.
 */
public interface AutoPlayable {
    void autoPlay();

    void autoPause();

    boolean isAutoPlay();
}
