/*
 * Credit-swap reply whose body class is plain Object, with no typed fields.
 */
package com.gartabex.network.responses;

public class RegisterCreditSwapResponse extends Response<Object> {

    public RegisterCreditSwapResponse() {
        super(Object.class);
    }
}
