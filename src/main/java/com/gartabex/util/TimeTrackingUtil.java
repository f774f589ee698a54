package com.gartabex.util;

/**
 * Keeps the server's clock: the last server time seen plus the time elapsed since.
 */
public final class TimeTrackingUtil {

    /** Measures elapsed time on the platform's monotonic clock. */
    public interface TimeTrackingHelper {
        /** Reference point minus now, so the elapsed time as a negative number. */
        long getDurationSinceLastUpdate();

        void resetDurationInitialValue();
    }

    private static TimeTrackingHelper helper;
    private static long lastServerTime = -1;

    private TimeTrackingUtil() {
    }

    public static synchronized void setTimeTrackingHelper(final TimeTrackingHelper timeTrackingHelper) {
        helper = timeTrackingHelper;
    }

    /** Records a server time; values of 0 or less (unknown) are ignored. */
    public static synchronized void updateLastServerTime(final long serverTime) {
        if (serverTime > 0 && helper != null) {
            lastServerTime = serverTime;
            helper.resetDurationInitialValue();
        }
    }

    /** The server's current time if known, else the device's. */
    public static synchronized long getCurrentTime() {
        if (lastServerTime <= 0 || helper == null) {
            return System.currentTimeMillis();
        }
        return lastServerTime - helper.getDurationSinceLastUpdate();
    }
}
