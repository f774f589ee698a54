/*
 * Small static helpers that decide whether a gfycat counts as untitled and whether a feed load is
 * older than two hours.
 */
package com.gfycat.core;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.gfycat.core.gfycatapi.pojo.Gfycat;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class GfyUtils {
    public static boolean isUntitled(@Nullable Gfycat gfycat) {
        // A null gfycat, an empty title, or "untitled" in any letter case all count as untitled.
        return gfycat == null || TextUtils.isEmpty(gfycat.getTitle()) ||
                gfycat.getTitle().toLowerCase(Locale.US).equals("untitled");
    }

    public static boolean isFeedOutdated(Date lastLoadDate) {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.add(Calendar.HOUR, -2); // move 2 hours before
        Date boundaryDate = calendar.getTime();
        // A null date is never outdated; at 14:00 the boundary is 12:00, so a load at 11:59 is
        // outdated.
        return lastLoadDate != null && boundaryDate.after(lastLoadDate);
    }
}
