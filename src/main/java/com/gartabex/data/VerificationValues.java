package com.gartabex.data;

/** The body of a request to verify an address. */
public interface VerificationValues {

    String getValue();
}
