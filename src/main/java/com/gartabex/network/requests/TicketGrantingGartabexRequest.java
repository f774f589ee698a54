/*
 * Builds the log-in request in one of two shapes. One constructor wraps username and password in a
 * private Credentials body, while the other sends a caller-built form string as the body.
 */
package com.gartabex.network.requests;

/** Log-in: V2 posts {"username","password"} and gets {"ticket"}; V1 posts a form body. */
public class TicketGrantingGartabexRequest extends GartabexRequest {

    /**
     * Uses the three-argument constructor, so neither the plain-text flag nor headers are set
     * here.
     */
    public TicketGrantingGartabexRequest(String url, String method, String username, String password) {
        super(url, method, new Credentials(username, password));
    }

    /**
     * Passes true as the plain-text flag and null as headers. The form string must already be
     * fully built and encoded by the caller.
     */
    public TicketGrantingGartabexRequest(String url, String method, String formBody) {
        super(url, method, formBody, true, null);
    }

    private static class Credentials {
        private final String username;
        private final String password;

        Credentials(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }
}
