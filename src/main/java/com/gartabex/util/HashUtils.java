package com.gartabex.util;

import java.util.Map;

/**
 * Map helpers.
 */
public final class HashUtils {

    private HashUtils() {
    }

    /** The first key mapped to {@code value}, or null. */
    public static <K, V> K getKeyByValue(final Map<K, V> map, final V value) {
        if (map == null) {
            return null;
        }
        for (Map.Entry<K, V> entry : map.entrySet()) {
            if (value == null ? entry.getValue() == null : value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }
}
