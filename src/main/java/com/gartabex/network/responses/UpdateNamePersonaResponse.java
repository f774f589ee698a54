/*
 * Persona-name update reply whose body is read as a single String value.
 */
package com.gartabex.network.responses;

public class UpdateNamePersonaResponse extends Response<String> {

    public UpdateNamePersonaResponse() {
        super(String.class);
    }
}
