/*
 * Reads a code-status reply whose body is an object with one string field, status, returned by
 * getStatus.
 */
package com.gartabex.network.responses;

public class GetCodeStatusResponse extends Response<GetCodeStatusResponse.CodeStatus> {

    public GetCodeStatusResponse() {
        super(GetCodeStatusResponse.CodeStatus.class);
    }

    public static class CodeStatus {
        private String status;

        public String getStatus() {
            return status;
        }
    }
}
