/*
 * Body is an array of BlockedJids, the same element type that UserWithPersonasResponse.User
 * carries.
 */
package com.gartabex.network.responses;

public class ListContactMethodsBlockedResponse extends Response<UserWithPersonasResponse.BlockedJids[]> {

    public ListContactMethodsBlockedResponse() {
        super(UserWithPersonasResponse.BlockedJids[].class);
    }
}
