/*
 * Reads a body object with one string field, ticket. MigrationResponse reuses the same Ticket
 * class for its own body.
 */
package com.gartabex.network.responses;

/** {"ticket": "..."} */
public class TicketResponseV2 extends Response<TicketResponseV2.Ticket> {

    public TicketResponseV2() {
        super(TicketResponseV2.Ticket.class);
    }

    public static class Ticket {
        private String ticket;

        public String getTicket() {
            return ticket;
        }
    }
}
