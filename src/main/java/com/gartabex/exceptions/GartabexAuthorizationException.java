package com.gartabex.exceptions;

/**
 * Thrown when the server refuses the user's credentials or ticket (401/403).
 */
public class GartabexAuthorizationException extends Exception {

    public GartabexAuthorizationException(final String message) {
        super(message);
    }
}
