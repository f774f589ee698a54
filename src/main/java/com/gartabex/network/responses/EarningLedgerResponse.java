/*
 * Models one page of the earnings ledger: a Ledger with a list of BalanceLedger entries and the
 * number of the next page. Callers page through by asking again with nextPage.
 */
package com.gartabex.network.responses;

import java.util.List;

public class EarningLedgerResponse extends Response<EarningLedgerResponse.Ledger> {

    public EarningLedgerResponse() {
        super(EarningLedgerResponse.Ledger.class);
    }

    public static class Ledger {
        /**
         * An int, so if the reply leaves it out it reads as 0.
         */
        private int nextPage;
        private List<BalanceLedger> balanceLedger;

        public int getNextPage() {
            return nextPage;
        }

        public List<BalanceLedger> getBalanceLedger() {
            return balanceLedger;
        }
    }

    public static class BalanceLedger {
        private String action;
        /**
         * amount is a double, while createdDate stays a String that callers must parse themselves.
         */
        private double amount;
        private String createdDate;
        private String type;

        public String getAction() {
            return action;
        }

        public double getAmount() {
            return amount;
        }

        public String getCreatedDate() {
            return createdDate;
        }

        public String getType() {
            return type;
        }
    }
}
