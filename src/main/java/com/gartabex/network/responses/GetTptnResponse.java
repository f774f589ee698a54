package com.gartabex.network.responses;

/** The allocated phone number, as a JSON string. */
public class GetTptnResponse extends Response<String> {

    public GetTptnResponse() {
        super(String.class);
    }
}
