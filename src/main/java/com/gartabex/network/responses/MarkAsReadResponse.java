/*
 * Mark-as-read reply whose body class is plain Object, with no typed fields.
 */
package com.gartabex.network.responses;

public class MarkAsReadResponse extends Response<Object> {

    public MarkAsReadResponse() {
        super(Object.class);
    }
}
