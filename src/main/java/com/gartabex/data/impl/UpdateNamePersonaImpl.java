package com.gartabex.data.impl;

/** Request body of a persona name change. */
public class UpdateNamePersonaImpl {

    private final String firstName;
    private final String lastName;

    public UpdateNamePersonaImpl(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }
}
