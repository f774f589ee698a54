package com.gartabex.util;

/**
 * Small predicates for Rx chains.
 */
public final class Lambdas {

    private Lambdas() {
    }

    public static boolean notNull(final Object object) {
        return object != null;
    }
}
