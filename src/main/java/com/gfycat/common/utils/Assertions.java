package com.gfycat.common.utils;

import rx.functions.Func0;

/**
 * Checks that throw the exception the caller builds, only when the check fails.
 */
public final class Assertions {
    private Assertions() {
    }

    public static void assertEquals(Object expected, Object actual, Func0<? extends RuntimeException> exception) {
        if (!Utils.equals(expected, actual)) {
            throw exception.call();
        }
    }

    public static void assertNotNull(Object value, Func0<? extends RuntimeException> exception) {
        if (value == null) {
            throw exception.call();
        }
    }
}
