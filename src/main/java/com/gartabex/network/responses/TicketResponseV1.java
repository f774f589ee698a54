/*
 * Ticket reply whose body is a plain String, unlike TicketResponseV2's wrapped object.
 */
package com.gartabex.network.responses;

public class TicketResponseV1 extends Response<String> {

    public TicketResponseV1() {
        super(String.class);
    }
}
