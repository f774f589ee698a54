/*
 * Media reply whose body is read as a single String value.
 */
package com.gartabex.network.responses;

public class SwyftMediaResponse extends Response<String> {

    public SwyftMediaResponse() {
        super(String.class);
    }
}
