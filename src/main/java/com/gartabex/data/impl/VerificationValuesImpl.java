package com.gartabex.data.impl;

import com.gartabex.data.VerificationValues;

/** Request body: verify this address (value) of the user, of this type (EMAIL, PHONE...). */
public class VerificationValuesImpl implements VerificationValues {

    private final String userId;
    private final String value;
    private final String verificationType;

    public VerificationValuesImpl(String userId, String value, String verificationType) {
        this.userId = userId;
        this.value = value;
        this.verificationType = verificationType;
    }

    @Override
    public String getValue() {
        return value;
    }
}
