/*
 * Asks for a password reset. A single value is wrapped in a private Value body, and the caller
 * supplies the headers.
 */
package com.gartabex.network.requests;

public class ResetPasswordGartabexRequest extends GartabexRequest {

    /** Body {"value": email or phone}. */
    public ResetPasswordGartabexRequest(String url, String method, String value, Header[] headers) {
        // The plain-text flag is fixed to false, so callers cannot choose it.
        super(url, method, new Value(value), false, headers);
    }

    private static class Value {
        private final String value;

        Value(String value) {
            this.value = value;
        }
    }
}
