package com.gartabex.util;

/**
 * Hashing helpers of the library layer.
 */
public final class CryptoUtils {

    private CryptoUtils() {
    }

    /** Lowercase hex SHA-1 of the text, or null if it can't be hashed. */
    public static String sha1Hash(final String text) {
        return Util.sha1Hash(text);
    }
}
