/*
 * Cuts a timestamp back to the start of its day in the default time zone.
 */
package com.gartabex.util;

import java.util.Calendar;

/**
 * Timestamp helpers.
 */
public final class TimeStampUtils {

    private TimeStampUtils() {
    }

    /** Midnight (local time) of the day of {@code timeMillis}. */
    public static long resetDateToBeginningOfDay(final long timeMillis) {
        // Calendar uses the default zone, so the same instant can give different midnights on
        // devices set to different zones.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
