package com.gartabex.network.requests;

/** Service ticket: V2 posts {"tgt","service"} and gets {"ticket"}; V1 posts "service=..." as a form. */
public class TicketGartabexRequest extends GartabexRequest {

    public TicketGartabexRequest(String url, String method, String tgt, String service) {
        super(url, method, new TicketRequest(tgt, service));
    }

    public TicketGartabexRequest(String url, String method, String formBody) {
        super(url, method, formBody, true, null);
    }

    private static class TicketRequest {
        private final String tgt;
        private final String service;

        TicketRequest(String tgt, String service) {
            this.tgt = tgt;
            this.service = service;
        }
    }
}
