/*
 * Tracks time with SystemClock.elapsedRealtime(), a monotonic clock counted from boot that
 * wall-clock changes don't shift. Both methods synchronize on the instance, and the start value
 * stays -1 until the first reset.
 */
package com.gartabex.android.util;

import android.os.SystemClock;

import com.gartabex.util.TimeTrackingUtil;

public class AndroidTimeTrackingHelper implements TimeTrackingUtil.TimeTrackingHelper {

    private long initialValue = -1;

	@Override
    public synchronized long getDurationSinceLastUpdate() {
        return (initialValue - SystemClock.elapsedRealtime());
    }

	@Override
    public synchronized void resetDurationInitialValue() {
        initialValue = SystemClock.elapsedRealtime();
    }

}
