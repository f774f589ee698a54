/*
 * Immutable record of one verification: an id, the verified value, its VerificationType and a
 * verified flag, all fixed by the constructor and read back through the Verification getters. The
 * two date strings are stored as they are given.
 */
package com.gartabex.data.impl;

import com.gartabex.data.Verification;

public class VerificationImpl implements Verification {

    private final String id;
    private final String value;
    private final VerificationType verificationType;
    private final boolean verified;
    private final String createdDate;
    private final String lastModifiedDate;

    /**
     * Each argument is stored without checks, so a getter returns null when null was passed to the
     * constructor.
     */
    public VerificationImpl(String id, String value, VerificationType verificationType, boolean verified, String createdDate,
                            String lastModifiedDate) {
        this.id = id;
        this.value = value;
        this.verificationType = verificationType;
        this.verified = verified;
        this.createdDate = createdDate;
        this.lastModifiedDate = lastModifiedDate;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public VerificationType getVerificationType() {
        return verificationType;
    }

    @Override
    public boolean isVerified() {
        return verified;
    }
}
