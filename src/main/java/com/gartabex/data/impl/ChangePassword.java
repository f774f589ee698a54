/*
 * Immutable password-change request: the old, new and confirmation passwords, held in private
 * fields that no method here reads.
 */
package com.gartabex.data.impl;

/** Request body of a password change. */
public class ChangePassword {

    private final String oldPassword;
    private final String newPassword;
    private final String confirmPassword;

    public ChangePassword(String oldPassword, String newPassword, String confirmPassword) {
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        this.confirmPassword = confirmPassword;
    }
}
