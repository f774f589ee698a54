/*
 * Holds the reply to blocking contact methods, with its type given as plain Object.
 */
package com.gartabex.network.responses;

public class BlockContactsMethodsResponse extends Response<Object> {

    public BlockContactsMethodsResponse() {
        super(Object.class);
    }
}
