/*
 * Builds a sign-up request from separate arguments. It wraps the e-mail, the two password entries,
 * the network, the msisdn and the publicity consent in a private Registration body.
 */
package com.gartabex.network.requests;

public class RegistrationGartabexRequest extends GartabexRequest {

    public RegistrationGartabexRequest(String url, String method, String email, String password1, String password2,
                                       String network, String msisdn, boolean acceptPublicity) {
        // Uses the three-argument constructor, so no plain-text flag or headers are given. Both
        // password values are passed through as they are, with no comparison made here.
        super(url, method, new Registration(email, password1, password2, network, msisdn, acceptPublicity));
    }

    /**
     * This class is private, so a Registration can be built only by this request's constructor.
     */
    private static class Registration {
        private final String email;
        private final String password1;
        private final String password2;
        private final String network;
        private final String msisdn;
        private final boolean acceptPublicity;

        Registration(String email, String password1, String password2, String network, String msisdn, boolean acceptPublicity) {
            this.email = email;
            this.password1 = password1;
            this.password2 = password2;
            this.network = network;
            this.msisdn = msisdn;
            this.acceptPublicity = acceptPublicity;
        }
    }
}
