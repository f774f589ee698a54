package com.gartabex.data;

import java.util.List;

/** The addresses (phone numbers, e-mails) a password-reset code was sent to. */
public class MigrationResetPassword {

    private final List<String> address;

    public MigrationResetPassword(List<String> address) {
        this.address = address;
    }

    public List<String> getAddress() {
        return address;
    }
}
