/*
 * Games-status reply whose body class is plain Object, with no typed fields.
 */
package com.gartabex.network.responses;

public class GetGamesStatusResponse extends Response<Object> {

    public GetGamesStatusResponse() {
        super(Object.class);
    }
}
