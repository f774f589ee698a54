package com.gfycat.common.utils;

import java.util.Locale;

public final class Utils {
    private Utils() {
    }

    /** Null-safe equality: two nulls are equal. */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Formats milliseconds as "850 ms", "12.345 s" or "3 min 5 s". */
    public static String humanReadableTimeInterval(long millis) {
        if (millis < 1000) {
            return millis + " ms";
        }
        if (millis < 60000) {
            return String.format(Locale.US, "%.3f s", millis / 1000f);
        }
        return (millis / 60000) + " min " + (millis % 60000) / 1000 + " s";
    }
}
