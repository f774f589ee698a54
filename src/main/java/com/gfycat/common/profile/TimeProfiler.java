/*
 * Times named code sections. start returns a Measurement whose end adds the elapsed nanoseconds to
 * that name's Section, and dump logs every section. While disabled, start returns a no-op
 * measurement and dump logs nothing. Sections persist until clear.
 */
package com.gfycat.common.profile;

import com.gfycat.common.utils.Logging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TimeProfiler extends Profiler {

    private Map<String, Section> sections = new ConcurrentHashMap<>();

    public Measurement start(String section) {
        if (!isEnabled()) {
            return new DisabledMeasurement();
        }
        final Section s = getOrInsert(section);
        final long begin = System.nanoTime();
        // The lambda serves as end(). A start at 1,000 ns and an end at 4,000 ns add 3,000 ns.
        return () -> {
            s.add(System.nanoTime() - begin);
        };
    }

    /**
     * Synchronized so that two threads starting the same new name cannot each create a Section,
     * with one overwriting the other.
     */
    private synchronized Section getOrInsert(String section) {
        Section s = sections.get(section);
        if (s == null) {
            s = new Section(section);
            sections.put(section, s);
        }
        return s;
    }

    public void dump(String tag) {
        if (isEnabled()) {
            // Sorting a snapshot leaves the concurrent map untouched while other threads insert.
            List<Section> sections = new ArrayList<>(this.sections.values());

            // Longest total duration first.
            Collections.sort(sections, (section, section1) -> (int) (section1.getTotalDurationAsMs() - section.getTotalDurationAsMs()));
            for (Section s : sections) {
                Logging.d(tag, s);
            }
        }
    }

    public void clear() {
        sections.clear();
    }

    @Override
    public TimeProfiler disable() {
        return (TimeProfiler) super.disable();
    }

    @Override
    public TimeProfiler enable() {
        return (TimeProfiler) super.enable();
    }

    private static class DisabledMeasurement implements Measurement {
        @Override
        public void end() {

        }
    }

}
