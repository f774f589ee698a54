/*
 * Code-redemption reply whose body class is plain Object, with no typed fields.
 */
package com.gartabex.network.responses;

public class RedeemCodeResponse extends Response<Object> {

    public RedeemCodeResponse() {
        super(Object.class);
    }
}
