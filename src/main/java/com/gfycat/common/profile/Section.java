/*
 * Accumulates the call count and total elapsed nanoseconds for one named profiling section. Atomic
 * counters let concurrent measurements add without locking.
 */
package com.gfycat.common.profile;

import com.gfycat.common.utils.Utils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class Section {
    private final String name;
    private AtomicInteger count = new AtomicInteger();
    private AtomicLong totalDuration = new AtomicLong();

    Section(String name) {
        this.name = name;
    }

    void add(long duration) {
        count.incrementAndGet();
        totalDuration.addAndGet(duration);
    }

    long getTotalDurationAsMs() {
        // Truncates to whole milliseconds, e.g. 2,500,000 ns gives 2 ms.
        return TimeUnit.NANOSECONDS.toMillis(totalDuration.longValue());
    }

    @Override
    public String toString() {
        // The average is total ms divided by count. For example, 10 ms over 4 calls gives 2.5,
        // cast down to 2 ms.
        return "Section: " + name + " calls: " + count +
                        " avg: " + Utils.humanReadableTimeInterval((long) (getTotalDurationAsMs() / (float) count.intValue())) +
                        " total: " + Utils.humanReadableTimeInterval(getTotalDurationAsMs()) + ";"
        ;
    }
}
