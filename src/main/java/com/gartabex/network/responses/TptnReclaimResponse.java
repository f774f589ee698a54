/*
 * Reclaim reply whose body class is plain Object, with no typed fields.
 */
package com.gartabex.network.responses;

public class TptnReclaimResponse extends Response<Object> {

    public TptnReclaimResponse() {
        super(Object.class);
    }
}
