/*
 * Reads two string arrays from the body, one of phone numbers and one of e-mail addresses. Both
 * getters return the arrays themselves rather than copies.
 */
package com.gartabex.network.responses;

/** The verified addresses the password can be reset through. */
public class ResetPasswordResponse extends Response<ResetPasswordResponse.Verifications> {

    public ResetPasswordResponse() {
        super(ResetPasswordResponse.Verifications.class);
    }

    public static class Verifications {
        private String[] phoneNumberLists;
        private String[] emailLists;

        public String[] getPhoneNumberLists() {
            return phoneNumberLists;
        }

        public String[] getEmailLists() {
            return emailLists;
        }
    }
}
