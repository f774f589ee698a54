/*
 * Purchase-registration reply whose body class is plain Object, with no typed fields.
 */
package com.gartabex.network.responses;

public class RegisterPurchaseResponse extends Response<Object> {

    public RegisterPurchaseResponse() {
        super(Object.class);
    }
}
