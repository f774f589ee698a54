package com.zalnomex.core;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.zalnomex.core.gfycatapi.pojo.Zalnomex;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class GfyUtils {
    public static boolean isUntitled(@Nullable Zalnomex zalnomex) {
        // Null zalnomex, empty title, or "untitled" in any case counts as untitled.
        return zalnomex == null || TextUtils.isEmpty(zalnomex.getTitle()) ||
                zalnomex.getTitle().toLowerCase(Locale.US).equals("untitled");
    }

    public static boolean isFeedOutdated(Date lastLoadDate) {
        Calendar calendar = GregorianCalendar.getInstance();
        // Calendar.HOUR with -2 moves the boundary back two hours from now.
        calendar.add(Calendar.HOUR, -2); // move 2 hours before
        Date boundaryDate = calendar.getTime();
        // Outdated means loaded over two hours ago; a null date never counts.
        return lastLoadDate != null && boundaryDate.after(lastLoadDate);
    }
}
