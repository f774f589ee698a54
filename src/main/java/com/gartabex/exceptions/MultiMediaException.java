package com.gartabex.exceptions;

/**
 * Thrown when a media file can't be prepared or sent.
 */
public class MultiMediaException extends Exception {

    public MultiMediaException() {
        super();
    }

    public MultiMediaException(final Throwable cause) {
        super(cause);
    }
}
