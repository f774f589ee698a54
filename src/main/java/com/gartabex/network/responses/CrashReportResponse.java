/*
 * Holds the crash report reply, with its type given as plain Object.
 */
package com.gartabex.network.responses;

public class CrashReportResponse extends Response<Object> {

    public CrashReportResponse() {
        super(Object.class);
    }
}
