/*
 * Reuses UserWithPersonasResponse.User for the userData key. The balances therefore arrive through
 * getUserData().getBalances(), the same path used for a full user record.
 */
package com.gartabex.network.responses;

/** {"userData": {"balances": [...]}} */
public class RefreshBalanceResponse extends Response<RefreshBalanceResponse.UserBalances> {

    public RefreshBalanceResponse() {
        super(RefreshBalanceResponse.UserBalances.class);
    }

    public static class UserBalances {
        private UserWithPersonasResponse.User userData;

        public UserWithPersonasResponse.User getUserData() {
            return userData;
        }
    }
}
