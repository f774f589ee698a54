/*
 * Turns millisecond times and server date strings into display text through Android's DateUtils,
 * choosing format flags by how close the time is to now. getShortenedDate and getChatHistoryDate
 * both use isThisYear, which compares calendar years in the device's default time zone.
 * getLedgerTimestamp tries SERVER_FORMATS in order and falls back to the raw text.
 */
package com.gartabex.android.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the lists and chats show them.
 */
public final class DateUtil {

    /**
     * Tried most specific first. SimpleDateFormat.parse(String) accepts a match of only the start
     * of the text, so if "yyyy-MM-dd" came first it would read "2019-05-01T10:00:00+0000" and drop
     * the time.
     */
    private static final String[] SERVER_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

    private DateUtil() {
    }

    /** The time for today, the day and month this year, else the numeric date. */
    public static String getShortenedDate(final Context context, final long timeMillis) {
        int flags;
        // Three ranges: today shows only the time, the current year shows day and abbreviated
        // month, and anything older shows the numeric date with its year.
        if (DateUtils.isToday(timeMillis)) {
            flags = DateUtils.FORMAT_SHOW_TIME;
        } else if (isThisYear(timeMillis)) {
            flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_NO_YEAR;
        } else {
            flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE;
        }
        return DateUtils.formatDateTime(context, timeMillis, flags);
    }

    /** Date and time of a message or call. */
    public static String getChatHistoryDate(final Context context, final long timeMillis) {
        int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
        if (isThisYear(timeMillis)) {
            flags |= DateUtils.FORMAT_NO_YEAR;
        }
        return DateUtils.formatDateTime(context, timeMillis, flags);
    }

    /** A server date ("2019-05-01T10:00:00Z") as a local date, or the text as is if unreadable. */
    public static String getLedgerTimestamp(final Context context, final String serverDate) {
        // Null gives an empty string, while text that no pattern reads is returned unchanged at
        // the end.
        if (serverDate == null) {
            return "";
        }
        // The letter Z in these patterns reads numeric offsets, so a trailing "Z" is rewritten
        // first. For example, "2019-05-01T10:00:00Z" becomes "2019-05-01T10:00:00+0000" and
        // matches the second pattern.
        String text = serverDate.endsWith("Z") ? serverDate.substring(0, serverDate.length() - 1) + "+0000" : serverDate;
        for (String pattern : SERVER_FORMATS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Patterns without an offset are read as UTC, so a bare "2019-05-01" means midnight
            // UTC before it is shown in local time.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                Date date = format.parse(text);
                return DateUtils.formatDateTime(context, date.getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
            } catch (ParseException ignored) {
                // try the next form
            }
        }
        return serverDate;
    }

    /**
     * Both calendars use the default zone and locale, so "this year" follows the device clock and
     * time zone.
     */
    private static boolean isThisYear(final long timeMillis) {
        java.util.Calendar now = java.util.Calendar.getInstance();
        java.util.Calendar then = java.util.Calendar.getInstance();
        then.setTimeInMillis(timeMillis);
        return now.get(java.util.Calendar.YEAR) == then.get(java.util.Calendar.YEAR);
    }
}
