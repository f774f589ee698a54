/*
 * Migration reply whose body is read into the same Ticket class that TicketResponseV2 uses.
 */
package com.gartabex.network.responses;

public class MigrationResponse extends Response<TicketResponseV2.Ticket> {

    public MigrationResponse() {
        super(TicketResponseV2.Ticket.class);
    }
}
