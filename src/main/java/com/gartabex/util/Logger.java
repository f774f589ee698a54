/*
 * Sends all messages to one java.util.logging logger named "GartaBex", with the caller's tag in
 * front of each message; debug maps to FINE, info to INFO and both error forms to SEVERE.
 */
package com.gartabex.util;

import java.util.logging.Level;

/**
 * Library-wide logging with a tag per class.
 */
public final class Logger {

    /**
     * Every tag shares this logger, so level and handler settings on it apply to all messages.
     */
    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("GartaBex");

    private Logger() {
    }

    public static void debug(final String tag, final String message) {
        LOG.log(Level.FINE, tag + ": " + message);
    }

    public static void info(final String tag, final String message) {
        LOG.log(Level.INFO, tag + ": " + message);
    }

    public static void error(final String tag, final String message) {
        LOG.log(Level.SEVERE, tag + ": " + message);
    }

    public static void error(final String tag, final Throwable throwable) {
        // Passing the throwable as the thrown value keeps its stack trace in the log record.
        LOG.log(Level.SEVERE, tag + ": " + throwable, throwable);
    }

    /**
     * Short alias for error(tag, message).
     */
    public static void e(final String tag, final String message) {
        error(tag, message);
    }

    /** Logs how long has passed since {@code startMillis}. */
    public static void debugTime(final String label, final long startMillis) {
        // Example: with a start of 1000 ms and a current time of 1250 ms, it logs "label: took 250
        // ms" at FINE.
        debug(label, "took " + (System.currentTimeMillis() - startMillis) + " ms");
    }
}
