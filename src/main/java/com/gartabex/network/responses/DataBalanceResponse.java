/*
 * Holds the data balance reply, a single balance value read through its getter.
 */
package com.gartabex.network.responses;

/** {"balance": "<data used>"} */
public class DataBalanceResponse extends Response<DataBalanceResponse.DataBalance> {

    public DataBalanceResponse() {
        super(DataBalanceResponse.DataBalance.class);
    }

    public static class DataBalance {
        /**
         * Kept as a String, so callers must parse it if they need a number.
         */
        private String balance;

        public String getBalance() {
            return balance;
        }
    }
}
